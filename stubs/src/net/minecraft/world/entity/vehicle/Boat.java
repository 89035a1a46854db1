/*
 * Stand-in for Minecraft 1.21.1's Boat: the first living passenger steers; each tick an oar whose
 * paddle state is on turns a further pi/8, an idle one rests at 0.
 */
package net.minecraft.world.entity.vehicle;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Boat extends Entity {
    private static final float STEP = (float) (Math.PI / 8);
    private final boolean[] paddleState = new boolean[2];
    private final float[] paddlePositions = new float[2];

    public Boat(Level level) {super(level, 0.5625f);}

    @Override public void tick() {
        super.tick();
        for (int i = 0; i < 2; i++) paddlePositions[i] = paddleState[i] ? paddlePositions[i] + STEP : 0;
    }

    public void setPaddleState(boolean left, boolean right) {
        paddleState[0] = left;
        paddleState[1] = right;
    }

    public boolean getPaddleState(int side) {return paddleState[side];}

    /** The oar's turn in radians, between last tick's and this tick's */
    public float getRowingTime(int side, float partialTick) {
        return paddleState[side] ? Mth.clampedLerp(paddlePositions[side] - STEP, paddlePositions[side], partialTick) : 0;
    }

    /** The passenger steering the boat */
    public LivingEntity getControllingPassenger() {return getFirstPassenger() instanceof LivingEntity l ? l : null;}
}
