/*
 * Picks the parents of one target that best predict it. The caller-supplied held-out score is
 * charged minimumGain per parent. First the target's descendants in the DAG are marked and
 * excluded, so no choice can close a cycle. The start set is the allowed current parents plus
 * every required non-descendant. A greedy loop then flips the single variable whose addition or
 * removal most raises the penalised score, and stops when no flip helps.
 */
package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.ToDoubleFunction;

/**
 * Re-chooses a target's parents for prediction: a hill climb over single additions and removals
 * that keeps a parent only where it raises the held-out score by more than a minimum gain.
 */
public final class PredictiveParents {

    private PredictiveParents() {
    }

    /**
     * The least held-out log-likelihood gain, over all rows, that earns a parent its edge: the
     * BIC's charge for one free parameter, {@code ln(N) / 2}.
     */
    public static double defaultMinimumGain(int rows) {
        // Flooring rows at 2 keeps the logarithm positive. For example, 1000 rows give 0.5 * 6.908
        // ≈ 3.45.
        return 0.5 * Math.log(Math.max(2, rows));
    }

    /**
     * The target's parents that best predict it, ascending. It starts from the network's own
     * parents; candidates are the variables the knowledge allows as parents that are not
     * descendants of the target, so the network stays acyclic; required parents stay.
     *
     * @param score       the held-out score of a parent set
     * @param maxParents  the most parents the climb adds up to
     * @param minimumGain the gain each parent must bring
     */
    public static int[] choose(DiscreteDataset data, CausalGraph dag, int target, Knowledge knowledge,
                               ToDoubleFunction<int[]> score, int maxParents, double minimumGain) {
        // A depth-first walk down child links from the target; the target itself is marked only if
        // a cycle leads back to it.
        boolean[] descendant = new boolean[dag.size()];
        List<Integer> stack = new ArrayList<>(List.of(target));
        while (!stack.isEmpty()) {
            for (int child : dag.getChildren(stack.remove(stack.size() - 1))) {
                if (!descendant[child]) {
                    descendant[child] = true;
                    stack.add(child);
                }
            }
        }
        boolean[] chosen = new boolean[dag.size()];
        for (int parent : dag.getParents(target)) {
            // A current parent that knowledge forbids starts unchosen, so the climb can drop it.
            chosen[parent] = knowledge.isAllowed(parent, target);
        }
        for (int v = 0; v < dag.size(); v++) {
            // A required variable is forced in only when it is not a descendant. A required
            // descendant is left out, so acyclicity comes first.
            if (v != target && !descendant[v] && knowledge.isRequired(v, target)) {
                chosen[v] = true;
            }
        }
        // The climb maximises score - minimumGain * parents, so every step strictly improves it.
        double current = score.applyAsDouble(members(chosen)) - minimumGain * members(chosen).length;
        while (true) {
            // This is recomputed each round because the previous round flipped one variable.
            int count = members(chosen).length;
            int bestMove = -1;
            double best = current;
            for (int v = 0; v < dag.size(); v++) {
                if (v == target || descendant[v]) {
                    continue;
                }
                boolean adding = !chosen[v];
                // An addition needs room under maxParents and knowledge's permission. A removal is
                // barred only for required parents.
                if (adding ? count >= maxParents || !knowledge.isAllowed(v, target) : knowledge.isRequired(v, target)) {
                    continue;
                }
                // The flip is tried in place and undone right after, so chosen holds the accepted
                // set between trials.
                chosen[v] = adding;
                // The penalty uses count ± 1 rather than recounting the trial set.
                double value = score.applyAsDouble(members(chosen)) - minimumGain * (count + (adding ? 1 : -1));
                chosen[v] = !adding;
                // A move must beat the best by more than 1e-9. This keeps rounding noise from
                // flipping a variable back and forth, so the loop ends. On ties the lowest index
                // wins.
                if (value > best + 1e-9) {
                    best = value;
                    bestMove = v;
                }
            }
            if (bestMove < 0) {
                return members(chosen);
            }
            // Only the single best flip of the round is kept, and its value becomes the new
            // baseline.
            chosen[bestMove] = !chosen[bestMove];
            current = best;
        }
    }

    private static int[] members(boolean[] chosen) {
        int[] out = new int[chosen.length];
        int n = 0;
        for (int v = 0; v < chosen.length; v++) {
            if (chosen[v]) {
                out[n++] = v;
            }
        }
        return Arrays.copyOf(out, n);
    }
}
