/*
 * Keeps a network's JSON with its nodes and links taken out: nodes in an id-keyed map that keeps
 * insertion order, links as raw JSON objects so fields such as lag survive. Nodes call back into
 * parentsOf, link and changed, which makes the links list the one source of parent relations. A
 * change to structure or node configuration calls changed, which discards the cached engine
 * network; getLogicNetwork rebuilds it on the next call. toJson puts nodes and links back into a
 * copy of the stored fields.
 */
package com.valsafen.api.model;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.agena.minerva.model.extendedbn.ExtendedBN;
import uk.co.agena.minerva.model.extendedbn.ExtendedNode;

/**
 * A network of a model, written as {@code id}, {@code name}, the optional {@code description},
 * its {@code nodes} and its {@code links}, each {@code {"parent": id, "child": id}} with any
 * further fields the link carries ({@code lag}, {@code confidence}). Fields it does not read are
 * kept as they came.
 */
public final class Network {

    private final JSONObject json;
    /**
     * Keyed by id, so lookups and duplicate checks need no scan, and insertion order gives the
     * written order.
     */
    private final Map<String, Node> nodes = new LinkedHashMap<>();
    /**
     * Raw link objects; a link may name an id that has no node, and such a link is kept but
     * ignored when finding parents and building the engine network.
     */
    private final List<JSONObject> links = new ArrayList<>();
    /** Built on first asking, and dropped on every change to the nodes or links. */
    private ExtendedBN logic;

    /** Reads a network from its JSON, which it takes over. */
    Network(JSONObject json) {
        // Nodes and links are removed from json, so toJson's copy starts without them and receives
        // the current ones.
        JSONArray jNodes = (JSONArray) json.remove("nodes");
        JSONArray jLinks = (JSONArray) json.remove("links");
        this.json = json;
        for (int i = 0; jNodes != null && i < jNodes.length(); i++) {
            Node node = new Node(this, jNodes.getJSONObject(i));
            // putIfAbsent keeps the first node read with a given id and drops later ones.
            nodes.putIfAbsent(node.getId(), node);
        }
        for (int i = 0; jLinks != null && i < jLinks.length(); i++) {
            links.add(jLinks.getJSONObject(i));
        }
    }

    String getId() {
        return json.getString("id");
    }

    /** Creates a node whose name is its id. */
    public Node createNode(String id, Node.Type type) {
        return createNode(id, id, type);
    }

    /**
     * Creates a node with no states and no table of its own.
     *
     * @throws IllegalArgumentException the network already has a node with this id
     */
    public Node createNode(String id, String name, Node.Type type) {
        if (nodes.containsKey(id)) {
            throw new IllegalArgumentException("Network '" + getId() + "' already has a node '" + id + "'");
        }
        // The new node has only a type in its configuration; Node.toJson supplies a default table
        // whenever it is written.
        Node node = new Node(this, new JSONObject().put("id", id).put("name", name)
                .put("configuration", new JSONObject().put("type", type.name())));
        nodes.put(id, node);
        // A new node alters the engine network, so the cached one is discarded.
        changed();
        return node;
    }

    /** @return the node with this id, or null */
    public Node getNode(String id) {
        return nodes.get(id);
    }

    /** @return the nodes, in the order they were made or read */
    public List<Node> getNodeList() {
        return new ArrayList<>(nodes.values());
    }

    /** Sets the description shown with the network. */
    public void setDescription(String description) {
        // The description plays no part in the engine network, so the cache is kept.
        json.put("description", description);
    }

    /**
     * Records how much support the data gives the link from parent to child, under the link's
     * {@code confidence}.
     *
     * @throws IllegalArgumentException there is no such link
     */
    public void setLinkConfidence(String parentId, String childId, JSONObject confidence) {
        // Only the first matching link receives the confidence; the cache is kept because
        // confidence is not part of the logic.
        for (JSONObject link : links) {
            if (parentId.equals(link.optString("parent")) && childId.equals(link.optString("child"))) {
                link.put("confidence", confidence);
                return;
            }
        }
        throw new IllegalArgumentException("Network '" + getId() + "' has no link " + parentId + " -> " + childId);
    }

    /** @return the engine's logic for this network, built from its nodes and links */
    public ExtendedBN getLogicNetwork() {
        if (logic == null) {
            // Nodes are added before links, so every link's endpoints already exist in bn.
            ExtendedBN bn = new ExtendedBN();
            for (Node node : nodes.values()) {
                List<String> labels = new ArrayList<>();
                node.getStates().forEach(state -> labels.add(state.getLabel()));
                // The configuration is taken from toJson, so a node with no table of its own
                // reaches the engine with its default table.
                bn.addNode(new ExtendedNode(node.getId(), labels, node.toJson().getJSONObject("configuration")));
            }
            for (JSONObject link : links) {
                // Links that name an unknown id are skipped rather than failing the build; lagged
                // links are added like any other.
                if (nodes.containsKey(link.optString("parent")) && nodes.containsKey(link.optString("child"))) {
                    bn.addLink(link.getString("parent"), link.getString("child"));
                }
            }
            logic = bn;
        }
        return logic;
    }

    /**
     * Every link into the child counts, lagged or not, in the order of the links list; a link
     * listed twice gives its parent twice.
     */
    List<Node> parentsOf(Node child) {
        List<Node> parents = new ArrayList<>();
        for (JSONObject link : links) {
            Node parent = nodes.get(link.optString("parent"));
            if (parent != null && child.getId().equals(link.optString("child"))) {
                parents.add(parent);
            }
        }
        return parents;
    }

    void link(Node parent, Node child) {
        // Linking an existing pair does nothing, and the child's table is left as it is.
        if (parentsOf(child).contains(parent)) {
            return;
        }
        // A link closes a cycle when the parent can already be reached from the child. Lagged
        // links join time steps, so they are not followed.
        Deque<String> open = new ArrayDeque<>();
        Set<String> seen = new HashSet<>();
        // A depth-first search from the child along unlagged links. Example: with A -> B present,
        // link(B, A) starts at A, pushes B, pops B, which is the parent, and throws.
        open.push(child.getId());
        while (!open.isEmpty()) {
            String at = open.pop();
            if (at.equals(parent.getId())) {
                throw new IllegalArgumentException("Cannot link '" + parent.getId() + "' to '" + child.getId()
                        + "': the link would close a cycle");
            }
            for (JSONObject link : links) {
                // seen.add queues each node once, which also ends the search when lagged links
                // form loops.
                if (at.equals(link.optString("parent")) && link.optInt("lag", 0) == 0 && seen.add(link.optString("child"))) {
                    open.push(link.optString("child"));
                }
            }
        }
        // A new link has no lag, so it is always followed by later cycle checks.
        links.add(new JSONObject().put("parent", parent.getId()).put("child", child.getId()));
        // The child's manual table has one column per combination of parent states, so a new
        // parent gives it the wrong shape.
        child.dropProbabilities();
        changed();
    }

    /**
     * Node calls this after any change to states, table or simulation, so getLogicNetwork never
     * returns a stale build.
     */
    void changed() {
        logic = null;
    }

    /** The network as written; without meta, links leave out their confidence. */
    JSONObject toJson(boolean meta) {
        // Works on a copy, so a caller editing the output cannot change the network.
        JSONObject out = new JSONObject(json.toString());
        JSONArray jNodes = new JSONArray();
        for (Node node : nodes.values()) {
            jNodes.put(node.toJson());
        }
        JSONArray jLinks = new JSONArray();
        for (JSONObject link : links) {
            JSONObject copy = new JSONObject(link.toString());
            if (!meta) {
                copy.remove("confidence");
            }
            jLinks.put(copy);
        }
        return out.put("nodes", jNodes).put("links", jLinks);
    }
}
