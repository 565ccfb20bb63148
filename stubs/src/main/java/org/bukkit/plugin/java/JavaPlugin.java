// Stand-in for the Paper API (not the real Paper code): a plugin with its name, data folder,
// resources, logger and the commands of its plugin.yml.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;

public abstract class JavaPlugin {
    private Server server;
    private String name;
    private File dataFolder;
    private Logger logger;
    private Map<String, PluginCommand> commands = Map.of();
    private boolean enabled;

    /** Called by the server once, before the plugin is enabled. */
    public final void initialize(Server server, String name, Map<String, String> commandUsages) {
        this.server = server;
        this.name = name;
        this.dataFolder = new File(new File(server.getWorldContainer(), "plugins"), name);
        this.logger = Logger.getAnonymousLogger();
        this.logger.setUseParentHandlers(false);
        this.logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String level = record.getLevel() == Level.INFO ? "" : record.getLevel() + ": ";
                server.print("[" + name + "] " + level + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        Map<String, PluginCommand> declared = new LinkedHashMap<>();
        commandUsages.forEach((command, usage) -> declared.put(command, new PluginCommand(command, usage, this)));
        this.commands = declared;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public final Server getServer() {
        return server;
    }

    public final String getName() {
        return name;
    }

    public final Logger getLogger() {
        return logger;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    /**
     * Only flips the flag here; in Paper setEnabled is protected and itself calls onEnable or
     * onDisable when the state changes.
     */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** A resource from the plugin's own jar, or null when it has none of that name. */
    public final InputStream getResource(String filename) {
        return getClass().getClassLoader().getResourceAsStream(filename);
    }

    public final void saveResource(String resourcePath, boolean replace) {
        File target = new File(dataFolder, resourcePath);
        try (InputStream in = getResource(resourcePath)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
            // An existing file is kept silently here, while Paper logs a warning; Paper also logs,
            // rather than throws, an IOException while copying.
            if (target.exists() && !replace) return;
            Files.createDirectories(target.getParentFile().toPath());
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public final PluginCommand getCommand(String name) {
        // Exact, case-sensitive lookup here; Paper lowercases the name and also tries the
        // plugin-prefixed form.
        return commands.get(name);
    }
}
