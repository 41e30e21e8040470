package com.valsafen.learning.structure.execution.graph.validation;

import com.valsafen.data.table.JsCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pure-knowledge validity checks.
 *
 * <p>These answer one question only: does this set of statements about relationships hold together
 * on its own terms. Nothing here reads the nodes, the edges, or the data.
 */
final class KnowledgeChecks {

    static final String CHECK = "knowledgeConstraint";

    /** The key of the per-tier next-tier-only flags. */
    static final String NEXT_TIER_ONLY = "connectionsTemporalNextTierOnly";

    private static final String[] PAIR_LISTS = {
        "connectionsDirected", "connectionsUndirected", "connectionsForbidden",
        "connectionsForbiddenDirected", "connectionsInitialGuess"
    };

    private KnowledgeChecks() {}

    /**
     * @param node      the graph node id this constraint is declared on
     * @param knowledge one graph node's constraint entry
     */
    static List<Issue> issues(String node, JSONObject knowledge) {
        List<Issue> out = new ArrayList<>();

        // 1. A link from a variable to itself cannot be interpreted
        for (String list : PAIR_LISTS) {
            Set<String> selfLoops = new LinkedHashSet<>();
            for (Object[] pair : pairs(knowledge.opt(list))) {
                if (truthy(pair[0]) && truthy(pair[1]) && Objects.equals(pair[0], pair[1])) {
                    selfLoops.add(jsString(pair[0]));
                }
            }
            if (!selfLoops.isEmpty()) {
                out.add(Issue.error(
                    CHECK,
                    node,
                    new JSONObject().put("kind", "selfLoop").put("list", list)
                        .put("variables", new JSONArray(selfLoops)),
                    list + " links " + quoted(selfLoops) + " to itself"
                ));
            }
        }

        // 2. connectionsDirected must hold up as a whole
        List<String> cycle = cycle(pairs(knowledge.opt("connectionsDirected")));
        if (cycle != null) {
            out.add(Issue.error(
                CHECK,
                node,
                new JSONObject().put("kind", "cycle").put("path", new JSONArray(cycle)),
                "connectionsDirected form a cycle: " + String.join(" -> ", cycle)
            ));
        }

        // 3. A variable sits in at most one tier
        Map<String, Integer> tierOf = new HashMap<>();
        Set<String> duplicated = new LinkedHashSet<>();
        JSONArray tiers = knowledge.optJSONArray("connectionsTemporal");
        for (int t = 0; tiers != null && t < tiers.length(); t++) {
            JSONArray tier = tiers.optJSONArray(t);
            for (int i = 0; tier != null && i < tier.length(); i++) {
                Object v = tier.opt(i);
                if (!truthy(v)) {
                    continue;
                }
                String name = jsString(v);
                Integer existing = tierOf.get(name);
                if (existing != null && existing != t) {
                    duplicated.add(name);
                } else {
                    tierOf.put(name, t);
                }
            }
        }
        if (!duplicated.isEmpty()) {
            out.add(Issue.error(
                CHECK,
                node,
                new JSONObject().put("kind", "multipleTiers").put("variables", new JSONArray(duplicated)),
                quoted(duplicated) + " in more than one tier of connectionsTemporal"
            ));
        }

        // 4. A next-tier-only marker must point at a tier that exists
        int tierCount = tiers == null ? 0 : tiers.length();
        for (int t : nextTierOnly(knowledge)) {
            if (t >= tierCount) {
                out.add(Issue.error(
                    CHECK,
                    node,
                    new JSONObject().put("kind", "nextTierOnlyRange").put("tier", t).put("tierCount", tierCount),
                    "connectionsTemporalNextTierOnly marks tier " + (t + 1) + ", but connectionsTemporal has " + tierCount + " tier(s)"
                ));
            }
        }

        // 5. A connections* entry that contradicts an entry in another list on the same knowledge
        for (JSONObject refusal : refusals(knowledge)) {
            out.add(Issue.error(CHECK, node, refusal, refusalMessage(refusal)));
        }

        // 6. An initial guess skipping tiers the next-tier-only rule forbids only warns
        for (JSONObject guess : skippingGuesses(knowledge)) {
            out.add(new Issue(CHECK, node, "warning", guess, guessMessage(guess)));
        }

        // 7. dimensionalityReductionRate is a whole number from 2 to 30
        Object rate = knowledge.opt("dimensionalityReductionRate");
        if (rate != null && !JSONObject.NULL.equals(rate)) {
            double n = number(rate);
            if (!JsCompat.isInteger(n) || n < 2 || n > 30) {
                out.add(Issue.error(
                    CHECK,
                    node,
                    new JSONObject().put("kind", "reductionRate").put("value", rate),
                    "dimensionalityReductionRate must be a whole number from 2 to 30, not " + jsString(rate)
                ));
            }
        }

        return out;
    }

    // -------------------------------- cross-list refusals

    /**
     * Pairs where one list says "these connect" and another, or the tier rules, say "these must not".
     *
     * <p>The lists offer no way to say which holds, so each such pair is reported as a refusal.
     */
    static List<JSONObject> refusals(JSONObject knowledge) {
        List<String[]> directed = valid(pairs(knowledge.opt("connectionsDirected")));
        List<String[]> undirected = valid(pairs(knowledge.opt("connectionsUndirected")));
        List<String[]> confounded = valid(pairs(knowledge.opt("connectionsConfounded")));

        Set<String> forbidden = new HashSet<>();
        for (String[] p : valid(pairs(knowledge.opt("connectionsForbidden")))) {
            forbidden.add(key(p[0], p[1]));
            forbidden.add(key(p[1], p[0]));
        }
        for (String[] p : valid(pairs(knowledge.opt("connectionsForbiddenDirected")))) {
            forbidden.add(key(p[0], p[1]));
        }

        Map<String, Integer> tierOf = new HashMap<>();
        JSONArray tiers = knowledge.optJSONArray("connectionsTemporal");
        for (int t = 0; tiers != null && t < tiers.length(); t++) {
            JSONArray tier = tiers.optJSONArray(t);
            for (int i = 0; tier != null && i < tier.length(); i++) {
                if (truthy(tier.opt(i))) {
                    tierOf.put(jsString(tier.opt(i)), t);
                }
            }
        }
        boolean withinTierProhibited = Boolean.TRUE.equals(knowledge.opt("prohibitConnectionsSameTemporalTier"));
        Set<Integer> nextTierOnly = nextTierOnly(knowledge);

        Set<String> required = new HashSet<>();
        for (String[] p : directed) {
            required.add(key(p[0], p[1]));
        }

        List<JSONObject> out = new ArrayList<>();
        for (String[] p : directed) {
            if (forbidden.contains(key(p[0], p[1]))) {
                out.add(refusal("connectionsDirected", p, "forbidden", "forbidden"));
            }
            Integer ta = tierOf.get(p[0]);
            Integer tb = tierOf.get(p[1]);
            // A -> B also requires A not to follow B, because a tier can only cause a later one
            if (ta != null && tb != null && ta > tb) {
                out.add(refusal("connectionsDirected", p, "tiers", "laterTier"));
            }
            if (sameProhibitedTier(withinTierProhibited, tierOf, p[0], p[1])) {
                out.add(refusal("connectionsDirected", p, "tiers", "sameTier"));
            }
            if (skipsTier(nextTierOnly, ta, tb)) {
                out.add(refusal("connectionsDirected", p, "tiers", "skipsTier").put("fromTier", ta).put("toTier", tb));
            }
        }
        for (String[] p : undirected) {
            if (forbidden.contains(key(p[0], p[1])) && forbidden.contains(key(p[1], p[0]))) {
                out.add(refusal("connectionsUndirected", p, "forbidden", "forbidden"));
            }
            if (sameProhibitedTier(withinTierProhibited, tierOf, p[0], p[1])) {
                out.add(refusal("connectionsUndirected", p, "tiers", "sameTier"));
            }
            // A link between two tiers the rule keeps apart cannot be created in either direction
            Integer ta = tierOf.get(p[0]);
            Integer tb = tierOf.get(p[1]);
            if (skipsTier(nextTierOnly, ta, tb) || skipsTier(nextTierOnly, tb, ta)) {
                boolean aFirst = ta < tb;
                out.add(refusal("connectionsUndirected", p, "tiers", "skipsTier")
                    .put("fromTier", aFirst ? ta : tb).put("toTier", aFirst ? tb : ta));
            }
        }
        for (String[] p : confounded) {
            // A shared unmeasured cause conflicts with a required direct effect either way
            if (required.contains(key(p[0], p[1])) || required.contains(key(p[1], p[0]))) {
                out.add(refusal("connectionsConfounded", p, "directed", "directed"));
            }
            // Both directions forbidden
            if (forbidden.contains(key(p[0], p[1])) && forbidden.contains(key(p[1], p[0]))) {
                out.add(refusal("connectionsConfounded", p, "forbidden", "forbidden"));
            }
        }
        return out;
    }

    // -------------------------------- skipping guesses

    /**
     * Initial guesses that skip a tier closed by the next-tier-only rule.
     *
     * <p>Not a contradiction, so these are reported as warnings rather than errors.
     *
     * @return one entry per skipping guess, in {@code connectionsInitialGuess} order
     */
    static List<JSONObject> skippingGuesses(JSONObject knowledge) {
        List<JSONObject> out = new ArrayList<>();
        Set<Integer> nextTierOnly = nextTierOnly(knowledge);
        if (nextTierOnly.isEmpty()) {
            return out;
        }
        Map<String, Integer> tierOf = new HashMap<>();
        JSONArray tiers = knowledge.optJSONArray("connectionsTemporal");
        for (int t = 0; tiers != null && t < tiers.length(); t++) {
            JSONArray tier = tiers.optJSONArray(t);
            for (int i = 0; tier != null && i < tier.length(); i++) {
                if (truthy(tier.opt(i))) {
                    tierOf.put(jsString(tier.opt(i)), t);
                }
            }
        }
        for (String[] p : valid(pairs(knowledge.opt("connectionsInitialGuess")))) {
            Integer ta = tierOf.get(p[0]);
            Integer tb = tierOf.get(p[1]);
            if (skipsTier(nextTierOnly, ta, tb)) {
                out.add(new JSONObject()
                    .put("kind", "guessSkipsTier")
                    // the pair as supplied: the guess is shown as written
                    .put("pair", new JSONArray().put(p[0]).put(p[1]))
                    .put("fromTier", ta)
                    .put("toTier", tb));
            }
        }
        return out;
    }

    /** The message for one {@link #skippingGuesses} entry. */
    static String guessMessage(JSONObject g) {
        int from = g.getInt("fromTier");
        return "connectionsInitialGuess starts from \u201c" + g.getJSONArray("pair").getString(0)
            + "\u201d -> \u201c" + g.getJSONArray("pair").getString(1) + "\u201d, but it skips from tier "
            + (from + 1) + " to tier " + (g.getInt("toTier") + 1) + " of connectionsTemporal and "
            + "connectionsTemporalNextTierOnly limits tier " + (from + 1) + " to causing tier " + (from + 2)
            + ", so the search will not start from it";
    }

    // -------------------------------- shared reading of the rules

    /** The tiers marked next-tier-only: a variable there may cause only the tier directly after it. */
    static Set<Integer> nextTierOnly(JSONObject knowledge) {
        Set<Integer> out = new TreeSet<>();
        JSONArray flags = knowledge.optJSONArray(NEXT_TIER_ONLY);
        for (int t = 0; flags != null && t < flags.length(); t++) {
            if (Boolean.TRUE.equals(flags.opt(t))) {
                out.add(t);
            }
        }
        return out;
    }

    /**
     * A pair whose tiers the rule will not allow to be linked.
     *
     * <p>From a next-tier-only tier, causes run only into the tier directly after it.
     *
     * @param fromTier the tier the link starts from
     * @param toTier   where it lands
     */
    static boolean skipsTier(Set<Integer> nextTierOnly, Integer fromTier, Integer toTier) {
        return fromTier != null && toTier != null
            && nextTierOnly.contains(fromTier) && toTier > fromTier + 1;
    }

    /** One offending pair. */
    private static JSONObject refusal(String field, String[] pair, String against, String reason) {
        return new JSONObject()
            .put("kind", "refused")
            .put("field", field)
            .put("pair", new JSONArray().put(pair[0]).put(pair[1]))
            .put("against", against)
            .put("reason", reason);
    }

    /** The message for one {@link #refusals} entry. */
    static String refusalMessage(JSONObject r) {
        String a = "\u201c" + r.getJSONArray("pair").getString(0) + "\u201d";
        String b = "\u201c" + r.getJSONArray("pair").getString(1) + "\u201d";
        String reason = r.getString("reason");
        return switch (r.getString("field")) {
            case "connectionsDirected" -> "connectionsDirected requires " + a + " -> " + b + ", but "
                + ("forbidden".equals(reason) ? "it is also forbidden"
                : "laterTier".equals(reason) ? a + " is in a later tier of connectionsTemporal than " + b
                : "skipsTier".equals(reason) ? skipsTierClause(r)
                : "both are in one tier and prohibitConnectionsSameTemporalTier is on");
            case "connectionsUndirected" -> "connectionsUndirected requires a link between " + a + " and "
                + b + ", but " + ("forbidden".equals(reason) ? "both directions are forbidden"
                : "skipsTier".equals(reason) ? skipsTierClause(r)
                : "both are in one tier and prohibitConnectionsSameTemporalTier is on");
            default -> "connectionsConfounded says " + a + " and " + b + " share an unmeasured cause, but "
                + ("directed".equals(reason) ? "connectionsDirected requires one to cause the other"
                : "both directions between them are forbidden");
        };
    }

    private static String skipsTierClause(JSONObject r) {
        int from = r.getInt("fromTier");
        return "it skips from tier " + (from + 1) + " to tier " + (r.getInt("toTier") + 1)
            + " of connectionsTemporal and connectionsTemporalNextTierOnly limits tier " + (from + 1)
            + " to causing tier " + (from + 2);
    }

    private static String quoted(Iterable<String> names) {
        return "\u201c" + String.join("\u201d, \u201c", names) + "\u201d";
    }

    private static boolean sameProhibitedTier(boolean on, Map<String, Integer> tierOf, String a, String b) {
        return on && tierOf.containsKey(a) && Objects.equals(tierOf.get(a), tierOf.get(b));
    }

    // -------------------------------- cycle detection

    /**
     * Finds one cycle by depth-first search with white/gray/black colouring (0, 1, 2).
     *
     * @return the cycle's nodes followed by its starting node, or {@code null} when there is none
     */
    static List<String> cycle(List<Object[]> pairs) {
        Map<String, List<String>> adjacency = new LinkedHashMap<>();
        for (Object[] p : pairs) {
            if (!truthy(p[0]) || !truthy(p[1]) || Objects.equals(p[0], p[1])) {
                continue;
            }
            adjacency.computeIfAbsent(jsString(p[0]), k -> new ArrayList<>()).add(jsString(p[1]));
        }
        Map<String, Integer> color = new HashMap<>();
        List<String> path = new ArrayList<>();
        for (String node : adjacency.keySet()) {
            if (color.getOrDefault(node, 0) == 0) {
                List<String> found = visit(node, adjacency, color, path);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<String> visit(
        String node, Map<String, List<String>> adjacency, Map<String, Integer> color, List<String> path
    ) {
        color.put(node, 1);
        path.add(node);
        for (String next : adjacency.getOrDefault(node, new ArrayList<>())) {
            int c = color.getOrDefault(next, 0);
            if (c == 1) {
                List<String> cycle = new ArrayList<>(path.subList(path.indexOf(next), path.size()));
                cycle.add(next);
                return cycle;
            }
            if (c == 0) {
                List<String> found = visit(next, adjacency, color, path);
                if (found != null) {
                    return found;
                }
            }
        }
        path.remove(path.size() - 1);
        color.put(node, 2);
        return null;
    }

    // -------------------------------- JSON mechanics

    /** The list's elements as two-value pairs; anything that is not an array yields no pairs. */
    private static List<Object[]> pairs(Object list) {
        List<Object[]> out = new ArrayList<>();
        if (!(list instanceof JSONArray a)) {
            return out;
        }
        for (int i = 0; i < a.length(); i++) {
            Object p = a.opt(i);
            if (p instanceof JSONArray pair) {
                out.add(new Object[] {value(pair.opt(0)), value(pair.opt(1))});
            } else {
                // Keep the slot so pairs after a malformed one do not shift
                out.add(new Object[] {null, null});
            }
        }
        return out;
    }

    /** The pairs that can actually be linked: both ends present, and not the same variable twice. */
    private static List<String[]> valid(List<Object[]> pairs) {
        List<String[]> out = new ArrayList<>();
        for (Object[] p : pairs) {
            if (truthy(p[0]) && truthy(p[1]) && !Objects.equals(p[0], p[1])) {
                out.add(new String[] {jsString(p[0]), jsString(p[1])});
            }
        }
        return out;
    }

    /** Normalises a JSON value to something that compares by value, as {@code "a" === "a"} would. */
    private static Object value(Object v) {
        return v == null || JSONObject.NULL.equals(v) ? null : v instanceof Number n ? n.doubleValue() : v;
    }

    /** Joins the two ids with a NUL separator. */
    private static String key(String a, String b) {
        return a + "\u0000" + b;
    }

    /** JavaScript truthiness, for the fields a constraint checks. */
    static boolean truthy(Object v) {
        if (v == null || JSONObject.NULL.equals(v)) {
            return false;
        }
        if (v instanceof Boolean b) {
            return b;
        }
        if (v instanceof Number n) {
            double d = n.doubleValue();
            return d != 0 && !Double.isNaN(d);
        }
        if (v instanceof String s) {
            return !s.isEmpty();
        }
        return true;
    }

    /**
     * Coerce to number as JavaScript {@code +value} does, for a constraint field's JSON value. A
     * length-1 array takes its element; any other object is NaN.
     */
    static double number(Object v) {
        if (v instanceof Number n) {
            return n.doubleValue();
        }
        if (v instanceof Boolean b) {
            return b ? 1d : 0d;
        }
        if (v instanceof String s) {
            return JsCompat.toNumber(s);
        }
        if (v instanceof JSONArray a) {
            return a.length() == 0 ? 0d : a.length() == 1 ? number(value(a.opt(0)) == null ? "" : a.opt(0)) : Double.NaN;
        }
        return Double.NaN;
    }

    /** The string JavaScript coercion produces, including for a value that is itself an object. */
    static String jsString(Object v) {
        if (v == null || JSONObject.NULL.equals(v)) {
            return "null";
        }
        if (v instanceof Number n) {
            return JsCompat.numberToString(n.doubleValue());
        }
        if (v instanceof JSONArray a) {
            List<String> parts = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) {
                Object e = a.opt(i);
                parts.add(e == null || JSONObject.NULL.equals(e) ? "" : jsString(e));
            }
            return String.join(",", parts);
        }
        if (v instanceof JSONObject) {
            return "[object Object]";
        }
        return String.valueOf(v);
    }
}
