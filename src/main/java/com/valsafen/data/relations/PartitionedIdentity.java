/*
 * Holds a case-wise relation as two parallel lists: the i-th partition value selects the i-th term
 * column. The constructor and getters copy both lists, so the stored pairs stay aligned whatever
 * callers do with the lists they pass or receive.
 */
package com.valsafen.data.relations;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A column that, in every row, equals one of several columns, which one being chosen by the
 * value of a partition column.
 */
public final class PartitionedIdentity {

    private final String child;
    private final String partitionColumn;
    private final List<String> values;
    private final List<String> terms;

    /** The child equals terms.get(i) in the rows where the partition column holds values.get(i). */
    public PartitionedIdentity(String child, String partitionColumn, List<String> values, List<String> terms) {
        this.child = child;
        this.partitionColumn = partitionColumn;
        // Values and terms pair by index, so callers pass lists of equal length; nothing here
        // checks it.
        this.values = new ArrayList<>(values);
        this.terms = new ArrayList<>(terms);
    }

    /** The calculated column. */
    public String getChild() {
        return child;
    }

    /** The column whose value chooses the term. */
    public String getPartitionColumn() {
        return partitionColumn;
    }

    /** The column the child equals for each partition value, in the order of the values. */
    public List<String> getTerms() {
        return new ArrayList<>(terms);
    }

    /** The partition values, in order of first appearance. */
    public List<String> getValues() {
        return new ArrayList<>(values);
    }

    /** The columns it is calculated from: the partition column, then each term once. */
    public List<String> getInputs() {
        // The LinkedHashSet keeps the partition column first and drops repeats. Partition p with
        // terms [a, b, a] gives [p, a, b], and a term equal to p appears only once.
        Set<String> inputs = new LinkedHashSet<>();
        inputs.add(partitionColumn);
        inputs.addAll(terms);
        return new ArrayList<>(inputs);
    }
}
