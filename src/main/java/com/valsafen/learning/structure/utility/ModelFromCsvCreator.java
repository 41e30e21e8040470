/*
 * Builds a model with one network from an edge table whose header row is skipped. Each later row
 * must hold a variable in its second cell, the text -> in its third cell and a variable in its
 * fourth cell. The row links the first variable to the second. A variable seen for the first time
 * becomes a node whose id and name are its own text. That node is labelled, or continuous and
 * simulated when its name is in the given set.
 */
package com.valsafen.learning.structure.utility;

import com.valsafen.api.model.Model;
import com.valsafen.api.model.Network;
import com.valsafen.api.model.Node;
import com.valsafen.learning.structure.exception.StructureLearningException;

import java.util.List;
import java.util.Set;

/**
 * Builds a model from an edge table: a header row {@code "ID","Variable 1","Dependency","Variable 2"}
 * and then one row per link, {@code id, from, "->", to}. Each variable becomes a node whose id and
 * name are the variable's name.
 */
public final class ModelFromCsvCreator {

    private ModelFromCsvCreator() {
    }

    /**
     * Builds a one-network model holding the table's variables and links.
     *
     * @param edgeTable   the header row and the link rows
     * @param networkId   the network's id
     * @param networkName the network's name
     * @param continuous  the variables to make continuous; the rest are labelled
     * @throws StructureLearningException a row is short or its dependency is not {@code ->}
     */
    public static Model create(List<List<String>> edgeTable, String networkId, String networkName,
            Set<String> continuous) {
        Model model = Model.createModel();
        Network network = model.createNetwork(networkId, networkName);
        // Starting at min(1, size) skips the header, and an empty table gives an empty range
        // instead of an error, so the network is left empty.
        for (List<String> row : edgeTable.subList(Math.min(1, edgeTable.size()), edgeTable.size())) {
            // The size test runs first so that get(2) and get(3) cannot go past the row's end.
            // Trimming accepts " -> " with spaces around it.
            if (row.size() < 4 || !"->".equals(row.get(2).trim())) {
                throw new StructureLearningException("Edge table row " + row
                        + " is not of the form ID, Variable 1, ->, Variable 2");
            }
            // A variable that appears in several rows reuses the node made by its first row, so
            // its type is fixed then.
            Node from = nodeOf(network, row.get(1), continuous);
            Node to = nodeOf(network, row.get(3), continuous);
            from.linkTo(to);
        }
        return model;
    }

    /**
     * Creates a node for a variable: continuous and simulated when the variable is in
     * {@code continuous}, labelled otherwise.
     */
    public static Node createTyped(Network network, String name, Set<String> continuous) {
        if (!continuous.contains(name)) {
            return network.createNode(name, name, Node.Type.Labelled);
        }
        // A continuous node is created first and then turned into a simulated one, in that order.
        Node node = network.createNode(name, name, Node.Type.ContinuousInterval);
        node.convertToSimulated();
        return node;
    }

    private static Node nodeOf(Network network, String name, Set<String> continuous) {
        // This looks up by name, which works because the node's id and name are both the
        // variable's name.
        Node node = network.getNode(name);
        return node != null ? node : createTyped(network, name, continuous);
    }
}
