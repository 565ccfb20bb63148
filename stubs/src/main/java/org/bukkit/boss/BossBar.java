// Stand-in for the Paper API (not the real Paper code): a boss bar and the players it shows to.
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

public final class BossBar {
    private final BarColor color;
    private final BarStyle style;
    private final List<Player> players = new ArrayList<>();
    private String title;
    private double progress = 1.0;
    private boolean visible = true;

    public BossBar(String title, BarColor color, BarStyle style) {
        this.title = title;
        this.color = color;
        this.style = style;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        if (progress < 0.0 || progress > 1.0) throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        this.progress = progress;
    }

    public BarColor getColor() {
        return color;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public List<Player> getPlayers() {
        return List.copyOf(players);
    }

    /**
     * Only records the player; in Paper adding a player also shows the bar on that player's
     * screen, and removeAll hides it again.
     */
    public void addPlayer(Player player) {
        if (!players.contains(player)) players.add(player);
    }

    public void removeAll() {
        players.clear();
    }

    @Override
    public String toString() {
        return "\"" + title + "\" progress " + String.format(java.util.Locale.ROOT, "%.3f", progress) + " " + color + " " + style;
    }
}
