/*
 * Restores stamina when an eligible player eats or drinks an item, handled as a Bukkit listener
 * that start registers and stop unregisters. The consumed item is first looked up by its Oraxen
 * item id, and a known brew is checked against the player's Exploration level from the core XP
 * service, then restores a fraction of the player's max stamina. Any other item restores a flat
 * amount from the configured food table, matched by material name. The food table is normalized
 * once in the constructor, and the reflective Oraxen lookup is resolved once and cached for later
 * events.
 */
package com.cyvivik.stamina.service;

import com.cyvivik.core.api.RunestoneCoreAPI;
import com.cyvivik.core.api.RunestoneXPService;
import com.cyvivik.stamina.config.RunestoneStaminaConfig;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Applies food-specific stamina restore amounts on item consume.
 */
public final class StaminaFoodRestoreService implements Listener {

    /**
     * Amounts at or below this tolerance are treated as zero, so tiny or non-positive restores are
     * dropped instead of being sent to the stamina manager.
     */
    private static final double EPSILON = 1.0E-9D;
    private static final String EXPLORATION_SKILL_ID = "exploration";

    private record BrewDefinition(
            String displayName,
            double restorePercent,
            int requiredExplorationLevel
    ) {
    }

    /**
     * Keys are lowercase Oraxen ids and are compared against the trimmed, lowercased id from
     * resolveOraxenItemId; restorePercent is a fraction of max stamina, so 0.45 on a 100 max gives
     * 45.
     */
    private static final Map<String, BrewDefinition> BREW_BY_ITEM_ID = Map.of(
            "wayfarers_sip", new BrewDefinition("Wayfarer's Sip", 0.25D, 10),
            "stonewake_draught", new BrewDefinition("Stonewake Draught", 0.45D, 30),
            "kings_rune_brew", new BrewDefinition("King's Rune Brew", 0.65D, 55)
    );

    private final JavaPlugin plugin;
    private final RunestoneStaminaConfig config;
    private final StaminaManager staminaManager;
    /**
     * Lowercased, trimmed config keys, built once at construction, so later config changes are not
     * seen by this instance.
     */
    private final Map<String, Double> foodRestoreByKey;
    /**
     * Written before the volatile attempted flag, so a thread that reads the flag as true also
     * sees the method or null stored with it.
     */
    private volatile Method oraxenGetIdByItemMethod;
    private volatile boolean oraxenLookupAttempted;

    private boolean started;

    public StaminaFoodRestoreService(
            JavaPlugin plugin,
            RunestoneStaminaConfig config,
            StaminaManager staminaManager
    ) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
        this.config = Objects.requireNonNull(config, "config");
        this.staminaManager = Objects.requireNonNull(staminaManager, "staminaManager");
        this.foodRestoreByKey = normalizeFoodRestore(config.foodRestore());
    }

    public void start() {
        // Guards against registering this listener twice, which would apply each restore twice per
        // consume.
        if (started) {
            return;
        }
        started = true;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    public void stop() {
        if (!started) {
            return;
        }
        started = false;
        // Drops every handler this listener registered, so after stop no consume events reach it
        // until start is called again.
        HandlerList.unregisterAll(this);
    }

    /**
     * Events already cancelled by another listener are skipped, so no restore happens for food
     * that is not actually eaten.
     */
    @EventHandler(ignoreCancelled = true)
    public void onPlayerItemConsume(PlayerItemConsumeEvent event) {
        Player player = event.getPlayer();
        if (!isEligible(player)) {
            return;
        }

        // A recognised brew takes precedence and always returns within this branch, so it never
        // also gets a restore from the material table.
        BrewDefinition brew = resolveCustomBrewDefinition(event.getItem());
        if (brew != null) {
            if (!hasRequiredExplorationLevel(player, brew.requiredExplorationLevel())) {
                // Cancelling the event stops the item from being consumed, so the brew is kept
                // when the level check fails.
                event.setCancelled(true);
                player.sendMessage(
                        "Need Exploration "
                                + brew.requiredExplorationLevel()
                                + ": "
                                + brew.displayName()
                );
                return;
            }

            double restoreAmount = resolvePercentRestoreAmount(player, brew.restorePercent());
            if (restoreAmount <= EPSILON) {
                return;
            }
            staminaManager.restoreStamina(player.getUniqueId(), restoreAmount);
            return;
        }

        // Non-brew items, including Oraxen items with unknown ids, fall back to the table lookup
        // by their base material.
        double restoreAmount = resolveRestoreAmount(event.getItem().getType());
        if (restoreAmount <= EPSILON) {
            return;
        }

        staminaManager.restoreStamina(player.getUniqueId(), restoreAmount);
    }

    private BrewDefinition resolveCustomBrewDefinition(ItemStack consumedItem) {
        String itemId = resolveOraxenItemId(consumedItem);
        if (itemId == null) {
            return null;
        }
        return BREW_BY_ITEM_ID.get(itemId);
    }

    private double resolvePercentRestoreAmount(Player player, double percent) {
        // Scales by the player's max stamina: with max 120 and percent 0.65 the result is 78. A
        // zero or negative max yields nothing.
        if (percent <= EPSILON) {
            return 0.0D;
        }
        // getMaxStamina creates a default state for the player if none exists yet.
        double maxStamina = staminaManager.getMaxStamina(player.getUniqueId());
        if (maxStamina <= EPSILON) {
            return 0.0D;
        }
        return maxStamina * percent;
    }

    private boolean hasRequiredExplorationLevel(Player player, int requiredLevel) {
        // Levels of 1 or less pass without querying the XP service. Every configured brew needs 10
        // or more, so each one is checked.
        if (requiredLevel <= 1) {
            return true;
        }
        return resolveExplorationLevel(player.getUniqueId()) >= requiredLevel;
    }

    private int resolveExplorationLevel(UUID playerId) {
        // Any failure to reach the core XP service, including a thrown error, counts as level 0,
        // so every brew is refused while it is unavailable.
        if (playerId == null || !RunestoneCoreAPI.isAvailable()) {
            return 0;
        }
        try {
            RunestoneXPService xpService = RunestoneCoreAPI.get().getXpService();
            if (xpService == null) {
                return 0;
            }
            return Math.max(0, xpService.getLevel(playerId, EXPLORATION_SKILL_ID));
        } catch (Throwable ignored) {
            return 0;
        }
    }

    private double resolveRestoreAmount(Material material) {
        if (material == null) {
            return 0.0D;
        }

        // Tries the bare enum name first, for example COOKED_BEEF becomes cooked_beef, then the
        // namespaced form minecraft:cooked_beef. A material in neither form restores 0.
        String plainKey = material.name().toLowerCase(Locale.ROOT);
        Double directAmount = foodRestoreByKey.get(plainKey);
        if (directAmount != null) {
            return directAmount;
        }

        String namespacedKey = material.getKey().toString().toLowerCase(Locale.ROOT);
        Double namespacedAmount = foodRestoreByKey.get(namespacedKey);
        return namespacedAmount == null ? 0.0D : namespacedAmount;
    }

    private String resolveOraxenItemId(ItemStack consumedItem) {
        if (consumedItem == null || consumedItem.getType() == Material.AIR) {
            return null;
        }
        // Skipping the lookup while Oraxen is disabled also delays the one-time reflective lookup
        // until the plugin is enabled.
        if (!plugin.getServer().getPluginManager().isPluginEnabled("Oraxen")) {
            return null;
        }

        Method getIdMethod = resolveOraxenGetIdMethod();
        if (getIdMethod == null) {
            return null;
        }

        try {
            // A static method is invoked, hence the null target. Any exception is treated as a
            // non-brew item instead of breaking the consume event.
            Object raw = getIdMethod.invoke(null, consumedItem);
            if (raw == null) {
                return null;
            }
            String id = raw.toString().trim().toLowerCase(Locale.ROOT);
            return id.isEmpty() ? null : id;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private Method resolveOraxenGetIdMethod() {
        // Double-checked locking: the fast path reads the volatile flag, and only the first caller
        // does the class lookup under the lock.
        if (oraxenLookupAttempted) {
            return oraxenGetIdByItemMethod;
        }
        synchronized (this) {
            if (oraxenLookupAttempted) {
                return oraxenGetIdByItemMethod;
            }

            try {
                Class<?> api = Class.forName("io.th0rgal.oraxen.api.OraxenItems");
                oraxenGetIdByItemMethod = api.getMethod("getIdByItem", ItemStack.class);
            } catch (Throwable ignored) {
                oraxenGetIdByItemMethod = null;
            } finally {
                // Set in finally, so a failed lookup is remembered and never retried; brews then
                // stay unrecognised until this service is rebuilt.
                oraxenLookupAttempted = true;
            }
            return oraxenGetIdByItemMethod;
        }
    }

    private boolean isEligible(Player player) {
        if (!config.enabled()) {
            return false;
        }

        if (!config.worlds().isEnabledForWorld(player.getWorld().getName())) {
            return false;
        }

        // Creative players are excluded only when the creative exemption is turned on; otherwise
        // every gamemode is eligible.
        if (!config.gamemodeExemptions().creative()) {
            return true;
        }

        return player.getGameMode() != GameMode.CREATIVE;
    }

    private static Map<String, Double> normalizeFoodRestore(Map<String, Double> rawFoodRestore) {
        Map<String, Double> normalized = new HashMap<>();
        // Keys that are null or blank after trimming are skipped. Two raw keys that normalize to
        // the same string leave whichever the iteration reaches last.
        for (Map.Entry<String, Double> entry : rawFoodRestore.entrySet()) {
            if (entry.getKey() == null) {
                continue;
            }
            String key = entry.getKey().trim().toLowerCase(Locale.ROOT);
            if (key.isEmpty()) {
                continue;
            }
            normalized.put(key, entry.getValue());
        }
        // Map.copyOf rejects null values, so a null amount in the config makes construction throw
        // NullPointerException.
        return Map.copyOf(normalized);
    }
}
