package com.valsafen.learning.structure.config;

import cern.jet.stat.Probability;

import com.valsafen.learning.structure.exception.StructureLearningException;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.RandomAccess;
import java.util.Set;

/**
 * The conditional of a block made of an outcome and its children: given
 * a row's data it yields the outcome's term with the children's terms
 * taken into account.
 * <p>
 * Without children the term is the outcome's own conditional term. For a
 * discrete outcome the prior over its states is multiplied by the
 * children's values at each state and normalised. For a continuous
 * outcome the term is the density</p>
 * <p>
 * <i>P(y|p) * P(children|y,p) / integral over y of P(y|p) * P(children|y,p) dy</i>,
 * </p>
 * where the integral is evaluated numerically along the outcome's line.
 */
final class BlanketConditional {
    
    private static final double SPAN = 40d;
    private static final int GRID = 201;
    private static final int RESOLVED = 16;
    private static final int ZOOMS = 8;
    private static final double WINDOW = 60d;
    private static final int PANELS = 32;
    /** 8-point Gauss-Legendre on [-1,1]. */
    private static final double[] GL_NODES = {
        -0.9602898564975363, -0.7966664774136267, -0.5255324099163290,
        -0.1834346424956498, 0.1834346424956498, 0.5255324099163290,
        0.7966664774136267, 0.9602898564975363};
    private static final double[] GL_WEIGHTS = {
        0.1012285362903763, 0.2223810344533745, 0.3137066458778873,
        0.3626837833783620, 0.3626837833783620, 0.3137066458778873,
        0.2223810344533745, 0.1012285362903763};

    /** The outcome's conditional. */
    final ClosedFormConditional outcome;
    /** The children's conditionals. */
    final List<ClosedFormConditional> children;
    /** Row columns that must be present for the block to apply. */
    final List<Integer> columns;
    private final boolean discrete;
    
    private BlanketConditional(ClosedFormConditional outcome, List<ClosedFormConditional> children, List<Integer> columns) {
        this.outcome = outcome;
        this.children = children;
        this.columns = columns;
        this.discrete = ClosedFormConditional.isDiscrete(outcome.node);
    }

    /**
     * The block of an outcome and its children, or null when there is no
     * outcome, or when a continuous outcome with children is not a
     * continuous expression or has a child that is not smooth in its
     * parents.
     */
    static BlanketConditional of(ClosedFormConditional outcome, List<ClosedFormConditional> children, List<Integer> columns) {
        if (outcome == null) {
            return null;
        }
        // Discrete outcomes and blocks without children need no check, because they never use the
        // continuous integral.
        if (!children.isEmpty() && !ClosedFormConditional.isDiscrete(outcome.node)) {
            if (!(outcome instanceof ClosedFormConditional.ContinuousExpression)) {
                return null;
            }
            for (ClosedFormConditional child : children) {
                if (!child.smoothInParents()) {
                    return null;
                }
            }
        }
        // The lists are copied, so later changes to the caller's lists do not reach the block.
        return new BlanketConditional(outcome, new ArrayList<>(children), new ArrayList<>(columns));
    }

    /** No children: the term is the outcome conditional alone. */
    boolean isLocal() {
        return children.isEmpty();
    }

    /**
     * Whether this block applies to a row: every required cell present,
     * and, for a continuous outcome with children, Normal parameters
     * available for the row.
     */
    boolean appliesTo(List<String> row) {
        for (int column : columns) {
            // A column beyond the row's end counts as a missing cell, not an index error.
            if (column >= row.size() || row.get(column).trim().isEmpty()) {
                return false;
            }
        }
        if (isLocal() || discrete) {
            return true;
        }
        try {
            return ((ClosedFormConditional.ContinuousExpression) outcome)
                    .normalParameters(row, new HashSet<>(), new HashSet<>()) != null;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * The block's conditional term for the row: the outcome's own term
     * when there are no children, otherwise the discrete or continuous
     * term described in the class note.
     */
    PiecewiseDensity.Term logTerm(List<String> row) throws Exception {
        // Fresh sets are created for each call, and the same sets are shared by every evaluation
        // within it.
        Set<String> mapped = new HashSet<>();
        Set<String> clamped = new HashSet<>();
        if (isLocal()) {
            return outcome.logTerm(row, mapped, clamped);
        }
        return discrete ? discreteTerm(row, mapped, clamped) : continuousTerm(row, mapped, clamped);
    }
    
    /**
     * A discrete outcome: the prior over the states times the children's
     * values with the outcome set to each state, normalised across the
     * states; the floor term when no state is possible.
     */
    private PiecewiseDensity.Term discreteTerm(List<String> row, Set<String> mapped, Set<String> clamped) throws Exception {
        double[] prior = outcome.distribution(row, mapped, clamped);
        if (prior == null) {
            // no distribution for this row: the floor term
            return PiecewiseDensity.floorTerm();
        }
        List<String> labels = ClosedFormConditional.labels(outcome.node);
        double[] log = new double[prior.length];
        double max = Double.NEGATIVE_INFINITY;
        for (int s = 0; s < prior.length; s++) {
            // States with zero prior stay at -inf, and their children are never evaluated.
            log[s] = prior[s] > 0d ? Math.log(prior[s]) : Double.NEGATIVE_INFINITY;
            if (log[s] > Double.NEGATIVE_INFINITY) {
                log[s] += childrenLog(new RowWith(row, outcome.column, labels.get(s)), mapped, clamped);
            }
            max = Math.max(max, log[s]);
        }
        // Every state is impossible, so normalising would divide zero by zero.
        if (max == Double.NEGATIVE_INFINITY) {
            return PiecewiseDensity.floorTerm();
        }
        double total = 0d;
        double[] posterior = new double[prior.length];
        for (int s = 0; s < prior.length; s++) {
            // Shifting by max avoids underflow. For example, logs [-1000, -1001] become 1 and
            // 0.368, which normalise to 0.731 and 0.269.
            posterior[s] = Math.exp(log[s] - max);
            total += posterior[s];
        }
        for (int s = 0; s < prior.length; s++) {
            posterior[s] /= total;
        }
        return outcome.discreteTerm(posterior, labels, row.get(outcome.column));
    }

    /**
     * A continuous Normal outcome: the prior density times the children
     * at the row's value, divided by the integral of the same product
     * over the outcome's line; the floor term when the integral is zero.
     */
    private PiecewiseDensity.Term continuousTerm(List<String> row, Set<String> mapped, Set<String> clamped) throws Exception {
        String value = row.get(outcome.column);
        Double y = RangeCodedStates.parseNumber(value);
        if (y == null) {
            throw new StructureLearningException("value '" + value + "' of continuous node '"
                    + outcome.node.getId() + "' is not a number");
        }
        double[] p = ((ClosedFormConditional.ContinuousExpression) outcome)
                .normalParameters(row, mapped, clamped);
        if (p == null) {
            throw new StructureLearningException("'" + outcome.node.getId() + "' is not Normal for this row");
        }
        // log of prior times children along the outcome line
        Integrand integrand = at -> logPrior(p, at)
                + childrenLog(new RowWith(row, outcome.column, Double.toString(at)), mapped, clamped);
        double sd = Math.sqrt(p[1]);
        // The search range is 40 standard deviations around the mean, clipped to the truncation
        // bounds. For example, mean 5 and variance 4 give [-75, 85] unless the bounds are tighter.
        double lo = Math.max(p[2], p[0] - SPAN * sd);
        double hi = Math.min(p[3], p[0] + SPAN * sd);
        double lnZ = logIntegral(integrand, lo, hi);
        if (lnZ == Double.NEGATIVE_INFINITY) {
            return PiecewiseDensity.floorTerm();
        }
        // The row's own value uses the same integrand as the normaliser, so the result is a log
        // density that integrates to one over [lo, hi].
        return ClosedFormConditional.densityTerm(integrand.at(y) - lnZ);
    }
    
    /**
     * Log of the (possibly truncated) Normal prior at a point, with the
     * parameters as {mean, variance, lower bound, upper bound}: -inf
     * outside the bounds, -inf when the truncation keeps no mass.
     */
    static double logPrior(double[] p, double x) {
        if (x < p[2] || x > p[3]) {
            return Double.NEGATIVE_INFINITY;
        }
        double z = x - p[0];
        double log = -0.5 * Math.log(2d * Math.PI * p[1]) - z * z / (2d * p[1]);
        // The mass correction applies only when at least one bound is finite. For example, bounds
        // [mean, +inf] leave mass 0.5, which adds log 2.
        if (!Double.isInfinite(p[2]) || !Double.isInfinite(p[3])) {
            double sd = Math.sqrt(p[1]);
            double mass = Probability.normal((p[3] - p[0]) / sd) - Probability.normal((p[2] - p[0]) / sd);
            // A truncation keeping no mass would otherwise give log of zero.
            return mass > 0d ? log - Math.log(mass) : Double.NEGATIVE_INFINITY;
        }
        return log;
    }
    
    /** Sum of the children's terms ({@code -inf} returns at once). */
    private double childrenLog(List<String> row, Set<String> mapped, Set<String> clamped) throws Exception {
        double sum = 0d;
        for (ClosedFormConditional child : children) {
            sum += child.logValue(row, mapped, clamped);
            // Once the sum is -inf, adding any finite term leaves it -inf, so the remaining
            // children are skipped.
            if (sum == Double.NEGATIVE_INFINITY) {
                return sum;
            }
        }
        return sum;
    }
    
    /**
     * Log of the integral of exp(f(x)) over [a,b]: a grid narrows the
     * range to where f is within a window of its maximum, zooming until
     * that region spans enough grid points or the zoom limit is reached,
     * then a panelled Gauss-Legendre quadrature integrates the narrowed
     * range relative to the maximum.
     */
    static double logIntegral(Integrand f, double a, double b) throws Exception {
        // The negated test also returns -inf when a or b is NaN, not only for an empty range.
        if (!(b > a)) {
            return Double.NEGATIVE_INFINITY;
        }
        double lo = a;
        double hi = b;
        double max = Double.NEGATIVE_INFINITY;
        for (int zoom = 0; zoom < ZOOMS; zoom++) {
            double step = (hi - lo) / (GRID - 1);
            double[] v = new double[GRID];
            max = Double.NEGATIVE_INFINITY;
            for (int i = 0; i < GRID; i++) {
                v[i] = f.at(lo + i * step);
                if (v[i] > max) {
                    max = v[i];
                }
            }
            if (max == Double.NEGATIVE_INFINITY) {
                return Double.NEGATIVE_INFINITY;
            }
            int first = 0;
            // The loops always stop because the grid point holding max passes the test (WINDOW is
            // positive and max is finite here).
            while (!(v[first] > max - WINDOW)) {
                first++;
            }
            int last = GRID - 1;
            while (!(v[last] > max - WINDOW)) {
                last--;
            }
            // The range widens by one grid step on each side so that mass between the last point
            // inside the window and the first point outside it is kept.
            double nextLo = lo + Math.max(0, first - 1) * step;
            double nextHi = lo + Math.min(GRID - 1, last + 1) * step;
            lo = nextLo;
            hi = nextHi;
            // Sixteen or more steps inside the window count as resolved. Otherwise the narrowed
            // range is gridded again, up to ZOOMS times. For example, [0, 200] gives a step of 1,
            // and a peak spanning 3 points narrows the range to about 5 units for the next pass.
            if (last - first >= RESOLVED) {
                break;
            }
        }
        double width = (hi - lo) / PANELS;
        double sum = 0d;
        for (int p = 0; p < PANELS; p++) {
            double centre = lo + (p + 0.5) * width;
            for (int i = 0; i < GL_NODES.length; i++) {
                double x = centre + 0.5 * width * GL_NODES[i];
                double v = f.at(x);
                if (v > Double.NEGATIVE_INFINITY) {
                    // Subtracting max keeps exp from underflowing when f is around -1000. The max
                    // is added back in the log at the end.
                    sum += GL_WEIGHTS[i] * Math.exp(v - max);
                }
            }
        }
        // Maps each panel's [-1,1] rule onto its width. The weights sum to 2, so a constant f = 0
        // over [0, 4] gives 4.
        sum *= 0.5 * width;
        return sum > 0d ? max + Math.log(sum) : Double.NEGATIVE_INFINITY;
    }
    
    /** A log-space function to integrate. */
    interface Integrand {
        double at(double x) throws Exception;
    }
    
    /** A row with one cell substituted (for evaluations along the outcome line). */
    private static final class RowWith extends AbstractList<String> implements RandomAccess {
        private final List<String> row;
        private final int column;
        private final String value;
        
        RowWith(List<String> row, int column, String value) {
            this.row = row;
            this.column = column;
            this.value = value;
        }
        
        @Override
        public String get(int index) {
            return index == column ? value : row.get(index);
        }
        
        @Override
        public int size() {
            return row.size();
        }
    }
}
