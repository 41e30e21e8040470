/*
 * Turns the JSON knowledge option into a Knowledge indexed by the data's variable order, and also
 * inspects or edits that same JSON by variable name. parse and linksNaming both read pairs through
 * pairs, which drops malformed entries and entries that pair a variable with itself.
 * withoutVariables works on the raw arrays of a reparsed copy and records each entry it removes.
 * Names become indices only through index, which throws StructureLearningException, so parse fails
 * on the first unknown name rather than skipping it.
 */
package com.valsafen.learning.structure.causal;

import com.valsafen.learning.structure.exception.StructureLearningException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the discovery node's {@code knowledge} option: {@code connectionsTemporal} (tiers of
 * names, earliest first) with {@code prohibitConnectionsSameTemporalTier} and
 * {@code connectionsTemporalNextTierOnly}, and the pair lists {@code connectionsDirected}
 * (required), {@code connectionsUndirected} (required either way), {@code connectionsForbidden}
 * (both ways), {@code connectionsForbiddenDirected}, {@code connectionsConfounded} and
 * {@code connectionsInitialGuess}; {@code connectAllVariables} asks for a connected graph.
 */
public final class KnowledgeJson {

    /** The pair lists, in the order they are read and reported. */
    private static final String[] PAIR_LISTS = {
        "connectionsDirected", "connectionsUndirected", "connectionsForbidden",
        "connectionsForbiddenDirected", "connectionsConfounded", "connectionsInitialGuess"
    };

    private KnowledgeJson() {
    }

    /**
     * The knowledge over the variables, in their order; no knowledge for null. A name that is not
     * among the variables is refused.
     */
    public static Knowledge parse(JSONObject json, List<String> variables) {
        // The builder is sized and named from variables, so every index handed to it below is a
        // position in that list.
        Knowledge.Builder b = Knowledge.builder(variables.size()).names(variables);
        if (json == null) {
            return b.build();
        }
        // The tier number is the array position t, so an empty or non-array tier still uses up a
        // number: [["A"],[],["B"]] puts A in tier 0 and B in tier 2.
        JSONArray tiers = json.optJSONArray("connectionsTemporal");
        for (int t = 0; tiers != null && t < tiers.length(); t++) {
            JSONArray tier = tiers.optJSONArray(t);
            for (int i = 0; tier != null && i < tier.length(); i++) {
                // Missing or null entries read as empty and are skipped rather than refused.
                String name = tier.optString(i, "");
                if (!name.isEmpty()) {
                    b.tier(index(variables, name, "connectionsTemporal"), t);
                }
            }
        }
        if (json.optBoolean("prohibitConnectionsSameTemporalTier", false)) {
            b.forbidWithinTiers();
        }
        // Entry t of this array flags tier t; a missing entry counts as false.
        JSONArray nextOnly = json.optJSONArray("connectionsTemporalNextTierOnly");
        for (int t = 0; nextOnly != null && t < nextOnly.length(); t++) {
            if (nextOnly.optBoolean(t, false)) {
                b.nextTierOnly(t);
            }
        }
        // The switch tests the list name, so PAIR_LISTS only fixes the order of the builder calls;
        // connectionsInitialGuess is the only list that reaches default.
        for (String list : PAIR_LISTS) {
            for (String[] p : pairs(json, list)) {
                int x = index(variables, p[0], list);
                int y = index(variables, p[1], list);
                switch (list) {
                    case "connectionsDirected" -> b.require(x, y);
                    case "connectionsUndirected" -> b.requireAdjacency(x, y);
                    // One forbidden pair ["A","B"] becomes two directed prohibitions, A to B and B
                    // to A.
                    case "connectionsForbidden" -> b.forbid(x, y).forbid(y, x);
                    case "connectionsForbiddenDirected" -> b.forbid(x, y);
                    case "connectionsConfounded" -> b.confounded(x, y);
                    default -> b.guess(x, y);
                }
            }
        }
        return b.build();
    }

    /** True when the knowledge asks for every variable to be linked into one graph. */
    public static boolean requiresEveryVariableConnected(JSONObject json) {
        return json != null && json.optBoolean("connectAllVariables", false);
    }

    /**
     * The directed and undirected links that name one of the variables, as {from, to, list};
     * empty for null knowledge.
     */
    public static List<String[]> linksNaming(JSONObject json, Set<String> names) {
        List<String[]> out = new ArrayList<>();
        if (json == null) {
            return out;
        }
        // Only the two lists that require a link are searched; forbidden, confounded and guessed
        // pairs are ignored here.
        for (String list : new String[]{"connectionsDirected", "connectionsUndirected"}) {
            for (String[] p : pairs(json, list)) {
                // A pair matches when either end is named, and it is reported in its written
                // order, not with the named variable first.
                if (names.contains(p[0]) || names.contains(p[1])) {
                    out.add(new String[]{p[0], p[1], list});
                }
            }
        }
        return out;
    }

    /**
     * A copy of the knowledge with every tier entry and pair naming one of the variables taken
     * out; each is added to {@code taken} as "list: entry". Null stays null.
     */
    public static JSONObject withoutVariables(JSONObject json, Set<String> names, List<String> taken) {
        if (json == null) {
            return null;
        }
        // Serialising and reparsing gives an independent copy, so the removals below never change
        // the caller's object.
        JSONObject out = new JSONObject(json.toString());
        // connectionsTemporal is an array of arrays, while reduceDimensionalityPenaltyForVariables
        // is one flat array; nested decides how the loop below reads each.
        for (String list : new String[]{"connectionsTemporal", "reduceDimensionalityPenaltyForVariables"}) {
            JSONArray groups = out.optJSONArray(list);
            boolean nested = list.equals("connectionsTemporal");
            // For the flat list the loop runs once, with g = 0, and group is the list itself.
            for (int g = 0; groups != null && g < (nested ? groups.length() : 1); g++) {
                JSONArray group = nested ? groups.optJSONArray(g) : groups;
                // The index advances only when nothing was removed, because remove(i) shifts the
                // next entry into position i: in ["A","B","C"] with B named, B is removed and C is
                // then read at index 1.
                for (int i = 0; group != null && i < group.length(); ) {
                    if (names.contains(group.optString(i, ""))) {
                        taken.add(list + ": " + group.optString(i));
                        group.remove(i);
                    } else {
                        i++;
                    }
                }
            }
        }
        for (String list : PAIR_LISTS) {
            JSONArray pairs = out.optJSONArray(list);
            for (int i = 0; pairs != null && i < pairs.length(); ) {
                JSONArray p = pairs.optJSONArray(i);
                // Unlike pairs(), this test reads raw entries, so a pair of a variable with
                // itself, or a pair with a missing end, is still removed when one end is named;
                // entries that are not arrays are kept.
                if (p != null && (names.contains(p.optString(0, "")) || names.contains(p.optString(1, "")))) {
                    // The separator only shapes the text added to taken: " -> " for the directed
                    // lists and the initial guess, " - " for the rest.
                    String link = list.equals("connectionsDirected") || list.equals("connectionsForbiddenDirected")
                            || list.equals("connectionsInitialGuess") ? " -> " : " - ";
                    taken.add(list + ": " + p.optString(0) + link + p.optString(1));
                    pairs.remove(i);
                } else {
                    i++;
                }
            }
        }
        return out;
    }

    /** The list's pairs of two non-empty, different names; anything else is skipped. */
    private static List<String[]> pairs(JSONObject json, String list) {
        List<String[]> out = new ArrayList<>();
        JSONArray pairs = json.optJSONArray(list);
        for (int i = 0; pairs != null && i < pairs.length(); i++) {
            JSONArray p = pairs.optJSONArray(i);
            if (p == null) {
                continue;
            }
            String a = p.optString(0, "");
            String b = p.optString(1, "");
            // Pairs whose two ends are equal are rejected here, so a self-loop never reaches the
            // builder or the reported links.
            if (!a.isEmpty() && !b.isEmpty() && !a.equals(b)) {
                out.add(new String[]{a, b});
            }
        }
        return out;
    }

    private static int index(List<String> variables, String name, String list) {
        // indexOf returns the first match, so when a variable name repeats, every reference goes
        // to its earliest position.
        int i = variables.indexOf(name);
        if (i < 0) {
            throw new StructureLearningException("The knowledge (" + list + ") names '" + name
                    + "', which is not a variable of the data.");
        }
        return i;
    }
}
