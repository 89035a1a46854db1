/*
 * Simulates a cloth cape for client players and draws it as a thick, two-sided strip. layer()
 * records the player, the cape layer's pose and the crouch state. drawCloak() takes that record,
 * rebuilds the chest transform and calls draw(). draw() keeps one Sim per player, builds a
 * collision field from the posed body, and advances the CapeSim from the player's measured motion.
 * It then smooths the simulated spine and emits quads. The static scratch matrices and the
 * layerPlayer hand-off are shared by every call, so calls must run one at a time and layer() must
 * come before each drawCloak().
 */
package com.seldania.spapacks.client;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.seldania.spapacks.animation.PartRetarget;
import com.seldania.spapacks.platform.Game;
import com.seldania.spapacks.platform.Platform;
import com.seldania.spapacks.platform.Vertices;
import com.seldania.spapacks.rig.BackField;
import com.seldania.spapacks.rig.CapeSim;
import com.seldania.spapacks.rig.RigSurface;
import com.seldania.spapacks.rig.RigidPalette;
import com.seldania.spapacks.rig.SkinnedMesh;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class CapeCloth {

    private static final float BACK = 2;                   // from the chest to the cape, in model pixels
    private static final float SKIN = 0.25F;               // the player's outer layer
    private static final float CLEAR = 0.1F;               // what we keep between the cloth and a surface
    /**
     * Offsets applied to the anchor; draw() adds shift[2] to the skin depth when placing the cape
     * off the back.
     */
    private static final float[] SHIFT = {0, -0.85F, 1.1F};
    private static final float[] NO_SHIFT = {0, 0, 0};
    /**
     * With the default 16 segments this gives 16 * 4 + 1 = 65 drawn rows, the extra row being the
     * pinned bottom point.
     */
    private static final int DRAWN_ROWS = 4;               // smoothed rows drawn for each simulated segment
    /**
     * Compared against the gap in ticks between player.tickCount-based times in advance(); a gap
     * over 10 rehangs the cape.
     */
    private static final int FORGET = 10;                  // ticks without a step before the cape is hung afresh
    /**
     * Scaled by dt / 0.05, so at one tick per step a vertical move of 0.5 blocks passes 0.1 on to
     * the cloth, and one of 0.3 passes nothing.
     */
    private static final double CARRIED = 0.4;             // vertical blocks per tick taken out of the cloth's motion
    /**
     * Used as the time constant of an exponential ease: at dt = 0.05 s, each step closes 1 -
     * exp(-0.05 / 0.06) ≈ 0.57 of the gap to the new measurement.
     */
    private static final double FOLLOW = 0.06;             // seconds for the measured velocity and turn to settle in
    private static final float POSE_FELT = 1f;
    /**
     * Passed to CapeSim.bodyReach only for vanilla-posed frames; custom frames pass 0.
     */
    private static final float BODY_REACH_CEM = 0.4f;
    /**
     * Passed to CapeSim.bodyHold only for vanilla-posed frames; custom frames pass 0.
     */
    private static final float BODY_HOLD_CEM = 0.2f;
    private static final Vector3f DOWN = new Vector3f(0, 1, 0);
    /**
     * Compared squared (32 * 32 = 1024) against the chest's squared distance from the camera, so
     * no square root is taken.
     */
    private static final double TRACE_RANGE = 32;          // beyond this distance the body is not collided against
    // scratch for the per-frame matrix work, so nothing here allocates
    private static final Matrix4f WORLD = new Matrix4f();
    /**
     * WORLD holds the chest pose built in drawCloak(), and CHEST holds a copy of it scaled to
     * blocks. UNDO, INVERSE, POSE, CHANGE, THEN and BLEND are overwritten each call, so a result
     * must be used before the next call reuses its buffer.
     */
    private static final Matrix4f UNDO = new Matrix4f();
    private static final Matrix4f CHEST = new Matrix4f();
    private static final Matrix4f INVERSE = new Matrix4f();
    private static final Matrix4f CHANGE = new Matrix4f();
    private static final Matrix4f THEN = new Matrix4f();
    private static final Matrix4f POSE = new Matrix4f();
    private static final Matrix4f BLEND = new Matrix4f();
    private static final Vector3f GRAVITY = new Vector3f();
    // yield to a mod that already simulates capes
    private static final boolean YIELD = Platform.isModLoaded("waveycapes");
    /**
     * Volatile because settings() may swap it while drawing reads it; draw() reads it once into a
     * local so a frame uses one consistent set.
     */
    private static volatile Settings settings = Settings.DEFAULT;
    /**
     * Weak keys let a player's Sim be dropped once nothing else holds the player, so no removal
     * step is needed when players leave.
     */
    private static final Map<AbstractClientPlayer, Sim> SIMS = new WeakHashMap<>();

    /**
     * Per-player simulation state plus buffers sized from its settings. Every array is allocated
     * once here, so the per-frame path writes into them without allocating.
     */
    private static final class Sim {
        /**
         * Kept to detect a settings change: draw() compares it by identity and builds a fresh Sim
         * when it differs.
         */
        final Settings settings;
        final CapeSim cape;
        final BackField field = new BackField();
        final RigSurface body = new RigSurface(SkinnedMesh.ALEX, false, true, 0);
        /**
         * Extra thickness per body part, in the part order of LIES_ON; field() writes it each
         * frame.
         */
        final float[] grow = new float[6];
        final Matrix4f toChest = new Matrix4f();
        /**
         * Time in ticks, including the partial tick, of the last step. The
         * lastX/lastY/lastZ/lastYaw/onGround fields below are the player's state at that same
         * moment.
         */
        double time;
        double lastX, lastY;
        boolean onGround;
        /**
         * Hip drop applied to lastPose at the last step, so only the change since then is added.
         */
        float lastDrop;
        double lastZ;
        float lastYaw;
        final Matrix4f lastPose = new Matrix4f();   // chest in entity space the last time the cape stepped
        double speedX, speedY, speedZ;              // smoothed velocity in blocks per second
        float turn;                                 // smoothed turn in degrees per second
        final float[] anchor = new float[3];
        final float[] points;      // simulated spine in model pixels
        final float[] grid;        // left and right edge vertices along the smoothed spine
        final float[] outer, inner, normals;
        final float[] drawn;       // smoothed spine

        /**
         * Sizes follow from the segment count. points holds segments + 1 spine points of xyz.
         * drawn holds segments * DRAWN_ROWS + 1 rows, and grid, outer, inner and normals hold two
         * vertices (left and right) per row. With 16 segments that is 51, 195 and 390 floats.
         */
        Sim(Settings settings) {
            this.settings = settings;
            cape = new CapeSim(settings.cape());
            points = new float[(settings.cape().segments() + 1) * 3];
            int rows = settings.cape().segments() * DRAWN_ROWS + 1;
            drawn = new float[rows * 3];
            grid = new float[rows * 2 * 3];
            outer = new float[rows * 2 * 3];
            inner = new float[outer.length];
            normals = new float[outer.length];
        }
    }

    /**
     * Cape simulation parameters plus the cloth thickness in model pixels, gravity, the factor
     * applied to gravity and to air in water, and whether the body is collided against.
     */
    public record Settings(CapeSim.Params cape, float thickness, float gravity, float waterGravity,
                           float waterAir, boolean collide) {
        public static final Settings DEFAULT = new Settings(
                new CapeSim.Params(10, 16, 16, 1.0f, 2.2f, 6, 20, 95, 6, 0, 1.0f, 0.06f, 6),
                1, 24, 0.3f, 4, true);

        // values that are missing, not numbers or not finite fall back to the default
        public static Settings of(JsonObject json) {
            Settings d = DEFAULT;
            CapeSim.Params p = d.cape();
            CapeSim.Params params = new CapeSim.Params(
                    number(json, "width", p.width()), number(json, "height", p.height()),
                    Math.round(number(json, "segments", p.segments())), number(json, "drag", p.drag()),
                    number(json, "lift", p.lift()), Math.round(number(json, "iterations", p.iterations())),
                    number(json, "max_bend", p.maxBend()), number(json, "max_lift", p.maxLift()),
                    number(json, "sway", p.sway()), number(json, "damping", p.damping()),
                    number(json, "stiffness", p.stiffness()), number(json, "smoothing", p.smoothing()),
                    // read as a rate per second, stored as a count per tick
                    Math.round(number(json, "steps_per_second", p.substeps() / CapeSim.TICK) * CapeSim.TICK));
            return new Settings(params,
                    Math.max(0, number(json, "thickness", d.thickness())),
                    number(json, "gravity", d.gravity()),
                    Math.max(0, number(json, "water_gravity", d.waterGravity())),
                    Math.max(0, number(json, "water_drag", d.waterAir())),
                    bool(json, "collide", d.collide()));
        }

        private static float number(JsonObject json, String key, float fallback) {
            JsonElement e = json.get(key);
            // A string such as "3" is not a number primitive and falls back; so do arrays, objects
            // and JSON null.
            if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) return fallback;
            float f = e.getAsFloat();
            // A value too large for a float, such as 1e40, reads as infinity and so falls back as
            // well.
            return Float.isFinite(f) ? f : fallback;
        }

        private static boolean bool(JsonObject json, String key, boolean fallback) {
            JsonElement e = json.get(key);
            // Only a real JSON boolean counts; the string "true" or a number falls back.
            return e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isBoolean()
                    ? fallback : e.getAsBoolean();
        }
    }

    private CapeCloth() {
    }

    /** Replaces the cape settings; null restores the defaults. */
    static void settings(Settings next) {
        // Live Sims keep their old settings object, so each one is rebuilt by draw() on its
        // player's next frame.
        settings = next == null ? Settings.DEFAULT : next;
    }

    private static boolean on() {
        ModConfig config = ModConfig.get();
        // All three must hold: no yielding mod, the mod switched on, and cape physics enabled in
        // the config.
        return !YIELD && ModConfig.on() && config.capePhysics;
    }

    /**
     * Returns the given thickness when the slot holds any item and 0 when it is empty; the item's
     * kind is not looked at.
     */
    private static float armor(AbstractClientPlayer player, EquipmentSlot slot, float thickness) {
        return player.getItemBySlot(slot).isEmpty() ? 0 : thickness;
    }

    static boolean owns(ModelPart part) {
        return false;
    }

    // captured from the cape layer before the cloak is drawn
    private static final Matrix4f LAYER_POSE = new Matrix4f();
    private static boolean layerCrouching;

    /**
     * Must run before drawCloak() for the same player: it stores the player, a copy of the current
     * pose and the crouch state for drawCloak() to take.
     */
    public static void layer(AbstractClientPlayer player, PoseStack matrices) {
        layerPlayer = player;
        LAYER_POSE.set(matrices.last().pose());
        layerCrouching = player.isCrouching();
    }

    static boolean drawCloak(RigPlayerModel.Frame frame, PoseStack matrices, VertexConsumer vertices, int light, int overlay) {
        // The stored player is cleared at once, so a later drawCloak() without a fresh layer()
        // call does nothing and returns false.
        AbstractClientPlayer player = layerPlayer;
        layerPlayer = null;
        // Returns false to leave drawing to the caller when physics is off, nothing was recorded,
        // or the frame is neither custom- nor vanilla-posed.
        if (!on() || player == null || !posed(frame)) return false;
        Matrix4f world = chest(WORLD.set(LAYER_POSE), layerCrouching);
        // undo = inverse(current pose) * world, so multiplying it onto the stack makes the stack's
        // pose equal to the recorded chest pose, whatever the model has pushed since layer().
        Matrix4f undo = UNDO.set(matrices.last().pose()).invert().mul(world);
        matrices.pushPose();
        try {
            Game.multiply(matrices, undo);
            // NO_SHIFT leaves the anchor's x and y at 0 and adds nothing to the skin depth; -1 is
            // passed as the colour.
            draw(player, frame, NO_SHIFT, Game.unturnView(world), matrices, vertices, light, overlay, -1);
        } finally {
            // Popped in finally so the stack stays balanced even if drawing throws.
            matrices.popPose();
        }
        return true;
    }

    private static boolean posed(RigPlayerModel.Frame frame) {
        return frame.custom || frame.vanillaPosed;
    }

    private static Matrix4f chest(Matrix4f back, boolean crouching) {
        // When crouching, the back frame is moved 0.2 along y and tilted 0.5 radians about x
        // before the cape is anchored; otherwise it is returned unchanged. Either way the passed
        // matrix itself is modified.
        return crouching
                ? back.translate(0, 0.2f, 0).rotateX(0.5F)
                : back;
    }

    private static void draw(AbstractClientPlayer player, RigPlayerModel.Frame frame, float[] shift, Matrix4f world, PoseStack matrices, VertexConsumer vertices, int light, int overlay, int color) {
        Settings s = settings;
        Sim sim = SIMS.get(player);
        // A missing Sim or one built for older settings is replaced, which also hangs the cape
        // afresh, since a new CapeSim starts unplaced.
        if (sim == null || sim.settings != s) {
            sim = new Sim(s);
            SIMS.put(player, sim);
        }
        // the cape hangs off the back, pushed out further by a worn chestplate
        sim.anchor[0] = shift[0];
        sim.anchor[1] = shift[1];
        // Example with the default thickness of 1 and no shift: 2 + 0.5 + 0.1 + max(0.25, 0) =
        // 2.85 pixels bare-chested, and 2 + 0.5 + 0.1 + 1 = 3.6 with any chest item.
        sim.anchor[2] = BACK + s.thickness() / 2 + CLEAR
                + Math.max(SKIN + shift[2], armor(player, EquipmentSlot.CHEST, PLATE));

        // The world matrix works in model pixels; scaling by 1/16 gives blocks, so its translation
        // is the chest's offset from the camera in blocks.
        Matrix4f chest = CHEST.set(world).scale(1 / 16f);
        boolean world3d = inWorld(player, chest);
        // only collide with the body near the camera, or when it is not drawn in the world
        boolean near = chest.m30() * chest.m30() + chest.m31() * chest.m31() + chest.m32() * chest.m32() < TRACE_RANGE * TRACE_RANGE;
        // The field is built only when collision is enabled. field() may also push anchor[2]
        // further out, so it runs before the cape is stepped from the anchor.
        BackField body = s.collide() && (near || !world3d) ? field(sim, player, frame) : null;
        // during the shadow pass or outside the world the cape is not stepped; it is only hung if never placed
        if (!ShadowPass.now() && world3d) {
            sim.cape.bodyHold(frame.custom ? 0 : BODY_HOLD_CEM);
            sim.cape.bodyReach(frame.custom ? 0 : BODY_REACH_CEM);
            advance(sim, player, chest, body);
        } else if (!sim.cape.placed()) {
            sim.cape.hang(sim.anchor, DOWN);
        }
        // Writes the cape's current spine into sim.points, starting at the anchor.
        sim.cape.shown(POSE_FELT, sim.anchor, sim.points);
        if (body != null) {
            // The spine is laid against the body every frame, but keep() stores the result back
            // into the simulation only on frames that stepped.
            sim.cape.lay(sim.points, body);
            if (!ShadowPass.now() && world3d) sim.cape.keep(sim.points);
        }

        matrices.pushPose();
        try {
            // Simulated points are in model pixels; the 1/16 scale lets emit() write them
            // directly.
            matrices.scale(1 / 16f, 1 / 16f, 1 / 16f);
            emit(sim, matrices.last(), vertices, light, overlay, color);
        } finally {
            matrices.popPose();
        }
    }

    // Whether the chest sits near the player's place in the world, i.e. the player is drawn in the world
    // rather than on a screen.
    private static boolean inWorld(AbstractClientPlayer player, Matrix4f chest) {
        Vec3 camera = Game.cameraPosition(Minecraft.getInstance());
        float pt = Game.partialTick();
        double dx = chest.m30() - (Mth.lerp(pt, player.xo, player.getX()) - camera.x);
        double dy = chest.m31() - (Mth.lerp(pt, player.yo, player.getY()) - camera.y);
        double dz = chest.m32() - (Mth.lerp(pt, player.zo, player.getZ()) - camera.z);
        // The allowed distance grows with the player's height: for a 1.8-block player, 3 + 3.6 =
        // 6.6 blocks between the chest and the interpolated player position.
        double reach = 3 + player.getBbHeight() * 2;
        return dx * dx + dy * dy + dz * dz < reach * reach;
    }

    // the player's model transform relative to the camera
    private static Matrix4f entity(Matrix4f out, double x, double y, double z, float yaw) {
        // Translates to the camera-relative position, turns by 180 - yaw about y, flips x and y,
        // scales by 0.9375 and lowers by 1.501. Inverting it and multiplying by the chest gives
        // the chest in the player's own space, independent of where the player stands.
        return out.translation((float) x, (float) y, (float) z)
                .rotateY((float) Math.toRadians(180 - yaw))
                .scale(-1, -1, 1)
                .scale(0.9375f)
                .translate(0, -1.501f, 0);
    }

    private static void advance(Sim sim, AbstractClientPlayer player, Matrix4f chest, BackField body) {
        Settings s = sim.settings;
        float partial = Game.partialTick();
        double time = player.tickCount + partial;
        double x = Mth.lerp(partial, player.xo, player.getX());
        double y = Mth.lerp(partial, player.yo, player.getY());
        double z = Mth.lerp(partial, player.zo, player.getZ());
        // rotLerp interpolates the body yaw along the shorter way round, so crossing ±180 does not
        // spin the cape.
        float yaw = Mth.rotLerp(partial, player.yBodyRotO, player.yBodyRot);

        // gravity in chest space, weakened under water
        boolean water = player.isInWater();
        // Transforming world down by the inverse chest matrix expresses gravity in chest space.
        // With the defaults, 24 on land becomes 24 * 0.3 = 7.2 in water.
        Vector3f gravity = INVERSE.set(chest).invert()
                .transformDirection(0, -s.gravity() * (water ? s.waterGravity() : 1), 0, GRAVITY);

        // time < sim.time - 1 catches time running backwards by more than a tick, for example a
        // reset tickCount. A gap over FORGET ticks means the cape was not seen for a while; both
        // restart from a hanging cape.
        if (!sim.cape.placed() || time < sim.time - 1 || time - sim.time > FORGET) {
            // first sight, or not stepped for too long: hang the cape and start measuring from here
            sim.cape.hang(sim.anchor, gravity);
            // The velocity is seeded from the last tick's movement, in blocks per second (one tick
            // = 0.05 s), while the vertical speed and the turn start at 0.
            sim.speedX = (player.getX() - player.xo) / CapeSim.TICK;
            sim.speedY = 0;
            sim.speedZ = (player.getZ() - player.zo) / CapeSim.TICK;
            sim.turn = 0;
            Vec3 camera = Game.cameraPosition(Minecraft.getInstance());
            // lastPose becomes the chest in entity space now, so the first real step sees only
            // motion made after this.
            entity(sim.lastPose, x - camera.x, y - camera.y, z - camera.z, yaw).invert().mul(chest);
            sim.lastDrop = PlayerAnimations.hipDrop(player);
        } else if (time > sim.time) {
            // Ticks converted to seconds: a frame that lands exactly one tick later gives dt =
            // 0.05.
            float dt = (float) ((time - sim.time) * CapeSim.TICK);
            // vertical movement is only passed on beyond what the body carries; standing on the ground it is ignored
            double dy = y - sim.lastY;
            // On the ground at both ends of the step, the limit is infinite, so clamp returns dy
            // and all vertical motion is removed.
            double carried = player.onGround() && sim.onGround
                    ? Double.POSITIVE_INFINITY : CARRIED * dt / CapeSim.TICK;
            dy -= Mth.clamp(dy, -carried, carried);
            double ease = 1 - Math.exp(-dt / FOLLOW);
            sim.speedX += ((x - sim.lastX) / dt - sim.speedX) * ease;
            sim.speedY += (dy / dt - sim.speedY) * ease;
            sim.speedZ += ((z - sim.lastZ) / dt - sim.speedZ) * ease;
            // wrapDegrees keeps the turn within ±180, so going from 179 to -179 counts as +2
            // degrees, not -358.
            sim.turn += (float) ((Mth.wrapDegrees(yaw - sim.lastYaw) / dt - sim.turn) * ease);

            // chest in the entity now
            Vec3 camera = Game.cameraPosition(Minecraft.getInstance());
            Matrix4f pose = entity(POSE, x - camera.x, y - camera.y, z - camera.z, yaw).invert().mul(chest);
            // Only the yaw part of the entity transform is used, with no translation, so now
            // places the chest relative to the player's position.
            Matrix4f now = entity(CHANGE, 0, 0, 0, yaw).mul(pose);

            // the hip drop moves the chest as well
            float drop = PlayerAnimations.hipDrop(player);
            // Divided by 0.9375 because lastPose lives inside the entity transform's 0.9375 scale;
            // the move is applied in the outer frame via translateLocal.
            sim.lastPose.translateLocal(0, -(drop - sim.lastDrop) / 0.9375f, 0);
            sim.lastDrop = drop;
            // where the chest was one step back, moved back by the measured velocity and turn
            Matrix4f then = entity(THEN, -sim.speedX * dt, -sim.speedY * dt, -sim.speedZ * dt,
                            yaw - sim.turn * dt).mul(CapeSim.blend(pose, sim.lastPose, 1, BLEND));
            // In water the water drag value is passed where 1 is passed on land.
            sim.cape.step(now.invert().mul(then), dt, sim.anchor, gravity, water ? s.waterAir() : 1, body);
            // Recorded after step() so the next step compares against this frame's chest pose, not
            // the blended one.
            sim.lastPose.set(pose);
        } else {
            // times not past the last step keep the previous state and simulate nothing this frame
            return;
        }

        // Only reached after a rehang or a step, so sim.time always names the last moment the cape
        // was actually moved.
        sim.time = time;
        sim.lastX = x;
        sim.lastY = y;
        sim.onGround = player.onGround();
        sim.lastZ = z;
        sim.lastYaw = yaw;
    }

    /**
     * Builds the body the cape collides with: extra thickness per part from worn items, the posed
     * mesh sampled into the Sim's RigSurface, then a BackField in chest space. It also pushes the
     * anchor out of the body.
     */
    private static BackField field(Sim sim, AbstractClientPlayer player, RigPlayerModel.Frame frame) {
        float chestplate = armor(player, EquipmentSlot.CHEST, PLATE);
        float leggings = armor(player, EquipmentSlot.LEGS, LEGGINGS);
        float legs = Math.max(leggings, armor(player, EquipmentSlot.FEET, 1));
        float[] grow = sim.grow;
        grow[0] = 0;
        // The chest part grows by the larger of a chest item (1) and leggings (0.5); the legs grow
        // by the larger of leggings (0.5) and boots (1). Example: leggings alone give 0.5 to both
        // the chest and the legs.
        grow[1] = Math.max(chestplate, leggings);
        grow[2] = 0;
        grow[3] = 0;
        grow[4] = legs;
        grow[5] = legs;
        // Parts the cape may not rest on get NaN, which the field receives in place of a
        // thickness.
        for (int i = 0; i < grow.length; i++) if (!LIES_ON[i]) grow[i] = Float.NaN;
        // Vanilla-posed frames are first posed rigidly from their CEM parts into frame.palette;
        // custom frames use their palette as given.
        if (!frame.custom) RIGID.pose(frame.cemParts, PartRetarget.PIVOT, frame.palette, frame.back);
        sim.body.sample(frame.palette);
        BackField field = sim.field;
        field.clear();
        // keep half the cloth's thickness plus the clearance off the body
        field.margin(sim.settings.thickness() / 2 + CLEAR);
        field.add(SkinnedMesh.ALEX, sim.body, BackField.toChest(frame.back, sim.toChest), grow, EVERYWHERE);
        // never let the anchor sit inside the body
        float least = field.least(sim.anchor[0], sim.anchor[1] + 1, sim.anchor[1] + 1, sim.settings.cape().width() / 2);
        // NaN means least() found nothing to push against, and the anchor then keeps its value.
        // Otherwise the anchor only ever moves outward, never inward.
        if (!Float.isNaN(least) && sim.anchor[2] < least) sim.anchor[2] = least;
        if (!frame.custom) {
            // Only for vanilla-posed frames, spanning the cape's half-width from the anchor down
            // its height.
            field.bridge(sim.anchor[0], sim.settings.cape().width() / 2, sim.anchor[1], sim.anchor[2],
                    sim.settings.cape().height(), BRIDGE);
        }
        return field;
    }

    private static final float PLATE = 1;
    private static final float LEGGINGS = 0.5f;
    private static final float BRIDGE = 0.08f;
    // the parts the cape may rest against
    private static final boolean[] LIES_ON = {
            false, true, false, false, // head, chest, armL, armR
            true, true                 // legL, legR
    };
    // no limit for any part
    private static final float[] EVERYWHERE = {
            -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE,
            -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE
    };

    // rigid pose shared by every vanilla-posed player
    private static final RigidPalette RIGID = new RigidPalette(SkinnedMesh.ALEX);

    // the player from the cape layer, handed from layer() to drawCloak()
    private static AbstractClientPlayer layerPlayer;

    /**
     * Turns the spine into geometry. The curve is smoothed into rows, each row is widened across
     * the cape into left and right vertices, and each vertex is pushed half the thickness out and
     * in along a per-row normal. Outer and inner faces are emitted, then the side, top and bottom
     * strips.
     */
    private static void emit(Sim sim, PoseStack.Pose pose, VertexConsumer vertices, int light, int overlay, int color) {
        CapeSim.Params p = sim.cape.params();
        int rows = p.segments() * DRAWN_ROWS + 1;
        // the cloth is drawn along a Catmull-Rom curve through the simulated points
        float[] points = sim.drawn;
        float[] outer = sim.outer;
        float[] inner = sim.inner;
        float[] normals = sim.normals;

        curve(sim.points, p.segments() + 1, points);
        // Every row is widened along the same across vector, so the cape twists only as a whole.
        Vector3f across = sim.cape.across();
        float half = sim.settings.thickness() / 2;
        float w = p.width() / 2;

        float[] grid = sim.grid;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < 2; c++) {
                // Row r stores its left vertex at index r*2 and its right at r*2 + 1, three floats
                // each, so a row spans six floats starting at r*6.
                int g = (r * 2 + c) * 3;
                int k = r * 3;
                float side = c == 0 ? -w : w;
                grid[g] = points[k] + across.x * side;
                grid[g + 1] = points[k + 1] + across.y * side;
                grid[g + 2] = points[k + 2] + across.z * side;
            }
        }

        for (int r = 0; r < rows; r++) {
            int l = r * 6;
            // Neighbour rows are clamped at both ends, so the first and last rows take a one-sided
            // difference, still halved.
            int up = Math.max(0, r - 1) * 6;
            int dn = Math.min(rows - 1, r + 1) * 6;
            float ax = grid[l + 3] - grid[l], ay = grid[l + 4] - grid[l + 1], az = grid[l + 5] - grid[l + 2];
            float bx = (grid[dn] + grid[dn + 3] - grid[up] - grid[up + 3]) / 2;
            float by = (grid[dn + 1] + grid[dn + 4] - grid[up + 1] - grid[up + 4]) / 2;
            float bz = (grid[dn + 2] + grid[dn + 5] - grid[up + 2] - grid[up + 5]) / 2;
            // surface normal is (across the row) x (down the cloth); the inner shell faces back
            float nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
            float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            // A collapsed row or spine leaves no usable cross product; +z is then used rather than
            // dividing by a near-zero length.
            if (len < 1e-6f) {
                nx = 0;
                ny = 0;
                nz = 1;
            } else {
                nx /= len;
                ny /= len;
                nz /= len;
            }
            for (int c = 0; c < 2; c++) {
                int g = l + c * 3;
                normals[g] = nx;
                normals[g + 1] = ny;
                normals[g + 2] = nz;
                outer[g] = grid[g] + nx * half;
                outer[g + 1] = grid[g + 1] + ny * half;
                outer[g + 2] = grid[g + 2] + nz * half;
                inner[g] = grid[g] - nx * half;
                inner[g + 1] = grid[g + 1] - ny * half;
                inner[g + 2] = grid[g + 2] - nz * half;
            }
        }

        // v runs down the cape texture over all rows
        for (int r = 0; r + 1 < rows; r++) {
            // v runs from 1 on the first row to 17 on the last; with 65 rows each row step is 0.25
            // texels.
            float v0 = 1 + 16f * r / (rows - 1);
            float v1 = 1 + 16f * (r + 1) / (rows - 1);
            int a = r * 2, b = r * 2 + 1, d = r * 2 + 3, e = r * 2 + 2;
            // The outer face takes u from 11 to 1 in a, b, d, e order. The inner face walks the
            // same corners as a, e, d, b with the normals negated, so it faces the other way and
            // maps u from 12 to 22.
            vertex(vertices, pose, outer, a, 11, v0, normals, 1, light, overlay, color);
            vertex(vertices, pose, outer, b, 1, v0, normals, 1, light, overlay, color);
            vertex(vertices, pose, outer, d, 1, v1, normals, 1, light, overlay, color);
            vertex(vertices, pose, outer, e, 11, v1, normals, 1, light, overlay, color);
            vertex(vertices, pose, inner, a, 12, v0, normals, -1, light, overlay, color);
            vertex(vertices, pose, inner, e, 12, v1, normals, -1, light, overlay, color);
            vertex(vertices, pose, inner, d, 22, v1, normals, -1, light, overlay, color);
            vertex(vertices, pose, inner, b, 22, v0, normals, -1, light, overlay, color);
        }

        // With no thickness the shells coincide, so only the two faces are drawn and no edge
        // strips.
        if (half <= 0) return;
        int last = (rows - 1) * 2;
        // The top cap joins row 0 and the bottom cap joins the last row, each connecting the inner
        // and outer shells over a one-texel v span.
        edge(vertices, pose, inner, 0, 11, 0, inner, 1, 1, 0, outer, 1, 1, 1, outer, 0, 11, 1, light, overlay, color);
        edge(vertices, pose, outer, last, 21, 1, outer, last + 1, 11, 1, inner, last + 1, 11, 0, inner, last, 21, 0, light, overlay, color);
        for (int r = 0; r + 1 < rows; r++) {
            float v0 = 1 + 16f * r / (rows - 1);
            float v1 = 1 + 16f * (r + 1) / (rows - 1);
            int right0 = r * 2 + 1, right1 = r * 2 + 3, left0 = r * 2, left1 = r * 2 + 2;
            // Side strips join the outer and inner shells along each row pair: right edges map u
            // from 1 to 0, left edges from 11 to 12.
            edge(vertices, pose, outer, right0, 1, v0, inner, right0, 0, v0, inner, right1, 0, v1, outer, right1, 1, v1, light, overlay, color);
            edge(vertices, pose, outer, left0, 11, v0, outer, left1, 11, v1, inner, left1, 12, v1, inner, left0, 12, v0, light, overlay, color);
        }
    }

    // catmull-rom between the simulated spine points, pinned at both ends
    private static void curve(float[] points, int count, float[] out) {
        // Each of the count - 1 spans yields DRAWN_ROWS samples at t = 0, 0.25, 0.5 and 0.75. At t
        // = 0 the weights are 0, 1, 0, 0, so every fourth row lies exactly on a simulated point.
        for (int s = 0; s + 1 < count; s++) {
            // Clamping the outer indices repeats the end points, so the first and last spans use
            // themselves as their missing neighbour.
            int k0 = Math.max(0, s - 1) * 3, k1 = s * 3, k2 = (s + 1) * 3, k3 = Math.min(count - 1, s + 2) * 3;
            for (int i = 0; i < DRAWN_ROWS; i++) {
                float t = i / (float) DRAWN_ROWS;
                float t2 = t * t, t3 = t2 * t;
                float w0 = -0.5f * t3 + t2 - 0.5f * t;
                float w1 = 1.5f * t3 - 2.5f * t2 + 1;
                float w2 = -1.5f * t3 + 2 * t2 + 0.5f * t;
                float w3 = 0.5f * t3 - 0.5f * t2;
                int o = (s * DRAWN_ROWS + i) * 3;
                for (int a = 0; a < 3; a++) {
                    out[o + a] = points[k0 + a] * w0 + points[k1 + a] * w1 + points[k2 + a] * w2 + points[k3 + a] * w3;
                }
            }
        }
        // The sampling loop stops short of t = 1, so the last row, at index (count - 1) *
        // DRAWN_ROWS, is copied from the final simulated point.
        int last = (count - 1) * 3, o = (count - 1) * DRAWN_ROWS * 3;
        out[o] = points[last];
        out[o + 1] = points[last + 1];
        out[o + 2] = points[last + 2];
    }

    private static void vertex(VertexConsumer vertices, PoseStack.Pose pose, float[] at, int i, float u, float v, float[] normals, float sign, int light, int overlay, int color) {
        int k = i * 3;
        // Texture coordinates are divided by a 64 by 32 texture. The sign is 1 for the outer shell
        // and -1 for the inner one.
        Vertices.put(vertices, pose, at[k], at[k + 1], at[k + 2], color, u / 64, v / 32, overlay, light,
                normals[k] * sign, normals[k + 1] * sign, normals[k + 2] * sign);
    }

    // one flat quad, its normal taken from its diagonals; skipped when degenerate
    private static void edge(VertexConsumer vertices, PoseStack.Pose pose, float[] a, int ia, float ua, float va, float[] b, int ib, float ub, float vb, float[] c, int ic, float uc, float vc, float[] d, int id, float ud, float vd, int light, int overlay, int color) {
        ia *= 3;
        ib *= 3;
        ic *= 3;
        id *= 3;
        // Diagonals a→c and b→d are crossed, so the normal does not depend on which corner is bent
        // when the quad is not planar.
        float ex = c[ic] - a[ia], ey = c[ic + 1] - a[ia + 1], ez = c[ic + 2] - a[ia + 2];
        float fx = d[id] - b[ib], fy = d[id + 1] - b[ib + 1], fz = d[id + 2] - b[ib + 2];
        // cross product of the two diagonals
        float nx = ey * fz - ez * fy, ny = ez * fx - ex * fz, nz = ex * fy - ey * fx;
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // Coincident or parallel diagonals, as when inner and outer vertices meet, emit nothing
        // rather than a quad with a zero normal.
        if (len < 1e-6f) return;
        nx /= len;
        ny /= len;
        nz /= len;
        corner(vertices, pose, a, ia, ua, va, nx, ny, nz, light, overlay, color);
        corner(vertices, pose, b, ib, ub, vb, nx, ny, nz, light, overlay, color);
        corner(vertices, pose, c, ic, uc, vc, nx, ny, nz, light, overlay, color);
        corner(vertices, pose, d, id, ud, vd, nx, ny, nz, light, overlay, color);
    }

    private static void corner(VertexConsumer vertices, PoseStack.Pose pose, float[] at, int k, float u, float v, float nx, float ny, float nz, int light, int overlay, int color) {
        // The same flat normal goes to all four corners of the quad.
        Vertices.put(vertices, pose, at[k], at[k + 1], at[k + 2], color, u / 64, v / 32, overlay, light, nx, ny, nz);
    }
}
