/*
 * Stand-in for Minecraft 1.21.1's VoxelShape: a block's shape as a list of boxes in block space.
 */
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {this.boxes = List.copyOf(boxes);}

    public boolean isEmpty() {return boxes.isEmpty();}

    public List<AABB> toAabbs() {return boxes;}

    /** The box around every part; an empty shape has none */
    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB b = boxes.get(0);
        for (AABB a : boxes) b = b.minmax(a);
        return b;
    }

    public double max(net.minecraft.core.Direction.Axis axis) {
        if (boxes.isEmpty()) return Double.NEGATIVE_INFINITY;
        AABB b = bounds();
        return axis == net.minecraft.core.Direction.Axis.X ? b.maxX : axis == net.minecraft.core.Direction.Axis.Y ? b.maxY : b.maxZ;
    }

    public VoxelShape move(double dx, double dy, double dz) {
        return new VoxelShape(boxes.stream().map(b -> b.move(dx, dy, dz)).toList());
    }

    @Override public String toString() {return "VoxelShape" + boxes;}
}
