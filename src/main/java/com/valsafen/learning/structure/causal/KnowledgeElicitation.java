/*
 * Turns the open edges of a search's output graph into questions for an expert, ranked by how much
 * each answer would settle. The constructor decides once, through LatentDowngrade.needsDowngrade,
 * whether the graph is read as a PAG or as a CPDAG. questions() then sends every edge from
 * edgeList to pagQuestion or cpdagQuestion. CPDAG answers are tried on a copy of the graph, closed
 * under Meek's rules and extended to a DAG, while PAG answers only count circle marks. Each
 * Question's lists of orientations and mark changes are filled while it is built.
 */
package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The questions whose answers would settle what a search left open: for each open edge of a
 * CPDAG, which way it points, and what Meek's rules then orient; for each edge of a PAG with a
 * circle mark, whether one end causes the other or they share an unmeasured cause, and which
 * endpoint marks that settles. Answers the knowledge rules out are not offered, and an edge
 * with fewer than two answers left is no question.
 */
public final class KnowledgeElicitation {

    private final CausalGraph graph;
    private final Score score;
    private final Knowledge knowledge;
    /**
     * Fixed at construction; decides how every edge is questioned and worded.
     */
    private final boolean pag;

    /**
     * @param score when given, questions of equal leverage whose answers the score tells apart
     *              least come first, since the data says least about them; may be null
     * @param knowledge may be null for none
     */
    public KnowledgeElicitation(CausalGraph graph, Score score, Knowledge knowledge) {
        this.graph = graph;
        this.score = score;
        // A null knowledge becomes an unconstrained one over the graph's size.
        this.knowledge = knowledge != null ? knowledge : Knowledge.none(graph.size());
        this.pag = LatentDowngrade.needsDowngrade(graph);
    }

    /** Every question, most guaranteed leverage first, then most best-case leverage. */
    public List<Question> questions() {
        List<Question> out = new ArrayList<>();
        for (int[] e : graph.edgeList()) {
            Question q = pag ? pagQuestion(e[0], e[1]) : cpdagQuestion(e[0], e[1]);
            if (q != null) {
                out.add(q);
            }
        }
        // The sort keys, in turn, are guaranteed leverage descending, leverage descending and
        // scoreGap ascending. scoreGap stays 0 without a score and for PAG questions, so those
        // ties keep edgeList order, since List.sort is stable.
        out.sort(Comparator.comparingInt(Question::getGuaranteedLeverage).reversed()
                .thenComparing(Comparator.comparingInt(Question::getLeverage).reversed())
                .thenComparingDouble(q -> q.scoreGap));
        return out;
    }

    /** The first {@code count} of {@link #questions()}. */
    public List<Question> topQuestions(int count) {
        List<Question> all = questions();
        // The sublist is copied, so the result does not depend on the sorted list; a count above
        // the number of questions returns them all.
        return new ArrayList<>(all.subList(0, Math.min(count, all.size())));
    }

    private Question cpdagQuestion(int a, int b) {
        // Directed edges are already settled, so only undirected ones become questions.
        if (!graph.isUndirected(a, b)) {
            return null;
        }
        Question q = new Question(a, b);
        CausalGraph forward = answer(a, b, q.forwardOrients, q.forwardMarks);
        CausalGraph backward = answer(b, a, q.backwardOrients, q.backwardMarks);
        // Where either direction is disallowed or has no DAG extension under the knowledge, only
        // one answer is left and the edge is not a question.
        if (forward == null || backward == null) {
            return null;
        }
        // Each entry is how many originally undirected links that answer would direct. Example:
        // answers {3, 1} give guaranteed leverage 1 and leverage 3.
        q.answers = new int[]{q.forwardOrients.size(), q.backwardOrients.size()};
        if (score != null) {
            // The two DAG extensions are scored and the absolute difference is kept; a small gap
            // means the data barely separates the answers, so the question sorts earlier among
            // ties.
            q.scoreGap = Math.abs(score.score(forward) - score.score(backward));
        }
        return q;
    }

    /**
     * Directs from --> to, closes the graph under Meek's rules and records what moved; returns
     * a DAG extension under the knowledge, or null where the answer has none.
     */
    private CausalGraph answer(int from, int to, List<int[]> orients, List<MarkChange> marks) {
        if (!knowledge.isAllowed(from, to)) {
            return null;
        }
        // The trial is a copy, so the graph stays as it was for the other answer and for later
        // questions.
        CausalGraph trial = new CausalGraph(graph);
        trial.addDirected(from, to);
        GraphTransforms.meekClosure(trial);
        CausalGraph dag = GraphTransforms.cpdagToDag(trial, knowledge);
        if (dag == null) {
            return null;
        }
        // Nothing is recorded before the DAG check, so a failed answer leaves its lists empty.
        for (int[] e : graph.edgeList()) {
            if (graph.isUndirected(e[0], e[1]) && !trial.isUndirected(e[0], e[1])) {
                // x is the end that became the tail in the trial, so each record reads x --> y.
                int x = trial.isDirected(e[0], e[1]) ? e[0] : e[1];
                int y = x == e[0] ? e[1] : e[0];
                orients.add(new int[]{x, y});
                marks.add(new MarkChange(x, y, CausalGraph.TAIL, CausalGraph.ARROW));
            }
        }
        return dag;
    }

    private Question pagQuestion(int a, int b) {
        // markAt(x, y) is read here as the mark at the y end, so atA is the mark at a and atB the
        // mark at b.
        byte atA = graph.markAt(b, a);
        byte atB = graph.markAt(a, b);
        if (atA != CausalGraph.CIRCLE && atB != CausalGraph.CIRCLE) {
            return null;
        }
        Question q = new Question(a, b);
        List<Integer> answers = new ArrayList<>();
        // a causes b: a tail at a and an arrowhead at b, where those ends are still open.
        if (knowledge.isAllowed(a, b) && atA != CausalGraph.ARROW && atB != CausalGraph.TAIL) {
            answers.add(settle(a, b, CausalGraph.TAIL, CausalGraph.ARROW, q.forwardMarks, q.forwardOrients));
        }
        if (knowledge.isAllowed(b, a) && atB != CausalGraph.ARROW && atA != CausalGraph.TAIL) {
            answers.add(settle(a, b, CausalGraph.ARROW, CausalGraph.TAIL, q.backwardMarks, q.backwardOrients));
        }
        // A shared cause puts arrowheads at both ends, so a tail at either end rules it out, as
        // does a required edge in either direction.
        if (!knowledge.isRequired(a, b) && !knowledge.isRequired(b, a) && atA != CausalGraph.TAIL && atB != CausalGraph.TAIL) {
            answers.add(settle(a, b, CausalGraph.ARROW, CausalGraph.ARROW, q.confoundedMarks, null));
        }
        if (answers.size() < 2) {
            return null;
        }
        q.answers = answers.stream().mapToInt(Integer::intValue).toArray();
        return q;
    }

    /** Records the marks an answer sets on a *-* b and returns how many circles it settles. */
    private int settle(int a, int b, byte markAtA, byte markAtB, List<MarkChange> marks, List<int[]> orients) {
        // The count depends only on the edge, the number of its ends still marked as circles, 1 or
        // 2 here, so every answer to one PAG question gets the same number.
        int settled = (graph.markAt(b, a) == CausalGraph.CIRCLE ? 1 : 0) + (graph.markAt(a, b) == CausalGraph.CIRCLE ? 1 : 0);
        marks.add(new MarkChange(a, b, markAtA, markAtB));
        if (orients != null) {
            // A tail at a reads as a --> b and anything else as b --> a; the shared-cause answer
            // passes null and records no direction.
            orients.add(markAtA == CausalGraph.TAIL ? new int[]{a, b} : new int[]{b, a});
        }
        return settled;
    }

    /** One open edge, the answers it takes and what each would settle. */
    public final class Question {
        /**
         * asQuestion and consequence read the enclosing graph and pag flag; answers and scoreGap
         * are set by the enclosing class after construction.
         */
        private final int from;
        private final int to;
        private final List<int[]> forwardOrients = new ArrayList<>();
        private final List<int[]> backwardOrients = new ArrayList<>();
        private final List<MarkChange> forwardMarks = new ArrayList<>();
        private final List<MarkChange> backwardMarks = new ArrayList<>();
        private final List<MarkChange> confoundedMarks = new ArrayList<>();
        /** What each possible answer settles, in links for a CPDAG and endpoint marks for a PAG. */
        private int[] answers;
        private double scoreGap;

        private Question(int from, int to) {
            this.from = from;
            this.to = to;
        }

        public int getFrom() {
            return from;
        }

        public int getTo() {
            return to;
        }

        /** What the least telling answer settles. */
        public int getGuaranteedLeverage() {
            // Every question that questions() returns has at least two answers, so the minimum
            // always comes from one of them.
            int min = Integer.MAX_VALUE;
            for (int a : answers) {
                min = Math.min(min, a);
            }
            return min;
        }

        /** What the most telling answer settles. */
        public int getLeverage() {
            int max = 0;
            for (int a : answers) {
                max = Math.max(max, a);
            }
            return max;
        }

        /** The links, as {from, to}, that answering from causes to would direct. */
        public List<int[]> getForwardOrients() {
            return forwardOrients;
        }

        /** The links, as {from, to}, that answering to causes from would direct. */
        public List<int[]> getBackwardOrients() {
            return backwardOrients;
        }

        /**
         * In CPDAG mode there is one tail-to-arrowhead change for each link directed; in PAG mode
         * there is a single change on the asked edge.
         */
        public List<MarkChange> getForwardMarks() {
            return forwardMarks;
        }

        public List<MarkChange> getBackwardMarks() {
            return backwardMarks;
        }

        /** The marks a shared unmeasured cause would set; empty for a CPDAG. */
        public List<MarkChange> getConfoundedMarks() {
            return confoundedMarks;
        }

        /** The question in words. */
        public String asQuestion() {
            String a = graph.getName(from);
            String b = graph.getName(to);
            // from and to are the edge's ends in the order edgeList gave them, so that order
            // decides which variable is named first.
            return pag ? "Does " + a + " cause " + b + ", does " + b + " cause " + a
                    + ", or do they share a cause that was not measured?"
                    : "Does " + a + " cause " + b + ", or does " + b + " cause " + a + "?";
        }

        /** What each answer would settle, in words. */
        public String consequence() {
            String a = graph.getName(from);
            String b = graph.getName(to);
            // Example for a CPDAG: "A -> B would settle 3 link(s); B -> A would settle 1 link(s)."
            String unit = pag ? " endpoint mark(s)" : " link(s)";
            List<String> parts = new ArrayList<>();
            parts.add(outcome(a + " -> " + b, forwardMarks, unit));
            parts.add(outcome(b + " -> " + a, backwardMarks, unit));
            if (pag) {
                parts.add(outcome("a shared unmeasured cause", confoundedMarks, unit));
            }
            return String.join("; ", parts) + ".";
        }

        private String outcome(String answer, List<MarkChange> marks, String unit) {
            if (marks.isEmpty()) {
                return answer + " is ruled out by the knowledge";
            }
            // In PAG mode the first change is the only one, and its circles are recounted from the
            // graph; in CPDAG mode each change is one link.
            int settled = pag ? settledMarks(marks.get(0)) : marks.size();
            return answer + " would settle " + settled + unit;
        }

        private int settledMarks(MarkChange change) {
            return (graph.markAt(change.b, change.a) == CausalGraph.CIRCLE ? 1 : 0)
                    + (graph.markAt(change.a, change.b) == CausalGraph.CIRCLE ? 1 : 0);
        }
    }

    /** The marks an answer sets at each end of the edge between a and b. */
    public static final class MarkChange {
        /**
         * The edge's ends as the question asked them; markAtA and markAtB are the marks set at
         * these ends.
         */
        private final int a;
        private final int b;
        private final byte markAtA;
        private final byte markAtB;

        MarkChange(int a, int b, byte markAtA, byte markAtB) {
            this.a = a;
            this.b = b;
            this.markAtA = markAtA;
            this.markAtB = markAtB;
        }

        public int getA() {
            return a;
        }

        public int getB() {
            return b;
        }

        public byte getMarkAtA() {
            return markAtA;
        }

        public byte getMarkAtB() {
            return markAtB;
        }
    }
}
