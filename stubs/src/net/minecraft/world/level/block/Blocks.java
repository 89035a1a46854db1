/*
 * Stand-in for Minecraft 1.21.1's Blocks: the blocks a test scene needs, one of each kind the mod tells
 * apart, registered by id.
 */
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;

public final class Blocks {
    public static final Block AIR = register("air", new AirBlock());
    public static final Block STONE = register("stone", new Block());
    public static final Block SLIME_BLOCK = register("slime_block", new Block());
    public static final Block OAK_SLAB = register("oak_slab", new SlabBlock());
    public static final Block OAK_DOOR = register("oak_door", new DoorBlock());
    public static final Block OAK_TRAPDOOR = register("oak_trapdoor", new TrapDoorBlock());
    public static final Block OAK_FENCE_GATE = register("oak_fence_gate", new FenceGateBlock());
    public static final Block LEVER = register("lever", new LeverBlock());
    public static final Block STONE_BUTTON = register("stone_button", new ButtonBlock());
    public static final Block ENDER_CHEST = register("ender_chest", new EnderChestBlock());
    public static final Block NOTE_BLOCK = register("note_block", new NoteBlock());
    public static final Block REPEATER = register("repeater", new RepeaterBlock());
    public static final Block BELL = register("bell", new BellBlock());
    public static final Block CRAFTING_TABLE = register("crafting_table", new CraftingTableBlock());
    public static final Block LADDER = register("ladder", new LadderBlock());

    static {
        // Only the ladder carries a tag in this stub, and it is set here in code; in Minecraft,
        // block tags such as climbable come from data packs and cover many blocks.
        LADDER.tags.add(BlockTags.CLIMBABLE);
    }

    private Blocks() {}

    private static Block register(String name, Block block) {
        return BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace(name), block);
    }
}
