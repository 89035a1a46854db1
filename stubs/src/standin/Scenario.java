/*
 * Stand-in for the game around the mod, run by standin.loader.Start inside the transforming loader:
 * it starts the mod as NeoForge does (constructs the @Mod class, posts the mod-bus events, runs
 * the reload listeners over the mod's assets and the named packs, builds the player renderers),
 * then plays a scenario, one action a line, as the game would, printing what each frame drew.
 */
package standin;

import com.mojang.blaze3d.vertex.PoseStack;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.item.ClampedItemPropertyFunction;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;

import standin.render.RecordingBuffers;
import standin.world.PackResourceManager;

public final class Scenario {
    private static final int LIGHT = 0xF000F0;

    private final Minecraft mc = new Minecraft();
    private final ClientLevel level = new ClientLevel();
    private final LocalPlayer player;
    private final ModContainer container = new ModContainer();
    private int chatShown;
    private boolean fault;
    private int frames;

    private Scenario(Set<String> mods) throws ReflectiveOperationException {
        player = Mods.player(level, mods);
    }

    public static void run(String modClass, Set<String> mods, List<Path> packs, Path game, List<String> lines) throws Exception {
        Scenario s = new Scenario(mods);
        s.start(modClass, mods, packs, game);
        for (String line : lines) {
            String l = line.strip();
            if (l.isEmpty() || l.startsWith("#")) continue;
            System.out.println("> " + l);
            s.act(l.split("\\s+"));
            s.chat();
        }
    }

    private void start(String modClass, Set<String> mods, List<Path> packs, Path game) throws Exception {
        Files.createDirectories(game.resolve("config"));
        FMLPaths.setGameDir(game);
        List<String> loaded = new ArrayList<>(List.of("minecraft", "neoforge", "spa_packs", "cloth_config"));
        loaded.addAll(mods);
        ModList.get().setLoaded(loaded);
        Map<String, String> lang = new HashMap<>();
        try (var in = Scenario.class.getClassLoader().getResourceAsStream("assets/spa_packs/lang/en_us.json")) {
            if (in != null) Language.loadFromJson(in, lang::put);
        }
        Language.inject(new Language(lang));
        // The game fills its registries when it boots.
        BuiltInRegistries.BLOCK.getKey(Blocks.AIR);
        BuiltInRegistries.ITEM.getKey(Items.AIR);
        mc.level = level;
        mc.player = player;
        level.addEntity(player);
        player.moveTo(0.5, 64, 0.5, 0, 0);
        player.setOnGround(true);

        // The loader constructs the mod, then fires the mod-bus events.
        IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        Object mod = Class.forName(modClass, true, Scenario.class.getClassLoader())
                .getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
        RegisterClientReloadListenersEvent reloads = new RegisterClientReloadListenersEvent();
        modBus.post(reloads);
        PackResourceManager resources = new PackResourceManager().addClasspath("mod/spa_packs", Scenario.class.getClassLoader());
        for (Path pack : packs) resources.addPack("file/" + pack.getFileName(), pack);
        mc.resourceManager = resources;
        mc.reloadAction = () -> resources.reload(reloads.getListeners());
        mc.reloadResourcePacks();
        mc.entityRenderDispatcher.createRenderers(new EntityRendererProvider.Context());
        ModSetup.start(mods, modBus);
        modBus.post(new EntityRenderersEvent.AddLayers(mc.entityRenderDispatcher.getSkinMap()));
        System.out.println("started " + mod.getClass().getName() + " with mods " + loaded);
        for (PlayerSkin.Model skin : PlayerSkin.Model.values()) {
            EntityRenderer<? extends Player> r = mc.entityRenderDispatcher.getSkinMap().get(skin);
            System.out.println("renderer " + skin.id() + ": model " + ((LivingEntityRenderer<?, ?>) r).getModel().getClass().getSimpleName());
        }
    }

    static boolean on(String[] a, int i) {
        return a.length <= i || a[i].equals("on");
    }

    private static ItemStack item(String id) {
        return id.equals("none") ? ItemStack.EMPTY : new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(id)));
    }

    private void act(String[] a) throws Exception {
        switch (a[0]) {
            case "skin" -> player.skin = new PlayerSkin(player.skin.texture(), player.skin.capeTexture(), PlayerSkin.Model.byName(a[1]));
            case "cape" -> player.skin = new PlayerSkin(player.skin.texture(),
                    on(a, 1) ? ResourceLocation.withDefaultNamespace("textures/entity/cape.png") : null, player.skin.model());
            case "at" -> player.moveTo(d(a[1]), d(a[2]), d(a[3]), player.getYRot(), player.getXRot());
            case "look" -> {
                player.setYRot(f(a[1]));
                player.setXRot(f(a[2]));
            }
            case "move" -> {
                player.input.forwardImpulse = a[1].equals("forward") ? 1 : a[1].equals("back") ? -1 : 0;
                player.input.leftImpulse = a[1].equals("left") ? 1 : a[1].equals("right") ? -1 : 0;
            }
            case "sprint" -> player.setSprinting(on(a, 1));
            case "sneak" -> player.setShiftKeyDown(on(a, 1));
            case "jump" -> {
                player.input.jumping = on(a, 1);
                mc.options.keyJump.setDown(on(a, 1));
            }
            case "swim" -> player.setSwimming(on(a, 1));
            case "water" -> player.inWater = player.underWater = on(a, 1);
            case "lava" -> player.inLava = on(a, 1);
            case "glide" -> {
                if (on(a, 1)) player.startFallFlying(); else player.stopFallFlying();
            }
            case "fly" -> player.getAbilities().flying = on(a, 1);
            case "sleep" -> {
                if (on(a, 1)) player.startSleeping(player.blockPosition()); else player.stopSleeping();
            }
            case "invisible" -> player.setInvisible(on(a, 1));
            case "hurt" -> player.animateHurt();
            case "arm" -> player.setMainArm(a[1].equals("left") ? HumanoidArm.LEFT : HumanoidArm.RIGHT);
            case "ride" -> ride(a[1]);
            case "paddle" -> {
                if (player.getVehicle() instanceof Boat boat) boat.setPaddleState(on(a, 1), on(a, 2));
            }
            case "hold" -> player.setItemSlot(a[1].equals("off") ? EquipmentSlot.OFFHAND : EquipmentSlot.MAINHAND, item(a[2]));
            case "slot" -> player.getInventory().selected = Integer.parseInt(a[1]);
            case "wear" -> player.setItemSlot(EquipmentSlot.valueOf(a[1].toUpperCase(Locale.ROOT)), item(a[2]));
            case "swing" -> player.swing(hand(a));
            case "use" -> player.startUsingItem(hand(a));
            case "release" -> player.stopUsingItem();
            case "block" -> block(a);
            case "tick" -> {
                for (int i = a.length > 1 ? Integer.parseInt(a[1]) : 1; i > 0; i--) tick();
            }
            case "frame" -> frame(a.length > 1 ? f(a[1]) : 1F, a.length > 2 && a[2].equals("all"), true);
            case "play" -> {
                for (int i = Integer.parseInt(a[1]); i > 0; i--) {
                    tick();
                    frame(1F, false, false);
                }
            }
            case "hand" -> hand();
            case "reload" -> mc.reloadResourcePacks();
            case "debug" -> {
                if (mc.getDebugOverlay().showDebugScreen() != on(a, 1)) mc.getDebugOverlay().toggleOverlay();
            }
            case "config" -> System.out.println(Files.readString(FMLPaths.CONFIGDIR.get().resolve("spa_packs.json")));
            case "prop" -> {
                ClampedItemPropertyFunction p = ItemProperties.getProperty(item(a[1]), ResourceLocation.parse(a[2]));
                System.out.println("prop " + a[1] + " " + a[2] + " = " + (p == null ? "none" : p.call(item(a[1]), level, player, 0)));
            }
            case "screen" -> Screens.act(mc, container, a);
            case "api" -> Api.act(player, a);
            case "mod" -> Mods.act(player, a);
            case "fault" -> fault = true;
            case "load" -> System.out.println("loaded " + Class.forName(a[1], true, Scenario.class.getClassLoader()).getName());
            default -> throw new IllegalArgumentException("unknown scenario line: " + String.join(" ", a));
        }
    }

    private static double d(String s) {return Double.parseDouble(s);}

    private static float f(String s) {return Float.parseFloat(s);}

    private static InteractionHand hand(String[] a) {
        return a.length > 1 && a[1].equals("off") ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
    }

    private void ride(String what) {
        Entity vehicle = player.getVehicle();
        if (vehicle != null) {
            player.stopRiding();
            level.removeEntity(vehicle);
        }
        Entity next = switch (what) {
            case "boat" -> new Boat(level);
            case "horse" -> new AbstractHorse(level);
            case "minecart" -> new AbstractMinecart(level);
            default -> null;
        };
        if (next != null) {
            next.moveTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), 0);
            level.addEntity(next);
            player.startRiding(next);
        }
    }

    private void block(String[] a) {
        BlockPos pos = new BlockPos(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]));
        BlockState s = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(a[4])).defaultBlockState();
        for (int i = 5; i < a.length; i++) {
            String[] kv = a[i].split("=");
            for (Property<?> p : s.getValues().keySet()) {
                if (p.getName().equals(kv[0])) s = with(s, p, kv[1]);
            }
        }
        level.setBlockAndUpdate(pos, s);
    }

    private static <T extends Comparable<T>> BlockState with(BlockState s, Property<T> p, String value) {
        for (T v : p.getPossibleValues()) {
            if (p.getName(v).equals(value)) return s.setValue(p, v);
        }
        throw new IllegalArgumentException(p.getName() + " has no value " + value);
    }

    /** One client tick: the tick event, then the player moves as its keys and the blocks say. */
    private void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        mc.hitResult = player.pick(4.5, 1F, false);
        // Speeds are fixed per-tick distances applied at once, with no acceleration, friction or
        // slipperiness, unlike the game, where velocity builds up over ticks; a passenger gets 0,
        // and sprinting forward at yaw 0 gives vz 0.28, vx 0.
        double speed = player.isPassenger() ? 0 : player.isCrouching() ? 0.03 : player.isSprinting() ? 0.28 : 0.215;
        double yaw = Math.toRadians(player.getYRot());
        double fwd = player.input.forwardImpulse * speed, left = player.input.leftImpulse * speed;
        double vx = -Math.sin(yaw) * fwd + Math.cos(yaw) * left;
        double vz = Math.cos(yaw) * fwd + Math.sin(yaw) * left;
        double vy = player.getDeltaMovement().y;
        boolean floating = player.getAbilities().flying || player.isInWater() || player.isFallFlying();
        double ground = ground(player.getX() + vx, player.getY(), player.getZ() + vz);
        if (player.onGround() && player.input.jumping && !floating) {
            vy = 0.42;
        } else if (floating || player.onClimbable()) {
            // Floating or climbing sets the vertical speed outright, with no swim or flight drag
            // as in the game: 0.1 up while jump is held, -0.05 on a climbable when not crouching,
            // otherwise 0.
            vy = player.input.jumping ? 0.1 : player.onClimbable() && !player.isCrouching() ? -0.05 : 0;
        } else {
            vy = (vy - 0.08) * 0.98;
        }
        double y = player.getY() + vy;
        boolean landed = !floating && y <= ground;
        if (landed) {
            // A step up to half a block is climbed, as the game does.
            y = ground;
            vy = 0;
        }
        player.setDeltaMovement(vx, vy, vz);
        player.setOnGround(landed);
        if (vx != 0 || vz != 0) {
            player.yBodyRot = player.getYRot();
        }
        float fall = player.fallDistance;
        level.tickEntities();
        // tickEntities moved the player by its delta; put it where the ground says.
        player.setPos(player.getX(), y, player.getZ());
        player.updatePlayerPose();
        player.fallDistance = landed || vy >= 0 ? 0 : fall + (float) -vy;
    }

    /** The top of the highest block under the player's box (0.6 wide) at x, z that it can stand on from y. */
    private double ground(double x, double y, double z) {
        double top = Double.NEGATIVE_INFINITY;
        // Unlike the game's full collision pass, this tests only layers from half a block above y
        // down to four below, and only the box's four corners, each pulled in by 0.999; over a
        // deeper drop the player gets the floor instead. At x 0.5 the corners fall at x 0.2003 and
        // 0.7997, both in block 0.
        for (int by = (int) Math.floor(y + 0.5); by >= (int) Math.floor(y) - 4; by--) {
            for (int corner = 0; corner < 4; corner++) {
                BlockPos pos = BlockPos.containing(x + (corner % 2 * 0.6 - 0.3) * 0.999, by, z + (corner / 2 * 0.6 - 0.3) * 0.999);
                VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
                if (!shape.isEmpty() && by + shape.bounds().maxY <= y + 0.5) {
                    top = Math.max(top, by + shape.bounds().maxY);
                }
            }
        }
        // No block below: the world's floor is at y 64.
        return top == Double.NEGATIVE_INFINITY ? Math.min(64, y) : top;
    }

    /** Renders the player as the game does, then the HUD, and prints what was drawn (when shown). */
    private void frame(float partial, boolean all, boolean shown) {
        mc.timer.partialTick = partial;
        // The player is drawn at the origin, as seen from a camera at its feet.
        mc.gameRenderer.getMainCamera().setPosition(player.getPosition(partial));
        RecordingBuffers buffers = new RecordingBuffers();
        buffers.fail = fault;
        fault = false;
        @SuppressWarnings("unchecked")
        EntityRenderer<Player> renderer = (EntityRenderer<Player>) mc.entityRenderDispatcher.getRenderer(player);
        renderer.render(player, player.getYRot(), partial, new PoseStack(), buffers, LIGHT);
        if (!shown) return;
        System.out.printf(Locale.ROOT, "frame %d partial %.2f model %s%n", ++frames, partial,
                ((LivingEntityRenderer<?, ?>) renderer).getModel().getClass().getSimpleName());
        print(buffers, all);
        GuiGraphics gui = new GuiGraphics(mc.guiWidth, mc.guiHeight);
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(gui, mc.timer));
        for (String text : gui.texts()) System.out.println("  hud: " + text);
    }

    /** First-person hands, as the game renders them after the world. */
    private void hand() {
        RecordingBuffers buffers = new RecordingBuffers();
        mc.gameRenderer.renderItemInHand(buffers, mc.timer.partialTick);
        System.out.println("first person");
        print(buffers, false);
    }

    /** One line per section and render type: the vertex count and the bounds of the vertices. */
    static void print(RecordingBuffers buffers, boolean all) {
        Map<String, List<RecordingBuffers.Vertex>> groups = new LinkedHashMap<>();
        for (RecordingBuffers.Vertex v : buffers.vertices()) {
            groups.computeIfAbsent(v.section + " | " + v.type, k -> new ArrayList<>()).add(v);
        }
        groups.forEach((name, vs) -> {
            AABB box = new AABB(vs.get(0).x, vs.get(0).y, vs.get(0).z, vs.get(0).x, vs.get(0).y, vs.get(0).z);
            for (RecordingBuffers.Vertex v : vs) box = box.minmax(new AABB(v.x, v.y, v.z, v.x, v.y, v.z));
            System.out.printf(Locale.ROOT, "  %s: %d vertices, x %.3f..%.3f y %.3f..%.3f z %.3f..%.3f%n", name, vs.size(),
                    box.minX, box.maxX, box.minY, box.maxY, box.minZ, box.maxZ);
            if (all) vs.forEach(v -> System.out.println("    " + v));
        });
    }

    /** Chat lines the player got since the last look, as text with their colour. */
    private void chat() {
        List<Component> lines = player.chat;
        for (; chatShown < lines.size(); chatShown++) {
            Component c = lines.get(chatShown);
            System.out.println("  chat" + (c.getStyle().getColor() == null ? "" : " [" + c.getStyle().getColor().getName() + "]") + ": " + c.getString());
        }
    }
}
