/*
 * Collects small rule checks for the causal search code. They cover false-discovery-rate cutoffs
 * under Benjamini-Hochberg and Benjamini-Yekutieli, and the clique cost of a moralised network.
 * They also cover lenient parsing of EnsembleRule names, finding a column that is almost a
 * function of others, and orienting a pair from non-Gaussian noise. Each test builds fixed or
 * seeded data and checks one outcome; range is a helper that lists row indices for subset.
 */
package com.valsafen.learning.structure.causal;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static com.valsafen.learning.structure.causal.FalseDiscoveryRate.Procedure.BENJAMINI_HOCHBERG;
import static com.valsafen.learning.structure.causal.FalseDiscoveryRate.Procedure.BENJAMINI_YEKUTIELI;
import static org.junit.jupiter.api.Assertions.*;

class CausalCoreRulesTest {

    @Test
    void yekutieliCutsBelowHochberg() {
        // Ten p-values at alpha 0.05 make the BH thresholds step by 0.005: k * 0.05 / 10.
        double[] p = {0.205, 0.001, 0.039, 0.008, 0.041, 0.042, 0.06, 0.074, 0.212, 0.216};
        // BH: p(2) = 0.008 <= 2 * 0.05 / 10; p(3) = 0.039 > 0.015 and no later p(k) passes.
        assertEquals(0.008, FalseDiscoveryRate.cutoff(p, 0.05, BENJAMINI_HOCHBERG));
        // BY divides by 1 + 1/2 + ... + 1/10 = 2.929, so only p(1) = 0.001 <= 0.0017 passes.
        assertEquals(0.001, FalseDiscoveryRate.cutoff(p, 0.05, BENJAMINI_YEKUTIELI));
        // When no sorted p-value clears its threshold, the cutoff is -1, which lies below every
        // p-value.
        assertEquals(-1.0, FalseDiscoveryRate.cutoff(new double[] {0.5, 0.9}, 0.05, BENJAMINI_HOCHBERG));
    }

    @Test
    void cliqueGuardCostsTheMoralisedNetwork() {
        List<String> names = List.of("a", "b", "c");
        List<List<String>> rows = new ArrayList<>();
        // Nine rows give each of a, b and c exactly three distinct values, so every variable has
        // three states.
        for (int r = 0; r < 9; r++) {
            rows.add(List.of("x" + r % 3, "y" + r / 3, "z" + (r * 2) % 3));
        }
        DiscreteDataset data = DiscreteDataset.fromRows(names, rows);
        CliqueCostGuard guard = new CliqueCostGuard(data, 20);
        CausalGraph chain = new CausalGraph(names);
        chain.addDirected(0, 1);
        chain.addDirected(1, 2);
        // The chain moralises to cliques {a, b} and {b, c}, each 3 * 3 = 9 cells, within the
        // budget of 20.
        assertEquals(9.0, guard.estimateMaxCliqueCost(chain));
        assertTrue(guard.isWithinBudget(chain));
        // A collider marries its parents: one clique of all three, 27 cells.
        CausalGraph collider = new CausalGraph(names);
        collider.addDirected(0, 2);
        collider.addDirected(1, 2);
        assertEquals(27.0, guard.estimateMaxCliqueCost(collider));
        assertArrayEquals(new int[] {0, 1, 2}, guard.worstClique(collider));
        assertFalse(guard.isWithinBudget(collider));
        // With budget 0, every graph counts as within budget, even the 27-cell collider.
        assertTrue(new CliqueCostGuard(data, 0).isWithinBudget(collider));
        // A latent the data lacks is costed as binary.
        CausalGraph latent = new CausalGraph(List.of("a", "b", "c", "L"));
        latent.addDirected(3, 0);
        latent.addDirected(3, 1);
        // L -> a and L -> b marry no parents, so the largest cliques are {L, a} and {L, b}, each 2
        // * 3 = 6 cells.
        assertEquals(6.0, guard.estimateMaxCliqueCost(latent));
    }

    @Test
    void ensembleRuleParsesNamesLoosely() {
        // A null name falls back to ORIGINAL, and leading spaces and letter case are ignored.
        assertEquals(EnsembleRule.ORIGINAL, EnsembleRule.parse(null));
        assertEquals(EnsembleRule.MAJORITY, EnsembleRule.parse(" Majority"));
        assertEquals(EnsembleRule.HIGHEST, EnsembleRule.parse("highest"));
        // An unknown name throws, and the message quotes the offending text.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> EnsembleRule.parse("most"))
                .getMessage().contains("'most'"));
    }

    @Test
    void nearDeterminismNamesTheComputedColumn() {
        Random random = new Random(3);
        List<List<String>> rows = new ArrayList<>();
        for (int r = 0; r < 200; r++) {
            double a = random.nextGaussian();
            double b = random.nextGaussian();
            String g = "g" + random.nextInt(3);
            // Both sum and diff are exact linear functions of a and b, while byGroup depends only
            // on the category g.
            rows.add(List.of(Double.toString(a), Double.toString(b), g,
                    Double.toString(a + 2 * b), Double.toString(g.charAt(1) * 1.5), Double.toString(a - b)));
        }
        List<String> names = List.of("a", "b", "g", "sum", "byGroup", "diff");
        // With two linear columns present, the finding names diff. Its form is linear, and no
        // category column is involved.
        NearDeterminism.Finding linear = NearDeterminism.find(MixedDataset.fromRows(names, rows, null, 0));
        assertEquals("diff", linear.getColumn());
        assertEquals("linear", linear.getForm());
        assertNull(linear.getWithin());
        assertTrue(linear.getFraction() > 0.9999);
        MixedDataset grouped = MixedDataset.fromRows(names, rows, null, 0)
                .subset(range(200), new int[] {0, 1, 2, 4});
        NearDeterminism.Finding category = NearDeterminism.find(grouped);
        assertEquals("byGroup", category.getColumn());
        assertEquals("g", category.getWithin());
        // With byGroup gone as well, nothing is determined and find returns null.
        assertNull(NearDeterminism.find(grouped.subset(range(200), new int[] {0, 1, 2})));
    }

    @Test
    void pairwiseRulesOrientFromTheNonGaussianCause() {
        Random random = new Random(5);
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < 2000; i++) {
            // x is uniform, so non-Gaussian, and y is a linear function of x plus uniform noise.
            double x = random.nextDouble() - 0.5;
            double y = 0.8 * x + 0.5 * (random.nextDouble() - 0.5);
            // y listed first, so a rule reading the pair the wrong way round would direct y -> x.
            rows.add(List.of(Double.toString(y), Double.toString(x)));
        }
        MixedDataset data = MixedDataset.fromRows(List.of("y", "x"), rows, null, 0);
        for (PairwiseOrientation.Rule rule : new PairwiseOrientation.Rule[] {
                PairwiseOrientation.Rule.LIKELIHOOD_RATIO, PairwiseOrientation.Rule.R3}) {
            CausalGraph graph = new CausalGraph(List.of("y", "x"));
            graph.addUndirected(0, 1);
            // isDirected(1, 0) asks for x -> y, since x is column 1. The rule name is the failure
            // message.
            assertTrue(new PairwiseOrientation(data, rule, null).orient(graph).isDirected(1, 0), rule.name());
        }
    }

    /**
     * Row indices 0 to n - 1, used to keep every row when subsetting columns.
     */
    private static int[] range(int n) {
        return java.util.stream.IntStream.range(0, n).toArray();
    }
}
