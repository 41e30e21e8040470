/*
 * Computes edge posteriors in three passes. First, per-variable tables of summed parent-set
 * weights are built. Second, a forward table logL over ordered prefixes and a backward table logR
 * over ordered suffixes are filled. Third, for each child v and each set U placed before it, the
 * prefix, suffix and weight of v's parent sets containing p are multiplied, and the result is
 * divided by logZ = logL[full]. withMaxParents must be called before run, which reads the limit.
 */
package com.valsafen.learning.structure.causal;

/**
 * Exact posterior probabilities of each directed edge and each adjacency, averaged over every DAG
 * the knowledge allows with each weighted by the exponentiated score, under the order-modular
 * prior: a DAG counts once for each variable order it is consistent with. Sums over orders are
 * taken by dynamic programming over variable subsets, in log space.
 */
public final class ExactEdgeProbabilities {

    /** The subset tables take 2^n entries per variable. */
    static final int MAX_VARIABLES = 25;

    private final Score score;
    private final Knowledge knowledge;
    private final int n;
    private int maxParents;

    public ExactEdgeProbabilities(Score score, Knowledge knowledge) {
        this.score = score;
        this.n = score.getVariableCount();
        this.knowledge = knowledge == null ? Knowledge.none(n) : knowledge;
        if (n > MAX_VARIABLES) {
            throw new IllegalArgumentException("Exact link probabilities take at most " + MAX_VARIABLES
                    + " variables; this data has " + n + ".");
        }
    }

    /** At most this many parents per variable; 0 or less for no limit. */
    public ExactEdgeProbabilities withMaxParents(int maxParents) {
        this.maxParents = maxParents;
        return this;
    }

    public Result run() {
        int limit = maxParents > 0 ? maxParents : n - 1;
        int full = (1 << n) - 1;
        // logAlpha[v][U]: the log of the summed weights of v's allowed parent sets within U, where
        // U is over the other variables with v's bit squeezed out.
        double[][] logAlpha = new double[n][];
        for (int v = 0; v < n; v++) {
            logAlpha[v] = parentSetSums(v, limit);
        }
        // logL[W] sums, over every order of W, the product of each variable's weight with parents
        // among those before it; the empty set has weight 1, which is log 0.
        double[] logL = new double[full + 1];
        logL[0] = 0.0;
        for (int w = 1; w <= full; w++) {
            double total = Double.NEGATIVE_INFINITY;
            // Each v in W is tried as W's last variable, so its parents come from W minus v.
            for (int rest = w; rest != 0; rest &= rest - 1) {
                int v = Integer.numberOfTrailingZeros(rest);
                int without = w & ~(1 << v);
                total = logAdd(total, logL[without] + logAlpha[v][squeeze(without, v)]);
            }
            logL[w] = total;
        }
        // logR[W] is the same sum for the variables outside W, placed after all of W; the full set
        // leaves nothing, so its value is log 0.
        double[] logR = new double[full + 1];
        logR[full] = 0.0;
        for (int w = full - 1; w >= 0; w--) {
            double total = Double.NEGATIVE_INFINITY;
            for (int rest = full & ~w; rest != 0; rest &= rest - 1) {
                int v = Integer.numberOfTrailingZeros(rest);
                total = logAdd(total, logAlpha[v][squeeze(w, v)] + logR[w | (1 << v)]);
            }
            logR[w] = total;
        }
        double logZ = logL[full];
        // A total of -infinity means every order had some variable with no allowed parent set of
        // finite weight.
        if (logZ == Double.NEGATIVE_INFINITY) {
            throw new IllegalStateException("No network satisfies the knowledge under the parent limit.");
        }
        double[][] edge = new double[n][n];
        for (int v = 0; v < n; v++) {
            SearchStop.ifInterrupted("exact link confidence");
            double[] alpha = logAlpha[v];
            double[] numerator = new double[n];
            java.util.Arrays.fill(numerator, Double.NEGATIVE_INFINITY);
            int others = full & ~(1 << v);
            // U runs over the subsets of the other variables: v comes right after U in the order.
            for (int u = others; ; u = (u - 1) & others) {
                // This is the weight of orders of U, then v, then the rest; a -infinity prefix or
                // suffix means no such order has weight, so the parent sum is skipped.
                double outside = logL[u] + logR[u | (1 << v)];
                if (outside != Double.NEGATIVE_INFINITY) {
                    double a = alpha[squeeze(u, v)];
                    for (int rest = u; rest != 0; rest &= rest - 1) {
                        int p = Integer.numberOfTrailingZeros(rest);
                        // The weight of v's parent sets within U that contain p.
                        double b = alpha[squeeze(u & ~(1 << p), v)];
                        // Computes log(e^a - e^b) as a + log1p(-e^(b - a)); when no set without p
                        // has weight, all of a comes from sets containing p.
                        double withP = b == Double.NEGATIVE_INFINITY ? a : a + Math.log1p(-Math.exp(b - a));
                        numerator[p] = logAdd(numerator[p], outside + withP);
                    }
                }
                if (u == 0) {
                    break;
                }
            }
            for (int p = 0; p < n; p++) {
                // Dividing by logZ gives the probability; min caps values that rounding pushes
                // above 1, and the diagonal is 0.
                edge[p][v] = p == v ? 0.0 : Math.min(1.0, Math.exp(numerator[p] - logZ));
            }
        }
        return new Result(edge);
    }

    /** The log-weights of v's allowed parent sets, summed over the subsets of each set of the others. */
    private double[] parentSetSums(int v, int limit) {
        // Indices are masks over the n - 1 other variables with v's position removed, so the table
        // has 2^(n-1) entries.
        int m = n - 1;
        double[] table = new double[1 << m];
        int required = 0;
        int allowed = 0;
        for (int p = 0; p < n; p++) {
            if (p != v && knowledge.isRequired(p, v)) {
                required |= 1 << squeezeBit(p, v);
            }
            if (p != v && knowledge.isAllowed(p, v)) {
                allowed |= 1 << squeezeBit(p, v);
            }
        }
        for (int s = 0; s < table.length; s++) {
            // Sets that miss a required parent, hold a forbidden one or exceed the limit get
            // weight 0 and are never scored.
            if ((s & required) != required || (s & ~allowed) != 0 || Integer.bitCount(s) > limit) {
                table[s] = Double.NEGATIVE_INFINITY;
                continue;
            }
            // Interruption is checked only on allowed sets whose low ten bits are zero.
            if ((s & 0x3FF) == 0) {
                SearchStop.ifInterrupted("exact link confidence");
            }
            int[] parents = new int[Integer.bitCount(s)];
            int k = 0;
            for (int rest = s; rest != 0; rest &= rest - 1) {
                int bit = Integer.numberOfTrailingZeros(rest);
                // Undoes the squeeze: positions at or above v shift up by one to the real variable
                // index.
                parents[k++] = bit < v ? bit : bit + 1;
            }
            table[s] = score.localScore(v, parents);
        }
        // Summed over subsets, one variable at a time.
        for (int bit = 0; bit < m; bit++) {
            for (int s = 0; s < table.length; s++) {
                if ((s & (1 << bit)) != 0) {
                    table[s] = logAdd(table[s], table[s & ~(1 << bit)]);
                }
            }
        }
        return table;
    }

    /** A set of variables other than v with v's bit squeezed out. */
    private static int squeeze(int set, int v) {
        // Keeps the bits below v and shifts the bits above v down by one; for set 0b1101 and v = 1
        // the result is 0b111. v's own bit, if set, is dropped.
        int low = set & ((1 << v) - 1);
        return low | ((set >>> (v + 1)) << v);
    }

    private static int squeezeBit(int p, int v) {
        return p < v ? p : p - 1;
    }

    /**
     * Computes log(e^a + e^b), factored around the larger term so exp never overflows; -infinity,
     * the log of zero weight, acts as the identity.
     */
    private static double logAdd(double a, double b) {
        if (a == Double.NEGATIVE_INFINITY) {
            return b;
        }
        if (b == Double.NEGATIVE_INFINITY) {
            return a;
        }
        return a > b ? a + Math.log1p(Math.exp(b - a)) : b + Math.log1p(Math.exp(a - b));
    }

    /** The posterior probabilities of each directed edge and each adjacency. */
    public static final class Result {
        private final double[][] edge;

        Result(double[][] edge) {
            this.edge = edge;
        }

        /** The posterior probability of from --> to. */
        public double getProbability(int from, int to) {
            return edge[from][to];
        }

        /** The posterior probability that i and j are linked either way. */
        public double getAdjacencyProbability(int i, int j) {
            // The two directions cannot both hold in one DAG, so their probabilities add; min
            // absorbs rounding.
            return Math.min(1.0, edge[i][j] + edge[j][i]);
        }
    }
}
