/*
 * Stand-in for Minecraft 1.21.1's DeltaTracker: how far into the current tick a frame is drawn.
 * Timer holds a settable partial tick.
 */
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    class Timer implements DeltaTracker {
        public float partialTick;

        @Override public float getGameTimeDeltaPartialTick(boolean runsNormally) {return partialTick;}
    }
}
