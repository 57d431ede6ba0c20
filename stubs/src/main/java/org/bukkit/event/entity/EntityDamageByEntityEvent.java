// Stand-in for the Bukkit 1.21 API (not the real server): an entity is hit by another entity.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

// Like on a server, it shares the handler list of EntityDamageEvent.
public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity damagee, DamageCause cause, double damage) {
        super(damagee, cause, damage);
        this.damager = damager;
    }

    public Entity getDamager() {
        return damager;
    }
}
