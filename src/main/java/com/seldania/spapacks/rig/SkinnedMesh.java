/*
 * Loads the mesh JSON and rejects it unless its bones, bindings and faces meet strict shape rules,
 * then exposes the parsed arrays directly. RigSurface and RigidPalette index by these values
 * without further checks: bone indices are in range, weights sum to one and every face is a quad.
 */
package com.seldania.spapacks.rig;

import com.google.gson.Gson;

import java.io.Reader;
import java.util.Arrays;
import java.util.HashSet;

public final class SkinnedMesh {
    /**
     * Built at class initialization, which forces Skeleton.ALEX to load first; any load or
     * validation failure surfaces there.
     */
    public static final SkinnedMesh ALEX = new SkinnedMesh("authored_mesh.json", Skeleton.ALEX); private final Data data;
    private SkinnedMesh(String resource, Skeleton skeleton) {
        try (Reader reader=RigResources.open(resource)) {data=new Gson().fromJson(reader,Data.class);}
        catch(Exception e){throw new IllegalStateException("Cannot load Alex mesh "+resource,e);}
        // partStarts needs seven entries: the start of each of six parts plus the end.
        if(data.format!=2 || data.faceCount<=0 || data.partStarts==null || data.partStarts.length!=7) throw new IllegalArgumentException("Invalid mesh format");
        // Bone names must match the skeleton in the same order, so bone indices are shared between
        // mesh and skeleton.
        if(!Arrays.equals(data.bones,skeleton.bones)) throw new IllegalArgumentException("Mesh bones must match the rig bind order");
        // Each vertex needs three coordinates, at least one bone, in-range indices and
        // non-negative weights that sum to within 1e-5 of one.
        for(Vertex v:data.vertices){ if(v.p.length!=3||v.bones.length==0||v.bones.length!=v.weights.length) throw new IllegalArgumentException("Vertex shape"); float total=0; for(int j=0;j<v.bones.length;++j){ if(v.bones[j]<0||v.bones[j]>=data.bones.length||v.weights[j]<0) throw new IllegalArgumentException("Binding"); total+=v.weights[j];} if(Math.abs(total-1F)>1e-5)throw new IllegalArgumentException("Weights"); }
        for(Triangle t:data.triangles){ if(t.v.length!=3||t.uv.length!=3)throw new IllegalArgumentException("Triangle"); if(t.face<0||t.face>=data.faceCount)throw new IllegalArgumentException("Face index"); for(int i=0;i<3;++i) if(t.v[i]<0||t.v[i]>=data.vertices.length||t.uv[i].length!=2)throw new IllegalArgumentException("Index/UV"); }
        // Each face must be exactly two triangles over four distinct corners; every face scans all
        // triangles.
        for(int face=0;face<data.faceCount;++face){ int count=0; HashSet<Integer> corners=new HashSet<>(); for(Triangle t:data.triangles) if(t.face==face){count++; for(int v:t.v)corners.add(v);} if(count!=2||corners.size()!=4)throw new IllegalArgumentException("Expected authored quad"); }
    }
    /**
     * partStarts returns a copy, but triangles and vertices return the live arrays, so changing
     * them affects every user of ALEX.
     */
    public int[] partStarts(){return data.partStarts.clone();} public int vertexCount(){return data.vertices.length;} public int boneCount(){return data.bones.length;} public int faceCount(){return data.faceCount;}
    public String boneName(int index){return data.bones[index];} public Triangle[] triangles(){return data.triangles;} public Vertex[] vertices(){return data.vertices;}
    public int boneIndex(String name){for(int i=0;i<data.bones.length;++i)if(data.bones[i].equals(name))return i; throw new IllegalArgumentException("Missing bone: "+name);}
    private static final class Data{int format, faceCount; int[] partStarts; String[] bones; Vertex[] vertices; Triangle[] triangles;}
    /**
     * These records hold arrays, so record equality compares array references, not contents.
     */
    public record Vertex(float[] p,int[] bones,float[] weights){} public record Triangle(int[] v,float[][] uv,int face){}
}
