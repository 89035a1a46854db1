/*
 * Stand-in for Minecraft 1.21.1's Player: abilities, an inventory whose selected hotbar slot is
 * the main hand, pose-dependent size, and the pose chosen from its flags (the runner updates it
 * each tick, once the player stands where the ground says).
 */
package net.minecraft.world.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class Player extends LivingEntity {
    private final Inventory inventory = new Inventory();
    private final Abilities abilities = new Abilities();
    private final String name;

    public Player(Level level, String name) {
        super(level, 1.8f);
        this.name = name;
    }

    public Component getName() {return Component.literal(name);}

    public Inventory getInventory() {return inventory;}

    public Abilities getAbilities() {return abilities;}

    @Override public ItemStack getItemBySlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? inventory.getSelected() : super.getItemBySlot(slot);
    }

    @Override public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) inventory.items.set(inventory.selected, stack);
        else super.setItemSlot(slot, stack);
    }

    /**
     * Gliding, sleeping, swimming, sneaking (not while flying) or standing, in that order; if the
     * wanted pose does not fit between the blocks, crouching, else crawling (the swimming pose).
     */
    public void updatePlayerPose() {
        Pose want = isFallFlying() ? Pose.FALL_FLYING : isSleeping() ? Pose.SLEEPING : isSwimming() ? Pose.SWIMMING
                : isShiftKeyDown() && !abilities.flying ? Pose.CROUCHING : Pose.STANDING;
        setPose(isPassenger() || fits(want) ? want : fits(Pose.CROUCHING) ? Pose.CROUCHING : Pose.SWIMMING);
    }

    private boolean fits(Pose pose) {
        AABB box = new AABB(getX() - 0.3, getY(), getZ() - 0.3, getX() + 0.3, getY() + height(pose), getZ() + 0.3).inflate(-1.0E-7);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = Mth.floor(box.minX); x <= Mth.floor(box.maxX); x++)
            for (int y = Mth.floor(box.minY) - 1; y <= Mth.floor(box.maxY); y++)
                for (int z = Mth.floor(box.minZ); z <= Mth.floor(box.maxZ); z++) {
                    pos.set(x, y, z);
                    for (AABB b : level.getBlockState(pos).getCollisionShape(level, pos).toAabbs())
                        if (b.move(x, y, z).intersects(box)) return false;
                }
        return true;
    }

    private static float height(Pose pose) {
        return switch (pose) {
            case CROUCHING -> 1.5f;
            case SWIMMING, FALL_FLYING -> 0.6f;
            case SLEEPING -> 0.2f;
            default -> 1.8f;
        };
    }

    @Override public float getBbHeight() {return height(getPose());}

    @Override public float getEyeHeight() {
        return switch (getPose()) {
            case CROUCHING -> 1.27f;
            case SWIMMING, FALL_FLYING -> 0.4f;
            case SLEEPING -> 0.2f;
            default -> 1.62f;
        };
    }

    /** Shows a message to this player; only the local player keeps them */
    public void displayClientMessage(Component message, boolean overlay) {}
}
