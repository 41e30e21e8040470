/*
 * Scores one discrete child given a parent set by the Bayesian Dirichlet log marginal likelihood,
 * with the equivalent sample size split evenly over the parent configurations and then over the
 * child's states. Parameter counts, counting work and its rates come from DiscreteBicScore. The
 * work meter is built on the first work request and reused after that.
 */
package com.valsafen.learning.structure.causal;

import cern.jet.stat.Gamma;

import java.util.List;

/**
 * The BDeu score of a categorical family: the log marginal likelihood under a Dirichlet prior
 * that spreads an equivalent sample size evenly over the family's cells (Heckerman, Geiger and
 * Chickering 1995).
 */
public final class BdeuScore implements Score {

    private final DiscreteDataset data;
    private final double equivalentSampleSize;
    private AdTree meter;

    public BdeuScore(DiscreteDataset data, double equivalentSampleSize) {
        this.data = data;
        this.equivalentSampleSize = equivalentSampleSize;
    }

    @Override
    public double localScore(int child, int[] parents) {
        long q = data.configurationCount(parents);
        int r = data.getStateCount(child);
        // These are the prior weights per parent configuration and per cell. With equivalent
        // sample size 1, two configurations and two child states, they are 0.5 and 0.25.
        double perConfiguration = equivalentSampleSize / q;
        double perCell = perConfiguration / r;
        double lgConfiguration = Gamma.logGamma(perConfiguration);
        double lgCell = Gamma.logGamma(perCell);
        double total = 0.0;
        // Unobserved configurations contribute exactly zero, so only observed rows are summed.
        for (int[] row : data.countObserved(child, parents)) {
            long n = 0;
            for (int c : row) {
                if (c > 0) {
                    // A cell with count c adds logGamma(perCell + c) - logGamma(perCell); a zero
                    // count would add exactly zero, hence the skip. In the example above, counts
                    // [3, 0] add logGamma(3.25) - logGamma(0.25) here, plus logGamma(0.5) -
                    // logGamma(3.5) below.
                    total += Gamma.logGamma(perCell + c) - lgCell;
                    n += c;
                }
            }
            if (n > 0) {
                total += lgConfiguration - Gamma.logGamma(perConfiguration + n);
            }
        }
        return total;
    }

    @Override
    public long freeParameters(int child, int[] parents) {
        return DiscreteBicScore.parameterCount(data, child, parents);
    }

    /** A log marginal likelihood is the log probability of the data, so never above zero. */
    @Override
    public double supersetBound(int child, int[] parents) {
        return 0.0;
    }

    @Override
    public synchronized double[] localScoreWork(int child, int[] parents) {
        if (meter == null) {
            meter = DiscreteBicScore.meter(data);
        }
        return DiscreteBicScore.countingWork(data, meter, child, parents);
    }

    @Override
    public double[] localScoreRates() {
        return DiscreteBicScore.COUNTING_RATES;
    }

    @Override
    public int getSampleSize() {
        return data.getRowCount();
    }

    @Override
    public List<String> getVariableNames() {
        return data.getVariableNames();
    }

    /** BDeu has no penalty term; the equivalent sample size sets its prior instead. */
    @Override
    public double getPenaltyDiscount() {
        return 1.0;
    }

    @Override
    public boolean isScoreEquivalent() {
        return true;
    }

    @Override
    public String toString() {
        return "BdeuScore(ess " + equivalentSampleSize + ")";
    }
}
