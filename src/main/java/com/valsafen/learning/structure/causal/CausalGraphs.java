/*
 * Builds a CausalGraph from a Model in two passes. The first pass collects every node id across
 * all networks, de-duplicated in first-seen order. The second adds a directed edge from each
 * listed parent to its child. Two passes are needed because the graph's variable list is fixed
 * when it is constructed, before any edge can be added.
 */
package com.valsafen.learning.structure.causal;

import com.valsafen.api.model.Model;
import com.valsafen.api.model.Network;
import com.valsafen.api.model.Node;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/** Graphs read from other forms. */
public final class CausalGraphs {

    private CausalGraphs() {
    }

    /**
     * The model's links as a DAG over its node ids, in the order the networks first list them;
     * a node in several networks is one variable, and its parents in every network count.
     */
    public static CausalGraph fromModel(Model model) {
        Set<String> ids = new LinkedHashSet<>();
        for (Network network : model.getNetworkList()) {
            for (Node node : network.getNodeList()) {
                ids.add(node.getId());
            }
        }
        CausalGraph graph = new CausalGraph(new ArrayList<>(ids));
        for (Network network : model.getNetworkList()) {
            for (Node child : network.getNodeList()) {
                int c = graph.indexOf(child.getId());
                for (Node parent : child.getParents()) {
                    int p = graph.indexOf(parent.getId());
                    // A parent whose id was never collected (index -1) is skipped rather than
                    // added, and so is a node listed as its own parent.
                    if (p >= 0 && p != c) {
                        graph.addDirected(p, c);
                    }
                }
            }
        }
        return graph;
    }
}
