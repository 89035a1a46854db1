/*
 * Poses a player's six body parts either from a skinned rig's bone palette or from vanilla and CEM
 * sampling, and draws the rig mesh while it drives. setupAnim resets the parts and runs vanilla's
 * setupAnim. pose then fills a Frame without touching the parts: palette, posed part transforms,
 * hand and bend matrices, or CEM part values. show writes that frame into the live parts and into
 * RigBend. Frames are also filed per extracted render state, from per-player pools, so armor and
 * other models can follow a state's frame once it is no longer stale. Draw calls read only the
 * shown frame, and a throw while posing or drawing turns SafeMode off so vanilla draws instead.
 */
package com.seldania.spapacks.client;

import com.seldania.spapacks.anim.graph.Plan;
import com.seldania.spapacks.animation.external.ExternalPose;
import com.seldania.spapacks.platform.Game;
import com.seldania.spapacks.rig.Anchors;
import com.seldania.spapacks.rig.Palette;
import com.seldania.spapacks.rig.RigSurface;
import com.seldania.spapacks.rig.Skeleton;
import com.seldania.spapacks.rig.SkinnedMesh;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * A player model that draws a skinned rig in place of the vanilla parts
 * while a custom animation plays.
 *
 * <p>Vanilla's {@code setupAnim} runs first; when the rig drives, each body
 * part is then overwritten with the rig bone's transform, converted from rig
 * space into model space, and the overlay layers follow their parts. When
 * the rig does not drive, vanilla (or a CEM pose) keeps the parts.</p>
 */
public final class RigPlayerModel extends PlayerModel<AbstractClientPlayer> implements RigRoots.Drawn {

    /** Frames keyed weakly by the extracted render state. */
    private static final Map<Object, Frame> FRAMES = new WeakHashMap<>();

    /** Posed transforms for one player. */
    static final class Frame {

        /** The player this frame was extracted for, or {@code null}. */
        AbstractClientPlayer player;

        /** Set at extraction and cleared once the frame is posed. */
        boolean stale = true;

        /** Bumped each time the frame is posed, so surfaces re-sample only on change. */
        int version;

        /**
         * True only when the rig drives this frame, meaning age was nonzero and
         * PlayerAnimations.supported accepted the player; every reader of posed, palette, back or
         * hand data checks it first.
         */
        boolean custom;
        /**
         * The player being rig-posed, or null when vanilla drives; drawRig reports anchors to
         * AnchorTracker only when it is set.
         */
        AbstractClientPlayer posing;
        /**
         * One 12-float entry per Alex skeleton bone, always turned into a matrix through
         * Palette.toMatrix before use.
         */
        final float[][] palette = new float[Skeleton.ALEX.boneCount()][12];
        /**
         * Index 0 is the right hand and 1 the left, the same as handTransforms and heldItems.
         */
        final Quaternionf[] items = {new Quaternionf(), new Quaternionf()};
        final Vector3f[] itemOffsets = {new Vector3f(), new Vector3f()};
        /**
         * Rig-order parts, each holding x, y, z in pixels (blocks times 16) followed by xRot,
         * yRot, zRot in radians.
         */
        final float[][] posed = new float[6][6];
        /**
         * The upper torso's bone transform already converted into model space, as the other
         * matrices are.
         */
        final Matrix4f back = new Matrix4f();
        /**
         * Each arm's model-space matrix translated to that arm's pivot; translateToHand multiplies
         * it onto the PoseStack for held items.
         */
        final Matrix4f[] handTransforms = {new Matrix4f(), new Matrix4f()};
        /** Bend matrices, parallel to {@link RigBend#BONES}. */
        final Matrix4f[] bendMatrices;
        /**
         * Set only after poseCem has filled cemParts, root, heldItems and packRoot; those are read
         * only while this is true and custom is false.
         */
        boolean vanillaPosed;
        /**
         * Kept in external order (body, head, right arm, left arm, right leg, left leg), not rig
         * order, each as xRot, yRot, zRot, x, y, z, xScale, yScale, zScale.
         */
        final float[][] cemParts = new float[6][9];
        /**
         * Filled by PlayerAnimations.sampleVanilla and handed out through cemRoot.
         */
        final float[] root = new float[10];
        /**
         * Filled by sampleVanilla over these starting values and handed out through cemPackRoot.
         */
        final float[] packRoot = {0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F};
        /**
         * Per-hand held item values from sampleVanilla, 0 right and 1 left, handed out through
         * item.
         */
        final float[][] heldItems = new float[2][10];

        // Cape state for this frame.
        boolean capeLaid;
        boolean capeCrouching;
        boolean capeShifted;
        /**
         * Cleared only through capeLaid at extraction; the cape fields are left for CapeCloth,
         * which receives the whole shown frame.
         */
        final Matrix4f capeWorld = new Matrix4f();

        /**
         * Allocates one matrix per RigBend bone, so bendMatrices always has the same length as the
         * model's bendBones.
         */
        Frame() {
            bendMatrices = new Matrix4f[RigBend.BONES.length];
            for (int i = 0; i < bendMatrices.length; i++) {
                bendMatrices[i] = new Matrix4f();
            }
        }
    }

    /**
     * Frames handed out round-robin, so a frame filed at one extraction is
     * not overwritten by the next extractions before it is drawn.
     */
    static final class Pool {

        /**
         * Eight frames per player: the frame returned by one take comes back only after seven more
         * takes. For example, with next at 7, take returns frames[7] and next wraps to 0.
         */
        final Frame[] frames = new Frame[8];
        int next;

        /**
         * Never returns null, since an empty slot gets a new Frame the first time it is reached.
         */
        Frame take() {
            int i = next;
            next = (i + 1) % frames.length;
            if (frames[i] == null) {
                frames[i] = new Frame();
            }
            return frames[i];
        }

        /** The frame the last take gave while it is still stale, else {@code fallback}. */
        Frame pending(Frame fallback) {
            Frame last = frames[(next + frames.length - 1) % frames.length];
            return last != null && last.stale ? last : fallback;
        }
    }

    /** The skin surface. */
    private final RigSurface skin;
    /** The outer layer surface. */
    private final RigSurface outer;

    /** The six body parts from the player model. */
    private final ModelPart[] parts;

    /** Overlay layers paired 1:1 with {@link #parts}. */
    private final ModelPart[] layers;

    private final boolean[] layerShown = new boolean[6];

    /** Skeleton indices of head, upper torso, lower arms and legs. */
    private final int[] bones;

    /** Pivot per body part, in blocks. */
    private final float[][] pivots;

    /** The vanilla parts in body, head, right arm, left arm, right leg, left leg order. */
    private final ModelPart[] external;

    /** Vanilla part positions and rotations, noted by {@link #captureVanilla}. */
    private final float[][] vanilla = new float[6][6];

    /** Set once {@link #vanilla} holds a snapshot. */
    private boolean vanillaNoted;

    /** Reused external animation pose. */
    private final ExternalPose externalPose = new ExternalPose();

    /** Each external part's initial position. */
    private final float[][] defaults = new float[6][3];

    /** Rig space -> model space (1.501 up, Y and Z flipped, scaled by 16/15). */
    private final Matrix4f toModel = new Matrix4f().translation(0.0f, 1.501f, 0.0f)
        .scale(1.0666667f, -1.0666667f, -1.0666667f);
    /** Model space -> rig space. */
    private final Matrix4f fromModel = new Matrix4f(toModel).invert();

    // Working storage, reused so steady state allocates nothing.
    private final Matrix4f matrix = new Matrix4f();
    /**
     * Scratch matrix used only to turn the normalized quaternion into Euler angles.
     */
    private final Matrix4f rotationMatrix = new Matrix4f();
    /** Skeleton index of the upper torso, looked up on first use. */
    private int backBone = -1;
    private final Vector3f vector = new Vector3f();
    private final Vector3f angles = new Vector3f();
    private final Quaternionf rotation = new Quaternionf();

    /**
     * Passed to AnchorTracker.drawn along with each drawn rig frame.
     */
    private final boolean slimArms;

    /** Skeleton indices of the bend bones, parallel to RigBend.BONES. */
    private final int[] bendBones;

    /** The frame this model poses in {@link #setupAnim}. */
    private final Frame own = new Frame();

    /** The frame draws read. */
    private Frame shown = own;

    /** The frame and version the surfaces were last sampled at. */
    private Frame sampledFrame;
    /**
     * Compared with Frame.version so that a frame posed again triggers a re-sample even when it is
     * the same object.
     */
    private int sampledVersion;

    /**
     * The surfaces, part arrays and pivots are built in this order because pivots reads parts.
     * Pivots come from each part's current position divided by 16 to get blocks; for example, a
     * part at (-5, 2, 0) pixels gets the pivot (-0.3125, 0.125, 0).
     */
    public RigPlayerModel(ModelPart root, boolean slim) {
        super(root, slim);
        this.slimArms = slim;
        this.skin = new RigSurface(SkinnedMesh.ALEX, slim, false, 0.0f);
        this.outer = new RigSurface(SkinnedMesh.ALEX, slim, true, 0.0f);
        // parts and external hold the same six ModelParts in different orders (head first versus
        // body first), so indices are not interchangeable between them.
        this.parts = parts(this);
        // Hat on head, jacket on body, sleeves on arms, pants on legs.
        this.layers = new ModelPart[]{
            this.hat, this.jacket, this.rightSleeve, this.leftSleeve,
            this.rightPants, this.leftPants,
        };
        this.external = new ModelPart[]{this.body, this.head, this.rightArm, this.leftArm, this.rightLeg, this.leftLeg};
        for (int i = 0; i < this.external.length; i++) {
            // The initial pose gives the rest positions passed to sampleVanilla as defaults, in
            // external order.
            PartPose d = this.external[i].getInitialPose();
            this.defaults[i][0] = Game.x(d);
            this.defaults[i][1] = Game.y(d);
            this.defaults[i][2] = Game.z(d);
        }

        // Bone indices line up with parts, so bones[i] is the rig bone that drives parts[i].
        this.bones = new int[]{
            SkinnedMesh.ALEX.boneIndex("head"),
            SkinnedMesh.ALEX.boneIndex("torso_upper"),
            SkinnedMesh.ALEX.boneIndex("right_arm_lower_def"),
            SkinnedMesh.ALEX.boneIndex("left_arm_lower_def"),
            SkinnedMesh.ALEX.boneIndex("right_leg"),
            SkinnedMesh.ALEX.boneIndex("left_leg"),
        };

        this.pivots = new float[6][3];
        this.bendBones = new int[RigBend.BONES.length];
        for (int i = 0; i < this.bendBones.length; i++) {
            this.bendBones[i] = SkinnedMesh.ALEX.boneIndex(RigBend.BONES[i]);
        }
        // Iterates parts in rig order, so pivots[i] belongs to parts[i] and bones[i].
        for (int i = 0; i < 6; i++) {
            ModelPart part = parts[i];
            this.pivots[i] = new float[]{part.x / 16.0f, part.y / 16.0f, part.z / 16.0f};
        }
        // Slim arms move the arm pivots half a pixel outward and up.
        if (slim) {
            // 1/32 block is half a pixel: the right arm's pivot shifts by +1/32 in x and the left
            // arm's by -1/32, and both shift by -1/32 in y.
            this.pivots[2][0] += 1.0f / 32.0f;
            this.pivots[3][0] -= 1.0f / 32.0f;
            this.pivots[2][1] -= 1.0f / 32.0f;
            this.pivots[3][1] -= 1.0f / 32.0f;
        }
        RigRoots.register(root, this);
    }

    /**
     * The six body parts in rig order (head, body, right arm, left arm,
     * right leg, left leg).
     */
    static ModelPart[] parts(HumanoidModel<?> model) {
        // Works on any HumanoidModel, so follow can pose armor models in the same rig order as
        // this model.
        return new ModelPart[]{
            model.head, model.body, model.rightArm, model.leftArm,
            model.rightLeg, model.leftLeg,
        };
    }

    /** Puts one body part at a posed position and rotation. */
    static void place(ModelPart part, float[] posed) {
        // Reads the layout written by pose: position in pixels first, then the three rotations.
        part.setPos(posed[0], posed[1], posed[2]);
        part.xRot = posed[3];
        part.yRot = posed[4];
        part.zRot = posed[5];
    }

    /**
     * Files a frame from the player's pool under the extracted state. The
     * frame stays stale until it is posed.
     */
    public static void extracted(Object state, AbstractClientPlayer player) {
        // Each player has a pool, so recycling one player's frames never reaches another player's.
        // FRAMES holds states weakly, and an older state still filed under a recycled frame now
        // sees whatever that frame holds next.
        Pool pool = PlayerAnimations.frames(player);
        Frame frame = pool.take();
        FRAMES.put(state, frame);
        frame.player = player;
        // Marks the frame stale so frameOf hides it until pose has run on it.
        frame.stale = true;
        frame.capeLaid = false;
    }

    /** The frame filed under a state, posed or not, or null. */
    static Frame frameFor(Object state) {
        // Unlike frameOf, this returns stale frames as well.
        return FRAMES.get(state);
    }

    /** The player an extracted state stands for, or null. */
    public static AbstractClientPlayer playerOf(Object state) {
        Frame frame = FRAMES.get(state);
        return frame == null ? null : frame.player;
    }

    /** The frame filed under a state, or null if there is none or it is still stale. */
    static Frame frameOf(Object state) {
        // Only frames that have been posed since their last extraction are returned.
        Frame frame = FRAMES.get(state);
        return frame == null || frame.stale ? null : frame;
    }

    /**
     * Order matters: begin resets the parts, super writes vanilla's pose into them, pose reads
     * those parts and samples, and show overwrites them last. Reversing show and super would let
     * vanilla overwrite the rig pose. Only pose and show are guarded; a throw from super
     * propagates.
     */
    @Override
    public void setupAnim(AbstractClientPlayer player, float limbAngle, float limbDistance, float age, float headYaw, float headPitch) {
        begin();
        super.setupAnim(player, limbAngle, limbDistance, age, headYaw, headPitch);
        try {
            // A frame filed under an extracted state and not posed yet is posed instead of own.
            Frame frame = PlayerAnimations.pending(player, own);
            pose(frame, player, age, headYaw, headPitch);
            show(frame);
        } catch (Throwable t) {
            failed(t);
        }
    }

    /** Posing threw: be vanilla from here on and keep the game running. */
    private void failed(Throwable t) {
        // SafeMode.fail rethrows OutOfMemoryError and otherwise switches the mod off, so later
        // draws fall back to vanilla.
        SafeMode.fail("posing the player", t);
        // A torn frame must not leave anything reading posed pieces.
        this.shown = this.own;
        // Clearing both flags makes every gate (back, item, cemRoot, drawRig, translateToHand)
        // answer as vanilla.
        this.own.custom = false;
        this.own.vanillaPosed = false;
        RigBend.end();
    }

    /** Resets the body parts to their initial pose before posing. */
    private void begin() {
        // Clearing vanillaNoted means a snapshot from an earlier call is never reused;
        // captureVanilla must run again during this pose to set it.
        for (ModelPart part : this.parts) {
            part.resetPose();
        }
        this.vanillaNoted = false;
    }

    /** Poses this player into the frame without touching the parts. */
    private void pose(Frame frame, AbstractClientPlayer player, float age, float headYaw, float headPitch) {
        // Stale is cleared and the version bumped even when vanilla drives, so frameOf returns
        // this frame and drawRig re-samples once the rig drives again.
        frame.stale = false;
        frame.version++;
        frame.vanillaPosed = false;

        // Let the animations decide for this player; skipped when age is zero.
        if (age != 0.0f && ModConfig.on()) {
            // Time is in seconds at 20 ticks per second; for example, tickCount 100 with a partial
            // tick of 0.5 gives 5.025.
            float partial = Game.partialTick();
            PlayerAnimations.decide(player, (player.tickCount + partial) / 20.0, headYaw, headPitch);
        }

        // An age of exactly zero never lets the rig drive, whatever the player supports.
        frame.custom = age != 0.0f && PlayerAnimations.supported(player);
        frame.posing = frame.custom ? player : null;
        if (!frame.custom) {
            // Vanilla drives this frame: suspend the player's animations and,
            // on the CEM side, pose the vanilla parts here.
            if (age != 0.0f) {
                // Suspend and CEM posing both need a nonzero age; with age zero the frame stays
                // vanilla and cemParts are left untouched.
                PlayerAnimations.suspend(player);
                if (PlayerAnimations.cemSide()) {
                    poseCem(frame, player, headYaw, headPitch);
                }
            }
            return;
        }

        // restRoot runs before capture and sampling, so both see the rested root.
        PunchyMoves.restRoot(this);
        float partial = Game.partialTick();
        ExternalPose external = capture(player);
        // Fills the frame's palette, items and itemOffsets; the vanilla snapshot is passed only
        // when one was noted during this pose.
        PlayerAnimations.sample(player, (player.tickCount + partial) / 20.0,
            this.vanillaNoted ? this.vanilla : null, external,
            frame.palette, frame.items, frame.itemOffsets);

        // The upper torso's transform, read by back().
        if (this.backBone < 0) {
            // The index is looked up once and then cached; -1 means it has not been looked up yet.
            this.backBone = SkinnedMesh.ALEX.boneIndex("torso_upper");
        }
        // mul(fromModel) and then mulLocal(toModel) give toModel × bone × fromModel, the rig-space
        // bone transform re-expressed so that it acts on model-space points.
        Palette.toMatrix(frame.palette[this.backBone], frame.back)
            .mul(this.fromModel).mulLocal(this.toModel);
        Plan plan = PlayerAnimations.plan(player);
        // For each rig-order part, the bone's model-space matrix yields a pivot position and Euler
        // angles for place.
        for (int i = 0; i < 6; i++) {
            Palette.toMatrix(frame.palette[this.bones[i]], this.matrix).mul(this.fromModel).mulLocal(this.toModel);
            // Only the arm parts carry hands; i - 2 maps the right arm to slot 0 and the left arm
            // to slot 1.
            if (i == 2 || i == 3) {
                Matrix4f hand = frame.handTransforms[i - 2].set(this.matrix)
                    .translate(this.pivots[i][0], this.pivots[i][1], this.pivots[i][2]);
                Anchors.holdItem(hand, i == 3, frame.items[i - 2], frame.itemOffsets[i - 2]);
                // A held lantern hangs from the hand at the plan's pitch and roll.
                if (plan != null && (i == 2 ? plan.lanternRight : plan.lanternLeft)) {
                    LanternHang.hang(hand, i == 2,
                        (float) Math.toRadians(plan.lanternPitch),
                        (float) Math.toRadians(plan.lanternRoll));
                }
            }
            // Moving the part's pivot through the bone matrix gives its new position in blocks,
            // which is then scaled by 16 to pixels; for example, x = 0.3125 becomes 5.
            this.matrix.transformPosition(this.pivots[i][0], this.pivots[i][1], this.pivots[i][2], this.vector);
            // Normalizing the quaternion drops any scale left in the matrix, so the ZYX Euler
            // angles come from a pure rotation; they are stored as xRot, yRot, zRot.
            this.rotationMatrix.rotation(this.matrix.getUnnormalizedRotation(this.rotation).normalize())
                .getEulerAnglesZYX(this.angles);

            float[] posed = frame.posed[i];
            posed[0] = this.vector.x * 16.0f;
            posed[1] = this.vector.y * 16.0f;
            posed[2] = this.vector.z * 16.0f;
            posed[3] = this.angles.x;
            posed[4] = this.angles.y;
            posed[5] = this.angles.z;
        }

        // Each bend bone's transform from this player's palette, for RigBend.
        for (int i = 0; i < this.bendBones.length; i++) {
            // Uses the same conversion as the parts, so RigBend receives model-space matrices for
            // each bend bone.
            Palette.toMatrix(frame.palette[this.bendBones[i]], frame.bendMatrices[i]).mul(this.fromModel).mulLocal(this.toModel);
        }

    }

    /**
     * The CEM path: the vanilla parts are read into the frame, sampled over,
     * and read back again after Touch 'n Motion poses them.
     */
    private void poseCem(Frame frame, AbstractClientPlayer player, float headYaw, float headPitch) {
        float partial = Game.partialTick();
        boolean punchy = PunchyMoves.drives();
        // With PunchyMoves driving, the vanilla snapshot is refreshed from the current parts, but
        // only if one was already noted during this pose.
        if (punchy && this.vanillaNoted) {
            captureVanilla();
        }

        ExternalPose external = capture(player);
        // Takes the parts as vanilla left them as the starting values that sampleVanilla works
        // over.
        for (int i = 0; i < 6; i++) {
            ModelPart part = this.external[i];
            float[] v = frame.cemParts[i];
            v[0] = part.xRot;
            v[1] = part.yRot;
            v[2] = part.zRot;
            v[3] = part.x;
            v[4] = part.y;
            v[5] = part.z;
            v[6] = part.xScale;
            v[7] = part.yScale;
            v[8] = part.zScale;
        }

        // Time in seconds, computed the same way as in pose.
        double time = (player.tickCount + partial) / 20.0;
        PlayerAnimations.sampleVanilla(player, time, partial, headYaw, headPitch,
            this.vanillaNoted ? this.vanilla : null, this.defaults, external,
            frame.cemParts, frame.root, frame.heldItems, frame.packRoot, punchy);
        // From here on, cemParts, root, heldItems and packRoot hold this pose.
        frame.vanillaPosed = true;

        if (!punchy && TouchNMotion.present()) {
            // Writes the sampled values into the parts first, so TouchNMotion starts from them;
            // the part lookup lets it reach the overlay layers by id.
            applyCem(frame);
            // When this returns false, cemParts keep the sampled values, even though the parts
            // were already written.
            if (TouchNMotion.pose(player, this::part)) {
                // Take the parts as Touch 'n Motion left them.
                for (int i = 0; i < 6; i++) {
                    ModelPart part = this.external[i];
                    float[] v = frame.cemParts[i];
                    v[0] = part.xRot;
                    v[1] = part.yRot;
                    v[2] = part.zRot;
                    v[3] = part.x;
                    v[4] = part.y;
                    v[5] = part.z;
                    v[6] = part.xScale;
                    v[7] = part.yScale;
                    v[8] = part.zScale;
                }
            }
        }
    }

    /** The model part a part id names, or null. */
    private ModelPart part(String id) {
        // Ids cover the six body parts and their six overlay layers; any other id gives null.
        return switch (id) {
            case "head" -> this.head;
            case "body" -> this.body;
            case "right_arm" -> this.rightArm;
            case "left_arm" -> this.leftArm;
            case "right_leg" -> this.rightLeg;
            case "left_leg" -> this.leftLeg;
            case "hat" -> this.hat;
            case "jacket" -> this.jacket;
            case "right_sleeve" -> this.rightSleeve;
            case "left_sleeve" -> this.leftSleeve;
            case "right_pants" -> this.rightPants;
            case "left_pants" -> this.leftPants;
            default -> null;
        };
    }

    /** Reads the external animation pose into the reused {@link #externalPose}. */
    private ExternalPose capture(AbstractClientPlayer player) {
        // The same ExternalPose is refilled on every call, so a pose returned earlier is
        // overwritten by the next capture.
        ExternalCapture.read(player, this.external, this.vanillaNoted ? this.vanilla : null,
            this.externalPose);
        // With external animations off, only the vanilla part survives.
        if (!ModConfig.get().externalAnimations) {
            // vanillaOnly is applied after the read, so the read always runs and only its result
            // is trimmed.
            this.externalPose.vanillaOnly();
        }
        return this.externalPose;
    }

    /** Points everything that reads the live part fields at one frame. */
    private void show(Frame frame) {
        // shown is switched before any part is written, so applyPosed reads this frame.
        this.shown = frame;
        if (frame.custom) {
            applyPosed();
            // RigBend keeps the frame's arrays until the next begin or end.
            RigBend.begin(frame.posed, frame.bendMatrices, frame.palette);
        } else {
            // Ending the bend stops RigBend from applying a previous rig frame to a vanilla-posed
            // body.
            RigBend.end();
            if (frame.vanillaPosed) {
                applyCem(frame);
            }
        }
    }

    /** Writes a frame's CEM parts into the model and its layers. */
    private void applyCem(Frame frame) {
        // cemParts are in external order, so they are written into external; each overlay layer
        // then copies its base part so it follows it.
        for (int i = 0; i < 6; i++) {
            ModelPart part = this.external[i];
            float[] v = frame.cemParts[i];
            part.xRot = v[0];
            part.yRot = v[1];
            part.zRot = v[2];
            part.setPos(v[3], v[4], v[5]);
            part.xScale = v[6];
            part.yScale = v[7];
            part.zScale = v[8];
        }
        hat.copyFrom(this.head);
        jacket.copyFrom(this.body);
        rightSleeve.copyFrom(this.rightArm);
        leftSleeve.copyFrom(this.leftArm);
        rightPants.copyFrom(this.rightLeg);
        leftPants.copyFrom(this.leftLeg);
    }

    /** The shown frame's CEM root, or {@code null} unless vanilla posed it. */
    public float[] cemRoot() {
        // Exposed only for a vanilla frame posed on the CEM path; a rig frame or an unsampled
        // frame gives null.
        return this.shown.vanillaPosed && !this.shown.custom ? this.shown.root : null;
    }

    /** The shown frame's pack root, or {@code null} — same gate as {@link #cemRoot}. */
    public float[] cemPackRoot() {
        // Same gate as cemRoot.
        return this.shown.vanillaPosed && !this.shown.custom ? this.shown.packRoot : null;
    }

    /** The held item transform for one arm, or {@code null} — same gate as {@link #cemRoot}. */
    public float[] item(HumanoidArm arm) {
        // Any arm other than RIGHT reads slot 1.
        return this.shown.vanillaPosed && !this.shown.custom
            ? this.shown.heldItems[arm == HumanoidArm.RIGHT ? 0 : 1] : null;
    }

    /** Copies the shown frame's torso matrix into {@code out}; false when the rig does not drive. */
    public boolean back(Matrix4f out) {
        // Reads back only when the rig drives, since pose fills it only then.
        if (!this.shown.custom) {
            return false;
        }
        // Copies into out, so the caller never holds the frame's own matrix.
        out.set(this.shown.back);
        return true;
    }

    /** Whether the rig or the CEM side draws the face. */
    boolean drawsFace() {
        // The face counts as drawn by this mod on the CEM side even when the rig does not drive.
        return this.shown.custom || PlayerAnimations.cemSide();
    }

    /** Whether the drawn body is the rig. */
    boolean drawsRig() {
        // The body is the rig exactly when the shown frame is custom.
        return this.shown.custom;
    }

    /** Snapshots the external parts' current positions and rotations as vanilla's. */
    public void captureVanilla() {
        // Layout differs from cemParts: position first, then rotations, with no scale, still in
        // external order.
        for (int i = 0; i < 6; i++) {
            ModelPart part = this.external[i];
            float[] v = this.vanilla[i];
            v[0] = part.x;
            v[1] = part.y;
            v[2] = part.z;
            v[3] = part.xRot;
            v[4] = part.yRot;
            v[5] = part.zRot;
        }
        // Stays set until the next begin; pose, poseCem and capture all pass the snapshot only
        // while it is set.
        this.vanillaNoted = true;
    }

    /** Moves every part to the shown frame's pose. */
    private void applyPosed() {
        // Reads the shown frame, not a parameter, so show must set shown before calling it.
        for (int i = 0; i < 6; i++) {
            ModelPart part = this.parts[i];
            place(part, this.shown.posed[i]);
            // Keep each overlay layer riding on its (now rig-posed) base
            // bone.
            this.layers[i].copyFrom(part);
        }
    }

    /**
     * Draws the rig for the shown frame. Returns false without drawing when
     * the rig does not drive, so the caller can fall back to vanilla.
     */
    public boolean drawRig(PoseStack poseStack, VertexConsumer buffer,
                           int packedLight, int overlay, int color) {
        // The frame is captured once, so every step below works on the same frame.
        Frame frame = this.shown;
        if (!frame.custom) {
            return false;
        }
        // Writes the shown pose into the parts again right before drawing, so AlexRenderer reads
        // this frame's transforms.
        applyPosed();
        // posing is non-null exactly when the frame is custom, as set in pose.
        if (frame.posing != null) {
            AnchorTracker.drawn(frame.posing, poseStack.last().pose(),
                frame.palette, frame.items,
                frame.itemOffsets, this.slimArms);
        }
        // Re-sample the surfaces only when the frame or its version changed.
        if (this.sampledFrame != frame || this.sampledVersion != frame.version) {
            this.skin.sample(frame.palette);
            this.outer.sample(frame.palette);
            this.sampledFrame = frame;
            this.sampledVersion = frame.version;
        }
        // The skin surface is drawn against the base parts and the outer surface against their
        // overlay layers.
        AlexRenderer.draw(SkinnedMesh.ALEX, this.skin, this.parts, poseStack, buffer, packedLight, overlay, color);
        AlexRenderer.draw(SkinnedMesh.ALEX, this.outer, this.layers, poseStack, buffer, packedLight, overlay, color);
        return true;
    }

    /** Draws the cape cloth, or vanilla's cloak when the cloth does not draw. */
    @Override
    public void renderCloak(PoseStack poseStack, VertexConsumer buffer,
                            int packedLight, int overlay) {
        // CapeCloth gets the whole shown frame and reports whether it drew; vanilla's cloak draws
        // otherwise.
        if (!CapeCloth.drawCloak(this.shown, poseStack, buffer, packedLight, overlay)) {
            super.renderCloak(poseStack, buffer, packedLight, overlay);
        }
    }

    /** Draws the rig, with vanilla's body as a fallback. */
    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int packedLight, int overlay, int color) {
        // Vanilla's body draws whenever the rig did not draw, including when the mod has turned
        // itself off.
        if (!drawnRig(poseStack, buffer, packedLight, overlay, color)) {
            super.renderToBuffer(poseStack, buffer, packedLight, overlay, color);
        }
    }

    /** Contained form of {@link #drawRig}: a throw drops this one to vanilla. */
    private boolean drawnRig(PoseStack poseStack, VertexConsumer buffer, int packedLight, int overlay, int color) {
        try {
            // Once SafeMode is off, the && short-circuits, so drawRig is never called again.
            return !SafeMode.off() && drawRig(poseStack, buffer, packedLight, overlay, color);
        } catch (Throwable t) {
            SafeMode.fail("drawing the rig", t);
            return false;
        }
    }

    /** Moves the PoseStack into the hand of the shown frame, for held items. */
    public void translateToHand(HumanoidArm arm, PoseStack poseStack) {
        // Always follows the shown frame, the one the last draw used.
        translateToHand(this.shown, arm, poseStack);
    }

    private void translateToHand(Frame frame, HumanoidArm arm, PoseStack poseStack) {
        if (frame.custom) {
            // A rig frame uses the pivot-anchored hand matrix from pose; a vanilla frame uses the
            // live arm part.
            Game.multiply(poseStack, frame.handTransforms[arm == HumanoidArm.RIGHT ? 0 : 1]);
        } else {
            (arm == HumanoidArm.RIGHT ? this.rightArm : this.leftArm).translateAndRotate(poseStack);
        }
    }

    @Override
    public void copyPropertiesTo(HumanoidModel<AbstractClientPlayer> model) {
        // super copies vanilla's properties first, then lend sets the rig palette, so the palette
        // step comes last.
        super.copyPropertiesTo(model);
        lend(model);
    }

    /** Hands a rig armor model the shown palette, or null when the rig does not drive. */
    private void lend(HumanoidModel<?> model) {
        // Only RigArmorModel takes a palette; a null palette sends it back to vanilla's parts.
        if (model instanceof RigArmorModel rigged) {
            rigged.follow(this.shown.custom ? this.shown.palette : null);
        }
    }

    /** Poses a model's parts from the frame filed under a state. */
    public static void follow(HumanoidModel<?> model, Object state) {
        // showParts runs for any non-null state, before and regardless of whether a posed frame
        // exists.
        if (model instanceof RigArmorModel rigged && state != null) {
            rigged.showParts(state);
        }

        // A stale or missing frame takes the else branch, which ends the bend and clears any
        // palette.
        Frame frame = frameOf(state);
        if (frame != null && frame.custom) {
            // parts(model) gives rig order, matching frame.posed.
            ModelPart[] parts = parts(model);
            for (int i = 0; i < 6; i++) {
                place(parts[i], frame.posed[i]);
            }
            if (model instanceof RigArmorModel rigged) {
                rigged.follow(frame.palette);
            }
            // Starts the bend with this frame's data, replacing whatever frame began it before.
            RigBend.begin(frame.posed, frame.bendMatrices, frame.palette);
        } else {
            RigBend.end();
            if (model instanceof RigArmorModel rigged) {
                rigged.follow(null);
            }
            // Restore a CEM pose into the model's parts.
            if (frame != null && frame.vanillaPosed) {
                // cemParts are in external order, so the model's parts are listed body first here,
                // unlike parts(model).
                ModelPart[] parts = {model.body, model.head, model.rightArm,
                    model.leftArm, model.rightLeg, model.leftLeg};
                for (int i = 0; i < 6; i++) {
                    float[] v = frame.cemParts[i];
                    ModelPart p = parts[i];
                    p.xRot = v[0];
                    p.yRot = v[1];
                    p.zRot = v[2];
                    p.setPos(v[3], v[4], v[5]);
                    p.xScale = v[6];
                    p.yScale = v[7];
                    p.zScale = v[8];
                }
            }
        }
    }
}
