/*
 * Builds the mod's settings screen with Cloth Config from the one shared ModConfig instance, in
 * three categories: general switches, a per-item animation list, and animation switches. Every
 * entry takes its starting value from config and writes back only through its save consumer, so
 * nothing changes until the user saves. The saving runnable then writes the file and reloads
 * resources if the master switch changed. The CEM toggle entry is passed to the animation page, so
 * its unsaved on-screen value decides which of the two switch sets is visible.
 */
package com.seldania.spapacks.client;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import me.shedaniel.clothconfig2.api.ConfigBuilder;
import me.shedaniel.clothconfig2.api.ConfigCategory;
import me.shedaniel.clothconfig2.api.ConfigEntryBuilder;
import me.shedaniel.clothconfig2.api.Requirement;
import me.shedaniel.clothconfig2.gui.entries.BooleanListEntry;
import me.shedaniel.clothconfig2.gui.entries.MultiElementListEntry;
import me.shedaniel.clothconfig2.gui.entries.NestedListListEntry;
import me.shedaniel.clothconfig2.impl.builders.BooleanToggleBuilder;
import me.shedaniel.clothconfig2.impl.builders.TextDescriptionBuilder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

/**
 * The in-game settings screen, built with Cloth Config: general switches, the per-item
 * animation list and the animation switches.
 */
public final class ConfigScreen {

    /**
     * No instances; the screen is only built through the static create method.
     */
    private ConfigScreen() {}

    public static Screen create(Screen parent) {
        // Every save consumer below captures this same instance, so what they assign is exactly
        // what ModConfig.save writes afterwards.
        ModConfig config = ModConfig.get();
        // Switching the mod on or off takes a resource reload once the settings are saved.
        boolean wasEnabled = config.enabled;
        ConfigBuilder builder = ConfigBuilder.create()
                .setParentScreen(parent)
                .setTitle(Component.translatable("spa_packs.config.title"))
                .setSavingRunnable(() -> SafeMode.run("saving the settings", () -> {
                    ModConfig.save();
                    // Compared with the value captured when the screen opened, so switching off
                    // and back on before saving triggers no reload.
                    if (config.enabled != wasEnabled) {
                        Minecraft.getInstance().reloadResourcePacks();
                    }
                }));
        // One entry builder is handed down to the helper methods so all entries are built for this
        // same screen.
        ConfigEntryBuilder entries = builder.entryBuilder();

        ConfigCategory general = builder.getOrCreateCategory(Component.translatable("spa_packs.config.general"));
        general.addEntry(entries.startBooleanToggle(Component.translatable("spa_packs.config.enabled"), config.enabled)
                .setDefaultValue(true)
                .setTooltip(Component.translatable("spa_packs.config.enabled.tooltip"))
                .setSaveConsumer(value -> config.enabled = value)
                .build());
        // Kept in a local as well as added, because the Requirement checks in animations() read
        // this entry's current on-screen value to show or hide the two switch sets before anything
        // is saved.
        BooleanListEntry cem = entries.startBooleanToggle(
                        Component.translatable("spa_packs.config.cem.enabled"), config.cemEnabled)
                .setDefaultValue(false)
                .setTooltip(Component.translatable("spa_packs.config.cem.enabled.tooltip"))
                .setSaveConsumer(value -> config.cemEnabled = value)
                .build();
        general.addEntry(cem);
        general.addEntry(entries.startBooleanToggle(
                        Component.translatable("spa_packs.config.cape_physics"), config.capePhysics)
                .setDefaultValue(true)
                .setTooltip(Component.translatable("spa_packs.config.cape_physics.tooltip"))
                .setSaveConsumer(value -> config.capePhysics = value)
                .build());
        general.addEntry(entries.startBooleanToggle(
                        Component.translatable("spa_packs.config.lantern_physics"), config.lanternPhysics)
                .setDefaultValue(true)
                .setTooltip(Component.translatable("spa_packs.config.lantern_physics.tooltip"))
                .setSaveConsumer(value -> config.lanternPhysics = value)
                .build());
        general.addEntry(entries.startBooleanToggle(
                        Component.translatable("spa_packs.config.foot_ik"), config.footIk)
                .setDefaultValue(true)
                .setTooltip(Component.translatable("spa_packs.config.foot_ik.tooltip"))
                .setSaveConsumer(value -> config.footIk = value)
                .build());
        general.addEntry(entries.startBooleanToggle(
                        Component.translatable("spa_packs.config.hand_reach"), config.handReach)
                .setDefaultValue(true)
                .setTooltip(Component.translatable("spa_packs.config.hand_reach.tooltip"))
                .setSaveConsumer(value -> config.handReach = value)
                .build());

        ConfigCategory compat = builder.getOrCreateCategory(Component.translatable("spa_packs.config.compat"));
        compat.addEntry(entries.startTextDescription(
                        Component.translatable("spa_packs.config.items.description")).build());
        // Read once when the screen opens: the line shows the item id held at that moment, or the
        // "none" text when the hand is empty or there is no player, such as from the title screen.
        String held = heldItem();
        compat.addEntry(entries.startTextDescription(held.isEmpty()
                ? Component.translatable("spa_packs.config.items.held.none")
                : Component.translatable("spa_packs.config.items.held", held)).build());
        compat.addEntry(itemList(entries, config));

        // The CEM entry itself is passed, not config.cemEnabled, so the visible set follows the
        // toggle live.
        animations(builder.getOrCreateCategory(Component.translatable("spa_packs.config.animations")),
                entries, config, cem);
        return builder.build();
    }

    /** A page of switches for each model form, each set shown only while that form is selected. */
    private static void animations(ConfigCategory category, ConfigEntryBuilder entries,
                                   ModConfig config, BooleanListEntry cem) {
        // The CEM toggle decides which of the two sets is shown.
        switches(category, entries, AnimationToggles.BENT, "", Requirement.isFalse(cem),
                new LinkedHashSet<>(config.disabledAnimations),
                list -> config.disabledAnimations = list,
                new LinkedHashSet<>(config.enabledAnimations),
                list -> config.enabledAnimations = list);
        // The CEM set uses the ".cem" suffix, so its description key becomes
        // spa_packs.config.animations.cem.description and its tooltips are looked up under
        // spa_packs.anim.cem first. Each call gets LinkedHashSet copies, which keep the list
        // order, drop duplicates, and collect edits until the consumers store them as new lists.
        switches(category, entries, AnimationToggles.CEM, ".cem", Requirement.isTrue(cem),
                new LinkedHashSet<>(config.disabledAnimationsCem),
                list -> config.disabledAnimationsCem = list,
                new LinkedHashSet<>(config.enabledAnimationsCem),
                list -> config.enabledAnimationsCem = list);
    }

    /**
     * Adds a description line, then a heading whenever the group changes, then one toggle per
     * switch, all hidden unless shown holds. Headings only come out where consecutive switches
     * differ in group, so the list must be ordered by group; a group that appears twice apart gets
     * two headings.
     */
    private static void switches(ConfigCategory category, ConfigEntryBuilder entries,
                                 List<AnimationToggles.Switch> set, String mode,
                                 Requirement shown,
                                 Set<String> off, Consumer<List<String>> saveOff,
                                 Set<String> on, Consumer<List<String>> saveOn) {
        category.addEntry(entries.startTextDescription(
                        Component.translatable("spa_packs.config.animations" + mode + ".description"))
                .setDisplayRequirement(shown).build());
        // Starting at null makes the first switch always emit a heading, since no group equals
        // null.
        String group = null;
        for (AnimationToggles.Switch s : set) {
            if (!s.group().equals(group)) {
                group = s.group();
                category.addEntry(entries.startTextDescription(
                                Component.translatable("spa_packs.config.animations.group." + group))
                        .setDisplayRequirement(shown).build());
            }
            String key = s.id();
            // A default-on switch records what was turned off, the others what was turned on.
            boolean value = s.defaultOn() ? !off.contains(key) : on.contains(key);
            // Falls back to the unprefixed tooltip key when the mode has none of its own.
            String tooltip = "spa_packs.anim" + mode + "." + key + ".tooltip";
            // Example: with mode ".cem" and key "k", spa_packs.anim.cem.k.tooltip is tried, then
            // spa_packs.anim.k.tooltip. The label key never carries the mode.
            if (!Language.getInstance().has(tooltip)) tooltip = "spa_packs.anim." + key + ".tooltip";
            category.addEntry(entries.startBooleanToggle(
                            Component.translatable("spa_packs.anim." + key), value)
                    .setDefaultValue(s.defaultOn())
                    .setTooltip(Component.translatable(tooltip))
                    .setDisplayRequirement(shown)
                    .setSaveConsumer(now -> {
                        // The toggles of one mode share the off and on sets, so each save consumer
                        // sees the changes of those before it and hands over a fresh ArrayList of
                        // the whole current set.
                        if (s.defaultOn()) {
                            if (now) off.remove(key); else off.add(key);
                            saveOff.accept(new ArrayList<>(off));
                        } else {
                            if (now) on.add(key); else on.remove(key);
                            saveOn.accept(new ArrayList<>(on));
                        }
                    })
                    .build());
        }
    }

    /**
     * A nested list in which each row expands into an item-id text field and an animation
     * selector. The rows are copies, so edits reach config only when the list save consumer
     * replaces config.itemAnimations with a new list.
     */
    private static NestedListListEntry<ModConfig.ItemAnimation, MultiElementListEntry<ModConfig.ItemAnimation>> itemList(
            ConfigEntryBuilder entries, ModConfig config
    ) {
        List<ModConfig.ItemAnimation> rows = new ArrayList<>();
        for (ModConfig.ItemAnimation a : config.itemAnimations) {
            // Null entries in the config are dropped here, so the next save also leaves them out
            // of the stored list.
            if (a != null) {
                rows.add(a.copy());
            }
        }
        return new NestedListListEntry<>(
                Component.translatable("spa_packs.config.items"),
                rows,
                true,
                () -> Optional.of(new Component[]{Component.translatable("spa_packs.config.items.tooltip")}),
                list -> config.itemAnimations = new ArrayList<>(list),
                ArrayList::new,
                entries.getResetButtonKey(),
                true,
                false,
                (value, list) -> {
                    // A null value means the row was just added; it is prefilled with the
                    // currently held item id.
                    ModConfig.ItemAnimation row = value;
                    if (row == null) {
                        row = new ModConfig.ItemAnimation();
                        // With nothing held this is "", so the new row's title falls back to the
                        // "new" text.
                        row.item = heldItem();
                    }
                    // A final alias, because row is reassigned above and the save lambdas need an
                    // effectively final variable.
                    final ModConfig.ItemAnimation edited = row;
                    // An animation key that ItemChoice.of does not recognise yields null, and the
                    // selector then starts on SWORD.
                    ItemChoice current = ItemChoice.of(row.animation);
                    List<AbstractConfigListEntry<?>> fields = new ArrayList<>();
                    fields.add(entries.startStrField(Component.translatable("spa_packs.config.items.item"), row.item)
                            .setDefaultValue("")
                            .setTooltip(Component.translatable("spa_packs.config.items.item.tooltip"))
                            .setSaveConsumer(id -> edited.item = id == null ? "" : id.trim())
                            .build());
                    fields.add(entries.startSelector(Component.translatable("spa_packs.config.items.animation"),
                                    ItemChoice.values(), current == null ? ItemChoice.SWORD : current)
                            .setNameProvider(ConfigScreen::label)
                            .setDefaultValue(ItemChoice.SWORD)
                            .setTooltip(Component.translatable("spa_packs.config.items.animation.tooltip"))
                            .setSaveConsumer(choice -> edited.animation = choice.key)
                            .build());
                    // The title is computed once when the row entry is built from the item value
                    // at that time.
                    Component title = row.item.isBlank()
                            ? Component.translatable("spa_packs.config.items.new")
                            : Component.literal(row.item);
                    return new MultiElementListEntry<>(title, row, fields, true);
                }
        );
    }

    /** What the selector shows: the choice's type, then its own name. */
    private static Component label(ItemChoice choice) {
        // Example: a choice with key "a:b" gets its name from spa_packs.config.items.choice.a.b,
        // since colons are replaced with dots in the key.
        return Component.translatable("spa_packs.config.items.type." + choice.type)
                .append(" · ")
                .append(Component.translatable("spa_packs.config.items.choice."
                        + choice.key.replace(':', '.')));
    }

    /** The id of the item in the player's main hand, or empty when there is none. */
    private static String heldItem() {
        // The player is null when no world is loaded.
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || player.getMainHandItem().isEmpty()) {
            return "";
        }
        // The registry key is a namespaced id such as minecraft:diamond_sword.
        return BuiltInRegistries.ITEM.getKey(player.getMainHandItem().getItem()).toString();
    }
}
