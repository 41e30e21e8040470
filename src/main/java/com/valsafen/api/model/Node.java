/*
 * Wraps a node's JSON object, which it reads and edits in place, together with the network that
 * owns it. Type, states, table and the simulated flag live under configuration; role, latent and
 * description sit at the top level. Edits to states, table or simulation drop a manual table that
 * no longer fits and call the network's changed, so the cached engine network is rebuilt. Links
 * and parents are kept by the network, not the node. toJson writes a copy and fills in a default
 * table when the node has none.
 */
package com.valsafen.api.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.agena.minerva.model.extendedbn.ExtendedNode;

/**
 * A node of a network, held as the JSON it is written as: {@code id}, {@code name}, the optional
 * {@code description}, {@code latent}, {@code role}, {@code decisionSet} and {@code decisionFrom},
 * and a {@code configuration} with its {@code type}, {@code simulated} flag, {@code states} and
 * {@code table}. Its parents are the links into it that its network holds.
 */
public final class Node {

    /** The kinds of variable a node can be. */
    public enum Type {
        Labelled, ContinuousInterval, IntegerInterval, Ranked, DiscreteReal
    }

    /**
     * The owner; linking and parent lookups go through it.
     */
    private final Network network;
    private final JSONObject json;

    Node(Network network, JSONObject json) {
        this.network = network;
        this.json = json;
        // Every node has a configuration after construction, which configuration() and toJson rely
        // on; a node read without one becomes Labelled.
        if (json.optJSONObject("configuration") == null) {
            json.put("configuration", new JSONObject().put("type", Type.Labelled.name()));
        }
    }

    /** @return the node's id, unique in its network */
    public String getId() {
        return json.getString("id");
    }

    /** @return the node's name, its id when it has none */
    public String getName() {
        return json.optString("name", getId());
    }

    /** @return the network holding the node */
    public Network getNetwork() {
        return network;
    }

    /** @return the node's type; a node without one is Labelled */
    public Type getType() {
        // Enum.valueOf throws IllegalArgumentException when the stored type names no constant.
        return Type.valueOf(configuration().optString("type", Type.Labelled.name()));
    }

    /** @return whether the node is simulated, its distribution given by an expression */
    public boolean isSimulated() {
        return configuration().optBoolean("simulated", false);
    }

    /** @return the node's states, in order */
    public List<State> getStates() {
        List<State> states = new ArrayList<>();
        JSONArray labels = configuration().optJSONArray("states");
        for (int i = 0; labels != null && i < labels.length(); i++) {
            // Labels stored as numbers or booleans in the JSON come back in their string form.
            states.add(new State(String.valueOf(labels.get(i))));
        }
        return states;
    }

    /** @return the parents, in the order of the links into the node */
    public List<Node> getParents() {
        return network.parentsOf(this);
    }

    /** @return the engine's logic for this node, built from its configuration */
    public ExtendedNode getLogicNode() {
        // Builds the whole network's engine logic if the cache is empty, then returns this node's
        // part of it.
        return network.getLogicNetwork().getExtendedNode(getId());
    }

    /**
     * Sets the states, each written as its string; a table of probabilities the node held is
     * dropped, as its rows no longer match.
     *
     * @throws IllegalArgumentException a state is given twice
     */
    public void setStates(List<?> states) {
        Set<String> seen = new HashSet<>();
        JSONArray labels = new JSONArray();
        for (Object state : states) {
            String label = String.valueOf(state);
            // Labels are compared after conversion, so 1 and "1" are the same state; the throw
            // comes before anything is written, so the node stays unchanged.
            if (!seen.add(label)) {
                throw new IllegalArgumentException("'" + getId() + "' is given the state '" + label + "' twice");
            }
            labels.put(label);
        }
        configuration().put("states", labels);
        // The states set the rows of a manual table, so an existing one is removed and toJson will
        // supply a fresh uniform one.
        dropProbabilities();
        network.changed();
    }

    /** Gives the node an expression table of one function, such as {@code Normal(0, 1)}. */
    public void setTableFunction(String function) {
        // Replaces any table, manual or expression, and leaves the states alone.
        configuration().put("table", new JSONObject().put("type", "Expression")
                .put("expressions", new JSONArray().put(function)));
        network.changed();
    }

    /** Makes the node simulated; a table of probabilities it held is dropped. */
    public void convertToSimulated() {
        // A simulated node's default table is an expression, so a manual table no longer applies.
        configuration().put("simulated", true);
        dropProbabilities();
        network.changed();
    }

    /** Sets the description shown with the node. */
    public void setDescription(String description) {
        // This is not part of the engine logic, so the network cache is kept; the same holds for
        // latent and role.
        json.put("description", description);
    }

    /** Marks the node as latent, a variable with no data, or clears the mark. */
    public void setLatent(boolean latent) {
        if (latent) {
            json.put("latent", true);
        } else {
            json.remove("latent");
        }
    }

    /** Marks the node as an outcome of interest. */
    public void setOutcome() {
        // The decision fields are removed so the node never holds the outcome role and an old
        // decision setting at once.
        json.put("role", "outcome");
        json.remove("decisionSet");
        json.remove("decisionFrom");
    }

    /**
     * Marks the node as a decision.
     *
     * @param set  {@code random} or {@code basedOn}
     * @param from for {@code basedOn}, the ids of the nodes the decision is based on
     */
    public void setDecision(String set, List<String> from) {
        json.put("role", "decision");
        json.put("decisionSet", set);
        // decisionFrom is cleared first so a switch to random leaves no old list behind; from is
        // read only for basedOn.
        json.remove("decisionFrom");
        if ("basedOn".equals(set)) {
            json.put("decisionFrom", new JSONArray(from));
        }
    }

    /** Links this node, as parent, to a child in the same network. */
    public void linkTo(Node child) {
        linkNodes(this, child);
    }

    /**
     * Links a parent to a child in the same network; a link already there is left as it is.
     *
     * @throws IllegalArgumentException the nodes are in different networks, or the link would
     *                                  close a cycle
     */
    public static void linkNodes(Node parent, Node child) {
        // Networks are compared by identity, so two networks with the same content still count as
        // different.
        if (parent.network != child.network) {
            throw new IllegalArgumentException("Cannot link '" + parent.getId() + "' to '" + child.getId()
                    + "': they are in different networks");
        }
        parent.network.link(parent, child);
    }

    /** The node as written, with a placeholder table when it has none of its own. */
    JSONObject toJson() {
        // Works on a copy, so filling in the default table does not give the node a table of its
        // own; later changes to states or parents still reshape the default.
        JSONObject out = new JSONObject(json.toString());
        JSONObject configuration = out.getJSONObject("configuration");
        if (!configuration.has("table")) {
            configuration.put("table", defaultTable());
        }
        return out;
    }

    /**
     * A uniform table over the states for a node that is not simulated, one column per
     * combination of its parents' states; the constant-zero expression otherwise.
     */
    private JSONObject defaultTable() {
        int states = getStates().size();
        // With no states no uniform row can be formed, so the expression is used, as for simulated
        // nodes.
        if (isSimulated() || states == 0) {
            return new JSONObject().put("type", "Expression")
                    .put("expressions", new JSONArray().put("Arithmetic(0.0)"));
        }
        // Example: a node with two states and parents with three and two states gets columns = 3 *
        // 2 = 6, then two rows of six cells, each 0.5.
        long columns = 1;
        for (Node parent : getParents()) {
            // Simulated parents are not columns of the table.
            if (!parent.isSimulated()) {
                // A parent with no states still counts as one column, so the product never becomes
                // zero.
                columns *= Math.max(1, parent.getStates().size());
            }
        }
        JSONArray probabilities = new JSONArray();
        for (int s = 0; s < states; s++) {
            JSONArray row = new JSONArray();
            for (long c = 0; c < columns; c++) {
                row.put(1d / states);
            }
            probabilities.put(row);
        }
        return new JSONObject().put("type", "Manual").put("probabilities", probabilities);
    }

    /** Drops a table of probabilities, whose shape follows the states and parents. */
    void dropProbabilities() {
        JSONObject table = configuration().optJSONObject("table");
        // An expression table does not depend on the number of states or parents, so it is kept.
        if (table != null && "Manual".equals(table.optString("type"))) {
            configuration().remove("table");
        }
    }

    private JSONObject configuration() {
        return json.getJSONObject("configuration");
    }
}
