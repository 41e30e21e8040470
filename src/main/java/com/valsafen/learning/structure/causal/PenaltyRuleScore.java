/*
 * Scores a numeric variable's linear-Gaussian fit to its parents, less a penalty that grows with
 * the parent count. Both factories fill a table of per-parent steps, and the private constructor
 * computes the covariance of every column once. localScore then reads that one covariance matrix
 * for the fit and sums the steps for the charge. gic uses the same step for every parent.
 * zhangShenBound uses steps that shrink as fewer candidates remain.
 */
package com.valsafen.learning.structure.causal;

import cern.jet.stat.Probability;
import com.valsafen.learning.structure.exception.StructureLearningException;

import java.util.List;
import java.util.Locale;

/**
 * A linear-Gaussian score on numeric data whose penalty per parent follows a rule chosen for
 * high-dimensional selection: a generalised information criterion (GIC) or the Zhang-Shen
 * false-edge bound. The fit is the child's maximum regression log-likelihood; the penalty for
 * {@code m} parents is {@code penaltyDiscount} times the sum of the first {@code m} steps.
 */
public final class PenaltyRuleScore implements Score {

    /**
     * The GIC rules: each charges {@code lambda / 2} per parent, with {@code lambda} a function
     * of the row count {@code n} and the variable count {@code p} (Kim, Kwon and Choi 2012).
     */
    public enum Rule {
        /** {@code ln n}: the BIC. */
        LOG_N,
        /** {@code p^(1/3)}. */
        CUBE_ROOT_P,
        /** {@code 2 ln p}: the risk inflation criterion. */
        TWO_LOG_P,
        /** {@code 2 (ln p + ln ln p)}. */
        TWO_LOG_P_LOG_LOG_P,
        /** {@code ln ln n * ln p}. */
        LOG_LOG_N_LOG_P,
        /** {@code ln n * ln p}. */
        LOG_N_LOG_P;

        /** The per-parameter multiplier for {@code n} rows and {@code p} variables, never negative. */
        public double lambda(int n, int p) {
            // Clamping p to at least 1 keeps ln p finite when there are no variables; with p = 1
            // it is 0.
            double logP = Math.log(Math.max(p, 1));
            double value = switch (this) {
                case LOG_N -> Math.log(n);
                case CUBE_ROOT_P -> Math.cbrt(p);
                case TWO_LOG_P -> 2.0 * logP;
                // ln ln p is only taken when ln p is positive, so p = 1 adds nothing instead of
                // negative infinity.
                case TWO_LOG_P_LOG_LOG_P -> 2.0 * (logP + (logP > 0 ? Math.log(logP) : 0.0));
                // Flooring ln n at 1 keeps the outer logarithm at 0 or above when n is below e.
                case LOG_LOG_N_LOG_P -> Math.log(Math.max(1.0, Math.log(n))) * logP;
                case LOG_N_LOG_P -> Math.log(n) * logP;
            };
            // The clamp catches negative or infinite-negative values, such as ln 0 for an empty
            // dataset or ln ln p for p between 1 and e. For example, with n = 1000 and p = 50,
            // LOG_N gives 6.908 and TWO_LOG_P gives 2 * 3.912 = 7.824.
            return Math.max(0.0, value);
        }

        /** The rule by name, ignoring case, underscores, hyphens and spaces ("logNLogP", "log_n_log_p"). */
        public static Rule parse(String name) {
            // A null name becomes an empty key, which matches no rule, so it ends in the exception
            // below. For example, "log-n log p" becomes LOGNLOGP.
            String key = name == null ? "" : name.replaceAll("[_\\-\\s]", "").toUpperCase(Locale.ROOT);
            for (Rule rule : values()) {
                // Constant names are compared with their underscores stripped, so LOG_N_LOG_P is
                // matched by LOGNLOGP. The stripped names are all distinct.
                if (rule.name().replace("_", "").equals(key)) {
                    return rule;
                }
            }
            throw new IllegalArgumentException("Unknown GIC rule '" + name + "'; expected one of "
                    + java.util.Arrays.toString(values()));
        }
    }

    private final MixedDataset data;
    private final double penaltyDiscount;
    /** {@code steps[j]}: the penalty for a (j+1)-th parent, before the discount. */
    private final double[] steps;
    private final String description;
    private final double[][] covariance;

    private PenaltyRuleScore(MixedDataset data, double penaltyDiscount, double[] steps, String description) {
        this.data = data;
        this.penaltyDiscount = penaltyDiscount;
        this.steps = steps;
        this.description = description;
        // The covariance is built once over every column here, and every localScore call reads it,
        // so scoring a family costs no pass over the rows.
        double[][] columns = new double[data.getVariableCount()][];
        for (int v = 0; v < columns.length; v++) {
            columns[v] = data.getContinuousColumn(v);
        }
        this.covariance = SemBicScore.covariance(columns);
    }

    /** The GIC under the given rule. */
    public static PenaltyRuleScore gic(MixedDataset data, Rule rule, double penaltyDiscount) {
        // There is one step per variable, and at least one, so the step index clamp in localScore
        // always finds a slot.
        double[] steps = new double[Math.max(1, data.getVariableCount())];
        // Every step is the same lambda / 2. For example, LOG_N with n = 1000 charges 3.454 per
        // parent before the discount.
        java.util.Arrays.fill(steps, rule.lambda(data.getRowCount(), data.getVariableCount()) / 2.0);
        return new PenaltyRuleScore(data, penaltyDiscount, steps, "GIC " + rule);
    }

    /**
     * The Zhang-Shen bound: with {@code j} parents chosen, a further one is charged the gain that
     * an irrelevant candidate exceeds with probability {@code risk / K}, {@code K} being the
     * candidates left. Under the null a candidate's log-likelihood gain is half a chi-square with
     * one degree of freedom, so by the union bound the chance that any irrelevant candidate is
     * added at that step is at most {@code risk}.
     */
    public static PenaltyRuleScore zhangShenBound(MixedDataset data, double risk, double penaltyDiscount) {
        // The negated form also rejects NaN, which would pass a plain range check written the
        // other way round.
        if (!(risk > 0.0 && risk < 1.0)) {
            throw new StructureLearningException("The Zhang-Shen risk must lie strictly between 0 and 1, was " + risk);
        }
        int p = data.getVariableCount();
        double[] steps = new double[Math.max(1, p)];
        for (int j = 0; j < steps.length; j++) {
            // Here K = p - 1 - j, the possible parents not yet chosen, floored at 1. For example,
            // with p = 10 and j = 0, K = 9 and the tail is 0.05 / 9 ≈ 0.00556 at risk 0.05.
            double tail = risk / Math.max(1, p - 1 - j);
            // The two-sided normal quantile, squared, is the chi-square(1) point exceeded with
            // probability tail. In the example the tail is 0.00556, so z ≈ 2.77 and the step is z²
            // / 2 ≈ 3.84. Smaller K gives smaller steps.
            double z = Probability.normalInverse(1.0 - tail / 2.0);
            steps[j] = z * z / 2.0;
        }
        return new PenaltyRuleScore(data, penaltyDiscount, steps, "Zhang-Shen bound, risk " + risk);
    }

    @Override
    public double localScore(int child, int[] parents) {
        double penalty = 0.0;
        for (int j = 0; j < parents.length; j++) {
            // A parent past the table's length is charged the last step.
            penalty += steps[Math.min(j, steps.length - 1)];
        }
        // The child forms a one-variable block, so the fit is its log residual variance given the
        // parents, scaled by the row count.
        return SemBicScore.familyLogLikelihood(covariance, new int[]{child}, parents, data.getRowCount())
                - penaltyDiscount * penalty;
    }

    @Override
    public long freeParameters(int child, int[] parents) {
        // Coefficients, intercept and noise variance, as in SemBicScore. The penalty above does
        // not use this count.
        return parents.length + 2;
    }

    @Override
    public double[] localScoreWork(int child, int[] parents) {
        return SemBicScore.factorisationWork(parents.length + 1, 0);
    }

    @Override
    public double[] localScoreRates() {
        return SemBicScore.COVARIANCE_RATES;
    }

    @Override
    public int getSampleSize() {
        return data.getRowCount();
    }

    @Override
    public List<String> getVariableNames() {
        return data.getVariableNames();
    }

    @Override
    public double getPenaltyDiscount() {
        return penaltyDiscount;
    }

    /**
     * The penalty depends on the parent count alone, and reversing a covered edge only swaps
     * two children's counts.
     */
    @Override
    public boolean isScoreEquivalent() {
        return true;
    }

    @Override
    public String toString() {
        return "PenaltyRuleScore(" + description + ", penalty " + penaltyDiscount + ")";
    }
}
