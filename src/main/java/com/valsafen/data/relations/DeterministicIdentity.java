/*
 * Holds a sum relation as a child column name and its own copy of the term names. Getters hand out
 * fresh copies and a joined expression, so callers cannot change the stored terms.
 */
package com.valsafen.data.relations;

import java.util.ArrayList;
import java.util.List;

/** A column that is, in every row, the sum of other columns. */
public final class DeterministicIdentity {

    private final String child;
    private final List<String> terms;

    /** The child column and the columns it sums. */
    public DeterministicIdentity(String child, List<String> terms) {
        this.child = child;
        // Copied, so later changes to the caller's list do not alter the relation.
        this.terms = new ArrayList<>(terms);
    }

    /** The calculated column. */
    public String getChild() {
        return child;
    }

    /** The columns it is calculated from. */
    public List<String> getInputs() {
        return new ArrayList<>(terms);
    }

    /** The calculation, such as {@code a + b + c}. */
    public String getExpression() {
        return String.join(" + ", terms);
    }
}
