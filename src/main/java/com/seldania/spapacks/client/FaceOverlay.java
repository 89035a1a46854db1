/*
 * Builds an animated overlay from the head-mounted parts of a cem pack and turns it into per-frame
 * vertex data. reload parses the pack's jem JSON, plus any referenced model files, into trees of
 * parts carrying quads. It binds each part's animated channels to slots of the pack's animation
 * and publishes the trees only once all of that succeeds. bake keeps a face state for each player,
 * samples it and walks the trees into a shared float buffer, and it reuses the last array when the
 * sample reports no change. emit replays that array through the platform vertex writer; a bake
 * failure turns the overlay off until the next reload.
 */
package com.seldania.spapacks.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.seldania.spapacks.SpaPacks;
import com.seldania.spapacks.animation.cem.CemAnimation;
import com.seldania.spapacks.animation.cem.CemFace;
import com.seldania.spapacks.animation.cem.CemInput;
import com.seldania.spapacks.platform.Vertices;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import it.unimi.dsi.fastutil.floats.FloatArrayList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Renders the head-mounted parts of a cem pack's model as an animated overlay on the
 * player's head.
 *
 * <p>{@link #bake} turns every head part into quad geometry per player and frame, and
 * {@link #emit} writes that buffer to a vertex consumer.</p>
 */
public final class FaceOverlay {

    /** Part ids that name vanilla player parts; entries with these ids are not face parts. */
    private static final Set<String> VANILLA_IDS = Set.of(
            "head", "headwear", "body", "jacket",
            "right_arm", "left_arm", "right_sleeve", "left_sleeve",
            "right_leg", "left_leg", "right_pants", "left_pants",
            "root");

    /**
     * Floats per vertex: model-space x y z, texture u v, normal xyz. Packed flat so a
     * bake does not allocate per vertex.
     */
    static final int STRIDE = 8;

    /** How far the overlay sits in front of the head, in model pixels. */
    private static final float FORWARD_BIAS = 0.06f;

    /** Channel order of {@link CemPart#slots}. */
    private static final String[] CHANNELS = {"visible", "tx", "ty", "tz", "rx", "ry", "rz", "sx", "sy", "sz"};

    /**
     * animation, roots and source are set together at the end of a successful reload and cleared
     * together at its start; a bake failure also clears roots alone, which active() reads as off.
     */
    private static CemAnimation animation;
    private static List<CemPart> roots;
    private static String source;
    /**
     * Limits the bake-failure log to one entry per reload.
     */
    private static boolean warned;

    /**
     * Weak keys let a player's state go once the player object is no longer referenced elsewhere;
     * reload clears the map so no state outlives its animation.
     */
    private static final Map<AbstractClientPlayer, State> STATES = new WeakHashMap<>();

    /**
     * One scratch buffer shared by every bake and cleared at the start of each; the result is
     * copied out with toFloatArray, so a returned array survives later bakes.
     */
    private static final FloatArrayList BAKE = new FloatArrayList(2048);
    /**
     * Scratch vector reused by walk for every position and normal transform.
     */
    private static final Vector3f V = new Vector3f();

    private FaceOverlay() {}

    /** One quad: four corners in model units, uvs in 0..1, and its normal. */
    private static final class Quad {
        /**
         * Filled in the order of the verts argument, so corner i of the position arrays pairs with
         * corner i of the uv arrays.
         */
        final float[] xs = new float[4];
        final float[] ys = new float[4];
        final float[] zs = new float[4];
        final float[] us = new float[4];
        final float[] vs = new float[4];
        final float nx;
        final float ny;
        final float nz;

        Quad(float[][] verts, float[] uv, boolean mirrorU, boolean mirrorV, float texW, float texH,
             float nx, float ny, float nz) {
            // uv is [u1, v1, u2, v2] in pixels; mirroring swaps the ends, then the
            // corners are scaled to 0..1 against the texture size.
            float u1 = uv[0];
            float v1 = uv[1];
            float u2 = uv[2];
            float v2 = uv[3];
            if (mirrorU) {
                u1 = uv[2];
                u2 = uv[0];
            }
            if (mirrorV) {
                v1 = uv[3];
                v2 = uv[1];
            }
            // Corner uv order is (u2,v1), (u1,v1), (u1,v2), (u2,v2). Example: uv [8, 8, 16, 16] on
            // a 64x64 texture puts corner 0 at (0.25, 0.125) and corner 2 at (0.125, 0.25); with
            // mirrorU, corner 0 moves to u 0.125.
            var cu = new float[]{u2, u1, u1, u2};
            var cv = new float[]{v1, v1, v2, v2};

            for (int i = 0; i < 4; i++) {
                xs[i] = verts[i][0];
                ys[i] = verts[i][1];
                zs[i] = verts[i][2];
                us[i] = cu[i] / texW;
                vs[i] = cv[i] / texH;
            }
            this.nx = nx;
            this.ny = ny;
            this.nz = nz;
        }
    }

    /** One bone of the face tree. */
    private static final class CemPart {
        final String id;
        /**
         * Rest translation in pixels and rotations in radians, both already negated on inverted
         * axes by parse; scale is a single factor for all three axes and defaults to 1.
         */
        final float x;
        final float y;
        final float z;
        final float rx;
        final float ry;
        final float rz;
        final float scale;
        /**
         * Quads and children are filled once by parse and only read afterwards.
         */
        final List<Quad> quads = new ArrayList<>(2);
        final List<CemPart> children = new ArrayList<>(4);
        /** Per-channel slot into the face cycle; {@code -1} keeps the rest pose. */
        final int[] slots = new int[CHANNELS.length];

        CemPart(String id, float x, float y, float z, float rx, float ry, float rz, float scale) {
            this.id = id;
            this.x = x;
            this.y = y;
            this.z = z;
            this.rx = rx;
            this.ry = ry;
            this.rz = rz;
            this.scale = scale;
        }
    }

    /** Per player: the animation state, and the geometry baked last. */
    private static final class State {
        /**
         * bake rebuilds the whole State whenever this face no longer plays the current animation.
         */
        final CemFace face;
        final CemInput input = new CemInput();
        final CemBinding.TickYaw yaw = new CemBinding.TickYaw();
        /**
         * Returned unchanged when a sample reports no change; null until a bake produces geometry.
         */
        float[] baked;

        State(CemAnimation animation) {
            this.face = new CemFace(animation);
        }
    }

    /**
     * Every static is reset first, so a null pack, a jem without a models array, no face parts or
     * a parse error all leave the overlay off.
     */
    static void reload(CemContent.Adopted pack) {
        animation = null;
        roots = null;
        source = null;
        warned = false;
        STATES.clear();
        if (pack == null) return;

        try {
            JsonObject jem = JsonParser.parseString(pack.jem()).getAsJsonObject();
            if (!jem.has("models") || !jem.get("models").isJsonArray()) return;
            // Pack-wide texture size, 64x64 unless the jem sets two positive textureSize values;
            // nested parts inherit it.
            float[] texSize = texSize(jem, 64, 64);

            var parsed = new ArrayList<CemPart>();
            for (JsonElement element : jem.getAsJsonArray("models")) {
                if (!element.isJsonObject()) continue;
                JsonObject entry = element.getAsJsonObject();
                // Only head-mounted parts that are not vanilla parts.
                if (!"head".equals(str(entry, "part", null))) continue;
                if (VANILLA_IDS.contains(str(entry, "id", ""))) continue;

                JsonObject part = entry;
                float[] size = texSize;
                if (entry.has("model")) {
                    // The geometry may live in a separate model file of the pack; without
                    // one the entry itself is read.
                    String jpm = pack.siblings().apply(entry.get("model").getAsString());
                    // When the sibling lookup gives null, the entry itself is parsed with the
                    // jem's texture size.
                    if (jpm != null) {
                        part = JsonParser.parseString(jpm).getAsJsonObject();
                        // A model file without an id takes the entry's, as CemLoader does.
                        if (!part.has("id") && entry.has("id")) part.add("id", entry.get("id"));
                        // The model file's own textureSize wins; otherwise the jem's size carries
                        // over.
                        size = texSize(part, texSize[0], texSize[1]);
                    }
                }
                // Each entry becomes one root tree, parsed with no inherited invertAxis at depth
                // 0.
                parsed.add(parse(part, size, "", 0));
            }
            if (parsed.isEmpty()) return; // no face parts

            // Binding happens before the fields are published, so the slots hold real assignments
            // by the time a bake can see the roots.
            for (CemPart root : parsed) bind(root, pack.animation());
            animation = pack.animation();
            roots = parsed;
            source = pack.pack();
            SpaPacks.LOGGER.info("[cem] face overlay: {} head-mounted part tree(s) from pack {}",
                    parsed.size(), source);
        } catch (RuntimeException e) {
            // A broken face only leaves the overlay off.
            SpaPacks.LOGGER.error("[cem] cannot read the face geometry of pack {}", pack.pack(), e);
        }
    }

    /** True when the face layer should render: geometry present and config on. */
    static boolean active() {
        // roots also serves as the failure switch, since bake nulls it on error.
        return roots != null && ModConfig.on() && ModConfig.get().faceOverlay;
    }

    /**
     * Bakes the face for one player and one frame, and returns the model-space vertex
     * stream in stride-{@link #STRIDE} layout, or null when it renders nothing. The
     * vanilla {@code head} transform is applied when the stream is emitted.
     */
    static float[] bake(AbstractClientPlayer player, float tickDelta, float headYaw, float headPitch) {
        if (!active()) return null;
        // Read once into a local, so the state check and any new State use the same animation.
        CemAnimation playing = animation;
        State state = STATES.get(player);
        // A state built for an earlier animation is replaced by a fresh one, with a new CemFace
        // for that player.
        if (state == null || !state.face.plays(playing)) {
            state = new State(playing);
            STATES.put(player, state);
        }
        // Refills the state's input from the player on every frame before sampling; state.yaw
        // persists for that player between frames.
        CemBinding.capture(player, tickDelta, headYaw, headPitch, state.yaw, state.input);

        // Sample time is in ticks: tickCount 100 with tickDelta 0.25 samples at 100.25.
        if (!state.face.sample(state.input, player.tickCount + tickDelta)) {
            return state.baked; // nothing changed: the last bake still stands
        }

        try {
            BAKE.clear();
            // The root matrix shifts everything by 0.06/16 = 0.00375 units along -z before any
            // part transform.
            var m = new Matrix4f().translate(0, 0, -FORWARD_BIAS / 16f);
            for (CemPart root : roots) walk(root, m, state.face);
            // An empty buffer, where every part is hidden or has no quads, stores and returns null
            // so nothing is drawn.
            return state.baked = BAKE.isEmpty() ? null : BAKE.toFloatArray();
        } catch (RuntimeException e) {
            // The face is an overlay: turn it off rather than break the player's render.
            if (!warned) {
                warned = true;
                SpaPacks.LOGGER.error("[cem] the face overlay failed; it is off until the next resource reload", e);
            }
            // Clearing roots makes active() false for every player until a reload rebuilds it.
            roots = null;
            return null;
        }
    }

    /** Writes a baked stream — in the face's model space — under the head bone's pose. */
    static void emit(VertexConsumer vertices, PoseStack.Pose entry, float[] verts, int light) {
        // Each step reads one vertex of 8 floats, with position at 0-2, uv at 3-4 and normal at
        // 5-7; -1 goes in as the color argument and light comes from the caller.
        for (int i = 0; i < verts.length; i += STRIDE) {
            Vertices.put(vertices, entry, verts[i], verts[i + 1], verts[i + 2], -1,
                    verts[i + 3], verts[i + 4], OverlayTexture.NO_OVERLAY, light,
                    verts[i + 5], verts[i + 6], verts[i + 7]);
        }
    }

    private static void bind(CemPart part, CemAnimation animation) {
        for (int c = 0; c < CHANNELS.length; c++) {
            // A part with an empty id gets -1 on every channel; otherwise the slot is looked up by
            // a name such as mouth.rx for a part with id mouth.
            part.slots[c] = part.id.isEmpty() ? -1 : animation.assignedSlot(part.id + "." + CHANNELS[c]);
        }
        // Children bind by their own ids and never inherit their parent's slots.
        for (CemPart child : part.children) bind(child, animation);
    }

    private static void walk(CemPart p, Matrix4f parent, CemFace face) {
        // s holds the slots in CHANNELS order: visible, then translation, rotation and scale.
        int[] s = p.slots;
        // A bound visible channel at 0 hides the part and its children.
        if (s[0] >= 0 && face.value(s[0], 1f) == 0f) return;

        // Each channel passes the part's rest value alongside its slot, so an unbound slot of -1
        // keeps the rest pose.
        float tx = face.value(s[1], p.x);
        float ty = face.value(s[2], p.y);
        float tz = face.value(s[3], p.z);
        float rx = face.value(s[4], p.rx);
        float ry = face.value(s[5], p.ry);
        float rz = face.value(s[6], p.rz);
        // When only sz is bound it scales all three axes; otherwise each axis reads
        // its own channel.
        float sx;
        float sy;
        float sz;
        // Example: with only sz bound (s[7] and s[8] at -1), the else branch applies that one
        // value to all three axes; once sx or sy is bound, each axis reads its own slot and the
        // unbound ones fall back to scale.
        if (s[7] >= 0 || s[8] >= 0 || s[9] < 0) {
            sx = face.value(s[7], p.scale);
            sy = face.value(s[8], p.scale);
            sz = face.value(s[9], p.scale);
        } else {
            sx = sy = sz = face.value(s[9], p.scale);
        }

        // Pixels become model units by dividing by 16; the part matrix is parent times translate,
        // rotate and scale, so children inherit all three.
        var m = new Matrix4f(parent).translate(tx / 16f, ty / 16f, tz / 16f);
        // rotateZYX builds Rz*Ry*Rx; skip the trig for the common unrotated part.
        if (rx != 0 || ry != 0 || rz != 0) m.rotateZYX(rz, ry, rx);
        // Scale is applied last, so it acts on a vertex in the part's own frame before the
        // rotation and translation.
        if (sx != 1 || sy != 1 || sz != 1) m.scale(sx, sy, sz);

        for (Quad q : p.quads) {
            for (int i = 0; i < 4; i++) {
                // Quad corners are in pixels too; transformPosition applies the full matrix,
                // translation included.
                m.transformPosition(V.set(q.xs[i] / 16f, q.ys[i] / 16f, q.zs[i] / 16f));
                BAKE.add(V.x);
                BAKE.add(V.y);
                BAKE.add(V.z);
                BAKE.add(q.us[i]);
                BAKE.add(q.vs[i]);
                // Normals take the part's rotation and scale, renormalized.
                m.transformDirection(V.set(q.nx, q.ny, q.nz)).normalize();
                BAKE.add(V.x);
                BAKE.add(V.y);
                BAKE.add(V.z);
            }
        }

        // Children start from this part's complete matrix, including its scale.
        for (CemPart child : p.children) walk(child, m, face);
    }

    private static CemPart parse(JsonObject o, float[] texSize, String parentInvert, int depth) {
        if (depth > 64) {
            // Guards against runaway nesting in a pack file.
            throw new IllegalArgumentException("face model nests deeper than 64 parts");
        }
        // A part's invertAxis defaults to its parent's.
        String invert = str(o, "invertAxis", parentInvert);
        boolean ix = invert.contains("x");
        boolean iy = invert.contains("y");
        boolean iz = invert.contains("z");

        // Missing translate or rotate arrays read as zeros; rotations are given in degrees.
        float[] tr = floats(o, "translate", 3);
        float[] rot = floats(o, "rotate", 3);
        var p = new CemPart(
                str(o, "id", ""),
                ix ? -tr[0] : tr[0],
                iy ? -tr[1] : tr[1],
                iz ? -tr[2] : tr[2],
                // An inverted axis also negates the rotation about it.
                (float) Math.toRadians(ix ? -rot[0] : rot[0]),
                (float) Math.toRadians(iy ? -rot[1] : rot[1]),
                (float) Math.toRadians(iz ? -rot[2] : rot[2]),
                o.has("scale") ? o.get("scale").getAsFloat() : 1f);

        // A part's textureSize defaults to its parent's.
        float[] ts = texSize(o, texSize[0], texSize[1]);
        // mirrorTexture is not inherited: each part reads its own and defaults to no mirroring.
        String mirror = str(o, "mirrorTexture", "");
        boolean mu = mirror.contains("u");
        boolean mv = mirror.contains("v");

        // Non-object entries in boxes are skipped, and so are non-object children below.
        if (o.has("boxes") && o.get("boxes").isJsonArray()) {
            for (JsonElement b : o.getAsJsonArray("boxes")) {
                if (b.isJsonObject()) box(p, b.getAsJsonObject(), ix, iy, iz, mu, mv, ts[0], ts[1]);
            }
        }

        // Children come from submodels first and then models, and all of them receive this part's
        // texture size and invertAxis.
        for (String key : new String[]{"submodels", "models"}) {
            if (!o.has(key) || !o.get(key).isJsonArray()) continue;
            for (JsonElement child : o.getAsJsonArray(key)) {
                // Recursion passes depth + 1, so the guard throws once a chain reaches depth 65,
                // and reload's catch handles it.
                if (child.isJsonObject()) p.children.add(parse(child.getAsJsonObject(), ts, invert, depth + 1));
            }
        }
        return p;
    }

    /** Adds one quad per face of the box that has a uv entry. */
    private static void box(CemPart p, JsonObject b, boolean ix, boolean iy, boolean iz,
                            boolean mu, boolean mv, float texW, float texH) {
        // Missing coordinates read as all zeros, giving a zero-size box at the origin.
        float[] c = floats(b, "coordinates", 6);
        // x y z, w h d; an inverted axis flips the box's origin.
        float bx = ix ? -c[0] - c[3] : c[0];
        float by = iy ? -c[1] - c[4] : c[1];
        float bz = iz ? -c[2] - c[5] : c[2];
        // sizeAdd grows the box on every side without moving its center.
        float add = b.has("sizeAdd") ? b.get("sizeAdd").getAsFloat() : 0f;
        // Example: sizeAdd 0.5 on a box from 0 to 4 widens it to -0.5..4.5.
        float x1 = bx - add;
        float y1 = by - add;
        float z1 = bz - add;
        float x2 = bx + c[3] + add;
        float y2 = by + c[4] + add;
        float z2 = bz + c[5] + add;

        // v1 to v4 are the four corners at z1, and v5 to v8 the matching corners at z2.
        float[] v1 = new float[]{x1, y1, z1};
        float[] v2 = new float[]{x2, y1, z1};
        float[] v3 = new float[]{x2, y2, z1};
        float[] v4 = new float[]{x1, y2, z1};
        float[] v5 = new float[]{x1, y1, z2};
        float[] v6 = new float[]{x2, y1, z2};
        float[] v7 = new float[]{x2, y2, z2};
        float[] v8 = new float[]{x1, y2, z2};

        float[] uv;
        // A face is added only when its uv key exists, and its normal points outward from that
        // side of the box.
        if ((uv = floats4(b, "uvNorth")) != null)
            p.quads.add(new Quad(new float[][]{v2, v1, v4, v3}, uv, mu, mv, texW, texH, 0, 0, -1));
        if ((uv = floats4(b, "uvSouth")) != null)
            p.quads.add(new Quad(new float[][]{v5, v6, v7, v8}, uv, mu, mv, texW, texH, 0, 0, 1));
        // With mirrorU, west and east trade sides: uvWest goes on the x1 side facing -x instead of
        // the x2 side facing +x.
        if ((uv = floats4(b, "uvWest")) != null)
            p.quads.add(new Quad(mu ? new float[][]{v1, v5, v8, v4} : new float[][]{v6, v2, v3, v7},
                    uv, mu, mv, texW, texH, mu ? -1 : 1, 0, 0));
        if ((uv = floats4(b, "uvEast")) != null)
            p.quads.add(new Quad(mu ? new float[][]{v6, v2, v3, v7} : new float[][]{v1, v5, v8, v4},
                    uv, mu, mv, texW, texH, mu ? 1 : -1, 0, 0));
        // mirrorV does the same for up and down; without it, uvUp lands on the y1 side facing -y.
        if ((uv = floats4(b, "uvUp")) != null)
            p.quads.add(new Quad(mv ? new float[][]{v8, v7, v3, v4} : new float[][]{v1, v2, v6, v5},
                    uv, mu, mv, texW, texH, 0, mv ? 1 : -1, 0));
        if ((uv = floats4(b, "uvDown")) != null)
            p.quads.add(new Quad(mv ? new float[][]{v1, v2, v6, v5} : new float[][]{v8, v7, v3, v4},
                    uv, mu, mv, texW, texH, 0, mv ? -1 : 1, 0));
    }

    private static String str(JsonObject o, String key, String fallback) {
        // A key that holds an object, an array or JSON null falls back; a number comes back as its
        // text.
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : fallback;
    }

    private static float[] texSize(JsonObject o, float w, float h) {
        float[] f = floats(o, "textureSize", 2);
        // Both values must be positive to count: [0, 32] or a missing key falls back to the given
        // w and h.
        return f[0] > 0 && f[1] > 0 ? f : new float[]{w, h};
    }

    private static float[] floats(JsonObject o, String key, int n) {
        // A missing or non-array value gives n zeros.
        if (!o.has(key) || !o.get(key).isJsonArray()) return new float[n];
        JsonArray a = o.getAsJsonArray(key);
        // Never shorter than n: a short array is padded with zeros, and a longer one is kept
        // whole.
        var f = new float[Math.max(n, a.size())];
        // getAsFloat throws on a non-number element, and reload's catch turns that into an overlay
        // that stays off.
        for (int i = 0; i < a.size(); i++) f[i] = a.get(i).getAsFloat();
        return f;
    }

    private static float[] floats4(JsonObject o, String key) {
        // Returns null only when the key is absent; a present non-array value still yields four
        // zeros.
        return o.has(key) ? floats(o, key, 4) : null;
    }
}
