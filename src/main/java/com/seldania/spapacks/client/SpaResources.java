/*
 * Rebuilds the animation resources on every resource reload: bent-rig clips, vanilla clips, item
 * rules, the animation graph and cape settings, each published into its library or static field.
 * Read failures are collected as problem lines instead of being thrown, so one broken pack loses
 * only its own piece. The first eight problems are queued and shown as yellow chat lines on the
 * next client tick that has a player. graph, items and ready are volatile, so other threads read
 * the values the latest reload swapped in.
 */
package com.seldania.spapacks.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.seldania.spapacks.SpaPacks;
import com.seldania.spapacks.anim.graph.AnimGraph;
import com.seldania.spapacks.anim.graph.GraphLoader;
import com.seldania.spapacks.anim.signal.ItemRules;
import com.seldania.spapacks.animation.Clip;
import com.seldania.spapacks.animation.ClipLibrary;
import com.seldania.spapacks.animation.vanilla.VanillaClip;
import com.seldania.spapacks.animation.vanilla.VanillaClipLibrary;
import com.seldania.spapacks.platform.Game;
import com.seldania.spapacks.platform.Platform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

final class SpaResources {

	private static final String CLIPS = "spa/bent";
	private static final String VANILLA_CLIPS = "spa/vanilla";
	private static final ResourceLocation GRAPH = Game.id("spa_packs", "spa/graph/player.json");
	/**
	 * Null until a graph compiles; a later failed compile keeps the previous graph.
	 */
	private static volatile AnimGraph graph;
	private static final ResourceLocation CAPE = Game.id("spa_packs", "spa/cape.json");
	private static final ResourceLocation LEGACY_ITEMS = Game.id("smoothplayeranimations", "item_animations.json");
	private static volatile ItemRules items = ItemRules.NONE;
	/**
	 * Problem lines waiting to go to chat; load and the tick handler both use it while
	 * synchronized on the list itself.
	 */
	private static final List<String> PENDING = new ArrayList<>();
	/**
	 * True once at least one bent clip has loaded.
	 */
	private static volatile boolean ready;

	private SpaResources() {}

	static boolean ready() {
		return ready;
	}

	static AnimGraph graph() {
		return graph;
	}

	static ItemRules items() {
		return items;
	}

	/**
	 * Resource stacks list packs from lowest to highest priority, so this reversed copy puts the
	 * top pack first and leaves the original stack untouched.
	 */
	private static <T> List<T> reversed(List<T> list) {
		var copy = new ArrayList<>(list);
		Collections.reverse(copy);
		return copy;
	}

	/**
	 * Gathers every spa/items.json across namespaces, then the legacy file, each stack top pack
	 * first, and passes the parsed objects to ItemRules.of in that order. Unreadable files, and
	 * entries ItemRules reports as skipped, become problem lines.
	 */
	private static void loadItems(ResourceManager manager, List<String> problems) {
		var files = new ArrayList<JsonObject>();
		var stacks = new ArrayList<Resource>();
		for (var stack : manager
				.listResourceStacks("spa", id -> id.getPath().equals("spa/items.json"))
				.values()) {
			stacks.addAll(reversed(stack));
		}
		stacks.addAll(reversed(manager.getResourceStack(LEGACY_ITEMS)));
		for (var resource : stacks) {
			try (var reader = resource.openAsReader()) {
				files.add(JsonParser.parseReader(reader).getAsJsonObject());
			} catch (Exception ex) {
				problems.add("物品规则（" + resource.sourcePackId() + "）：" + ex.getMessage());
				SpaPacks.LOGGER.warn("[spa] cannot read item rules from pack {}", resource.sourcePackId(), ex);
			}
		}
		var skipped = new ArrayList<String>();
		items = ItemRules.of(files, skipped);
		for (var s : skipped)
			problems.add("物品规则：" + s);
	}

	/**
	 * Shallow-merges cape.json in stack order, so a key from a later pack replaces the same key
	 * from an earlier one. An unreadable pack is skipped and the remaining packs still merge.
	 */
	private static void loadCape(ResourceManager manager, List<String> problems) {
		var merged = new JsonObject();
		for (var resource : manager.getResourceStack(CAPE)) {
			try (var reader = resource.openAsReader()) {
				for (var e : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
					merged.add(e.getKey(), e.getValue());
				}
			} catch (Exception ex) {
				problems.add("spa/cape.json（" + resource.sourcePackId() + "）：" + ex.getMessage() + "；这个包的披风设置被忽略");
				SpaPacks.LOGGER.warn("[spa] cannot read {} from pack {}", CAPE, resource.sourcePackId(), ex);
			}
		}
		CapeCloth.settings(CapeCloth.Settings.of(merged));
	}

	static void install() {
		Platform.onResourceReload(Game.id("spa_packs", "animations"), manager -> {
			load(manager);
			TextureMasks.clear();
		});

		Platform.onClientTick(client -> {
			// Waits until a player exists, so problems from a reload at startup are shown once a
			// player is present.
			if (client.player == null || PENDING.isEmpty())
				return;
			synchronized (PENDING) {
				for (var line : PENDING) {
					Game.chat(client.player, Component.literal("[SPA] " + line).withStyle(ChatFormatting.YELLOW));
				}
				PENDING.clear();
			}
		});
	}

	/**
	 * Layers every graph file through GraphLoader.merge in stack order, starting from the first
	 * file. If compiling fails, the previous graph is kept and the problem line says so.
	 */
	private static void loadGraph(ResourceManager manager, List<String> problems) {
		JsonObject merged = null;
		for (var resource : manager.getResourceStack(GRAPH)) {
			try (var reader = resource.openAsReader()) {
				var layer = JsonParser.parseReader(reader).getAsJsonObject();
				merged = merged == null ? layer : GraphLoader.merge(merged, layer);
			} catch (Exception ex) {
				problems.add("spa/graph/player.json（" + resource.sourcePackId() + "）：" + ex.getMessage() + "；这个包的动画图被忽略");
				SpaPacks.LOGGER.warn("[spa] cannot read {} from pack {}", GRAPH, resource.sourcePackId(), ex);
			}
		}
		// With no readable layer, graph keeps its old value.
		if (merged == null) {
			problems.add("找不到动画图 spa/graph/player.json");
			return;
		}
		try {
			graph = GraphLoader.load(merged);
		} catch (Exception ex) {
			problems.add("动画图：" + ex.getMessage() + (graph != null ? "；继续使用上一份" : ""));
			SpaPacks.LOGGER.warn("[spa] the animation graph does not compile", ex);
		}
	}

	static void load(ResourceManager manager) {
		var problems = new ArrayList<String>();

		var clips = new HashMap<String, Clip>();
		var found = manager.listResourceStacks(CLIPS, location -> location.getPath().endsWith(".json"));

		for (var e : found.entrySet()) {
			var file = e.getKey();
			var path = file.getPath();
			// The id is the namespace plus the path under spa/bent without .json; for example,
			// mypack:spa/bent/walk/run.json becomes mypack:walk/run.
			var id = file.getNamespace() + ":" + path.substring(CLIPS.length() + 1,
					path.length() - ".json".length());

			var stack = e.getValue();
			// Tries packs from the top of the stack down and keeps the first that parses, so a
			// broken top pack falls back to the one beneath it.
			for (int i = stack.size() - 1; i >= 0; i--) {
				var resource = stack.get(i);
				try (var reader = resource.openAsReader()) {
					clips.put(id, Clip.parse(id, reader));
					break;
				} catch (Exception ex) {
					problems.add(id + "（" + resource.sourcePackId() + "）：" + ex.getMessage());
					SpaPacks.LOGGER.warn("[spa] cannot read clip {} from pack {}", id, resource.sourcePackId(), ex);
				}
			}
		}

		ClipLibrary.set(clips);

		var vanilla = new HashMap<String, VanillaClip>();
		for (var e : manager
				.listResourceStacks(VANILLA_CLIPS, location -> location.getPath().endsWith(".json"))
				.entrySet()) {
			var file = e.getKey();
			// Keys are the namespace plus each entry name inside the file, so the same entry name
			// in two files of one namespace collides, and the one put last wins.
			var prefix = file.getNamespace().equals("spa_packs") ? "spa_packs:" : file.getNamespace() + ":";

			var stack = e.getValue();
			for (int i = stack.size() - 1; i >= 0; i--) {
				var resource = stack.get(i);
				try (var reader = resource.openAsReader()) {
					for (var entry : VanillaClip.parseFile(reader)
							.entrySet()) {
						vanilla.put(prefix + entry.getKey(), entry.getValue());
					}
					break;
				} catch (Exception ex) {
					problems.add(file.getPath() + "（" + resource.sourcePackId() + "）：" + ex.getMessage());
					SpaPacks.LOGGER.warn("[spa] cannot read vanilla clips {} from pack {}", file, resource.sourcePackId(),
							ex);
				}
			}
		}
		VanillaClipLibrary.set(vanilla);

		loadItems(manager, problems);

		loadGraph(manager, problems);

		loadCape(manager, problems);

		// Only logs the graph clip names that the bent library cannot resolve; nothing is added to
		// problems.
		var current = graph;
		if (current != null) {
			var missing = new ArrayList<String>();
			for (var name : current.clipNames()) {
				if (current.resolve("bent", name,
						n -> ClipLibrary.get(n) != null) == null)
					missing.add(name);
			}
			if (!missing.isEmpty())
				SpaPacks.LOGGER.info("[spa] the bent rig has no clip for {} (left to the pose below)", missing);
		}

		// ready depends on ClipLibrary's size, so it is false when no bent clip parsed.
		ready = ClipLibrary.size() > 0;
		SpaPacks.LOGGER.info("[spa] {} bent clips, {} vanilla clips, {} item rules loaded, {} problem(s)",
				clips.size(), vanilla.size(), items.size(), problems.size());

		synchronized (PENDING) {
			PENDING.clear();
			// Drops anything still queued from an earlier load and keeps at most eight lines plus
			// a count of the rest; for example, 11 problems queue 8 lines and one line for the
			// other 3.
			PENDING.addAll(problems.subList(0, Math.min(problems.size(), 8)));
			if (problems.size() > 8)
				PENDING.add("……还有 " + (problems.size() - 8) + " 个问题，见日志");
		}
	}
}
