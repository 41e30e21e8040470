/*
 * Wraps another score and memoises local scores by child and parent set in a concurrent map. It
 * counts hits, misses and three kinds of graph work, which a search reports through
 * countGraphWork. countedMs estimates run time afterwards by asking the wrapped score again for
 * the work of a sample of memoised families, priced at that score's rates. Every other Score
 * method passes straight through, uncached.
 */
package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.concurrent.atomic.LongAdder;

/**
 * A memo over a score: each family's local score is computed once and then read back. It also
 * counts what a search did with it, so the search's run time can be counted from its work
 * rather than read from a clock (see {@code StructureDiscovery.countedSearchMs}). Safe for
 * concurrent use.
 */
public final class CachedScore implements Score {

    /** Graph work: an edge added, removed or turned. */
    public static final int EDGE_EDITS = 0;
    /** Graph work: a node visited by a path or cycle check. */
    public static final int NODE_VISITS = 1;
    /** Graph work: a parent or neighbour read while building a candidate family. */
    public static final int ADJACENCY_READS = 2;

    private final Score score;
    private final Map<Family, Double> memo = new ConcurrentHashMap<>();
    private final LongAdder hits = new LongAdder();
    private final LongAdder misses = new LongAdder();
    /**
     * There is one counter per graph-work kind, indexed by the constants above; any other kind
     * index makes AtomicLongArray throw.
     */
    private final AtomicLongArray graphWork = new AtomicLongArray(3);

    public CachedScore(Score score) {
        this.score = score;
    }

    @Override
    public double localScore(int child, int[] parents) {
        // The key clones and sorts the parents, so {2, 1} and {1, 2} share one entry and the
        // caller's array is left unchanged.
        Family key = new Family(child, parents);
        Double known = memo.get(key);
        if (known != null) {
            hits.increment();
            return known;
        }
        // Computed outside any lock: two threads may both compute one family, which costs time
        // but not correctness, while a slow family never blocks the others.
        misses.increment();
        double value = score.localScore(child, parents);
        // When two threads race, the first value stored stays in the memo while each caller
        // returns its own result; both count as misses.
        memo.putIfAbsent(key, value);
        return value;
    }

    /** Local-score requests answered from the memo. */
    public long getHitCount() {
        return hits.sum();
    }

    /** Local-score requests that computed the score. */
    public long getMissCount() {
        return misses.sum();
    }

    /** Families held in the memo. */
    public int getCachedEntryCount() {
        return memo.size();
    }

    /** Records graph work of one kind ({@link #EDGE_EDITS}, {@link #NODE_VISITS}, {@link #ADJACENCY_READS}). */
    public void countGraphWork(int kind, long units) {
        graphWork.addAndGet(kind, units);
    }

    /** The graph work recorded so far, by kind. */
    public long[] getGraphWork() {
        // Each slot is read separately, so under concurrent updates the copy need not show the
        // totals of one single instant.
        long[] out = new long[graphWork.length()];
        for (int k = 0; k < out.length; k++) {
            out[k] = graphWork.get(k);
        }
        return out;
    }

    /**
     * Milliseconds the computed families would take, counted from the wrapped score's work per
     * family priced at its rates: at most {@code sample} families, spread evenly over the memo,
     * are counted and the total projected to every family held; -1 where the score records no
     * work.
     */
    public long countedMs(int sample) {
        double[] rates = score.localScoreRates();
        if (rates == null) {
            return -1;
        }
        List<Family> families = new ArrayList<>(memo.keySet());
        if (families.isEmpty()) {
            return 0;
        }
        // Sorted so the families counted do not depend on the map's layout.
        families.sort(Family::compareTo);
        // A sample of zero or below still counts one family.
        int taken = Math.max(1, Math.min(sample, families.size()));
        double nanos = 0.0;
        for (int i = 0; i < taken; i++) {
            // The picks are evenly spaced over the sorted list: with 10 families and 4 taken,
            // indices 0, 2, 5 and 7. The product is formed in long so it cannot overflow int.
            Family f = families.get((int) ((long) i * families.size() / taken));
            double[] work = score.localScoreWork(f.child, f.parents);
            if (work == null) {
                return -1;
            }
            // Only dimensions present in both the work and the rates are priced.
            for (int d = 0; d < Math.min(work.length, rates.length); d++) {
                nanos += work[d] * rates[d];
            }
        }
        // Rates are read as nanoseconds per unit of work. The sampled sum is scaled up to all
        // families and rounded up to milliseconds: 2,000,000 ns over 4 of 10 families gives 5 ms.
        return (long) Math.ceil(nanos * families.size() / taken / 1e6);
    }

    @Override
    public long freeParameters(int child, int[] parents) {
        return score.freeParameters(child, parents);
    }

    @Override
    public double supersetBound(int child, int[] parents) {
        return score.supersetBound(child, parents);
    }

    @Override
    public double[] localScoreWork(int child, int[] parents) {
        return score.localScoreWork(child, parents);
    }

    @Override
    public double[] localScoreRates() {
        return score.localScoreRates();
    }

    @Override
    public int getVariableCount() {
        return score.getVariableCount();
    }

    @Override
    public int getSampleSize() {
        return score.getSampleSize();
    }

    @Override
    public List<String> getVariableNames() {
        return score.getVariableNames();
    }

    @Override
    public double getPenaltyDiscount() {
        return score.getPenaltyDiscount();
    }

    @Override
    public boolean isScoreEquivalent() {
        return score.isScoreEquivalent();
    }

    @Override
    public boolean isEffectEdge(double bump) {
        return score.isEffectEdge(bump);
    }

    @Override
    public String toString() {
        return "CachedScore(" + score + ")";
    }

    /** A child with its parents as a set: the order the parents come in does not matter. */
    private static final class Family implements Comparable<Family> {
        final int child;
        final int[] parents;
        private final int hash;

        Family(int child, int[] parents) {
            this.child = child;
            this.parents = parents.clone();
            Arrays.sort(this.parents);
            // The hash is fixed at construction, which holds because the sorted parents are never
            // changed afterwards.
            this.hash = 31 * child + Arrays.hashCode(this.parents);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Family f && f.child == child && Arrays.equals(f.parents, parents);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public int compareTo(Family o) {
            // Orders by child, then lexicographically by the sorted parents, with a shorter prefix
            // first.
            return child != o.child ? Integer.compare(child, o.child) : Arrays.compare(parents, o.parents);
        }
    }
}
