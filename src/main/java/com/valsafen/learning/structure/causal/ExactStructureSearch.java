/*
 * Finds the best DAG in two stages. First, findCandidates lists, for each variable, only the
 * parent sets that beat all their subsets, best first. Then either a dynamic program over every
 * subset or an A* search over the order graph picks a variable order. fromOrder gives each
 * variable its best candidate among the variables before it. Both stages share setMasks and
 * setScores, which run fills before searching, so the with setters must be called before run.
 */
package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * Exact score-based structure search: the highest-scoring DAG under a decomposable score and the
 * knowledge, by dynamic programming over variable subsets, or by A* over the same order graph
 * when a time limit or an incumbent network is given.
 */
public final class ExactStructureSearch {

    /** Masks are longs, and the order graph is searched over them. */
    static final int MAX_VARIABLES = 62;

    private final Score score;
    private final Knowledge knowledge;
    private final int n;
    private int maxParents;
    private boolean aStar;
    private long timeLimitMillis;
    private CausalGraph incumbent;

    // Candidate parent sets of each variable, best first; a dominated set is never listed.
    private long[][] setMasks;
    /**
     * Parallel to setMasks: setScores[v][i] is the local score of setMasks[v][i], in descending
     * order.
     */
    private double[][] setScores;

    public ExactStructureSearch(Score score, Knowledge knowledge) {
        this.score = score;
        this.n = score.getVariableCount();
        this.knowledge = knowledge == null ? Knowledge.none(n) : knowledge;
        if (n > MAX_VARIABLES) {
            throw new IllegalArgumentException("The exact search takes at most " + MAX_VARIABLES + " variables; this data has " + n + ".");
        }
    }

    /** At most this many parents per variable; 0 or less for no limit. */
    public ExactStructureSearch withMaxParents(int maxParents) {
        this.maxParents = maxParents;
        return this;
    }

    /** Searches the order graph by A* rather than filling in every subset. */
    ExactStructureSearch withAStar(boolean aStar) {
        this.aStar = aStar;
        return this;
    }

    /** Stops A* after this long with the best network found; 0 for no limit. */
    ExactStructureSearch withTimeLimitMillis(long millis) {
        this.timeLimitMillis = millis;
        return this;
    }

    /** A network A* must beat; it is returned when nothing better is found in time. */
    ExactStructureSearch withIncumbent(CausalGraph dag) {
        this.incumbent = dag;
        return this;
    }

    public Result run() {
        long started = System.currentTimeMillis();
        findCandidates();
        Result result = aStar ? searchAStar(started) : searchDp();
        // elapsedMs covers candidate finding as well as the search.
        result.elapsedMs = System.currentTimeMillis() - started;
        return result;
    }

    /** Lists each variable's parent sets that beat all their own subsets, pruned by the score's superset bound. */
    private void findCandidates() {
        setMasks = new long[n][];
        setScores = new double[n][];
        int limit = maxParents > 0 ? maxParents : n - 1;
        for (int v = 0; v < n; v++) {
            // Bit p of required or allowed marks p as a required or permitted parent of v.
            long required = 0;
            long allowed = 0;
            for (int p = 0; p < n; p++) {
                if (p == v) {
                    continue;
                }
                if (knowledge.isRequired(p, v)) {
                    required |= 1L << p;
                }
                if (knowledge.isAllowed(p, v)) {
                    allowed |= 1L << p;
                }
            }
            List<long[]> kept = new ArrayList<>();
            // If a required parent is forbidden, or the required parents exceed the limit, v gets
            // no candidates and every search finds no network.
            if ((required & ~allowed) == 0 && Long.bitCount(required) <= limit) {
                // previous and current hold, for the sets of the last and this layer, the best
                // score among each set and its subsets; a closed set's supersets cannot beat it.
                Map<Long, Double> previous = new HashMap<>();
                java.util.Set<Long> closedBefore = new java.util.HashSet<>();
                java.util.Set<Long> layer = new java.util.HashSet<>();
                // The search climbs from the required set, adding one parent per layer.
                layer.add(required);
                while (!layer.isEmpty()) {
                    SearchStop.ifInterrupted("exact");
                    Map<Long, Double> current = new HashMap<>();
                    java.util.Set<Long> closed = new java.util.HashSet<>();
                    java.util.Set<Long> next = new java.util.HashSet<>();
                    for (long set : layer) {
                        double best = Double.NEGATIVE_INFINITY;
                        boolean reachable = true;
                        boolean open = true;
                        // Each immediate subset that drops one optional parent must be in the last
                        // layer; if any was never reached, the set is skipped. best collects the
                        // best scores of these subsets.
                        for (long rest = set & ~required; rest != 0; rest &= rest - 1) {
                            long subset = set & ~Long.lowestOneBit(rest);
                            Double sub = previous.get(subset);
                            if (sub == null) {
                                reachable = false;
                                break;
                            }
                            best = Math.max(best, sub);
                            // A set with any closed subset is itself closed and is not scored.
                            open &= !closedBefore.contains(subset);
                        }
                        if (!reachable) {
                            continue;
                        }
                        int[] parents = members(set);
                        if (open) {
                            double local = score.localScore(v, parents);
                            // A set is kept only when it is strictly better than every subset; its
                            // score is stored in the long array as raw bits.
                            if (local > best) {
                                kept.add(new long[]{set, Double.doubleToLongBits(local)});
                                best = local;
                            }
                            // A superset can only help when its bound beats the best already in hand.
                            open = Long.bitCount(set) < limit && score.supersetBound(v, parents) > best;
                        }
                        // Closed sets are recorded too, so a superset reached through another path
                        // finds them and closes as well.
                        current.put(set, best);
                        if (!open) {
                            closed.add(set);
                            continue;
                        }
                        // Each child adds one permitted parent not already present; the hash set
                        // merges sets reached from several parents.
                        for (long free = allowed & ~set; free != 0; free &= free - 1) {
                            next.add(set | Long.lowestOneBit(free));
                        }
                    }
                    previous = current;
                    closedBefore = closed;
                    layer = next;
                }
            }
            // Sorted descending by score, so the first candidate that fits an allowed mask is the
            // best one there.
            kept.sort((a, b) -> Double.compare(Double.longBitsToDouble(b[1]), Double.longBitsToDouble(a[1])));
            setMasks[v] = new long[kept.size()];
            setScores[v] = new double[kept.size()];
            for (int i = 0; i < kept.size(); i++) {
                setMasks[v][i] = kept.get(i)[0];
                setScores[v][i] = Double.longBitsToDouble(kept.get(i)[1]);
            }
        }
    }

    /** The index of the best candidate set of v within the allowed variables, or -1. */
    private int bestWithin(int v, long allowed) {
        long[] masks = setMasks[v];
        for (int i = 0; i < masks.length; i++) {
            // The first fit is the best because candidates are sorted; the result is -1 when, for
            // example, a required parent lies outside allowed.
            if ((masks[i] & ~allowed) == 0) {
                return i;
            }
        }
        return -1;
    }

    private double bestScoreWithin(int v, long allowed) {
        int i = bestWithin(v, allowed);
        return i < 0 ? Double.NEGATIVE_INFINITY : setScores[v][i];
    }

    /** Dynamic programming over every subset: the best network on a subset ends in its best sink. */
    private Result searchDp() {
        // Tables are indexed by int masks, and the sink is stored as a byte.
        if (n > 30) {
            throw new IllegalArgumentException("Dynamic programming takes at most 30 variables; this data has " + n + ".");
        }
        int size = 1 << n;
        double[] best = new double[size];
        byte[] sink = new byte[size];
        for (int w = 1; w < size; w++) {
            if ((w & 0xFFFF) == 0) {
                SearchStop.ifInterrupted("exact");
            }
            double top = Double.NEGATIVE_INFINITY;
            for (int rest = w; rest != 0; rest &= rest - 1) {
                int s = Integer.numberOfTrailingZeros(rest);
                int without = w & ~(1 << s);
                // This is w's best network with s last: the best on w minus s, plus s's best
                // parents from that remainder; it is -infinity if s has no candidate there.
                double value = best[without] + bestScoreWithin(s, without);
                // Strict > keeps the lowest-index sink among ties.
                if (value > top) {
                    top = value;
                    sink[w] = (byte) s;
                }
            }
            best[w] = top;
        }
        if (best[size - 1] == Double.NEGATIVE_INFINITY) {
            throw new IllegalStateException("No network satisfies the knowledge under the parent limit.");
        }
        int[] order = new int[n];
        int w = size - 1;
        // Walking back from the full set, each stored sink is the last variable of its subset, so
        // order fills from the end.
        for (int i = n - 1; i >= 0; i--) {
            order[i] = sink[w];
            w &= ~(1 << sink[w]);
        }
        // fromOrder rebuilds the network and recomputes its score from the candidates.
        Result result = fromOrder(order);
        result.proven = true;
        result.upperBound = result.bestScore;
        return result;
    }

    /**
     * A* over the order graph. A subset's path score is the best network on it; its heuristic lets
     * each remaining variable take its best parents from all others, which no network can beat.
     */
    private Result searchAStar(long started) {
        long all = n == 64 ? -1L : (1L << n) - 1;
        double[] unconstrained = new double[n];
        for (int v = 0; v < n; v++) {
            // unconstrained[v] is v's best score with every other variable available, which bounds
            // v's score in any placement.
            unconstrained[v] = bestScoreWithin(v, all & ~(1L << v));
        }
        // Without an incumbent the floor is -infinity and never stops the search.
        double floor = incumbent == null ? Double.NEGATIVE_INFINITY : score.score(incumbent);
        Map<Long, Double> pathScore = new HashMap<>();
        Map<Long, Long> cameFrom = new HashMap<>();
        // Takes the highest f first; each entry holds f and the subset's mask, stored as the raw
        // bits of a double.
        PriorityQueue<double[]> open = new PriorityQueue<>((a, b) -> Double.compare(b[0], a[0]));
        pathScore.put(0L, 0.0);
        open.add(new double[]{heuristic(0L, unconstrained), Double.longBitsToDouble(0L)});
        long expanded = 0;
        while (!open.isEmpty()) {
            double[] top = open.poll();
            // doubleToRawLongBits returns the stored bits, unlike doubleToLongBits, which maps
            // every NaN bit pattern to one value.
            long set = Double.doubleToRawLongBits(top[1]);
            double g = pathScore.get(set);
            // A subset can be queued several times. An entry whose f falls below the subset's
            // current best path plus heuristic, by more than a relative tolerance, is stale and
            // skipped.
            if (top[0] < g + heuristic(set, unconstrained) - 1e-9 * Math.max(1, Math.abs(top[0]))) {
                continue;
            }
            if (top[0] <= floor) {
                // Nothing left can beat the incumbent, so it is optimal.
                break;
            }
            // With a heuristic that never underestimates and a max-first queue, the first time the
            // full set is taken its path is optimal.
            if (set == all) {
                Result result = fromOrder(orderOf(set, cameFrom));
                result.proven = true;
                result.upperBound = result.bestScore;
                return result;
            }
            // Every 1024 expansions this checks for interruption and, if a time limit is set,
            // checks the limit.
            if ((++expanded & 1023) == 0) {
                SearchStop.ifInterrupted("exact");
                if (timeLimitMillis > 0 && System.currentTimeMillis() - started > timeLimitMillis) {
                    return stoppedAt(set, cameFrom, top[0]);
                }
            }
            for (long free = all & ~set; free != 0; free &= free - 1) {
                int v = Long.numberOfTrailingZeros(free);
                // A variable placed right after set may only take parents from set.
                double local = bestScoreWithin(v, set);
                if (local == Double.NEGATIVE_INFINITY) {
                    continue;
                }
                long next = set | (1L << v);
                double candidate = g + local;
                Double known = pathScore.get(next);
                // Only a strictly better path to next replaces the stored one and is queued.
                if (known == null || candidate > known) {
                    pathScore.put(next, candidate);
                    cameFrom.put(next, set);
                    open.add(new double[]{candidate + heuristic(next, unconstrained), Double.longBitsToDouble(next)});
                }
            }
        }
        // The loop ends here either through the floor stop, which needs an incumbent, or because
        // the queue emptied without completing any order.
        if (incumbent == null) {
            throw new IllegalStateException("No network satisfies the knowledge under the parent limit.");
        }
        // The incumbent could not be beaten.
        Result result = new Result(new CausalGraph(incumbent), floor);
        result.proven = true;
        result.upperBound = floor;
        result.fromIncumbent = true;
        return result;
    }

    private double heuristic(long set, double[] unconstrained) {
        double h = 0.0;
        for (int v = 0; v < n; v++) {
            if ((set & (1L << v)) == 0) {
                // A -infinity score for any variable with no candidate makes the whole bound
                // -infinity.
                h += unconstrained[v];
            }
        }
        return h;
    }

    private int[] orderOf(long set, Map<Long, Long> cameFrom) {
        int[] order = new int[Long.bitCount(set)];
        for (int i = order.length - 1; i >= 0; i--) {
            // Each predecessor differs by the one variable placed at that position.
            long previous = cameFrom.get(set);
            order[i] = Long.numberOfTrailingZeros(set & ~previous);
            set = previous;
        }
        return order;
    }

    /** At the time limit: the better of the incumbent and the most promising open order completed greedily. */
    private Result stoppedAt(long set, Map<Long, Long> cameFrom, double bound) {
        int[] prefix = orderOf(set, cameFrom);
        int[] order = Arrays.copyOf(prefix, n);
        long placed = set;
        for (int i = prefix.length; i < n; i++) {
            int pick = -1;
            for (int v = 0; v < n; v++) {
                // Greedy choice: the unplaced variable with the highest best score, given those
                // already placed, goes next; ties keep the lower index.
                if ((placed & (1L << v)) == 0 && (pick < 0 || bestScoreWithin(v, placed) > bestScoreWithin(pick, placed))) {
                    pick = v;
                }
            }
            order[i] = pick;
            placed |= 1L << pick;
        }
        Result completed = fromOrder(order);
        Result result = completed;
        if (incumbent != null) {
            double incumbentScore = score.score(incumbent);
            // Written as !(a > b), so the incumbent wins both ties and a NaN score.
            if (!(completed.bestScore > incumbentScore)) {
                result = new Result(new CausalGraph(incumbent), incumbentScore);
                result.fromIncumbent = true;
            }
        }
        // bound is the f of the set taken last, and no open entry had a higher f; taking the max
        // keeps the bound at least the returned score.
        result.upperBound = Math.max(bound, result.bestScore);
        result.timedOut = true;
        return result;
    }

    /** The network that gives each variable its best parents among those before it. */
    private Result fromOrder(int[] order) {
        CausalGraph dag = new CausalGraph(score.getVariableNames());
        long before = 0;
        double total = 0.0;
        for (int v : order) {
            int i = bestWithin(v, before);
            if (i < 0) {
                // A variable with no candidate among those before it makes the total -infinity,
                // but later variables still get their parents.
                total = Double.NEGATIVE_INFINITY;
            } else {
                total += setScores[v][i];
                for (int p : members(setMasks[v][i])) {
                    dag.addDirected(p, v);
                }
            }
            before |= 1L << v;
        }
        Result result = new Result(dag, total);
        // The order is kept so ExactRun can add required adjacencies along it.
        result.order = order;
        return result;
    }

    static int[] members(long set) {
        int[] out = new int[Long.bitCount(set)];
        int k = 0;
        // Indices come out in ascending order.
        for (long rest = set; rest != 0; rest &= rest - 1) {
            out[k++] = Long.numberOfTrailingZeros(rest);
        }
        return out;
    }

    /** The best network found, its score, and whether it is proven the best there is. */
    public static final class Result {
        private final CausalGraph bestGraph;
        private final double bestScore;
        private int[] order;
        /**
         * proven, timedOut, fromIncumbent and upperBound are set by the search after construction,
         * and elapsedMs is set by run.
         */
        private boolean proven;
        private boolean timedOut;
        private boolean fromIncumbent;
        private double upperBound;
        private long elapsedMs;

        Result(CausalGraph bestGraph, double bestScore) {
            this.bestGraph = bestGraph;
            this.bestScore = bestScore;
        }

        /** The best network, every edge directed. */
        public CausalGraph getBestGraph() {
            return bestGraph;
        }

        public double getBestScore() {
            return bestScore;
        }

        /** A variable order the network is consistent with; null when the incumbent was returned. */
        public int[] getOrder() {
            return order;
        }

        /** True when no network scores higher. */
        public boolean isProvenOptimal() {
            return proven;
        }

        /** True when the time limit stopped the search. */
        public boolean isTimedOut() {
            return timedOut;
        }

        /** True when the given incumbent is the network returned. */
        public boolean isFromIncumbent() {
            return fromIncumbent;
        }

        /** A score no network can beat. */
        public double getUpperBound() {
            return upperBound;
        }

        public long getElapsedMs() {
            return elapsedMs;
        }
    }
}
