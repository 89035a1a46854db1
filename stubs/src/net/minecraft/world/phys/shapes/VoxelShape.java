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
}
