/*
 * Copies the state labels that each variable takes in a dataset onto the network node with the
 * same name. The variable index goes to the dataset's label lookup through a function. For a mixed
 * dataset only the discrete variables are copied. A variable that has no node, or whose node is
 * simulated, is skipped.
 */
package com.valsafen.learning.structure.utility;

import com.valsafen.api.model.Network;
import com.valsafen.api.model.Node;
import com.valsafen.learning.structure.causal.DiscreteDataset;
import com.valsafen.learning.structure.causal.MixedDataset;

import java.util.List;
import java.util.function.IntFunction;

/** Gives a network's nodes the states their variables take in the data. */
public final class NodeStatesFromDataPopulator {

    private NodeStatesFromDataPopulator() {
    }

    /** Every node named by a variable of the data gets the variable's state labels. */
    public static void populateFromStates(Network network, DiscreteDataset data) {
        // Nodes are found by the variable's name, so this relies on node names matching the
        // dataset's variable names.
        for (int v = 0; v < data.getVariableCount(); v++) {
            // The method reference defers the label lookup: getStateLabels is called only for a
            // node that will take the labels.
            populate(network, data.getVariableName(v), v, data::getStateLabels);
        }
    }

    /**
     * Every node named by a discrete variable of the data gets the variable's state labels; the
     * nodes of continuous variables keep none.
     */
    public static void populateFromStates(Network network, MixedDataset data) {
        for (int v = 0; v < data.getVariableCount(); v++) {
            if (data.isDiscrete(v)) {
                populate(network, data.getVariableName(v), v, data::getStateLabels);
            }
        }
    }

    private static void populate(Network network, String name, int variable, IntFunction<List<String>> labels) {
        Node node = network.getNode(name);
        // A simulated node's distribution is an expression, so it keeps no states.
        if (node != null && !node.isSimulated()) {
            node.setStates(labels.apply(variable));
        }
    }
}
