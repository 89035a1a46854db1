/*
 * Samples a living entity's client-side state into a TickInput each tick, and picks the named
 * animation clips for swinging, using, releasing, holding, idling and drawing into Signals. For
 * each item, clip choice first asks the per-user rules from ModConfig, then the rules SpaResources
 * loaded from resource packs. It falls back to built-in tag and item checks only when neither
 * matches. Items are keyed by their registry id text, and an empty stack maps to the empty string.
 * Probe answers block queries below one entity and is re-pointed with at before each use, so one
 * instance can be reused.
 */
package com.seldania.spapacks.client;

import com.seldania.spapacks.anim.signal.ClipSignal;
import com.seldania.spapacks.anim.signal.ItemRules;
import com.seldania.spapacks.anim.signal.Signal;
import com.seldania.spapacks.anim.signal.Signals;
import com.seldania.spapacks.anim.signal.TickInput;
import com.seldania.spapacks.anim.signal.WorldProbe;
import com.seldania.spapacks.platform.Game;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.block.Blocks;

/**
 * Static helpers only; the private constructor keeps it from being instantiated.
 */
final class SignalCapture {

	private SignalCapture() {}

	/**
	 * Overwrites every field of input on each call except movementKeys, jumpKey and paddlePhase.
	 * Those are written only for a LocalPlayer or while riding a boat, and otherwise keep whatever
	 * value input already held.
	 */
	static void tick(LivingEntity entity, TickInput input) {
		var player = entity instanceof Player pl ? pl : null;
		var clientPlayer = entity instanceof AbstractClientPlayer cp ? cp : null;
		var client = Minecraft.getInstance();

		// True only for the entity that is the client's own player.
		input.local = entity == client.player;
		input.x = entity.getX();
		input.y = entity.getY();
		input.z = entity.getZ();
		input.velocityY = entity.getDeltaMovement().y;
		input.bodyYaw = entity.yBodyRot;
		input.limbSwing = entity.walkAnimation.position();

		input.onGround = entity.onGround();
		// Checks the block under the feet only while on the ground, so an airborne entity never
		// reports slime here; Probe.slimeBelow scans further down.
		input.onSlime = input.onGround && entity.level().getBlockState(entity.getOnPos()).is(Blocks.SLIME_BLOCK);

		if (entity instanceof LocalPlayer local) {
			input.movementKeys = Game.movementKeys(local);
			input.jumpKey = Game.jumpKey(local);
		}
		input.sneaking = entity.isCrouching();
		input.sprinting = entity.isSprinting();
		input.crawling = entity.isVisuallyCrawling();
		// Counts as swimming when the entity's swim flag is set, or when its swimming pose is
		// shown while it is in water; a swim pose out of water does not count.
		input.swimming = entity.isSwimming() || (entity.isVisuallySwimming() && entity.isInWater());
		input.inWater = entity.isInWater();
		input.submerged = entity.isUnderWater();
		input.climbing = entity.onClimbable();
		input.gliding = entity.isFallFlying();
		// Abilities exist only on players, so any other entity always reads false.
		input.flying = player != null && player.getAbilities().flying;
		input.sleeping = entity.isSleeping();

		input.slowFalling = entity.hasEffect(MobEffects.SLOW_FALLING);
		input.fallDistance = entity.fallDistance;

		var vehicle = entity.getVehicle();
		// Vehicle code: 0 none, 1 boat, 2 minecart, 3 horse family, 4 anything else; checks run in
		// this order, so the first matching type wins.
		input.vehicle = vehicle == null ? 0
				: vehicle instanceof Boat ? 1
						: vehicle instanceof AbstractMinecart ? 2
								: vehicle instanceof AbstractHorse ? 3 : 4;
		// Reset before the boat check, so leaving a boat clears the driver and oar flags set on an
		// earlier tick.
		input.boatDriver = false;
		input.leftOar = false;
		input.rightOar = false;
		if (vehicle instanceof Boat boat) {
			input.boatDriver = boat.getControllingPassenger() == entity;
			input.leftOar = boat.getPaddleState(0);
			input.rightOar = boat.getPaddleState(1);
			// Divides rowing time by 2π to give the paddle angle in turns; for example, a rowing
			// time of π gives 0.5.
			input.paddlePhase = boat.getRowingTime(0, 0f) / (Math.PI * 2);
		}

		input.hurtTime = entity.hurtTime;

		input.swinging = Game.swinging(entity);
		input.swingTicks = Game.swingTicks(entity);
		// swingHand may be null, in which case the sword check uses the main hand and swingOffhand
		// stays false.
		var swung = Game.swingHand(entity);
		input.swingOffhand = swung == InteractionHand.OFF_HAND;
		input.swingSword = sword(entity.getItemInHand(swung == null ? InteractionHand.MAIN_HAND : swung));
		input.holdSword = sword(entity.getMainHandItem());

		input.using = entity.isUsingItem();
		// 0 when not using an item or when the use animation has no code in useAction.
		input.useAction = input.using ? useAction(entity.getUseItem().getUseAnimation()) : 0;
		input.useOffhand = entity.getUsedItemHand() == InteractionHand.OFF_HAND;
		input.useTicks = input.using ? entity.getTicksUsingItem() : 0;

		var main = entity.getMainHandItem();
		var off = entity.getOffhandItem();
		input.crossbowChargedMain = main.getItem() instanceof CrossbowItem && CrossbowItem.isCharged(main);
		input.crossbowChargedOff = off.getItem() instanceof CrossbowItem && CrossbowItem.isCharged(off);
		input.mainItem = id(main);
		input.offItem = id(off);
		// The selected hotbar slot is read only for the client's own player; every other entity
		// gets -1.
		input.mainSlot = player != null && player == Minecraft.getInstance().player ? Game.selectedSlot(player) : -1;
		input.lanternMain = lantern(main);
		input.lanternOff = lantern(off);
		input.mainArmLeft = entity.getMainArm() == HumanoidArm.LEFT;

		input.bcAttacking = clientPlayer != null && ExternalCapture.betterCombatAttacking(clientPlayer);
		// bcArms always mirrors bcAttacking.
		input.bcArms = input.bcAttacking;
		input.bcPlaying = clientPlayer != null && ExternalCapture.betterCombatPlaying(clientPlayer);
		input.externalBody = clientPlayer != null && ExternalCapture.parCoolAnimating(clientPlayer);
		input.carrying = clientPlayer != null && ExternalCapture.carrying(clientPlayer);
	}

	/**
	 * Writes this frame's clip names into signals, passing null for any slot that should have no
	 * clip. RELEASE_KIND must already be set in signals, because the release clip is read from it.
	 */
	static void clips(LivingEntity entity, Signals signals) {
		var packs = SpaResources.items();

		var hand = Game.swingHand(entity);
		if (hand == null)
			hand = InteractionHand.MAIN_HAND;
		var swing = entity.getItemInHand(hand);
		var main = entity.getMainHandItem();
		var off = entity.getOffhandItem();
		var mainId = id(main);
		var offId = id(off);
		// Reuses an id already computed when the swung stack is the same object as one of the held
		// stacks.
		var swingId = swing == main ? mainId : swing == off ? offId : id(swing);

		var swingRule = rule(packs, swingId, ItemRules.Type.SWING);
		// A matching SWING rule supplies the clip through clip(); otherwise swing() picks one by
		// item tag.
		signals.clip(ClipSignal.SWING, swingRule != null ? swingRule.clip() : swing(swing));

		String use = null;
		if (entity.isUsingItem()) {
			var useRule = rule(packs, id(entity.getUseItem()), ItemRules.Type.USE);
			use = useRule != null ? useRule.clip() : use(entity.getUseItem().getUseAnimation());
		}
		signals.clip(ClipSignal.USE, use);

		// Kinds 4, 5 and 6 match the useAction codes for bow, spear and crossbow; any other value
		// clears the release clip.
		int kind = (int) signals.get(Signal.RELEASE_KIND);
		signals.clip(ClipSignal.RELEASE,
				kind == 5 ? "release_trident" : kind == 6 ? "release_crossbow" : kind == 4 ? "release_bow" : null);

		var mainHold = rule(packs, mainId, ItemRules.Type.HOLD);
		var offHold = rule(packs, offId, ItemRules.Type.HOLD);
		var holdMain = mainHold != null ? mainHold.clip() : hold(main);
		var holdOff = offHold != null ? offHold.clip() : hold(off);
		signals.clip(ClipSignal.HOLD_MAIN, holdMain);
		signals.clip(ClipSignal.HOLD_OFF, holdOff);
		// HOLDING is true when either hand got a hold clip, whether it came from a rule or from
		// the filled-map fallback.
		signals.set(Signal.HOLDING, holdMain != null || holdOff != null);

		// Both hands must have enabled HOLD rules naming the same non-null both() value. For
		// example, two items whose rules give the same both name set HOLD_BOTH, while a missing or
		// different name clears it.
		boolean both = mainHold != null && offHold != null && mainHold.enabled() && offHold.enabled()
				&& mainHold.both() != null && mainHold.both().equals(offHold.both());
		signals.clip(ClipSignal.HOLD_BOTH, both ? mainHold.both() : null);
		signals.set(Signal.HOLD_BOTH, both);

		// Idle clips look only at the main-hand item, and a disabled rule counts as no rule.
		var idle = rule(packs, mainId, ItemRules.Type.IDLE);
		boolean idleItem = idle != null && idle.enabled();
		signals.clip(ClipSignal.IDLE_LOOP, idleItem ? idle.animation() : null);
		signals.clip(ClipSignal.IDLE_INTRO, idleItem ? idle.intro() : null);

		var drawRule = rule(packs, mainId, ItemRules.Type.DRAW);
		// An existing DRAW rule decides outright and gives null when disabled; draw() classifies
		// the item only when no rule exists.
		signals.clip(ClipSignal.DRAW,
				drawRule != null ? (drawRule.enabled() ? drawRule.animation() : null) : draw(main, mainId));
		// AFK_ITEM follows the same enabled idle rule as the idle clips.
		signals.set(Signal.AFK_ITEM, idleItem);
		signals.set(Signal.CEM_FULL, CemContent.full());
	}

	/**
	 * User rules from ModConfig shadow pack rules for the same id and type.
	 */
	private static ItemRules.Rule rule(ItemRules packs, String id, ItemRules.Type type) {
		var own = ModConfig.itemRules().match(id, type);
		return own != null ? own : packs.match(id, type);
	}

	/**
	 * With a SWING rule, the item counts as a sword only if the rule is enabled and names
	 * tool_sword_swing; without a rule, the swords tag decides.
	 */
	private static boolean sword(ItemStack stack) {
		var r = rule(SpaResources.items(), id(stack), ItemRules.Type.SWING);
		return r != null ? (r.enabled() && "tool_sword_swing".equals(r.animation())) : stack.is(ItemTags.SWORDS);
	}

	/**
	 * Swing animation names that make an item draw as a weapon.
	 */
	private static final Set<String> WEAPON_SWINGS = Set.of(
			"tool_sword_swing", "tool_axe_swing", "tool_trident_swing", "tool_mace_swing");

	/**
	 * An empty hand gets no draw clip. A SWING rule overrides the tag checks, so an item whose
	 * swing rule is disabled draws as a plain item.
	 */
	private static String draw(ItemStack stack, String id) {
		if (stack.isEmpty())
			return null;
		var r = rule(SpaResources.items(), id, ItemRules.Type.SWING);
		boolean weapon = r != null
				? (r.enabled() && WEAPON_SWINGS.contains(r.animation()))
				: (stack.is(ItemTags.SWORDS) || stack.is(ItemTags.AXES) || stack.is(Items.TRIDENT) || mace(stack)
						|| stack.getItem() instanceof ProjectileWeaponItem);
		return weapon ? "draw_weapon" : "draw_item";
	}

	private static boolean mace(ItemStack stack) {
		return stack.is(Items.MACE);
	}

	private static boolean lantern(ItemStack stack) {
		return stack.is(Items.LANTERN) || stack.is(Items.SOUL_LANTERN);
	}

	/**
	 * Fallback swing clip used when no rule matches: an empty hand punches, tool tags, trident and
	 * mace each get their own clip, and anything else interacts. Tags are tested in order, so an
	 * item in several tags takes the first match.
	 */
	private static String swing(ItemStack stack) {
		if (stack.isEmpty())
			return "punch";
		if (stack.is(ItemTags.SWORDS))
			return "tool_sword_swing";
		if (stack.is(ItemTags.PICKAXES))
			return "tool_pickaxe_swing";
		if (stack.is(ItemTags.AXES))
			return "tool_axe_swing";
		if (stack.is(ItemTags.SHOVELS))
			return "tool_shovel_swing";
		if (stack.is(ItemTags.HOES))
			return "tool_hoe_swing";
		if (stack.is(Items.TRIDENT))
			return "tool_trident_swing";
		if (mace(stack))
			return "tool_mace_swing";
		return "interact";
	}

	/**
	 * Fallback use clip for each use animation; NONE and any other unlisted value give no clip.
	 */
	private static String use(UseAnim action) {
		return switch (action) {
		case EAT -> "eating";
		case DRINK -> "drinking";
		case BLOCK -> "use_shield";
		case BOW -> "use_bow";
		case SPEAR -> "use_trident_throw";
		case CROSSBOW -> "use_crossbow";
		case SPYGLASS -> "use_spyglass";
		case TOOT_HORN -> "toot_horn";
		case BRUSH -> "brush";
		default -> null;
		};
	}

	/**
	 * Only a filled map gets a default hold clip.
	 */
	private static String hold(ItemStack stack) {
		return stack.is(Items.FILLED_MAP) ? "hold_map" : null;
	}

	/**
	 * Numeric codes for the use animation, stored in TickInput.useAction; clips matches release
	 * kinds against codes 4 to 6.
	 */
	private static int useAction(UseAnim action) {
		return switch (action) {
		case EAT -> 1;
		case DRINK -> 2;
		case BLOCK -> 3;
		case BOW -> 4;
		case SPEAR -> 5;
		case CROSSBOW -> 6;
		case SPYGLASS -> 7;
		case TOOT_HORN -> 8;
		case BRUSH -> 9;
		default -> 0;
		};
	}

	/**
	 * Registry key as namespace:path text, or the empty string for an empty stack, so rule lookups
	 * never receive null.
	 */
	private static String id(ItemStack stack) {
		return stack.isEmpty() ? ""
				: BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
	}

	/**
	 * Mutable and tied to one entity: at must be called before the queries, which read the stored
	 * entity's level and position.
	 */
	static final class Probe implements WorldProbe {
		private LivingEntity player;

		Probe at(LivingEntity player) {
			this.player = player;
			return this;
		}

		@Override
		public boolean slimeBelow() {
			var world = player.level();
			// Checks five blocks. The first is 0.2 below the feet, so a slime block directly
			// underneath is found even when standing exactly on its top face; each later step goes
			// one block lower, giving offsets 0.2, 1.2 and so on down to 4.2.
			for (int d = 0; d <= 4; d++) {
				var pos = BlockPos.containing(player.getX(), player.getY() - 0.2 - d, player.getZ());
				if (world.getBlockState(pos).is(Blocks.SLIME_BLOCK))
					return true;
			}
			return false;
		}

		@Override
		public int clearBelow(int max) {
			var world = player.level();
			int clear = 0;
			// Counts consecutive non-conducting blocks straight down, starting one below the feet,
			// and stops at the first redstone-conducting block. For example, air, air, stone with
			// max 5 returns 2, and a conducting block directly below returns 0.
			for (int d = 1; d <= max; d++) {
				var pos = BlockPos.containing(player.getX(), player.getY() - d, player.getZ());
				if (world.getBlockState(pos).isRedstoneConductor(world, pos))
					break;
				clear = d;
			}
			return clear;
		}
	}
}
