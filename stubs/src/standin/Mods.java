/*
 * The other mods the runner was started with (--mods), acting as the scenario's "mod" lines ask
 * (angles in degrees, positions in pixels; each line reaches only its own mod's stand-in):
 *   mod playeranimator PART pitch|yaw|roll|x|y|z|bend VALUE | mod playeranimator stop
 *   mod player_animation_library BONE pitch|yaw|roll|x|y|z VALUE | ... stop
 *   mod bettercombat attack TICKS | mod carryon carry ID|none | mod parcool action NAME|none
 *   mod watut gui NONE|CHAT_OPEN|INVENTORY|ESCAPE [idle] | mod emfcompat PART pitch|yaw|roll DEG [WEIGHT]|none
 *   mod touchnmotion PART pitch|yaw|roll DEG | mod touchnmotion none
 *   mod figura head hide|show | mod figura edit allow|deny | mod iris shadow on|off
 *   mod punchy_moves | mod entity_model_features ID   (see ModSetup)
 * The player is made with the interfaces the named mods' mixins add to it.
 */
package standin;

import com.alrex.parcool.common.attachment.client.Animation;
import com.corosus.watut.PlayerStatus;
import com.corosus.watut.WatutMod;
import com.zigythebird.playeranim.animation.PlayerAnimManager;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.impl.animation.AnimationApplier;

import java.lang.invoke.MethodHandles;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.bettercombat.client.animation.AttackAnimationStack;
import net.irisshaders.iris.api.v0.IrisApi;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.fml.ModList;

import org.figuramc.figura.avatar.AvatarManager;
import org.figuramc.figura.permissions.Permissions;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import strm.emfcompat.core.PoseManager;
import strm.emfcompat.core.PoseSnapshot;
import strm.touchnmotion.TouchNMotionHook;
import tschipp.carryon.common.carry.CarryOnDataManager;

final class Mods {
    /** The interface each mod's mixin adds to the client player */
    private static final Map<String, String> PLAYER_FACES = Map.of(
            "playeranimator", "dev/kosmx/playerAnim/impl/IAnimatedPlayer",
            "player_animation_library", "com/zigythebird/playeranim/accessors/IAnimatedPlayer");
    private static final List<String> AXES = List.of("pitch", "yaw", "roll", "x", "y", "z", "bend");

    private Mods() {}

    /** The runner's player: a LocalPlayer, with the named mods' interfaces as their mixins add them. */
    static LocalPlayer player(ClientLevel level, Set<String> mods) throws ReflectiveOperationException {
        String[] faces = mods.stream().map(PLAYER_FACES::get).filter(Objects::nonNull).toArray(String[]::new);
        if (faces.length == 0) return new LocalPlayer(level, "Steve");
        String type = "net/minecraft/client/player/LocalPlayer";
        String init = "(Lnet/minecraft/client/multiplayer/ClientLevel;Ljava/lang/String;)V";
        ClassWriter w = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        w.visit(Opcodes.V21, Opcodes.ACC_PUBLIC, "standin/ModdedPlayer", null, type, faces);
        MethodVisitor m = w.visitMethod(Opcodes.ACC_PUBLIC, "<init>", init, null, null);
        for (int i = 0; i < 3; i++) m.visitVarInsn(Opcodes.ALOAD, i);
        m.visitMethodInsn(Opcodes.INVOKESPECIAL, type, "<init>", init, false);
        m.visitInsn(Opcodes.RETURN);
        m.visitMaxs(0, 0);
        return (LocalPlayer) MethodHandles.lookup().defineClass(w.toByteArray())
                .getConstructor(ClientLevel.class, String.class).newInstance(level, "Steve");
    }

    static void act(LocalPlayer player, String[] a) {
        if (!ModList.get().isLoaded(a[1])) {
            System.out.println("  mod " + a[1] + " is not named with --mods");
            return;
        }
        boolean off = a[a.length - 1].equals("stop") || a[a.length - 1].equals("none");
        int axis = a.length > 3 ? AXES.indexOf(a[3]) : -1;
        float value = a.length > 4 && axis >= 0 ? Float.parseFloat(a[4]) : 0;
        float turn = (float) Math.toRadians(value);
        switch (a[1]) {
            case "playeranimator" -> {
                AnimationApplier layer = AnimationApplier.of(player);
                if (off) layer.stop();
                else if (axis == 6) layer.set(a[2], TransformType.BEND, 1, turn);
                else layer.set(a[2], axis < 3 ? TransformType.ROTATION : TransformType.POSITION, axis % 3, axis < 3 ? turn : value);
            }
            case "player_animation_library" -> {
                PlayerAnimManager manager = PlayerAnimManager.of(player);
                if (off) manager.stop(); else manager.set(a[2], (axis + 3) % 6, axis < 3 ? turn : value);
            }
            case "bettercombat" -> AttackAnimationStack.of(player).play(new AttackAnimationStack.Attack(a[2], Integer.parseInt(a[3])));
            case "carryon" -> {
                if (off) CarryOnDataManager.getCarryData(player).clear(); else CarryOnDataManager.getCarryData(player).carry(a[3]);
            }
            case "parcool" -> {
                if (off) Animation.get(player).removeAnimator(); else Animation.get(player).setAnimator(a[3]);
            }
            case "watut" -> WatutMod.getPlayerStatusManagerClient().statusOf(player)
                    .set(PlayerStatus.PlayerGuiState.valueOf(a[3]), a.length > 4 && a[4].equals("idle"));
            case "emfcompat" -> {
                PoseSnapshot pose = off ? null : new PoseSnapshot();
                if (pose != null) {
                    if (axis == 0) pose.xRot = turn; else if (axis == 1) pose.yRot = turn; else pose.zRot = turn;
                    if (a.length > 5) pose.weight = Float.parseFloat(a[5]);
                }
                PoseManager.save(player.getUUID(), a[2], pose);
            }
            case "touchnmotion" -> {
                if (off) TouchNMotionHook.clear(player.getUUID()); else TouchNMotionHook.turn(player.getUUID(), a[2], axis, turn);
            }
            case "figura" -> {
                var avatar = AvatarManager.load(player);
                if (a[2].equals("head")) avatar.luaRuntime.vanilla_model.HEAD.setVisible(!a[3].equals("hide"));
                else avatar.permissions.set(Permissions.VANILLA_MODEL_EDIT, a[3].equals("allow") ? 1 : 0);
            }
            case "iris" -> IrisApi.getInstance().renderingShadowPass(Scenario.on(a, 3));
            case "punchy_moves" -> ModSetup.punchy(player);
            case "entity_model_features" -> ModSetup.emf(a[2]);
            default -> throw new IllegalArgumentException("no stand-in acts for mod " + a[1]);
        }
    }
}
