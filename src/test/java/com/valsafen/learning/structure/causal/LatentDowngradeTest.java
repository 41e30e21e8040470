/*
 * Checks LatentDowngrade, which turns a PAG or MAG into a plain DAG. It settles circle marks into
 * a MAG, replaces each bidirected edge with a new latent parent, and rereads edges that clash with
 * ancestry. Each case builds a small graph from edge marks. It then checks the MAG, the final
 * network, the latent names and the reports the result carries.
 */
package com.valsafen.learning.structure.causal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class LatentDowngradeTest {

    /**
     * These short names let setEdge calls read like their notation; setEdge(i, j, mi, mj) puts mi
     * at i and mj at j.
     */
    private static final byte O = CausalGraph.CIRCLE;
    private static final byte A = CausalGraph.ARROW;

    @Test
    void bidirectedPairGetsANamedLatentCause() {
        // a o-> c <-o b, c <-> d; a measured column already holds the first latent name.
        CausalGraph pag = new CausalGraph(List.of("a", "b", "c", "d", "unmeasured_cause_1"));
        pag.setEdge(0, 2, O, A);
        pag.setEdge(1, 2, O, A);
        pag.setEdge(2, 3, A, A);
        assertTrue(LatentDowngrade.needsDowngrade(pag));
        LatentDowngrade.Result r = LatentDowngrade.downgrade(pag, null);
        // The two circles, at a and at b, are counted as undetermined.
        assertEquals(2, r.getUndeterminedMarks());
        assertTrue(r.getMag().isDirected(0, 2) && r.getMag().isDirected(1, 2) && r.getMag().isBidirected(2, 3));
        // unmeasured_cause_1 is already a column, so the new latent takes the next number.
        assertEquals(List.of("unmeasured_cause_2"), r.getLatentNames());
        CausalGraph network = r.getNetwork();
        // There are five measured variables plus one latent at index 5, and the latent's children
        // c and d replace c <-> d.
        assertEquals(6, network.size());
        assertArrayEquals(new int[]{2, 3}, network.getChildren(5));
        assertTrue(network.isDag());
        assertTrue(r.getConfoundedPairs(r.getMag().getVariableNames()).get(0).startsWith("c and d share a cause"));
        // The output network no longer needs a downgrade.
        assertFalse(LatentDowngrade.needsDowngrade(network));
    }

    @Test
    void circleComponentIsOrientedWithoutANewCollider() {
        // a o-o b o-o c with b in an earlier tier than a: b -> a.
        CausalGraph pag = new CausalGraph(List.of("a", "b", "c"));
        pag.setEdge(0, 1, O, O);
        pag.setEdge(1, 2, O, O);
        // b is in tier 0 and a in tier 1, so the tiers decide a o-o b as b -> a.
        Knowledge k = Knowledge.builder(3).tier(1, 0).tier(0, 1).build();
        CausalGraph mag = LatentDowngrade.downgrade(pag, k).getMag();
        assertTrue(mag.isDirected(1, 0) && mag.isDag());
        CausalGraph free = LatentDowngrade.downgrade(pag, null).getMag();
        // Without knowledge, a -> b <- c would create a collider that the PAG does not have.
        assertFalse(free.isDirected(0, 1) && free.isDirected(2, 1));
        assertTrue(free.isDag());
    }

    @Test
    void bidirectedEdgeAgainstAnAncestorIsReoriented() {
        // a -> b -> c with a <-> c: a already causes c, so the pair is read as a -> c.
        CausalGraph mag = new CausalGraph(List.of("a", "b", "c"));
        mag.addDirected(0, 1);
        mag.addDirected(1, 2);
        mag.setEdge(0, 2, CausalGraph.ARROW, CausalGraph.ARROW);
        LatentDowngrade.Result r = LatentDowngrade.downgrade(mag, null);
        // Each reoriented pair is recorded as {from, to}.
        assertArrayEquals(new int[]{0, 2}, r.getReorientedForAncestrality().get(0));
        // The pair becomes an ordinary directed edge, so no latent is created.
        assertTrue(r.getNetwork().isDirected(0, 2) && r.getLatentNames().isEmpty());
    }

    @Test
    void directedCycleIsBrokenAtTheLinkThatClosesIt() {
        // a -> b -> c -> d -> a and d o-> e: d -> a closes the cycle, and a already causes d.
        CausalGraph pag = new CausalGraph(List.of("a", "b", "c", "d", "e"));
        pag.addDirected(0, 1);
        pag.addDirected(1, 2);
        pag.addDirected(2, 3);
        pag.addDirected(3, 0);
        pag.setEdge(3, 4, O, A);
        // a reaches d through b and c, so d -> a is read as a -> d, the only edge changed.
        LatentDowngrade.Result r = LatentDowngrade.downgrade(pag, null);
        assertTrue(r.getNetwork().isDag() && r.getNetwork().isDirected(0, 3));
        assertEquals(1, r.getReorientedForAncestrality().size());
        assertEquals("The link between a and d was read as a -> d, because a already causes d through other links.",
                r.describeReorientedForAncestrality(pag.getVariableNames()).get(0));
    }
}
