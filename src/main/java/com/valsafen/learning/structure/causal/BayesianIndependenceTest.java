/*
 * Answers independence questions on categorical data from a posterior probability computed once
 * per question. The result is cached in a map that every sampling view shares.
 * probabilityOfIndependence builds stratified counts with GSquareTest.strata and weighs BDeu
 * marginal likelihoods in compute. The base test thresholds that probability. A sampling view
 * instead draws one answer per question, remembers it, and adds its log-probability to a running
 * total, so a sampled search can be weighed.
 */
package com.valsafen.learning.structure.causal;

import cern.jet.stat.Gamma;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The Bayesian scoring of an independence constraint on categorical data: within each
 * configuration of z, the BDeu marginal likelihood of x and y drawn apart is weighed against
 * that of the pair drawn jointly, under a prior probability of independence. The answer is
 * independent when the posterior probability of independence, reported as the p-value, is above
 * the threshold. For PAG sampling, {@link #sampling} gives a view that draws each answer at
 * random with that probability instead.
 */
public class BayesianIndependenceTest implements IndependenceTest {

    private final DiscreteDataset data;
    private final double equivalentSampleSize;
    private final double priorIndependence;
    private final double threshold;
    /** Posterior probabilities of independence by question, shared by every view of the test. */
    private final Map<String, Double> probabilities;
    /** The source of drawn answers; null for the test that answers by the threshold. */
    private final Random random;
    /**
     * Keyed like the probabilities, and read and written only under this view's lock.
     */
    private final Map<String, Boolean> drawn = new HashMap<>();
    /**
     * Sum of each drawn answer's log-probability, guarded by the same lock.
     */
    private double logProbability;

    /**
     * @param equivalentSampleSize the BDeu prior's equivalent sample size
     * @param priorIndependence the prior probability that a constraint holds
     * @param threshold the posterior probability of independence above which the answer is independent
     */
    public BayesianIndependenceTest(DiscreteDataset data, double equivalentSampleSize, double priorIndependence,
            double threshold) {
        // The base test creates the concurrent cache that views made by sampling reuse, and has no
        // random source.
        this(data, equivalentSampleSize, priorIndependence, threshold, new ConcurrentHashMap<>(), null);
    }

    private BayesianIndependenceTest(DiscreteDataset data, double equivalentSampleSize, double priorIndependence,
            double threshold, Map<String, Double> probabilities, Random random) {
        this.data = data;
        this.equivalentSampleSize = equivalentSampleSize;
        this.priorIndependence = priorIndependence;
        this.threshold = threshold;
        this.probabilities = probabilities;
        this.random = random;
    }

    /**
     * A view that answers each question by a draw, independent with the question's posterior
     * probability, and repeats its first answer when asked again. Views share the computed
     * probabilities; each keeps its own draws, so one view serves one sampled search.
     */
    public BayesianIndependenceTest sampling(Random random) {
        return new BayesianIndependenceTest(data, equivalentSampleSize, priorIndependence, threshold, probabilities,
                random);
    }

    /** The log-probability of the answers this view has drawn so far; zero for the thresholded test. */
    public synchronized double getLogProbability() {
        return logProbability;
    }

    @Override
    public Result checkIndependence(int x, int y, int[] conditioningSet) {
        double probability = probabilityOfIndependence(x, y, conditioningSet);
        if (random == null) {
            // Strictly above, so a probability exactly at the threshold counts as dependent.
            return new Result(probability > threshold, probability);
        }
        synchronized (this) {
            String key = key(x, y, conditioningSet);
            Boolean independent = drawn.get(key);
            if (independent == null) {
                // nextDouble is uniform on [0, 1), so the answer is independent with exactly this
                // probability. A probability of 0.8 adds log 0.8 when the draw is independent and
                // log 0.2 otherwise.
                independent = random.nextDouble() < probability;
                drawn.put(key, independent);
                logProbability += Math.log(independent ? probability : 1.0 - probability);
            }
            return new Result(independent, probability);
        }
    }

    /** The posterior probability that x and y are independent given the conditioning set. */
    public double probabilityOfIndependence(int x, int y, int[] conditioningSet) {
        // computeIfAbsent on the shared concurrent map computes each key once. The key ignores the
        // order of x and y and of the conditioning set.
        return probabilities.computeIfAbsent(key(x, y, conditioningSet), k -> compute(x, y, conditioningSet));
    }

    private double compute(int x, int y, int[] z) {
        int rx = data.getStateCount(x);
        int ry = data.getStateCount(y);
        double configurations = 1.0;
        for (int v : z) {
            configurations *= data.getStateCount(v);
        }
        // Equivalent sample size 10, with z of 2 and 5 states, gives alpha 1 per configuration;
        // dirichlet then gives each state of a binary x 0.5.
        double alpha = equivalentSampleSize / configurations;
        int[][] table = GSquareTest.strata(data, x, y, z);
        double apart = 0.0;
        double joint = 0.0;
        // Configurations of z that no row holds add nothing to either marginal likelihood.
        for (int start = 0; start < table.length; start += ry) {
            // strata is read as ry rows per configuration of z, each row a value of y with counts
            // by x. cells flattens one configuration x-major.
            double[] cells = new double[rx * ry];
            double[] xs = new double[rx];
            double[] ys = new double[ry];
            for (int b = 0; b < ry; b++) {
                for (int a = 0; a < rx; a++) {
                    double count = table[start + b][a];
                    cells[a * ry + b] = count;
                    xs[a] += count;
                    ys[b] += count;
                }
            }
            apart += dirichlet(xs, alpha) + dirichlet(ys, alpha);
            joint += dirichlet(cells, alpha);
        }
        // Prior log-odds plus the log Bayes factor, passed through the logistic function; log-odds
        // of 0 give 0.5.
        double logOdds = Math.log(priorIndependence) + apart - Math.log(1.0 - priorIndependence) - joint;
        return 1.0 / (1.0 + Math.exp(-logOdds));
    }

    /** The log marginal likelihood of counts under a symmetric Dirichlet of total weight alpha. */
    private static double dirichlet(double[] counts, double alpha) {
        double each = alpha / counts.length;
        double n = 0.0;
        double sum = 0.0;
        for (double count : counts) {
            sum += Gamma.logGamma(each + count) - Gamma.logGamma(each);
            n += count;
        }
        // With all counts zero every term cancels and the result is 0, which is why unseen
        // configurations add nothing.
        return sum + Gamma.logGamma(alpha) - Gamma.logGamma(alpha + n);
    }

    private static String key(int x, int y, int[] z) {
        int[] sorted = z.clone();
        Arrays.sort(sorted);
        // x 5, y 2 and z {7, 3} give "2,5|[3, 7]".
        return Math.min(x, y) + "," + Math.max(x, y) + "|" + Arrays.toString(sorted);
    }

    /** The posterior probability of independence above which the answer is independent. */
    @Override
    public double getSignificanceLevel() {
        return threshold;
    }

    @Override
    public int getVariableCount() {
        return data.getVariableCount();
    }

    @Override
    public List<String> getVariableNames() {
        return data.getVariableNames();
    }
}
