// Stand-in for RunestoneCore's UI API (not RunestoneCore's code): the console prints what a
// player's action bar shows.
package com.cyvivik.core.ui;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class UiBarsAPI {
    private UiBarsAPI() {
    }

    public static void sendActionBar(Player player, ActionBarChannel channel, String text, int ticks) {
        Bukkit.getServer().print("[" + player.getName() + " action bar " + channel + ", " + ticks + " ticks] " + text);
    }
}
