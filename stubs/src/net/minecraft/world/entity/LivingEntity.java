/*
 * Stand-in for Minecraft 1.21.1's LivingEntity: body rotation, limb swing, hurt time, arm swing,
 * equipment and item use (it has no effects). tick() also advances a swing (6 ticks), counts item
 * use down, lowers hurtTime and updates the limb swing from the distance moved.
 */
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    public float yBodyRot, yBodyRotO;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    public int hurtTime;
    public boolean swinging;
    public int swingTime;
    public InteractionHand swingingArm;
    public float attackAnim, oAttackAnim;
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    private boolean usingItem, fallFlying;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private HumanoidArm mainArm = HumanoidArm.RIGHT;
    private BlockPos sleepingPos;

    public LivingEntity(Level level, float height) {super(level, height);}

    @Override public void tick() {
        yBodyRotO = yBodyRot;
        oAttackAnim = attackAnim;
        super.tick();
        if (hurtTime > 0) hurtTime--;
        // When the countdown ends, use just stops here, while Minecraft completes the use,
        // finishing the eating or drinking.
        if (usingItem && --useItemRemaining <= 0) stopUsingItem();
        updateSwingTime();
        double dx = getX() - xo, dz = getZ() - zo;
        walkAnimation.update(Math.min((float) Math.sqrt(dx * dx + dz * dz) * 4, 1), 0.4f);
    }

    /**
     * Fixed at 6 in this stub; Minecraft shortens the swing under Haste and lengthens it under
     * Mining Fatigue.
     */
    public int getCurrentSwingDuration() {return 6;}

    /** Starts a swing unless one is in its first half */
    public void swing(InteractionHand hand) {
        if (!swinging || swingTime >= getCurrentSwingDuration() / 2 || swingTime < 0) {
            swingTime = -1;
            swinging = true;
            swingingArm = hand;
        }
    }

    protected void updateSwingTime() {
        if (swinging && ++swingTime >= getCurrentSwingDuration()) {
            swingTime = 0;
            swinging = false;
        } else if (!swinging) swingTime = 0;
        attackAnim = (float) swingTime / getCurrentSwingDuration();
    }

    public float getAttackAnim(float partialTick) {
        float d = attackAnim - oAttackAnim;
        if (d < 0) d++;
        return oAttackAnim + d * partialTick;
    }

    public void animateHurt() {hurtTime = 10;}

    /**
     * Always false in this stub, unlike Minecraft, which looks the effect up among the active
     * ones.
     */
    public boolean hasEffect(Holder<MobEffect> effect) {return false;}

    public ItemStack getItemBySlot(EquipmentSlot slot) {return equipment.getOrDefault(slot, ItemStack.EMPTY);}

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {equipment.put(slot, stack);}

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public ItemStack getMainHandItem() {return getItemBySlot(EquipmentSlot.MAINHAND);}

    public ItemStack getOffhandItem() {return getItemBySlot(EquipmentSlot.OFFHAND);}

    public HumanoidArm getMainArm() {return mainArm;}

    public void setMainArm(HumanoidArm arm) {mainArm = arm;}

    /** Starts using the stack in the hand for its use duration */
    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || usingItem) return;
        useItem = stack;
        useItemRemaining = stack.getUseDuration(this);
        usedHand = hand;
        usingItem = true;
    }

    public void stopUsingItem() {
        usingItem = false;
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
    }

    public boolean isUsingItem() {return usingItem;}

    public ItemStack getUseItem() {return useItem;}

    public int getTicksUsingItem() {return usingItem ? useItem.getUseDuration(this) - useItemRemaining : 0;}

    public InteractionHand getUsedItemHand() {return usedHand;}

    /** Raising a shield counts after 5 ticks of use */
    public boolean isBlocking() {
        return usingItem && useItem.getUseAnimation() == UseAnim.BLOCK && getTicksUsingItem() >= 5;
    }

    /** Inside a climbable block (ladder, vine) */
    public boolean onClimbable() {return level.getBlockState(blockPosition()).is(BlockTags.CLIMBABLE);}

    public boolean isFallFlying() {return fallFlying;}

    public void startFallFlying() {fallFlying = true;}

    public void stopFallFlying() {fallFlying = false;}

    public boolean isSleeping() {return sleepingPos != null;}

    public void startSleeping(BlockPos pos) {
        sleepingPos = pos;
        setPose(Pose.SLEEPING);
        setPos(pos.getX() + 0.5, pos.getY() + 0.6875, pos.getZ() + 0.5);
    }

    public void stopSleeping() {
        sleepingPos = null;
        setPose(Pose.STANDING);
    }
}
