/*
 * Reads how far other installed mods have posed a player's six model parts and records it in an
 * ExternalPose, without writing back to the model. read fills the vanilla, model and standing
 * rows, then asks each nested reader in a fixed order. Most later steps skip parts that already
 * have a positive weight, so earlier readers win. Every reader finds its mod by reflection once,
 * on first use, and switches itself off for the session after any failure, so one incompatible mod
 * leaves the others working. Part indices always run torso, head, right arm, left arm, right leg,
 * left leg.
 */
package com.seldania.spapacks.client;

import com.seldania.spapacks.SpaPacks;
import com.seldania.spapacks.animation.external.ExternalPose;
import com.seldania.spapacks.platform.Game;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

/**
 * Resolves other mods' animation overrides into the per-part take fractions the animator blends
 * with, without ever writing into the model. Each extension is its own nested class behind a tiny
 * static surface: resolution runs once through the other mod's public API, and degrades to that
 * mod being absent — isolated further, so one mod's bad build cannot cost another its support.
 */
final class ExternalCapture {

    /**
     * Smallest share that counts as an animation owning a component. At or below it, solve falls
     * back to vanilla. It also gates bend rescaling and the fade takeover, keeping divisions by a
     * near-zero share out.
     */
    private static final float OWNED = 0.001f;

    /**
     * Rotation tolerance in differs; positions use a slightly looser one, so float noise in an
     * untouched part is not read as a change.
     */
    private static final float CHANGED = 0.0001f;

    /**
     * Each reader is one shared instance that keeps its resolved reflection handles and its
     * switched-off state for the life of the class.
     */
    private static final Kosmx KOSMX = new Kosmx();

    private static final Pal PAL = new Pal();

    private static final CarryOn CARRY_ON = new CarryOn();

    private static final Watut WATUT = new Watut();

    private static final BetterCombat BETTER_COMBAT = new BetterCombat();

    private static final EmfCompat EMF_COMPAT = new EmfCompat();

    private static final Musket MUSKET = new Musket();

    /**
     * ParCool is consulted both by read and by parCoolAnimating, through this one instance.
     */
    private static final ParCool PARCOOL = new ParCool();

    /** How far each part drops (y) and leans forward (z) while sneaking. */
    private static final float[] SNEAK_Y = {3.2f, 4.2f, 3.2f, 3.2f, 0.2f, 0.2f};

    /**
     * Indexed by part like SNEAK_Y; only the legs (indices 4 and 5) shift in z.
     */
    private static final float[] SNEAK_Z = {0.0f, 0.0f, 0.0f, 0.0f, 4.0f, 4.0f};

    /**
     * Scratch rows for one part's zero and one samples, shared by Kosmx and Pal and overwritten
     * for every part, so their contents mean nothing outside a single part's sampling.
     */
    private static final float[] atZero = new float[6];

    private static final float[] atOne = new float[6];

    /**
     * Scratch for Pal's vanilla row translated into bone terms, passed to solve as the fallback.
     */
    private static final float[] boneTerms = new float[6];

    /**
     * Holds only static state and is never instantiated.
     */
    private ExternalCapture() {
    }

    /**
     * True only in the main stretch of an attack; during a swing's last ticks this is false while
     * betterCombatPlaying stays true.
     */
    static boolean betterCombatAttacking(AbstractClientPlayer player) {
        return BETTER_COMBAT.attacking(player);
    }

    static boolean betterCombatPlaying(AbstractClientPlayer player) {
        return BETTER_COMBAT.playing(player);
    }

    /**
     * The same answer read uses to hand the whole body over and mark the pose exclusive.
     */
    static boolean parCoolAnimating(AbstractClientPlayer player) {
        return PARCOOL.animating(player);
    }

    /**
     * Reports the carried state itself, whether or not the arms moved; read, by contrast, only
     * takes the arms when they differ from vanilla.
     */
    static boolean carrying(AbstractClientPlayer player) {
        return CARRY_ON.carrying(player);
    }

    /**
     * Fills out for one player. parts are the live model parts after other mods wrote to them.
     * vanilla, when given, holds six rows of x, y, z, xRot, yRot, zRot from before that. Without
     * vanilla, the current parts stand in for it, sneaking is ignored, and only readers that
     * sample another mod's own data run.
     */
    static void read(AbstractClientPlayer player, ModelPart[] parts, float[][] vanilla,
                     ExternalPose out) {
        out.clear();
        for (int p = 0; p < 6; p++) {
            if (vanilla != null) {
                System.arraycopy(vanilla[p], 0, out.vanilla[p], 0, 6);
            } else {
                store(parts[p], out.vanilla[p]);
            }
        }
        // The model rows record the pose as other mods left it, separately from value, which holds
        // only what a reader claimed.
        for (int p = 0; p < 6; p++) {
            store(parts[p], out.model[p]);
        }
        // Sneak offsets apply only with a real vanilla snapshot; crouching without one adds
        // nothing.
        standing(vanilla != null && player.isCrouching(), out);
        // Order matters: Kosmx writes every part's weight outright, while Pal and EmfCompat then
        // fill only parts still at zero weight.
        KOSMX.read(player, out);
        PAL.read(player, parts, out);
        EMF_COMPAT.read(player, out);
        // ParCool takes all six parts from the model at full weight and marks the pose exclusive.
        // It returns before the per-part checks so none of them can alter what it took.
        if (PARCOOL.animating(player)) {
            out.exclusive = true;
            for (int p = 0; p < 6; p++) {
                take(parts, p, out);
            }
            return;
        }
        // The remaining checks assume vanilla is the pose from before other mods; without a
        // separate snapshot they are skipped.
        if (vanilla == null) {
            return;
        }
        // Only the main stretch of an attack marks the pose exclusive; during its tail this stays
        // false.
        out.exclusive = BETTER_COMBAT.attacking(player);
        // Aiming claims the head and both arms at full weight even over earlier readers, since
        // take ignores existing weights.
        if (MUSKET.aiming(player)) {
            take(parts, 2, out);
            take(parts, 3, out);
            take(parts, 1, out);
        }
        // Carrying and WATUT claim a part only if no earlier step took it and it moved away from
        // vanilla. For example, a right arm whose xRot differs by more than CHANGED is taken,
        // while an unmoved left arm is not.
        if (CARRY_ON.carrying(player)) {
            changed(parts, 2, out);
            changed(parts, 3, out);
        }
        if (WATUT.animating(player)) {
            changed(parts, 2, out);
            changed(parts, 3, out);
            changed(parts, 1, out);
        }
    }

    /**
     * Builds the reference each part is measured against: the vanilla position with rotations
     * zeroed, shifted by the sneak tables when crouching. For example, the torso while sneaking
     * gets y reduced by 3.2 and z unchanged.
     */
    private static void standing(boolean sneaking, ExternalPose out) {
        for (int p = 0; p < 6; p++) {
            float[] s = out.standing[p];
            System.arraycopy(out.vanilla[p], 0, s, 0, 3);
            s[3] = 0.0f;
            s[4] = 0.0f;
            s[5] = 0.0f;
            if (sneaking) {
                s[1] -= SNEAK_Y[p];
                s[2] -= SNEAK_Z[p];
            }
        }
    }

    /**
     * Claims the part outright at weight 1 from the model as it stands now, overwriting whatever
     * an earlier reader stored.
     */
    private static void take(ModelPart[] parts, int p, ExternalPose out) {
        store(parts[p], out.value[p]);
        out.weight[p] = 1.0f;
    }

    /**
     * Claims the part only if nothing has yet and the model moved; value is still overwritten even
     * when the part stays unclaimed.
     */
    private static void changed(ModelPart[] parts, int p, ExternalPose out) {
        if (out.weight[p] > 0.0f) {
            return;
        }
        store(parts[p], out.value[p]);
        if (differs(out.value[p], out.vanilla[p])) {
            out.weight[p] = 1.0f;
        }
    }

    /**
     * Row layout used everywhere here: position x, y, z, then rotations xRot, yRot, zRot.
     */
    private static void store(ModelPart part, float[] out) {
        out[0] = part.x;
        out[1] = part.y;
        out[2] = part.z;
        out[3] = part.xRot;
        out[4] = part.yRot;
        out[5] = part.zRot;
    }

    /**
     * True as soon as one component differs beyond its tolerance; the first three, positions, use
     * a looser threshold than rotations.
     */
    private static boolean differs(float[] a, float[] b) {
        for (int i = 0; i < 6; i++) {
            if (Math.abs(a[i] - b[i]) > (i < 3 ? 0.0009999999f : CHANGED)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Recovers what an animation contributes from two samples of its blend. If the transform
     * returns given*(1-w) + v*w, then atZero is v*w and atOne minus atZero is 1-w, so share is w
     * and a/share is v. Example: w 0.5 and v 0.8 give atZero 0.4, atOne 0.9, share 0.5, value 0.8.
     * Unowned components copy vanilla; the result is the largest share of the six.
     */
    private static float solve(float[] atZero, float[] atOne, float[] vanilla, float[] value) {
        float owned = 0.0f;
        for (int i = 0; i < 6; i++) {
            float a = atZero[i];
            float share = Math.max(0.0f, Math.min(1.0f, 1.0f - (atOne[i] - a)));
            if (share > OWNED) {
                value[i] = a / share;
                owned = Math.max(owned, share);
            } else {
                value[i] = vanilla[i];
            }
        }
        return owned;
    }

    /**
     * Looks a class up without initialising it; absent and unlinkable classes both count as the
     * mod not being installed.
     */
    private static Class<?> find(String name) {
        try {
            return Class.forName(name, false, ExternalCapture.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError absent) {
            return null;
        }
    }

    /**
     * Public fields only, inherited ones included; null marks a layout that lacks the field.
     */
    private static Field field(Class<?> type, String name) {
        try {
            return type.getField(name);
        } catch (NoSuchFieldException absent) {
            return null;
        }
    }

    /**
     * The raw cast lets Enum.valueOf take a class known only at run time; an unknown constant name
     * throws IllegalArgumentException, which Kosmx.resolve catches.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumConstant(Class<?> type, String name) {
        return Enum.valueOf((Class) type, name);
    }

    /**
     * KosmX's playerAnimator: keyframe emotes. The applier's transform is sampled with zero and
     * with one as input, and the solve over both separates what the animation takes from what it
     * passes through.
     */
    private static final class Kosmx {

        /**
         * Part names in the other mod's API, in this file's part order; index 1 is the head.
         */
        private static final String[] PARTS = {"torso", "head", "rightArm", "leftArm", "rightLeg",
            "leftLeg"};

        /**
         * Set before resolving so a failed lookup is never retried.
         */
        private boolean resolved;

        /**
         * Assigned last in resolve, so non-null means every handle below is ready; read also uses
         * it to test whether the player carries the mod's accessor.
         */
        private Class<?> animatedPlayer;

        private Method animation;

        private Method isActive;

        private Method transform;

        private Method bend;

        private Method left;

        private Method right;

        private Method x;

        private Method y;

        private Method z;

        /**
         * Enum constants selecting which channel get3DTransform returns.
         */
        private Object rotation;

        private Object position;

        /**
         * Sample inputs built once and reused for every part and frame.
         */
        private Object zero;

        private Object one;

        /**
         * Set after the first failure while reading; from then on this reader does nothing.
         */
        private boolean broken;

        /**
         * Samples each part at inputs zero and one, solves for value and weight, then reads the
         * bend for every part but the head.
         */
        void read(AbstractClientPlayer player, ExternalPose out) {
            resolve();
            if (animatedPlayer == null || broken || !animatedPlayer.isInstance(player)) {
                return;
            }
            try {
                Object applier = animation.invoke(player);
                if (applier == null || !Boolean.TRUE.equals(isActive.invoke(applier))) {
                    return;
                }
                for (int p = 0; p < 6; p++) {
                    String name = PARTS[p];
                    // Four samples per part: position and rotation, each at zero into atZero and
                    // at one into atOne, with rotation in the second half of each row.
                    vector(applier, name, position, zero, atZero, 0);
                    vector(applier, name, rotation, zero, atZero, 3);
                    vector(applier, name, position, one, atOne, 0);
                    vector(applier, name, rotation, one, atOne, 3);
                    float owned = solve(atZero, atOne, out.vanilla[p], out.value[p]);
                    // Written unconditionally, so while an animation is active this reader alone
                    // decides every part's weight at this point.
                    out.weight[p] = owned;
                    // The head has no bend; its bend row is left untouched.
                    if (p == 1) {
                        continue;
                    }
                    bend(applier, name, out.bend[p]);
                    // bend overwrites the row, so the torso's own axis and amount are saved first
                    // and added to the body bend. For example, a torso amount of 0.2 and a body
                    // amount of 0.3 give 0.5.
                    if (p == 0) {
                        float axis = out.bend[p][0];
                        float value = out.bend[p][1];
                        bend(applier, "body", out.bend[p]);
                        out.bend[p][0] += axis;
                        out.bend[p][1] += value;
                    }
                    // Bends are scaled up by the part's weight as value was in solve, so at weight
                    // 0.5 a sampled bend of 0.2 becomes 0.4; weights at or below OWNED leave the
                    // bend as read.
                    if (owned > OWNED) {
                        out.bend[p][0] /= owned;
                        out.bend[p][1] /= owned;
                    }
                }
            } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
                // Any failure disables this reader for good instead of warning every frame.
                broken = true;
                SpaPacks.LOGGER.warn(
                        "playerAnimator answered unexpectedly; its animations are no longer blended",
                        e);
            }
        }

        /**
         * Writes the returned vector's x, y, z into three consecutive slots from offset.
         */
        private void vector(Object applier, String part, Object type, Object given,
                            float[] out, int offset) throws ReflectiveOperationException {
            Object v = transform.invoke(applier, part, type, given);
            out[offset] = ((Number) x.invoke(v)).floatValue();
            out[offset + 1] = ((Number) y.invoke(v)).floatValue();
            out[offset + 2] = ((Number) z.invoke(v)).floatValue();
        }

        /**
         * A null pair reads as no bend: both axis and amount are zero.
         */
        private void bend(Object applier, String part, float[] out)
                throws ReflectiveOperationException {
            Object pair = bend.invoke(applier, part);
            out[0] = pair == null ? 0.0f : ((Number) left.invoke(pair)).floatValue();
            out[1] = pair == null ? 0.0f : ((Number) right.invoke(pair)).floatValue();
        }

        /**
         * Looks the API up once; any mismatch leaves animatedPlayer null, so read stays a no-op.
         */
        private void resolve() {
            if (resolved) {
                return;
            }
            resolved = true;
            Class<?> owner = find("dev.kosmx.playerAnim.impl.IAnimatedPlayer");
            if (owner == null) {
                return;
            }
            try {
                animation = owner.getMethod("playerAnimator_getAnimation");
                // The applier and pair classes come from return types rather than names, so only
                // the member names used here must match.
                Class<?> applier = animation.getReturnType();
                Class<?> vec3f = Class.forName("dev.kosmx.playerAnim.core.util.Vec3f", false,
                        ExternalCapture.class.getClassLoader());
                Class<?> transformType = Class.forName("dev.kosmx.playerAnim.api.TransformType",
                        false, ExternalCapture.class.getClassLoader());
                isActive = applier.getMethod("isActive");
                transform = applier.getMethod("get3DTransform", String.class, transformType, vec3f);
                bend = applier.getMethod("getBend", String.class);
                Class<?> pair = bend.getReturnType();
                left = pair.getMethod("getLeft");
                right = pair.getMethod("getRight");
                x = vec3f.getMethod("getX");
                y = vec3f.getMethod("getY");
                z = vec3f.getMethod("getZ");
                Constructor<?> vector = vec3f.getConstructor(float.class, float.class, float.class);
                zero = vector.newInstance(0.0f, 0.0f, 0.0f);
                one = vector.newInstance(1.0f, 1.0f, 1.0f);
                rotation = enumConstant(transformType, "ROTATION");
                position = enumConstant(transformType, "POSITION");
                animatedPlayer = owner;
                SpaPacks.LOGGER.info(
                        "playerAnimator found; its animations are blended into ours part by part");
            } catch (ReflectiveOperationException | LinkageError | IllegalArgumentException
                    incompatible) {
                SpaPacks.LOGGER.warn(
                        "playerAnimator found but its API differs; its animations are not shown",
                        incompatible);
            }
        }
    }

    /**
     * Player Animation Library. Each bone is sampled with all of its offsets at zero and at one;
     * the solve over both recovers how much of the part the animation takes. Parts already taken
     * by an earlier extension are left alone.
     */
    private static final class Pal {

        /**
         * Bone names in this file's part order.
         */
        private static final String[] BONES = {"torso", "head", "right_arm", "left_arm", "right_leg",
            "left_leg"};

        private boolean resolved;

        private Class<?> animatedPlayer;

        private Method manager;

        private Method isActive;

        private Method transform;

        /**
         * Bone constructor taking a name; a fresh bone is built for every sample.
         */
        private Constructor<?> bone;

        /**
         * Six float fields for layouts without Vector3f members, in row order; used only when
         * position is null.
         */
        private final Field[] fields = new Field[6];

        /**
         * Vector3f position and rotation fields; when set, the Vector3f layout is in use.
         */
        private Field position;

        private Field rotation;

        private boolean broken;

        /**
         * Works like Kosmx, but skips parts any earlier reader weighted. It also converts between
         * model rows and the bone's offsets around the part's initial pose.
         */
        void read(AbstractClientPlayer player, ModelPart[] parts, ExternalPose out) {
            resolve();
            if (animatedPlayer == null || broken || !animatedPlayer.isInstance(player)) {
                return;
            }
            try {
                Object stack = manager.invoke(player);
                if (stack == null || !Boolean.TRUE.equals(isActive.invoke(stack))) {
                    return;
                }
                for (int p = 0; p < 6; p++) {
                    if (out.weight[p] > 0.0f) {
                        continue;
                    }
                    PartPose initial = parts[p].getInitialPose();
                    bone(stack, BONES[p], 0.0f, atZero);
                    bone(stack, BONES[p], 1.0f, atOne);
                    float[] vanilla = out.vanilla[p];
                    float[] value = out.value[p];
                    float[] given = boneTerms;
                    // Translates vanilla into bone terms: x, z and yRot become offsets from the
                    // initial pose, y is also negated, and xRot and zRot pass through. This row is
                    // solve's fallback, so an unowned component converts back to exactly vanilla.
                    given[0] = vanilla[0] - Game.x(initial);
                    given[1] = -(vanilla[1] - Game.y(initial));
                    given[2] = vanilla[2] - Game.z(initial);
                    given[3] = vanilla[3];
                    given[4] = vanilla[4] - Game.yRot(initial);
                    given[5] = vanilla[5];
                    out.weight[p] = solve(atZero, atOne, given, value);
                    // Undoes the translation on the solved value. Example with initial y 12 and
                    // vanilla y 14: given y is -(14 - 12) = -2; if unowned, value y is -2, and 12
                    // - (-2) gives back 14.
                    value[0] += Game.x(initial);
                    value[1] = Game.y(initial) - value[1];
                    value[2] += Game.z(initial);
                    value[4] += Game.yRot(initial);
                }
            } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
                broken = true;
                SpaPacks.LOGGER.warn(
                        "Player Animation Library answered unexpectedly; its animations are no longer blended",
                        e);
            }
        }

        /**
         * Builds a bone, sets all six offsets to given, lets the stack transform it and reads the
         * six results back into out in row order.
         */
        private void bone(Object stack, String name, float given, float[] out)
                throws ReflectiveOperationException {
            Object b = bone.newInstance(name);
            if (position != null) {
                ((Vector3f) position.get(b)).set(given);
                ((Vector3f) rotation.get(b)).set(given);
            } else {
                for (Field f : fields) {
                    f.setFloat(b, given);
                }
            }
            // A null answer means the bone passed in carries the result.
            Object answer = transform.invoke(stack, b);
            if (answer == null) {
                answer = b;
            }
            if (position != null) {
                Vector3f p = (Vector3f) position.get(answer);
                Vector3f r = (Vector3f) rotation.get(answer);
                out[0] = p.x;
                out[1] = p.y;
                out[2] = p.z;
                out[3] = r.x;
                out[4] = r.y;
                out[5] = r.z;
            } else {
                for (int i = 0; i < 6; i++) {
                    out[i] = fields[i].getFloat(answer);
                }
            }
        }

        /**
         * Tries the player accessor first, then the avatar one; whichever exists provides the
         * manager method.
         */
        private void resolve() {
            if (resolved) {
                return;
            }
            resolved = true;
            Class<?> owner = find("com.zigythebird.playeranim.accessors.IAnimatedPlayer");
            if (owner == null) {
                owner = find("com.zigythebird.playeranim.accessors.IAnimatedAvatar");
            }
            if (owner == null) {
                return;
            }
            try {
                manager = owner.getMethod("playerAnimLib$getAnimManager");
                Class<?> stack = manager.getReturnType();
                Class<?> boneType = Class.forName("com.zigythebird.playeranimcore.bones.PlayerAnimBone",
                        false, ExternalCapture.class.getClassLoader());
                isActive = stack.getMethod("isActive");
                transform = stack.getMethod("get3DTransform", boneType);
                bone = boneType.getConstructor(String.class);
                // The bone layout decides how offsets are written: Vector3f position and rotation
                // when position has that type, otherwise six float fields.
                Field position = field(boneType, "position");
                if (position != null && position.getType() == Vector3f.class) {
                    this.position = position;
                    rotation = boneType.getField("rotation");
                } else {
                    String[] names = {"positionX", "positionY", "positionZ", "rotX", "rotY", "rotZ"};
                    for (int i = 0; i < 6; i++) {
                        fields[i] = boneType.getField(names[i]);
                    }
                }
                animatedPlayer = owner;
                SpaPacks.LOGGER.info(
                        "Player Animation Library found; its animations are blended into ours part by part");
            } catch (ReflectiveOperationException | LinkageError incompatible) {
                SpaPacks.LOGGER.warn(
                        "Player Animation Library found but its API differs; its animations are not shown",
                        incompatible);
            }
        }
    }

    /** Carry On: while something is carried the arms are part of the lifting pose. */
    private static final class CarryOn {

        private boolean resolved;

        /**
         * Static accessor returning a player's carry data; null doubles as switched off, both
         * after a failed lookup and after a runtime failure.
         */
        private Method data;

        private Method carrying;

        /**
         * Resolves once on first call, then asks the player's carry data whether something is
         * carried; after any failure it answers false from then on.
         */
        boolean carrying(AbstractClientPlayer player) {
            if (!resolved) {
                resolved = true;
                Class<?> manager = find("tschipp.carryon.common.carry.CarryOnDataManager");
                if (manager != null) {
                    try {
                        data = manager.getMethod("getCarryData", Player.class);
                        carrying = data.getReturnType().getMethod("isCarrying");
                        SpaPacks.LOGGER.info(
                                "Carry On found; its carrying arms are blended into our animation");
                    } catch (ReflectiveOperationException | LinkageError incompatible) {
                        data = null;
                        SpaPacks.LOGGER.warn(
                                "Carry On found but its API differs; its carrying arms are not shown",
                                incompatible);
                    }
                }
            }
            if (data == null) {
                return false;
            }
            try {
                Object carry = data.invoke(null, player);
                return carry != null && Boolean.TRUE.equals(carrying.invoke(carry));
            } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
                data = null;
                SpaPacks.LOGGER.warn(
                        "Carry On answered unexpectedly; its carrying arms are no longer shown", e);
                return false;
            }
        }
    }

    /**
     * Better Combat: while an attack plays it takes the whole body. Reads whichever layer the
     * installed version keeps the attack on: the sub-stack's {@code AttackAnimationSubStack.base}
     * or {@code AttackAnimationStack} itself. The last {@code RELEASE_LEAD} ticks of a swing count
     * as its tail. The layout failing outright leaves only the per-part pose checks.
     */
    private static final class BetterCombat {

        /**
         * Ticks before a swing's stop that count as its tail.
         */
        private static final int RELEASE_LEAD = 8;

        private boolean resolved;

        /**
         * The player's attackAnimation field; null switches the reader off.
         */
        private Field stack;

        /**
         * Sub-stack field holding the layer; null when the stack itself is the layer.
         */
        private Field base;

        private Method isActive;

        /**
         * Tick readers for the sub-stack layout: the layer's animation, then the keyframe player's
         * current and stop tick.
         */
        private Method animation;

        private Class<?> keyframes;

        private Method currentTick;

        private Method stopTick;

        /**
         * Tick readers for the stack layout: the stack's own tick count and the current
         * animation's length.
         */
        private Method ticks;

        private Method instance;

        private Method length;

        /**
         * Result of state: no active attack.
         */
        private static final int IDLE = 0;

        /**
         * An active swing in its last RELEASE_LEAD ticks.
         */
        private static final int TAIL = 1;

        /**
         * An active attack outside its tail, or one whose timing cannot be read.
         */
        private static final int ATTACKING = 2;

        boolean attacking(AbstractClientPlayer player) {
            return state(player) == ATTACKING;
        }

        boolean playing(AbstractClientPlayer player) {
            return state(player) != IDLE;
        }

        /**
         * Resolves once, then reports IDLE, TAIL or ATTACKING for the player's current attack.
         */
        private int state(AbstractClientPlayer player) {
            if (!resolved) {
                resolved = true;
                Class<?> subStack = find("net.bettercombat.client.animation.AttackAnimationSubStack");
                // The stack class is looked for only when the sub-stack class is missing; they are
                // alternative layouts.
                Class<?> controller = subStack == null
                        ? find("net.bettercombat.client.animation.AttackAnimationStack") : null;
                if (subStack != null || controller != null) {
                    try {
                        // The field is looked up as declared on AbstractClientPlayer itself and
                        // read through setAccessible.
                        stack = AbstractClientPlayer.class.getDeclaredField("attackAnimation");
                        stack.setAccessible(true);
                        if (subStack != null) {
                            base = subStack.getField("base");
                            isActive = base.getType().getMethod("isActive");
                        } else {
                            isActive = controller.getMethod("isActive");
                        }
                        // Timing is optional: if its methods are missing the reader still works,
                        // reporting every active attack as ATTACKING.
                        try {
                            if (subStack != null) {
                                animation = base.getType().getMethod("getAnimation");
                                keyframes = Class.forName(
                                        "dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer");
                                currentTick = keyframes.getMethod("getCurrentTick");
                                stopTick = keyframes.getMethod("getStopTick");
                            } else {
                                ticks = controller.getMethod("getAnimationTicks");
                                instance = controller.getMethod("getCurrentAnimationInstance");
                                length = instance.getReturnType().getMethod("length");
                            }
                        } catch (ReflectiveOperationException | LinkageError noTiming) {
                            animation = null;
                            ticks = null;
                        }
                        SpaPacks.LOGGER.info(
                                "Better Combat found; its attacks take the whole body");
                    } catch (ReflectiveOperationException | LinkageError | RuntimeException
                            incompatible) {
                        stack = null;
                        SpaPacks.LOGGER.warn(
                                "Better Combat found but its layout differs; its attacks only take the parts they pose",
                                incompatible);
                    }
                }
            }
            if (stack == null) {
                return IDLE;
            }
            try {
                Object attack = stack.get(player);
                // With the stack layout, base is null and the attack object is itself the layer.
                Object layer = attack == null || base == null ? attack : base.get(attack);
                if (layer == null || !Boolean.TRUE.equals(isActive.invoke(layer))) {
                    return IDLE;
                }
                // Stack layout: without a current instance the timing is unknown, so the whole
                // attack counts.
                if (ticks != null) {
                    Object swing = instance.invoke(layer);
                    if (swing == null) {
                        return ATTACKING;
                    }
                    float tick = ((Number) ticks.invoke(layer)).floatValue();
                    float stop = ((Number) length.invoke(swing)).floatValue();
                    // Short swings never reach a tail. Example: stop 20 makes ticks 0 to 11
                    // ATTACKING and 12 onward TAIL; a stop of 8 or less is ATTACKING throughout.
                    return stop <= RELEASE_LEAD || tick < stop - RELEASE_LEAD ? ATTACKING : TAIL;
                }
                // Sub-stack layout: only a keyframe player exposes ticks, so any other animation
                // counts as ATTACKING.
                Object swing = animation == null ? null : animation.invoke(layer);
                if (swing == null || !keyframes.isInstance(swing)) {
                    return ATTACKING;
                }
                int tick = ((Number) currentTick.invoke(swing)).intValue();
                int stop = ((Number) stopTick.invoke(swing)).intValue();
                return stop <= RELEASE_LEAD || tick < stop - RELEASE_LEAD ? ATTACKING : TAIL;
            } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
                stack = null;
                SpaPacks.LOGGER.warn(
                        "Better Combat answered unexpectedly; its attacks only take the parts they pose",
                        e);
                return IDLE;
            }
        }
    }

    /** WATUT: its arm and head poses while a player is in a screen, idle or easing between them. */
    private static final class Watut {

        private boolean resolved;

        /**
         * Static accessor for the client status manager; null switches the reader off.
         */
        private Method manager;

        private Method status;

        private Method lerping;

        private Method gui;

        private Method idle;

        /**
         * Resolves once, then finds the player's status by UUID. It reports true while the status
         * is easing between poses, has a screen state other than NONE, or is idle.
         */
        boolean animating(AbstractClientPlayer player) {
            if (!resolved) {
                resolved = true;
                Class<?> mod = find("com.corosus.watut.WatutMod");
                Class<?> playerStatus = find("com.corosus.watut.PlayerStatus");
                if (mod != null && playerStatus != null) {
                    try {
                        manager = mod.getMethod("getPlayerStatusManagerClient");
                        status = manager.getReturnType().getMethod("getStatus", UUID.class);
                        lerping = playerStatus.getMethod("isLerping");
                        gui = playerStatus.getMethod("getPlayerGuiState");
                        idle = playerStatus.getMethod("isIdle");
                        SpaPacks.LOGGER.info(
                                "WATUT found; its arm and head poses are blended into our animation");
                    } catch (ReflectiveOperationException | LinkageError incompatible) {
                        manager = null;
                        SpaPacks.LOGGER.warn(
                                "WATUT found but its API differs; its poses are not shown",
                                incompatible);
                    }
                }
            }
            if (manager == null) {
                return false;
            }
            try {
                Object statuses = manager.invoke(null);
                Object s = statuses == null ? null : status.invoke(statuses, player.getUUID());
                if (s == null) {
                    return false;
                }
                Object state = gui.invoke(s);
                // The screen state is compared by constant name, so its enum class is never
                // needed.
                return Boolean.TRUE.equals(lerping.invoke(s))
                        || state instanceof Enum<?> e && !e.name().equals("NONE")
                        || Boolean.TRUE.equals(idle.invoke(s));
            } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
                manager = null;
                SpaPacks.LOGGER.warn(
                        "WATUT answered unexpectedly; its poses are no longer shown", e);
                return false;
            }
        }
    }

    /** Musket Mod: lifts the arms into its aiming pose. */
    private static final class Musket {

        private boolean resolved;

        /**
         * The mod's gun item class; only items of this class are asked about aiming.
         */
        private Class<?> gun;

        private Method shouldAim;

        /**
         * Resolves once, then asks whether either hand aims its gun; the off hand is checked only
         * when the main hand does not aim.
         */
        boolean aiming(AbstractClientPlayer player) {
            if (!resolved) {
                resolved = true;
                // The package is chosen by which of two roots holds ClientUtilities; if neither
                // does, the second is tried, find returns null and nothing is logged.
                String pkg = find("ewewukek.musketmod.ClientUtilities") != null
                        ? "ewewukek.musketmod." : "lufurrius.musketmod.";
                Class<?> utilities = find(pkg + "ClientUtilities");
                Class<?> gunType = find(pkg + "GunItem");
                if (utilities != null && gunType != null) {
                    try {
                        shouldAim = utilities.getMethod("shouldAim", LivingEntity.class,
                                ItemStack.class, InteractionHand.class);
                        gun = gunType;
                        SpaPacks.LOGGER.info(
                                "Musket Mod found; its aiming arms are shown");
                    } catch (ReflectiveOperationException | LinkageError incompatible) {
                        SpaPacks.LOGGER.warn(
                                "Musket Mod found but its API differs; its aiming arms are not shown",
                                incompatible);
                    }
                }
            }
            if (shouldAim == null) {
                return false;
            }
            try {
                return aims(player, player.getMainHandItem(), InteractionHand.MAIN_HAND)
                        || aims(player, player.getOffhandItem(), InteractionHand.OFF_HAND);
            } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
                shouldAim = null;
                SpaPacks.LOGGER.warn(
                        "Musket Mod answered unexpectedly; its aiming arms are no longer shown", e);
                return false;
            }
        }

        /**
         * Only stacks whose item is the gun type reach the reflective call.
         */
        private boolean aims(AbstractClientPlayer player, ItemStack stack, InteractionHand hand)
                throws ReflectiveOperationException {
            return gun.isInstance(stack.getItem())
                    && Boolean.TRUE.equals(shouldAim.invoke(null, player, stack, hand));
        }
    }

    /** ParCool: its action animations take the whole body while they play. */
    private static final class ParCool {

        private boolean resolved;

        /**
         * Interface the player implements in one API form; null when that form is absent or after
         * a failure.
         */
        private Class<?> holder;

        private Method animator;

        private Method idle;

        /**
         * Optional config switch: the singleton getter, its enableAnimation field and that field's
         * get method. A null config means no switch, and animations count as enabled.
         */
        private Method config;

        private Field enabled;

        private Method enabledValue;

        /**
         * Static get(Player) and hasAnimator for the other API form.
         */
        private Method attachment;

        private Method hasAnimator;

        /**
         * In the holder form, reports true while the player's animator is present and not idle,
         * unless the config switch is off. In the attachment form, reports whether the player's
         * attachment has an animator. A failure clears both forms.
         */
        boolean animating(AbstractClientPlayer player) {
            if (!resolved) {
                resolved = true;
                resolve();
            }
            try {
                if (holder != null) {
                    if (!holder.isInstance(player) || config != null && !switchedOn()) {
                        return false;
                    }
                    Object a = animator.invoke(player);
                    return a != null && !Boolean.TRUE.equals(idle.invoke(a));
                }
                if (attachment == null) {
                    return false;
                }
                Object a = attachment.invoke(null, player);
                return a != null && Boolean.TRUE.equals(hasAnimator.invoke(a));
            } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
                holder = null;
                attachment = null;
                SpaPacks.LOGGER.warn(
                        "ParCool answered unexpectedly; its actions no longer take the body", e);
                return false;
            }
        }

        /**
         * A missing config instance or value reads as enabled; only an explicit false turns the
         * switch off.
         */
        private boolean switchedOn() throws ReflectiveOperationException {
            Object c = config.invoke(null);
            Object value = c == null ? null : enabled.get(c);
            return value == null || Boolean.TRUE.equals(enabledValue.invoke(value));
        }

        /**
         * Prefers the holder interface; the attachment class is looked for under two package names
         * only when it is missing. The config switch resolves in its own try so its absence does
         * not cost the rest.
         */
        private void resolve() {
            Class<?> holderType = find(
                    "com.alrex.parcool.client.animation.system.IPlayerAnimatorHolder");
            Class<?> attachmentType = holderType == null
                    ? find("com.alrex.parcool.common.attachment.client.Animation") : null;
            if (holderType == null && attachmentType == null) {
                attachmentType = find("com.alrex.parcool.common.capability.Animation");
            }
            if (holderType == null && attachmentType == null) {
                return;
            }
            try {
                if (holderType != null) {
                    animator = holderType.getMethod("getParCoolPlayerAnimator");
                    idle = animator.getReturnType().getMethod("isIdle");
                    Class<?> configType = find(
                            "com.alrex.parcool.client.animation.system.config.AnimationSystemConfig");
                    if (configType != null) {
                        try {
                            config = configType.getMethod("getInstance");
                            enabled = configType.getField("enableAnimation");
                            enabledValue = enabled.getType().getMethod("get");
                        } catch (ReflectiveOperationException | LinkageError noSwitch) {
                            config = null;
                        }
                    }
                    holder = holderType;
                } else {
                    attachment = attachmentType.getMethod("get", Player.class);
                    hasAnimator = attachmentType.getMethod("hasAnimator");
                }
                SpaPacks.LOGGER.info(
                        "ParCool found; its actions take the whole body");
            } catch (ReflectiveOperationException | LinkageError incompatible) {
                holder = null;
                attachment = null;
                SpaPacks.LOGGER.warn(
                        "ParCool found but its API differs; its actions only show as our animation",
                        incompatible);
            }
        }
    }

    /**
     * EMF Compat Core (Touch'n Motion's counterpart). Reads each player's saved poses and fades
     * their weight in and out over {@code EASE} seconds.
     */
    private static final class EmfCompat {

        /**
         * Pose keys in this file's part order.
         */
        private static final String[] KEYS = {"body", "head", "right_arm", "left_arm", "right_leg",
            "left_leg"};

        /**
         * Time constant of the fade, in seconds.
         */
        private static final float EASE = 0.12f;

        private boolean resolved;

        private Method saved;

        private Method leftArm;

        private Method rightArm;

        private Method partsOf;

        /**
         * Snapshot fields read into a row in order x, y, z, xRot, yRot, zRot.
         */
        private Field[] values;

        private Field weight;

        private Field rotationOnly;

        /**
         * Per-player fade state, held weakly so a player object no longer referenced elsewhere
         * drops its entry.
         */
        private final Map<AbstractClientPlayer, Fade> fades = new WeakHashMap<>();

        /**
         * Current eased weight and last seen value for each part, plus the time the fade last
         * advanced.
         */
        private static final class Fade {

            final float[] weight = new float[6];

            final float[][] value = new float[6][6];

            /**
             * Starts at creation, so the first read advances the fade by almost nothing.
             */
            long at = System.nanoTime();
        }

        /**
         * Resolves once, then eases each part's weight toward its snapshot weight and claims
         * unweighted parts with the eased value.
         */
        void read(AbstractClientPlayer player, ExternalPose out) {
            if (!resolved) {
                resolved = true;
                Class<?> manager = find("strm.emfcompat.core.PoseManager");
                Class<?> poses = find("strm.emfcompat.core.SavedPoses");
                Class<?> snapshot = find("strm.emfcompat.core.PoseSnapshot");
                if (manager != null && poses != null && snapshot != null) {
                    try {
                        saved = manager.getMethod("getSavedPoses", UUID.class);
                        leftArm = poses.getMethod("leftArm");
                        rightArm = poses.getMethod("rightArm");
                        partsOf = poses.getMethod("parts");
                        values = new Field[6];
                        String[] names = {"x", "y", "z", "xRot", "yRot", "zRot"};
                        for (int i = 0; i < 6; i++) {
                            values[i] = snapshot.getField(names[i]);
                        }
                        weight = snapshot.getField("weight");
                        rotationOnly = snapshot.getField("rotationOnly");
                        SpaPacks.LOGGER.info(
                                "EMF Compat Core found; Touch'n Motion's poses are blended into our animation");
                    } catch (ReflectiveOperationException | LinkageError incompatible) {
                        saved = null;
                        SpaPacks.LOGGER.warn(
                                "EMF Compat Core found but its API differs; its poses are not shown",
                                incompatible);
                    }
                }
            }
            if (saved == null) {
                return;
            }
            Fade fade = fades.computeIfAbsent(player, key -> new Fade());
            long now = System.nanoTime();
            // Elapsed time is clamped to 0 to 0.25 seconds so a long pause does not jump the fade
            // in one step.
            float dt = Math.min(0.25f, Math.max(0.0f, (now - fade.at) / 1_000_000_000.0f));
            fade.at = now;
            // An exponential approach independent of frame rate: at dt 0.05, ease is about 0.34,
            // so a weight at 0 with target 1 moves to about 0.34.
            float ease = 1.0f - (float) Math.exp(-dt / EASE);
            try {
                Object poses = saved.invoke(null, player.getUUID());
                Map<?, ?> map = poses == null ? null : (Map<?, ?>) partsOf.invoke(poses);
                for (int p = 0; p < 6; p++) {
                    Object snap = null;
                    if (poses != null) {
                        // Arms prefer their dedicated accessors; other parts, and arms without a
                        // value there, use the parts map by key.
                        snap = p == 2 ? rightArm.invoke(poses)
                                : p == 3 ? leftArm.invoke(poses) : null;
                        if (snap == null && map != null) {
                            snap = map.get(KEYS[p]);
                        }
                    }
                    // No snapshot means target 0 while value keeps the last pose, so the part
                    // fades out in place.
                    float target = 0.0f;
                    if (snap != null) {
                        target = Math.max(0.0f, Math.min(1.0f, weight.getFloat(snap)));
                        boolean turnOnly = rotationOnly.getBoolean(snap);
                        for (int i = 0; i < 6; i++) {
                            // Rotation-only snapshots keep the vanilla position.
                            fade.value[p][i] = turnOnly && i < 3 ? out.vanilla[p][i]
                                    : values[i].getFloat(snap);
                        }
                    }
                    // The fade advances for every part, even ones another reader took, so its
                    // state stays current.
                    fade.weight[p] += (target - fade.weight[p]) * ease;
                    // Only parts no earlier step claimed are filled, and only once the eased
                    // weight exceeds OWNED.
                    if (out.weight[p] <= 0.0f && fade.weight[p] > OWNED) {
                        System.arraycopy(fade.value[p], 0, out.value[p], 0, 6);
                        out.weight[p] = fade.weight[p];
                    }
                }
            } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
                // Any failure switches the reader off, leaving the parts already filled this call
                // as they are.
                saved = null;
                SpaPacks.LOGGER.warn(
                        "EMF Compat Core answered unexpectedly; its poses are no longer shown", e);
            }
        }
    }
}
