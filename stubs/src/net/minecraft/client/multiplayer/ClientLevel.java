/*
 * Stand-in for Minecraft 1.21.1's ClientLevel: the client's level, holding its entities and
 * players. tickEntities ticks each entity once.
 */
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final List<Entity> entities = new ArrayList<>();
    private final List<AbstractClientPlayer> players = new ArrayList<>();

    public void addEntity(Entity entity) {
        if (entities.contains(entity)) return;
        entities.add(entity);
        if (entity instanceof AbstractClientPlayer p) players.add(p);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
        players.remove(entity);
    }

    public List<AbstractClientPlayer> players() {return players;}

    public void tickEntities() {
        // Each listed entity is ticked directly, passengers included; the game ticks passengers
        // through their vehicle and skips removed entities.
        for (Entity e : new ArrayList<>(entities)) e.tick();
    }
}
