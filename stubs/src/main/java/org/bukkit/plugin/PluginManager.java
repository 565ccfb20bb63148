// Stand-in for the Paper API (not the real Paper code): the loaded plugins, their enabled state,
// commands and event handlers.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginManager {
    private final Server server;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final List<RegisteredHandler> handlers = new CopyOnWriteArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    public void addPlugin(JavaPlugin plugin) {
        plugins.put(plugin.getName().toLowerCase(), plugin);
    }

    public JavaPlugin getPlugin(String name) {
        return plugins.get(name.toLowerCase());
    }

    public List<JavaPlugin> getPlugins() {
        return List.copyOf(plugins.values());
    }

    public boolean isPluginEnabled(String name) {
        JavaPlugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    public PluginCommand findCommand(String name) {
        for (JavaPlugin plugin : plugins.values()) {
            PluginCommand command = plugin.getCommand(name.toLowerCase());
            if (command != null) return command;
        }
        return null;
    }

    /** Marks the plugin enabled before onEnable, so the plugin may disable itself from there. */
    public void enablePlugin(JavaPlugin plugin) {
        if (plugin.isEnabled()) return;
        plugin.setEnabled(true);
        plugin.getLogger().info("Enabling " + plugin.getName());
        try {
            plugin.onEnable();
        } catch (RuntimeException ex) {
            System.err.println("Error enabling " + plugin.getName() + ":");
            ex.printStackTrace();
            disablePlugin(plugin);
        }
    }

    /** Calls onDisable once, then drops the plugin's handlers and tasks. */
    public void disablePlugin(JavaPlugin plugin) {
        if (!plugin.isEnabled()) return;
        plugin.setEnabled(false);
        plugin.getLogger().info("Disabling " + plugin.getName());
        // An exception from onDisable propagates here and leaves the handlers and tasks in place;
        // Paper catches and logs it.
        plugin.onDisable();
        handlers.removeIf(handler -> handler.plugin == plugin);
        server.getScheduler().cancelTasks(plugin);
    }

    /**
     * Only public methods, inherited ones included, are found here, and the plugin need not be
     * enabled; Paper also finds non-public handler methods and refuses listeners from a disabled
     * plugin.
     */
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            handlers.add(new RegisteredHandler(plugin, listener, method, annotation));
        }
    }

    public void unregister(Listener listener) {
        handlers.removeIf(handler -> handler.listener == listener);
    }

    /** Calls each handler for the event, from LOWEST to MONITOR, skipping ignoreCancelled ones once it is cancelled. */
    public <T extends Event> T callEvent(T event) {
        List<RegisteredHandler> matching = new ArrayList<>();
        for (RegisteredHandler handler : handlers) {
            if (handler.method.getParameterTypes()[0].isInstance(event)) matching.add(handler);
        }
        matching.sort(Comparator.comparing(handler -> handler.annotation.priority()));
        for (RegisteredHandler handler : matching) {
            if (handler.annotation.ignoreCancelled() && event.isCancelled()) continue;
            try {
                handler.method.invoke(handler.listener, event);
            } catch (IllegalAccessException | InvocationTargetException ex) {
                System.err.println("Handler " + handler.method + " failed:");
                (ex.getCause() == null ? ex : ex.getCause()).printStackTrace();
            }
        }
        // Hands back the event, whereas Paper's PluginManager.callEvent returns nothing.
        return event;
    }

    private record RegisteredHandler(JavaPlugin plugin, Listener listener, Method method, EventHandler annotation) {
    }
}
