package com.valsafen.learning.structure.utility;

import com.valsafen.api.model.Model;
import com.valsafen.api.model.Network;
import com.valsafen.api.model.Node;
import com.valsafen.learning.structure.exception.StructureLearningException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Per-variable modelling roles, carried for each column.
 *
 * <p>A column may be declared a {@code decision} &mdash; a controllable choice &mdash; or an
 * {@code outcome} of interest. A node's role is not guessed from its name: it comes from here,
 * where the user has said what it is.</p>
 *
 * <p>A decision is set either {@code random} or {@code basedOn} other columns, in which case the
 * user has said which columns govern it.</p>
 */
public final class VariableRoles {

    /** the option key, at the top level of the options or under {@code parameters}, that carries the roles */
    public static final String OPTION = "variableRoles";

    /**
     * One instance serves every empty result. Its map is empty and never written to.
     */
    private static final VariableRoles NONE = new VariableRoles(Collections.emptyMap());

    /** column name → role row. A role row carries its role and, for a decision, how it is set
     * and — for a {@code basedOn} decision — the columns it is based on. */
    private final Map<String, Role> roles;

    /** A role row: the role (decision or outcome), how a decision is set, and the columns it is based on. */
    private static final class Role {
        final String role;
        final String set;
        final List<String> from;
        Role(String role, String set, List<String> from) {
            this.role = role;
            this.set = set;
            this.from = from;
        }
    }

    private VariableRoles(Map<String, Role> roles) {
        this.roles = roles;
    }

    /**
     * Reads the roles out of the settings.
     *
     * @param jOptions the settings, carrying the roles under {@code variableRoles} or {@code parameters.variableRoles}
     * @return the roles, or none if there are none
     */
    public static VariableRoles fromOptions(JSONObject jOptions) {
        if (jOptions == null) {
            return NONE;
        }
        JSONObject jRoles = jOptions.optJSONObject(OPTION);
        // The parameters object is read only when the top-level value is missing or not an object.
        // A top-level object wins even when empty, giving no roles.
        if (jRoles == null && jOptions.optJSONObject("parameters") != null) {
            jRoles = jOptions.getJSONObject("parameters").optJSONObject(OPTION);
        }
        return parse(jRoles);
    }

    /**
     * Reads the roles from their own object.
     *
     * <p>A {@code basedOn} decision is given as {@code {"role": "decision", "set": "basedOn",
     * "from": ["recovery", "authorised"]}}. A {@code from} column is taken at face value here:
     * whether it exists is a question for the model, which has the columns.</p>
     *
     * @param jRoles column name → {@code {"role": "decision", "set": "random"}} or {@code {"role": "decision", "set": "basedOn", "from": [...]}} or {@code {"role": "outcome"}}
     * @return the roles, validated
     * @throws StructureLearningException the role is neither decision nor outcome, a decision is not
     *         set to {@code random} or {@code basedOn}, or a {@code basedOn} decision names no {@code from} columns
     */
    public static VariableRoles parse(JSONObject jRoles) {
        if (jRoles == null || jRoles.length() == 0) {
            return NONE;
        }
        Map<String, Role> roles = new LinkedHashMap<>();
        List<String> columns = new ArrayList<>(jRoles.keySet());
        // Sorting makes roles kept and applied in column-name order, whatever order the JSON
        // object yields its keys in.
        Collections.sort(columns);
        for (String column : columns) {
            JSONObject jRole = jRoles.optJSONObject(column);
            if (jRole == null) {
                throw new StructureLearningException("variableRoles: the role of '" + column + "' is not an object");
            }
            String role = jRole.optString("role", "");
            if ("outcome".equals(role)) {
                // An outcome carries no set and an empty from list.
                roles.put(column, new Role(role, null, Collections.<String>emptyList()));
            } else if ("decision".equals(role)) {
                String set = jRole.optString("set", "");
                if ("random".equals(set) || "basedOn".equals(set)) {
                    List<String> from = new ArrayList<>();
                    if ("basedOn".equals(set)) {
                        JSONArray jFrom = jRole.optJSONArray("from");
                        if (jFrom == null) {
                            throw new StructureLearningException("variableRoles: decision '" + column
                                    + "' is set 'basedOn' but names no 'from' columns");
                        }
                        for (int i = 0; i < jFrom.length(); i++) {
                            // Entries are trimmed, and blank ones and repeats are dropped, keeping
                            // first-seen order.
                            String source = jFrom.optString(i, "").trim();
                            if (!source.isEmpty() && !from.contains(source)) {
                                from.add(source);
                            }
                        }
                    }
                    roles.put(column, new Role(role, set, from));
                } else {
                    throw new StructureLearningException("variableRoles: decision '" + column
                            + "' is set '" + set + "'; expected 'random' or 'basedOn'");
                }
            } else {
                throw new StructureLearningException("variableRoles: '" + column
                        + "' has role '" + role + "'; expected 'decision' or 'outcome'");
            }
        }
        return new VariableRoles(roles);
    }

    /** @return whether no role is declared */
    public boolean isEmpty() {
        return roles.isEmpty();
    }

    /**
     * Marks the declared nodes on the model.
     *
     * @param model the model
     * @return the columns whose role was applied
     */
    public List<String> applyTo(Model model) {
        List<String> applied = new ArrayList<>();
        if (roles.isEmpty()) {
            return applied;
        }
        for (Map.Entry<String, Role> entry : roles.entrySet()) {
            Role role = entry.getValue();
            boolean found = false;
            // A column is marked in every network holding a matching node, yet listed in the
            // result once. A column matched in no network is left out.
            for (Network network : model.getNetworkList()) {
                // the column's node is found by id, by name, or by sanitised id
                Node node = nodeOf(network, entry.getKey());
                if (node == null) {
                    continue;
                }
                found = true;
                if ("outcome".equals(role.role)) {
                    node.setOutcome();
                } else {
                    List<String> from = new ArrayList<>();
                    for (String source : role.from) {
                        Node sourceNode = nodeOf(network, source);
                        // A governing column is looked up in the same network only. If no node
                        // matches, its name is kept as given.
                        from.add(sourceNode != null ? sourceNode.getId() : source);
                    }
                    node.setDecision(role.set, from);
                }
            }
            if (found) {
                applied.add(entry.getKey());
            }
        }
        return applied;
    }

    /**
     * Marks the declared nodes on a model held as JSON.
     *
     * @param modelJson the model
     * @return the columns whose role was applied
     */
    public List<String> applyTo(JSONObject modelJson) {
        List<String> applied = new ArrayList<>();
        // A missing model or networks array gives an empty result, not an error.
        JSONObject jModel = modelJson == null ? null : modelJson.optJSONObject("model");
        JSONArray jNetworks = jModel == null ? null : jModel.optJSONArray("networks");
        if (roles.isEmpty() || jNetworks == null) {
            return applied;
        }
        for (Map.Entry<String, Role> entry : roles.entrySet()) {
            Role role = entry.getValue();
            boolean found = false;
            for (int n = 0; n < jNetworks.length(); n++) {
                JSONArray jNodes = jNetworks.getJSONObject(n).optJSONArray("nodes");
                JSONObject jNode = nodeOf(jNodes, entry.getKey());
                if (jNode != null) {
                    found = true;
                    jNode.put("role", role.role);
                    // decisionSet / decisionFrom say how a decision is set; they mean nothing on
                    // any other role, so whatever held them is taken off first
                    jNode.remove("decisionSet");
                    jNode.remove("decisionFrom");
                    if ("decision".equals(role.role)) {
                        jNode.put("decisionSet", role.set);
                        if ("basedOn".equals(role.set)) {
                            // a governing column is written as the id of its node, where one is found
                            JSONArray jFrom = new JSONArray();
                            for (String source : role.from) {
                                // As in the Model version, a source is resolved within this
                                // network's nodes only. An unmatched source is written as given.
                                JSONObject sourceNode = nodeOf(jNodes, source);
                                jFrom.put(sourceNode != null ? sourceNode.optString("id", source) : source);
                            }
                            jNode.put("decisionFrom", jFrom);
                        }
                    }
                }
            }
            if (found) {
                applied.add(entry.getKey());
            }
        }
        return applied;
    }

    /**
     * The node a table column reads into: the node with the column as its id, else the first
     * node with the column as its name, else the node with the sanitised column as its id.
     */
    private static Node nodeOf(Network network, String column) {
        Node node = network.getNode(column);
        if (node != null) {
            return node;
        }
        for (Node candidate : network.getNodeList()) {
            if (column.equals(candidate.getName())) {
                return candidate;
            }
        }
        return network.getNode(NodeIds.sanitise(column));
    }

    /**
     * The node a table column reads into, on a model held as JSON.
     *
     * @see #nodeOf(Network, String)
     */
    private static JSONObject nodeOf(JSONArray jNodes, String column) {
        if (jNodes == null) {
            return null;
        }
        String sanitised = NodeIds.sanitise(column);
        JSONObject byName = null;
        JSONObject bySanitised = null;
        // One pass keeps the precedence of the Network lookup. An id match returns at once, while
        // the first name match and the first sanitised-id match are held, with name ahead of
        // sanitised id.
        for (int i = 0; i < jNodes.length(); i++) {
            JSONObject jNode = jNodes.optJSONObject(i);
            // Entries that are not objects are skipped.
            if (jNode == null) {
                continue;
            }
            if (column.equals(jNode.optString("id"))) {
                return jNode;
            }
            if (byName == null && column.equals(jNode.optString("name"))) {
                byName = jNode;
            }
            if (bySanitised == null && sanitised.equals(jNode.optString("id"))) {
                bySanitised = jNode;
            }
        }
        return byName != null ? byName : bySanitised;
    }
}
