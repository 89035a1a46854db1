/*
 * Stand-in for Minecraft 1.21.1's BlockTags: the climbable tag (ladders, vines) entities test.
 */
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    public static final TagKey<Block> CLIMBABLE = TagKey.create(ResourceLocation.withDefaultNamespace("climbable"));

    private BlockTags() {}
}
