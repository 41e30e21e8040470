/*
 * Checks GraphTransforms: Meek-rule closure, the round trip from DAG to CPDAG and back, extensions
 * that cannot exist, extension under background knowledge, and completion ordered by name. It also
 * covers StructureMetrics class comparison and reading a model's links with
 * CausalGraphs.fromModel. graph(n) makes an empty graph over variables named a, b, c and so on,
 * and countUndirected tallies edges still without a direction.
 */
package com.valsafen.learning.structure.causal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

class GraphTransformsTest {

    static CausalGraph graph(int n) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Names are consecutive letters from 'a', so indices 0, 1, 2 are a, b, c in the
            // comments below.
            names.add(String.valueOf((char) ('a' + i)));
        }
        return new CausalGraph(names);
    }

    @Test
    void meekRulesOrientWhatTheyForce() {
        // R1: a -> b --- c, a and c apart.
        CausalGraph g = graph(3);
        g.addDirected(0, 1);
        g.addUndirected(1, 2);
        // c -> b would form a new unshielded collider a -> b <- c, so the closure must give b ->
        // c.
        assertTrue(GraphTransforms.meekClosure(g).isDirected(1, 2));
        // R2: a -> b -> c with a --- c.
        g = graph(3);
        g.addDirected(0, 1);
        g.addDirected(1, 2);
        g.addUndirected(0, 2);
        // c -> a would close the cycle a -> b -> c -> a, so the closure must give a -> c.
        assertTrue(GraphTransforms.meekClosure(g).isDirected(0, 2));
        // R3: a --- b, a --- c, a --- d, c -> b <- d, c and d apart.
        g = graph(4);
        g.addUndirected(0, 1);
        g.addUndirected(0, 2);
        g.addUndirected(0, 3);
        g.addDirected(2, 1);
        g.addDirected(3, 1);
        assertTrue(GraphTransforms.meekClosure(g).isDirected(0, 1));
        assertTrue(g.isUndirected(0, 2) && g.isUndirected(0, 3));
        // No rule applies to an undirected chain.
        g = graph(3);
        g.addUndirected(0, 1);
        g.addUndirected(1, 2);
        assertEquals(2, countUndirected(GraphTransforms.meekClosure(g)));
    }

    @Test
    void cpdagOfRandomDagsExtendsBackIntoTheSameClass() {
        Random random = new Random(7);
        for (int trial = 0; trial < 30; trial++) {
            CausalGraph dag = graph(7);
            for (int i = 0; i < 7; i++) {
                for (int j = i + 1; j < 7; j++) {
                    // Edges only run from a lower to a higher index, so every trial graph is
                    // acyclic. Each of the 21 pairs gets an edge with probability 0.35.
                    if (random.nextDouble() < 0.35) {
                        dag.addDirected(i, j);
                    }
                }
            }
            CausalGraph cpdag = GraphTransforms.dagToCpdag(dag);
            CausalGraph member = GraphTransforms.cpdagToDag(cpdag);
            assertNotNull(member);
            assertTrue(member.isDag());
            // The round trip must return the same CPDAG, so the extension stays in the original
            // equivalence class.
            assertEquals(cpdag, GraphTransforms.dagToCpdag(member));
        }
        // A chain's class is all undirected; a collider's is not.
        CausalGraph chain = graph(3);
        chain.addDirected(0, 1);
        chain.addDirected(1, 2);
        assertEquals(2, countUndirected(GraphTransforms.dagToCpdag(chain)));
        CausalGraph collider = graph(3);
        collider.addDirected(0, 1);
        collider.addDirected(2, 1);
        // Both collider edges are compelled, so none stays undirected.
        assertEquals(0, countUndirected(GraphTransforms.dagToCpdag(collider)));
        // Compared as classes: the reversed chain is the same class, the collider differs in two marks.
        CausalGraph reversed = graph(3);
        reversed.addDirected(2, 1);
        reversed.addDirected(1, 0);
        assertEquals(0, StructureMetrics.compareAsCpdags(chain, reversed).shdTextbook);
        StructureMetrics.Result against = StructureMetrics.compareAsCpdags(chain, collider);
        assertEquals(2, against.shdTextbook);
        // The chain and the collider share one skeleton, so adjacency F1 is perfect and every
        // difference lies in the marks.
        assertEquals(1.0, against.adjacencyF1);
    }

    @Test
    void noExtensionGivesNull() {
        // A chordless undirected 4-cycle has no DAG without a new collider.
        CausalGraph cycle = graph(4);
        cycle.addUndirected(0, 1);
        cycle.addUndirected(1, 2);
        cycle.addUndirected(2, 3);
        cycle.addUndirected(3, 0);
        assertNull(GraphTransforms.cpdagToDag(cycle));
        // A directed cycle has none either.
        CausalGraph directed = graph(3);
        directed.addDirected(0, 1);
        directed.addDirected(1, 2);
        directed.addDirected(2, 0);
        assertNull(GraphTransforms.cpdagToDag(directed));
    }

    @Test
    void knowledgeSettlesTheExtensionOrRulesItOut() {
        CausalGraph chain = graph(3);
        chain.addUndirected(0, 1);
        chain.addUndirected(1, 2);
        // c in the first tier: c -> b, and then b -> a, since a --> b would make a collider.
        Knowledge tiers = Knowledge.builder(3).tier(2, 0).tier(1, 1).build();
        CausalGraph dag = GraphTransforms.cpdagToDag(chain, tiers);
        assertTrue(dag.isDirected(2, 1) && dag.isDirected(1, 0));
        // Both a -> b and c -> b required would make a new collider.
        Knowledge collider = Knowledge.builder(3).require(0, 1).require(2, 1).build();
        assertNull(GraphTransforms.cpdagToDag(chain, collider));
        // Forbidden both ways leaves the edge no direction.
        Knowledge neither = Knowledge.builder(3).forbid(0, 1).forbid(1, 0).build();
        assertNull(GraphTransforms.cpdagToDag(chain, neither));
        // Without knowledge the same chain does extend, so the nulls above come from the knowledge
        // alone.
        assertNotNull(GraphTransforms.cpdagToDag(chain));
    }

    @Test
    void completionByNameDropsWhatNoDirectionAllows() {
        // a -> b -> c required and a -> c forbidden: c -> a would close a cycle, so a --- c is dropped.
        CausalGraph g = graph(3);
        g.addUndirected(0, 1);
        g.addUndirected(1, 2);
        g.addUndirected(0, 2);
        Knowledge k = Knowledge.builder(3).require(0, 1).require(1, 2).forbid(0, 2).build();
        List<int[]> dropped = new ArrayList<>();
        // dropped collects each link that no allowed direction fits; here there is exactly one, a
        // --- c.
        CausalGraph dag = GraphTransforms.completeByName(g, k, dropped);
        assertTrue(dag.isDirected(0, 1) && dag.isDirected(1, 2) && !dag.isAdjacent(0, 2));
        assertEquals(1, dropped.size());
        // Without knowledge every link is kept, open ones from the name that sorts first.
        CausalGraph open = GraphTransforms.completeByName(g, null);
        // All three links are kept, with no cycle, and a --- b is oriented a -> b.
        assertTrue(open.isDag() && open.getEdgeCount() == 3 && open.isDirected(0, 1));
    }

    @Test
    void modelLinksReadAsAGraphOverNodeIds() {
        com.valsafen.api.model.Model model = com.valsafen.api.model.Model.createModel();
        com.valsafen.api.model.Network one = model.createNetwork("one", "one");
        com.valsafen.api.model.Network two = model.createNetwork("two", "two");
        com.valsafen.api.model.Node x = one.createNode("x", com.valsafen.api.model.Node.Type.Labelled);
        com.valsafen.api.model.Node.linkNodes(x, one.createNode("y", com.valsafen.api.model.Node.Type.Labelled));
        com.valsafen.api.model.Node.linkNodes(two.createNode("z", com.valsafen.api.model.Node.Type.Labelled),
                two.createNode("x", com.valsafen.api.model.Node.Type.Labelled));
        // Both networks hold a node named x, and they map to one variable. That gives three names,
        // and z -> x from network two lands on the same x as x -> y.
        CausalGraph g = CausalGraphs.fromModel(model);
        assertEquals(List.of("x", "y", "z"), g.getVariableNames());
        assertTrue(g.isDirected(0, 1) && g.isDirected(2, 0) && g.getEdgeCount() == 2);
    }

    private static int countUndirected(CausalGraph g) {
        int count = 0;
        for (int[] e : g.edgeList()) {
            count += g.isUndirected(e[0], e[1]) ? 1 : 0;
        }
        return count;
    }
}
