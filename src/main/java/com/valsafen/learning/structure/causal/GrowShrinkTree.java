/*
 * Chooses one target variable's parents by a best-first descent through cached one-parent
 * extensions, then a backward elimination, then adding required parents. The constructor scores
 * the empty set as the root. Each parents call walks from the root, taking at each level the
 * highest-scoring child whose added variable is allowed. It then drops parents one at a time from
 * the reached set and finally appends the allowed required parents. Nodes build their children
 * lazily on first visit and increment the shared nodesExpanded counter, which getNodesExpanded and
 * toString report.
 */
package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A grow-shrink tree for one variable's parent sets, as BOSS uses it: each node is a parent set
 * reached by greedy growth, and keeps its one-parent extensions that improve the local score,
 * best first. Asked for the parents among an allowed set, the tree descends to the first allowed
 * extension at each level (the greedy grow step restricted to that set), then shrinks the grown
 * set by dropping parents while that improves the score. Expanded nodes are kept, so later
 * queries with other allowed sets reuse them.
 */
public class GrowShrinkTree {

    /**
     * Score differences within 1e-9 count as ties, so floating-point noise creates neither an
     * extension nor a removal.
     */
    private static final double EPSILON = 1e-9;

    private final Score score;
    private final Knowledge knowledge;
    private final int target;
    private final int maxInDegree;
    private final Node root;
    private long nodesExpanded;

    /**
     * Creates the tree for one variable.
     *
     * @param target      the variable whose parents the tree chooses
     * @param maxInDegree the largest parent set grown; below 1 means no limit
     */
    public GrowShrinkTree(Score score, Knowledge knowledge, int target, int maxInDegree) {
        this.score = score;
        this.knowledge = knowledge;
        this.target = target;
        // Integer.MAX_VALUE means the descent's size check never stops growth; only running out of
        // allowed children does.
        this.maxInDegree = maxInDegree < 1 ? Integer.MAX_VALUE : maxInDegree;
        // The root holds the empty set scored once. Its added value of -1 is never read, because
        // the descent only tests children against allowed.
        this.root = new Node(new int[0], score.localScore(target, new int[0]), -1);
    }

    /**
     * The parents chosen among the variables marked allowed, sorted ascending. Knowledge-forbidden
     * parents are never chosen; required parents within the allowed set are always included.
     */
    public int[] parents(boolean[] allowed) {
        Node node = root;
        // A node whose set already has maxInDegree members is not extended. Children are sorted
        // best first, so the first allowed child is the best allowed single addition.
        while (node.set.length < maxInDegree) {
            Node next = null;
            for (Node child : node.children()) {
                // allowed is indexed by variable, so it must have an entry for every index below
                // score.getVariableCount().
                if (allowed[child.added]) {
                    next = child;
                    break;
                }
            }
            if (next == null) {
                break;
            }
            node = next;
        }
        List<Integer> parents = new ArrayList<>();
        for (int p : node.set) {
            parents.add(p);
        }
        // Shrinking starts from the reached node's cached score, so the grown set is not rescored.
        double current = node.value;
        boolean removed = true;
        // Each pass removes the one parent whose deletion raises the score most, by more than
        // EPSILON. For example, {1,3,5} scoring -100 where dropping 3 gives -98 and dropping 5
        // gives -99 loses 3; the next pass starts from {1,5} at -98.
        while (removed && !parents.isEmpty()) {
            removed = false;
            int worst = -1;
            double bestScore = current;
            for (int p : parents) {
                // Required parents are never candidates for removal.
                if (knowledge.isRequired(p, target)) {
                    continue;
                }
                // The reduced set is sorted ascending, the same form node sets are kept in, which
                // the binarySearch in children relies on.
                int[] reduced = parents.stream().filter(q -> q != p).mapToInt(Integer::intValue).sorted().toArray();
                double s = score.localScore(target, reduced);
                if (s > bestScore + EPSILON) {
                    bestScore = s;
                    worst = p;
                }
            }
            if (worst >= 0) {
                parents.remove(Integer.valueOf(worst));
                current = bestScore;
                removed = true;
            }
        }
        // Required parents are appended after shrinking, so their score effect plays no part in
        // growth or removal.
        for (int p = 0; p < allowed.length; p++) {
            if (allowed[p] && p != target && knowledge.isRequired(p, target) && !parents.contains(p)) {
                parents.add(p);
            }
        }
        // Sorting is needed again because the appended required parents sit at the end of the
        // list.
        return parents.stream().mapToInt(Integer::intValue).sorted().toArray();
    }

    /** The number of tree nodes whose extensions have been scored so far. */
    public long getNodesExpanded() {
        return nodesExpanded;
    }

    /** A parent set in the tree, its local score, and (once expanded) its improving extensions. */
    private final class Node {
        private final int[] set;
        private final double value;
        private final int added;
        /**
         * This stays null until children() is first called on the node.
         */
        private List<Node> children;

        Node(int[] set, double value, int added) {
            this.set = set;
            this.value = value;
            this.added = added;
        }

        /** The improving one-parent extensions, best first (ties by variable index). */
        List<Node> children() {
            if (children == null) {
                // The counter rises once per node, because children is non-null after the first
                // call.
                nodesExpanded++;
                children = new ArrayList<>();
                for (int p = 0; p < score.getVariableCount(); p++) {
                    // The target, existing members and knowledge-forbidden parents are skipped.
                    if (p == target || Arrays.binarySearch(set, p) >= 0 || !knowledge.isAllowed(p, target)) {
                        continue;
                    }
                    int[] grown = GesSearch.union(set, new int[]{p});
                    double s = score.localScore(target, grown);
                    // Only strict improvements are kept. A node with none has an empty list, and
                    // the descent stops there.
                    if (s > value + EPSILON) {
                        children.add(new Node(grown, s, p));
                    }
                }
                // List.sort is stable, so children with equal scores keep their ascending-p
                // insertion order.
                children.sort((a, b) -> Double.compare(b.value, a.value));
            }
            return children;
        }
    }

    @Override
    public String toString() {
        return "GrowShrinkTree(" + score.getVariableNames().get(target) + ", " + nodesExpanded + " nodes expanded)";
    }
}
