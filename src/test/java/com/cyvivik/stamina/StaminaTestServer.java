package com.cyvivik.stamina;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.Server;
import org.bukkit.boss.BossBar;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

import standin.Console;

/**
 * Starts the plugin as the stand-in server does (its plugin.yml, onEnable, real listeners and
 * timers) in a temporary server folder, with the shipped stamina.yml changed only where a test
 * says so.
 */
public final class StaminaTestServer implements AutoCloseable {
    public final Path folder;
    public final Path dataFolder;
    public final Console console;
    public final Server server;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /** Settings come in pairs of a dotted stamina.yml path and its value (null removes it). */
    public static StaminaTestServer start(Path folder, Object... settings) {
        StaminaTestServer test = new StaminaTestServer(folder, settings);
        test.console.enableAll();
        return test;
    }

    /**
     * The constructor writes the config but does not enable the plugin, so a test can seed data
     * files first.
     */
    public StaminaTestServer(Path folder, Object... settings) {
        this.folder = folder;
        this.dataFolder = folder.resolve("plugins/RunestoneStamina");
        // The auto-flushing stream lets output() see every line as soon as it is logged.
        this.server = new Server(folder.toFile(), new PrintStream(out, true, StandardCharsets.UTF_8));
        this.console = new Console(server);
        console.load(getClass().getClassLoader());
        // With no settings, no stamina.yml is written here. Either the plugin's default or a file
        // left by an earlier start is used.
        if (settings.length > 0) {
            writeConfig(settings);
        }
    }

    private void writeConfig(Object... settings) {
        // The shipped stamina.yml is copied first and each pair is then applied in order, so a
        // later pair for the same path wins.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("stamina.yml")) {
            File target = dataFolder.resolve("stamina.yml").toFile();
            Files.createDirectories(dataFolder);
            Files.write(target.toPath(), in.readAllBytes());
            YamlConfiguration config = YamlConfiguration.loadConfiguration(target);
            for (int i = 0; i < settings.length; i += 2) {
                config.set((String) settings[i], settings[i + 1]);
            }
            config.save(target);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public StaminaTestServer run(String... lines) {
        for (String line : lines) {
            console.run(line);
        }
        return this;
    }

    public StaminaTestServer tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            console.tick();
        }
        return this;
    }

    /** Ticks until the output holds the text, as async work (file I/O) finishes on its own time. */
    public boolean awaitOutput(String text) throws InterruptedException {
        // The wait gives up after 200 rounds of 10 ms plus a tick and returns false rather than
        // throwing.
        for (int i = 0; i < 200 && !output().contains(text); i++) {
            Thread.sleep(10);
            tick(1);
        }
        return output().contains(text);
    }

    public Player player(String name) {
        return console.player(name);
    }

    public UUID id(String name) {
        return player(name).getUniqueId();
    }

    public double stamina(String name) {
        return RunestoneStamina.getInstance().getStaminaManager().getCurrentStamina(id(name));
    }

    public void setStamina(String name, double value) {
        RunestoneStamina.getInstance().getStaminaManager().setStamina(id(name), value);
    }

    /** The title of the stamina boss bar that the player sees, or null when none shows. */
    public String bar(String name) {
        // Only the first boss bar the player sees is returned.
        return server.getBossBarsOf(player(name)).stream().map(BossBar::getTitle).findFirst().orElse(null);
    }

    public String output() {
        return out.toString(StandardCharsets.UTF_8);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        // A test may already have stopped the console, so stopping twice is skipped.
        if (!console.isStopped()) {
            console.stop();
        }
    }
}
