/*
 * Loads a bone hierarchy bind from a JSON resource. From it the constructor derives each bone's
 * inverse rest matrix, its rest transform relative to its parent and a bone-to-control lookup.
 * Both shared instances load at class initialization, so a bad resource fails on first use of the
 * class.
 */
package com.seldania.spapacks.rig;

import com.google.gson.Gson;

import java.io.Reader;
import java.util.Arrays;

import org.joml.Matrix4f;

public final class Skeleton {
    public static final Skeleton ALEX = new Skeleton("authored_bind.json");
    public static final Skeleton CHAIN = new Skeleton("torso_chain_bind.json");
    /**
     * controlOf holds -1 for bones that no control drives.
     */
    final String[] bones; final int[] parents, controls; final float[][] scales; final Matrix4f[] relative, inverse; final int[] controlOf;
    private Skeleton(String resource) {
        Bind bind; try (Reader reader=RigResources.open(resource)) { bind=new Gson().fromJson(reader,Bind.class); }
        catch (Exception e) { throw new IllegalStateException("Cannot load rig bind "+resource, e); }
        int n=bind.bones.length; bones=bind.bones; parents=bind.parents; controls=bind.controls; scales=bind.scales;
        relative=new Matrix4f[n]; inverse=new Matrix4f[n]; Matrix4f[] rest=new Matrix4f[n];
        // Rest matrices are stored as 16 row-major floats and transposed into JOML's column-major
        // set arguments.
        for (int i=0;i<n;++i){float[] m=bind.rest[i]; rest[i]=new Matrix4f().set(m[0],m[4],m[8],m[12],m[1],m[5],m[9],m[13],m[2],m[6],m[10],m[14],m[3],m[7],m[11],m[15]); inverse[i]=new Matrix4f(rest[i]).invert();}
        // A parent must come before its children; relative is inverse(parent rest)*rest, and roots
        // with a negative parent keep their own rest. If a bone appears twice in controls, the
        // last index wins.
        for(int i=0;i<n;++i){int p=parents[i]; if(p>=i) throw new IllegalArgumentException("FK bind must be parent-first"); relative[i]=p<0?new Matrix4f(rest[i]):new Matrix4f(inverse[p]).mul(rest[i]);} controlOf=new int[n]; Arrays.fill(controlOf,-1); for(int c=0;c<controls.length;++c)controlOf[controls[c]]=c;
    }
    /**
     * boneIndex returns the first matching name and throws if the name is missing.
     */
    public int boneCount(){return bones.length;} public int boneIndex(String name){for(int i=0;i<bones.length;++i) if(bones[i].equals(name)) return i; throw new IllegalArgumentException("Missing bone: "+name);}
    private static final class Bind{String[] bones;int[] parents,controls;float[][] rest,scales;}
}
