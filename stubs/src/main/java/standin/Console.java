// The stand-in server's console (not Paper's code): the start of the stand-in server. Run in a
// server folder, it loads the plugin jars in plugins/, enables the built-in RunestoneCore and Oraxen
// stand-ins and then the jars, ticks 20 times a second and runs console lines from standard input.
package standin;

import com.cyvivik.core.api.RunestoneCoreAPI;
import com.cyvivik.core.api.events.RunestonePlayerLevelUpEvent;
import com.cyvivik.core.ui.ResourceBarAPI;
import com.destroystokyo.paper.event.player.PlayerJumpEvent;
import io.th0rgal.oraxen.api.OraxenItems;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Campfire;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.CrossbowMeta;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;
import org.yaml.snakeyaml.Yaml;

public final class Console {
    private static final double JUMP_HEIGHT = 0.42;
    private static final long JUMP_AIR_TICKS = 10L;
    private static final String STOP = "stop";

    private final Server server;
    private final PluginManager plugins;
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<Player, Double> walkers = new LinkedHashMap<>();
    private final Map<Player, Long> landings = new LinkedHashMap<>();
    private final Deque<String> pending = new ArrayDeque<>();
    private long tick;
    private long holdUntilTick;
    private boolean stopped;

    /** Makes the server and adds the built-in RunestoneCore and Oraxen stand-ins. */
    public Console(Server server) {
        this.server = server;
        this.plugins = server.getPluginManager();
        add(new RunestoneCore(), RunestoneCoreAPI.PLUGIN_NAME, Map.of());
        add(new JavaPlugin() { }, "Oraxen", Map.of());
    }

    public static void main(String[] args) throws Exception {
        Console console = new Console(new Server(new File(".").getCanonicalFile(), System.out));
        // Jars are loaded in whatever order File.listFiles returns them and enabled in that order.
        // Bukkit sorts plugins by their depend and softdepend entries, so a plugin that relies on
        // another may be enabled before it here.
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            console.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Console.class.getClassLoader()));
        }
        console.enableAll();

        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) input.add(line);
            } catch (IOException ex) {
                System.err.println("Console input failed: " + ex.getMessage());
            }
            input.add(STOP);
        }, "console reader");
        reader.setDaemon(true);
        reader.start();

        long nextTick = System.nanoTime();
        while (!console.stopped) {
            input.drainTo(console.pending);
            console.runPending();
            if (console.stopped) break;
            console.tick();
            nextTick += TimeUnit.MILLISECONDS.toNanos(50);
            long sleep = nextTick - System.nanoTime();
            if (sleep > 0) TimeUnit.NANOSECONDS.sleep(sleep);
        }
        System.exit(0);
    }

    /** Loads a plugin from its plugin.yml (name, main class, commands and their usage). */
    @SuppressWarnings("unchecked")
    public JavaPlugin load(ClassLoader loader) {
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalArgumentException("No plugin.yml found");
            Map<String, Object> description = new Yaml().load(in);
            Map<String, String> usages = new LinkedHashMap<>();
            Map<String, Object> commands = (Map<String, Object>) description.getOrDefault("commands", Map.of());
            commands.forEach((name, value) -> usages.put(name, String.valueOf(((Map<String, Object>) value).getOrDefault("usage", "/" + name))));
            // Only name, main and each command's usage are read from plugin.yml. Bukkit also
            // requires a version and reads fields such as depend, softdepend and load, which this
            // loader ignores.
            JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader).getConstructor().newInstance();
            return add(plugin, (String) description.get("name"), usages);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalArgumentException("Cannot load plugin: " + ex, ex);
        }
    }

    private JavaPlugin add(JavaPlugin plugin, String name, Map<String, String> commandUsages) {
        plugin.initialize(server, name, commandUsages);
        plugins.addPlugin(plugin);
        return plugin;
    }

    public void enableAll() {
        plugins.getPlugins().forEach(plugins::enablePlugin);
    }

    public Server getServer() {
        return server;
    }

    public Player player(String name) {
        Player player = players.get(name.toLowerCase(Locale.ROOT));
        if (player == null) throw new IllegalArgumentException("No player named " + name + " is online");
        return player;
    }

    public boolean isStopped() {
        return stopped;
    }

    /** One server tick: walking players move, jumping players land, then the plugins' tasks run. */
    public void tick() {
        tick++;
        new ArrayList<>(landings.entrySet()).stream().filter(entry -> entry.getValue() <= tick).forEach(entry -> {
            landings.remove(entry.getKey());
            Player player = entry.getKey();
            moveBy(player, 0, -JUMP_HEIGHT);
            player.setVelocity(new Vector(0, 0, 0));
        });
        new ArrayList<>(walkers.entrySet()).forEach(entry -> moveBy(entry.getKey(), entry.getValue(), 0));
        server.tick();
    }

    /** Runs queued lines until a wait holds the rest back. */
    public void runPending() {
        while (!stopped && tick >= holdUntilTick && !pending.isEmpty()) {
            String line = pending.poll().stripLeading();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] words = line.split("\\s+");
            if (words[0].equalsIgnoreCase("wait")) {
                holdUntilTick = tick + Long.parseLong(words[1]);
            } else {
                run(line);
            }
        }
    }

    /** Runs one console line; a mistake in it is printed, not thrown. */
    public void run(String line) {
        String[] w = line.trim().split("\\s+");
        try {
            runVerb(w, line.stripLeading());
        } catch (RuntimeException ex) {
            server.print("[console] Cannot run '" + line.trim() + "': " + ex.getMessage());
        }
    }

    private void runVerb(String[] w, String line) {
        switch (w[0].toLowerCase(Locale.ROOT)) {
            case "join" -> join(w[1]);
            case "quit" -> quit(player(w[1]));
            case "op" -> player(w[1]).setOp(true);
            case "move" -> {
                Player player = player(w[1]);
                World world = w.length > 5 ? server.getWorld(w[5]) : player.getWorld();
                moveTo(player, new Location(world, Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4])));
            }
            case "walk" -> {
                double speed = Double.parseDouble(w[2]);
                if (speed == 0.0) walkers.remove(player(w[1])); else walkers.put(player(w[1]), speed);
            }
            case "jump" -> jump(player(w[1]));
            case "set" -> setFlag(player(w[1]), w[2].toLowerCase(Locale.ROOT), Boolean.parseBoolean(w[3]));
            case "gamemode" -> player(w[1]).setGameMode(GameMode.valueOf(w[2].toUpperCase(Locale.ROOT)));
            case "use" -> use(player(w[1]), Material.valueOf(w[2].toUpperCase(Locale.ROOT)), w.length > 3 && w[3].equalsIgnoreCase("charged"));
            case "eat" -> eat(player(w[1]), w[2]);
            case "mine", "break" -> mine(player(w[1]), w[0].equalsIgnoreCase("break"), Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
            case "attack" -> attack(player(w[1]), player(w[2]), Double.parseDouble(w[3]));
            case "setblock" -> {
                Material material = Material.valueOf(w[5].toUpperCase(Locale.ROOT));
                boolean campfire = material == Material.CAMPFIRE || material == Material.SOUL_CAMPFIRE;
                server.getWorld(w[1]).getBlockAt(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]))
                        .setBlockData(campfire ? new Campfire(material, w.length > 6 && w[6].equalsIgnoreCase("lit")) : new BlockData(material));
            }
            case "biome" -> server.getWorld(w[1]).setBiome(Biome.named(w[2]));
            case "xp" -> xp(player(w[1]), w[2], Integer.parseInt(w[3]));
            case "enable", "disable" -> {
                JavaPlugin plugin = plugins.getPlugin(w[1]);
                if (plugin == null) throw new IllegalArgumentException("no plugin named " + w[1]);
                if (w[0].equalsIgnoreCase("enable")) plugins.enablePlugin(plugin); else plugins.disablePlugin(plugin);
            }
            case "look" -> look(player(w[1]));
            case "as" -> server.dispatchCommand(player(w[1]), rest(line, 2));
            case "complete" -> {
                boolean asPlayer = w.length > 2 && w[1].equalsIgnoreCase("as");
                List<String> completions = asPlayer
                        ? server.tabComplete(player(w[2]), rest(line, 3))
                        : server.tabComplete(server.getConsoleSender(), rest(line, 1));
                server.print("[console] completions: " + String.join(", ", completions));
            }
            case STOP -> stop();
            default -> server.dispatchCommand(server.getConsoleSender(), line);
        }
    }

    /** The line after its first n words, keeping a trailing space (it asks to complete a new word). */
    private static String rest(String line, int words) {
        String rest = line;
        for (int i = 0; i < words; i++) rest = rest.stripLeading().replaceFirst("^\\S+", "");
        return rest.stripLeading();
    }

    private void join(String name) {
        if (players.containsKey(name.toLowerCase(Locale.ROOT))) throw new IllegalArgumentException(name + " is already online");
        Player player = new Player(name, new Location(server.getWorld("world"), 0, 64, 0));
        players.put(name.toLowerCase(Locale.ROOT), player);
        server.addPlayer(player);
        server.print("[console] " + name + " joined");
        plugins.callEvent(new PlayerJoinEvent(player));
    }

    private void quit(Player player) {
        plugins.callEvent(new PlayerQuitEvent(player));
        walkers.remove(player);
        landings.remove(player);
        server.removePlayer(player);
        players.remove(player.getName().toLowerCase(Locale.ROOT));
        server.print("[console] " + player.getName() + " left");
    }

    private void moveBy(Player player, double dx, double dy) {
        Location at = player.getLocation();
        moveTo(player, new Location(at.getWorld(), at.getX() + dx, at.getY() + dy, at.getZ()));
    }

    private void moveTo(Player player, Location to) {
        Location from = player.getLocation();
        if (plugins.callEvent(new PlayerMoveEvent(player, from, to)).isCancelled()) return;
        player.setLocation(to);
        // A move into another world fires PlayerMoveEvent here. In Paper, a change of world comes
        // from a teleport or a portal, which fires PlayerTeleportEvent or a portal event instead,
        // so PlayerMoveEvent handlers do not see it.
        if (from.getWorld() != to.getWorld()) plugins.callEvent(new PlayerChangedWorldEvent(player));
    }

    private void jump(Player player) {
        if (plugins.callEvent(new PlayerJumpEvent(player)).isCancelled()) {
            server.print("[console] " + player.getName() + "'s jump was cancelled");
            return;
        }
        player.setVelocity(new Vector(0, JUMP_HEIGHT, 0));
        moveBy(player, 0, JUMP_HEIGHT);
        landings.put(player, tick + JUMP_AIR_TICKS);
        server.print("[console] " + player.getName() + " jumped");
    }

    private void setFlag(Player player, String flag, boolean value) {
        switch (flag) {
            case "sprinting" -> {
                boolean cancelled = plugins.callEvent(new PlayerToggleSprintEvent(player, value)).isCancelled();
                if (!cancelled) player.setSprinting(value);
                if (cancelled) server.print("[console] " + player.getName() + "'s sprint toggle was cancelled");
            }
            case "sneaking" -> player.setSneaking(value);
            case "swimming" -> player.setSwimming(value);
            case "flying" -> player.setFlying(value);
            case "gliding" -> player.setGliding(value);
            case "climbing" -> player.setClimbing(value);
            case "vehicle" -> player.setInsideVehicle(value);
            case "blocking" -> {
                player.setBlocking(value);
                player.getInventory().setItemInOffHand(new ItemStack(value ? Material.SHIELD : Material.AIR));
            }
            default -> throw new IllegalArgumentException("unknown flag " + flag);
        }
    }

    private void use(Player player, Material material, boolean charged) {
        ItemStack item = material == Material.CROSSBOW ? new ItemStack(material, new CrossbowMeta(charged)) : new ItemStack(material);
        player.getInventory().setItemInMainHand(item);
        plugins.callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, item, EquipmentSlot.HAND));
        server.print("[console] " + player.getName() + " used " + material + (charged ? " (charged)" : ""));
    }

    private void eat(Player player, String name) {
        Material material = Arrays.stream(Material.values()).filter(m -> m.name().equalsIgnoreCase(name)).findFirst().orElse(null);
        ItemStack item = material != null ? new ItemStack(material) : OraxenItems.buildItem(name.toLowerCase(Locale.ROOT), Material.POTION);
        // Only the event is fired. The stack is not used up and the item has no effect even when
        // the event is not cancelled, whereas Paper would apply the item and reduce the stack.
        boolean cancelled = plugins.callEvent(new PlayerItemConsumeEvent(player, item)).isCancelled();
        server.print("[console] " + player.getName() + (cancelled ? " could not consume " : " consumed ") + name + (cancelled ? " (cancelled)" : ""));
    }

    private void mine(Player player, boolean breakIt, int x, int y, int z) {
        Block block = player.getWorld().getBlockAt(x, y, z);
        if (!breakIt) {
            plugins.callEvent(new BlockDamageEvent(player, block));
        } else if (!plugins.callEvent(new BlockBreakEvent(player, block)).isCancelled()) {
            // A break that is not cancelled only turns the block to air. Paper would also drop the
            // block's items and fire BlockDropItemEvent.
            block.setBlockData(new BlockData(Material.AIR));
        }
    }

    private void attack(Player attacker, Player victim, double damage) {
        // The event's final damage is only printed, and the victim's health is not lowered. In
        // Paper, an uncancelled damage event reduces the victim's health.
        EntityDamageByEntityEvent event = plugins.callEvent(new EntityDamageByEntityEvent(attacker, victim, damage));
        server.print("[console] " + attacker.getName() + " hit " + victim.getName() + (event.isCancelled()
                ? ": cancelled" : String.format(Locale.ROOT, " for %.2f damage", event.getFinalDamage())));
    }

    private void xp(Player player, String skill, int level) {
        RunestoneCoreAPI api = RunestoneCoreAPI.get();
        int old = api.getXpService().setLevel(player.getUniqueId(), skill, level);
        if (level > old) api.getEventBus().post(new RunestonePlayerLevelUpEvent(player.getUniqueId(), skill, old, level));
        server.print("[console] " + player.getName() + "'s " + skill + " level is " + level);
    }

    private void look(Player player) {
        String prefix = "[look " + player.getName() + "] ";
        Location at = player.getLocation();
        server.print(prefix + "at " + at + ", biome " + at.getBlock().getBiome().getKey() + ", " + player.getGameMode()
                + String.format(Locale.ROOT, ", walk speed %.3f", player.getWalkSpeed()));
        List<String> flags = new ArrayList<>();
        if (player.isSprinting()) flags.add("sprinting");
        if (player.isSneaking()) flags.add("sneaking");
        if (player.isSwimming()) flags.add("swimming");
        if (player.isFlying()) flags.add("flying");
        if (player.isGliding()) flags.add("gliding");
        if (player.isClimbing()) flags.add("climbing");
        if (player.isInsideVehicle()) flags.add("vehicle");
        if (player.isBlocking()) flags.add("blocking");
        server.print(prefix + "flags: " + (flags.isEmpty() ? "none" : String.join(" ", flags)));
        for (BossBar bar : server.getBossBarsOf(player)) server.print(prefix + "boss bar " + bar);
        player.getAttribute(Attribute.BLOCK_BREAK_SPEED).getModifiers().forEach(m -> server.print(prefix + "block break speed modifier " + m));
        if (RunestoneCoreAPI.isAvailable()) ResourceBarAPI.segmentsFor(player).forEach(s -> server.print(prefix + "resource bar " + s));
    }

    /** Disables every plugin, the loaded ones first. */
    public void stop() {
        List<JavaPlugin> all = new ArrayList<>(plugins.getPlugins());
        Collections.reverse(all);
        all.forEach(plugins::disablePlugin);
        stopped = true;
        server.print("[console] Server stopped");
    }

    /** The stand-in RunestoneCore plugin, which holds the RunestoneCore API stand-in. */
    private static final class RunestoneCore extends JavaPlugin implements RunestoneCoreAPI.Holder {
        private final RunestoneCoreAPI api = new RunestoneCoreAPI();

        @Override
        public RunestoneCoreAPI api() {
            return api;
        }
    }
}
