/*
 * Stand-in for Musket Mod's GunItem: the musket, registered as musketmod:musket when the mod
 * loads; it is used (aimed) for as long as the use key is held.
 */
package ewewukek.musketmod;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.UseAnim;

public class GunItem extends Item {
    public static final GunItem MUSKET = BuiltInRegistries.ITEM.register(
            ResourceLocation.fromNamespaceAndPath("musketmod", "musket"), new GunItem());

    static {
        PlayerModel.POSERS.add(ClientUtilities::pose);
    }

    public GunItem() {super(UseAnim.NONE, 72000);}
}
