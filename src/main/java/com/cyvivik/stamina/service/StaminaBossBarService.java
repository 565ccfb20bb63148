/*
 * Shows each online player's stamina as a boss bar that a repeating scheduler task refreshes.
 * start schedules updateAllPlayers, which creates or updates one bar per eligible player and drops
 * bars for players who went offline or became ineligible. stop cancels the task and clears every
 * bar. The join and quit hooks update or remove a single player's bar between ticks. activeBars,
 * which maps each player id to that player's bar, is the state shared by all these paths.
 */
package com.cyvivik.stamina.service;

import com.cyvivik.stamina.config.RunestoneStaminaConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class StaminaBossBarService {
    /**
     * Tolerance for treating a value as whole when it is formatted, so 20.0000000001 prints as
     * "20".
     */
    private static final double EPSILON = 0.000000001D;

    private final JavaPlugin plugin;
    private final RunestoneStaminaConfig config;
    private final StaminaManager staminaManager;
    /**
     * Resolved once from config in the constructor and never recomputed for this instance.
     */
    private final BarColor barColor;
    private final Map<UUID, BossBar> activeBars;
    private BukkitTask updateTask;

    public StaminaBossBarService(JavaPlugin plugin, RunestoneStaminaConfig config, StaminaManager staminaManager) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.config = Objects.requireNonNull(config, "config");
        this.staminaManager = Objects.requireNonNull(staminaManager, "staminaManager");
        this.activeBars = new LinkedHashMap<>();
        this.barColor = resolveColor(config.bossBar().color());
    }

    public void start() {
        // A second call to start is ignored while a task exists, so repeated calls never stack
        // timers.
        if (updateTask != null) {
            return;
        }

        // The interval is at least one tick, so a configured 0 or a negative number becomes 1; the
        // delay of 0 makes the first update run right away.
        long interval = Math.max(1L, config.bossBar().updateIntervalTicks());
        updateTask = Bukkit.getScheduler().runTaskTimer(plugin, this::updateAllPlayers, 0L, interval);
    }

    public void stop() {
        if (updateTask != null) {
            updateTask.cancel();
            updateTask = null;
        }

        // Bars are cleared even when no task was scheduled, which also removes bars created only
        // through join handling.
        clearAllBars();
    }

    public void handlePlayerJoin(Player player) {
        if (player == null) {
            return;
        }

        updatePlayerBar(player);
    }

    public void handlePlayerQuit(UUID playerId) {
        if (playerId == null) {
            return;
        }

        removeBar(playerId);
    }

    private void updateAllPlayers() {
        // While stamina or the boss bar is disabled, every tick tears down all bars instead of
        // updating players.
        if (!config.enabled() || !config.bossBar().enabled()) {
            clearAllBars();
            return;
        }

        Set<UUID> onlineIds = new HashSet<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            onlineIds.add(player.getUniqueId());
            updatePlayerBar(player);
        }

        // Ids are collected first and removed afterwards, because removeBar changes activeBars and
        // removing entries while iterating its key set would throw.
        ArrayList<UUID> toRemove = new ArrayList<>();
        for (UUID playerId : activeBars.keySet()) {
            if (!onlineIds.contains(playerId)) {
                toRemove.add(playerId);
            }
        }

        for (UUID playerId : toRemove) {
            removeBar(playerId);
        }
    }

    private void updatePlayerBar(Player player) {
        UUID playerId = player.getUniqueId();
        // A player who is no longer eligible, for example after switching to an excluded world,
        // loses any bar they already had.
        if (!shouldDisplayFor(player)) {
            removeBar(playerId);
            return;
        }

        staminaManager.initializePlayer(playerId);
        BossBar bossBar = activeBars.computeIfAbsent(playerId, ignored -> createBar());
        // The player is added only when the bar lacks them, so a bar that is reused on each tick
        // is not attached to the same player twice.
        if (!bossBar.getPlayers().contains(player)) {
            bossBar.addPlayer(player);
        }

        double current = staminaManager.getCurrentStamina(playerId);
        double max = staminaManager.getMaxStamina(playerId);
        // The manager's percent is divided by 100 and clamped to 0..1, the range BossBar accepts;
        // 75 gives 0.75 and 130 gives 1.0.
        double progress = clamp(staminaManager.getStaminaPercent(playerId) / 100.0D, 0.0D, 1.0D);

        bossBar.setTitle(formatTitle(config.bossBar().titleFormat(), current, max));
        bossBar.setProgress(progress);
        bossBar.setVisible(true);
    }

    private boolean shouldDisplayFor(Player player) {
        if (!config.enabled()) {
            return false;
        }
        if (!config.bossBar().enabled()) {
            return false;
        }

        if (!config.worlds().isEnabledForWorld(player.getWorld().getName())) {
            return false;
        }

        // Creative mode is the only game mode exempted here, and only when that exemption is
        // switched on.
        if (config.gamemodeExemptions().creative() && player.getGameMode() == GameMode.CREATIVE) {
            return false;
        }

        return true;
    }

    private BossBar createBar() {
        BossBar bossBar = Bukkit.createBossBar("", barColor, BarStyle.SOLID);
        bossBar.setVisible(true);
        return bossBar;
    }

    private void removeBar(UUID playerId) {
        BossBar bossBar = activeBars.remove(playerId);
        if (bossBar == null) {
            return;
        }

        // All viewers are detached before the bar is hidden, so no player keeps seeing a bar that
        // is no longer tracked.
        bossBar.removeAll();
        bossBar.setVisible(false);
    }

    private void clearAllBars() {
        for (BossBar bossBar : activeBars.values()) {
            bossBar.removeAll();
            bossBar.setVisible(false);
        }
        activeBars.clear();
    }

    /**
     * Null, blank or unknown names fall back to GREEN; matching ignores case and surrounding
     * spaces, so " red " gives RED.
     */
    private static BarColor resolveColor(String configuredColor) {
        if (configuredColor == null || configuredColor.isBlank()) {
            return BarColor.GREEN;
        }

        try {
            return BarColor.valueOf(configuredColor.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return BarColor.GREEN;
        }
    }

    private static String formatTitle(String template, double current, double max) {
        // A null or blank template uses the built-in format, and placeholders are replaced
        // literally, so current 12.5 and max 20 give "Stamina 12.5/20".
        String format = template == null || template.isBlank() ? "Stamina <current>/<max>" : template;
        return format
                .replace("<current>", formatNumber(current))
                .replace("<max>", formatNumber(max));
    }

    private static String formatNumber(double value) {
        if (Math.abs(value - Math.rint(value)) <= EPSILON) {
            return Long.toString(Math.round(value));
        }
        // Values that are not whole get one decimal with a dot whatever the server locale, so 7.26
        // becomes "7.3".
        return String.format(Locale.ROOT, "%.1f", value);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
