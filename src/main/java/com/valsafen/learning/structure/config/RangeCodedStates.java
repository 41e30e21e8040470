/*
 * Parses labels like "0 - 10" into parallel lower and upper bound arrays and answers lookups
 * against them: map scans the ranges for a number, and logDensity uses map to turn a state's
 * probability into a floored log-density. Instances come only from of, which refuses any label set
 * it cannot read in full, so each has at least one state and every range a positive width.
 */
package com.valsafen.learning.structure.config;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The states of a discrete node that stand for numeric ranges, labelled {@code "lower - upper"} in
 * ascending order. A number is mapped onto the state whose range holds it, each range taking its
 * lower end and the last also its upper end; a number outside every range is clamped onto the
 * nearest state. The density in a state's range is its probability spread evenly over the range.
 */
final class RangeCodedStates {

    /**
     * Each side is a signed run of digits and dots with an optional exponent, so "-5 - 5" reads as
     * -5 and 5, and "1.2.3" matches here but fails to parse.
     */
    private static final Pattern RANGE = Pattern.compile(
            "\\s*([-+]?[0-9.]+(?:[eE][-+]?[0-9]+)?)\\s*-\\s*([-+]?[0-9.]+(?:[eE][-+]?[0-9]+)?)\\s*");

    private final List<String> labels;
    private final double[] lower;
    private final double[] upper;

    private RangeCodedStates(List<String> labels, double[] lower, double[] upper) {
        this.labels = labels;
        this.lower = lower;
        this.upper = upper;
    }

    /** Where a number falls: the state, and whether it was clamped from outside every range. */
    static final class Mapping {
        private final int index;
        private final boolean clamped;

        Mapping(int index, boolean clamped) {
            this.index = index;
            this.clamped = clamped;
        }

        /** @return the state index */
        int getIndex() {
            return index;
        }

        /** @return whether the number lay outside every range */
        boolean isClamped() {
            return clamped;
        }
    }

    /**
     * Reads ranges from state labels.
     *
     * @return the ranges, or null when there are no labels or one is not a range with its lower
     *         end below its upper
     */
    static RangeCodedStates of(List<String> labels) {
        double[] lower = new double[labels.size()];
        double[] upper = new double[labels.size()];
        for (int s = 0; s < labels.size(); s++) {
            Matcher m = RANGE.matcher(labels.get(s));
            if (!m.matches()) {
                return null;
            }
            Double lo = parseNumber(m.group(1));
            Double hi = parseNumber(m.group(2));
            // The negated comparison also rejects equal bounds, so "3 - 3" makes the whole label
            // set unreadable rather than giving a zero-width state.
            if (lo == null || hi == null || !(hi > lo)) {
                return null;
            }
            lower[s] = lo;
            upper[s] = hi;
        }
        // An empty list skips the loop, so it is refused here; the copy keeps the state indexes
        // fixed if the caller's list changes.
        return labels.isEmpty() ? null : new RangeCodedStates(new ArrayList<>(labels), lower, upper);
    }

    /** @return the number a cell holds, or null when it holds none */
    static Double parseNumber(String value) {
        if (value == null) {
            return null;
        }
        try {
            double number = Double.parseDouble(value.trim());
            return Double.isNaN(number) ? null : number;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /** @return the state whose range holds the number, or the nearest state, clamped */
    Mapping map(Double number) {
        int last = lower.length - 1;
        int nearest = 0;
        double distance = Double.POSITIVE_INFINITY;
        for (int s = 0; s <= last; s++) {
            // Each range takes its lower end and excludes its upper, except the last, which takes
            // both: with "0 - 10" and "10 - 20", 10 maps to state 1, and so does 20.
            if (number >= lower[s] && (number < upper[s] || s == last && number <= upper[s])) {
                return new Mapping(s, false);
            }
            double away = number < lower[s] ? lower[s] - number : number - upper[s];
            // The strict comparison keeps the first of two equally near states; with those ranges,
            // 25 is 15 from state 0 and 5 from state 1, so it clamps to state 1.
            if (away < distance) {
                distance = away;
                nearest = s;
            }
        }
        return new Mapping(nearest, true);
    }

    /** @return the index of the state with this label, or -1 */
    int indexOfLabel(String label) {
        return labels.indexOf(label);
    }

    /** @return the middle of a state's range */
    double midpoint(int state) {
        return (lower[state] + upper[state]) / 2;
    }

    /**
     * The log-density at a number: the probability of the state holding it over the state's
     * width, floored; the floor term for a number outside every range.
     */
    PiecewiseDensity.Term logDensity(double[] distribution, Double number) {
        Mapping mapping = map(number);
        if (mapping.isClamped()) {
            return PiecewiseDensity.floorTerm();
        }
        int s = mapping.getIndex();
        // With distribution {0.4, 0.6} over "0 - 10" and "10 - 20", 15 gives 0.6 / 10 = 0.06 and a
        // log of about -2.81.
        return PiecewiseDensity.logProbability(distribution[s] / (upper[s] - lower[s]));
    }
}
