/*
 * Checks a node's knowledge against the links that a data source's calculated columns imply. find
 * takes the required {input, column} links and the impossible {column, input} links and returns
 * one finding per contradicting statement. Ordered pair lists are matched exactly, and unordered
 * ones either way round. Tier placement is checked only when both columns are in a tier. message
 * turns a finding into the text shown for it.
 */
package com.valsafen.learning.structure.execution.graph.validation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Knowledge that contradicts the calculations a data source declares. A column calculated from
 * inputs is caused by each of them: {@code input -> column} is declared, and {@code column -> input}
 * can never hold.
 */
final class RelationConflicts {

    private RelationConflicts() {
    }

    /**
     * Every knowledge statement that contradicts a declared link. Each finding names the
     * calculated {@code column}, the knowledge field as {@code constraint}, the {@code reason}, and
     * the input as {@code other}.
     *
     * @param nodeType          the sub-type of the node the knowledge is on
     * @param knowledge         the node's knowledge
     * @param directed          declared links, {input, column}
     * @param forbiddenDirected links that cannot hold, {column, input}
     */
    static List<JSONObject> find(String nodeType, JSONObject knowledge, List<String[]> directed,
                                 List<String[]> forbiddenDirected) {
        List<JSONObject> out = new ArrayList<>();
        // Maps each column to the index of its tier; a column listed in two tiers keeps the later
        // index.
        Map<String, Integer> tierOf = new HashMap<>();
        JSONArray tiers = knowledge.optJSONArray("connectionsTemporal");
        for (int t = 0; tiers != null && t < tiers.length(); t++) {
            JSONArray tier = tiers.optJSONArray(t);
            for (int i = 0; tier != null && i < tier.length(); i++) {
                if (KnowledgeChecks.truthy(tier.opt(i))) tierOf.put(KnowledgeChecks.jsString(tier.opt(i)), t);
            }
        }
        // Only a JSON boolean true turns this on; the string "true" does not.
        boolean sameTierProhibited = Boolean.TRUE.equals(knowledge.opt("prohibitConnectionsSameTemporalTier"));
        Set<Integer> nextTierOnly = KnowledgeChecks.nextTierOnly(knowledge);
        for (String[] link : directed) {
            String input = link[0];
            String column = link[1];
            // A forbidden-directed pair must match in order; forbidden and confounded pairs below
            // match either way round.
            if (states(knowledge, "connectionsForbiddenDirected", input, column, false)) {
                out.add(finding(nodeType, column, input, "connectionsForbiddenDirected", "forbidden"));
            }
            if (states(knowledge, "connectionsForbidden", input, column, true)) {
                out.add(finding(nodeType, column, input, "connectionsForbidden", "forbidden"));
            }
            if (states(knowledge, "connectionsConfounded", input, column, true)) {
                out.add(finding(nodeType, column, input, "connectionsConfounded", "confounded"));
            }
            Integer from = tierOf.get(input);
            Integer to = tierOf.get(column);
            // A column in no tier is not checked for tiers at all.
            if (from != null && to != null) {
                // The branches exclude one another, so a link gets at most one tier finding. For
                // example, an input in tier 2 and a column in tier 0 give laterTier.
                if (from > to) {
                    out.add(finding(nodeType, column, input, "connectionsTemporal", "laterTier"));
                } else if (sameTierProhibited && from.equals(to)) {
                    out.add(finding(nodeType, column, input, "connectionsTemporal", "sameTier"));
                } else if (KnowledgeChecks.skipsTier(nextTierOnly, from, to)) {
                    out.add(finding(nodeType, column, input, "connectionsTemporal", "skipsTier"));
                }
            }
        }
        for (String[] link : forbiddenDirected) {
            // Each pair here is {column, input}, so knowledge that directs column -> input states
            // the opposite of the declared input -> column.
            if (states(knowledge, "connectionsDirected", link[0], link[1], false)) {
                out.add(finding(nodeType, link[0], link[1], "connectionsDirected", "reversed"));
            }
        }
        return out;
    }

    /** The message for one finding of {@link #find}. */
    static String message(JSONObject f) {
        // getString throws when a key is absent, so this expects a finding built by find.
        String column = "“" + f.getString("column") + "”";
        String input = "“" + f.getString("other") + "”";
        String declared = column + " is calculated from " + input + ", so " + f.getString("nodeType")
                + " links " + input + " -> " + column + ", but ";
        switch (f.getString("reason")) {
            case "reversed":
                return declared + "connectionsDirected requires " + column + " -> " + input + ".";
            case "forbidden":
                return declared + f.getString("constraint") + " forbids that link.";
            case "confounded":
                return declared + "connectionsConfounded says they only share an unmeasured cause.";
            case "laterTier":
                return declared + input + " is in a later tier of connectionsTemporal than " + column + ".";
            case "sameTier":
                return declared + "both are in one tier and prohibitConnectionsSameTemporalTier is on.";
            // Covers skipsTier and any other reason not named above.
            default:
                return declared + "connectionsTemporalNextTierOnly keeps " + input + "'s tier from causing "
                        + column + "'s.";
        }
    }

    /** Whether a knowledge pair list holds {a, b}, or {b, a} too when the list is unordered. */
    private static boolean states(JSONObject knowledge, String field, String a, String b, boolean unordered) {
        JSONArray list = knowledge.optJSONArray(field);
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONArray pair = list.optJSONArray(i);
            // Entries that are not arrays are skipped.
            if (pair == null) continue;
            String x = KnowledgeChecks.jsString(pair.opt(0));
            String y = KnowledgeChecks.jsString(pair.opt(1));
            // && binds tighter than ||, so the reversed match counts only when the list is
            // unordered.
            if (x.equals(a) && y.equals(b) || unordered && x.equals(b) && y.equals(a)) return true;
        }
        return false;
    }

    private static JSONObject finding(String nodeType, String column, String other, String constraint,
                                      String reason) {
        return new JSONObject().put("column", column).put("other", other).put("constraint", constraint)
                .put("reason", reason).put("nodeType", nodeType);
    }
}
