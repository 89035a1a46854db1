/*
 * Stand-in for Minecraft 1.21.1's ArmorItem: an armour piece for one slot.
 */
package net.minecraft.world.item;

import net.minecraft.world.entity.EquipmentSlot;

public class ArmorItem extends Item {
    private final Type type;

    public ArmorItem(Type type) {this.type = type;}

    public Type getType() {return type;}

    public EquipmentSlot getEquipmentSlot() {return type.getSlot();}

    public enum Type {
        HELMET(EquipmentSlot.HEAD), CHESTPLATE(EquipmentSlot.CHEST), LEGGINGS(EquipmentSlot.LEGS), BOOTS(EquipmentSlot.FEET);

        private final EquipmentSlot slot;

        Type(EquipmentSlot slot) {this.slot = slot;}

        public EquipmentSlot getSlot() {return slot;}
    }
}
