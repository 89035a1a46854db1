/*
 * Stand-in for Minecraft 1.21.1's Item: an item type with its use animation and duration and the
 * item tags it is in; its id comes from BuiltInRegistries.ITEM.
 */
package net.minecraft.world.item;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;

public class Item {
    /** Tags this item is in */
    public final Set<TagKey<Item>> tags = new HashSet<>();
    private final UseAnim useAnim;
    private final int useDuration;

    public Item(UseAnim useAnim, int useDuration) {
        this.useAnim = useAnim;
        this.useDuration = useDuration;
    }

    public Item() {this(UseAnim.NONE, 0);}

    public UseAnim getUseAnimation(ItemStack stack) {return useAnim;}

    public int getUseDuration(ItemStack stack, LivingEntity entity) {return useDuration;}

    @Override public String toString() {return BuiltInRegistries.ITEM.getKey(this).toString();}
}
