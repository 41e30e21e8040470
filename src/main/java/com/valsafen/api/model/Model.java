/*
 * Holds a model as its JSON with the networks taken out into Network objects, and writes them back
 * on export. Reading copies the source and removes networks from the copy, so every other field
 * (settings, model-level links, data tables and any unknown field) stays in one JSONObject. Export
 * copies that object again and adds the networks last. Without KEEP_META, export drops model
 * fields outside KNOWN and each network drops its link confidences; toJson keeps everything.
 */
package com.valsafen.api.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A model of one or more networks, written as {@code {"model": {"networks": [...], "links": [...],
 * "settings": {...}, "dataTables": [...]}}}: the model-level {@code links} join networks, and
 * further fields are kept as they came. A model saved by one node loads unchanged in another.
 */
public final class Model {

    /** How a model is exported. */
    public enum ExportFlag {
        /** Keep the notes learning leaves on the model: link confidence and model fields the API does not read. */
        KEEP_META
    }

    /** Model fields the API knows; any other is a note kept only with {@link ExportFlag#KEEP_META}. */
    private static final Set<String> KNOWN = Set.of("networks", "links", "settings", "dataTables");

    /**
     * The model's fields other than networks, owned by this object because createModel always
     * hands the constructor a private copy.
     */
    private final JSONObject json;
    /**
     * Networks in read or creation order; reading does not check that ids are unique, and
     * getNetwork returns the first match.
     */
    private final List<Network> networks = new ArrayList<>();

    private Model(JSONObject json) {
        // Networks are taken out so the Network objects are the only record of them; export
        // rebuilds the array from those objects.
        JSONArray jNetworks = (JSONArray) json.remove("networks");
        this.json = json;
        for (int i = 0; jNetworks != null && i < jNetworks.length(); i++) {
            networks.add(new Network(jNetworks.getJSONObject(i)));
        }
    }

    /** @return an empty model */
    public static Model createModel() {
        return new Model(new JSONObject());
    }

    /**
     * Reads a model from its JSON, which is copied.
     *
     * @param source the model JSON, or an object holding it under {@code model}
     */
    public static Model createModel(JSONObject source) {
        // Both {"model": {...}} and the bare inner object are accepted; rebuilding from toString
        // gives new objects, so later edits never reach the caller's JSON.
        JSONObject inner = source.has("model") ? source.getJSONObject("model") : source;
        return new Model(new JSONObject(inner.toString()));
    }

    /**
     * Creates an empty network.
     *
     * @throws IllegalArgumentException the model already has a network with this id
     */
    public Network createNetwork(String id, String name) {
        // Ids are compared with equals, so ids that differ only in case name distinct networks.
        if (getNetwork(id) != null) {
            throw new IllegalArgumentException("The model already has a network '" + id + "'");
        }
        Network network = new Network(new JSONObject().put("id", id).put("name", name));
        networks.add(network);
        return network;
    }

    /** @return the network with this id, or null */
    public Network getNetwork(String id) {
        for (Network network : networks) {
            if (network.getId().equals(id)) {
                return network;
            }
        }
        return null;
    }

    /** @return the networks, in order */
    public List<Network> getNetworkList() {
        // A copy of the list: adding to or removing from it leaves the model unchanged, though the
        // Network objects themselves are shared.
        return new ArrayList<>(networks);
    }

    /** @return the model's settings, which may be changed in place */
    public JSONObject getSettings() {
        // optJSONObject also gives null when settings holds something other than an object, so
        // such a value is replaced by an empty object.
        if (json.optJSONObject("settings") == null) {
            json.put("settings", new JSONObject());
        }
        return json.getJSONObject("settings");
    }

    /** @return the whole model as {@code {"model": {...}}}, a fresh copy */
    public JSONObject toJson() {
        return export(ExportFlag.KEEP_META);
    }

    /** @return the model as {@code {"model": {...}}}, a fresh copy, its notes kept only with {@link ExportFlag#KEEP_META} */
    public JSONObject export(ExportFlag... flags) {
        // With no flags the list is empty and the notes are dropped; repeating a flag changes
        // nothing.
        boolean meta = Arrays.asList(flags).contains(ExportFlag.KEEP_META);
        JSONObject out = new JSONObject(json.toString());
        if (!meta) {
            // This works on the copy, so the model keeps its unknown fields for a later export
            // with KEEP_META.
            out.keySet().removeIf(key -> !KNOWN.contains(key));
        }
        JSONArray jNetworks = new JSONArray();
        for (Network network : networks) {
            jNetworks.put(network.toJson(meta));
        }
        // put replaces any networks field, so the networks written always come from the Network
        // objects.
        return new JSONObject().put("model", out.put("networks", jNetworks));
    }
}
