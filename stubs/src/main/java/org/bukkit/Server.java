// Stand-in for the Paper API (not the real Paper code): the one server, holding its folder,
// plugins, scheduler, worlds, players and boss bars, and printing what players and plugins see.
package org.bukkit;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Server {
    private final File worldContainer;
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, Player> onlinePlayers = new LinkedHashMap<>();
    private final List<BossBar> bossBars = new ArrayList<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print("[console] " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    public Server(File worldContainer, PrintStream out) {
        this.worldContainer = worldContainer;
        this.out = out;
        Bukkit.setServer(this);
        getWorld("world");
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Collection<Player> getOnlinePlayers() {
        return List.copyOf(onlinePlayers.values());
    }

    public Player getPlayer(UUID id) {
        return onlinePlayers.get(id);
    }

    public File getWorldContainer() {
        return worldContainer;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    /** Returns the named world, making it on first use. */
    public World getWorld(String name) {
        // Creates a world for an unknown name, unlike Bukkit, whose getWorld returns null for a
        // world that is not loaded.
        return worlds.computeIfAbsent(name, World::new);
    }

    public void addPlayer(Player player) {
        onlinePlayers.put(player.getUniqueId(), player);
    }

    public void removePlayer(Player player) {
        onlinePlayers.remove(player.getUniqueId());
    }

    public BossBar createBossBar(String title, BarColor color, BarStyle style) {
        BossBar bar = new BossBar(title, color, style);
        bossBars.add(bar);
        return bar;
    }

    /** The visible boss bars that show to this player. */
    public List<BossBar> getBossBarsOf(Player player) {
        bossBars.removeIf(bar -> bar.getPlayers().isEmpty());
        return bossBars.stream().filter(bar -> bar.isVisible() && bar.getPlayers().contains(player)).toList();
    }

    /** Advances the server by one tick. */
    public void tick() {
        scheduler.tick();
    }

    public synchronized void print(String line) {
        out.println(line);
        out.flush();
    }

    /** Runs a plugin command line; an executor that returns false shows the command's usage. */
    public void dispatchCommand(CommandSender sender, String line) {
        String[] parts = line.trim().split("\\s+");
        PluginCommand command = pluginManager.findCommand(parts[0]);
        if (command == null) {
            sender.sendMessage("Unknown command: " + parts[0]);
            return;
        }
        // This stub reports a disabled plugin to the sender, unlike Bukkit, whose PluginCommand
        // throws a CommandException in that case.
        if (!command.getPlugin().isEnabled()) {
            sender.sendMessage("Cannot run /" + parts[0] + ": " + command.getPlugin().getName() + " is disabled.");
            return;
        }
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        if (command.getExecutor() == null || !command.getExecutor().onCommand(sender, command, parts[0], args)) {
            sender.sendMessage(command.getUsage().replace("<command>", parts[0]));
        }
    }

    /** Tab completions for the last word of a command line (a trailing space starts a new word). */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.stripLeading().split("\\s+", -1);
        PluginCommand command = pluginManager.findCommand(parts[0]);
        if (command == null || command.getTabCompleter() == null || !command.getPlugin().isEnabled()) return List.of();
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        List<String> result = command.getTabCompleter().onTabComplete(sender, command, parts[0], args);
        return result == null ? List.of() : result;
    }
}
