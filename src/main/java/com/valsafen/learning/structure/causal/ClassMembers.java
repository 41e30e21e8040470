/*
 * Works on Markov equivalence classes of DAGs, for scores that can tell members of a class apart.
 * Every operation builds on climb. climb is a greedy search that repeatedly reverses the covered
 * edge with the largest gain in local score, among edges still undirected in a given pattern and
 * allowed by the knowledge. margins scores each open edge both ways through bestWith. pattern
 * turns those margins into a partially directed graph. bestExtension and toBestMember find a
 * high-scoring member, starting from a pattern or from a DAG respectively.
 */
package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Members of an equivalence class judged by a score that is not score-equivalent: the best member
 * found by climbing over covered-edge reversals (each keeps the class, and they connect all its
 * members), and how decisively the score orients each open edge.
 */
public final class ClassMembers {

    private ClassMembers() {
    }

    /**
     * For each edge the knowledge leaves open in the DAG's class, the score of the best member
     * with the edge one way less that of the best member with it the other way, read in the
     * preferred direction; infinite where the knowledge allows no member the other way.
     */
    public static List<StructureDiscovery.OrientationMargin> margins(CausalGraph dag, Score score, Knowledge knowledge) {
        // The CPDAG, with the knowledge's orientations applied, gives the open edges. Edges that
        // the class or the knowledge already directs are skipped below.
        CausalGraph pattern = GraphTransforms.dagToCpdag(dag);
        KnowledgeFinalisation.applyKnowledgeOrientations(pattern, knowledge);
        List<StructureDiscovery.OrientationMargin> out = new ArrayList<>();
        for (int[] e : pattern.edgeList()) {
            if (!pattern.isUndirected(e[0], e[1])) {
                continue;
            }
            // x → y is the DAG's own direction. The forward search can therefore start from the
            // DAG itself, while the backward one needs a fresh extension.
            int x = dag.isDirected(e[0], e[1]) ? e[0] : e[1];
            int y = x == e[0] ? e[1] : e[0];
            double forward = bestWith(pattern, x, y, dag, score, knowledge);
            double backward = bestWith(pattern, y, x, null, score, knowledge);
            // When neither direction has a member, the edge is skipped, which also avoids the NaN
            // that infinity minus infinity would produce.
            if (Double.isInfinite(forward) && Double.isInfinite(backward)) {
                continue;
            }
            // A tie keeps the DAG's direction. Example: forward -100 and backward -103 give margin
            // 3 for x → y. Forward -105 and backward -103 give -2, reported as y → x with margin
            // 2. A backward score of -∞ gives margin +∞.
            double margin = forward - backward;
            int from = margin >= 0 ? x : y;
            int to = from == x ? y : x;
            out.add(new StructureDiscovery.OrientationMargin(dag.getName(from), dag.getName(to), from, to,
                    Math.abs(margin)));
        }
        return out;
    }

    /** The score of the best member found with from --> to; negative infinity where there is none. */
    private static double bestWith(CausalGraph pattern, int from, int to, CausalGraph start, Score score,
                                   Knowledge knowledge) {
        // The search works on a copy, so the shared pattern is left unchanged. Meek's rules then
        // propagate what forcing from → to implies.
        CausalGraph forced = new CausalGraph(pattern);
        forced.addDirected(from, to);
        GraphTransforms.meekClosure(forced);
        // The forced edge is directed in forced, so climb never reverses it. cpdagToDag yields
        // null when no extension fits the knowledge.
        CausalGraph member = start != null ? start : GraphTransforms.cpdagToDag(forced, knowledge);
        return member == null ? Double.NEGATIVE_INFINITY : score.score(climb(member, forced, score, knowledge));
    }

    /**
     * The DAG with every edge whose margin reaches the threshold directed the preferred way,
     * those below it left undirected, then closed under Meek's rules; where the preferred
     * directions cannot stand together, the DAG's own directions are used for them.
     */
    public static CausalGraph pattern(CausalGraph dag, List<StructureDiscovery.OrientationMargin> margins,
                                      double threshold) {
        // The first pass directs the strong edges the preferred way. If that closure has a
        // directed cycle, the second pass leaves those edges as the DAG has them. If even that has
        // a cycle, a plain copy of the DAG is returned.
        for (boolean preferred : new boolean[]{true, false}) {
            CausalGraph out = new CausalGraph(dag);
            for (StructureDiscovery.OrientationMargin m : margins) {
                if (m.getMargin() < threshold) {
                    // Only edges named in the margins are touched; every other edge keeps the
                    // DAG's own direction.
                    out.addUndirected(m.from, m.to);
                } else if (preferred) {
                    out.addDirected(m.from, m.to);
                }
            }
            GraphTransforms.meekClosure(out);
            if (!out.hasDirectedCycle()) {
                return out;
            }
        }
        return new CausalGraph(dag);
    }

    /** The best member found of the pattern's class under the knowledge, or null where it has no extension. */
    public static CausalGraph bestExtension(CausalGraph pattern, Score score, Knowledge knowledge) {
        CausalGraph start = GraphTransforms.cpdagToDag(pattern, knowledge);
        return start == null ? null : climb(start, pattern, score, knowledge);
    }

    /** Turns the DAG in place into the best member found of its class, and returns it. */
    public static CausalGraph toBestMember(CausalGraph dag, Score score, Knowledge knowledge) {
        // climb returns a new graph. The loop writes its directions back into the caller's DAG, so
        // existing references to that DAG see the change. The edge set is the same, since climb
        // only reverses edges.
        CausalGraph best = climb(dag, GraphTransforms.dagToCpdag(dag), score, knowledge);
        for (int[] e : best.edgeList()) {
            boolean forward = best.isDirected(e[0], e[1]);
            dag.addDirected(forward ? e[0] : e[1], forward ? e[1] : e[0]);
        }
        return dag;
    }

    /**
     * From a member, reverses the covered edge open in the pattern that most raises the score,
     * while any does and the knowledge allows it.
     */
    private static CausalGraph climb(CausalGraph start, CausalGraph pattern, Score score, Knowledge knowledge) {
        CausalGraph dag = new CausalGraph(start);
        while (true) {
            // A gain must exceed 1e-9, so rounding noise cannot keep flipping between members that
            // score the same.
            double bestGain = 1e-9;
            int bestX = -1;
            int bestY = -1;
            for (int[] e : dag.edgeList()) {
                // An edge directed in the pattern is fixed, either by the class or by forcing, and
                // is never reversed.
                if (pattern.isDirected(e[0], e[1]) || pattern.isDirected(e[1], e[0])) {
                    continue;
                }
                int x = dag.isDirected(e[0], e[1]) ? e[0] : e[1];
                int y = x == e[0] ? e[1] : e[0];
                int[] px = dag.getParents(x);
                int[] py = dag.getParents(y);
                // The edge x → y is covered when y's parents are exactly x's parents plus x.
                // Reversing a covered edge stays within the class. Arrays.equals compares element
                // by element and with returns a sorted array, so this test matches only when
                // getParents lists parents in ascending order.
                if (!knowledge.isAllowed(y, x) || !Arrays.equals(py, with(px, x))) {
                    continue;
                }
                // After the reversal, x's parents are px plus y and y's parents are px. Only these
                // two families change, so the gain is the new pair of local scores minus the old
                // pair.
                double gain = score.localScore(x, with(px, y))
                        + score.localScore(y, px) - score.localScore(x, px) - score.localScore(y, py);
                if (gain > bestGain) {
                    bestGain = gain;
                    bestX = x;
                    bestY = y;
                }
            }
            if (bestX < 0) {
                return dag;
            }
            // After applying the best reversal the whole edge list is rescanned, because a
            // reversal changes which edges are covered.
            dag.addDirected(bestY, bestX);
        }
    }

    /** The sorted set with one more member. */
    private static int[] with(int[] set, int v) {
        // The new member is appended and the array sorted; no duplicate check is made.
        int[] out = Arrays.copyOf(set, set.length + 1);
        out[set.length] = v;
        Arrays.sort(out);
        return out;
    }
}
