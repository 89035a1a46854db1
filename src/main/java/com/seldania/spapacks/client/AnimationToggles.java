/*
 * Decides which parts of a Plan stay animated according to the user's animation switches. movement
 * and action map plan facts (environment, state, clip and action name) to a switch id, with
 * separate sets for the bent rig and for cem. offSwitch looks the id up and asks ModConfig whether
 * it is off. apply walks a plan's layers with these, drops the layers whose switch is off, marks
 * which of six body parts are handed back or kept, and may give the base movement to vanilla. The
 * id maps are built once from BENT and CEM at class initialisation, and duplicate ids make that
 * initialisation fail.
 */
package com.seldania.spapacks.client;

import com.seldania.spapacks.anim.graph.Plan;
import com.seldania.spapacks.anim.graph.Sample;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The config switches for animations and the mapping from plan facts to their ids.
 */
public final class AnimationToggles {
    /**
     * One switch: its id, the group it is listed under, whether it is on by default, and
     * whether turning it off skips the animation instead of handing the parts to vanilla.
     */
    public record Switch(String id, String group, boolean defaultOn, boolean skip) {}

    /**
     * Default on, no skip: turning this off hands the affected parts to vanilla animation.
     */
    private static Switch vanilla(String id, String group) {
        return new Switch(id, group, true, false);
    }

    /**
     * Default on, skip: turning this off just drops the animation and hands nothing to vanilla.
     */
    private static Switch addition(String id, String group) {
        return new Switch(id, group, true, true);
    }

    /** The bent rig's switches, in menu order. */
    public static final List<Switch> BENT = List.of(
            vanilla("move", "ground"),
            vanilla("walk_back", "ground"),
            vanilla("sneak", "ground"),
            vanilla("crawl", "ground"),
            vanilla("jump", "air"),
            vanilla("fall", "air"),
            vanilla("swim", "water"),
            vanilla("tread", "water"),
            vanilla("climb", "climb"),
            vanilla("glide", "glide"),
            vanilla("fly", "fly"),
            vanilla("horse", "ride"),
            vanilla("boat", "ride"),
            vanilla("cart", "ride"),
            addition("draw_weapon", "hands"),
            addition("draw_item", "hands"),
            vanilla("punch", "items"),
            vanilla("sword", "items"),
            vanilla("eat", "items"),
            vanilla("hold", "items")
    );

    /** The cem switches, in menu order. */
    public static final List<Switch> CEM = List.of(
            new Switch("sprint_stop", "ground", false, true),
            addition("idle_special", "ground"),
            addition("held_idle", "ground"),
            vanilla("horse", "ride"),
            addition("bounce", "bounce"),
            addition("swap_hands", "hands"),
            addition("draw_weapon", "hands"),
            addition("draw_item", "hands"),
            vanilla("punch", "items"),
            vanilla("sword", "items"),
            vanilla("pickaxe", "items"),
            vanilla("axe", "items"),
            vanilla("shovel", "items"),
            vanilla("hoe", "items"),
            vanilla("bow", "items"),
            vanilla("crossbow", "items"),
            vanilla("shield", "items"),
            vanilla("trident_throw", "items"),
            vanilla("trident_attack", "items"),
            vanilla("eat", "items"),
            vanilla("hold", "items")
    );

    private AnimationToggles() {}

    /** The switch id a movement state falls under, or null for none. */
    static String movement(String environment, String state, boolean cem) {
        // Without an environment no switch applies, on either side.
        if (environment == null) return null;

        // The cem side recognises only a few ground states, a riding mount and bounce; anything
        // else maps to null and so can never be switched off.
        if (cem) {
            return switch (environment) {
                case "ground" -> state == null ? null : switch (state) {
                    case "sprint_stop" -> "sprint_stop";
                    case "fidget" -> "idle_special";
                    case "afk_item_intro", "afk_item" -> "held_idle";
                    default -> null;
                };
                case "riding" -> "mount".equals(state) ? "horse" : null;
                case "bounce" -> "bounce";
                default -> null;
            };
        }

        return switch (environment) {
            // On the bent side, any ground state not named here falls under move, except
            // sprint_stop, which has no bent switch.
            case "ground" -> state == null ? null : switch (state) {
                case "sneak" -> "sneak";
                case "crawl" -> "crawl";
                case "fidget" -> "idle_special";
                case "afk_item_intro", "afk_item" -> "held_idle";
                case "sprint_stop" -> null;
                default -> "move";
            };
            // Any air state other than jump or jump_arc counts as fall.
            case "air" -> state == null ? null : switch (state) {
                case "jump", "jump_arc" -> "jump";
                default -> "fall";
            };
            case "climb" -> "climb";
            // On the bent side, step_off counts as ground movement and bounce counts as falling.
            case "step_off" -> "move";
            case "bounce" -> "fall";
            case "gliding" -> "glide";
            case "flying" -> "fly";
            // tread maps to tread, null to null, and any other state to swim; the equals test is
            // null-tolerant, so it can come first.
            case "water" -> "tread".equals(state) ? "tread" : state == null ? null : "swim";
            case "riding" -> state == null ? null : switch (state) {
                case "cart" -> "cart";
                case "boat_turn_left", "boat_turn_right", "boat_row_back", "boat_row", "boat_idle" -> "boat";
                case "mount" -> "horse";
                default -> null;
            };
            default -> null;
        };
    }

    /**
     * The switch id a plan's movement falls under; walking backwards is reported as
     * {@code walk_back} instead of {@code move}.
     */
    static String movement(Plan plan, boolean cem) {
        String id = movement(plan.environment, plan.state, cem);

        // Only a move result is refined, so a backwards-heavy base during a sneak still reports
        // sneak.
        return "move".equals(id) && walkingBack(plan) ? "walk_back" : id;
    }

    /** True while at least half of the base weight is the {@code walk_back} clip. */
    private static boolean walkingBack(Plan plan) {
        float back = 0;

        for (Sample s : plan.base) {
            if ("walk_back".equals(s.clip)) back += s.weight;
        }

        // Exactly half counts. For example, walk_back at 0.5 plus walk at 0.5 reports walk_back.
        return back >= 0.5f;
    }

    /**
     * The switch id an action layer falls under, or null for none. The clip decides first,
     * then the action name.
     */
    static String action(String action, String clip, boolean cem) {
        String byClip = clip == null ? null : switch (clip) {
            case "punch", "interact" -> "punch";
            case "tool_sword_swing", "sword_swing_first", "sword_swing_second" -> "sword";
            case "tool_pickaxe_swing" -> "pickaxe";
            case "tool_axe_swing" -> "axe";
            case "tool_shovel_swing" -> "shovel";
            case "tool_hoe_swing" -> "hoe";
            case "tool_trident_swing" -> "trident_attack";
            case "use_bow", "release_bow" -> "bow";
            case "use_crossbow", "release_crossbow", "hold_crossbow" -> "crossbow";
            case "use_shield" -> "shield";
            case "use_trident_throw", "release_trident" -> "trident_throw";
            case "eating", "drinking" -> "eat";
            case "swap_hands" -> "swap_hands";
            case "draw_weapon" -> "draw_weapon";
            case "draw_item" -> "draw_item";
            default -> null;
        };

        // A recognised clip wins over the action name. For example, action swing with clip
        // tool_axe_swing gives axe, not punch.
        if (byClip != null) return byClip;
        if (action == null) return null;

        return switch (action) {
            case "swing" -> "punch";
            case "sword_combo", "hold_sword", "hold_sword_move" -> "sword";
            case "hold_main", "hold_off", "hold_both" -> "hold";
            case "crossbow_ready" -> "crossbow";
            // Landing falls under the jump switch on the bent rig but under no switch on the cem
            // side.
            case "land" -> cem ? null : "jump";
            case "draw" -> "draw_item";
            case "swap_hands" -> "swap_hands";
            default -> null;
        };
    }

    private static final Map<String, Switch> BENT_BY_ID = byId(BENT);
    private static final Map<String, Switch> CEM_BY_ID = byId(CEM);

    private static Map<String, Switch> byId(List<Switch> set) {
        Map<String, Switch> out = new HashMap<>();
        for (Switch s : set) {
            // Each set is checked on its own, so the same id, such as horse, may appear in both
            // BENT and CEM.
            if (out.put(s.id(), s) != null) throw new IllegalStateException("two animation switches named " + s.id());
        }
        return Map.copyOf(out);
    }

    /** The switch named {@code id} if the config has it off, otherwise null. */
    static Switch offSwitch(String id, boolean cem) {
        // A null id, or one missing from the current side's set, yields null. For example, pickaxe
        // on the bent side is never off.
        Switch s = id == null ? null : (cem ? CEM_BY_ID : BENT_BY_ID).get(id);

        if (s == null) return null;

        // Default-on switches are off when listed as off; default-off ones unless listed as on.
        ModConfig.Switches set = ModConfig.switches(cem);
        // For example, sprint_stop is default off, so it counts as off until the config lists it
        // in on. move counts as off only when listed in off.
        boolean off = s.defaultOn() ? set.off().contains(id) : !set.on().contains(id);

        return off ? s : null;
    }

    /** True when the switch for a draw with this clip is off. */
    static boolean drawOff(String clip) {
        // The side is read at call time, so the same clip can map differently on the bent and cem
        // sides.
        boolean cem = PlayerAnimations.cemSide();
        String id = action("draw", clip, cem);

        return offSwitch(id, cem) != null;
    }

    /** True when the state's switch is off and skips its animation. */
    static boolean skipped(String environment, String state) {
        // Every bent movement id that has a switch is a vanilla one, so this can only be true on
        // the cem side.
        Switch s = offSwitch(movement(environment, state, PlayerAnimations.cemSide()), PlayerAnimations.cemSide());

        return s != null && s.skip();
    }

    /**
     * Applies the config switches to a plan: action layers whose switch is off are removed
     * (marking their parts in {@code actionOff} unless the switch skips), parts of kept layers
     * are recorded in {@code kept}, and an off movement switch gives the base to vanilla.
     */
    static void apply(Plan plan) {
        if (plan == null) return;

        // clearToggles runs before any actionOff or kept marks are made in this pass.
        plan.clearToggles();
        boolean cem = PlayerAnimations.cemSide();

        Iterator<Plan.Layer> it = plan.layers.iterator();

        while (it.hasNext()) {
            Plan.Layer l = it.next();
            Switch off = offSwitch(action(l.action, l.sample.clip, cem), cem);
            // Kept layers without weight or mixed additively mark nothing.
            if (off == null && (l.weight <= 0 || l.additive)) continue;

            // A layer covers only the parts in both its mask and its override. For example, upper
            // and arms give just the two arms. A null override covers nothing, so that layer marks
            // no parts.
            boolean[] parts = l.additive ? null : and(parts(l.mask, l.sample.mirror), parts(l.override, l.sample.mirror));

            if (off != null) {
                // Removing through the iterator avoids a ConcurrentModificationException on the
                // layer list.
                it.remove();
                if (parts != null && !off.skip()) {
                    for (int p = 0; p < 6; p++) if (parts[p]) plan.actionOff[p] = 1f;
                }
            } else if (parts != null) {
                // kept is OR-ed across all kept layers, so a part stays marked once any layer
                // covers it.
                for (int p = 0; p < 6; p++) plan.kept[p] |= parts[p];
            }
        }

        // A cem plan on the cem side is not switched by its movement.
        Switch off = plan.cem && cem ? null : offSwitch(movement(plan, cem), cem);
        // An off movement switch that skips leaves the base alone; only a vanilla-type one hands
        // it over.
        if (off != null && !off.skip()) plan.giveBaseToVanilla();
    }

    /** The body parts a region covers, in order: body, head, right arm, left arm, right leg, left leg. */
    static boolean[] parts(String region, boolean mirror) {
        // All six slots start false, which is also what a null or unknown region returns.
        boolean[] p = new boolean[6];
        if (region == null) return p;

        switch (region) {
            case "full" -> Arrays.fill(p, true);
            case "upper" -> {
                p[0] = p[1] = p[2] = p[3] = true;
            }
            case "lower" -> {
                p[0] = p[4] = p[5] = true;
            }
            case "arms" -> {
                p[2] = p[3] = true;
            }
            case "arms_head" -> {
                p[1] = p[2] = p[3] = true;
            }
            case "head" -> p[1] = true;
            case "spine" -> p[0] = true;
            case "legs" -> {
                p[4] = p[5] = true;
            }
            // Mirroring swaps the arms. For example, right_arm with mirror set marks index 3, the
            // left arm.
            case "right_arm" -> p[mirror ? 3 : 2] = true;
            case "left_arm" -> p[mirror ? 2 : 3] = true;
            default -> {
            }
        }
        return p;
    }

    /**
     * Element-wise AND; both inputs must have at least six slots.
     */
    private static boolean[] and(boolean[] a, boolean[] b) {
        boolean[] out = new boolean[6];
        for (int i = 0; i < 6; i++) out[i] = a[i] && b[i];
        return out;
    }
}
