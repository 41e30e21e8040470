/*
 * Tests NodeIds sanitising column names into unique node ids, and ModelFromCsvCreator building a
 * network from an edge table with continuous nodes marked simulated. It also tests
 * NodeStatesFromDataPopulator filling states of non-simulated nodes from the values seen in a
 * DiscreteDataset.
 */
package com.valsafen.learning.structure.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valsafen.api.model.Model;
import com.valsafen.api.model.Network;
import com.valsafen.api.model.Node;
import com.valsafen.learning.structure.causal.DiscreteDataset;
import com.valsafen.learning.structure.exception.StructureLearningException;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class NodeIdsTest {

    @Test
    void sanitisesColumnNamesIntoUniqueIds() {
        // Outer spaces are trimmed, and runs of spaces and punctuation collapse to one underscore
        // with none left at the ends. An existing double underscore, as in keep__under, is kept as
        // it is.
        assertEquals("Blood_pressure_mmHg", NodeIds.sanitise(" Blood pressure (mmHg) "));
        assertEquals("_2nd_visit", NodeIds.sanitise("2nd visit"));
        assertEquals("keep__under", NodeIds.sanitise("keep__under"));
        // A name with no usable character becomes "node", a leading digit gains a leading
        // underscore, and a non-ASCII letter is dropped. A reserved word such as Normal gains a
        // trailing underscore.
        assertEquals("node", NodeIds.sanitise("%%"));
        assertEquals("caf", NodeIds.sanitise("café"));
        assertEquals("Normal_", NodeIds.sanitise("Normal"));
        assertTrue(NodeIds.isReserved("IF"));
        assertFalse(NodeIds.isReserved("factor_1"));
        // A clash gains _2, so "a-b" becomes a_b_2. The later column named a_b_2 then clashes with
        // that generated id and becomes a_b_2_2.
        assertEquals(List.of("a_b", "a_b_2", "a_b_2_2", "x"), NodeIds.sanitiseAll(List.of("a b", "a-b", "a_b_2", "x")));
    }

    @Test
    void edgeTableBecomesAModelWithStatesFromTheData() {
        // The header row is followed by rows of an id, a parent, a dependency and a child.
        List<List<String>> edges = List.of(
                List.of("ID", "Variable 1", "Dependency", "Variable 2"),
                List.of("1", "rain", "->", "wet"),
                List.of("2", "level", "->", "wet"));
        // The set names the nodes to build as simulated continuous intervals.
        Model model = ModelFromCsvCreator.create(edges, "n", "Net", Set.of("level"));
        Network network = model.getNetwork("n");
        // Nodes appear in the order they are first met in the table, and wet gains both rain and
        // level as parents.
        assertEquals(List.of("rain", "wet", "level"), network.getNodeList().stream().map(Node::getId).toList());
        assertEquals(List.of("rain", "level"), network.getNode("wet").getParents().stream().map(Node::getId).toList());
        assertEquals(Node.Type.ContinuousInterval, network.getNode("level").getType());
        assertTrue(network.getNode("level").isSimulated());

        DiscreteDataset data = DiscreteDataset.fromRows(List.of("rain", "wet", "level"), List.of(
                List.of("yes", "wet", "1"), List.of("no", "dry", "2")));
        NodeStatesFromDataPopulator.populateFromStates(network, data);
        assertEquals(2, network.getNode("wet").getStates().size());
        // Two distinct values give two states, and the first state of rain is one of the values
        // seen in the data.
        assertTrue(List.of("yes", "no").contains(network.getNode("rain").getStates().get(0).getLabel()));
        // The simulated node keeps no states.
        assertTrue(network.getNode("level").getStates().isEmpty());

        // Only "->" is accepted as a dependency here; "--" is refused.
        assertThrows(StructureLearningException.class, () -> ModelFromCsvCreator.create(List.of(edges.get(0),
                List.of("1", "a", "--", "b")), "n", "n", Set.of()));
    }
}
