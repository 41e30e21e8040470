package com.valsafen.learning.structure.execution.graph;

import com.valsafen.learning.structure.exception.StructureLearningException;
import com.valsafen.learning.structure.execution.graph.node.DataSourceNode;
import com.valsafen.learning.structure.execution.graph.node.GraphNode;
import com.valsafen.learning.structure.execution.graph.node.PreparedDataNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A workflow: labelled nodes, each reading the nodes its options name. Labels are unique, every
 * input names a node, and no node reads itself through its inputs; nodes run after their inputs,
 * otherwise in the order the workflow lists them.
 */
public class WorkflowGraph {

    private final Map<String, GraphNode> byLabel = new LinkedHashMap<>();
    private final List<GraphNode> order = new ArrayList<>();
    /** The workflow's inference settings; null for none. */
    private JSONObject settings;

    /** Joins configured nodes into a workflow, refusing duplicate labels, unknown inputs and cycles. */
    public WorkflowGraph(List<GraphNode> nodes) {
        for (GraphNode node : nodes) {
            if (node.getLabel() == null || node.getLabel().isEmpty()) {
                throw new StructureLearningException("Every node needs a label.");
            }
            if (byLabel.put(node.getLabel(), node) != null) {
                throw new StructureLearningException("Two nodes are labelled '" + node.getLabel() + "'.");
            }
        }
        for (GraphNode node : nodes) {
            for (String input : node.getInputLabels()) {
                if (!byLabel.containsKey(input)) {
                    throw new StructureLearningException("Node '" + node.getLabel() + "' reads '" + input
                            + "', which is not a node of the workflow.");
                }
            }
        }
        Map<GraphNode, Integer> state = new HashMap<>();
        for (GraphNode node : nodes) {
            visit(node, state, new ArrayList<>());
        }
    }

    /**
     * Reads a workflow: {@code {"nodes": [{"label", "type", "options", "useCache"}, ...], "settings": {...}}},
     * where the type is the node's sub-type and the optional settings are the inference settings.
     */
    public static WorkflowGraph fromJson(JSONObject workflow) {
        JSONArray jNodes = workflow.optJSONArray("nodes");
        if (jNodes == null) {
            throw new StructureLearningException("A workflow needs a list of nodes.");
        }
        List<GraphNode> nodes = new ArrayList<>();
        for (int i = 0; i < jNodes.length(); i++) {
            JSONObject jNode = jNodes.getJSONObject(i);
            String label = jNode.optString("label", "");
            GraphNode node = create(jNode.optString("type", ""), label);
            node.configure(label, jNode.optJSONObject("options"), jNode.optBoolean("useCache", false));
            nodes.add(node);
        }
        WorkflowGraph graph = new WorkflowGraph(nodes);
        graph.settings = workflow.optJSONObject("settings");
        return graph;
    }

    /** A new node of the given type: the one place a node type is named. */
    static GraphNode create(String type, String label) {
        switch (type) {
            case DataSourceNode.TYPE:
                return new DataSourceNode();
            case PreparedDataNode.TYPE:
                return new PreparedDataNode();
            default:
                throw new StructureLearningException("Node '" + label + "' has the unknown type '" + type + "'.");
        }
    }

    /** Depth-first, inputs first: 0 unseen, 1 on the path, 2 placed. */
    private void visit(GraphNode node, Map<GraphNode, Integer> state, List<String> path) {
        int s = state.getOrDefault(node, 0);
        if (s == 2) {
            return;
        }
        path.add(node.getLabel());
        if (s == 1) {
            // The path runs from a node to what it reads, so it is reversed to follow the data.
            List<String> cycle = new ArrayList<>(path.subList(path.indexOf(node.getLabel()), path.size()));
            Collections.reverse(cycle);
            throw new StructureLearningException("The workflow has a cycle: " + String.join(" -> ", cycle)
                    + ". A node cannot read its own output.");
        }
        state.put(node, 1);
        for (String input : node.getInputLabels()) {
            visit(byLabel.get(input), state, path);
        }
        path.remove(path.size() - 1);
        state.put(node, 2);
        order.add(node);
    }

    /** The node with this label, or null. */
    public GraphNode getNode(String label) {
        return byLabel.get(label);
    }

    /** The workflow's inference settings, or null. */
    public JSONObject getSettings() {
        return settings;
    }

    /** The nodes in the order they run. */
    public List<GraphNode> getNodes() {
        return Collections.unmodifiableList(order);
    }

    /**
     * Runs every node in order. A node whose input did not succeed is not run, and once the run
     * is cancelled the nodes left are marked cancelled.
     */
    public void run(GraphExecutionContext ctx) {
        for (GraphNode node : order) {
            if (ctx.cancellation().isCancelled()) {
                node.setStatus(GraphNode.Status.cancelled);
                node.setStatusMessage("The run was cancelled.");
                continue;
            }
            String failed = null;
            for (String input : node.getInputLabels()) {
                GraphNode.Status status = byLabel.get(input).getStatus();
                if (status != GraphNode.Status.success && status != GraphNode.Status.warning) {
                    failed = input;
                }
            }
            if (failed != null) {
                node.setStatus(GraphNode.Status.failure);
                node.setStatusMessage("Not run, because its input '" + failed + "' did not finish.");
            } else {
                node.run(ctx);
            }
        }
    }
}
