/*
 * Lists the per-item menu's buttons, each pairing a stored key with a rule type and the property
 * that rule sets. of maps a stored key back to its constant by a linear scan, and rule builds the
 * JSON override for one item. The vanilla and none entries carry a null field and value, so their
 * rule switches the rule type off instead of choosing an animation.
 */
package com.seldania.spapacks.client;

import com.google.gson.JsonObject;

/**
 * The per-item menu, as data: one button, one key, one rule.
 *
 * {@code field} and {@code value} are the property the rule sets; a choice without them writes a
 * disabled rule instead.
 */
public enum ItemChoice {

    // Swings.
    PUNCH    ("swing:punch",     "swing", "kind", "punch"),
    /**
     * In every key, the part before the colon equals the type.
     */
    SWORD    ("swing:sword",     "swing", "kind", "sword"),
    PICKAXE  ("swing:pickaxe",   "swing", "kind", "pickaxe"),
    AXE      ("swing:axe",       "swing", "kind", "axe"),
    SHOVEL   ("swing:shovel",    "swing", "kind", "shovel"),
    HOE      ("swing:hoe",       "swing", "kind", "hoe"),
    TRIDENT  ("swing:trident",   "swing", "kind", "trident"),
    MACE     ("swing:mace",      "swing", "kind", "mace"),
    /**
     * Unlike the other swings, this one sets "animation" rather than "kind", so its rule carries a
     * different property.
     */
    INTERACT ("swing:interact", "swing", "animation", "interact"),
    SWING_VANILLA("swing:vanilla", "swing", null, null),

    // Using the item.
    EATING   ("use:eating",  "use", "animation", "eating"),
    DRINKING ("use:drinking", "use", "animation", "drinking"),
    BOW      ("use:bow",     "use", "animation", "use_bow"),
    CROSSBOW ("use:crossbow", "use", "animation", "use_crossbow"),
    SHIELD   ("use:shield",  "use", "animation", "use_shield"),
    SPYGLASS ("use:spyglass", "use", "animation", "use_spyglass"),
    TRIDENT_THROW("use:trident_throw", "use", "animation", "use_trident_throw"),
    HORN     ("use:horn",    "use", "animation", "toot_horn"),
    BRUSH    ("use:brush",   "use", "animation", "brush"),
    /**
     * Each type group ends with its own switch-off entry.
     */
    USE_VANILLA("use:vanilla", "use", null, null),

    // Holding the item.
    TORCH    ("hold:torch", "hold", "animation", "hold_light"),
    LANTERN  ("hold:lantern", "hold", "animation", "hold_lantern"),
    SPEAR    ("hold:spear", "hold", "animation", "hold_spear"),
    HOLD_VANILLA("hold:vanilla", "hold", null, null),

    // Drawing the item.
    DRAW_WEAPON("draw:weapon", "draw", "animation", "draw_weapon"),
    DRAW_ITEM   ("draw:item",   "draw", "animation", "draw_item"),
    DRAW_NONE   ("draw:none",   "draw", null, null);

    /** What the button wears and the rule is stored under. */
    public final String key;

    /** The rule type this choice writes. */
    public final String type;

    private final String field;
    private final String value;

    ItemChoice(String key, String type, String field, String value) {
        this.key = key;
        this.type = type;
        this.field = field;
        this.value = value;
    }

    /** The choice stored under {@code key}, or null. */
    public static ItemChoice of(String key) {
        // An unknown or null key matches nothing and yields null, because String.equals returns
        // false for null.
        for (ItemChoice choice : values()) if (choice.key.equals(key)) return choice;
        return null;
    }

    /** The override object this button writes for {@code item}. */
    public JsonObject rule(String item) {
        // SWORD.rule("minecraft:diamond_sword") yields
        // {"item":"minecraft:diamond_sword","type":"swing","kind":"sword"}, and USE_VANILLA yields
        // {"item":...,"type":"use","enabled":false}.
        JsonObject out = new JsonObject();
        out.addProperty("item", item);
        out.addProperty("type", type);
        // field and value are null together in every constant, so testing field alone is enough.
        if (field == null) out.addProperty("enabled", false);
        else out.addProperty(field, value);
        return out;
    }
}
