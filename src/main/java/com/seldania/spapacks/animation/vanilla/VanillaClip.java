/*
 * Turns Bedrock animation JSON into clips whose tracks are indexed by bone, channel and axis, and
 * samples them into a per-bone float pose. parseFile walks the "animations" object and hands each
 * clip to parse. parse maps bone names to rig indices and passes each channel to tracks. tracks
 * reduces the many keyframe shapes to one frame list, then builds a Track per axis holding segment
 * lengths in ticks, start and end values and easings. At play time lay or overlay turns seconds
 * into ticks at 20 per second, then wraps or clamps the tick by the clip length. It then writes
 * position, rotation as a quaternion, and scale, but only for the channels the clip keys.
 */
package com.seldania.spapacks.animation.vanilla;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.seldania.spapacks.anim.play.PlayableClip;
import com.seldania.spapacks.anim.pose.Poses;

import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joml.Quaternionf;

/**
 * A Bedrock-format animation clip for the vanilla player model. Keyframes are read as plain
 * numbers and sampled into vanilla poses.
 */
public final class VanillaClip implements PlayableClip {

    /**
     * ONCE and HOLD both clamp the sampled tick into 0..length in overlay, while LOOP wraps it.
     */
    public enum Loop { ONCE, LOOP, HOLD }

    /**
     * These index the second level of tracks and, as bits 1, 2 and 4, make up the mask returned by
     * keyed.
     */
    public static final int CHANNEL_POSITION = 0;
    public static final int CHANNEL_ROTATION = 1;
    public static final int CHANNEL_SCALE = 2;

    /** Bone names in snake_case; {@link #bone(String)} converts camelCase names to match. */
    public static final String[] BONES = {
            "body", "torso", "head", "right_arm", "left_arm", "right_leg", "left_leg",
            "right_item", "left_item"
    };

    private final String name;
    /**
     * Measured in ticks, not seconds. Float.MAX_VALUE when the file gives neither an
     * animation_length nor any keyframe time.
     */
    private final float length;
    private final Loop loop;
    /**
     * tracks[bone][channel] stays null for an unkeyed channel, otherwise it holds three Tracks for
     * x, y and z; it is filled only in parse.
     */
    private final Track[][][] tracks = new Track[BONES.length][3][];

    private VanillaClip(String name, float length, Loop loop) {
        this.name = name;
        this.length = length;
        this.loop = loop;
    }

    public String name() {
        return name;
    }

    @Override
    public double seconds() {
        // Converts the tick length back at 20 ticks per second, so a 40-tick clip reports 2.0.
        return length / 20.0;
    }

    public Loop loop() {
        return loop;
    }

    @Override
    public boolean loops() {
        return loop == Loop.LOOP;
    }

    @Override
    public boolean holds() {
        return loop == Loop.HOLD;
    }

    @Override
    public int keyed(int bone) {
        Track[][] t = tracks[bone];
        // For example, a bone with position and scale keyed gives 1 | 4 = 5.
        return (t[CHANNEL_POSITION] != null ? 1 : 0) | (t[CHANNEL_ROTATION] != null ? 2 : 0) | (t[CHANNEL_SCALE] != null ? 4 : 0);
    }

    /** Scratch quaternion, one per thread. */
    private static final ThreadLocal<Quaternionf> Q = ThreadLocal.withInitial(Quaternionf::new);

    /**
     * Writes the sampled pose into {@code pose[bone][..]} for the bones this clip keys.
     * Rotations are composed in z, then y, then x order.
     */
    public void overlay(double seconds, float[][] pose) {
        float tick = (float) (seconds * 20.0);
        if (loop == Loop.LOOP && length > 0) {
            // Wraps into 0..length, e.g. length 40 and tick 95 gives 95 - 2*40 = 15, and tick -5
            // gives 35. The length > 0 test keeps a zero length from dividing by zero.
            tick -= (float) Math.floor(tick / length) * length;
        } else {
            // A looping clip with zero length also lands here and is pinned to tick 0.
            tick = Math.max(0, Math.min(tick, length));
        }
        for (int b = 0; b < BONES.length; b++) {
            Track[][] t = tracks[b];
            // pose must have one row per BONES entry, in the same order.
            float[] o = pose[b];
            if (t[CHANNEL_POSITION] != null) {
                o[0] = value(t[CHANNEL_POSITION][0], tick, 0);
                o[1] = value(t[CHANNEL_POSITION][1], tick, 0);
                o[2] = value(t[CHANNEL_POSITION][2], tick, 0);
            }
            if (t[CHANNEL_ROTATION] != null) {
                // rotationZYX takes the z angle first, so the axis order is reversed here; the
                // values are already in radians.
                Quaternionf q = Q.get().rotationZYX(value(t[CHANNEL_ROTATION][2], tick, 0),
                        value(t[CHANNEL_ROTATION][1], tick, 0), value(t[CHANNEL_ROTATION][0], tick, 0));
                Poses.setRotation(o, q);
            }
            // Scale occupies slots 7 to 9, so rows shorter than 10 floats keep their scale
            // untouched.
            if (t[CHANNEL_SCALE] != null && o.length >= Poses.SCALED) {
                o[7] = value(t[CHANNEL_SCALE][0], tick, 1);
                o[8] = value(t[CHANNEL_SCALE][1], tick, 1);
                o[9] = value(t[CHANNEL_SCALE][2], tick, 1);
            }
        }
    }

    @Override
    public void lay(double time, boolean phased, float[][] out) {
        // When phased, time is a fraction of the clip, e.g. 0.5 on a 2-second clip samples at 1
        // second.
        overlay(phased ? time * seconds() : time, out);
    }

    /** Missing axes read the neutral value. */
    private static float value(Track track, float tick, float neutral) {
        // The neutral is 0 for position and rotation and 1 for scale.
        return track == null ? neutral : track.value(tick);
    }

    /** Piecewise interpolation across the keyframes with Bedrock easings, holding past the end. */
    static final class Track {
        /**
         * length is each segment's duration in ticks, start and end the values it runs between,
         * and before and after the Catmull-Rom neighbours.
         */
        final float[] length, start, end, before, after;
        final Easing[] easing;

        /** Per keyframe easing argument, NaN where the file gave none. */
        final float[] arg;

        Track(int n) {
            length = new float[n];
            start = new float[n];
            end = new float[n];
            easing = new Easing[n];
            arg = new float[n];
            before = new float[n];
            after = new float[n];
        }

        /**
         * Accumulates segment lengths until one ends past tick. For example, with lengths 0, 20,
         * 20 and tick 25, the third segment is hit with into = 5 and t = 0.25.
         */
        float value(float tick) {
            float total = 0;
            for (int i = 0; i < length.length; i++) {
                total += length[i];
                if (total > tick) {
                    float into = tick - (total - length[i]);
                    float t = into / length[i];
                    if (t >= 1) return end[i];
                    // A 0/0 parameter falls back to the segment start.
                    if (Float.isNaN(t)) return start[i];
                    if (easing[i] == Easing.CATMULLROM) return catmullRom(t, before[i], start[i], end[i], after[i]);
                    // CONSTANT eases to 0, so the start value holds for the whole segment and
                    // jumps only when the next one begins.
                    return start[i] + (end[i] - start[i]) * easing[i].apply(t, arg[i]);
                }
            }
            // Past the last segment the final value holds. tracks never builds a Track with zero
            // frames, so index end.length - 1 exists.
            return end[end.length - 1];
        }

        /** Uniform Catmull-Rom between {@code p1} and {@code p2}, where {@code d} runs 0 to 1. */
        private static float catmullRom(float d, float p0, float p1, float p2, float p3) {
            // Returns p1 at d = 0 and p2 at d = 1.
            return 0.5f * ((2 * p1)
                    + (p2 - p0) * d
                    + (2 * p0 - 5 * p1 + 4 * p2 - p3) * d * d
                    + (3 * p1 - p0 - 3 * p2 + p3) * d * d * d);
        }
    }

    /**
     * The Bedrock easing set.
     * {@link #CATMULLROM} is handled at the segment level, where it needs the neighbouring
     * keyframes rather than a local parameter.
     */
    enum Easing {
        /**
         * Names must equal the uppercased easing string from the file. apply splits off the
         * EASEIN, EASEOUT or EASEINOUT prefix, so a new curve needs one of those prefixes plus a
         * case in curve.
         */
        LINEAR, CONSTANT, STEP, CATMULLROM,
        EASEINSINE, EASEOUTSINE, EASEINOUTSINE,
        EASEINQUAD, EASEOUTQUAD, EASEINOUTQUAD,
        EASEINCUBIC, EASEOUTCUBIC, EASEINOUTCUBIC,
        EASEINQUART, EASEOUTQUART, EASEINOUTQUART,
        EASEINQUINT, EASEOUTQUINT, EASEINOUTQUINT,
        EASEINEXPO, EASEOUTEXPO, EASEINOUTEXPO,
        EASEINCIRC, EASEOUTCIRC, EASEINOUTCIRC,
        EASEINBACK, EASEOUTBACK, EASEINOUTBACK,
        EASEINELASTIC, EASEOUTELASTIC, EASEINOUTELASTIC,
        EASEINBOUNCE, EASEOUTBOUNCE, EASEINOUTBOUNCE;

        static Easing of(JsonElement e) {
            // Non-string values and unknown names both give LINEAR.
            if (e instanceof JsonPrimitive p && p.isString()) {
                try {
                    return valueOf(p.getAsString().toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException ignored) {
                    // unknown easings fall back to linear
                }
            }
            return LINEAR;
        }

        /** Maps the segment parameter through the easing. */
        float apply(float t, float arg) {
            String n = this.name();
            if (this == LINEAR || this == CATMULLROM) return t;
            if (this == CONSTANT) return 0;
            // Without an argument STEP uses two blocks.
            if (this == STEP) return step(t, Float.isNaN(arg) ? 2 : arg);
            // Strips the 9, 7 or 6 letter prefix, so EASEOUTQUAD yields QUAD. EASEINOUT must be
            // tested before the shorter prefixes it contains.
            String curve = n.startsWith("EASEINOUT") ? n.substring(9)
                    : n.startsWith("EASEOUT") ? n.substring(7) : n.substring(6);
            if (n.startsWith("EASEINOUT")) {
                // Mirrors the in-curve about the midpoint; for QUAD, t = 0.25 gives 0.125 and t =
                // 0.75 gives 0.875.
                return t < 0.5f ? curve(curve, t * 2, arg) / 2 : 1 - curve(curve, (1 - t) * 2, arg) / 2;
            }
            // An out-curve is the in-curve reflected: 1 - in(1 - t).
            if (n.startsWith("EASEOUT")) return 1 - curve(curve, 1 - t, arg);
            return curve(curve, t, arg);
        }

        private static float curve(String name, float n, float arg) {
            switch (name) {
                // Each case is the ease-in form on n in 0..1.
                case "SINE": return 1 - (float) Math.cos(n * Math.PI / 2);
                case "QUAD": return n * n;
                case "CUBIC": return n * n * n;
                case "QUART": return (float) Math.pow(n, 4);
                case "QUINT": return (float) Math.pow(n, 5);
                // At n = 0 this gives 2^-10, about 0.001, not exactly 0.
                case "EXPO": return (float) Math.pow(2.0, 10.0 * (n - 1.0));
                case "CIRC": return 1 - (float) Math.sqrt(1 - n * n);
                case "BACK": {
                    // the easing argument scales the standard 1.70158 overshoot
                    float k = Float.isNaN(arg) ? 1.70158f : arg * 1.70158f;
                    // With the default k the value dips below 0 early on before rising to 1 at n =
                    // 1.
                    return n * n * ((k + 1) * n - k);
                }
                case "ELASTIC":
                    // the easing argument scales the oscillation frequency, 1 by default
                    return 1 - (float) (Math.pow(Math.cos(n * Math.PI / 2), 3)
                            * Math.cos(n * (Float.isNaN(arg) ? 1 : arg) * Math.PI));
                case "BOUNCE": {
                    // the easing argument sets how high the rebounds reach, 0.5 by default
                    float k = Float.isNaN(arg) ? 0.5f : arg;
                    // Takes the lowest of four parabolas. With k = 0 the last three are all 1, so
                    // the curve rises as 7.5625 n² and caps at 1.
                    float one = 7.5625f * n * n,
                            two = 30.25f * k * (float) Math.pow(n - 0.54545456f, 2) + 1 - k,
                            three = 121f * k * k * (float) Math.pow(n - 0.8181818f, 2) + 1 - k * k,
                            four = 484f * k * k * k * (float) Math.pow(n - 0.95454544f, 2) + 1 - k * k * k;
                    return Math.min(Math.min(one, two), Math.min(three, four));
                }
                default: return n;
            }
        }

        /** Steps the segment parameter into {@code segments} held blocks. */
        private static float step(float t, float segments) {
            // At least two blocks; fractional arguments are truncated.
            int steps = (int) Math.max(2, segments);
            if (t < 0) return 0;
            float stepLength = 1f / steps;
            // clamp to the start of the last block
            float last = (steps - 1) * stepLength;
            if (t > last) return last;
            // For example, four blocks and t = 0.6 give floor(2.4) * 0.25 = 0.5. Since this never
            // reaches 1, Track.value only reaches the end value through its t >= 1 check.
            return (float) Math.floor(t / stepLength) * stepLength;
        }
    }

    /** Parses a Bedrock-format animation file into the clips it declares, keyed by name. */
    public static Map<String, VanillaClip> parseFile(Reader reader) {
        JsonElement root = JsonParser.parseReader(reader);
        if (!root.isJsonObject() || !root.getAsJsonObject().has("animations")) {
            throw new IllegalArgumentException("not a Bedrock animation file (no \"animations\")");
        }
        // LinkedHashMap keeps the clips in file order.
        Map<String, VanillaClip> out = new LinkedHashMap<>();
        for (var e : root.getAsJsonObject().getAsJsonObject("animations").entrySet()) {
            try {
                // A non-object clip or any parse error fails the whole file, with the clip name
                // prefixed to the message.
                out.put(e.getKey(), parse(e.getKey(), e.getValue().getAsJsonObject()));
            } catch (RuntimeException ex) {
                throw new IllegalArgumentException(e.getKey() + ": " + ex.getMessage(), ex);
            }
        }
        return out;
    }

    static VanillaClip parse(String name, JsonObject o) {
        // A clip without bones parses to one with no keyed channels.
        JsonObject bones = o.has("bones") ? o.getAsJsonObject("bones") : new JsonObject();
        // Tracks are buffered because the clip's length must be known before the clip is
        // constructed.
        List<Object[]> parsed = new ArrayList<>();
        float last = 0;
        for (var e : bones.entrySet()) {
            int bone = bone(e.getKey());
            // Bones the rig lacks and non-object bone entries are skipped silently.
            if (bone < 0 || !e.getValue().isJsonObject()) continue;
            JsonObject channels = e.getValue().getAsJsonObject();
            String[] keys = {"position", "rotation", "scale"};
            for (int c = 0; c < 3; c++) {
                if (!channels.has(keys[c])) continue;
                try {
                    Track[] axes = tracks(channels.get(keys[c]), c);
                    if (axes != null) {
                        parsed.add(new Object[]{bone, c, axes});
                        for (Track t : axes) {
                            float sum = 0;
                            for (float l : t.length) sum += l;
                            // last ends up as the longest summed track duration in ticks.
                            last = Math.max(last, sum);
                        }
                    }
                } catch (RuntimeException ex) {
                    throw new IllegalArgumentException(e.getKey() + "." + keys[c] + ": " + ex.getMessage(), ex);
                }
            }
        }
        // animation_length is in seconds and is converted to ticks; otherwise the longest track
        // sets the length.
        float length = o.has("animation_length")
                ? o.get("animation_length").getAsFloat() * 20f
                : (last == 0 ? Float.MAX_VALUE : last);
        JsonElement l = o.get("loop");
        // true gives LOOP, the string "hold_on_last_frame" gives HOLD, and anything else,
        // including false or a missing key, gives ONCE.
        Loop loop = l instanceof JsonPrimitive p && p.isBoolean() && p.getAsBoolean() ? Loop.LOOP
                : l instanceof JsonPrimitive p2 && p2.isString() && p2.getAsString().equals("hold_on_last_frame") ? Loop.HOLD
                : Loop.ONCE;
        VanillaClip clip = new VanillaClip(name, length, loop);
        for (Object[] channel : parsed)
            clip.tracks[(Integer) channel[0]][(Integer) channel[1]] = (Track[]) channel[2];
        return clip;
    }

    /** The {@link #BONES} index for a Bedrock bone name, or -1 when the rig has no such bone. */
    static int bone(String name) {
        // Inserts an underscore before each capital, so "rightArm" becomes "right_arm". "RightArm"
        // becomes "_right_arm" and matches nothing.
        String n = name.replaceAll("([A-Z])", "_$1").toLowerCase(Locale.ROOT);
        for (int i = 0; i < BONES.length; i++) if (BONES[i].equals(n)) return i;
        return -1;
    }

    /** Every keyed axis of one channel, or null when the channel has no frames or is disabled. */
    private static Track[] tracks(JsonElement element, int channel) {
        // Each frame is {time in seconds, value vector, optional object supplying easing keys}.
        List<Object[]> frames = new ArrayList<>();
        // A bare scalar keys all three axes, e.g. 2 becomes [2, 2, 2].
        if (element instanceof JsonPrimitive p) {
            JsonArray a = new JsonArray();
            a.add(p);
            a.add(p);
            a.add(p);
            frames.add(new Object[]{0f, a, null});
        } else if (element instanceof JsonArray a) {
            frames.add(new Object[]{0f, a, null});
        } else if (element instanceof JsonObject obj) {
            if (obj.has("vector")) {
                frames.add(new Object[]{0f, obj.getAsJsonArray("vector"), obj});
            } else {
                for (var e : obj.entrySet()) {
                    float time;
                    try {
                        // Keys are times in seconds; a key that is not a number is read as time 0.
                        time = Float.parseFloat(e.getKey());
                    } catch (NumberFormatException ex) {
                        time = 0;
                    }
                    JsonElement v = e.getValue();
                    // a pre/post keyframe becomes two frames: pre just before its time, post at it
                    if (v instanceof JsonObject keyframe && !keyframe.has("vector")) {
                        if (keyframe.has("pre")) {
                            // The pre frame carries easing and easingArgs only when the keyframe
                            // names an easing.
                            JsonObject pre = keyframe.has("easing") ? new JsonObject() : null;
                            if (pre != null) {
                                pre.add("easing", keyframe.get("easing"));
                                if (keyframe.has("easingArgs")) pre.add("easingArgs", keyframe.get("easingArgs"));
                            }
                            // Placing pre 0.001 s (0.02 ticks) early makes a near-instant segment
                            // from pre to post. At time 0 both frames share time 0.
                            frames.add(new Object[]{time == 0 ? time : time - 0.001f,
                                    vector(keyframe.get("pre")), pre});
                        }
                        if (keyframe.has("post")) {
                            JsonObject post = null;
                            if (keyframe.has("lerp_mode")) {
                                post = new JsonObject();
                                // lerp_mode is stored as the post frame's easing, so "catmullrom"
                                // selects the Catmull-Rom path.
                                post.add("easing", keyframe.get("lerp_mode"));
                            }
                            frames.add(new Object[]{time, vector(keyframe.get("post")), post});
                        } else if (!keyframe.has("pre")) {
                            throw new IllegalArgumentException("keyframe " + e.getKey()
                                    + ": expected a vector, pre or post");
                        }
                        continue;
                    }
                    // A plain entry is either an object with its own vector and easing keys or a
                    // value coerced by vector.
                    frames.add(new Object[]{time,
                            v instanceof JsonObject o ? o.getAsJsonArray("vector") : vector(v),
                            v instanceof JsonObject o ? o : null});
                }
            }
        } else {
            throw new IllegalArgumentException("unexpected " + element);
        }
        if (frames.isEmpty()) return null;

        // Frames are used in file order, so keyframe times must ascend or segment lengths turn
        // negative.
        Track[] axes = new Track[3];
        String[] axisNames = {"X", "Y", "Z"};
        for (int a = 0; a < 3; a++) {
            Track t = new Track(frames.size());
            float prevTime = 0, prevValue = 0;
            for (int i = 0; i < frames.size(); i++) {
                Object[] f = frames.get(i);
                float time = (Float) f[0];
                JsonArray vec = (JsonArray) f[1];
                JsonObject entry = (JsonObject) f[2];
                if (vec.size() <= a) {
                    throw new IllegalArgumentException("a keyframe needs three values");
                }
                JsonElement raw = vec.get(a);
                // This marker on any axis drops the whole channel, leaving it unkeyed.
                if (raw instanceof JsonPrimitive rp && rp.isString() && rp.getAsString().trim().equals("pal.disabled")) {
                    return null;
                }
                // Non-primitive entries read the neutral value: 1 for scale, 0 otherwise.
                float value = number(raw, channel == CHANNEL_SCALE ? 1 : 0);
                // rotations enter in degrees, the sampled pose in radians
                if (channel == CHANNEL_ROTATION) value = (float) Math.toRadians(value);
                // For example, frames at 0, 0.5 and 1.0 s give lengths 0, 10 and 10 ticks.
                t.length[i] = (time - (i == 0 ? 0 : prevTime)) * 20f;
                // The first segment starts at its own value, so the first keyframe holds from tick
                // 0.
                t.start[i] = i == 0 ? value : prevValue;
                t.end[i] = value;
                Easing easing = entry != null && entry.has("easing") ? Easing.of(entry.get("easing")) : Easing.LINEAR;
                // A per-axis easingX overrides the shared easing.
                if (entry != null && entry.has("easing" + axisNames[a])) {
                    easing = Easing.of(entry.get("easing" + axisNames[a]));
                }
                t.easing[i] = easing;
                t.arg[i] = Float.NaN;
                // Per-axis easingArgsX wins over easingArgs, and only the first element is used.
                JsonElement args = entry == null ? null : entry.has("easingArgs" + axisNames[a])
                        ? entry.get("easingArgs" + axisNames[a]) : entry.get("easingArgs");
                if (args instanceof JsonArray arr && !arr.isEmpty()) {
                    t.arg[i] = arr.get(0).getAsFloat();
                }
                prevTime = time;
                prevValue = value;
            }
            // a lone keyframe is a held pose
            if (frames.size() == 1) t.easing[0] = Easing.LINEAR;
            // the outer Catmull-Rom neighbours hold the end values
            for (int i = 0; i < frames.size(); i++) {
                t.before[i] = i == 0 ? t.start[i] : t.start[i - 1];
                // The last frame's outer neighbour repeats its own end value.
                t.after[i] = i + 1 >= frames.size() ? t.end[i] : t.end[i + 1];
            }
            axes[a] = t;
        }
        return axes;
    }

    private static JsonArray vector(JsonElement e) {
        if (e instanceof JsonArray a) return a;
        if (e instanceof JsonObject o && o.has("vector")) return o.getAsJsonArray("vector");
        // a lone number keys the x axis, the others read 0
        if (e instanceof JsonPrimitive p) {
            JsonArray a = new JsonArray();
            a.add(p);
            a.add(0);
            a.add(0);
            return a;
        }
        throw new IllegalArgumentException("expected a vector, got " + e);
    }

    private static float number(JsonElement e, float fallback) {
        if (e instanceof JsonPrimitive p) {
            if (p.isNumber()) return p.getAsFloat();
            try {
                // Numeric strings are trimmed and parsed, so " 1.5 " reads 1.5; any other string
                // throws.
                return Float.parseFloat(p.getAsString().trim());
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException("MoLang expressions are not supported in vanilla clips: \""
                        + p.getAsString() + "\"");
            }
        }
        // Non-primitive elements such as JSON null read the fallback.
        return fallback;
    }

}
