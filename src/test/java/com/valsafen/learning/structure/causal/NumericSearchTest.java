/*
 * Checks that each search for continuous data recovers the direction of a three-variable chain
 * generated under the model that search assumes. A second test checks that tier knowledge
 * overrides the direction the data suggest. chain() takes the seed, link function, noise law and
 * root scale, so each search gets data that fit its assumptions.
 */
package com.valsafen.learning.structure.causal;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.DoubleUnaryOperator;
import java.util.function.Function;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NumericSearchTest {

    /** A chain X0 -> X1 -> X2, each link through f and each variable with its own noise, X0's scaled. */
    private static MixedDataset chain(long seed, DoubleUnaryOperator f, Function<Random, Double> noise, double rootScale) {
        Random random = new Random(seed);
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < 1000; i++) {
            // rootScale multiplies only X0's noise; the later variables add unscaled noise.
            double x0 = rootScale * noise.apply(random);
            double x1 = f.applyAsDouble(x0) + noise.apply(random);
            double x2 = f.applyAsDouble(x1) + noise.apply(random);
            rows.add(Arrays.asList(String.valueOf(x0), String.valueOf(x1), String.valueOf(x2)));
        }
        return MixedDataset.fromRows(Arrays.asList("X0", "X1", "X2"), rows, null, 0);
    }

    private static void assertChain(CausalGraph graph, String search) {
        // The chain must have both links directed cause first and no link between its ends; the
        // message shows the graph found.
        assertTrue(graph.isDirected(0, 1) && graph.isDirected(1, 2) && !graph.isAdjacent(0, 2),
                search + " found " + graph);
    }

    @Test
    void eachNumericSearchOrientsItsChainCauseFirst() {
        // Linear with skewed (exponential) noise: the LiNGAM family and FASK.
        MixedDataset linear = chain(7, x -> 0.9 * x, r -> -Math.log(r.nextDouble()) - 1, 1);
        Knowledge none = Knowledge.none(3);
        // One cached score is shared by the three searches that accept a score.
        Score score = new CachedScore(new SemBicScore(linear, 1.0));
        assertChain(new DirectLingamSearch(linear, none).withScore(score).search(), "DirectLiNGAM");
        assertChain(new IcaLingamSearch(linear, none).withScore(score).search(), "ICA-LiNGAM");
        assertChain(new BossLingamSearch(linear, score, none).search(), "BOSS-LiNGAM");
        assertChain(new FaskSearch(linear, none).search(), "FASK");
        // Linear with equal Gaussian noise variances: DAGMA.
        MixedDataset gaussian = chain(11, x -> x, Random::nextGaussian, 1);
        assertChain(new DagmaSearch(gaussian, none).withScore(new SemBicScore(gaussian, 1.0)).search(), "DAGMA");
        // Nonlinear additive: CAM.
        MixedDataset additive = chain(13, x -> 1.5 * Math.sin(2 * x), r -> 0.3 * r.nextGaussian(), 5);
        assertChain(new CamSearch(additive, none).search(), "CAM");
    }

    @Test
    void knowledgeOverridesTheDataInTheOrder() {
        MixedDataset linear = chain(7, x -> 0.9 * x, r -> -Math.log(r.nextDouble()) - 1, 1);
        // X2 in the first tier: it may not be caused by X0 or X1.
        Knowledge tiers = Knowledge.builder(3).tier(2, 0).tier(0, 1).tier(1, 1).build();
        CausalGraph graph = new DirectLingamSearch(linear, tiers).withScore(new SemBicScore(linear, 1.0)).search();
        // The tiers ban every edge into X2, so the X1 -- X2 link must remain without pointing into
        // X2.
        assertFalse(graph.isDirected(1, 2) || graph.isDirected(0, 2), graph.toString());
        assertTrue(graph.isAdjacent(1, 2), graph.toString());
    }
}
