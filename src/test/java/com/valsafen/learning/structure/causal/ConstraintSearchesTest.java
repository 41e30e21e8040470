/*
 * Runs the constraint-based searches (PC, CPC, FCI with its RFCI and conservative variants, and
 * PagSampling) and compares each printed graph with an expected string. simulate draws linear
 * Gaussian rows from a weight table. scripted and measured stand in for a statistical test,
 * answering with fixed p-values or from m-separation in a known DAG. hiddenCommonCause supplies
 * the latent-confounder data and HIDDEN_CAUSE_PAG its expected result, both reused by
 * GfciSearchTest.
 */
package com.valsafen.learning.structure.causal;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConstraintSearchesTest {

    /**
     * The expected PAG for hiddenCommonCause: a and b share the unmeasured l, hence a <-> b.
     */
    static final String HIDDEN_CAUSE_PAG = "x o-> a; a <-> b; b <-o y";

    /**
     * Linear Gaussian rows: column i is noise plus weights[i][j] times each earlier column j; the
     * first names.size() columns are kept, the rest are unmeasured.
     */
    private static MixedDataset simulate(List<String> names, long seed, double[][] weights) {
        Random random = new Random(seed);
        List<List<String>> out = new ArrayList<>();
        // Every simulated dataset has 2000 rows.
        for (int r = 0; r < 2000; r++) {
            double[] v = new double[weights.length];
            // A column may read a later index. In hiddenCommonCause, a reads index 4 (l), which
            // has no weights, so order draws it before a. The ordering is only right when every
            // weighted column depends on roots or on earlier weighted columns.
            for (int i : order(weights)) {
                v[i] = random.nextGaussian();
                for (int j = 0; j < weights[i].length; j++) {
                    // A weight row may be shorter than the number of columns; missing entries act
                    // as zero weights.
                    v[i] += weights[i][j] * v[j];
                }
            }
            List<String> row = new ArrayList<>();
            // Only the first names.size() values become columns, so for hiddenCommonCause index 4
            // (l) is never seen.
            for (int i = 0; i < names.size(); i++) {
                row.add(Double.toString(v[i]));
            }
            out.add(row);
        }
        return MixedDataset.fromRows(names, out, null, 0);
    }

    /** The columns with no weights first (the causes), then the rest in index order. */
    private static int[] order(double[][] weights) {
        return java.util.stream.IntStream.range(0, weights.length).boxed()
                .sorted(java.util.Comparator.comparingInt(i -> weights[i].length == 0 ? 0 : 1))
                .mapToInt(Integer::intValue).toArray();
    }

    /** Answers by script: independent (with the p-value given) only where the rule has one, else p = 0. */
    private static IndependenceTest scripted(List<String> names, ScriptedP rule) {
        return new IndependenceTest() {
            @Override public Result checkIndependence(int x, int y, int[] z) {
                // Pairs are passed with the lower index first, so a script only has to describe x
                // < y.
                double p = rule.p(Math.min(x, y), Math.max(x, y), z);
                // Independence means p above 0.05, the same level getSignificanceLevel reports.
                return new Result(p > 0.05, p);
            }
            @Override public double getSignificanceLevel() { return 0.05; }
            @Override public int getVariableCount() { return names.size(); }
            @Override public List<String> getVariableNames() { return names; }
        };
    }

    interface ScriptedP {
        double p(int x, int y, int[] z);
    }

    @Test
    void pcOrientsColliderAndCpcLeavesAmbiguousTripleOpen() {
        // x -> z <- y, z -> w.
        List<String> names = List.of("x", "y", "z", "w");
        // Weight row 2 makes z = 0.8x + 0.8y + noise, and row 3 makes w = 0.8z + noise.
        MixedDataset data = simulate(names, 3, new double[][]{{}, {}, {0.8, 0.8}, {0, 0, 0.8}});
        // Plain PC, sepset colliders, FDR control and the CORROBORATED untested-edge rule must all
        // give the same graph on this clear case.
        for (PcSearch pc : List.of(new PcSearch(new FisherZTest(data, 0.01), Knowledge.none(4)),
                new PcSearch(new FisherZTest(data, 0.01), Knowledge.none(4)).withSepsetColliders(true),
                new PcSearch(new FisherZTest(data, 0.01), Knowledge.none(4)).withFalseDiscoveryRate(0.05),
                new PcSearch(new FisherZTest(data, 0.01), Knowledge.none(4)).withUntestedEdgeRule(UntestedEdgeRule.CORROBORATED))) {
            assertEquals("x --> z; y --> z; z --> w", pc.search().toString());
        }
        // x and y are separated both without z (p 0.6) and with it (p 0.3): PC takes the larger
        // p-value and sees a collider; CPC finds the sets disagree and leaves the triple open.
        IndependenceTest unfaithful = scripted(List.of("x", "z", "y"),
                (x, y, z) -> x == 0 && y == 2 ? (z.length == 0 ? 0.6 : 0.3) : 0.0);
        assertEquals("x --> z; z <-- y", new PcSearch(unfaithful, Knowledge.none(3)).search().toString());
        assertEquals("x --- z; z --- y", new PcSearch(unfaithful, Knowledge.none(3)).withConservative(true).search().toString());
    }

    /** x -> a <- l -> b <- y with l unmeasured. */
    static MixedDataset hiddenCommonCause() {
        // Index 4 is l, which feeds both a and b. x (0) and y (3) are roots, each feeding one of
        // them.
        return simulate(List.of("x", "a", "b", "y"), 5, new double[][]{{}, {0.8, 0, 0, 0, 0.8}, {0, 0, 0, 0.8, 0.8}, {}, {}});
    }

    @Test
    void fciFamilyMarksHiddenCommonCauseBidirected() {
        MixedDataset data = hiddenCommonCause();
        Knowledge none = Knowledge.none(4);
        
        // Plain FCI, RFCI and conservative FCI must all agree on this case.
        for (FciSearch fci : List.of(new FciSearch(new FisherZTest(data, 0.01), none),
                new FciSearch(new FisherZTest(data, 0.01), none).withRfci(true),
                new FciSearch(new FisherZTest(data, 0.01), none).withConservative(true))) {
            assertEquals(HIDDEN_CAUSE_PAG, fci.search().toString());
        }
    }

    /** m-separation among the first k variables of a DAG whose later variables are unmeasured. */
    private static IndependenceTest measured(CausalGraph dag, int k) {
        // The oracle answers from the DAG's structure, so these searches run without sampling
        // error. Its p-value is passed through scripted.
        MSeparationOracle oracle = new MSeparationOracle(dag);
        // subList(0, k) exposes only the first k variables, so the rest act as latent.
        return scripted(dag.getVariableNames().subList(0, k), (x, y, z) -> oracle.checkIndependence(x, y, z).getPValue());
    }

    @Test
    void discriminatingPathOrientsByWhetherItsSeparatingSetHoldsTheMiddle() {
        // t -> a <- l -> b, a -> c, b -> c: b separates t from c, so b --> c.
        CausalGraph dag = new CausalGraph(List.of("t", "a", "b", "c", "l", "m"));
        dag.addDirected(0, 1);
        dag.addDirected(4, 1);
        dag.addDirected(4, 2);
        dag.addDirected(1, 3);
        CausalGraph through = new CausalGraph(dag);
        // through adds b -> c to the base DAG. The last case instead adds m as a hidden cause of b
        // and c.
        through.addDirected(2, 3);
        assertEquals("t o-> a; a <-o b; a --> c; b --> c",
                new FciSearch(measured(through, 4), Knowledge.none(4)).search().toString());
        // Too short a reach for the path t, a, b, c leaves the circle at b.
        assertEquals("t o-> a; a <-o b; a --> c; b o-> c",
                new FciSearch(measured(through, 4), Knowledge.none(4)).withMaxDiscriminatingPathLength(2).search().toString());
        // b <- m -> c instead: only a separates t from c, so a <-> b <-> c.
        dag.addDirected(5, 2);
        dag.addDirected(5, 3);
        assertEquals("t o-> a; a <-> b; a --> c; b <-> c",
                new FciSearch(measured(dag, 4), Knowledge.none(4)).search().toString());
    }

    @Test
    void pagSamplingRepresentativeHoldsTheLinksMostSamplesDraw() {
        // x -> z <- y in few rows, z = x + y half the time, so the sampled PAGs differ.
        Random random = new Random(9);
        List<List<String>> rows = new ArrayList<>();
        for (int r = 0; r < 60; r++) {
            boolean x = random.nextBoolean();
            boolean y = random.nextBoolean();
            // Half the rows set z to the number of true values among x and y; the rest draw z
            // uniformly from 0 to 2.
            int z = random.nextDouble() < 0.5 ? (x ? 1 : 0) + (y ? 1 : 0) : random.nextInt(3);
            rows.add(List.of("" + x, "" + y, "" + z));
        }
        DiscreteDataset data = DiscreteDataset.fromRows(List.of("x", "y", "z"), rows);
        PagSampling.Result result = new PagSampling(new BayesianIndependenceTest(data, 1.0, 0.5, 0.5), Knowledge.none(3))
                .withSamples(20).withSearchSettings(s -> s.withMaxDepth(2)).run();
        CausalGraph representative = result.getRepresentative();
        assertEquals(20, result.getSamples());
        // The link the representative holds is drawn in most samples.
        int[] link = representative.edgeList().get(0);
        assertTrue(result.getAdjacencyFrequency(link[0], link[1]) > 0.5);
    }
}
