/*
 * Turns probabilities and densities into log terms with a lower bound, so a zero or vanishing
 * value gives a finite log instead of negative infinity, and tags each bounded term so callers can
 * count or report them.
 */
package com.valsafen.learning.structure.config;

/**
 * Log terms of a row's likelihood, floored: a probability or density below {@value #FLOOR} counts
 * as the floor, and the term is marked floored so callers can tell it from a real value.
 */
final class PiecewiseDensity {

    /** The smallest probability or density a term takes at its own value. */
    static final double FLOOR = 1e-12;

    private PiecewiseDensity() {
    }

    /** A log term, and whether it was floored. */
    static final class Term {
        private final double value;
        private final boolean floored;

        Term(double value, boolean floored) {
            this.value = value;
            this.floored = floored;
        }

        /** @return the log value; the log of the floor when floored */
        double getValue() {
            return value;
        }

        /** @return whether the term fell to the floor */
        boolean isFloored() {
            return floored;
        }
    }

    /** @return the floor term, log of {@value #FLOOR} */
    static Term floorTerm() {
        return new Term(Math.log(FLOOR), true);
    }

    /** @return the log of a probability, or the floor term when it is below the floor or NaN */
    static Term logProbability(double probability) {
        // A NaN fails the comparison, as do zero and negatives, so each takes the floor term;
        // 1e-13 also floors to about -27.63, while 0.5 gives about -0.693.
        return probability >= FLOOR ? new Term(Math.log(probability), false) : floorTerm();
    }
}
