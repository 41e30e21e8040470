package com.valsafen.learning.structure.mapping;

import com.valsafen.data.table.ColumnInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/** Variable mappings read against a model's JSON: what they name, and what they make of it. */
public final class VariableMappings {

    private static final Set<String> INTERVALS = new LinkedHashSet<>(Arrays.asList(
            "ContinuousInterval", "IntegerInterval"));

    /** A child left discrete under a parent the mapping makes (or keeps) simulated. */
    public static final class Conflict {
        private final String child;
        private final String parent;

        Conflict(String child, String parent) {
            this.child = child;
            this.parent = parent;
        }

        /** The discrete child. */
        public String getChild() {
            return child;
        }

        /** The simulated parent. */
        public String getParent() {
            return parent;
        }
    }

    private VariableMappings() {
    }

    /**
     * Mappings by variable id, in id order, from {"id": "column"} or {"id": {"column",
     * "simulated"}}; a missing column is the variable's own name. Null gives none.
     */
    public static Map<String, VariableMapping> fromJson(JSONObject json) {
        Map<String, VariableMapping> out = new LinkedHashMap<>();
        if (json == null) return out;
        for (String id : new TreeSet<>(json.keySet())) {
            JSONObject m = json.optJSONObject(id);
            if (m == null) {
                out.put(id, new VariableMapping(json.optString(id, id), null));
            } else {
                out.put(id, new VariableMapping(m.optString("column", id),
                        m.has("simulated") ? m.optBoolean("simulated") : null));
            }
        }
        return out;
    }

    /**
     * Each model variable with a column of its name is fed by that column; an interval variable
     * fed by a continuous column is simulated.
     */
    public static Map<String, VariableMapping> defaults(JSONObject doc, List<ColumnInfo> columns) {
        Map<String, ColumnInfo> byName = new HashMap<>();
        for (ColumnInfo c : columns) byName.put(c.getName(), c);
        Map<String, VariableMapping> out = new LinkedHashMap<>();
        for (JSONObject node : nodes(doc)) {
            ColumnInfo c = byName.get(node.optString("id"));
            if (c == null) continue;
            boolean measured = INTERVALS.contains(type(node)) && c.isContinuous();
            out.put(c.getName(), new VariableMapping(c.getName(), measured ? Boolean.TRUE : null));
        }
        return out;
    }

    /** The mapped variables the model does not have. */
    public static List<String> unmatched(JSONObject doc, Map<String, VariableMapping> mappings) {
        Set<String> ids = new LinkedHashSet<>();
        for (JSONObject node : nodes(doc)) ids.add(node.optString("id"));
        List<String> out = new ArrayList<>();
        for (String id : mappings.keySet()) if (!ids.contains(id)) out.add(id);
        return out;
    }

    /**
     * The links whose parent is simulated and child discrete once the mappings apply, where the
     * model itself did not already have them so.
     */
    public static List<Conflict> conflicts(JSONObject doc, Map<String, VariableMapping> mappings) {
        Map<String, JSONObject> byId = new HashMap<>();
        for (JSONObject node : nodes(doc)) byId.putIfAbsent(node.optString("id"), node);
        List<Conflict> out = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (JSONObject network : networks(doc)) {
            JSONArray links = network.optJSONArray("links");
            for (int i = 0; links != null && i < links.length(); i++) {
                JSONObject link = links.optJSONObject(i);
                if (link == null) continue;
                JSONObject parent = byId.get(link.optString("parent"));
                JSONObject child = byId.get(link.optString("child"));
                if (parent == null || child == null) continue;
                boolean before = simulated(parent, null) && !simulated(child, null);
                boolean after = simulated(parent, mappings.get(link.optString("parent")))
                        && !simulated(child, mappings.get(link.optString("child")));
                if (after && !before && seen.add(link.optString("child") + "\u0000" + link.optString("parent"))) {
                    out.add(new Conflict(link.optString("child"), link.optString("parent")));
                }
            }
        }
        return out;
    }

    /** Variables Probability Learning cannot fit: Ranked, DiscreteReal, and intervals not simulated. */
    public static List<String> learningIncompatible(JSONObject doc) {
        List<String> out = new ArrayList<>();
        for (JSONObject node : nodes(doc)) {
            String type = type(node);
            if ("Ranked".equals(type) || "DiscreteReal".equals(type)
                    || INTERVALS.contains(type) && !simulated(node, null)) {
                out.add(node.optString("id"));
            }
        }
        return out;
    }

    /** Only an interval variable can be simulated; a mapping's choice overrides the model's. */
    private static boolean simulated(JSONObject node, VariableMapping mapping) {
        if (!INTERVALS.contains(type(node))) return false;
        if (mapping != null && mapping.getSimulated() != null) return mapping.getSimulated();
        JSONObject config = node.optJSONObject("configuration");
        return config != null && config.optBoolean("simulated", false);
    }

    /** A node's type; Labelled when it gives none. */
    private static String type(JSONObject node) {
        JSONObject config = node.optJSONObject("configuration");
        return config != null && config.opt("type") instanceof String ? config.getString("type") : "Labelled";
    }

    private static List<JSONObject> networks(JSONObject doc) {
        JSONObject model = doc.has("model") ? doc.optJSONObject("model") : doc;
        JSONArray networks = model == null ? null : model.optJSONArray("networks");
        List<JSONObject> out = new ArrayList<>();
        for (int n = 0; networks != null && n < networks.length(); n++) {
            if (networks.optJSONObject(n) != null) out.add(networks.optJSONObject(n));
        }
        return out;
    }

    private static List<JSONObject> nodes(JSONObject doc) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject network : networks(doc)) {
            JSONArray nodes = network.optJSONArray("nodes");
            for (int i = 0; nodes != null && i < nodes.length(); i++) {
                if (nodes.optJSONObject(i) != null) out.add(nodes.optJSONObject(i));
            }
        }
        return out;
    }
}
