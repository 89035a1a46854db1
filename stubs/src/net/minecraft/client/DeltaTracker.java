/*
 * Stand-in for Minecraft 1.21.1's DeltaTracker: how far into the current tick a frame is drawn.
 * Timer holds a settable partial tick (frozen at 1 while paused, when the argument is false).
 */
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ZERO = new DefaultValue(0f);
    DeltaTracker ONE = new DefaultValue(1f);

    float getGameTimeDeltaTicks();

    float getGameTimeDeltaPartialTick(boolean runsNormally);

    float getRealtimeDeltaTicks();

    class DefaultValue implements DeltaTracker {
        private final float value;

        DefaultValue(float value) {this.value = value;}

        @Override public float getGameTimeDeltaTicks() {return value;}

        @Override public float getGameTimeDeltaPartialTick(boolean runsNormally) {return value;}

        @Override public float getRealtimeDeltaTicks() {return value;}
    }

    class Timer implements DeltaTracker {
        public float partialTick, deltaTicks = 1f;
        public boolean paused;

        public void setPartialTick(float partialTick) {this.partialTick = partialTick;}

        @Override public float getGameTimeDeltaTicks() {return deltaTicks;}

        @Override public float getGameTimeDeltaPartialTick(boolean runsNormally) {return runsNormally || !paused ? partialTick : 1f;}

        @Override public float getRealtimeDeltaTicks() {return deltaTicks;}
    }
}
