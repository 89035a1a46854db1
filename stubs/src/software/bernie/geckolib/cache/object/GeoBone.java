/*
 * Stand-in for GeckoLib's baked bone: a pivot with a rotation, its cubes, its child bones and its
 * parent.
 */
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.geom.ModelPart;

public class GeoBone {
    private final GeoBone parent;
    private final List<GeoBone> children = new ArrayList<>();
    private final List<ModelPart.Cube> cubes;
    /** The pivot in pixels and the rotation in radians, as a model part's */
    public float x, y, z, xRot, yRot, zRot;

    public GeoBone(GeoBone parent, List<ModelPart.Cube> cubes) {
        this.parent = parent;
        this.cubes = cubes;
        if (parent != null) parent.children.add(this);
    }

    public GeoBone getParent() {
        return parent;
    }

    public List<GeoBone> getChildBones() {
        return children;
    }

    public List<ModelPart.Cube> getCubes() {
        return cubes;
    }
}
