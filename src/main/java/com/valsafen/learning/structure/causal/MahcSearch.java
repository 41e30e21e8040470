/*
 * Changes the inherited hill climb in two places. candidates narrows which parents each variable
 * may take before the climb starts. climb chooses each move by averaging over the improving moves
 * that would follow it. Pruning drops, level by level, every candidate whose gain fails for some
 * conditioning set of that level, and improvesEvery enumerates those sets. climb goes on until no
 * unrefused move improves the score; moves that fail withinBudget are remembered and skipped for
 * the rest of that climb.
 */
package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * MAHC, model-averaging hill climbing (Constantinou and others): the parent candidates of each
 * variable are first pruned, then a hill climb over the pruned space moves, among the
 * {@value #AVERAGED} best improving moves, to the graph whose neighbourhood (the graph and every
 * graph one improving move from it, those the climb could go on to) scores best on average,
 * favouring broad gains over a lone peak.
 *
 * <p>Pruning is aggressive: a variable stays a parent candidate of another only if adding it
 * improves the other's local score given every set of its other candidates smaller than the
 * pruning in-degree, tried from the empty set up, so a candidate that some small set screens off
 * is dropped. Required parents are always candidates.</p>
 */
public class MahcSearch extends HillClimbSearch {

    /** How many of the best improving moves are compared by their neighbourhood's average. */
    static final int AVERAGED = 10;

    /**
     * Conditioning-set sizes 0 through pruningInDegree-1 are tried, so the default 3 tests sets of
     * up to two other candidates.
     */
    private int pruningInDegree = 3;

    /** Creates a search over the score's variables under the given knowledge. */
    public MahcSearch(Score score, Knowledge knowledge) {
        super(score, knowledge);
    }

    /** Largest parent set scored while pruning candidates; 0 turns pruning off. Defaults to 3. */
    public MahcSearch withPruningInDegree(int pruningInDegree) {
        // A negative value is clamped to 0, which turns pruning off.
        this.pruningInDegree = Math.max(0, pruningInDegree);
        return this;
    }

    @Override
    boolean[][] candidates() {
        // The inherited matrix is returned as is only when pruning is off; otherwise each child's
        // column is overwritten below from knowledge.isAllowed and the pruning, whatever super had
        // set there.
        boolean[][] candidate = super.candidates();
        if (pruningInDegree == 0) {
            return candidate;
        }
        for (int child = 0; child < variableCount; child++) {
            SearchStop.ifInterrupted(name());
            List<Integer> kept = new ArrayList<>();
            for (int p = 0; p < variableCount; p++) {
                if (p != child && knowledge.isAllowed(p, child)) {
                    kept.add(p);
                }
            }
            // Conditioning sets grow one member at a time and are drawn from the candidates still
            // kept, so each level costs less as pruning proceeds.
            for (int size = 0; size < pruningInDegree; size++) {
                // The loop runs over a copy because kept shrinks during the level; a candidate
                // dropped earlier in a level is already missing from the conditioning sets of
                // those tested after it.
                for (Integer p : new ArrayList<>(kept)) {
                    // Required parents are never tested, so they are always kept and stay
                    // available as conditioning members.
                    if (!knowledge.isRequired(p, child) && !improvesEvery(child, p, kept, size)) {
                        kept.remove(p);
                    }
                }
            }
            for (int p = 0; p < variableCount; p++) {
                candidate[p][child] = kept.contains(p);
            }
        }
        return candidate;
    }

    /** Whether adding p to the child's family improves every set of {@code size} other candidates. */
    private boolean improvesEvery(int child, int p, List<Integer> kept, int size) {
        // others holds the other candidates in kept's order, and pick holds indices into it for
        // the current set, starting at {0, 1, ..., size-1}.
        int[] others = kept.stream().mapToInt(Integer::intValue).filter(q -> q != p).toArray();
        int[] pick = new int[size];
        for (int i = 0; i < size; i++) {
            pick[i] = i;
        }
        // When size is larger than the number of other candidates, no set exists and p passes. For
        // size 0 the only set is empty, so p is compared once with the child's empty family.
        while (size <= others.length) {
            int[] set = new int[size];
            for (int i = 0; i < size; i++) {
                set[i] = others[pick[i]];
            }
            // A gain no larger than EPSILON counts as no improvement, and one such set is enough
            // to drop p.
            if (score.localScore(child, GesSearch.union(set, new int[]{p})) <= score.localScore(child, set) + EPSILON) {
                return false;
            }
            // The next combination of `size` indices in lexicographic order.
            int i = size - 1;
            // Example with four others and size 2: pick runs {0,1}, {0,2}, {0,3}, {1,2}, {1,3},
            // {2,3}. At {2,3} both slots sit at their maxima of 2 and 3, so i falls to -1 and
            // every set has been checked.
            while (i >= 0 && pick[i] == others.length - size + i) {
                i--;
            }
            if (i < 0) {
                return true;
            }
            pick[i]++;
            for (int j = i + 1; j < size; j++) {
                pick[j] = pick[j - 1] + 1;
            }
        }
        return true;
    }

    @Override
    void climb(CausalGraph dag) {
        // Holds the keys of moves refused by withinBudget; it lasts for this climb only and stops
        // the loop from choosing the same refused move again.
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
            // Moves are sorted highest gain first, so the averaged moves are the top AVERAGED by
            // gain, and on equal value the higher-gain move is kept.
            improving.sort(Comparator.comparingDouble((Move m) -> -m.gain));
            Move best = improving.get(0);
            CausalGraph bestGraph = applied(dag, best);
            // Starting from negative infinity means the first averaged move always replaces the
            // preset best.
            double bestValue = Double.NEGATIVE_INFINITY;
            for (Move m : improving.subList(0, Math.min(AVERAGED, improving.size()))) {
                CausalGraph trial = applied(dag, m);
                double sum = 0;
                int count = 1;
                for (Move n : moves(trial)) {
                    if (n.gain > EPSILON) {
                        sum += n.gain;
                        count++;
                    }
                }
                // The trial graph itself counts as one member of its neighbourhood, with gain 0.
                double value = m.gain + sum / count;
                if (value > bestValue + EPSILON) {
                    bestValue = value;
                    best = m;
                    bestGraph = trial;
                }
            }
            // A refused move is not applied; the loop lists the moves of the unchanged graph
            // again, now without that move.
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
