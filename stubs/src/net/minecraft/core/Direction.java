/*
 * Stand-in for Minecraft 1.21.1's Direction: the six block faces with their unit steps.
 */
package net.minecraft.core;

public enum Direction {
    DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);

    private final int x, y, z;

    Direction(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getStepX() {return x;}

    public int getStepY() {return y;}

    public int getStepZ() {return z;}

    public Axis getAxis() {return x != 0 ? Axis.X : y != 0 ? Axis.Y : Axis.Z;}

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP;
            case UP -> DOWN;
            case NORTH -> SOUTH;
            case SOUTH -> NORTH;
            case WEST -> EAST;
            case EAST -> WEST;
        };
    }

    /** Turned a quarter clockwise seen from above: north -> east -> south -> west */
    public Direction getClockWise() {
        return switch (this) {
            case NORTH -> EAST;
            case EAST -> SOUTH;
            case SOUTH -> WEST;
            case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }

    /**
     * UP or DOWN throw getClockWise's IllegalStateException message here, where Minecraft throws
     * its own naming a CCW facing.
     */
    public Direction getCounterClockWise() {return getClockWise().getOpposite();}

    public enum Axis {X, Y, Z}
}
