/*
 * Holds a division relation as three column names. It reports its inputs as numerator then
 * denominator, and its expression as text.
 */
package com.valsafen.data.relations;

import java.util.Arrays;
import java.util.List;

/** A column that is, in every row, one column divided by another. */
public final class RatioRelation {

    private final String child;
    private final String numerator;
    private final String denominator;

    /** The child column, equal to numerator / denominator. */
    public RatioRelation(String child, String numerator, String denominator) {
        this.child = child;
        this.numerator = numerator;
        this.denominator = denominator;
    }

    /** The calculated column. */
    public String getChild() {
        return child;
    }

    /** The columns it is calculated from: numerator, then denominator. */
    public List<String> getInputs() {
        // The result is a fixed-size list. Identities.ratioKey joins it with "/", so this order is
        // what makes the key read numerator/denominator.
        return Arrays.asList(numerator, denominator);
    }

    /** The calculation, {@code numerator / denominator}. */
    public String getExpression() {
        return numerator + " / " + denominator;
    }
}
