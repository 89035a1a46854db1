/*
 * Poses the mesh rigidly. Each bone is assigned once to the part that carries most of its skin
 * weight, and pose turns six per-part transform vectors into matrices that every bone of that part
 * shares in the palette.
 */
package com.seldania.spapacks.rig;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public final class RigidPalette {
    /**
     * Maps mesh space to model space: lifts by 1.501, scales by 32/30 and flips y and z;
     * FROM_MODEL is its inverse.
     */
    private static final Matrix4f TO_MODEL =
            new Matrix4f().translation(0, 1.501F, 0).scale(32 / 30F, -32 / 30F, -32 / 30F);
    private static final Matrix4f FROM_MODEL = new Matrix4f(TO_MODEL).invert();
    /**
     * Swaps parts 0 and 1 between mesh part order and pose part order.
     */
    private static final int[] MESH_TO_VANILLA = {1, 0, 2, 3, 4, 5};
    private final int[] partOf; private final Matrix4f[] parts = new Matrix4f[6]; private final Quaternionf turn = new Quaternionf();
    public RigidPalette(SkinnedMesh mesh) {
        int[] starts = mesh.partStarts(); float[][] votes = new float[mesh.boneCount()][6]; SkinnedMesh.Vertex[] vertices = mesh.vertices();
        for (int part=0; part<6; ++part) for (int v=starts[part]; v<starts[part+1]; ++v) { SkinnedMesh.Vertex vertex=vertices[v]; for (int i=0; i<vertex.bones().length; ++i) votes[vertex.bones()[i]][MESH_TO_VANILLA[part]] += vertex.weights()[i]; }
        partOf = new int[mesh.boneCount()];
        // Takes the part with the most weight; ties go to the lower index, and a bone with no
        // weight gets part 0.
        for (int b=0; b<partOf.length; ++b) { int best=0; for (int p=1;p<6;++p) if (votes[b][p] > votes[b][best]) best=p; partOf[b]=best; }
        for (int i=0;i<6;++i) parts[i]=new Matrix4f();
    }
    public void pose(float[][] parts, float[][] rest, float[][] palette, Matrix4f back) {
        // The parameter parts shadows the field. Each vector holds the x,y,z rotation (applied as
        // Z,Y,X), then the translation, then the scale, with translation and pivot in sixteenths.
        // back gets part 0 before conversion, and FROM_MODEL*m*TO_MODEL then makes each matrix act
        // on mesh-space points.
        for (int i=0;i<6;++i) { float[] v=parts[i], r=rest[i]; Matrix4f m=this.parts[i].translation(v[3]/16,v[4]/16,v[5]/16).rotate(turn.rotationZYX(v[2],v[1],v[0])).scale(v[6],v[7],v[8]).translate(-r[0]/16,-r[1]/16,-r[2]/16); if(i==0) back.set(m); m.mulLocal(FROM_MODEL).mul(TO_MODEL); }
        for (int b=0; b<partOf.length; ++b) Palette.fromMatrix(this.parts[partOf[b]], palette[b]);
    }
}
