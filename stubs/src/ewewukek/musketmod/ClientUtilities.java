/*
 * Stand-in for Musket Mod's ClientUtilities: a gun aims while its holder uses it, and its mixin on
 * the model then points the gun arm where the head looks, the other arm steadying it (the stand-in
 * poses through PlayerModel.POSERS).
 */
package ewewukek.musketmod;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public final class ClientUtilities {
    private ClientUtilities() {}

    public static boolean shouldAim(LivingEntity entity, ItemStack stack, InteractionHand hand) {
        return stack.getItem() instanceof GunItem && entity.isUsingItem() && entity.getUsedItemHand() == hand;
    }

    static void pose(HumanoidModel<?> model, LivingEntity entity) {
        for (InteractionHand hand : InteractionHand.values()) {
            if (!shouldAim(entity, entity.getItemInHand(hand), hand)) continue;
            boolean right = (hand == InteractionHand.MAIN_HAND) == (entity.getMainArm() == HumanoidArm.RIGHT);
            ModelPart gun = right ? model.rightArm : model.leftArm;
            ModelPart other = right ? model.leftArm : model.rightArm;
            gun.xRot = other.xRot = model.head.xRot - (float) Math.PI / 2;
            gun.yRot = model.head.yRot;
            other.yRot = model.head.yRot + (right ? 0.6F : -0.6F);
            return;
        }
    }
}
