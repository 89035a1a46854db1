/*
 * Finds a player animation in the resource packs on every resource reload, keeping separate
 * wide-arm and slim-arm animations and handing a face animation to FaceOverlay. load() walks the
 * pack stack of each CEM directory, parses candidates with CemLoader and returns the first one
 * that passes its checks, together with a resolver for files the jem refers to. A client tick hook
 * shows a one-time prompt with a link while the feature is on but no body animation was found.
 */
package com.seldania.spapacks.client;

import com.seldania.spapacks.SpaPacks;
import com.seldania.spapacks.animation.cem.CemAnimation;
import com.seldania.spapacks.animation.cem.CemLoader;
import com.seldania.spapacks.platform.Game;
import com.seldania.spapacks.platform.Platform;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

// Loads the player CEM animation and the face animation from resource packs;
// offers a link to the Fresh Animations player extension when none is found.
public final class CemContent {
	private static final String[] DIRECTORIES = {"emf/cem", "optifine/cem"};
	private static final String ENTRY = "player.jem";

	/**
	 * Set only by reload(); each falls back to the other, so both are null or both are set.
	 */
	private static CemAnimation wide, slim;
	// Whether the missing-pack prompt has been shown since the pack went missing.
	private static boolean told;

	private static final Pattern FRESH_ANIMATIONS = Pattern.compile(
			"fresh[\\s_+\\-]*anim|freshlx|(^|[^a-z0-9])fa([^a-z0-9]|$)", Pattern.CASE_INSENSITIVE);
	static final String PLAYER_EXTENSION_URL = "https://modrinth.com/resourcepack/fa-player-extension";

	private CemContent() {
	}

	record Adopted(CemAnimation animation, String jem, Function<String, String> siblings, String pack) {}

	static void install() {
		Platform.onResourceReload(Game.id("spa_packs", "cem"), CemContent::reload);
		Platform.onClientTick(client -> {
			// The prompt is needed only while the mod and CEM are on, no body animation is loaded
			// and PunchyMoves is not driving.
			boolean missing = ModConfig.on() && ModConfig.get().cemEnabled && wide == null && !PunchyMoves.drives();
			if (!missing) {
				// Resetting here lets the prompt show again the next time the animation goes
				// missing.
				told = false;
				return;
			}
			Screen open = Game.screen(client);
			// Waits for no screen, the title screen or the pause screen, so other open screens are
			// never replaced.
			if (!told && (open == null || open instanceof TitleScreen || open instanceof PauseScreen)) {
				told = true;
				Game.setScreen(client, prompt(client, open));
			}
		});
	}

	private static Screen prompt(Minecraft client, Screen back) {
		Component name = Component.literal("Fresh Animations: Player Extension")
				.withStyle(ChatFormatting.BLUE, ChatFormatting.UNDERLINE);
		return new ConfirmScreen(open -> {
			if (open) {
				// Opening the link returns to the screen that was open before; declining restores
				// that screen directly.
				ConfirmLinkScreen.confirmLinkNow(back, URI.create(PLAYER_EXTENSION_URL), true);
			} else {
				Game.setScreen(client, back);
			}
		}, Component.translatable("spa_packs.cem.need_fa.title"),
				Component.translatable("spa_packs.cem.need_fa", name),
				Component.translatable("spa_packs.cem.need_fa.open"),
				Component.translatable("spa_packs.cem.need_fa.close"));
	}

	static boolean isFreshAnimations(String pack, String jem) {
		// True when the pack id matches the pattern, or the lowercased jem text contains the
		// marker.
		return pack != null && FRESH_ANIMATIONS.matcher(pack).find()
				|| jem != null && jem.toLowerCase(Locale.ROOT).contains("freshlx");
	}

	private static void reload(ResourceManager manager) {
		Adopted body = load(manager, ENTRY, false);
		Adopted bodySlim = load(manager, "player_slim.jem", false);
		CemAnimation loadedWide = body == null ? null : body.animation();
		CemAnimation loadedSlim = bodySlim == null ? null : bodySlim.animation();
		// Example: if only player_slim.jem qualifies, both wide and slim become that animation.
		wide = loadedWide != null ? loadedWide : loadedSlim;
		slim = loadedSlim != null ? loadedSlim : loadedWide;

		if (wide == null) {
			SpaPacks.LOGGER.info("[cem] Fresh Animations is not enabled: the vanilla model keeps vanilla's movement");
		}

		// The face search reruns on player.jem; when no face entry qualifies, the body entry,
		// possibly null, is passed on instead.
		Adopted face = load(manager, ENTRY, true);
		FaceOverlay.reload(face != null ? face : body);
	}

	public static boolean full() {
		return true;
	}

	public static CemAnimation animation(boolean slimArms) {
		return slimArms ? slim : wide;
	}

	// Top pack first: a body entry must drive locomotion and come from Fresh
	// Animations; a face entry must not drive locomotion.
	private static Adopted load(ResourceManager manager, String entry, boolean face) {
		// Directories are tried in order, so an entry in the first directory wins over any entry
		// in the second.
		for (String directory : DIRECTORIES) {
			List<Resource> stack = manager.getResourceStack(Game.id("minecraft", directory + "/" + entry));
			// The stack lists lower packs first, so walking from the end tries the top pack first.
			for (int i = stack.size() - 1; i >= 0; i--) {
				Resource resource = stack.get(i);
				String jem = read(resource);
				// Resources that cannot be read are skipped.
				if (jem == null) continue;
				String pack = resource.sourcePackId();
				// Captures this directory and pack so that referenced files resolve from the same
				// pack first.
				Function<String, String> siblings = file -> sibling(manager, directory, file, pack);
				try {
					CemAnimation loaded = CemLoader.load(jem, siblings,
							warning -> SpaPacks.LOGGER.warn("[cem] {} in pack {}: {}", entry, pack, warning));
					// A body entry that drives locomotion but comes from a pack that is not
					// recognised is rejected, even if it is otherwise valid.
					if (!face && loaded.drivesLocomotion() && !isFreshAnimations(pack, jem)) {
						SpaPacks.LOGGER.info("[cem] {}/{} from pack {} is not Fresh Animations: not used",
								directory, entry, pack);
						continue;
					}
					// Body entries must drive locomotion; face entries must pass isFace().
					if (face ? !isFace(loaded, jem) : !loaded.drivesLocomotion()) continue;
					SpaPacks.LOGGER.info("[cem] {} {}/{} from pack {} ({} expressions)",
							face ? "face" : "playing", directory, entry, pack, loaded.assignments());
					return new Adopted(loaded, jem, siblings, pack);
				} catch (RuntimeException e) {
					SpaPacks.LOGGER.error("[cem] cannot read {}/{} from pack {}", directory, entry, pack, e);
				}
			}
		}
		return null;
	}

	private static boolean isFace(CemAnimation animation, String jem) {
		// A face animation must not move the body, and must either drive the face or mention the
		// face part name in its text.
		return !animation.drivesLocomotion() && (animation.drivesFace() || jem.contains("player_face"));
	}

	// A file referenced by a jem, preferably from the same pack.
	private static String sibling(ResourceManager manager, String directory, String file, String pack) {
		// Names with a namespace are parsed as they are; others go under minecraft, prefixed with
		// the jem's directory unless they already start with optifine/ or emf/, e.g. "arm.jpm"
		// from emf/cem becomes minecraft:emf/cem/arm.jpm.
		ResourceLocation id = file.contains(":") ? ResourceLocation.tryParse(file)
				: ResourceLocation.tryBuild("minecraft",
						!file.startsWith("optifine/") && !file.startsWith("emf/") ? directory + "/" + file : file);
		// A name that cannot form a valid id resolves to null.
		if (id == null) return null;
		List<Resource> stack = manager.getResourceStack(id);
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (stack.get(i).sourcePackId().equals(pack)) return read(stack.get(i));
		}
		// With no copy in the same pack, the top pack's copy is used; the result is null when no
		// pack has the file.
		return stack.isEmpty() ? null : read(stack.get(stack.size() - 1));
	}

	private static String read(Resource resource) {
		try (InputStream in = resource.open()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}
}
