/*
 * Stand-in for Punchy Moves' rowing pose: the rower is the one steering a boat.
 */
package punchymoves.client.render;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.Boat;

public final class BoatRowingPose {
    private BoatRowingPose() {}

    public static boolean isRower(Entity entity) {
        return entity.getVehicle() instanceof Boat boat && boat.getControllingPassenger() == entity;
    }
}
