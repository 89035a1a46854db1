/*
 * Compiles a parsed JSON graph into an AnimGraph, using a fresh loader for each call. The loader's
 * fields gather state during that pass: the symbol table shared by every compiled expression, one
 * state-size entry per motion node, the sorted clip names and the same_as references still to be
 * resolved. compile registers variables before anything that compiles expressions. It then builds
 * environments (recursing through motion, clip, blend, direction and select), resolves references
 * once all states exist, sorts actions into slots and freezes the symbols last. Failures are
 * IllegalArgumentExceptions whose messages are prefixed with the path of the failing element.
 */
package com.seldania.spapacks.anim.graph;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.seldania.spapacks.anim.signal.ClipSignal;
import com.seldania.spapacks.anim.signal.Signal;
import com.seldania.spapacks.animation.cem.Symbols;
import com.seldania.spapacks.util.Json;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Compiles a graph document into an {@link AnimGraph}: expressions are
 * compiled, clip names collected, actions sorted by priority per slot,
 * {@code same_as} references resolved and per-node state sizes counted.
 */
public final class GraphLoader {
	/**
	 * A document without "format" is accepted, because compile uses this constant as the default
	 * value.
	 */
	public static final String FORMAT = "spa_graph/1";

	/**
	 * Shared by every expression compiled in one pass; this is why variables are registered before
	 * any expression is compiled.
	 */
	private final Symbols symbols = Expr.newSymbols();
	/**
	 * Indexed by motion node id; the length of this list when compile finishes is the node count
	 * handed to AnimGraph.
	 */
	private final List<Integer> nodeSizes = new ArrayList<>();
	/**
	 * A TreeSet, so the clip list given to AnimGraph is sorted and has no duplicates.
	 */
	private final Set<String> clipNames = new TreeSet<>();
	/**
	 * Filled while motions are built and resolved only after every environment exists, so a
	 * reference may point to a state in a later environment.
	 */
	private final List<RefMotion> refs = new ArrayList<>();

	public static AnimGraph load(Reader reader) {
		return load(JsonParser.parseReader(reader).getAsJsonObject());
	}

	public static AnimGraph load(JsonObject document) {
		// A new instance per call, because the fields only accumulate and are never reset.
		return new GraphLoader().compile(document);
	}

	/**
	 * Merges one document over another. Objects merge key by key;
	 * arrays whose elements are all objects with an {@code "id"} merge
	 * by id; everything else is replaced by a copy of the upper value.
	 */
	public static JsonObject merge(JsonObject base, JsonObject upper) {
		// base is changed in place and also returned, while everything taken from upper is
		// deep-copied. Example: base {"a":{"x":1}} with upper {"a":{"y":2},"b":3} gives
		// {"a":{"x":1,"y":2},"b":3}.
		for (Map.Entry<String, JsonElement> entry : upper.entrySet()) {
			JsonElement existing = base.get(entry.getKey());
			JsonElement incoming = entry.getValue();
			if (existing != null && existing.isJsonObject() && incoming.isJsonObject()) {
				merge(existing.getAsJsonObject(), incoming.getAsJsonObject());
			} else if (existing != null && existing.isJsonArray() && incoming.isJsonArray()
					&& byId(existing.getAsJsonArray()) && byId(incoming.getAsJsonArray())) {
				// byId also holds for empty arrays, so an empty upper array leaves the base array
				// as it is rather than clearing it.
				JsonArray kept = existing.getAsJsonArray();
				for (JsonElement item : incoming.getAsJsonArray()) {
					String id = item.getAsJsonObject().get("id").getAsString();
					JsonObject found = null;
					// There is no break, so if several kept elements share this id, the last one
					// is merged into. Items appended earlier in this loop are searched too, so two
					// incoming items with the same new id end up as one.
					for (JsonElement element : kept) {
						if (element.getAsJsonObject().get("id").getAsString().equals(id)) {
							found = element.getAsJsonObject();
						}
					}
					if (found != null) {
						merge(found, item.getAsJsonObject());
					} else {
						kept.add(item.deepCopy());
					}
				}
			} else {
				// Covers absent keys, mismatched kinds and primitives; a JSON null in upper
				// replaces the base value instead of removing the key.
				base.add(entry.getKey(), incoming.deepCopy());
			}
		}
		return base;
	}

	/**
	 * True for an empty array; false as soon as one element is not an object with "id".
	 */
	private static boolean byId(JsonArray array) {
		for (JsonElement element : array) {
			if (!element.isJsonObject() || !element.getAsJsonObject().has("id")) {
				return false;
			}
		}
		return true;
	}

	private AnimGraph compile(JsonObject root) {
		String format = Json.string(root, "format", FORMAT);
		if (!FORMAT.equals(format)) {
			throw new IllegalArgumentException("format must be \"" + FORMAT + "\", got \"" + format + "\"");
		}

		// Variables first, so expressions can refer to them.
		List<Float> initial = new ArrayList<>();
		// The entry order decides both the slot numbers and the order of the initial values, and
		// the check after freeze relies on the two matching.
		JsonObject variables = Json.object(root, "variables");
		if (variables != null) {
			for (Map.Entry<String, JsonElement> entry : variables.entrySet()) {
				if (entry.getKey().startsWith("_")) {
					continue; // underscore keys are skipped
				}
				if (!entry.getKey().startsWith("v.")) {
					throw new IllegalArgumentException("variables: \"" + entry.getKey() + "\" must start with v.");
				}
				symbols.slot(entry.getKey());
				// getAsFloat throws on objects and arrays, so each initial value must be a
				// primitive that parses as a number.
				initial.add(entry.getValue().getAsFloat());
			}
		}

		JsonArray envs = Json.array(root, "environments");
		if (envs == null || envs.isEmpty()) {
			throw new IllegalArgumentException("no environments");
		}
		List<Environment> environments = new ArrayList<>();
		for (JsonElement e : envs) {
			environments.add(environment(e.getAsJsonObject()));
		}
		// Must run after all environments are built, since a reference may name a state in any of
		// them.
		resolveRefs(environments);

		// Defaults to the first environment's id, so a document without default_environment falls
		// back to index 0.
		String fallbackId = Json.string(root, "default_environment", environments.get(0).id);
		int fallback = -1;
		// There is no break, so with duplicate ids the last matching environment becomes the
		// fallback.
		for (int i = 0; i < environments.size(); i++) {
			if (environments.get(i).id.equals(fallbackId)) {
				fallback = i;
			}
		}
		if (fallback < 0) {
			throw new IllegalArgumentException("default_environment \"" + fallbackId + "\" is not an environment");
		}

		// A name's position in this array is its index in actionsBySlot.
		String[] slots = Json.strings(root, "slots", new String[] { "full", "upper", "off_hand", "main_hand" });
		List<List<Action>> bySlot = new ArrayList<>();
		for (int i = 0; i < slots.length; i++) {
			bySlot.add(new ArrayList<>());
		}
		JsonArray actions = Json.array(root, "actions");
		if (actions != null) {
			for (JsonElement e : actions) {
				Action action = action(e.getAsJsonObject());
				// An action must name one of these slots exactly; the lookup is a case-sensitive
				// string match.
				int index = Arrays.asList(slots).indexOf(action.slot);
				if (index < 0) {
					throw new IllegalArgumentException("actions[" + action.id + "]: slot \"" + action.slot + "\" is not in slots " + Arrays.toString(slots));
				}
				bySlot.get(index).add(action);
			}
		}
		Action[][] actionsBySlot = new Action[slots.length][];
		for (int i = 0; i < slots.length; i++) {
			List<Action> list = bySlot.get(i);
			// Highest priority first; List.sort is stable, so actions of equal priority keep their
			// document order.
			list.sort(Comparator.comparingInt(a -> -a.priority));
			actionsBySlot[i] = list.toArray(new Action[0]);
		}

		Map<String, List<String[]>> fallbacks = rules(root, "fallbacks");
		Map<String, List<String[]>> aliases = rules(root, "aliases");
		// Built before the symbols are frozen, since its when expressions may still add names.
		Procedural procedural = procedural(root);

		float[] initialArray = new float[initial.size()];
		for (int i = 0; i < initialArray.length; i++) {
			initialArray[i] = initial.get(i);
		}
		int[] sizes = new int[nodeSizes.size()];
		for (int i = 0; i < sizes.length; i++) {
			sizes[i] = nodeSizes.get(i);
		}
		// Every expression compilation in this method happens above this line, so the symbol list
		// scanned below is complete.
		symbols.freeze();
		// Slots past the signals are either "x." externals or the
		// declared variables, in declaration order.
		List<String> externalNames = new ArrayList<>();
		List<Integer> externalSlots = new ArrayList<>();
		int declared = 0;
		// declared advances only for names without the x. prefix. Example with two declared
		// variables: slots COUNT and COUNT+1 pass. A third such name at COUNT+2 raises declared to
		// 3, which exceeds 2, and throws. After an x. slot, any later name without the prefix
		// fails the equality instead.
		for (int slot = Signal.COUNT; slot < symbols.size(); slot++) {
			String name = symbols.nameOf(slot);
			if (name.startsWith("x.")) {
				// The x. prefix is stripped, so externals are exported under their bare names.
				externalNames.add(name.substring(2));
				externalSlots.add(slot);
			} else if (slot == Signal.COUNT + declared++ && declared <= initialArray.length) {
				// A declared variable, slots are allocated in order.
			} else {
				throw new IllegalArgumentException("variable \"" + name + "\" is not declared in \"variables\"");
			}
		}
		return new AnimGraph(symbols.size(), initialArray, environments.toArray(new Environment[0]), fallback,
				slots, actionsBySlot, sizes.length, sizes, procedural,
				fallbacks, aliases, List.copyOf(clipNames),
				externalNames.toArray(new String[0]),
				externalSlots.stream().mapToInt(Integer::intValue).toArray());
	}

	/** Per key, its list of two-entry rules; a JSON null second entry becomes null. */
	private Map<String, List<String[]>> rules(JsonObject root, String key) {
		// A HashMap, so keys keep no order; only the order of rules within one key is kept.
		Map<String, List<String[]>> result = new HashMap<>();
		JsonObject object = Json.object(root, key);
		if (object == null) {
			return result;
		}
		for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
			// A value that is not an array is skipped without an error.
			if (!entry.getValue().isJsonArray()) continue;
			List<String[]> rules = new ArrayList<>();
			for (JsonElement rule : entry.getValue().getAsJsonArray()) {
				// Each rule must be an array of at least two elements. Extra elements are ignored,
				// and a shorter array throws from get.
				JsonArray pair = rule.getAsJsonArray();
				rules.add(new String[] { pair.get(0).getAsString(),
						pair.get(1).isJsonNull() ? null : pair.get(1).getAsString() });
			}
			result.put(entry.getKey(), rules);
		}
		return result;
	}

	/** Points reference motions at their targets, catching cycles. */
	private void resolveRefs(List<Environment> environments) {
		// Keyed "environment/state", which is the form a same_as value must use.
		Map<String, Motion> states = new HashMap<>();
		for (Environment environment : environments) {
			for (State state : environment.states) {
				// If an environment repeats a state id, only the last state after the priority
				// sort can be reached.
				states.put(environment.id + "/" + state.id, state.motion);
			}
		}
		for (RefMotion ref : refs) {
			// Only whole-state motions can be targets; a node nested inside a blend, direction or
			// select cannot be referenced.
			Motion target = states.get(ref.ref);
			if (target == null) {
				throw new IllegalArgumentException("same_as: no state \"" + ref.ref + "\" (write environment/state)");
			}
			ref.target = target;
		}
		// A chain without loops has at most refs.size() reference links, so needing more hops
		// means a cycle. Example: a same_as b and b same_as a give two refs. Starting from a, the
		// walk alternates between the two and throws at the fourth check, when hops is 3.
		for (RefMotion ref : refs) {
			Motion cursor = ref;
			int hops = 0;
			while (cursor instanceof RefMotion r) {
				if (hops++ > refs.size()) {
					throw new IllegalArgumentException("same_as: \"" + ref.ref + "\" refers back to itself");
				}
				cursor = r.target;
			}
		}
	}

	private Procedural procedural(JsonObject root) {
		JsonObject section = Json.object(root, "procedural");
		// Missing sections become empty objects, so every field below falls back to its default.
		if (section == null) {
			section = new JsonObject();
		}
		try {
			JsonObject look = Json.object(section, "look");
			if (look == null) {
				look = new JsonObject();
			}
			JsonObject lean = Json.object(section, "lean");
			if (lean == null) {
				lean = new JsonObject();
			}
			JsonObject lantern = Json.object(section, "lantern");
			if (lantern == null) {
				lantern = new JsonObject();
			}
			return new Procedural(
					(float) Json.number(look, "chest_share", 0.25),
					spineSplit(look),
					(float) Json.number(look, "max_yaw", 80.0),
					(float) Json.number(look, "max_pitch", 80.0),
					expr(lean, "when", "0"),
					Json.number(lean, "forward", 0.0),
					Json.number(lean, "max_forward", 0.0),
					Json.number(lean, "bank", 0.0),
					Json.number(lean, "max_bank", 0.0),
					Json.number(lean, "halflife", 0.15),
					expr(lantern, "when", "0"),
					flight(Json.object(section, "flight")));
		} catch (RuntimeException e) {
			// Any failure in this section, including spine_split and expression errors, is
			// reported under the "procedural" prefix.
			throw wrap("procedural", e);
		}
	}

	private Procedural.Flight flight(JsonObject object) {
		// An absent flight section is read as empty, so every field takes its default.
		JsonObject o = object == null ? new JsonObject() : object;
		Procedural.Flight flight = new Procedural.Flight();
		flight.when = expr(o, "when", "0");
		flight.reference = Json.number(o, "reference", 11.0);
		flight.maxTurn = Json.number(o, "max_turn", 300.0);
		flight.halflife = Json.number(o, "halflife", 0.2);
		flight.lean = Json.number(o, "lean", 0.0);
		flight.brake = Json.number(o, "brake", 0.0);
		flight.bank = Json.number(o, "bank", 0.0);
		flight.turnBank = Json.number(o, "turn_bank", 0.0);
		flight.armsTrail = Json.number(o, "arms_trail", 0.0);
		flight.armsBrake = Json.number(o, "arms_brake", 0.0);
		flight.armsSide = Json.number(o, "arms_side", 0.0);
		flight.armsTurnSwing = Json.number(o, "arms_turn_swing", 0.0);
		flight.armsTurnOut = Json.number(o, "arms_turn_out", 0.0);
		flight.legsTrail = Json.number(o, "legs_trail", 0.0);
		flight.legsSide = Json.number(o, "legs_side", 0.0);
		flight.legsTurn = Json.number(o, "legs_turn", 0.0);
		return flight;
	}

	/** The spine split normalized to three shares, 0 / 0.4 / 0.6 when absent. */
	private static float[] spineSplit(JsonObject look) {
		// The default already sums to 1, so normalization leaves it unchanged.
		float[] split = { 0.0f, 0.4f, 0.6f };
		JsonArray array = Json.array(look, "spine_split");
		if (array != null) {
			if (array.size() != 3) {
				throw new IllegalArgumentException("look.spine_split: three shares (pelvis, waist, chest)");
			}
			for (int i = 0; i < 3; i++) {
				// Negative shares are clamped to zero before normalizing.
				split[i] = Math.max(0.0f, array.get(i).getAsFloat());
			}
		}
		float sum = split[0] + split[1] + split[2];
		for (int i = 0; i < 3; i++) {
			// Example: [1, 1, 2] sums to 4 and becomes 0.25 / 0.25 / 0.5. All zeros give 0 / 0 /
			// 1, putting the whole share on the chest.
			split[i] = sum > 0.0f ? split[i] / sum : (i == 2 ? 1.0f : 0.0f);
		}
		return split;
	}

	private Environment environment(JsonObject o) {
		// Read outside the try, so a missing id is reported under "environments[]" rather than
		// under an environment id.
		String id = required(o, "id", "environments[]");
		String where = "environments[" + id + "]";
		try {
			List<State> states = new ArrayList<>();
			JsonArray list = Json.array(o, "states");
			if (list == null || list.isEmpty()) {
				throw new IllegalArgumentException("no states");
			}
			double transition = Json.number(o, "transition", 0.2);
			for (JsonElement e : list) {
				states.add(state(e.getAsJsonObject()));
			}
			// Highest priority first and stable for ties, so states of equal priority keep their
			// document order.
			states.sort(Comparator.comparingInt(s -> -s.priority));
			// The (int) cast truncates a fractional priority, so 1.9 becomes 1.
			return new Environment(id, (int) Json.number(o, "priority", 0.0),
					expr(o, "when", "1"), states.toArray(new State[0]), transition,
					flag(o, "cem"), Json.strings(o, "backends", new String[0]));
		} catch (RuntimeException e) {
			throw wrap(where, e);
		}
	}

	private State state(JsonObject o) {
		String id = required(o, "id", "states[]");
		try {
			JsonElement motion = o.get("motion");
			if (motion == null) {
				throw new IllegalArgumentException("no motion");
			}
				// An absent transition is stored as NaN rather than a number, so it stays distinct
				// from any value the document gives. cem is null when absent, unlike the
				// environment's flag, which falls back to the expression "0".
				return new State(id, (int) Json.number(o, "priority", 0.0), expr(o, "when", "1"), motion(motion),
						Json.number(o, "transition", Double.NaN), Json.bool(o, "until_end", false),
						Json.number(o, "end_lead", 0.0), Json.string(o, "group", null),
						Json.number(o, "debounce", 0.1),
						Json.strings(o, "backends", new String[0]), o.has("cem") ? flag(o, "cem") : null);
		} catch (RuntimeException e) {
			throw wrap("states[" + id + "]", e);
		}
	}

	/**
	 * Builds a motion node. Its id is allocated before its children
	 * are compiled; its state size is filled in once it is built.
	 */
	private Motion motion(JsonElement element) {
		// Ids are handed out in pre-order, so a parent's id is always lower than those of its
		// children, and each id equals the node's index in nodeSizes.
		int id = nodeSizes.size();
		nodeSizes.add(0); // filled once the state size is known
		Motion motion;
		if (element.isJsonPrimitive()) {
			// A bare primitive is a clip name; a number is also accepted and its text is used as
			// the name.
			clipNames.add(element.getAsString());
			motion = new ClipMotion(id, element.getAsString(), null, ClipMotion.Time.SYNC, 0, 0, 0,
					Expr.ZERO, Expr.ONE, Expr.ZERO);
		} else if (element.isJsonObject() && element.getAsJsonObject().has("same_as")) {
			// same_as is tested before clip, blend, direction and select, so an object with both
			// same_as and clip becomes a reference.
			RefMotion ref = new RefMotion(id, element.getAsJsonObject().get("same_as").getAsString());
			refs.add(ref);
			motion = ref;
		} else if (element.isJsonObject() && element.getAsJsonObject().has("clip")) {
			motion = clip(id, element.getAsJsonObject());
		} else if (element.isJsonObject() && element.getAsJsonObject().has("blend")) {
			motion = blend(id, element.getAsJsonObject().getAsJsonObject("blend"));
		} else if (element.isJsonObject() && element.getAsJsonObject().has("direction")) {
			motion = direction(id, element.getAsJsonObject().getAsJsonObject("direction"));
		} else if (element.isJsonObject() && element.getAsJsonObject().has("select")) {
			motion = select(id, element.getAsJsonObject());
		} else {
			throw new IllegalArgumentException("a motion is a clip name or an object with clip, blend, direction, select or same_as: " + element);
		}
		// Read only after the node and all its children are built.
		nodeSizes.set(id, motion.stateSize());
		return motion;
	}

	private ClipMotion clip(int id, JsonObject o) {
		JsonElement ref = o.get("clip");
		ClipSignal signal = null;
		String fixed;
		// Anything without "signal" must be a string. getAsString on any other object throws here,
		// outside the try, so that error carries no clip prefix.
		if (ref.isJsonObject() && ref.getAsJsonObject().has("signal")) {
			// A signal clip: the pseudo-name is only used in error messages.
			signal = clipSignal(ref.getAsJsonObject());
			fixed = "{" + signal.key + "}";
		} else {
			fixed = ref.getAsString();
		}
		try {
			ClipMotion.Time time = ClipMotion.Time.SYNC;
			double perBlock = 0.0, perSecond = 0.0, stride = 0.0;
			Expr phase = Expr.ZERO;
			JsonElement timeField = o.get("time");
			if (timeField != null && timeField.isJsonPrimitive()) {
				time = switch (timeField.getAsString()) {
					case "sync" -> ClipMotion.Time.SYNC;
					case "free" -> ClipMotion.Time.FREE;
					case "once" -> ClipMotion.Time.ONCE;
					default -> throw new IllegalArgumentException(
							"time must be sync, free, once or an object, got \"" + timeField.getAsString() + "\"");
				};
			} else if (timeField != null && timeField.isJsonObject()) {
				JsonObject s = timeField.getAsJsonObject();
				// Only the first present key, in this order, is read. stride, per_block and
				// per_second leave time at SYNC; only phase switches it to PHASE.
				if (s.has("stride")) {
					stride = s.get("stride").getAsDouble();
				} else if (s.has("per_block")) {
					perBlock = s.get("per_block").getAsDouble();
				} else if (s.has("per_second")) {
					perSecond = s.get("per_second").getAsDouble();
				} else if (s.has("phase")) {
					time = ClipMotion.Time.PHASE;
					phase = expr(s, "phase", "0");
				} else {
					throw new IllegalArgumentException("time object needs stride, per_block, per_second or phase");
				}
			}
			// A signal clip has no fixed name, so nothing is added to clipNames.
			if (signal == null) {
				clipNames.add(fixed);
			}
			return new ClipMotion(id, signal == null ? fixed : null, signal, time, perBlock, perSecond, stride, phase,
					expr(o, "speed", "1"), expr(o, "mirror", "0"));
		} catch (RuntimeException e) {
			throw wrap("clip " + fixed, e);
		}
	}

	private BlendMotion blend(int id, JsonObject o) {
		JsonArray array = Json.array(o, "points");
		if (array == null || array.size() < 2) {
			throw new IllegalArgumentException("blend: needs at least two points [value, motion]");
		}
		List<double[]> keys = new ArrayList<>();
		List<Motion> children = new ArrayList<>();
		for (JsonElement point : array) {
			JsonArray pair = point.getAsJsonArray();
			keys.add(new double[] { pair.get(0).getAsDouble() });
			// Children are compiled in point order, so their node ids follow that order.
			children.add(motion(pair.get(1)));
		}
		double[] values = new double[keys.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = keys.get(i)[0];
			// Values must strictly increase: points [[0, "idle"], [1, "walk"], [1, "run"]] fail,
			// because 1 is not greater than 1.
			if (i > 0 && values[i] <= values[i - 1]) {
				throw new IllegalArgumentException("blend: point values must increase");
			}
		}
		// "by" defaults to the expression q.speed and smooth defaults to 0.
		return new BlendMotion(id, expr(o, "by", "q.speed"), Json.number(o, "smooth", 0.0),
				values, children.toArray(new Motion[0]));
	}

	private DirectionMotion direction(int id, JsonObject o) {
		// Index 0 is forward, 1 back, 2 left and 3 right. Absent sectors stay null, and only
		// forward is required.
		Motion[] sectors = new Motion[4];
		String[] names = { "forward", "back", "left", "right" };
		for (int i = 0; i < 4; i++) {
			if (o.has(names[i])) {
				sectors[i] = motion(o.get(names[i]));
			}
		}
		if (sectors[0] == null) {
			throw new IllegalArgumentException("direction: needs forward");
		}
		return new DirectionMotion(id, expr(o, "x", "q.side"), expr(o, "y", "q.forward"),
				Json.number(o, "rate", 14.0), sectors);
	}

	private SelectMotion select(int id, JsonObject o) {
		JsonArray array = o.getAsJsonArray("select");
		Expr[] conditions = new Expr[array.size()];
		Motion[] children = new Motion[array.size()];
		for (int i = 0; i < array.size(); i++) {
			JsonObject option = array.get(i).getAsJsonObject();
			// A missing when is stored as null rather than compiled to a constant.
			conditions[i] = option.has("when") ? expr(option, "when", "1") : null;
			children[i] = motion(option.get("motion"));
		}
		return new SelectMotion(id, conditions, children,
				Json.bool(o, "latch", false), Json.number(o, "transition", 0.15));
	}

	private Action action(JsonObject o) {
		// Read outside the try, so a missing id is reported under "actions[]".
		String id = required(o, "id", "actions[]");
		try {
			// At least one of when and trigger is required; whichever is absent is stored as null.
			if (!o.has("when") && !o.has("trigger")) {
				throw new IllegalArgumentException("needs when or trigger");
			}
			String clip = null;
			ClipSignal signal = null;
			Expr pick = null;
			String[] of = null;
			JsonElement clipField = o.get("clip");
			if (clipField == null) {
				throw new IllegalArgumentException("no clip");
			} else if (clipField.isJsonPrimitive()) {
				clip = clipField.getAsString();
				clipNames.add(clip);
			} else if (clipField.isJsonObject() && clipField.getAsJsonObject().has("pick")) {
				// pick chooses among the clips listed in "of".
				pick = expr(clipField.getAsJsonObject(), "pick", "0");
				// Every name listed in "of" is recorded as a referenced clip.
				of = Json.strings(clipField.getAsJsonObject(), "of", null);
				if (of == null || of.length == 0) {
					throw new IllegalArgumentException("clip: a pick needs \"of\": [clip names]");
				}
				clipNames.addAll(Arrays.asList(of));
			} else if (clipField.isJsonObject() && clipField.getAsJsonObject().has("signal")) {
				// An action using a signal, like a signal clip, adds nothing to clipNames.
				signal = clipSignal(clipField.getAsJsonObject());
			} else {
				throw new IllegalArgumentException("clip: a name, {\"signal\": ...} or {\"pick\": ..., \"of\": [...]}");
			}
			// The slot name is checked against the slot list only later, in compile.
			return new Action(id, required(o, "slot", "actions[" + id + "]"),
					(int) Json.number(o, "priority", 0.0),
					o.has("when") ? expr(o, "when", "0") : null,
					o.has("trigger") ? expr(o, "trigger", "0") : null,
					expr(o, "yield", "0"),
					clip, signal, pick, of, Json.strings(o, "backends", new String[0]),
					Json.string(o, "mask", "full"), Json.string(o, "override", "arms"),
					Json.bool(o, "additive", false), expr(o, "mirror", "0"),
					Json.bool(o, "loop", false), expr(o, "speed", "1"),
					Json.number(o, "fade_in", 0.1), Json.number(o, "fade_out", 0.15),
					Json.number(o, "blend_out", 0.0),
					Json.number(o, "duration", 0.0), flag(o, "aim"), expr(o, "lower", "0"),
					Json.bool(o, "chain", false), expr(o, "strength", "1"),
					o.has("rearm") ? expr(o, "rearm", "0") : null,
					Json.bool(o, "exclusive", false));
		} catch (RuntimeException e) {
			throw wrap("actions[" + id + "]", e);
		}
	}

	/** Looks up the clip signal named by the "signal" key. */
	private static ClipSignal clipSignal(JsonObject o) {
		String name = o.get("signal").getAsString();
		ClipSignal signal = ClipSignal.byKey(name);
		if (signal == null) {
			throw new IllegalArgumentException("clip signal \"" + name + "\" unknown; one of "
					+ Arrays.toString(ClipSignal.values()).toLowerCase());
		}
		return signal;
	}

	/** A boolean field ({"aim": true}) or an expression. */
	private Expr flag(JsonObject o, String key) {
		JsonElement element = o.get(key);
		// Only a JSON boolean maps directly to the constants. Strings and numbers, including
		// "true", are compiled as expressions with "0" as the default.
		if (element instanceof JsonPrimitive primitive && primitive.isBoolean()) {
			return primitive.getAsBoolean() ? Expr.ONE : Expr.ZERO;
		}
		return expr(o, key, "0");
	}

	private Expr expr(JsonObject o, String key, String fallback) {
		JsonElement element = o.get(key);
		// A number primitive yields its text, so {"speed": 2} compiles like "2"; an object or
		// array leaves source null.
		String source = element == null ? fallback :
				(element.isJsonPrimitive() ? element.getAsString() : null);
		if (source == null) {
			throw new IllegalArgumentException(key + ": expected an expression, got " + element);
		}
		try {
			return Expr.compile(source, symbols);
		} catch (RuntimeException e) {
			// Enclosing wraps add further prefixes, which gives messages such as "actions[jump]:
			// speed: ...".
			throw wrap(key, e);
		}
	}

	private static IllegalArgumentException wrap(String where, RuntimeException e) {
		// The original exception is kept as the cause, while its message is repeated after the
		// location.
		return new IllegalArgumentException(where + ": " + e.getMessage(), e);
	}

	private static String required(JsonObject o, String key, String where) {
		// A missing key comes back as null here, and that null is what triggers the error below.
		String value = Json.string(o, key, null);
		if (value == null) {
			throw new IllegalArgumentException(where + ": no \"" + key + "\"");
		}
		return value;
	}

	private GraphLoader() {
	}
}
