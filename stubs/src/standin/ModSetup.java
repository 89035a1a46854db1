/*
 * The client setup of the other mods named with --mods whose own parts the mixins hook: their player
 * layers (Elytra Slot, Immersive Armors, GeckoLib armour) added on the mod bus's AddLayers, and
 * Punchy Moves' engine ticked each client tick; Musket Mod's musket registered. Also their "mod"
 * scenario lines (from Mods.act):
 *   mod punchy_moves                Punchy's crouch amount, custom swimming and model root turn
 *   mod entity_model_features ID    whether EMF leaves its model ID disabled
 */
package standin;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.resources.PlayerSkin;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.common.NeoForge;

import punchymoves.client.PlayerAnimationEngine;
import punchymoves.client.render.PlayerModelRoot;
import traben.entity_model_features.EMF;

final class ModSetup {
    /** Each mod's player layer, by class name (a mod not named has no classes to load) */
    private static final Map<String, String> LAYERS = Map.of(
            "elytraslot", "com.illusivesoulworks.elytraslot.client.ElytraSlotLayer",
            "immersive_armors", "immersive_armors.client.render.entity.ArmorLayer",
            "geckolib", "software.bernie.geckolib.renderer.GeoArmorLayer");

    private ModSetup() {}

    /** Before AddLayers is posted. */
    static void start(Set<String> mods, IEventBus modBus) throws ClassNotFoundException {
        if (mods.contains("musketmod")) Class.forName("ewewukek.musketmod.GunItem");
        modBus.addListener((EntityRenderersEvent.AddLayers e) -> {
            for (String layer : mods.stream().map(LAYERS::get).filter(Objects::nonNull).toList()) {
                for (PlayerSkin.Model skin : e.getSkins()) {
                    LivingEntityRenderer<?, ?> r = (LivingEntityRenderer<?, ?>) e.getSkin(skin);
                    try {
                        r.addLayer((RenderLayer) Class.forName(layer, true, ModSetup.class.getClassLoader())
                                .getConstructor(RenderLayerParent.class).newInstance(r));
                    } catch (ReflectiveOperationException x) {
                        throw new IllegalStateException(x);
                    }
                }
            }
        });
        if (mods.contains("punchy_moves")) {
            NeoForge.EVENT_BUS.addListener((ClientTickEvent.Pre e) -> PlayerAnimationEngine.tick(Minecraft.getInstance().player));
        }
    }

    static void emf(String id) {
        System.out.println("  emf " + id + " disabled " + EMF.config().getConfig().isModelDisabled(id));
    }

    static void punchy(LocalPlayer player) {
        Minecraft mc = Minecraft.getInstance();
        ModelPart root = PlayerModelRoot.root((PlayerModel<?>) ((LivingEntityRenderer<?, ?>) mc.getEntityRenderDispatcher().getRenderer(player)).getModel());
        System.out.printf(Locale.ROOT, "  punchy crouch %s swimming %s root %.3f %.3f %.3f%n",
                PlayerAnimationEngine.crouchRenderAmount(mc.timer.partialTick), PlayerAnimationEngine.isCustomSwimmingActive(player),
                root.xRot, root.yRot, root.zRot);
    }
}
