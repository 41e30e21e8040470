/*
 * Overrides HillClimbSearch's climb with a tabu walk. It takes the climb's moves and move
 * application and budget check from HillClimbSearch, while this class keeps the tabu list, a cache
 * of move keys that failed the budget, and the best graph so far. The running score is updated
 * from each move's gain rather than rescored. At the end the best graph seen is copied back into
 * the graph passed in.
 */
package com.valsafen.learning.structure.causal;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

/**
 * Tabu search over DAGs: hill climbing that, at a local optimum, keeps moving to the best
 * neighbour not among the last {@value #TENURE} graphs visited, even when it scores worse, and
 * returns the best graph seen. It stops after {@value #PATIENCE} moves in a row without a new
 * best, or when no move is left. Knowledge, the in-degree cap and the clique-cost guard apply as
 * in {@link HillClimbSearch}.
 */
public class TabuSearch extends HillClimbSearch {

    /** How many recently visited graphs are tabu. */
    static final int TENURE = 10;
    /** Moves in a row without a new best before the search stops. */
    static final int PATIENCE = 10;

    /** Creates a search over the score's variables under the given knowledge. */
    public TabuSearch(Score score, Knowledge knowledge) {
        super(score, knowledge);
    }

    @Override
    void climb(CausalGraph dag) {
        CausalGraph best = new CausalGraph(dag);
        double current = score.score(dag);
        double bestScore = current;
        Deque<CausalGraph> tabu = new ArrayDeque<>();
        // The start graph is tabu too, so the walk cannot step straight back to it.
        tabu.add(new CausalGraph(dag));
        // A move key that failed the budget is skipped for the rest of this climb, even after the
        // graph changes.
        Set<Long> refused = new HashSet<>();
        for (int stale = 0; stale < PATIENCE; ) {
            SearchStop.ifInterrupted(name());
            Move chosen = null;
            CausalGraph next = null;
            // The best move whose graph is not tabu; within the tolerance the first listed wins,
            // as in hill climbing.
            for (Move m : moves(dag)) {
                // A move must beat the chosen gain by more than EPSILON, so near-ties keep the
                // earlier move. The cheap checks run before any trial graph is built.
                if ((chosen != null && m.gain <= chosen.gain + EPSILON) || refused.contains(m.key())) {
                    continue;
                }
                CausalGraph trial = applied(dag, m);
                if (tabu.contains(trial)) {
                    continue;
                }
                if (!withinBudget(trial, m)) {
                    // Only budget failures are cached. Tabu rejections depend on the recent path,
                    // so they are checked again each round.
                    refused.add(m.key());
                    continue;
                }
                chosen = m;
                next = trial;
            }
            if (chosen == null) {
                break;
            }
            apply(dag, chosen);
            // This may lower the running score; leaving a local optimum this way is what the tabu
            // list allows.
            current += chosen.gain;
            tabu.addLast(next);
            // The list holds at most TENURE graphs, dropping the oldest first, so graphs visited
            // earlier become reachable again.
            if (tabu.size() > TENURE) {
                tabu.removeFirst();
            }
            // Only a gain of more than EPSILON over the best resets the patience count. Equal or
            // worse moves add to it.
            if (current > bestScore + EPSILON) {
                bestScore = current;
                best = new CausalGraph(dag);
                stale = 0;
            } else {
                stale++;
            }
        }
        GesSearch.copyInto(best, dag);
    }

    @Override
    String name() {
        return "TABU";
    }
}
