// Stand-in for the Paper API (not the real Paper code): an online player, holding the state that
// the server and the console change and the plugin reads and writes.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.util.Vector;

public final class Player implements Entity, CommandSender {
    private final String name;
    private final UUID uniqueId;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private Location location;
    private GameMode gameMode = GameMode.SURVIVAL;
    private Vector velocity = new Vector(0, 0, 0);
    private float walkSpeed = 0.2f;
    private boolean op;
    private boolean sprinting;
    private boolean sneaking;
    private boolean swimming;
    private boolean flying;
    private boolean gliding;
    private boolean climbing;
    private boolean insideVehicle;
    private boolean blocking;

    public Player(String name, Location location) {
        this.name = name;
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.location = location;
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public World getWorld() {
        return location.getWorld();
    }

    /**
     * The stored Location itself is returned, so changing it moves the player; Paper returns a new
     * copy on each call.
     */
    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public Vector getVelocity() {
        // Likewise the stored Vector is returned, where Paper returns a new one.
        return velocity;
    }

    public void setVelocity(Vector velocity) {
        this.velocity = velocity;
    }

    /** Players here never fall, so no fall distance builds up. */
    public float getFallDistance() {
        return 0.0f;
    }

    public float getWalkSpeed() {
        return walkSpeed;
    }

    public void setWalkSpeed(float walkSpeed) {
        if (walkSpeed < -1.0f || walkSpeed > 1.0f) throw new IllegalArgumentException("Walk speed out of range: " + walkSpeed);
        this.walkSpeed = walkSpeed;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    public boolean isSwimming() {
        return swimming;
    }

    public void setSwimming(boolean swimming) {
        this.swimming = swimming;
    }

    public boolean isFlying() {
        return flying;
    }

    /**
     * No check here; Paper throws IllegalArgumentException when flight is switched on for a player
     * not allowed to fly.
     */
    public void setFlying(boolean flying) {
        this.flying = flying;
    }

    public boolean isGliding() {
        return gliding;
    }

    public void setGliding(boolean gliding) {
        this.gliding = gliding;
    }

    public boolean isClimbing() {
        return climbing;
    }

    public void setClimbing(boolean climbing) {
        this.climbing = climbing;
    }

    public boolean isInsideVehicle() {
        return insideVehicle;
    }

    public void setInsideVehicle(boolean insideVehicle) {
        this.insideVehicle = insideVehicle;
    }

    public boolean isBlocking() {
        return blocking;
    }

    public void setBlocking(boolean blocking) {
        this.blocking = blocking;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public AttributeInstance getAttribute(Attribute attribute) {
        // Never null here; Paper gives null for an attribute the entity lacks.
        return attributes.computeIfAbsent(attribute, ignored -> new AttributeInstance());
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /** Only operators hold permissions here. */
    @Override
    public boolean hasPermission(String permission) {
        return op;
    }

    @Override
    public void sendMessage(String message) {
        // Printed to the server output; Paper sends the message to the player's client.
        Bukkit.getServer().print("[" + name + "] " + message);
    }
}
