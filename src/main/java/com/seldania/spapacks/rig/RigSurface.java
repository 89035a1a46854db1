/*
 * Builds a posable surface from a skinned mesh. The constructor works out, once, each vertex's
 * rest position, its outward shell offset and whether it is a joint-shell vertex, plus remapped
 * texture coordinates for each triangle corner. sample(palette) then skins every vertex and
 * rebuilds unit face normals in the public arrays, overwriting the previous pose. The vertex
 * ranges from partStarts split the mesh into six parts, and every per-part table here is indexed
 * by that part number.
 */
package com.seldania.spapacks.rig;

import java.util.Arrays;

public final class RigSurface {
    /**
     * Texel origins per part in a 64-unit atlas: UVs are read relative to BASE and placed back at
     * BASE or OUTER depending on outer.
     */
    private static final int[][] BASE = {{0,0},{16,16},{40,16},{32,48},{0,16},{16,48}};
    private static final int[][] OUTER = {{32,0},{16,32},{40,32},{48,48},{0,32},{0,48}};
    private final SkinnedMesh mesh; private final int[] starts; private final int[] upperBones = new int[4], lowerBones = new int[4];
    /**
     * One 3x3 per limb, stored as three rows of three and rebuilt on every sample; the limb order
     * matches upperBones and equals part number minus 2.
     */
    private final float[] shellOffsets; private final boolean[] jointShell; private final float[][] shellAxes = new float[4][9];
    public final float[] rest, positions, faceNormals; public final float[][][] uv; public final LimbTextureMapping mapping; public final TorsoSurface torso;
    public RigSurface(SkinnedMesh mesh, boolean slim, boolean outer, float armorDilation) {
        this.mesh = mesh; starts = mesh.partStarts(); rest = new float[mesh.vertexCount()*3]; positions = new float[rest.length]; shellOffsets = new float[rest.length]; jointShell = new boolean[mesh.vertexCount()]; faceNormals = new float[mesh.faceCount()*3];
        String[] limbs = {"right_arm", "left_arm", "right_leg", "left_leg"}; for (int i=0; i<4; i++) { upperBones[i] = mesh.boneIndex(limbs[i]); lowerBones[i] = mesh.boneIndex(limbs[i]+"_lower_def"); }
        // A vertex is a joint-shell vertex if any of its bones has "_joint_" or "_cap_" in its
        // name or ends with "_cuff".
        for (int v=0; v<mesh.vertexCount(); ++v) for (int b : mesh.vertices()[v].bones()) { String name=mesh.boneName(b); jointShell[v] |= name.contains("_joint_") || name.contains("_cap_") || name.endsWith("_cuff"); }
        boolean armor = armorDilation > 0F; uv = new float[mesh.triangles().length][3][2];
        for (int part=0; part<6; ++part) {
            float[] min={Float.MAX_VALUE,Float.MAX_VALUE,Float.MAX_VALUE}, max={-Float.MAX_VALUE,-Float.MAX_VALUE,-Float.MAX_VALUE};
            for (int v=starts[part]; v<starts[part+1]; ++v) for (int a=0; a<3; ++a) { min[a]=Math.min(min[a],mesh.vertices()[v].p()[a]); max[a]=Math.max(max[a],mesh.vertices()[v].p()[a]); }
            // With outer and no armor, part 0 gets 0.5*0.9375/16 ≈ 0.0293 and the other parts half
            // that; armor uses armorDilation for every part.
            float dilation = (armor ? armorDilation : outer ? (part==0?0.5F:0.25F) : 0F) * 0.9375F / 16F;
            for (int v=starts[part]; v<starts[part+1]; ++v) for (int a=0; a<3; ++a) {
                float value = mesh.vertices()[v].p()[a], unit = (value - min[a]) / (max[a]-min[a]);
                // For parts 2 and 3, x is stretched by 4/3 away from the max edge (part 2) or min
                // edge (part 3), so a 3-unit span becomes 4; slim without armor skips this.
                if (a==0 && (part==2 || part==3) && (!slim || armor)) value = (part==2?max[a]:min[a]) + (value-(part==2?max[a]:min[a])) * 4F/3F;
                // unit is the 0..1 position inside the part's bounding box, so the offset runs
                // linearly from -dilation at the minimum to +dilation at the maximum; on y only
                // the very bottom and top vertices move.
                if (a!=1 || unit < 1E-5F || unit > 0.99999F) shellOffsets[v*3+a] = (unit*2F - 1F) * dilation;
                rest[v*3+a] = value;
            }
        }
        for (int i=0; i<uv.length; ++i) {
            SkinnedMesh.Triangle tri=mesh.triangles()[i]; int part=partIndex(tri.v()[0]); boolean arm=part==2||part==3;
            float meanU=0F, meanV=0F; for (float[] t: tri.uv()) { meanU += t[0]*64F - BASE[part][0]; meanV += t[1]*64F - BASE[part][1]; } meanU/=3F; meanV/=3F;
            // A mean local v above row 8 (part 0) or row 4 (other parts) marks the top strip;
            // armor maps parts 3 and 5 onto the origins of parts 2 and 4.
            boolean top = meanV < (part==0?8:4) - 1e-4F; int[] origin = outer ? OUTER[part] : BASE[part]; if (armor) origin = BASE[part==3?2:part==5?4:part];
            // wideU keeps u up to 4, maps bottom 4..7 to 4..8, shifts 7..11 by one and maps 11..14
            // to 12..16; in the top strip 4..10 becomes 4..12.
            float center = arm && (!slim||armor) ? wideU(meanU,top) : meanU;
            // Armor parts 3 and 5 mirror u inside their region, e.g. a top corner with center
            // below 8 maps u=4 to 8; armor v is divided by a 32-unit height.
            for (int c=0; c<3; ++c) { float u=tri.uv()[c][0]*64F - BASE[part][0], v=tri.uv()[c][1]*64F - BASE[part][1]; if (arm&&(!slim||armor)) u=wideU(u,top); if (armor && (part==3||part==5)) u = top ? (center<8?12F-u:20F-u) : (center<12?12F-u:28F-u); uv[i][c][0]=(u+origin[0])/64F; uv[i][c][1]=(v+origin[1])/(armor?32F:64F); }
            // When all three v are equal, v is snapped to the middle of the row above, e.g.
            // v*height=16 becomes 15.5/height.
            if (Math.abs(uv[i][0][1]-uv[i][1][1])<1e-7F && Math.abs(uv[i][0][1]-uv[i][2][1])<1e-7F) { float height=armor?32F:64F, rounded=(Math.round(uv[i][0][1]*height)-0.5F)/height; for(int c=0;c<3;++c)uv[i][c][1]=rounded; }
        }
        // The torso helper is built only when part 1 has more than 8 vertices.
        mapping = armor ? null : new LimbTextureMapping(mesh, this, outer); torso = starts[2] - starts[1] > 8 ? new TorsoSurface(mesh, this, shellOffsets) : null;
    }
    // Stretches slim-arm u coordinates by 4/3 onto the wide arm layout.
    private static float wideU(float u, boolean top) { if (u <= 4F) return u; if (top) return 4F + (u-4F)*4F/3F; if (u <= 7F) return 4F + (u-4F)*4F/3F; if (u <= 11F) return u+1F; return 12F + (u-11F)*4F/3F; }
    /**
     * Returns the first part whose end lies past the vertex and throws for any vertex at or beyond
     * starts[6].
     */
    public int partIndex(int vertex) { for (int p=0; p<6; ++p) if (vertex < starts[p+1]) return p; throw new IllegalArgumentException("Vertex outside rig"); }
    /**
     * Palette entries are read as 3x4 row-major transforms. For unit columns, (a+b)/(1+dot) gives
     * back the column when both bones are aligned and has length √2 at 90 degrees, so the shell
     * keeps its thickness around a bend; the 0.25 floor caps its growth when a limb folds back.
     */
    public void sample(float[][] palette) {
        // Blend upper and lower limb axes so joint shells follow both bones.
        for (int limb=0; limb<4; ++limb) { float[] a=palette[upperBones[limb]], b=palette[lowerBones[limb]]; for (int axis=0; axis<3; ++axis) { float dot=0F; for (int r=0;r<3;++r) dot+=a[r*4+axis]*b[r*4+axis]; float den=Math.max(0.25F,1F+dot); for(int r=0;r<3;++r) shellAxes[limb][r*3+axis]=(a[r*4+axis]+b[r*4+axis])/den; } }
        // Linear blend skinning: the rest point takes each bone's full transform, while the shell
        // offset takes only the 3x3 part, weighted the same way. Joint-shell vertices instead add
        // their offset once through shellAxes[part-2].
        for (int v=0; v<mesh.vertexCount(); ++v) { SkinnedMesh.Vertex binding=mesh.vertices()[v]; float x=rest[v*3],y=rest[v*3+1],z=rest[v*3+2],sx=shellOffsets[v*3],sy=shellOffsets[v*3+1],sz=shellOffsets[v*3+2]; for (int a=0;a<3;++a){ float out=0F; int k=a*4; for(int j=0;j<binding.bones().length;++j){ float[] m=palette[binding.bones()[j]]; out += (m[k]*x+m[k+1]*y+m[k+2]*z+m[k+3]) * binding.weights()[j]; if(!jointShell[v]) out += (m[k]*sx+m[k+1]*sy+m[k+2]*sz) * binding.weights()[j]; } if(jointShell[v]){ float[] n=shellAxes[partIndex(v)-2]; out += n[a*3]*sx + n[a*3+1]*sy + n[a*3+2]*sz; } positions[v*3+a]=out; } }
        // faceNormals is cleared first because each face sums the cross products of its two
        // triangles.
        if (mapping != null) mapping.sample(palette); if (torso != null) torso.sample(palette); Arrays.fill(faceNormals,0F);
        for (SkinnedMesh.Triangle t: mesh.triangles()) { int a=t.v()[0]*3,b=t.v()[1]*3,c=t.v()[2]*3,f=t.face()*3; float ux=positions[b]-positions[a],uy=positions[b+1]-positions[a+1],uz=positions[b+2]-positions[a+2],vx=positions[c]-positions[a],vy=positions[c+1]-positions[a+1],vz=positions[c+2]-positions[a+2]; faceNormals[f]+=uy*vz-uz*vy; faceNormals[f+1]+=uz*vx-ux*vz; faceNormals[f+2]+=ux*vy-uy*vx; }
        // A face is normalized only if its length exceeds 1e-10; a degenerate face keeps its
        // near-zero sum.
        for (int f=0;f<faceNormals.length;f+=3){float x=faceNormals[f],y=faceNormals[f+1],z=faceNormals[f+2],len=(float)Math.sqrt(x*x+y*y+z*z); if(len>1e-10F){faceNormals[f]/=len;faceNormals[f+1]/=len;faceNormals[f+2]/=len;}}
    }
}
