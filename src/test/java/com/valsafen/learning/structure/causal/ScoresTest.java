/*
 * Tests the local scores that rate a child's parent set, on categorical, numeric and mixed data
 * simulated from fixed seeds with known parents. assertPrefers is the common check: the true
 * parent set must score strictly higher than each wrong set. Other tests check which scores claim
 * score equivalence and that equivalent graphs then score alike, that reduced forms agree with the
 * scores they reduce to, and that prior wrappers add only a known term. The last tests cover
 * predictive parent choice under knowledge and CachedScore's hit and miss counts.
 */
package com.valsafen.learning.structure.causal;

import com.valsafen.learning.structure.exception.StructureLearningException;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ScoresTest {

    /** A, B -> C -> D over categories, E independent noise; 0..4 in that order. */
    private static List<List<String>> categoricalRows(int n, long seed) {
        // The seed is an argument, so each test draws its own fixed sample.
        Random random = new Random(seed);
        List<List<String>> rows = new ArrayList<>();
        for (int r = 0; r < n; r++) {
            int a = random.nextInt(2);
            int b = random.nextInt(3);
            // C is 1 with probability 0.8 or 0.2 by A, shifted by -0.15 when B is 2 and by +0.1
            // otherwise: A=1, B=2 gives 0.65; A=0, B=0 gives 0.3.
            int c = random.nextDouble() < (a == 1 ? 0.8 : 0.2) + (b == 2 ? -0.15 : 0.1) ? 1 : 0;
            // D is 1 with probability 0.85 when C is 1 and 0.25 when C is 0.
            int d = random.nextDouble() < (c == 1 ? 0.85 : 0.25) ? 1 : 0;
            // E depends on nothing, so any parent set that adds it should lose.
            int e = random.nextInt(2);
            rows.add(List.of("a" + a, "b" + b, "c" + c, "d" + d, "e" + e));
        }
        return rows;
    }

    /**
     * Column names for categoricalRows, A..E as indices 0..4.
     */
    private static final List<String> NAMES = List.of("A", "B", "C", "D", "E");

    /** X1, X2 -> X3 -> X4 numeric (X3 also from the category K = X5), X6 noise. */
    private static MixedDataset numeric(int n, long seed, boolean withCategory) {
        Random random = new Random(seed);
        List<List<String>> rows = new ArrayList<>();
        for (int r = 0; r < n; r++) {
            double x1 = random.nextGaussian();
            double x2 = random.nextGaussian();
            int k = random.nextInt(3);
            // With the category on, k - 1 adds -1, 0 or 1 to X3 for k = 0, 1 or 2; with it off, X3
            // ignores k.
            double x3 = 0.8 * x1 - 0.6 * x2 + (withCategory ? k - 1.0 : 0.0) + random.nextGaussian();
            double x4 = 0.7 * x3 + random.nextGaussian();
            double x6 = random.nextGaussian();
            // Column 4 holds "k0".."k2" when the category is on and otherwise a fresh Gaussian
            // draw that nothing depends on.
            rows.add(List.of(str(x1), str(x2), str(x3), str(x4), withCategory ? "k" + k : str(random.nextGaussian()),
                    str(x6)));
        }
        // Only K is declared categorical, and only when withCategory is set; every other column is
        // numeric.
        return MixedDataset.fromRows(List.of("X1", "X2", "X3", "X4", "K", "X6"), rows,
                withCategory ? Set.of("K") : Set.of(), 0);
    }

    private static String str(double x) {
        return Double.toString(x);
    }

    /**
     * Every score here uses penalty 1.0, and each wrapper gets its own new SemBicScore, so the map
     * can be built for any numeric dataset.
     */
    private static Map<String, Score> numericScores(MixedDataset data) {
        Map<String, Score> scores = new LinkedHashMap<>();
        scores.put("SEM BIC", new SemBicScore(data, 1.0));
        scores.put("degenerate Gaussian", new DegenerateGaussianScore(data, 1.0));
        scores.put("conditional Gaussian", new ConditionalGaussianScore(data, 1.0));
        scores.put("basis function", new BasisFunctionBicScore(data, 1.0, 3));
        scores.put("heteroscedastic", new HeteroscedasticGaussianScore(data, 1.0));
        scores.put("GIC", PenaltyRuleScore.gic(data, PenaltyRuleScore.Rule.LOG_N_LOG_P, 1.0));
        scores.put("Zhang-Shen", PenaltyRuleScore.zhangShenBound(data, 0.1, 1.0));
        scores.put("Poisson prior", new PoissonPriorScore(new SemBicScore(data, 1.0), 1.0));
        scores.put("EBIC", new EbicScore(new SemBicScore(data, 1.0), 0.5));
        scores.put("structure prior", new StructurePriorScore(new SemBicScore(data, 1.0), 1.0));
        return scores;
    }

    /**
     * The comparison is strict, so a tie fails, and the message names both sets.
     */
    private static void assertPrefers(Score score, String name, int child, int[] truth, int[]... wrong) {
        double best = score.localScore(child, truth);
        for (int[] other : wrong) {
            assertTrue(best > score.localScore(child, other),
                    name + ": " + Arrays.toString(truth) + " should beat " + Arrays.toString(other));
        }
    }

    @Test
    void eachScorePrefersTheTrueParents() {
        DiscreteDataset categories = DiscreteDataset.fromRows(NAMES, categoricalRows(3000, 1));
        Map<String, Score> scores = new LinkedHashMap<>();
        scores.put("BIC", new DiscreteBicScore(categories, 1.0));
        scores.put("BDeu", new BdeuScore(categories, 1.0));
        // The cross-validated score takes no penalty argument.
        scores.put("cross-validated", new CrossValidatedScore(categories));
        // C's parents are A and B: dropping one or adding the noise E both lose.
        scores.forEach((name, score) -> assertPrefers(score, name, 2, new int[]{0, 1}, new int[]{0},
                new int[]{1}, new int[]{0, 1, 4}, new int[]{4}));

        MixedDataset numbers = numeric(1500, 2, false);
        // On numeric data X3 (index 2) has X1 and X2 as parents; index 5 is the noise X6, so
        // adding it or using it alone must lose.
        numericScores(numbers).forEach((name, score) -> assertPrefers(score, name, 2, new int[]{0, 1},
                new int[]{0}, new int[]{0, 1, 5}, new int[]{5}));

        // Mixed data: the category K is a parent of X3, and as a child it is scored from X3.
        MixedDataset mixed = numeric(1500, 3, true);
        Map<String, Score> mixedScores = new LinkedHashMap<>();
        mixedScores.put("degenerate Gaussian", new DegenerateGaussianScore(mixed, 1.0));
        mixedScores.put("conditional Gaussian", new ConditionalGaussianScore(mixed, 1.0));
        mixedScores.put("basis function", new BasisFunctionBicScore(mixed, 1.0, 2));
        mixedScores.put("heteroscedastic", new HeteroscedasticGaussianScore(mixed, 1.0));
        mixedScores.forEach((name, score) -> {
            // The true set for X3 now includes K at index 4, so dropping K or adding X6 must lose.
            assertPrefers(score, name, 2, new int[]{0, 1, 4}, new int[]{0, 1}, new int[]{0, 1, 4, 5});
            // With K as the child, X3 alone must beat both no parents and the noise X6.
            assertPrefers(score, name, 4, new int[]{2}, new int[]{}, new int[]{5});
        });
    }

    @Test
    void markovEquivalentNetworksScoreAlikeWhereClaimed() {
        // Smaller samples serve here because the check is an equality rather than a preference.
        DiscreteDataset categories = DiscreteDataset.fromRows(NAMES, categoricalRows(800, 4));
        MixedDataset numbers = numeric(400, 5, false);
        MixedDataset mixed = numeric(400, 6, true);
        Map<String, Score> scores = new LinkedHashMap<>(numericScores(numbers));
        // Penalties of 0.5 and 2.0 mean the equality is also checked away from the default of 1.0.
        scores.put("BIC", new DiscreteBicScore(categories, 0.5));
        scores.put("BDeu", new BdeuScore(categories, 2.0));
        scores.put("mixed degenerate Gaussian", new DegenerateGaussianScore(mixed, 1.0));
        scores.put("mixed basis function", new BasisFunctionBicScore(mixed, 1.0, 3));
        // A chain 0 -> 2 -> 3 with 1 -> 2, against its covered reversal 2 -> 0 with 1 -> 0.
        for (Map.Entry<String, Score> entry : scores.entrySet()) {
            Score score = entry.getValue();
            // Each graph takes its names from the score, so the same indices fit the five-variable
            // and six-variable datasets.
            CausalGraph forward = new CausalGraph(score.getVariableNames());
            forward.addDirected(0, 2);
            forward.addDirected(1, 2);
            forward.addDirected(2, 3);
            // Both graphs make 0, 1 and 2 a fully linked triangle with 2 -> 3 and have no
            // collider; the triangle's order is 0, 1, 2 in one and 1, 2, 0 in the other, so they
            // share skeleton and v-structures.
            forward.addDirected(0, 1);
            CausalGraph reversed = new CausalGraph(score.getVariableNames());
            reversed.addDirected(2, 0);
            reversed.addDirected(1, 2);
            reversed.addDirected(2, 3);
            reversed.addDirected(1, 0);
            // Scores that do not claim equivalence are skipped; the checks after the loop fix
            // which ones must claim it.
            if (score.isScoreEquivalent()) {
                // The tolerance is relative, 1e-6 of the forward score, because totals grow with
                // sample size and variable count.
                assertEquals(score.score(forward), score.score(reversed), 1e-6 * Math.abs(score.score(forward)),
                        entry.getKey());
            }
        }
        // Cross-validation, the conditional Gaussian on mixed data and the heteroscedastic score
        // must not claim equivalence; the conditional Gaussian on purely numeric data must.
        assertFalse(new CrossValidatedScore(categories).isScoreEquivalent());
        assertFalse(new ConditionalGaussianScore(mixed, 1.0).isScoreEquivalent());
        assertTrue(new ConditionalGaussianScore(numbers, 1.0).isScoreEquivalent());
        assertFalse(new HeteroscedasticGaussianScore(numbers, 1.0).isScoreEquivalent());
    }

    @Test
    void reducedFormsMatchTheScoresTheyReduceTo() {
        MixedDataset numbers = numeric(300, 7, false);
        // All three use penalty 1.5, so agreement does not depend on the default penalty.
        SemBicScore sem = new SemBicScore(numbers, 1.5);
        Score degenerate = new DegenerateGaussianScore(numbers, 1.5);
        Score conditional = new ConditionalGaussianScore(numbers, 1.5);
        // GIC with ln n charges ln(n)/2 per parent, as the BIC does: equal up to a per-child constant.
        Score gic = PenaltyRuleScore.gic(numbers, PenaltyRuleScore.Rule.parse("log-n"), 1.5);
        // The sets run from empty to four parents and include X4 and X6, which are not parents of
        // X3, so agreement is checked away from the true set too.
        int[][] sets = {{}, {0}, {0, 1}, {0, 1, 3, 5}};
        for (int[] parents : sets) {
            // With no categorical column, the degenerate and conditional Gaussian scores must
            // equal the SEM BIC within 1e-6.
            assertEquals(sem.localScore(2, parents), degenerate.localScore(2, parents), 1e-6);
            assertEquals(sem.localScore(2, parents), conditional.localScore(2, parents), 1e-6);
            // Subtracting each score's empty-set value cancels the per-child constant, leaving
            // only the per-parent charges to compare.
            assertEquals(sem.localScore(2, parents) - sem.localScore(2, new int[0]),
                    gic.localScore(2, parents) - gic.localScore(2, new int[0]), 1e-6);
        }
        // All-categorical data: the conditional Gaussian is the categorical BIC.
        List<List<String>> rows = categoricalRows(500, 8);
        DiscreteDataset categories = DiscreteDataset.fromRows(NAMES, rows);
        // Declaring every name categorical turns the same rows into all-categorical mixed data.
        MixedDataset asMixed = MixedDataset.fromRows(NAMES, rows, Set.copyOf(NAMES), 0);
        assertEquals(new DiscreteBicScore(categories, 1.0).localScore(2, new int[]{0, 1}),
                new ConditionalGaussianScore(asMixed, 1.0).localScore(2, new int[]{0, 1}), 1e-6);

        // parse also accepts the camel-case spelling of the rule.
        assertEquals(PenaltyRuleScore.Rule.LOG_N_LOG_P, PenaltyRuleScore.Rule.parse("logNLogP"));
        // An unknown rule name is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> PenaltyRuleScore.Rule.parse("aic"));
        // Zhang-Shen must fail with 1.5 in the argument that took 0.1 above.
        assertThrows(StructureLearningException.class, () -> PenaltyRuleScore.zhangShenBound(numbers, 1.5, 1.0));
    }

    @Test
    void heteroscedasticNoiseOrientsTheEdge() {
        Random random = new Random(9);
        List<List<String>> rows = new ArrayList<>();
        for (int r = 0; r < 1000; r++) {
            // Y's noise has spread 0.5 * exp(x), so it grows with X; only the direction X --> Y
            // has noise that depends on the parent.
            double x = random.nextGaussian();
            rows.add(List.of(str(x), str(x + Math.exp(x) * 0.5 * random.nextGaussian())));
        }
        Score score = new HeteroscedasticGaussianScore(MixedDataset.fromRows(List.of("X", "Y"), rows, null, 0), 1.0);
        // Each total is a two-node DAG score: the root's empty-set score plus the child's score
        // given the other variable.
        double forward = score.localScore(0, new int[0]) + score.localScore(1, new int[]{0});
        double backward = score.localScore(1, new int[0]) + score.localScore(0, new int[]{1});
        // A margin of 10 requires a clear win for X --> Y, not a near tie.
        assertTrue(forward > backward + 10, forward + " vs " + backward);
    }

    @Test
    void wrappersChangeOnlyThePenalty() {
        MixedDataset numbers = numeric(200, 10, false);
        Score base = new SemBicScore(numbers, 2.0);
        // Logs of 0.2 and 0.8, the edge and no-edge probabilities used in the structure-prior
        // terms.
        double lnP = Math.log(0.2);
        double lnQ = Math.log(0.8);
        Map<Score, double[]> expected = new LinkedHashMap<>();
        // Extra per parent count 0..3: -gamma ln C(5, m); m ln q + (5 - m) ln(1 - q); m ln 2 - 2 - ln m!.
        expected.put(new EbicScore(base, 0.5), new double[]{0, -0.5 * Math.log(5), -0.5 * Math.log(10),
                -0.5 * Math.log(10)});
        expected.put(new StructurePriorScore(base, 1.0), new double[]{5 * lnQ, lnP + 4 * lnQ,
                2 * lnP + 3 * lnQ, 3 * lnP + 2 * lnQ});
        // With rate 2: m = 0 gives -2, m = 2 gives 2 ln 2 - 2 - ln 2, and m = 3 gives 3 ln 2 - 2 -
        // ln 6.
        expected.put(new PoissonPriorScore(base, 2.0), new double[]{-2, Math.log(2) - 2, 2 * Math.log(2) - 2
                - Math.log(2), 3 * Math.log(2) - 2 - Math.log(6)});
        // Sets are grouped by size m = 0..3, with two different sets for each nonzero size, so the
        // added term must depend only on the count and not on which parents are chosen.
        int[][][] sets = {{{}}, {{0}, {5}}, {{0, 1}, {3, 5}}, {{0, 1, 3}, {1, 4, 5}}};
        for (Map.Entry<Score, double[]> entry : expected.entrySet()) {
            Score wrapped = entry.getKey();
            for (int m = 0; m < sets.length; m++) {
                for (int[] parents : sets[m]) {
                    // The wrapper minus its base must equal the expected term for size m within
                    // 1e-9.
                    assertEquals(entry.getValue()[m], wrapped.localScore(2, parents) - base.localScore(2, parents),
                            1e-9, wrapped + " with " + m + " parents");
                }
            }
            // Apart from the score value, a wrapper must report the base's equivalence flag,
            // free-parameter count and penalty discount unchanged.
            assertEquals(base.isScoreEquivalent(), wrapped.isScoreEquivalent());
            assertEquals(base.freeParameters(2, new int[]{0, 1}), wrapped.freeParameters(2, new int[]{0, 1}));
            assertEquals(base.getPenaltyDiscount(), wrapped.getPenaltyDiscount());
        }
    }

    @Test
    void predictiveTargetRechoosesItsParents() {
        DiscreteDataset data = DiscreteDataset.fromRows(NAMES, categoricalRows(2000, 11));
        // The search gave C the noise E as its only parent and D as its child.
        CausalGraph dag = new CausalGraph(NAMES);
        dag.addDirected(4, 2);
        dag.addDirected(2, 3);
        // Index 2 is the target C; the last argument is true here and false in parentsOnly below,
        // and that flag is the only difference between the two scores.
        BlanketPredictiveScore blanket = new BlanketPredictiveScore(data, dag, 2, 5, 0.5, true);
        // The choice must recover the true parents A and B in place of the E the DAG gave C.
        int[] chosen = PredictiveParents.choose(data, dag, 2, Knowledge.none(5), blanket::score, 8,
                PredictiveParents.defaultMinimumGain(2000));
        assertArrayEquals(new int[]{0, 1}, chosen);
        // The chosen set must beat the DAG's current parent set {E} under the same score.
        assertTrue(blanket.score(chosen) > blanket.score(dag.getParents(2)));
        // The child D is evidence under the Markov blanket, not among the non-descendants.
        BlanketPredictiveScore parentsOnly = new BlanketPredictiveScore(data, dag, 2, 5, 0.5, false);
        // A margin over 50 makes the gain from using the child large, not marginal.
        assertTrue(blanket.score(chosen) > parentsOnly.score(chosen) + 50);

        // Forbidding B -> C leaves A; requiring E -> C keeps E.
        Knowledge knowledge = Knowledge.builder(5).forbid(1, 2).require(4, 2).build();
        // The result {0, 4} is in ascending order: A kept by the data and E forced in.
        assertArrayEquals(new int[]{0, 4}, PredictiveParents.choose(data, dag, 2, knowledge, blanket::score, 8,
                PredictiveParents.defaultMinimumGain(2000)));
    }

    @Test
    void cachedScoreCountsHitsMissesAndWork() {
        DiscreteDataset data = DiscreteDataset.fromRows(NAMES, categoricalRows(300, 12));
        CachedScore cached = new CachedScore(new DiscreteBicScore(data, 1.0));
        // Parent sets {1, 0} and {0, 1} must land on the same cache entry, so the second call is a
        // hit that returns the same value.
        double first = cached.localScore(2, new int[]{1, 0});
        assertEquals(first, cached.localScore(2, new int[]{0, 1}));
        // Two distinct keys, child 2 with {0, 1} and child 3 with {2}, give two misses and two
        // entries; only the repeated call is a hit.
        cached.localScore(3, new int[]{2});
        assertEquals(1, cached.getHitCount());
        assertEquals(2, cached.getMissCount());
        assertEquals(2, cached.getCachedEntryCount());
        // countedMs(256) only has to be non-negative here.
        assertTrue(cached.countedMs(256) >= 0);
        // Adding 7 node visits must fill only the middle slot of the three-slot work array.
        cached.countGraphWork(CachedScore.NODE_VISITS, 7);
        assertArrayEquals(new long[]{0, 7, 0}, cached.getGraphWork());
    }
}
