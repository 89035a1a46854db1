/*
 * Stand-in for Punchy Moves' rider dynamics: a passenger is tracked while its vehicle moves.
 */
package punchymoves.client.animation;

import net.minecraft.world.entity.Entity;

public final class PassengerRideDynamics {
    private PassengerRideDynamics() {}

    public static boolean isTracking(Entity passenger) {
        return passenger.getVehicle() != null && passenger.getVehicle().getDeltaMovement().lengthSqr() > 0.0;
    }
}
