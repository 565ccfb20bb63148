// Stand-in for RunestoneCore's API (not RunestoneCore's code): available while the stand-in
// RunestoneCore plugin is enabled in the stand-in server.
package com.cyvivik.core.api;

import org.bukkit.Bukkit;

public final class RunestoneCoreAPI {
    public static final String PLUGIN_NAME = "RunestoneCore";

    private final RunestoneXPService xpService = new RunestoneXPService();
    private final RunestoneEventBus eventBus = new RunestoneEventBus();

    public static boolean isAvailable() {
        return Bukkit.getServer() != null && Bukkit.getPluginManager().isPluginEnabled(PLUGIN_NAME);
    }

    /** The instance that the stand-in RunestoneCore plugin holds. */
    public static RunestoneCoreAPI get() {
        if (!isAvailable()) throw new IllegalStateException("RunestoneCore is not enabled");
        return ((Holder) Bukkit.getPluginManager().getPlugin(PLUGIN_NAME)).api();
    }

    public RunestoneXPService getXpService() {
        return xpService;
    }

    public RunestoneEventBus getEventBus() {
        return eventBus;
    }

    /** The plugin that holds the API. */
    public interface Holder {
        RunestoneCoreAPI api();
    }
}
