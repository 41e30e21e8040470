/*
 * Converts a CausalGraph to and from a JSON object that holds its variable names and one entry per
 * edge, with the mark at each end written as a word. toJson walks the graph's edge list and names
 * both endpoints and both marks. fromJson first builds a graph over the listed names and only then
 * sets each edge, so every edge endpoint must appear in the variables array. Marks are stored as
 * indexes into one shared name table: markName reads that table one way and mark reads it the
 * other.
 */
package com.valsafen.learning.structure.causal;

import com.valsafen.learning.structure.exception.StructureLearningException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A graph as JSON, as the discovery node stores it for a later revision:
 * {@code {"variables": [names], "edges": [{"a", "b", "markAtA", "markAtB"}]}}, marks by name.
 */
public final class CausalGraphJson {

    /**
     * A mark's byte value is its index here, so the order matters. Index 0 is "none", which
     * fromJson never accepts on a stored edge.
     */
    private static final String[] MARKS = {"none", "tail", "arrow", "circle"};

    private CausalGraphJson() {
    }

    /** The name of an endpoint mark: none, tail, arrow or circle. */
    public static String markName(byte mark) {
        // A byte outside 0..3, including a negative one, throws ArrayIndexOutOfBoundsException.
        return MARKS[mark];
    }

    public static JSONObject toJson(CausalGraph graph) {
        JSONArray edges = new JSONArray();
        for (int[] e : graph.edgeList()) {
            // markAtA reads markAt with the endpoints swapped relative to markAtB. fromJson hands
            // both marks back to setEdge in a, b order.
            edges.put(new JSONObject()
                    .put("a", graph.getName(e[0]))
                    .put("b", graph.getName(e[1]))
                    .put("markAtA", markName(graph.markAt(e[1], e[0])))
                    .put("markAtB", markName(graph.markAt(e[0], e[1]))));
        }
        return new JSONObject().put("variables", new JSONArray(graph.getVariableNames())).put("edges", edges);
    }

    /** The graph stored by {@link #toJson}; an unknown variable or mark is refused. */
    public static CausalGraph fromJson(JSONObject json) {
        JSONArray variables = json.getJSONArray("variables");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < variables.length(); i++) {
            names.add(variables.getString(i));
        }
        CausalGraph graph = new CausalGraph(names);
        // When the "edges" key is absent, the result holds only variables; the null test in the
        // loop condition covers that case.
        JSONArray edges = json.optJSONArray("edges");
        for (int i = 0; edges != null && i < edges.length(); i++) {
            JSONObject edge = edges.getJSONObject(i);
            graph.setEdge(variable(graph, edge.getString("a")), variable(graph, edge.getString("b")),
                    mark(edge.getString("markAtA")), mark(edge.getString("markAtB")));
        }
        return graph;
    }

    private static int variable(CausalGraph graph, String name) {
        // A negative index means the name is not among the listed variables.
        int v = graph.indexOf(name);
        if (v < 0) {
            throw new StructureLearningException("The stored graph has an edge on '" + name + "', which it does not list.");
        }
        return v;
    }

    private static byte mark(String name) {
        // The scan starts at 1, so "none" is refused: every stored edge must carry a real mark at
        // both ends.
        for (byte m = 1; m < MARKS.length; m++) {
            if (MARKS[m].equals(name)) {
                return m;
            }
        }
        throw new StructureLearningException("The stored graph has an unknown edge mark '" + name + "'.");
    }
}
