/*
 * Holds one keyframed animation read from JSON and samples it into pose rows, each row a location
 * in slots 0 to 2 and a rotation quaternion in slots 3 to 6. parse validates the document and
 * fills per-bone frame and value arrays. sample, overlay and lay all end in write, which wraps or
 * clamps the playhead and interpolates each keyed channel. Fields are filled only during parse;
 * sampling afterwards reads them and uses a per-thread scratch quaternion.
 */
package com.seldania.spapacks.animation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.seldania.spapacks.anim.play.PlayableClip;
import com.seldania.spapacks.util.Json;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * A raw-sample clip: {@code fps} · {@code end} · per-bone location and rotation keys ·
 * a {@code markers} table. The clip plays as written; sampling only interpolates
 * linearly between the keys and normalises the rotations.
 */
public final class Clip implements PlayableClip {

    public static final String FORMAT = "spa_clip/1";
    /** The chain these keys were authored against ({@code torso_chain_v1}). */
    public static final String SPACE = "torso_chain_v1";
    /**
     * This index order is shared by every per-bone array, the rows written by sampling, and the
     * names parse accepts for bones.
     */
    public static final String[] BONE_NAMES = bones();
    /** Sample slot for the right held item — past the pose's 13 control bones. */
    public static final int RIGHT_ITEM = 13;
    /** Sample slot for the left held item ({@code left_item} — see
     *  {@link #RIGHT_ITEM}). */
    public static final int LEFT_ITEM = 14;
    public static final int BONES = 15;

    /** A named beat at a frame. */
    public record Marker(int frame, String name) {}

    private final String id;
    private final double fps;
    private final int end;
    private final boolean loop;
    private double stride;
    private boolean additive;
    private boolean hold;
    /**
     * Per bone, null when that channel is unkeyed; frames are whole, strictly increasing and
     * within 0..end. Values hold the key rows back to back, 3 floats per key for location and 4
     * for rotation, whose first component goes to pose slot 6.
     */
    private final int[][] locationFrames = new int[BONES][];
    private final float[][] locationValues = new float[BONES][];
    private final int[][] rotationFrames = new int[BONES][];
    private final float[][] rotationValues = new float[BONES][];
    private final List<Marker> markers = new ArrayList<>();

    private Clip(String id, double fps, int end, boolean loop) {
        this.id = id;
        this.fps = fps;
        this.end = end;
        this.loop = loop;
    }

    public String id() { return id; }

    public double fps() { return fps; }

    public int end() { return end; }

    public boolean loop() { return loop; }

    /** The {@link PlayableClip} view of {@link #loop}. */
    @Override
    public boolean loops() { return loop; }

    /** The clip's written duration in seconds. */
    @Override
    public double seconds() { return end / fps; }

    @Override
    public double stride() { return stride; }

    @Override
    public boolean additive() { return additive; }

    @Override
    public boolean holds() { return hold; }

    /** Bit 1: the bone has location keys; bit 2: it has rotation keys. */
    @Override
    public int keyed(int bone) {
        // E.g. a bone with rotation keys only gives 2; with both channels keyed, 3.
        return (locationFrames[bone] != null ? 1 : 0)
                | (rotationFrames[bone] != null ? 2 : 0);
    }

    /** Whether the clip keys {@code bone} at all. */
    public boolean keys(int bone) {
        return locationFrames[bone] != null || rotationFrames[bone] != null;
    }

    public List<Marker> markers() {
        return markers;
    }

    /**
     * Writes the clip pose sampled at {@code frame} into {@code out}; rotations come out
     * as normalised quaternions and unkeyed channels rest. A non-looping clip holds its
     * last sample once the playhead runs past {@code end}.
     */
    public void sample(double frame, float[][] out) {
        // Passing RIGHT_ITEM as the bone count writes only rows 0 to 12, leaving both held-item
        // rows untouched; each written row is fully replaced, and unkeyed channels reset to rest.
        write(frame, out, RIGHT_ITEM, false);
    }

    /**
     * Writes the clip pose sampled at {@code frame} into {@code out}, leaving the
     * channels the clip does not key as they already are.
     */
    public void overlay(double frame, float[][] out) {
        // The bound stops at out's length, so a pose with fewer rows than BONES is overlaid
        // without indexing past it.
        write(frame, out, Math.min(BONES, out.length), true);
    }

    /**
     * Overlays this clip onto {@code out} at {@code time}: a phased time is a fraction
     * of the whole clip, otherwise it is in seconds.
     */
    @Override
    public void lay(double time, boolean phased, float[][] out) {
        // Example: phased time 0.5 on a 60-frame clip samples frame 30; unphased 0.5 seconds at 60
        // fps also samples frame 30.
        overlay(phased ? time * end : time * fps, out);
    }

    private void write(double frame, float[][] out, int bones, boolean keep) {
        // Looping wraps into [0, end): with end 60, frame 130 becomes 10 and frame -5 becomes 55.
        // Otherwise the playhead clamps to [0, end], so a finished clip holds its last sample.
        double f = loop ? frame - Math.floor(frame / end) * end : Math.max(0, Math.min(frame, end));
        for (int b = 0; b < bones; b++) {
            float[] o = out[b];
            if (locationFrames[b] == null) {
                if (!keep) { o[0] = 0; o[1] = 0; o[2] = 0; }
            } else {
                interpolate(locationFrames[b], locationValues[b], 3, f, o, 0);
            }
            if (rotationFrames[b] == null) {
                if (!keep) { o[3] = 0; o[4] = 0; o[5] = 0; o[6] = 1; }
            } else {
                // Stored rotations put w first while pose rows put it in slot 6, where rest writes
                // 1, so the blend lands in scratch before being reordered.
                float[] q = SCRATCH.get();
                interpolate(rotationFrames[b], rotationValues[b], 4, f, q, 0);
                // Blending can land near zero even though parse rejects zero keys, e.g. halfway
                // between (1, 0, 0, 0) and (-1, 0, 0, 0); then n becomes 0, slots 3 to 5 become 0
                // and slot 6 falls back to 1, the identity.
                float n = (float) Math.sqrt(q[0] * q[0] + q[1] * q[1] + q[2] * q[2] + q[3] * q[3]);
                n = n > 1.0E-8F ? 1.0F / n : 0f;
                o[3] = q[1] * n;
                o[4] = q[2] * n;
                o[5] = q[3] * n;
                o[6] = n == 0f ? 1f : q[0] * n;
            }
        }
    }

    /**
     * One 4-float buffer per thread, reused for every rotation sample, so threads sampling at once
     * never share it and sampling allocates nothing.
     */
    private static final ThreadLocal<float[]> SCRATCH = ThreadLocal.withInitial(() -> new float[4]);

    /** Linear sample of a keyed channel at {@code f}, held at the ends. */
    private static void interpolate(int[] frames, float[] values, int size, double f, float[] out, int offset) {
        // Relies on parse's strictly increasing frames: the search keeps frames[lo] <= f <
        // frames[hi], so the divisor for t is never zero.
        int n = frames.length;
        if (n == 1 || f <= frames[0]) {
            System.arraycopy(values, 0, out, offset, size);
            return;
        }
        if (f >= frames[n - 1]) {
            System.arraycopy(values, (n - 1) * size, out, offset, size);
            return;
        }
        int lo = 0;
        int hi = n - 1;
        // Example: frames [0, 10, 20] and f = 15 start at lo 0, hi 2; mid 1 has 10 <= 15, so lo
        // becomes 1, the loop stops, and t = (15 - 10) / 10 = 0.5.
        while (hi - lo > 1) {
            int mid = (lo + hi) >>> 1;
            if (frames[mid] <= f) lo = mid; else hi = mid;
        }
        float t = (float) ((f - frames[lo]) / (frames[hi] - frames[lo]));
        int a = lo * size;
        int b = hi * size;
        for (int k = 0; k < size; k++) {
            out[offset + k] = values[a + k] + (values[b + k] - values[a + k]) * t;
        }
    }

    /**
     * Builds a clip from a JSON document, throwing IllegalArgumentException for a wrong format or
     * space, fps not above 0, end below 1, a bad stride, an unknown bone, or malformed keys; the
     * id comes from the caller, not the document.
     */
    public static Clip parse(String id, Reader reader) {
        JsonElement root = JsonParser.parseReader(reader);
        if (!root.isJsonObject()) throw new IllegalArgumentException("not a JSON object");
        JsonObject o = root.getAsJsonObject();
        String format = string(o, "format");
        if (!FORMAT.equals(format)) {
            throw new IllegalArgumentException("format must be \"" + FORMAT + "\", got " + format);
        }
        // An absent space defaults to SPACE, so only an explicit different value fails.
        String space = o.has("space") ? string(o, "space") : SPACE;
        if (!SPACE.equals(space)) {
            throw new IllegalArgumentException("space must be \"" + SPACE
                    + "\" (the 身体层级修正 rig), got " + space);
        }
        // fps defaults to 60 while end is required; the negated test !(fps > 0) also rejects NaN.
        double fps = o.has("fps") ? o.get("fps").getAsDouble() : 60.0;
        int end = o.get("end").getAsInt();
        if (!(fps > 0) || end < 1) {
            throw new IllegalArgumentException("fps must be > 0 and end >= 1");
        }
        Clip clip = new Clip(id, fps, end, o.has("loop") && o.get("loop").getAsBoolean());
        clip.stride = o.has("stride") ? o.get("stride").getAsDouble() : 0.0;
        clip.additive = o.has("additive") && o.get("additive").getAsBoolean();
        clip.hold = !clip.loop && o.has("hold") && o.get("hold").getAsBoolean();
        // The negated test also rejects NaN; infinity is checked separately.
        if (!(clip.stride >= 0) || Double.isInfinite(clip.stride)) {
            throw new IllegalArgumentException("stride must be a speed >= 0");
        }

        JsonObject bones = o.getAsJsonObject("bones");
        if (bones == null) throw new IllegalArgumentException("no \"bones\"");
        for (Map.Entry<String, JsonElement> e : bones.entrySet()) {
            int b = control(e.getKey());
            JsonObject channels = e.getValue().getAsJsonObject();
            if (channels.has("location")) {
                float[][] keys = keys(channels.getAsJsonArray("location"), 3, e.getKey() + ".location", end);
                clip.locationFrames[b] = frames(keys);
                clip.locationValues[b] = values(keys, 3);
            }
            if (channels.has("rotation")) {
                float[][] keys = keys(channels.getAsJsonArray("rotation"), 4, e.getKey() + ".rotation", end);
                // Zero quaternions can't be blended or normalised; reject up front.
                for (float[] k : keys) {
                    // k[0] is the frame, so the squared length covers slots 1 to 4 only.
                    if (k[1] * k[1] + k[2] * k[2] + k[3] * k[3] + k[4] * k[4] < 1.0E-6F) {
                        throw new IllegalArgumentException(e.getKey() + ".rotation: zero quaternion at frame " + (int) k[0]);
                    }
                }
                clip.rotationFrames[b] = frames(keys);
                clip.rotationValues[b] = values(keys, 4);
            }
        }

        JsonArray markers = o.getAsJsonArray("markers");
        if (markers != null) {
            for (JsonElement m : markers) {
                JsonArray a = m.getAsJsonArray();
                clip.markers.add(new Marker(a.get(0).getAsInt(), a.get(1).getAsString()));
            }
        }
        return clip;
    }

    /** The indexed bones: the pose's control names, then the two held items. */
    private static String[] bones() {
        // Arrays.copyOf pads with nulls or truncates to BONES entries; the last two slots are then
        // named for the held items.
        String[] names = Arrays.copyOf(Pose.CONTROL_NAMES, BONES);
        names[RIGHT_ITEM] = "right_item";
        names[LEFT_ITEM] = "left_item";
        return names;
    }

    private static String string(JsonObject o, String key) {
        return Json.string(o, key);
    }

    private static int control(String name) {
        for (int b = 0; b < BONES; b++) {
            if (BONE_NAMES[b].equals(name)) return b;
        }
        throw new IllegalArgumentException(
                "unknown bone \"" + name + "\"; the bones are " + String.join(", ", BONE_NAMES));
    }

    /** The key rows of {@code array}, each {@code size+1} floats: frame, then per-component
     *  values. */
    private static float[][] keys(JsonArray array, int size, String where, int end) {
        if (array.isEmpty()) throw new IllegalArgumentException(where + ": no keys");
        float[][] keys = new float[array.size()][];
        // Starting below every int lets the first key take any frame; each later frame must then
        // exceed the one before.
        int last = Integer.MIN_VALUE;
        for (int i = 0; i < keys.length; i++) {
            JsonArray k = array.get(i).getAsJsonArray();
            if (k.size() != size + 1) {
                throw new IllegalArgumentException(where + ": each key is [frame, " + size + " values]");
            }
            float[] v = new float[size + 1];
            for (int j = 0; j <= size; j++) {
                v[j] = k.get(j).getAsFloat();
                if (!Float.isFinite(v[j])) {
                    throw new IllegalArgumentException(where + ": not a number in key " + i);
                }
            }
            int frame = (int) v[0];
            // A fractional frame fails here: 12.5 casts to 12, which differs from v[0].
            if (frame != v[0] || frame <= last || frame < 0 || frame > end) {
                throw new IllegalArgumentException(where + ": frames must be whole, increasing, within 0.." + end);
            }
            last = frame;
            keys[i] = v;
        }
        return keys;
    }

    private static int[] frames(float[][] keys) {
        int[] f = new int[keys.length];
        for (int i = 0; i < keys.length; i++) f[i] = (int) keys[i][0];
        return f;
    }

    /** The value rows ({@code size} floats each) of {@code keys}, frames dropped. */
    private static float[] values(float[][] keys, int size) {
        float[] v = new float[keys.length * size];
        for (int i = 0; i < keys.length; i++) System.arraycopy(keys[i], 1, v, i * size, size);
        return v;
    }
}
