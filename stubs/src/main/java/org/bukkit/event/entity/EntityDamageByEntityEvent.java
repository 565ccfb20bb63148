// Stand-in for the Paper API (not the real Paper code): one entity hurting another; a player who
// blocks with a shield takes no final damage.
package org.bukkit.event.entity;

import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public final class EntityDamageByEntityEvent extends Event {
    private final Entity damager;
    private final Entity entity;
    private double damage;

    public EntityDamageByEntityEvent(Entity damager, Entity entity, double damage) {
        this.damager = damager;
        this.entity = entity;
        this.damage = damage;
    }

    public Entity getDamager() {
        return damager;
    }

    public Entity getEntity() {
        return entity;
    }

    public double getDamage() {
        return damage;
    }

    public void setDamage(double damage) {
        this.damage = damage;
    }

    public double getFinalDamage() {
        boolean shielded = entity instanceof Player player && player.isBlocking()
                && (player.getInventory().getItemInOffHand().getType() == Material.SHIELD
                || player.getInventory().getItemInMainHand().getType() == Material.SHIELD);
        // No armour or other reduction applies here, unlike in Paper.
        return shielded ? 0.0 : damage;
    }
}
