package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.ToDoubleBiFunction;

/**
 * Pairwise orientation rules that turn the undirected links of a graph into directed ones.
 *
 * <p>Each rule scores a candidate link {@code x - y} from the statistics of the pair alone: a positive
 * score says {@code x -> y}, a negative score says {@code y -> x}, and zero leaves the link open.
 *
 * <p>{@link #orient(CausalGraph)} by default orients only the <em>open</em> links, the undirected ones,
 * from the strongest score down, keeping a direction only if the graph stays acyclic, respects the prior
 * {@linkplain Knowledge knowledge}, opens no new collider and still extends to a DAG. With
 * {@link #withReorientAll reorient-all} every link of the graph is directed afresh.
 */
public class PairwiseOrientation {
    private final MixedDataset data;
    private final Rule rule;
    private final Knowledge knowledge;
    private boolean reorientAll;
    private double undecidedMargin;
    /** The default delta of the FASK left-right rule, see {@link #withLeftRightDelta}. */
    public static final double DEFAULT_LEFT_RIGHT_DELTA = -1.0;
    private double leftRightDelta;
    private final List<Decision> decisions;

    /**
     * The pairwise orientation rule scoring a link.
     */
    public enum Rule {
        /** The pairwise likelihood ratio, see {@link NonGaussianity#pairwiseLikelihoodRatio}. */
        LIKELIHOOD_RATIO("likelihood ratio") {
            @Override
            public double score(double[] x, double[] y) {
                return NonGaussianity.pairwiseLikelihoodRatio(x, y);
            }
        },

        /** The moment-based skew rule on positively skewed, standardised columns. */
        SKEW("skew") {
            @Override
            public double score(double[] x, double[] y) {
                return PairwiseOrientation.skew(PairwiseOrientation.positivelySkewed(x), PairwiseOrientation.positivelySkewed(y));
            }
        },

        /** The skew rule with a smooth one-sided nonlinearity in place of the raw square. */
        ROBUST_SKEW("robust skew") {
            @Override
            public double score(double[] x, double[] y) {
                return PairwiseOrientation.robustSkew(PairwiseOrientation.positivelySkewed(x), PairwiseOrientation.positivelySkewed(y));
            }
        },

        /**
         * The R3 statistic: the non-Gaussianity of each column and of the other's regression residual,
         * compared between the two directions.
         */
        R3("R3") {
            @Override
            public double score(double[] x, double[] y) {
                return PairwiseOrientation.r3(NonGaussianity.standardise(x), NonGaussianity.standardise(y));
            }
        },

        /**
         * The FASK left-right statistic, signed positive when {@code x -> y} and negative when
         * {@code y -> x}.
         */
        FASK_LEFT_RIGHT("FASK left-right") {
            /** The left-right statistic with the {@link PairwiseOrientation#DEFAULT_LEFT_RIGHT_DELTA default delta}. */
            @Override
            public double score(double[] x, double[] y) {
                return PairwiseOrientation.leftRight(x, y, PairwiseOrientation.DEFAULT_LEFT_RIGHT_DELTA);
            }
        };

        private final String label;

        Rule(String label) {
            this.label = label;
        }

        /**
         * @return the rule's label
         */
        public String getLabel() {
            return label;
        }

        /** A positive value says {@code x -> y}, a negative one {@code y -> x}. */
        public abstract double score(double[] x, double[] y);

        /**
         * Reads the rule's verdict for the ordered pair {@code (x, y)} from the sign of its score.
         *
         * @param x the first column
         * @param y the second column
         * @return the rule's direction
         */
        public Direction decide(double[] x, double[] y) {
            double s = score(x, y);
            // A NaN score fails both comparisons and reads as UNDECIDED, just like zero.
            return s > 0.0 ? Direction.FORWARD : s < 0.0 ? Direction.BACKWARD : Direction.UNDECIDED;
        }
    }

    /**
     * The direction a rule reads off for a pair.
     */
    public enum Direction {
        /** {@code x -> y}. */
        FORWARD,
        /** {@code y -> x}. */
        BACKWARD,
        /** The rule scored the link zero. */
        UNDECIDED
    }

    /** How the search decided a link. */
    public enum Outcome {
        /** The link was drawn in the direction the rule's score prefers. */
        RULE,

        /** The link was drawn against the direction the rule's score prefers. */
        AGAINST_RULE,

        /** Prior knowledge permits only one direction for the link. */
        KNOWLEDGE,

        /** The magnitude was within {@link #withUndecidedMargin the margin}. */
        UNDECIDED,

        /** The link has no direction in the result. */
        DROPPED
    }

    /**
     * The decision taken for one link of the input graph.
     */
    public static final class Decision {
        private final String from;
        private final String to;
        private final double score;
        private final Outcome outcome;

        Decision(String from, String to, double score, Outcome outcome) {
            this.from = from;
            this.to = to;
            this.score = score;
            this.outcome = outcome;
        }

        /** @return the name of the link's source variable */
        public String getFrom() {
            return from;
        }

        /** @return the name of the link's target variable */
        public String getTo() {
            return to;
        }

        /**
         * @return the rule's score for {@code from -> to}: positive means the rule reads {@code from -> to},
         *         negative that it reads {@code to -> from}, and a {@linkplain Outcome#DROPPED dropped} link,
         *         which has no direction in the output, keeps the score of the pair in input order
         */
        public double getScore() {
            return score;
        }

        /** @return what the search did with the link */
        public Outcome getOutcome() {
            return outcome;
        }

        @Override
        public String toString() {
            // A dropped link prints with " x " in place of the arrow.
            return from + (outcome == Outcome.DROPPED ? " x " : " -> ") + to + " (" + outcome + ", " + score + ")";
        }
    }

    /**
     * @param data a pure-numeric dataset holding every variable of the graphs under orientation
     * @param rule the rule scoring each link
     * @param knowledge the prior knowledge; {@code null} means no knowledge
     */
    public PairwiseOrientation(MixedDataset data, Rule rule, Knowledge knowledge) {
        data.requireAllNumeric("Pairwise orientation (" + rule.getLabel() + ")");
        this.decisions = new ArrayList<>();
        this.leftRightDelta = DEFAULT_LEFT_RIGHT_DELTA;
        this.data = data;
        this.rule = rule;
        // A null knowledge becomes Knowledge.none over the data's variable count, so later code
        // never has to test for null.
        this.knowledge = knowledge == null ? Knowledge.none(data.getVariableCount()) : knowledge;
    }

    /**
     * Orient every link of the input graph, not only its open ones: the result is built from an empty
     * graph over the same variables, directing the links greedily from the strongest score down.
     *
     * @param reorientAll {@code true} to direct all links, {@code false} for the default of open links only
     * @return {@code this}, for chaining
     */
    public PairwiseOrientation withReorientAll(boolean reorientAll) {
        this.reorientAll = reorientAll;
        return this;
    }

    /**
     * Treat links whose absolute score is at most {@code margin} as undecided. In the default mode such a
     * link is not oriented by the rule; in either mode it is recorded {@link Outcome#UNDECIDED} unless
     * knowledge forces its direction. Zero, the default, lets the rule decide every nonzero score.
     *
     * @param margin the absolute score up to which the rule is taken to have no opinion; its sign is ignored
     * @return {@code this}, for chaining
     */
    public PairwiseOrientation withUndecidedMargin(double margin) {
        // A negative margin acts like its absolute value.
        this.undecidedMargin = Math.abs(margin);
        return this;
    }

    /**
     * Set the delta of the {@link Rule#FASK_LEFT_RIGHT} rule: a pair whose correlation lies below
     * {@code delta} has its left-right statistic reversed.
     *
     * @param delta a value in {@code [-1, 0]}
     * @return {@code this}, for chaining
     * @throws IllegalArgumentException if {@code delta} is outside {@code [-1, 0]}
     */
    public PairwiseOrientation withLeftRightDelta(double delta) {
        // Written as a negated range test so that NaN, which fails both comparisons, is rejected
        // too.
        if (!(delta >= -1.0 && delta <= 0.0)) {
            throw new IllegalArgumentException("The left-right rule's delta must be in [-1, 0], got " + delta);
        }
        this.leftRightDelta = delta;
        return this;
    }

    /**
     * @param graph a partially directed graph over exactly the data's variables
     * @return the oriented graph
     * @throws IllegalArgumentException if the variables do not match or, when only open links are
     *         oriented, the graph has a link that is neither directed nor undirected or a directed cycle
     */
    public CausalGraph orient(CausalGraph graph) {
        // The graph's edge indices are used directly as data column indices, so both must list the
        // same variables.
        if (!graph.getVariableNames().equals(data.getVariableNames())) {
            throw new IllegalArgumentException("The graph's variables " + graph.getVariableNames()
                    + " are not the data's " + data.getVariableNames());
        }
        // Cleared before validation, so a call that throws leaves no decisions from an earlier
        // call.
        decisions.clear();
        CausalGraph result;
        List<double[]> links;
        // With reorient-all every edge is scored whatever its marks. The result starts with no
        // edges, so greedy alone decides each one.
        if (reorientAll) {
            result = new CausalGraph(graph.getVariableNames());
            links = new ArrayList<>();
            for (int[] edge : graph.edgeList()) {
                links.add(new double[] {
                        edge[0], edge[1],
                        score(data.getContinuousColumn(edge[0]), data.getContinuousColumn(edge[1])) });
            }
            sortByMagnitude(links);
            greedy(result, links);
        } else {
            // Marks and cycles are checked before any score is computed.
            requireOrientable(graph);
            links = openLinks(graph, data, this::score);
            ClassOrientation within = orientWithinClass(graph, links, knowledge, undecidedMargin);
            // If the partially directed result cannot be extended to a DAG, greedy directs the
            // remaining links on a copy. The arrows already drawn are kept.
            result = GraphTransforms.cpdagToDag(within.graph, knowledge);
            if (result == null) {
                result = new CausalGraph(within.graph);
                greedy(result, links);
            }
        }
        // There is one decision per scored link, in sorted order: every edge with reorient-all,
        // only the open ones otherwise.
        for (double[] link : links) {
            decisions.add(classify(result, (int) link[0], (int) link[1], link[2]));
        }
        return result;
    }

    /**
     * The decisions taken by the most recent call to {@link #orient}, one per scored link, strongest score
     * first. A copy: read it before the next call replaces it.
     */
    public List<Decision> getDecisions() {
        // A fresh copy, so a later orient call does not change a list already returned.
        return Collections.unmodifiableList(new ArrayList<>(decisions));
    }

    /**
     * @param outcome the outcome to count
     * @return the number of decisions with that outcome
     */
    public int count(Outcome outcome) {
        int n = 0;
        for (Decision decision : decisions) {
            if (decision.getOutcome() == outcome) {
                n++;
            }
        }
        return n;
    }

    /**
     * @return the rule scoring the links
     */
    public Rule getRule() {
        return rule;
    }

    /**
     * @param column a numeric column
     * @return the column standardised, sign-flipped if needed so that it is positively skewed
     */
    public static double[] positivelySkewed(double[] column) {
        double[] z = NonGaussianity.standardise(column);
        // A skewness of exactly zero leaves the column unflipped.
        if (NonGaussianity.skewness(z) < 0.0) {
            for (int i = 0; i < z.length; i++) {
                z[i] = -z[i];
            }
        }
        return z;
    }

    /**
     * @param x a column
     * @param y the other column
     * @return the correlation of {@code x} and {@code y} on the {@code x > 0} rows, then on the
     *         {@code y > 0} rows
     */
    static double[] leftRightCorrelations(double[] x, double[] y) {
        return new double[] {
                NonGaussianity.correlationWherePositive(x, y, x),
                NonGaussianity.correlationWherePositive(x, y, y) };
    }

    /**
     * @param x the candidate cause
     * @param y the candidate effect
     * @param delta the correlation below which the statistic is reversed, see {@link #withLeftRightDelta}
     * @return the FASK left-right statistic with the {@code x -> y} direction positive
     */
    static double leftRight(double[] x, double[] y, double delta) {
        double[] px = positivelySkewed(x);
        double[] py = positivelySkewed(y);
        double c = NonGaussianity.correlation(px, py);
        // Scaling by the correlation's sign means a negative correlation reverses the raw
        // difference of the two moments.
        double lr = (normalisedCrossMoment(px, py, px) - normalisedCrossMoment(px, py, py)) * Math.signum(c);
        // With the default delta of -1 no correlation lies below it, so the statistic is never
        // reversed. With delta -0.2, a pair correlated at -0.5 is reversed.
        return c < delta ? -lr : lr;
    }

    /**
     * The cross moment over the root of the product of the second moments, on the rows where {@code w} is
     * positive; zero when either second moment is zero.
     */
    private static double normalisedCrossMoment(double[] x, double[] y, double[] w) {
        double xy = 0.0;
        double xx = 0.0;
        double yy = 0.0;
        for (int i = 0; i < w.length; i++) {
            if (w[i] > 0.0) {
                xy += x[i] * y[i];
                xx += x[i] * x[i];
                yy += y[i] * y[i];
            }
        }
        double norm = Math.sqrt(xx * yy);
        // A column with no positive w rows, or zero second moments there, gives 0 instead of
        // dividing by zero.
        return norm > 0.0 ? xy / norm : 0.0;
    }

    private double score(double[] x, double[] y) {
        // Only the FASK rule reads this instance's delta. Rule.score, and so the static openLinks
        // overload, always use the default.
        return rule == Rule.FASK_LEFT_RIGHT ? leftRight(x, y, leftRightDelta) : rule.score(x, y);
    }

    /** Scores the undirected links of {@code graph} with {@code rule}, strongest first. */
    static List<double[]> openLinks(CausalGraph graph, MixedDataset data, Rule rule) {
        return openLinks(graph, data, rule::score);
    }

    /**
     * Collect the undirected links of {@code graph} with their scores, ordered from the strongest to the
     * weakest; ties keep the input order, so the result is reproducible.
     */
    private static List<double[]> openLinks(CausalGraph graph, MixedDataset data,
            ToDoubleBiFunction<double[], double[]> scorer) {
        List<double[]> open = new ArrayList<>();
        for (int[] edge : graph.edgeList()) {
            if (graph.isUndirected(edge[0], edge[1])) {
                double r = scorer.applyAsDouble(data.getContinuousColumn(edge[0]), data.getContinuousColumn(edge[1]));
                open.add(new double[] { edge[0], edge[1], r });
            }
        }
        sortByMagnitude(open);
        return open;
    }

    /**
     * What the open links of a partially directed graph settled on within their equivalence class.
     */
    static final class ClassOrientation {
        /** The partially directed graph the open links landed in. */
        final CausalGraph graph;
        /** The number of open links the rule oriented. */
        final int applied;
        /** The weakest score among them, {@code 0.0} when none was applied. */
        final double weakestApplied;

        ClassOrientation(CausalGraph graph, int applied, double weakestApplied) {
            this.graph = graph;
            this.applied = applied;
            this.weakestApplied = weakestApplied;
        }
    }

    /**
     * Orient the open links of {@code graph}, strongest score first, each in the rule's direction. A
     * direction is kept only if knowledge permits it, it opens no new collider, and after Meek closure the
     * graph has no directed cycle, directs no open link against knowledge and still extends to a DAG.
     * Links still open when reached, and whose score is beyond the margin, are the only ones tried.
     *
     * <p>The input graph is not modified; the one returned carries the same adjacencies as the input.
     */
    static ClassOrientation orientWithinClass(CausalGraph graph, List<double[]> open, Knowledge knowledge,
            double undecidedMargin) {
        int applied = 0;
        double weakest = Double.POSITIVE_INFINITY;
        for (double[] link : open) {
            int a = (int) link[0];
            int b = (int) link[1];
            // Meek closure of an earlier accepted link may already have directed this one, so only
            // links still open are tried. A zero score never passes, because the margin is never
            // negative and |0| <= margin.
            if (!graph.isUndirected(a, b) || Math.abs(link[2]) <= undecidedMargin) {
                continue;
            }
            // The score is nonzero here, so a positive score gives a -> b and a negative one gives
            // b -> a.
            int from = link[2] >= 0.0 ? a : b;
            int to = from == a ? b : a;
            if (!permitted(knowledge, from, to)) {
                continue;
            }
            // Each try works on a copy, and graph is reassigned only when every check passes. A
            // rejected try leaves no trace, and the caller's graph is never changed.
            CausalGraph trial = new CausalGraph(graph);
            trial.addDirected(from, to);
            // Checked before closure, on the single new arrow: a directed parent of to that is not
            // adjacent to from would make a new collider.
            if (makesCollider(trial, from, to)) {
                continue;
            }
            // Cycles, knowledge and extendability are checked after closure, because the arrows
            // the closure adds follow from this one and must be acceptable too.
            GraphTransforms.meekClosure(trial);
            // Compared with graph, the state before this try, so only links this try directed are
            // judged against knowledge.
            if (trial.hasDirectedCycle() || carriedAgainstKnowledge(graph, trial, knowledge)
                    || GraphTransforms.cpdagToDag(trial, knowledge) == null) {
                continue;
            }
            graph = trial;
            applied++;
            weakest = Math.min(weakest, Math.abs(link[2]));
        }
        // weakest starts at positive infinity, so it is reported as 0.0 when nothing was applied.
        return new ClassOrientation(graph, applied, applied == 0 ? 0.0 : weakest);
    }

    /** Knowledge allows {@code from -> to} and does not require {@code to -> from}. */
    private static boolean permitted(Knowledge knowledge, int from, int to) {
        return knowledge.isAllowed(from, to) && !knowledge.isRequired(to, from);
    }

    /**
     * Whether {@code after} directs a link that is undirected in {@code before} in a direction the
     * knowledge does not permit.
     */
    private static boolean carriedAgainstKnowledge(CausalGraph before, CausalGraph after, Knowledge knowledge) {
        for (int[] edge : before.edgeList()) {
            int a = edge[0];
            int b = edge[1];
            // Links already directed before this step are skipped; only new orientations are
            // judged.
            if (!before.isUndirected(a, b)) {
                continue;
            }
            if (after.isDirected(a, b) && !permitted(knowledge, a, b)
                    || after.isDirected(b, a) && !permitted(knowledge, b, a)) {
                return true;
            }
        }
        return false;
    }

    /** Whether {@code to} has another parent not adjacent to {@code from}, so {@code from -> to} is a collider. */
    private static boolean makesCollider(CausalGraph graph, int from, int to) {
        for (int other = 0; other < graph.size(); other++) {
            // other != from skips the new arrow itself. Only directed parents count; undirected
            // neighbours do not.
            if (other != from && graph.isDirected(other, to) && !graph.isAdjacent(other, from)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Greedily direct {@code links} in their given order, those whose direction knowledge forces first.
     * A link already directed is kept; any other is removed and re-added in the rule's direction, or else
     * the opposite one, whichever is first permitted and acyclic. If neither is, the link is left out.
     */
    private void greedy(CausalGraph graph, List<double[]> links) {
        // Links whose direction knowledge forces go first, so their arrows are drawn before other
        // links' arrows could block them through the cycle check. Each group keeps its magnitude
        // order.
        List<double[]> pending = new ArrayList<>();
        for (double[] link : links) {
            if (forcedDirection((int) link[0], (int) link[1]) != null) {
                pending.add(link);
            }
        }
        for (double[] link : links) {
            if (forcedDirection((int) link[0], (int) link[1]) == null) {
                pending.add(link);
            }
        }
        for (double[] link : pending) {
            int a = (int) link[0];
            int b = (int) link[1];
            // An arrow already in the graph is kept as it is, whatever its score.
            if (graph.isDirected(a, b) || graph.isDirected(b, a)) {
                continue;
            }
            // A zero score counts as forward.
            boolean forward = link[2] >= 0.0;
            int[][] candidates = forward ? new int[][] {{ a, b }, { b, a }} : new int[][] {{ b, a }, { a, b }};
            // The link is removed before the candidates are tried. If neither is permitted and
            // acyclic, it stays out and classify records it DROPPED.
            graph.removeEdge(a, b);
            for (int[] c : candidates) {
                if (permitted(knowledge, c[0], c[1]) && !graph.wouldCreateCycle(c[0], c[1])) {
                    graph.addDirected(c[0], c[1]);
                    break;
                }
            }
        }
    }

    /**
     * The direction the prior knowledge accepts for the link {@code a - b}, if it forces one.
     *
     * @return {@code {from, to}}, or {@code null} when knowledge permits both directions or neither
     */
    private int[] forcedDirection(int a, int b) {
        boolean forward = permitted(knowledge, a, b);
        boolean backward = permitted(knowledge, b, a);
        // Both permitted leaves the choice to the score. Neither permitted means greedy finds no
        // candidate and drops the link.
        if (forward == backward) {
            return null;
        }
        return forward ? new int[] { a, b } : new int[] { b, a };
    }

    /**
     * Read off what the search did to the link from input columns {@code a} to {@code b} and how the rule
     * read the pair, in the input's names and orientation.
     */
    private Decision classify(CausalGraph result, int a, int b, double score) {
        String nameA = data.getVariableName(a);
        String nameB = data.getVariableName(b);
        if (!result.isDirected(a, b) && !result.isDirected(b, a)) {
            // No direction in the result: the score keeps the input's orientation
            return new Decision(nameA, nameB, score, Outcome.DROPPED);
        }
        // Signed towards the drawn direction
        boolean forward = result.isDirected(a, b);
        double drawn = forward ? score : -score;
        String from = forward ? nameA : nameB;
        String to = forward ? nameB : nameA;
        Outcome outcome;
        // Knowledge outranks the margin: a forced link is recorded KNOWLEDGE even when its score
        // lies within the margin.
        if (forcedDirection(a, b) != null) {
            outcome = Outcome.KNOWLEDGE;
        } else if (Math.abs(score) <= undecidedMargin) {
            outcome = Outcome.UNDECIDED;
        } else {
            // drawn is never zero here, since |score| exceeds a margin of at least zero. Example:
            // score -0.4 on a - b with b -> a drawn gives from b, to a, drawn 0.4, RULE.
            outcome = drawn > 0.0 ? Outcome.RULE : Outcome.AGAINST_RULE;
        }
        return new Decision(from, to, drawn, outcome);
    }

    /** Order by decreasing absolute score, {@code Double.compare} pushing NaN last. */
    private static void sortByMagnitude(List<double[]> links) {
        // List.sort is stable, so equal magnitudes keep their input order. Example: scores 0.3,
        // -0.9, 0.5 sort to -0.9, 0.5, 0.3. A NaN score gives a NaN key, which Double.compare
        // ranks after every number.
        links.sort(Comparator.comparingDouble(e -> -Math.abs(e[2])));
    }

    /**
     * Rejects a graph with a link that is neither directed nor undirected, or whose arrows form a
     * directed cycle.
     */
    private static void requireOrientable(CausalGraph graph) {
        for (int[] edge : graph.edgeList()) {
            int i = edge[0];
            int j = edge[1];
            byte atI = graph.markAt(j, i);
            byte atJ = graph.markAt(i, j);
            // Passes only links with no circle at either end that are not bidirected; every
            // other link is rejected.
            if (atI != CausalGraph.CIRCLE && atJ != CausalGraph.CIRCLE && !graph.isBidirected(i, j)) {
                continue;
            }
            throw new IllegalArgumentException("The link " + graph.getName(i) + " " + graph.edgeToken(i, j)
                    + " " + graph.getName(j) + " is not a directed or undirected edge. Pairwise orientation"
                    + " of only the open links needs a graph of directed and undirected edges; orient every"
                    + " link instead to read this graph as a skeleton.");
        }
        // A directed cycle already present is rejected up front, since orienting open links cannot
        // remove it.
        if (graph.hasDirectedCycle()) {
            throw new IllegalArgumentException("The graph's arrows already form a cycle, so orienting its"
                    + " open links cannot give a DAG; orient every link instead.");
        }
    }

    /**
     * The moment-based skew rule: the correlation times the mean of {@code x^2 * y - x * y^2}.
     *
     * @param x the first variable, standardised and positively skewed
     * @param y the second variable, standardised and positively skewed
     * @return the score, positive for {@code x -> y}, negative for {@code y -> x}
     */
    private static double skew(double[] x, double[] y) {
        double rho = NonGaussianity.correlation(x, y);
        double sum = 0.0;
        for (int i = 0; i < x.length; i++) {
            sum += x[i] * x[i] * y[i] - x[i] * y[i] * y[i];
        }
        // The divisor is at least 1, so an empty column does not divide by zero.
        return rho * sum / Math.max(1, x.length);
    }

    /**
     * The robust skew rule: like {@link #skew}, but with each square replaced by
     * {@link #skewNonlinearity} of the variable times the other variable.
     *
     * @param x the first variable, standardised and positively skewed
     * @param y the second variable, standardised and positively skewed
     * @return the score, positive for {@code x -> y}, negative for {@code y -> x}
     */
    private static double robustSkew(double[] x, double[] y) {
        double rho = NonGaussianity.correlation(x, y);
        double sum = 0.0;
        for (int i = 0; i < x.length; i++) {
            sum += skewNonlinearity(x[i]) * y[i] - x[i] * skewNonlinearity(y[i]);
        }
        return rho * sum / Math.max(1, x.length);
    }

    /** {@code u + ln(1 + exp(-2u)) - ln 2} for positive {@code u}, zero otherwise. */
    private static double skewNonlinearity(double u) {
        if (u <= 0.0) {
            return 0.0;
        }
        // This equals ln(cosh u), written so that cosh cannot overflow for large u. log1p keeps
        // precision when exp(-2u) is tiny. At u = 0 it is 0, matching the other branch. At u = 1
        // it is about 1 + 0.1269 - 0.6931 = 0.4338, and it tends to u - ln 2.
        return u + Math.log1p(Math.exp(-2.0 * u)) - Math.log(2.0);
    }

    /**
     * The R3 statistic: the Anderson-Darling statistics of {@code x} and of the residual of {@code y} on
     * {@code x}, minus those of {@code y} and of the residual of {@code x} on {@code y}.
     *
     * @param x the first variable, standardised
     * @param y the second variable, standardised
     * @return the statistic, positive for {@code x -> y}, negative for {@code y -> x}
     */
    private static double r3(double[] x, double[] y) {
        double rho = NonGaussianity.correlation(x, y);
        double[] residualYonX = new double[x.length];
        double[] residualXonY = new double[x.length];
        for (int i = 0; i < x.length; i++) {
            // Both columns are standardised, so the correlation serves as the regression slope in
            // either direction.
            residualYonX[i] = y[i] - rho * x[i];
            residualXonY[i] = x[i] - rho * y[i];
        }
        return andersonDarling(x) + andersonDarling(residualYonX)
                - (andersonDarling(y) + andersonDarling(residualXonY));
    }

    /** The Anderson-Darling statistic of the standardised column against the normal; zero for an empty column. */
    static double andersonDarling(double[] column) {
        double[] z = NonGaussianity.standardise(column);
        if (z.length == 0) {
            return 0.0;
        }
        double[] p = new double[z.length];
        for (int i = 0; i < z.length; i++) {
            p[i] = Statistics.normalCdf(z[i]);
        }
        return Statistics.uniformAndersonDarling(p);
    }
}
