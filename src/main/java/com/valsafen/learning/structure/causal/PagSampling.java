/*
 * Draws each sample by giving the Bayesian test its own seeded random source, running the
 * configured search as RFCI on that drawn test, and keeping every resulting PAG in draw order. A
 * hash map keyed by the graphs counts identical PAGs, so the grouping rests on CausalGraph's
 * equality. The representative is tracked during the same loop, not found afterwards. Result keeps
 * the full list and reads every frequency by scanning it and dividing by the sample count, which
 * withSamples keeps at one or more.
 */
package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.UnaryOperator;

/**
 * PAG sampling: RFCI run many times, each with its independence answers drawn at random from the
 * Bayesian test's posterior probability of independence, so the sampled PAGs show how firmly the
 * data settle each link and mark. The representative is the PAG drawn most often; among equally
 * frequent ones, the one whose drawn answers were most probable.
 */
public class PagSampling {

    /** Seeds the draws, so a rerun samples the same PAGs. */
    private static final long SEED = 1L;

    private final BayesianIndependenceTest test;
    private final Knowledge knowledge;
    private int samples = 100;
    /**
     * Defaults to identity. It runs before withRfci(true) is applied, so it cannot turn RFCI off.
     */
    private UnaryOperator<FciSearch> settings = s -> s;

    public PagSampling(BayesianIndependenceTest test, Knowledge knowledge) {
        this.test = test;
        this.knowledge = knowledge;
    }

    /** The number of PAGs drawn (minimum 1). */
    public PagSampling withSamples(int samples) {
        this.samples = Math.max(1, samples);
        return this;
    }

    /** Settings applied to each sample's search, which is then made RFCI. */
    public PagSampling withSearchSettings(UnaryOperator<FciSearch> settings) {
        this.settings = settings;
        return this;
    }

    /** Draws the PAGs. */
    public Result run() {
        List<CausalGraph> pags = new ArrayList<>();
        Map<CausalGraph, Integer> counts = new HashMap<>();
        // Index of the representative so far. Draw 0 ties itself on count and beats negative
        // infinity on log probability, so it always becomes the first representative.
        int best = 0;
        double bestLogProbability = Double.NEGATIVE_INFINITY;
        for (int s = 0; s < samples; s++) {
            SearchStop.ifInterrupted("PAG sampling");
            // The seed SEED + s gives each draw its own stream, and the same stream on every run.
            BayesianIndependenceTest drawn = test.sampling(new Random(SEED + s));
            CausalGraph pag = settings.apply(new FciSearch(drawn, knowledge)).withRfci(true).search();
            pags.add(pag);
            // merge returns the updated count for this PAG. Example: draws A, B, B. At s = 1, B
            // ties A at one and wins only if its log probability is higher. At s = 2, B's count of
            // two beats A's one, so best becomes 2.
            int count = counts.merge(pag, 1, Integer::sum);
            int bestCount = counts.get(pags.get(best));
            // A later draw of the representative's own PAG compares its count with itself, so it
            // takes over only when its drawn answers were more probable.
            if (count > bestCount || count == bestCount && drawn.getLogProbability() > bestLogProbability) {
                best = s;
                bestLogProbability = drawn.getLogProbability();
            }
        }
        return new Result(pags, pags.get(best));
    }

    /** The sampled PAGs, their representative and how often each link and mark was drawn. */
    public static final class Result {
        private final List<CausalGraph> pags;
        private final CausalGraph representative;

        Result(List<CausalGraph> pags, CausalGraph representative) {
            this.pags = pags;
            this.representative = representative;
        }

        /** The number of PAGs drawn. */
        public int getSamples() {
            return pags.size();
        }

        /** A copy of the representative PAG, so changes to it leave the frequencies as drawn. */
        public CausalGraph getRepresentative() {
            return new CausalGraph(representative);
        }

        /** The share of the PAGs in which i and j are adjacent. */
        public double getAdjacencyFrequency(int i, int j) {
            return pags.stream().filter(p -> p.isAdjacent(i, j)).count() / (double) pags.size();
        }

        /** The share of the PAGs whose link between i and j has these marks at i and at j. */
        public double getFrequency(int i, int j, byte markAtI, byte markAtJ) {
            // The mark at i is read from markAt(j, i), and the mark at j from markAt(i, j).
            return pags.stream().filter(p -> p.markAt(j, i) == markAtI && p.markAt(i, j) == markAtJ).count()
                    / (double) pags.size();
        }
    }
}
