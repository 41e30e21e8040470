package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * MAHC, model-averaging hill climbing (Constantinou and others): the parent candidates of each
 * variable are first pruned, then a hill climb over the pruned space moves, among the
 * {@value #AVERAGED} best improving moves, to the graph whose neighbourhood (the graph and every
 * graph one legal move from it) scores best on average, favouring broad gains over a lone peak.
 *
 * <p>Pruning keeps, for each variable, the parent sets up to the pruning in-degree in which every
 * member improves the score over the set without it, grown one parent at a time from sets already
 * kept; the variable's candidates are the members of those sets (and its required parents).</p>
 */
public class MahcSearch extends HillClimbSearch {

    /** How many of the best improving moves are compared by their neighbourhood's average. */
    static final int AVERAGED = 10;

    private int pruningInDegree = 3;

    /** Creates a search over the score's variables under the given knowledge. */
    public MahcSearch(Score score, Knowledge knowledge) {
        super(score, knowledge);
    }

    /** Largest parent set scored while pruning candidates; 0 turns pruning off. Defaults to 3. */
    public MahcSearch withPruningInDegree(int pruningInDegree) {
        this.pruningInDegree = Math.max(0, pruningInDegree);
        return this;
    }

    @Override
    boolean[][] candidates() {
        boolean[][] candidate = super.candidates();
        if (pruningInDegree == 0) {
            return candidate;
        }
        for (int child = 0; child < variableCount; child++) {
            SearchStop.ifInterrupted(name());
            boolean[] keep = new boolean[variableCount];
            List<int[]> level = new ArrayList<>();
            level.add(new int[0]);
            for (int size = 1; size <= pruningInDegree && !level.isEmpty(); size++) {
                Map<String, int[]> grown = new LinkedHashMap<>();
                for (int[] set : level) {
                    for (int p = 0; p < variableCount; p++) {
                        if (p != child && knowledge.isAllowed(p, child) && java.util.Arrays.binarySearch(set, p) < 0) {
                            int[] next = GesSearch.union(set, new int[]{p});
                            grown.putIfAbsent(java.util.Arrays.toString(next), next);
                        }
                    }
                }
                level = new ArrayList<>();
                for (int[] set : grown.values()) {
                    if (everyMemberImproves(child, set)) {
                        level.add(set);
                        for (int p : set) {
                            keep[p] = true;
                        }
                    }
                }
            }
            for (int p = 0; p < variableCount; p++) {
                candidate[p][child] = keep[p] || knowledge.isRequired(p, child);
            }
        }
        return candidate;
    }

    private boolean everyMemberImproves(int child, int[] set) {
        double full = score.localScore(child, set);
        for (int p : set) {
            if (full <= score.localScore(child, GesSearch.difference(set, new int[]{p})) + EPSILON) {
                return false;
            }
        }
        return true;
    }

    @Override
    void climb(CausalGraph dag) {
        Set<Long> refused = new HashSet<>();
        while (true) {
            SearchStop.ifInterrupted(name());
            List<Move> improving = new ArrayList<>();
            for (Move m : moves(dag)) {
                if (m.gain > EPSILON && !refused.contains(m.key())) {
                    improving.add(m);
                }
            }
            if (improving.isEmpty()) {
                return;
            }
            improving.sort(Comparator.comparingDouble((Move m) -> -m.gain));
            Move best = improving.get(0);
            CausalGraph bestGraph = applied(dag, best);
            double bestValue = Double.NEGATIVE_INFINITY;
            for (Move m : improving.subList(0, Math.min(AVERAGED, improving.size()))) {
                CausalGraph trial = applied(dag, m);
                List<Move> around = moves(trial);
                double sum = 0;
                for (Move n : around) {
                    sum += n.gain;
                }
                // The trial graph itself counts as one member of its neighbourhood, with gain 0.
                double value = m.gain + sum / (around.size() + 1);
                if (value > bestValue + EPSILON) {
                    bestValue = value;
                    best = m;
                    bestGraph = trial;
                }
            }
            if (!withinBudget(bestGraph, best)) {
                refused.add(best.key());
                continue;
            }
            apply(dag, best);
        }
    }

    @Override
    String name() {
        return "MAHC";
    }
}
