/*
 * Scores one node of a network against rows of data by computing log P(child | parents) in closed
 * form, either from the node's probability table, from a multinomial logit over its parents, or
 * from the density of a named distribution whose parameters are expressions in the parents. `of`
 * checks the parents, `build` picks one of three subclasses, and one sample row is evaluated up
 * front. Callers then score each row with `logTerm`, `logValue` or `distribution`. Every path
 * reads parent values from the row through `columns`. When a parent's numeric value has to be
 * mapped onto its states, its id is added to the caller's `mappedParents` or `clampedParents` set.
 * The expression-based forms share one `Bindings` per node, whose variables are overwritten on
 * every row before any expression is evaluated.
 */
package com.valsafen.learning.structure.config;

import cern.jet.stat.Probability;

import com.valsafen.api.model.Network;
import com.valsafen.api.model.Node;
import com.valsafen.api.model.State;
import com.valsafen.learning.structure.exception.StructureLearningException;
import com.singularsys.jep.Variable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import uk.co.agena.minerva.model.corebn.CoreBN;
import uk.co.agena.minerva.model.corebn.CoreBNNode;
import uk.co.agena.minerva.model.corebn.CoreBNNodeList;
import uk.co.agena.minerva.model.extendedbn.ExtendedNode;
import uk.co.agena.minerva.model.extendedbn.ExtendedNodeFunction;
import uk.co.agena.minerva.util.nptgenerator.ExpressionParser;

/**
 * The conditional distribution P(child | parents) in closed form, read from a
 * {@link Network}.
 *
 * Three representations are used:
 *
 * discrete child, discrete parents
 *     the node's own NPT, one column per configuration of the parents.
 *
 * discrete child, continuous parents
 *     a multinomial logit: the linear predictors are evaluated from the
 *     node's expressions and applied as a softmax. Smooth in the parents.
 *
 * simulated child
 *     the parameterising expression is evaluated with the parent values
 *     substituted, and the named distribution's density is taken at the
 *     child's value.
 *
 * Anything this cannot read - a continuous child that is not simulated, an
 * unsupported distribution, a parent that is not in the network or the data -
 * reports null.
 */
abstract class ClosedFormConditional {

    /** A point evaluated this close, relative, to a point mass is a point mass. */
    private static final double POINT_TOLERANCE = 1e-6;

    /**
     * The child whose conditional distribution is scored.
     */
    final Node node;
    /**
     * Index in each row of the child's own value.
     */
    final int column;
    /**
     * Node id to row index, for the child and every parent.
     */
    final Map<String, Integer> columns;
    /**
     * Nodes, by id, whose numeric values can be mapped onto their states and whose probabilities
     * can be scored as a density over ranges.
     */
    final Map<String, RangeCodedStates> ranges;

    private ClosedFormConditional(final Node node, final Map<String, Integer> columns, final Map<String, RangeCodedStates> ranges) {
        this.node = node;
        // Unboxing means the child's id must be a key of `columns`. Otherwise a
        // NullPointerException is thrown, which `of` turns into null.
        this.column = columns.get(node.getId());
        this.columns = columns;
        this.ranges = ranges;
    }

    /** Log P(child = x | parents), and whether it is floored. */
    abstract PiecewiseDensity.Term logTerm(List<String> row, Set<String> mappedParents, Set<String> clampedParents) throws Exception;

    /**
     * A short label for the representation: "table", the distinct distribution names joined by
     * "/", or "MultinomialLogit".
     */
    abstract String form();

    /** Whether this conditional is smooth in its parents. */
    boolean smoothInParents() {
        // The default is false. Only `ContinuousExpression` and `Logit` override it.
        return false;
    }

    /** The conditional P(child | parents) under the parents of the given row, or null if not available. */
    double[] distribution(final List<String> row, final Set<String> mappedParents, final Set<String> clampedParents) throws Exception {
        // The default is null. `DiscreteTable` and `Logit` return a normalised vector indexed like
        // the child's states.
        return null;
    }

    /** The loglikelihood contribution of this row, -infinity where the term is floored. */
    double logValue(final List<String> row, final Set<String> mappedParents, final Set<String> clampedParents) throws Exception {
        // A floored term is reported as -infinity rather than as the floor's value, so a row below
        // the floor cannot look merely unlikely.
        PiecewiseDensity.Term term = this.logTerm(row, mappedParents, clampedParents);
        return term.isFloored() ? Double.NEGATIVE_INFINITY : term.getValue();
    }

    /**
     * A discrete child's log-probability of the value in this row. A
     * range-coded child is scored through its density via {@link #logTerm}.
     */
    double discreteLogValue(final double[] distribution, final List<String> stateLabels,
            final List<String> row, final Set<String> mappedParents, final Set<String> clampedParents) throws Exception {
        // A range-coded child's value may be a number inside a range, which a per-state
        // probability alone cannot score, so it goes through the density path.
        if (ranges.containsKey(node.getId())) {
            PiecewiseDensity.Term term = this.logTerm(row, mappedParents, clampedParents);
            return term.isFloored() ? Double.NEGATIVE_INFINITY : term.getValue();
        }
        // Exact label match. A value that is not one of the labels gives -1 and so -infinity, as
        // do a null distribution and a zero probability.
        int state = stateLabels.indexOf(row.get(column));
        return distribution != null && state >= 0 && distribution[state] > 0 ? Math.log(distribution[state]) : Double.NEGATIVE_INFINITY;
    }

    /**
     * The closed form for this node, or null if there is none or it cannot be
     * evaluated on the sample row.
     */
    static ClosedFormConditional of(final Node node, final Network network,
            final Map<String, Integer> columns, final Map<String, RangeCodedStates> ranges,
            final List<String> sampleRow) {
        // Any exception from the checks, the build or the sample evaluation gives null, meaning
        // the node has no usable closed form.
        try {
            // Every parent must be in the data and in the network being read.
            for (Node parent : node.getParents()) {
                // A parent from another network, or one with no data column, rules the node out
                // before anything is built.
                if (!Objects.equals(parent.getNetwork(), network) || !columns.containsKey(parent.getId())) {
                    return null;
                }
            }
            // May itself return null when the node's type or expressions are not supported.
            ClosedFormConditional conditional = build(node, network, columns, ranges);
            // Evaluate one row now, so a failure surfaces here.
            if (conditional != null && sampleRow != null) {
                // Throwaway sets, so the mapped and clamped parents recorded for the sample row do
                // not reach the caller. The result is ignored; only a thrown exception matters
                // here.
                conditional.logTerm(sampleRow, new HashSet<>(), new HashSet<>());
            }
            return conditional;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Order of the checks matters. Simulated continuous children come first, other non-discrete
     * children are rejected, and discrete children split on their parents. For example, a labelled
     * child with one ContinuousInterval parent reaches `Logit`.
     */
    private static ClosedFormConditional build(final Node node, final Network network,
            final Map<String, Integer> columns, final Map<String, RangeCodedStates> ranges) throws Exception {
        // `allMatch` is true for an empty stream, so a discrete root node is read as a table.
        boolean discreteParents = node.getParents().stream().allMatch(ClosedFormConditional::isDiscrete);

        // Continuous node. Only simulated (expression) ones have a closed form.
        if (node.getType() == Node.Type.ContinuousInterval && node.isSimulated()) {
            return ContinuousExpression.build(node, columns, ranges);
        }

        // Rejects IntegerInterval children and simulated children that are not ContinuousInterval.
        if (!isDiscrete(node)) {
            return null;
        }
        if (discreteParents) {
            return DiscreteTable.build(node, network, columns, ranges);
        }

        // Discrete child, continuous parents.
        return Logit.build(node, columns, ranges);
    }

    /** Its NPT is read as a table rather than evaluated as an expression. */
    static boolean isDiscrete(final Node node) {
        // An IntegerInterval node counts as not discrete even though it has states, so it is bound
        // as a number and never by state label.
        return node.getType() != Node.Type.ContinuousInterval
                && node.getType() != Node.Type.IntegerInterval
                && !node.isSimulated();
    }

    /**
     * Labels in the node's state order. This order is the index order used by NPT rows,
     * mixed-radix column indices and partition indices.
     */
    static List<String> labels(final Node node) {
        List<String> labels = new ArrayList<>();
        for (State state : node.getStates()) {
            labels.add(state.getLabel());
        }
        return labels;
    }

    /**
     * The state of a discrete parent in this row. A numeric value of a
     * range-coded parent is mapped onto its states, and the parent is recorded
     * as mapped or clamped.
     */
    int parentState(final Node parent, final List<String> parentLabels, final List<String> row,
            final Set<String> mappedParents, final Set<String> clampedParents) throws StructureLearningException {
        // The parent's column exists because `of` checked it before building.
        String value = row.get(columns.get(parent.getId()));
        // An exact label match wins, so a value that is literally a state label is never
        // reinterpreted as a number.
        int state = parentLabels.indexOf(value);
        if (state >= 0) {
            return state;
        }
        // Fallback for numeric data on a range-coded parent.
        RangeCodedStates range = ranges.get(parent.getId());
        Double number = RangeCodedStates.parseNumber(value);
        if (range != null && number != null) {
            RangeCodedStates.Mapping mapping = range.map(number);
            (mapping.isClamped() ? clampedParents : mappedParents).add(parent.getId());
            return mapping.getIndex();
        }
        // Neither a label nor a mappable number. During `of` this makes the whole node
        // unavailable; on later rows it propagates to the caller.
        throw new StructureLearningException("value '" + value + "' of '" + parent.getId()
                + "' is not one of its states");
    }

    // ------------------------------------------------------------------
    // the child
    // ------------------------------------------------------------------

    /**
     * A discrete child's log-probability of the value it took: the density
     * within its range if the child is range-coded, the probability of its
     * state otherwise.
     */
    PiecewiseDensity.Term discreteTerm(final double[] distribution, final List<String> stateLabels, final String value) {
        // A range-coded child is scored on the density scale rather than by the probability of a
        // state.
        RangeCodedStates range = ranges.get(node.getId());
        if (range != null) {
            // A number is used directly. A state label is replaced by the midpoint of its range,
            // so both kinds of value are scored by the same density.
            Double number = RangeCodedStates.parseNumber(value);
            if (number == null) {
                int state = range.indexOfLabel(value);
                number = state >= 0 ? range.midpoint(state) : null;
            }
            // An unknown label, or one whose range has no midpoint, is floored.
            return number == null ? PiecewiseDensity.floorTerm() : range.logDensity(distribution, number);
        }
        int state = stateLabels.indexOf(value);
        // An unknown label is passed as probability 0. Indexing the distribution with -1 would
        // throw.
        return PiecewiseDensity.logProbability(state < 0 ? 0 : distribution[state]);
    }

    /** Floor a log-density that falls below log(1e-12). */
    static PiecewiseDensity.Term densityTerm(final double logDensity) {
        // The floor is compared in log space, so no exponentiation of very negative log-densities
        // is needed.
        double floor = Math.log(PiecewiseDensity.FLOOR);
        // A value exactly at the floor still counts as unfloored.
        if (logDensity >= floor) {
            return new PiecewiseDensity.Term(logDensity, false);
        }
        return PiecewiseDensity.floorTerm();
    }

    /** A point mass: log 1 at the point, floored elsewhere. */
    static PiecewiseDensity.Term pointTerm(final double point, final double value) {
        // The tolerance is relative for |point| above 1 and absolute below it. For example, point
        // 1000 allows 1000 ± 0.001, and point 0.5 allows 0.5 ± 1e-6.
        if (Math.abs(value - point) <= POINT_TOLERANCE * Math.max(1, Math.abs(point))) {
            // log 1, so a value matching the point adds nothing to the loglikelihood.
            return new PiecewiseDensity.Term(0, false);
        }
        return PiecewiseDensity.floorTerm();
    }

    // ------------------------------------------------------------------
    // discrete child, discrete parents: the node's own NPT
    // ------------------------------------------------------------------

    static final class DiscreteTable extends ClosedFormConditional {
        /**
         * Child labels in the order of the NPT rows.
         */
        private final List<String> stateLabels;

        /** float[childState][parent configuration]. */
        private final float[][] npt;

        /**
         * Parents in the core model's order, which fixes the NPT column layout. This order can
         * differ from `node.getParents()`.
         */
        private final Node[] parents;
        private final List<List<String>> parentLabels = new ArrayList<>();
        /**
         * The radices used for the mixed-radix column index in `distribution`.
         */
        private final int[] parentStateCounts;

        private DiscreteTable(final Node node, final Map<String, Integer> columns,
                final Map<String, RangeCodedStates> ranges,
                final List<String> stateLabels, final float[][] npt, final Node[] parents) {
            super(node, columns, ranges);
            this.stateLabels = stateLabels;
            this.npt = npt;
            this.parents = parents;
            this.parentStateCounts = new int[parents.length];
            // Caches each parent's labels once, so scoring a row does not rebuild them.
            for (int i = 0; i < parents.length; i++) {
                List<String> labels = labels(parents[i]);
                this.parentLabels.add(labels);
                this.parentStateCounts[i] = labels.size();
            }
        }

        static DiscreteTable build(final Node node, final Network network,
                final Map<String, Integer> columns, final Map<String, RangeCodedStates> ranges) throws Exception {
            // The underlying model node that holds the table and any function defining it.
            ExtendedNode en = node.getLogicNode();
            // A nonzero function mode means the table is generated from a function. It is
            // regenerated so the table read below matches that function.
            if (en.getFunctionMode() != 0) {
                // Regenerate the table from the node's function before reading it.
                network.getLogicNetwork().regenerateNPT(en);
            }

            // The NPT columns follow the parent order of the underlying core model.
            CoreBN connBn = network.getLogicNetwork().getConnBN();
            // The core node is found by alternative id, which is expected to equal the node's id.
            CoreBNNode coreNode = connBn.getNodeWithAltId(node.getId());
            CoreBNNodeList coreParents = coreNode.getParentNodes();
            Node[] parents = new Node[coreParents.size()];
            // Held in a long so that a product of many state counts is not cut short by int
            // overflow before the check below. For example, parents with 2, 3 and 4 states give 24
            // columns.
            long modelCells = 1;
            for (int i = 0; i < parents.length; i++) {
                parents[i] = network.getNode(coreParents.get(i).getAltId());
                // A core parent with no counterpart in the network makes the table unreadable.
                if (parents[i] == null) {
                    return null;
                }
                modelCells *= parents[i].getStates().size();
            }
            // A parent count that differs from the node's own parent list means the two models
            // disagree, and the node is skipped.
            if (parents.length != node.getParents().size()) {
                return null;
            }

            float[][] npt = en.getNPT();
            List<String> stateLabels = labels(node);
            // The table must have one row per state and one column per
            // configuration of the parents.
            if (npt.length != stateLabels.size() || npt.length == 0
                    || npt[0].length != modelCells) {
                return null;
            }
            // Only a table whose shape matches states × configurations is kept.
            return new DiscreteTable(node, columns, ranges, stateLabels, npt, parents);
        }

        @Override
        PiecewiseDensity.Term logTerm(final List<String> row, final Set<String> mappedParents, final Set<String> clampedParents) throws Exception {
            // Null means the selected column sums to zero or less.
            double[] distribution = this.distribution(row, mappedParents, clampedParents);
            if (distribution == null) {
                return PiecewiseDensity.floorTerm();
            }
            // The child's value goes through the density for a range-coded child, or through the
            // state's probability otherwise.
            return this.discreteTerm(distribution, stateLabels, row.get(column));
        }

        @Override
        double[] distribution(final List<String> row, final Set<String> mappedParents, final Set<String> clampedParents) throws Exception {
            // Mixed-radix index with the first parent slowest. For example, parents with 2 and 3
            // states, in states 1 and 2, give (0·2+1)·3+2 = 5.
            int index = 0;
            for (int i = 0; i < parents.length; i++) {
                index = index * parentStateCounts[i]
                        + parentState(parents[i], parentLabels.get(i), row, mappedParents, clampedParents);
            }
            double[] distribution = new double[npt.length];
            double total = 0;
            for (int state = 0; state < npt.length; state++) {
                // The float cell is widened to double.
                double p = npt[state][index];
                // Negative and NaN cells count as zero, so they cannot make the total or any
                // probability negative.
                distribution[state] = p > 0 && !Double.isNaN(p) ? p : 0;
                total += distribution[state];
            }
            // An all-zero column gives null. `logTerm` floors it and `discreteLogValue` turns it
            // into -infinity.
            if (total <= 0) {
                return null;
            }
            // Renormalises the column, so tables that do not sum exactly to 1 still give a
            // distribution. For example, [0.2, 0.2] becomes [0.5, 0.5].
            for (int state = 0; state < distribution.length; state++) {
                distribution[state] /= total;
            }
            return distribution;
        }

        @Override
        double logValue(final List<String> row, final Set<String> mappedParents, final Set<String> clampedParents) throws Exception {
            // Scores through `discreteLogValue`, so an impossible state gives -infinity instead of
            // a floored term. For a range-coded child the distribution is computed here but scored
            // again through `logTerm`.
            return this.discreteLogValue(this.distribution(row, mappedParents, clampedParents), stateLabels, row, mappedParents, clampedParents);
        }

        @Override
        String form() {
            // Used as the label for this representation.
            return "table";
        }
    }

    // ------------------------------------------------------------------
    // expressions
    // ------------------------------------------------------------------

    /** Variables and parse tree shared by the distributions of one node. */
    static final class Bindings {
        /**
         * One parser per node. All its parameter expressions share it and read whatever values
         * were last bound.
         */
        final ExpressionParser parser = new ExpressionParser();
        /**
         * Parent to parser variable, in parent order, so binding visits parents in a fixed order.
         */
        final Map<Node, Variable> variables = new LinkedHashMap<>();
        /** No entry for a continuous or simulated parent, whose value is read directly. */
        final Map<Node, List<String>> discreteLabels = new LinkedHashMap<>();

        /**
         * Registers each parent as a variable named by its id, so expressions must refer to
         * parents by their ids.
         */
        Bindings(final Node node) throws Exception {
            for (Node parent : node.getParents()) {
                // The variable handle is kept so it can be set once per row in `bind`.
                variables.put(parent, parser.addVariable(parent.getId()));
                // Only discrete parents are bound by label, so only they get a label list.
                if (isDiscrete(parent)) {
                    discreteLabels.put(parent, labels(parent));
                }
            }
            // The node's own expression variables, with their values.
            for (Object variable : node.getLogicNode().getExpressionVariables().getVariables()) {
                // The node's own expression variables are added with their stored values, which
                // stay fixed across rows.
                uk.co.agena.minerva.util.model.Variable v = (uk.co.agena.minerva.util.model.Variable) variable;
                // These are never rebound per row.
                parser.addVariable(v.getName(), v.getValue());
            }
        }

        /**
         * Each expression is turned into text with `String.valueOf` and parsed once here, so
         * per-row work is evaluation only.
         */
        com.singularsys.jep.parser.Node[] parse(final List<?> expressions) throws Exception {
            com.singularsys.jep.parser.Node[] parsed = new com.singularsys.jep.parser.Node[expressions.size()];
            for (int i = 0; i < parsed.length; i++) {
                parsed[i] = parser.parse(String.valueOf(expressions.get(i)));
            }
            return parsed;
        }

        /** Bind every parent to the value it takes in this row. */
        void bind(final ClosedFormConditional conditional, final List<String> row, final Set<String> mappedParents, final Set<String> clampedParents) throws Exception {
            // Every parent is rebound on each call, so no value from an earlier row survives into
            // the next evaluation.
            for (Map.Entry<Node, Variable> entry : variables.entrySet()) {
                Node parent = entry.getKey();
                // A null list marks a continuous or simulated parent, whose value is read as a
                // number.
                List<String> labels = discreteLabels.get(parent);
                if (labels != null) {
                    // A discrete parent is bound to its state label.
                    entry.getValue().setValue(labels.get(conditional.parentState(parent, labels, row, mappedParents, clampedParents)));
                } else {
                    // Numbers are taken as they are. There is no range mapping for these parents.
                    String value = row.get(conditional.columns.get(parent.getId()));
                    Double number = RangeCodedStates.parseNumber(value);
                    if (number == null) {
                        // A non-numeric value for a numeric parent aborts scoring of the row.
                        throw new StructureLearningException("value '" + value
                                + "' of '" + parent.getId() + "' is not a number");
                    }
                    // The value is set on the shared variable and read by the next `evaluate`
                    // call.
                    entry.getValue().setValue(number);
                }
            }
        }

        /**
         * Evaluates against the values from the last `bind`, so `bind` must be called for the row
         * first.
         */
        double evaluate(final com.singularsys.jep.parser.Node expression) throws Exception {
            Object result = parser.evaluate(expression);
            // A result that is not a Number, including null, is refused rather than coerced.
            if (!(result instanceof Number)) {
                throw new StructureLearningException("expression did not evaluate to a number");
            }
            return ((Number) result).doubleValue();
        }
    }

    /**
     * The parents that a partitioned expression selects between, in the order
     * the partition nodes are stored, or null if one of them is not a
     * discrete parent of the node.
     */
    static Node[] partitionParents(final Node node) {
        // The partition nodes are held on the underlying model node.
        ExtendedNode en = node.getLogicNode();
        // Any mode other than 2 means a single unpartitioned function. The empty array makes
        // callers use entry 0.
        if (en.getFunctionMode() != 2) {
            return new Node[0];
        }
        // One entry per partitioning node, in stored order, which sets the order of
        // `partitionIndex`.
        List<?> partitionNodes = en.getPartitionedExpressionModelNodes();
        Node[] parents = new Node[partitionNodes.size()];
        for (int i = 0; i < parents.length; i++) {
            // Matches a parent by connected id or by identity of its model node. If several
            // parents match, the last one wins.
            String id = ((ExtendedNode) partitionNodes.get(i)).getConnNodeId();
            Node parent = null;
            for (Node candidate : node.getParents()) {
                if (candidate.getId().equals(id) || candidate.getLogicNode() == partitionNodes.get(i)) {
                    parent = candidate;
                }
            }
            // A partition node that is missing, or is not a discrete parent, makes the node's
            // expressions unusable.
            if (parent == null || !isDiscrete(parent)) {
                return null;
            }
            parents[i] = parent;
        }
        return parents;
    }

    /**
     * Mode 1 gives one function, mode 2 gives one per partition, and any other mode, or a missing
     * current function, gives null.
     */
    static List<ExtendedNodeFunction> functions(final Node node) {
        ExtendedNode en = node.getLogicNode();
        if (en.getFunctionMode() == 1) {
            ExtendedNodeFunction function = en.getCurrentNodeFunction();
            return function == null ? null : Collections.singletonList(function);
        }
        if (en.getFunctionMode() == 2) {
            // A copy, so later changes to the model's list do not reach the caller.
            return new ArrayList<>(en.getCurrentPartitionedModelNodeFunctions());
        }
        return null;
    }

    /** The partition a row falls in: a row over the state product, first parent slowest. */
    int partitionIndex(final Node[] partitionParents, final List<String> row, final Set<String> mappedParents, final Set<String> clampedParents) throws StructureLearningException {
        // Example: partition parents with 3 and 2 states, in states 2 and 1, give 2·2+1 = 5. The
        // result indexes the per-partition arrays, which `functions` must have filled one entry
        // per partition.
        int partition = 0;
        for (Node parent : partitionParents) {
            // Labels are rebuilt on every call.
            List<String> labels = labels(parent);
            partition = partition * labels.size()
                    + this.parentState(parent, labels, row, mappedParents, clampedParents);
        }
        return partition;
    }

    /**
     * Strips all whitespace and lowercases, so "Multinomial Logit" becomes "multinomiallogit". A
     * null name becomes the empty string, which matches no distribution.
     */
    static String normalisedName(final String name) {
        return name == null ? "" : name.replaceAll("\\s", "").toLowerCase();
    }

    /**
     * A simulated continuous child whose expression, per partition, is a
     * named distribution with a closed-form density.
     */
    static final class ContinuousExpression extends ClosedFormConditional {

        /** Distributions with a closed-form density. */
        private static final Set<String> SUPPORTED = new HashSet<>(Arrays.asList(
                "normal", "tnormal", "uniform", "triangle", "lognormal", "gamma", "exponential", "beta",
                "arithmetic"));

        /** Distributions that are a density wherever it is evaluated, hence smooth in the parents. */
        private static final Set<String> SMOOTH = new HashSet<>(Arrays.asList(
                "normal", "tnormal", "lognormal", "gamma", "exponential"));

        /**
         * Shared parser and variables, rebound on every row.
         */
        private final Bindings bindings;
        /**
         * Empty when the node has a single function.
         */
        private final Node[] partitionParents;
        /**
         * Normalised distribution name per partition.
         */
        private final String[] distributions;
        /**
         * Parsed parameter expressions per partition, in the order the function lists them.
         */
        private final com.singularsys.jep.parser.Node[][] parameters;

        private ContinuousExpression(final Node node, final Map<String, Integer> columns,
                final Map<String, RangeCodedStates> ranges,
                final Bindings bindings, final Node[] partitionParents, final String[] distributions,
                final com.singularsys.jep.parser.Node[][] parameters) {
            super(node, columns, ranges);
            this.bindings = bindings;
            this.partitionParents = partitionParents;
            this.distributions = distributions;
            this.parameters = parameters;
        }

        /**
         * Reads the functions of a simulated continuous node and parses their parameter
         * expressions.
         */
        static ContinuousExpression build(final Node node, final Map<String, Integer> columns,
                final Map<String, RangeCodedStates> ranges) throws Exception {
            List<ExtendedNodeFunction> functions = functions(node);
            Node[] partitionParents = partitionParents(node);
            // No functions, or an unusable partition parent, means there is no closed form.
            if (functions == null || functions.isEmpty() || partitionParents == null) {
                return null;
            }

            Bindings bindings = new Bindings(node);
            String[] distributions = new String[functions.size()];
            com.singularsys.jep.parser.Node[][] parameters = new com.singularsys.jep.parser.Node[functions.size()][];
            for (int i = 0; i < functions.size(); i++) {
                // Names are normalised before lookup so spacing and case do not matter.
                distributions[i] = normalisedName(functions.get(i).getName());
                // One unsupported distribution in any partition rejects the whole node.
                if (!SUPPORTED.contains(distributions[i])) {
                    return null;
                }
                // Parse the parameter expressions once; they are evaluated per row.
                parameters[i] = bindings.parse(functions.get(i).getParameters());
            }
            // Every partition now has a supported distribution and its parsed parameters.
            return new ContinuousExpression(node, columns, ranges, bindings, partitionParents, distributions, parameters);
        }

        @Override
        PiecewiseDensity.Term logTerm(final List<String> row, final Set<String> mappedParents, final Set<String> clampedParents) throws Exception {
            // The child's value must be numeric; there is no label fallback as for a discrete
            // child.
            String raw = row.get(column);
            Double value = RangeCodedStates.parseNumber(raw);
            if (value == null) {
                throw new StructureLearningException("value '" + raw + "' of continuous node '"
                        + node.getId() + "' is not a number");
            }
            // Picks the partition's distribution from the discrete partition parents' states.
            int distribution = partitionParents.length == 0 ? 0
                    : partitionIndex(partitionParents, row, mappedParents, clampedParents);

            // Binding must come before evaluation. It can also throw when a numeric parent is not
            // a number.
            bindings.bind(this, row, mappedParents, clampedParents);
            // The parameter expressions of the partition this row falls in.
            com.singularsys.jep.parser.Node[] expressions = parameters[distribution];
            double[] p = new double[expressions.length];
            for (int i = 0; i < p.length; i++) {
                p[i] = bindings.evaluate(expressions[i]);
            }
            // Floored, with degenerate parameters treated as point masses or rejected, as
            // `logDensity` decides.
            return logDensity(distributions[distribution], p, value);
        }

        @Override
        String form() {
            // Distinct names in first-appearance order. For example, normal, normal, gamma gives
            // "normal/gamma".
            return String.join("/", new LinkedHashSet<>(Arrays.asList(distributions)));
        }

        @Override
        double logValue(final List<String> row, final Set<String> mappedParents, final Set<String> clampedParents) throws Exception {
            // Repeats the evaluation in `logTerm`, but prefers the unfloored density where one
            // exists.
            String raw = row.get(column);
            Double value = RangeCodedStates.parseNumber(raw);
            if (value == null) {
                throw new StructureLearningException("value '" + raw + "' of continuous node '"
                        + node.getId() + "' is not a number");
            }
            int distribution = partitionParents.length == 0 ? 0
                    : partitionIndex(partitionParents, row, mappedParents, clampedParents);

            bindings.bind(this, row, mappedParents, clampedParents);
            com.singularsys.jep.parser.Node[] expressions = parameters[distribution];
            double[] p = new double[expressions.length];
            for (int i = 0; i < p.length; i++) {
                p[i] = bindings.evaluate(expressions[i]);
            }
            // NaN for uniform, triangle, beta and arithmetic, and for degenerate parameters. Those
            // cases fall through to the floored path, where, for example, a normal with variance 0
            // becomes a point mass scoring 0 or -infinity.
            double direct = rawLogDensity(distributions[distribution], p, value);
            if (!Double.isNaN(direct)) {
                return direct;
            }
            PiecewiseDensity.Term term = logDensity(distributions[distribution], p, value);
            // Floored terms become -infinity, matching the base `logValue`.
            return term.isFloored() ? Double.NEGATIVE_INFINITY : term.getValue();
        }

        /**
         * The parameters of the distribution that applies in this row, if it is
         * a (truncated) normal: the mean, the variance, and the truncation
         * interval, which is ±infinity when there is none.
         *
         * @return [mean, variance, lower, upper], or null if this row does not
         *         have a valid (truncated) normal distribution behind it
         */
        double[] normalParameters(final List<String> row, final Set<String> mappedParents, final Set<String> clampedParents) throws Exception {
            // The partition is chosen as in `logTerm`, before any check of the form.
            int distribution = partitionParents.length == 0 ? 0
                    : partitionIndex(partitionParents, row, mappedParents, clampedParents);
            String form = distributions[distribution];
            // Any other distribution in this partition has no normal parameters.
            if (!"normal".equals(form) && !"tnormal".equals(form)) {
                return null;
            }
            // Parents are bound only once the form is known to be normal.
            bindings.bind(this, row, mappedParents, clampedParents);
            com.singularsys.jep.parser.Node[] expressions = parameters[distribution];
            // The mean is the first parameter and the variance the second; a truncated normal adds
            // its lower and upper bounds as third and fourth.
            double mean = bindings.evaluate(expressions[0]);
            double variance = bindings.evaluate(expressions[1]);
            double lower = "tnormal".equals(form) ? bindings.evaluate(expressions[2]) : Double.NEGATIVE_INFINITY;
            double upper = "tnormal".equals(form) ? bindings.evaluate(expressions[3]) : Double.POSITIVE_INFINITY;
            // Negated comparisons also reject NaN. Infinite truncation bounds are allowed as long
            // as upper exceeds lower.
            if (!(variance > 0) || !Double.isFinite(mean) || !Double.isFinite(variance)
                    || !(upper > lower)) {
                return null;
            }
            // Always four entries, with infinite bounds for an untruncated normal.
            return new double[]{mean, variance, lower, upper};
        }

        @Override
        boolean smoothInParents() {
            // True only if every partition's distribution is in SMOOTH. An empty array of
            // distributions would give true.
            for (String distribution : distributions) {
                if (!SMOOTH.contains(distribution)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * The analytic log-density of a named distribution.
     *
     * <p>Unlike {@link #logDensity} this does <em>not</em> floor the result.
     *
     * <p>Returns NaN for a distribution it does not cover or for parameters
     * that give no density; the caller then falls back to {@link #logDensity}.
     */
    static double rawLogDensity(final String distribution, final double[] p, final double x) {
        // Parameter order per case follows the function's parameter list. Out-of-support values
        // give -infinity rather than NaN, so the caller does not fall back for them.
        switch (distribution) {
            case "normal": {
                double variance = p[1];
                // `!(x > 0)` also catches NaN.
                if (!(variance > 0)) {
                    return Double.NaN;
                }
                double deviation = x - p[0];
                // For example, mean 0, variance 1 and x = 0 give -0.5·log(2π) ≈ -0.919.
                return -0.5 * Math.log(2 * Math.PI * variance) - deviation * deviation / (2 * variance);
            }
            case "tnormal": {
                double mean = p[0];
                double variance = p[1];
                if (!(variance > 0)) {
                    return Double.NaN;
                }
                // Outside the truncation interval the density is 0.
                if (x < p[2] || x > p[3]) {
                    return Double.NEGATIVE_INFINITY;
                }
                double sd = Math.sqrt(variance);
                // Mass of the interval under the normal, from the standard normal CDF at the
                // standardised bounds. For mean 0, sd 1 and bounds [0, ∞) the mass is 0.5, which
                // adds log 2.
                double mass = Probability.normal((p[3] - mean) / sd)
                        - Probability.normal((p[2] - mean) / sd);
                if (!(mass > 0)) {
                    return Double.NEGATIVE_INFINITY;
                }
                double deviation = x - mean;
                return -0.5 * Math.log(2 * Math.PI * variance) - deviation * deviation / (2 * variance) - Math.log(mass);
            }
            case "lognormal": {
                // The second parameter is the standard deviation of log x, not a variance, unlike
                // the normal cases.
                double sigma = p[1];
                if (!(sigma > 0)) {
                    return Double.NaN;
                }
                if (!(x > 0)) {
                    return Double.NEGATIVE_INFINITY;
                }
                double deviation = Math.log(x) - p[0];
                // The log of the lognormal density 1/(x·σ·√(2π))·exp(-(ln x − μ)²/(2σ²)).
                return -Math.log(x * sigma * Math.sqrt(2 * Math.PI)) - deviation * deviation / (2 * sigma * sigma);
            }
            case "gamma": {
                // Shape–scale form. Shape 1 and scale 2 reduce to an exponential with mean 2,
                // giving -x/2 − log 2.
                double shape = p[0];
                double scale = p[1];
                if (!(shape > 0) || !(scale > 0)) {
                    return Double.NaN;
                }
                if (!(x > 0)) {
                    return Double.NEGATIVE_INFINITY;
                }
                return (shape - 1) * Math.log(x) - x / scale - cern.jet.stat.Gamma.logGamma(shape)
                        - shape * Math.log(scale);
            }
            case "exponential": {
                // Rate form. For example, rate 2 at x = 0.5 gives log 2 − 1 ≈ -0.307.
                double rate = p[0];
                if (!(rate > 0)) {
                    return Double.NaN;
                }
                return x < 0 ? Double.NEGATIVE_INFINITY : Math.log(rate) - rate * x;
            }
            // Distributions not covered here return NaN so the caller uses `logDensity` instead.
            default:
                return Double.NaN;
        }
    }

    /**
     * The log-density of a named MinervaLL distribution at {@code x}, floored
     * where the density is too small or zero.
     */
    static PiecewiseDensity.Term logDensity(final String distribution, final double[] p, final double x) throws StructureLearningException {
        // Every density goes through `densityTerm`. Degenerate parameters become point masses for
        // arithmetic, normal, tnormal, uniform, triangle and lognormal, while gamma, exponential
        // and beta throw instead.
        switch (distribution) {
            case "arithmetic":
                // A deterministic value: log 1 at p[0], floored elsewhere.
                return pointTerm(p[0], x);
            case "normal": {
                double mean = p[0];
                double variance = p[1];
                if (!(variance > 0)) {
                    // Zero or NaN variance is scored as a point mass at the mean.
                    return pointTerm(mean, x);
                }
                double deviation = x - mean;
                return densityTerm(-0.5 * Math.log(2 * Math.PI * variance) - deviation * deviation / (2 * variance));
            }
            case "tnormal": {
                double mean = p[0];
                double variance = p[1];
                double lower = p[2];
                double upper = p[3];
                // Bounds are checked before the variance, so a value outside the interval is
                // floored even when the variance is 0.
                if (x < lower || x > upper) {
                    return PiecewiseDensity.floorTerm();
                }
                if (!(variance > 0)) {
                    // The point mass is the mean clamped into the interval. For example, mean 5
                    // with bounds [0, 3] gives a point at 3.
                    return pointTerm(Math.max(lower, Math.min(upper, mean)), x);
                }
                double sd = Math.sqrt(variance);
                double mass = Probability.normal((upper - mean) / sd)
                        - Probability.normal((lower - mean) / sd);
                if (!(mass > 0)) {
                    // An interval with no mass under the normal gives no usable density.
                    return PiecewiseDensity.floorTerm();
                }
                double deviation = x - mean;
                return densityTerm(-0.5 * Math.log(2 * Math.PI * variance) - deviation * deviation / (2 * variance) - Math.log(mass));
            }
            case "uniform": {
                // Lower bound first, upper second. For example, [2, 6] scores -log 4 anywhere
                // inside.
                double width = p[1] - p[0];
                if (!(width > 0)) {
                    return pointTerm(p[0], x);
                }
                // Both endpoints are inside the support.
                return x < p[0] || x > p[1] ? PiecewiseDensity.floorTerm() : densityTerm(-Math.log(width));
            }
            case "triangle": {
                // MinervaLL's order: left, right, turning point.
                double left = p[0];
                // The upper end of the support.
                double right = p[1];
                // The mode; the density rises from left to peak and falls from peak to right.
                double peak = p[2];
                double width = right - left;
                if (!(width > 0)) {
                    return pointTerm(left, x);
                }
                if (x < left || x > right) {
                    return PiecewiseDensity.floorTerm();
                }
                double density;
                // Example: left 0, right 4, peak 1 at x = 0.5 gives 2·0.5/(4·1) = 0.25, and 2/4 =
                // 0.5 at the peak.
                if (x < peak) {
                    // When x < peak holds, x ≥ left, so peak − left is positive here. The same
                    // holds for right − peak in the next branch.
                    density = 2 * (x - left) / (width * (peak - left));
                } else if (x > peak) {
                    density = 2 * (right - x) / (width * (right - peak));
                } else {
                    density = 2 / width;
                }
                // A density of 0 at an endpoint gives log 0 = -infinity, which `densityTerm`
                // floors.
                return densityTerm(Math.log(density));
            }
            case "lognormal": {
                double mu = p[0];
                double sigma = p[1];
                if (!(sigma > 0)) {
                    // With no spread, the point is exp(μ), the median.
                    return pointTerm(Math.exp(mu), x);
                }
                if (!(x > 0)) {
                    return PiecewiseDensity.floorTerm();
                }
                double deviation = Math.log(x) - mu;
                return densityTerm(-Math.log(x * sigma * Math.sqrt(2 * Math.PI)) - deviation * deviation / (2 * sigma * sigma));
            }
            case "gamma": {
                double shape = p[0];
                double scale = p[1];
                if (!(shape > 0) || !(scale > 0)) {
                    // Throws rather than flooring. During `of` the whole node becomes unavailable;
                    // on later rows the error reaches the caller.
                    throw new StructureLearningException("Gamma parameters must be positive");
                }
                if (!(x > 0)) {
                    return PiecewiseDensity.floorTerm();
                }
                return densityTerm((shape - 1) * Math.log(x) - x / scale - cern.jet.stat.Gamma.logGamma(shape)
                        - shape * Math.log(scale));
            }
            case "exponential": {
                double rate = p[0];
                if (!(rate > 0)) {
                    throw new StructureLearningException("Exponential rate must be positive");
                }
                return x < 0 ? PiecewiseDensity.floorTerm() : densityTerm(Math.log(rate) - rate * x);
            }
            case "beta": {
                double alpha = p[0];
                double beta = p[1];
                // Bounds are the third and fourth parameters; x is rescaled onto the unit
                // interval.
                double width = p[3] - p[2];
                if (!(alpha > 0) || !(beta > 0) || !(width > 0)) {
                    throw new StructureLearningException("Beta parameters must be positive and its bounds ordered");
                }
                double unit = (x - p[2]) / width;
                // Endpoints are excluded, since the density there can be 0 or unbounded.
                if (unit <= 0 || unit >= 1) {
                    return PiecewiseDensity.floorTerm();
                }
                // log B(α, β) from three log-gamma values.
                double logBeta = cern.jet.stat.Gamma.logGamma(alpha) + cern.jet.stat.Gamma.logGamma(beta)
                        - cern.jet.stat.Gamma.logGamma(alpha + beta);
                // −log(width) accounts for rescaling x onto the unit interval.
                return densityTerm((alpha - 1) * Math.log(unit) + (beta - 1) * Math.log(1 - unit)
                        - logBeta - Math.log(width));
            }
            default:
                // Reached only for names that are in SUPPORTED but have no case here, or for names
                // passed from elsewhere.
                throw new StructureLearningException("no closed form for " + distribution);
        }
    }

    // ------------------------------------------------------------------
    // discrete child, continuous parents: multinomial logit
    // ------------------------------------------------------------------

    static final class Logit extends ClosedFormConditional {
        /**
         * Shared parser and variables, rebound on every row.
         */
        private final Bindings bindings;
        /**
         * Empty when the node has a single function.
         */
        private final Node[] partitionParents;

        /**
         * One entry per partition; each lists the linear predictor of every
         * state except the reference.
         */
        private final com.singularsys.jep.parser.Node[][] predictors;
        /**
         * Child labels, in the order of the softmax output.
         */
        private final List<String> stateLabels;

        /**
         * Parses nothing; `build` has already parsed every predictor.
         */
        private Logit(final Node node, final Map<String, Integer> columns,
                final Map<String, RangeCodedStates> ranges,
                final Bindings bindings, final Node[] partitionParents,
                final com.singularsys.jep.parser.Node[][] predictors) {
            super(node, columns, ranges);
            this.bindings = bindings;
            this.partitionParents = partitionParents;
            this.predictors = predictors;
            this.stateLabels = labels(node);
        }

        /**
         * Accepts the node only if every function is a multinomial logit with one predictor per
         * non-reference state.
         */
        static Logit build(final Node node, final Map<String, Integer> columns,
                final Map<String, RangeCodedStates> ranges) throws Exception {
            List<ExtendedNodeFunction> functions = functions(node);
            Node[] partitionParents = partitionParents(node);
            if (functions == null || functions.isEmpty() || partitionParents == null) {
                return null;
            }
            // The child's state count, which sets how many predictors each function needs.
            int states = node.getStates().size();

            Bindings bindings = new Bindings(node);
            com.singularsys.jep.parser.Node[][] predictors = new com.singularsys.jep.parser.Node[functions.size()][];
            for (int i = 0; i < functions.size(); i++) {
                // Each partition must use a multinomial logit; any other function rejects the
                // node.
                if (!"multinomiallogit".equals(normalisedName(functions.get(i).getName()))) {
                    return null;
                }
                List<?> parameters = functions.get(i).getParameters();
                // One per state other than the first, the reference.
                if (parameters.size() != states - 1) {
                    // A count other than states − 1 would misalign predictors with states.
                    return null;
                }
                // Parsed once here and evaluated per row.
                predictors[i] = bindings.parse(parameters);
            }
            return new Logit(node, columns, ranges, bindings, partitionParents, predictors);
        }

        @Override
        PiecewiseDensity.Term logTerm(final List<String> row, final Set<String> mappedParents, final Set<String> clampedParents) throws Exception {
            // `distribution` never returns null here, so `discreteTerm` gets a full vector.
            return this.discreteTerm(this.distribution(row, mappedParents, clampedParents), stateLabels, row.get(column));
        }

        @Override
        double[] distribution(final List<String> row, final Set<String> mappedParents, final Set<String> clampedParents) throws Exception {
            // Partition selected by the discrete partition parents, as for continuous children.
            int partition = partitionParents.length == 0 ? 0
                    : partitionIndex(partitionParents, row, mappedParents, clampedParents);
            // Parents are bound before the lambda below evaluates any predictor.
            bindings.bind(this, row, mappedParents, clampedParents);
            com.singularsys.jep.parser.Node[] etas = predictors[partition];
            // Predictor i is the linear predictor of state i+1. Evaluation is deferred to the
            // softmax loop and runs after binding.
            return softmaxWithReference(etas.length + 1, i -> bindings.evaluate(etas[i]));
        }

        /** The softmax is smooth in the parents through every linear predictor. */
        @Override
        boolean smoothInParents() {
            // Holds whatever the predictor expressions are.
            return true;
        }

        @Override
        double logValue(final List<String> row, final Set<String> mappedParents, final Set<String> clampedParents) throws Exception {
            // Scores through `discreteLogValue`, so a zero-probability state gives -infinity
            // instead of a floor.
            return this.discreteLogValue(this.distribution(row, mappedParents, clampedParents), stateLabels, row, mappedParents, clampedParents);
        }

        @Override
        String form() {
            // Constant label, whatever the partitions hold.
            return "MultinomialLogit";
        }
    }

    /** A linear predictor, whichever form of expression it takes underneath. */
    interface Predictor {
        /**
         * `state` counts only non-reference states, from 0; the softmax asks for state − 1.
         */
        double eta(int state) throws Exception;
    }

    /**
     * The softmax over states, the first with a linear predictor of 0.
     * Predictors are shifted by the largest before exponentiating, so that
     * large predictors do not overflow.
     */
    static double[] softmaxWithReference(final int states, final Predictor predictor) throws Exception {
        // eta[0] stays 0 and serves as the reference state's predictor.
        double[] eta = new double[states];
        // Starting at 0 includes the reference's predictor in the maximum. For example, predictors
        // 1000 and 999 give max 1000 and terms e^-1000, 1 and e^-1.
        double max = 0;
        for (int state = 1; state < states; state++) {
            eta[state] = predictor.eta(state - 1);
            max = Math.max(max, eta[state]);
        }
        double total = 0;
        double[] probabilities = new double[states];
        for (int state = 0; state < states; state++) {
            // Every exponent is at most 0 and at least one equals 0, so the total is at least 1
            // unless a predictor is NaN. With one state the result is [1].
            probabilities[state] = Math.exp(eta[state] - max);
            total += probabilities[state];
        }
        for (int state = 0; state < states; state++) {
            // Normalising makes the probabilities sum to 1.
            probabilities[state] /= total;
        }
        return probabilities;
    }
}
