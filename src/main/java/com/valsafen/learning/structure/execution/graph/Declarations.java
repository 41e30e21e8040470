/*
 * Turns a data source's declared relations (sums, ratios and partition copies) into per-column
 * input lists, and from those into link constraints for a discovery search. Declared gathers the
 * relations and inputsByColumn flattens them. pairs turns each column and input into a required
 * link one way and a forbidden one the other, and calculatedFrom keeps only what a table's headers
 * hold. declarerOf and takesDeclaration tell which nodes read a source's declaration.
 */
package com.valsafen.learning.structure.execution.graph;

import com.valsafen.data.prepare.Preparation;
import com.valsafen.data.relations.DeterministicIdentity;
import com.valsafen.data.relations.PartitionedIdentity;
import com.valsafen.data.relations.RatioRelation;
import com.valsafen.learning.structure.execution.graph.node.DataSourceNode;
import com.valsafen.learning.structure.execution.graph.node.GraphNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The calculated columns a data source declares: each one is caused by its inputs, so a
 * discovery that takes the declaration holds it out of the search and links it to them after.
 */
public final class Declarations {

    private Declarations() {
    }

    /** What one data source declares: its relations and the columns of its table. */
    public static final class Declared {
        private final List<DeterministicIdentity> identities;
        private final List<PartitionedIdentity> partitioned;
        private final List<RatioRelation> ratios;

        /** The relations found in a table with these columns. */
        public Declared(List<DeterministicIdentity> identities, List<PartitionedIdentity> partitioned,
                        List<RatioRelation> ratios, List<String> columns) {
            this.identities = identities;
            this.partitioned = partitioned;
            this.ratios = ratios;
        }

        /** The declaration a preparation's result holds. */
        public static Declared of(Preparation.Result r) {
            return new Declared(r.getIdentities(), r.getPartitionedIdentities(), r.getRatioIdentities(),
                    r.getTable().headers());
        }

        /** Columns that are sums of others. */
        public List<DeterministicIdentity> getIdentities() {
            return identities;
        }

        /** Columns that copy the column a partition value chooses. */
        public List<PartitionedIdentity> getPartitioned() {
            return partitioned;
        }

        /** Columns that are one column divided by another. */
        public List<RatioRelation> getRatios() {
            return ratios;
        }

        /** Each calculated column with all its inputs, in declaration order. */
        Map<String, List<String>> inputsByColumn() {
            Map<String, List<String>> out = new LinkedHashMap<>();
            // Later kinds overwrite earlier ones: a column declared both as a sum and as a
            // partition copy keeps the partition inputs, while the LinkedHashMap keeps it at the
            // place of its first insertion.
            identities.forEach(i -> out.put(i.getChild(), i.getInputs()));
            ratios.forEach(r -> out.put(r.getChild(), r.getInputs()));
            partitioned.forEach(p -> out.put(p.getChild(), p.getInputs()));
            return out;
        }
    }

    /** The links a declaration implies. */
    public static final class Pairs {
        /**
         * Both lists grow in step, one reversed pair per declared link, so entry i of one is entry
         * i of the other turned round.
         */
        private final List<String[]> directed = new ArrayList<>();
        private final List<String[]> forbiddenDirected = new ArrayList<>();

        /** Each input into its calculated column, {input, column}. */
        public List<String[]> getDirected() {
            return directed;
        }

        /** Each calculated column back into an input, {column, input}: these can never hold. */
        public List<String[]> getForbiddenDirected() {
            return forbiddenDirected;
        }
    }

    /** The data source a node's {@code dataSource} option names, or null when it names none. */
    public static DataSourceNode declarerOf(GraphExecutionContext ctx, String label) {
        // An empty or null label gives null without a lookup; a label naming a node that is not a
        // data source also gives null.
        GraphNode node = label == null || label.isEmpty() ? null : ctx.getNode(label);
        return node instanceof DataSourceNode ? (DataSourceNode) node : null;
    }

    /**
     * Whether a node takes its data source's declaration: it leaves the calculated columns out of
     * the search ({@code leaveOutCalculated}, read as the node reads it: from the options'
     * parameters block when there is one, else from the options).
     */
    public static boolean takesDeclaration(GraphNode node) {
        JSONObject options = node.getOptionsJson();
        JSONObject parameters = options.optJSONObject("parameters");
        // When a parameters block exists, the flag at the top level is ignored, even if the block
        // lacks it.
        return (parameters == null ? options : parameters).optBoolean("leaveOutCalculated", false);
    }

    /** The links declared among the given columns; null columns means every column. */
    public static Pairs pairs(Declared declared, Collection<String> columns) {
        Pairs out = new Pairs();
        for (Map.Entry<String, List<String>> e : declared.inputsByColumn().entrySet()) {
            // With a column set, a link is dropped when either end is outside it: for a sum C of A
            // and B with columns {A, C}, only A to C is required and only C to A forbidden.
            if (columns != null && !columns.contains(e.getKey())) continue;
            for (String input : e.getValue()) {
                if (columns != null && !columns.contains(input)) continue;
                // Required links point from input to calculated column, the direction the
                // declaration asserts.
                out.directed.add(new String[]{input, e.getKey()});
                out.forbiddenDirected.add(new String[]{e.getKey(), input});
            }
        }
        return out;
    }

    /**
     * Each calculated column among the headers with its inputs among them. A column none of
     * whose inputs is there stays a column like any other.
     */
    public static Map<String, List<String>> calculatedFrom(Declared declared, List<String> headers) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : declared.inputsByColumn().entrySet()) {
            // Unlike pairs, this keeps a column whose inputs are only partly present, with just
            // those inputs: C = A + B over headers A and C maps C to [A].
            if (!headers.contains(e.getKey())) continue;
            List<String> inputs = new ArrayList<>();
            for (String input : e.getValue()) if (headers.contains(input)) inputs.add(input);
            if (!inputs.isEmpty()) out.put(e.getKey(), inputs);
        }
        return out;
    }
}
