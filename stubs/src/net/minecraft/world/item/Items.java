/*
 * Stand-in for Minecraft 1.21.1's Items: the items a test holds or wears, one of each kind the mod
 * tells apart, registered by id with their use animation and duration and their tool tags.
 */
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;

public final class Items {
    public static final Item AIR = register("air", new Item());
    public static final Item STICK = register("stick", new Item());
    public static final Item IRON_SWORD = register("iron_sword", new Item(), ItemTags.SWORDS);
    public static final Item IRON_PICKAXE = register("iron_pickaxe", new Item(), ItemTags.PICKAXES);
    public static final Item IRON_AXE = register("iron_axe", new Item(), ItemTags.AXES);
    public static final Item IRON_SHOVEL = register("iron_shovel", new Item(), ItemTags.SHOVELS);
    public static final Item IRON_HOE = register("iron_hoe", new Item(), ItemTags.HOES);
    public static final Item DIAMOND_SWORD = register("diamond_sword", new Item(), ItemTags.SWORDS);
    /**
     * Trident, shield and spyglass are plain Items here, not Minecraft's TridentItem, ShieldItem
     * and SpyglassItem, so instanceof checks against those classes fail.
     */
    public static final Item TRIDENT = register("trident", new Item(UseAnim.SPEAR, 72000));
    public static final Item MACE = register("mace", new Item());
    public static final Item BOW = register("bow", new BowItem());
    public static final Item CROSSBOW = register("crossbow", new CrossbowItem());
    public static final Item SHIELD = register("shield", new Item(UseAnim.BLOCK, 72000));
    public static final Item SPYGLASS = register("spyglass", new Item(UseAnim.SPYGLASS, 1200));
    public static final Item GOAT_HORN = register("goat_horn", new Item(UseAnim.TOOT_HORN, 140));
    public static final Item BRUSH = register("brush", new Item(UseAnim.BRUSH, 200));
    public static final Item TORCH = register("torch", new Item());
    public static final Item LANTERN = register("lantern", new Item());
    public static final Item SOUL_LANTERN = register("soul_lantern", new Item());
    public static final Item FILLED_MAP = register("filled_map", new Item());
    public static final Item BREAD = register("bread", new Item(UseAnim.EAT, 32));
    public static final Item POTION = register("potion", new Item(UseAnim.DRINK, 32));
    public static final Item IRON_HELMET = register("iron_helmet", new ArmorItem(ArmorItem.Type.HELMET));
    public static final Item IRON_CHESTPLATE = register("iron_chestplate", new ArmorItem(ArmorItem.Type.CHESTPLATE));
    public static final Item IRON_LEGGINGS = register("iron_leggings", new ArmorItem(ArmorItem.Type.LEGGINGS));
    public static final Item DIAMOND_BOOTS = register("diamond_boots", new ArmorItem(ArmorItem.Type.BOOTS));

    private Items() {}

    @SafeVarargs
    private static Item register(String name, Item item, TagKey<Item>... tags) {
        // Tags are attached directly at registration, whereas Minecraft fills item tags from
        // data-pack tag files.
        for (TagKey<Item> t : tags) item.tags.add(t);
        return BuiltInRegistries.ITEM.register(ResourceLocation.withDefaultNamespace(name), item);
    }
}
