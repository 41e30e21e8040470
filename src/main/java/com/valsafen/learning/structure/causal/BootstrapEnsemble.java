/*
 * Builds a bootstrap ensemble of causal graphs: a structure search runs once on the full data and
 * then again on row resamples drawn from seeded random generators, and the graphs are tallied into
 * a Result. Each constructor wraps the data and search into two closures, one for the full-data
 * fit and one that builds and searches a resample from a seed, so run never touches the data
 * directly. The with-methods set fields that run and the closures read at call time, so they must
 * be called before run. run measures or accepts the full-data search time, may trim the resample
 * count under a budget policy and deadline, and fits resamples either sequentially or on a fixed
 * thread pool. Result counts adjacencies, orientations and end-mark pairs across the graphs and
 * derives support figures, consensus graphs and ensemble graphs from those counts.
 */
package com.valsafen.learning.structure.causal;

import com.valsafen.learning.structure.exception.StructureLearningException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.LongFunction;
import java.util.function.Supplier;

import uk.co.agena.minerva.util.Concurrency;
import uk.co.agena.minerva.util.concurrency.CpuMeter;
import uk.co.agena.minerva.util.concurrency.ParallelismAllocation;

/**
 * run writes its timing and resample counters into instance fields, so the getters report only the
 * most recent call.
 */
public class BootstrapEnsemble {

    /**
     * Initial resample count until withResamples replaces it.
     */
    public static final int DEFAULT_RESAMPLES = 50;

    public static final double DEFAULT_SUBSAMPLE_FRACTION = 0.5;

    /**
     * Lowest fraction withSampling accepts; the upper bound is 1.
     */
    public static final double MIN_SAMPLE_FRACTION = 0.1;

    private final Supplier<CausalGraph> originalRun;

    /**
     * Maps a resample seed to the graph searched on that resample; each closure seeds its own
     * Random, so equal seeds give equal resamples.
     */
    private final LongFunction<CausalGraph> resampleRun;

    private final int rowCount;

    /**
     * Null means no budget, and run then fits every requested resample with no deadline.
     */
    private BootstrapPolicy budgetPolicy;

    private long budgetMs = BootstrapPolicy.AUTO_BUDGET_MS;

    /**
     * -1 until run sets it to the full-data search time, either measured or taken from
     * withOriginal.
     */
    private long singleRunMs = -1L;

    /**
     * Per-fit time used for admission: the full-data time, raised to the timed pilot fit when a
     * deadline applies.
     */
    private long plannedRunMs = -1L;

    /**
     * One-slot holder that priced installs on the fitting thread for one fit, so reportCountedMs,
     * called from inside the search on that thread, can replace the wall-clock price; -1 in the
     * slot means nothing was reported.
     */
    private static final ThreadLocal<long[]> COUNTED_PRICE = new ThreadLocal<>();

    /**
     * Resamples whose graphs reach the Result; set to zero when a stop leaves too few of them.
     */
    private int resamplesRun;

    /**
     * Resamples admitted after the budget checks.
     */
    private int resamplesPlanned;

    /**
     * Resamples that completed; stopped lowers this below the planned count when the deadline cuts
     * the batch.
     */
    private int resamplesFinished;

    private final List<String> variableNames;

    private int resamples = DEFAULT_RESAMPLES;

    /**
     * Master seed from which run derives each resample's seed in order.
     */
    private long seed = 0L;

    /**
     * This and sampleFraction are read by the resample closures when they run, not when they are
     * built, so a withSampling call made after construction still takes effect.
     */
    private boolean withReplacement = true;

    private double sampleFraction = 1.0;

    private EnsembleRule ensembleRule = EnsembleRule.ORIGINAL;

    /**
     * Pool width; a width of 1 together with no deadline selects the sequential path in run.
     */
    private int threads = 1;

    /**
     * Whether the full-data graph is counted among the Result's runs.
     */
    private boolean includeOriginal = true;

    /**
     * When non-null, run skips the full-data search and uses this graph and knownOriginalMs
     * instead.
     */
    private CausalGraph knownOriginal = null;

    private long knownOriginalMs = -1L;

    /**
     * The search is applied to the full data for the full-data fit and to a fresh resampled copy
     * for each seed.
     */
    public BootstrapEnsemble(DiscreteDataset data, Function<DiscreteDataset, CausalGraph> search) {
        this.originalRun = () -> search.apply(data);
        this.resampleRun = seed -> search.apply(resampleDiscrete(data, seed, withReplacement, sampleFraction));
        this.rowCount = data.getRowCount();
        this.variableNames = data.getVariableNames();
    }

    public BootstrapEnsemble(MixedDataset data, Function<MixedDataset, CausalGraph> search) {
        this.originalRun = () -> search.apply(data);
        this.resampleRun = seed -> search.apply(resampleMixed(data, seed, withReplacement, sampleFraction));
        this.rowCount = data.getRowCount();
        this.variableNames = data.getVariableNames();
    }

    /**
     * Each dataset of the split is resampled separately so it keeps its share: groups of 100 and
     * 40 rows at fraction 0.5 give 50 and 20 draws. The search then receives a split that maps the
     * stacked rows back to their datasets.
     */
    public BootstrapEnsemble(Dataset data, DatasetSplit split,
                             BiFunction<Dataset, DatasetSplit, CausalGraph> search) {
        split.requireRows(data);
        this.originalRun = () -> search.apply(data, split);
        this.resampleRun = seed -> {
            // One Random drives every group in turn, so the same seed reproduces the same stacked
            // rows.
            Random random = new Random(seed);
            // draw each dataset's rows separately, then stack them into one resampled dataset,
            // recording which dataset each drawn row came from
            int[] sizes = new int[split.size()];
            int total = 0;
            for (int g = 0; g < split.size(); g++) {
                int[] rows = split.rowsOf(g);
                sizes[g] = sampleSize(rows.length, sampleFraction);
                total += sizes[g];
            }
            int[] drawn = new int[total];
            int[] datasetOfRow = new int[total];
            int at = 0;
            for (int g = 0; g < split.size(); g++) {
                int[] rows = split.rowsOf(g);
                // drawRows returns positions within the group, and rows[pick] maps each one back
                // to a row of the full data.
                for (int pick : drawRows(rows.length, sizes[g], withReplacement, random)) {
                    datasetOfRow[at] = g;
                    drawn[at++] = rows[pick];
                }
            }
            // Every variable is kept; only the rows are subset.
            int[] every = new int[data.getVariableCount()];
            for (int v = 0; v < every.length; v++) {
                every[v] = v;
            }
            return search.apply(DatasetSplit.subset(data, drawn, every),
                    new DatasetSplit(split.getNames(), datasetOfRow));
        };
        this.rowCount = data.getRowCount();
        this.variableNames = data.getVariableNames();
    }

    /**
     * Zero or negative counts are rejected; in run the count is also handed to the budget policy.
     */
    public BootstrapEnsemble withResamples(int resamples) {
        if (resamples < 1) {
            throw new IllegalArgumentException("Need at least one resample, got " + resamples);
        }
        this.resamples = resamples;
        return this;
    }

    public BootstrapEnsemble withSeed(long seed) {
        this.seed = seed;
        return this;
    }

    public BootstrapEnsemble withSampling(boolean withReplacement, double fraction) {
        // The negated range test also rejects NaN, because every comparison with NaN is false;
        // 0.05 is rejected, and 1.0 with replacement, the classic bootstrap, is accepted.
        if (!(fraction >= MIN_SAMPLE_FRACTION && fraction <= 1.0)) {
            throw new IllegalArgumentException("The resample fraction must be between " + MIN_SAMPLE_FRACTION+ " and 1, got " + fraction);
        }
        if (!withReplacement && fraction >= 1.0) {
            throw new IllegalArgumentException("Resampling without replacement needs a fraction below 1: "
                    + "drawing every row without replacement is the data itself, and every resample would "
                    + "return the same graph");
        }
        this.withReplacement = withReplacement;
        this.sampleFraction = fraction;
        return this;
    }

    /**
     * Sampling without replacement; only a fraction below 1 is accepted.
     */
    public BootstrapEnsemble withSubsampling(double fraction) {
        return withSampling(false, fraction);
    }

    public BootstrapEnsemble withEnsemble(EnsembleRule rule) {
        this.ensembleRule = (rule == null) ? EnsembleRule.ORIGINAL : rule;
        return this;
    }

    /**
     * The split constructor rounds each group separately, so its total can differ: two groups of 3
     * rows at 0.5 draw 2 each, 4 in all, while this returns round(3.0) = 3.
     */
    public int getResampleSize() {
        return sampleSize(rowCount, sampleFraction);
    }

    public BootstrapEnsemble withThreads(int threads) {
        // Values below 1 become 1.
        this.threads = Math.max(1, threads);
        return this;
    }

    /**
     * Lets run reuse a graph already searched on the full data, with searchMs taken as the time of
     * one run for budget admission; a null graph leaves run to search for itself.
     */
    public BootstrapEnsemble withOriginal(CausalGraph graph, long searchMs) {
        this.knownOriginal = graph;
        this.knownOriginalMs = searchMs;
        return this;
    }

    public BootstrapEnsemble withOriginalIncluded(boolean includeOriginal) {
        this.includeOriginal = includeOriginal;
        return this;
    }

    /**
     * The full-data fit comes first because its time feeds admission, and seeds are drawn only for
     * the count that admission allows.
     */
    public Result run() {
        List<CausalGraph> graphs = new ArrayList<>(resamples + 1);
        CausalGraph original;
        if (knownOriginal != null) {
            original = knownOriginal;
            singleRunMs = knownOriginalMs;
        } else {
            long start = System.currentTimeMillis();
            original = originalRun.get();
            singleRunMs = System.currentTimeMillis() - start;
        }
        if (includeOriginal) {
            graphs.add(original);
        }
        // Starts at the full-data time; only the pilot fit under a deadline can raise it.
        plannedRunMs = singleRunMs;
        // under a budget policy only as many resamples as the policy can afford at the measured run time are run
        int wanted = (budgetPolicy == null)
                ? resamples
                : BootstrapPolicy.affordableResamples(budgetPolicy, singleRunMs, resamples, budgetMs, threads);
        // All three counters start equal; only stopped lowers finished and run below planned.
        resamplesRun = wanted;
        resamplesPlanned = wanted;
        resamplesFinished = wanted;
        // A policy that affords nothing yields a Result holding just the full-data graph, or no
        // graphs at all if it is excluded.
        if (wanted <= 0) {
            return new Result(variableNames, graphs, original, ensembleRule);
        }
        // the seeds are drawn in the same order whether the fits below run sequentially or on the pool
        Random random = new Random(seed);
        // Each resample takes the next value of the master generator, so resample k depends only
        // on the seed and k, and the pilot always gets the first value.
        long[] seeds = new long[wanted];
        for (int i = 0; i < wanted; i++) {
            seeds[i] = random.nextLong();
        }
        // A negative value means no deadline.
        final long deadlineMs = (budgetPolicy == null) ? -1L : BootstrapPolicy.deadlineMs(budgetPolicy, budgetMs);
        // On this sequential path an exception from the search propagates as thrown, whereas on
        // the pool it is wrapped in StructureLearningException.
        if (threads == 1 && deadlineMs < 0L) {
            for (long resampleSeed : seeds) {
                graphs.add(resampleRun.apply(resampleSeed));
            }
            return new Result(variableNames, graphs, original, ensembleRule);
        }
        // Start of the pooled phase; the time the pilot used is subtracted from the deadline
        // before the remaining fits are submitted.
        long wallStart = System.currentTimeMillis();
        int runsDone = 0;
        int offset = 0;
        // Under a deadline one fit is first run and timed on the pool; the remaining resamples are
        // admitted against the slower of that time and the original run's time.
        if (deadlineMs >= 0L) {
            List<Priced> measured = runOnPool(new long[] {seeds[0]}, deadlineMs, 1);
            Priced pilot = measured.get(0);
            // A pilot cancelled by the deadline leaves the cost of a resample unknown, so stopped
            // is called with zero finished and only the full-data graph is kept.
            if (pilot == null) {
                return stopped(graphs, original, 0);
            }
            // Example: a 2000 ms full-data search and a 3500 ms pilot on the pool give a planned
            // time of 3500 ms.
            plannedRunMs = Math.max(singleRunMs, pilot.ms);
            // re-admit against the pool-measured rate; the count can only shrink
            wanted = Math.min(wanted,
                    BootstrapPolicy.affordableResamples(budgetPolicy, plannedRunMs, resamples, budgetMs, threads));
            resamplesRun = wanted;
            resamplesPlanned = wanted;
            resamplesFinished = wanted;
            if (wanted <= 0) {
                return new Result(variableNames, graphs, original, ensembleRule);
            }
            // The pilot's graph counts as the first resample, so the remaining fits start at seed
            // offset one.
            graphs.add(pilot.graph);
            runsDone = 1;
            offset = 1;
        }
        // Seeds beyond the re-admitted count are dropped, and seeds[0] is skipped when the pilot
        // has used it.
        long[] rest = Arrays.copyOfRange(seeds, offset, wanted);
        // Clamped at zero: once the deadline is spent, the tasks are still submitted with a zero
        // timeout, and invokeAll cancels every task that has not finished.
        long remainingMs = deadlineMs < 0 ? -1L
                : Math.max(0L, deadlineMs - (System.currentTimeMillis() - wallStart));
        if (rest.length > 0) {
            // Cancelled tasks come back as nulls and are skipped.
            for (Priced run : runOnPool(rest, remainingMs, threads)) {
                if (run != null) {
                    graphs.add(run.graph);
                    runsDone++;
                }
            }
        }
        // Any cancellation leaves runsDone below the planned count.
        if (runsDone < resamplesPlanned) {
            return stopped(graphs, original, runsDone);
        }
        return new Result(variableNames, graphs, original, ensembleRule);
    }

    /**
     * Records a partial run; the full-data graph, if included, sits at index zero and survives the
     * discard.
     */
    private Result stopped(List<CausalGraph> graphs, CausalGraph original, int finished) {
        resamplesFinished = finished;
        resamplesRun = finished;
        // fewer than ten finished resamples are too few for an ensemble: discard them
        if (finished < BootstrapPolicy.MIN_USEFUL_RESAMPLES) {
            resamplesRun = 0;
            // Removes every resample graph but keeps the full-data graph when it was included.
            graphs.subList(includeOriginal ? 1 : 0, graphs.size()).clear();
        }
        return new Result(variableNames, graphs, original, ensembleRule);
    }

    /**
     * Pairs a resample graph with its price in milliseconds; run uses the pilot's price for
     * admission.
     */
    private static final class Priced {
        final CausalGraph graph;
        final long ms;

        Priced(CausalGraph graph, long ms) {
            this.graph = graph;
            this.ms = ms;
        }
    }

    /**
     * Runs one fit per seed on a pool no wider than the seed count and returns results in seed
     * order, with null for each task that the time limit cancelled; a negative limit waits for all
     * tasks.
     */
    private List<Priced> runOnPool(long[] seeds, long limitMs, int width) {
        // Captured once on the calling thread and passed into every task through
        // callWithAllocation.
        ParallelismAllocation allocation = Concurrency.currentAllocation();
        // when metered, a permit is held around each single fit rather than around the whole batch
        final boolean metered = width > 1 && allocation != null;
        // The pool never has more threads than tasks; both call sites pass at least one seed and
        // width is at least 1, so the size is never zero.
        ExecutorService pool = Executors.newFixedThreadPool(Math.min(width, seeds.length));
        try {
            try {
                List<Callable<Priced>> tasks = new ArrayList<>(seeds.length);
                for (long resampleSeed : seeds) {
                    // Each lambda captures its own resampleSeed, since the loop variable is a
                    // fresh effectively final value on each iteration.
                    tasks.add(CpuMeter.bind(() -> Concurrency.callWithAllocation(allocation, () -> {
                        if (!metered) {
                            return priced(resampleSeed);
                        }
                        // acquire comes before the try, so release runs only after a successful
                        // acquire.
                        allocation.acquire();
                        try {
                            return priced(resampleSeed);
                        } finally {
                            allocation.release();
                        }
                    })));
                }
                // invokeAll waits for every task; with a timeout it cancels the tasks that have
                // not finished when the limit expires.
                List<Future<Priced>> futures = limitMs < 0
                        ? pool.invokeAll(tasks)
                        : pool.invokeAll(tasks, limitMs, TimeUnit.MILLISECONDS);
                List<Priced> out = new ArrayList<>(seeds.length);
                for (Future<Priced> future : futures) {
                    // After invokeAll, get does not block on a future that was not cancelled; a
                    // failed fit rethrows here as ExecutionException and aborts the whole batch.
                    out.add(future.isCancelled() ? null : future.get());
                }
                return out;
            } catch (InterruptedException ex) {
                // Restores the interrupt flag before converting the exception.
                Thread.currentThread().interrupt();
                throw new StructureLearningException("Bootstrap interrupted", ex);
            } catch (Exception ex) {
                // Any other failure, including an exception from the search, is wrapped together
                // with its message.
                throw new StructureLearningException("A bootstrap resample failed: " + ex.getMessage(), ex);
            }
        } finally {
            // shutdown does not wait, so a fit cancelled by the timeout may still be finishing
            // when this method returns.
            pool.shutdown();
        }
    }

    // Runs one resample and prices it by the milliseconds the search reports through reportCountedMs,
    // falling back to the wall time of the whole fit when nothing is reported.
    private Priced priced(long resampleSeed) {
        // A one-element array, so the search thread can write the price through reportCountedMs
        // while this frame reads it.
        long[] counted = new long[] {-1L};
        COUNTED_PRICE.set(counted);
        long start = System.currentTimeMillis();
        try {
            CausalGraph graph = resampleRun.apply(resampleSeed);
            return new Priced(graph, counted[0] >= 0 ? counted[0] : System.currentTimeMillis() - start);
        } finally {
            // Removed in finally so the next fit on the same pool thread never sees a stale
            // holder.
            COUNTED_PRICE.remove();
        }
    }

    /**
     * Called from inside a search to set the price of the current fit; outside priced, as on the
     * sequential path or the full-data fit, no holder is set and the call does nothing.
     */
    public static void reportCountedMs(long countedMs) {
        long[] counted = COUNTED_PRICE.get();
        if (counted != null) {
            counted[0] = countedMs;
        }
    }

    /**
     * Keeps the current budgetMs, which starts as the policy's automatic value.
     */
    public BootstrapEnsemble withBudget(BootstrapPolicy policy) {
        this.budgetPolicy = policy;
        return this;
    }

    public BootstrapEnsemble withBudget(BootstrapPolicy policy, long budgetMs) {
        this.budgetPolicy = policy;
        this.budgetMs = budgetMs;
        return this;
    }

    public long getBudgetMs() {
        return budgetMs;
    }

    public long getSingleRunMs() {
        return singleRunMs;
    }

    public long getPlannedRunMs() {
        return plannedRunMs;
    }

    public int getResamplesRun() {
        return resamplesRun;
    }

    public int getResamplesPlanned() {
        return resamplesPlanned;
    }

    public int getResamplesFinished() {
        return resamplesFinished;
    }

    /**
     * Rounds fraction times rows to the nearest whole count, clamped between one and the row
     * count: 7 rows at 0.5 give round(3.5) = 4, and 1 row at 0.1 gives 1 rather than 0.
     */
    static int sampleSize(int rowCount, double fraction) {
        if (fraction >= 1.0) {
            return rowCount;
        }
        return (int) Math.max(1L, Math.min(rowCount, Math.round(fraction * rowCount)));
    }

    /**
     * Returns row positions in [0, rowCount): with replacement they follow draw order and may
     * repeat; without replacement they are distinct and sorted ascending.
     */
    static int[] drawRows(int rowCount, int size, boolean withReplacement, Random random) {
        int[] drawn = new int[size];
        if (withReplacement) {
            for (int r = 0; r < size; r++) {
                drawn[r] = random.nextInt(rowCount);
            }
            return drawn;
        }
        // without replacement is a partial Fisher-Yates shuffle: the first size slots of a uniformly
        // shuffled row set are a uniform size-subset without replacement
        int[] pool = new int[rowCount];
        for (int r = 0; r < rowCount; r++) {
            pool[r] = r;
        }
        for (int r = 0; r < size; r++) {
            // pick ranges over the slots not yet chosen; with rowCount 5 and r at 2, it picks from
            // slots 2 to 4.
            int pick = r + random.nextInt(rowCount - r);
            int swap = pool[r];
            pool[r] = pool[pick];
            pool[pick] = swap;
        }
        System.arraycopy(pool, 0, drawn, 0, size);
        // Sorting keeps the subsample in source row order, and the draw stays reproducible for a
        // given seed.
        Arrays.sort(drawn);
        return drawn;
    }

    /**
     * Builds the resample as rows of state labels and passes them to DiscreteDataset.fromRows.
     */
    private static DiscreteDataset resampleDiscrete(DiscreteDataset data, long resampleSeed,
                                              boolean withReplacement, double fraction) {
        Random random = new Random(resampleSeed);
        int rowCount = data.getRowCount();
        int variableCount = data.getVariableCount();
        int[] sources = drawRows(rowCount, sampleSize(rowCount, fraction), withReplacement, random);
        int[][] columns = new int[variableCount][];
        for (int v = 0; v < variableCount; v++) {
            columns[v] = data.getColumn(v);
        }
        List<List<String>> rows = new ArrayList<>(sources.length);
        List<List<String>> labels = new ArrayList<>(variableCount);
        for (int v = 0; v < variableCount; v++) {
            labels.add(data.getStateLabels(v));
        }
        for (int source : sources) {
            List<String> row = new ArrayList<>(variableCount);
            for (int v = 0; v < variableCount; v++) {
                row.add(labels.get(v).get(columns[v][source]));
            }
            rows.add(row);
        }
        // Every state of each variable must appear in the resample: for each state the draw missed,
        // add a row holding that state and the first state of every other variable.
        List<String> filler = new ArrayList<>(variableCount);
        for (int v = 0; v < variableCount; v++) {
            filler.add(labels.get(v).get(0));
        }
        int drawn = rows.size();
        // Only the drawn rows are scanned, so filler rows do not count as sightings. For example,
        // if variable A has states x, y and z and z was never drawn, one row is added holding z
        // and the first state of every other variable.
        for (int v = 0; v < variableCount; v++) {
            boolean[] seen = new boolean[labels.get(v).size()];
            for (int r = 0; r < drawn; r++) {
                // Converts each drawn label back to its state index to mark it seen.
                seen[labels.get(v).indexOf(rows.get(r).get(v))] = true;
            }
            for (int s = 0; s < seen.length; s++) {
                if (!seen[s]) {
                    List<String> extra = new ArrayList<>(filler);
                    extra.set(v, labels.get(v).get(s));
                    rows.add(extra);
                }
            }
        }
        return DiscreteDataset.fromRows(data.getVariableNames(), rows);
    }

    /**
     * Tallies edge evidence over the graphs once, at construction, and answers every query from
     * those counts; runs is the number of graphs, the full-data graph included when it was added.
     */
    public static class Result {

        private final List<String> names;
        private final int runs;
        /**
         * Symmetric: both [i][j] and [j][i] count the runs that found the pair.
         */
        private final int[][] adjacencyCounts;
        /**
         * [i][j] counts the runs that directed i to j.
         */
        private final int[][] directionCounts;
        // how often each mark pair occurred on each pair, keyed by low * size + high
        private final Map<Integer, int[]> typeCounts = new HashMap<>();
        // whether any bootstrapped edge carried a circle mark or two arrowheads; this decides
        // whether an undetermined end is read as a circle or as a tail
        private final boolean latentMarks;
        private final CausalGraph original;
        private final EnsembleRule rule;

        // without an original graph, under the ORIGINAL rule
        Result(List<String> names, List<CausalGraph> graphs) {
            this(names, graphs, null, EnsembleRule.ORIGINAL);
        }

        Result(List<String> names, List<CausalGraph> graphs, CausalGraph original, EnsembleRule rule) {
            this.names = names;
            this.runs = graphs.size();
            this.original = original;
            this.rule = (rule == null) ? EnsembleRule.ORIGINAL : rule;
            int size = names.size();
            this.adjacencyCounts = new int[size][size];
            this.directionCounts = new int[size][size];
            boolean latent = false;
            for (CausalGraph graph : graphs) {
                for (int[] edge : graph.edgeList()) {
                    int i = edge[0];
                    int j = edge[1];
                    adjacencyCounts[i][j]++;
                    adjacencyCounts[j][i]++;
                    // isDirected is checked both ways, so an edge listed as (i, j) that points
                    // from j to i still counts under [j][i]; an edge directed neither way adds
                    // only to adjacency.
                    if (graph.isDirected(i, j)) {
                        directionCounts[i][j]++;
                    } else if (graph.isDirected(j, i)) {
                        directionCounts[j][i]++;
                    }
                    // marks for pair (i,j): mark at i is markAt(j,i), mark at j is markAt(i,j)
                    byte atI = graph.markAt(j, i);
                    byte atJ = graph.markAt(i, j);
                    // The key is i * size + j in the order the edge is listed, and the 16 counters
                    // hold one slot per base-4 code.
                    typeCounts.computeIfAbsent(i * size + j, key -> new int[16])[typeCode(atI, atJ)]++;
                    // Once set, latent stays true for the rest of the loop.
                    latent |= (atI == CausalGraph.CIRCLE) || (atJ == CausalGraph.CIRCLE)
                            || (atI == CausalGraph.ARROW && atJ == CausalGraph.ARROW);
                }
            }
            this.latentMarks = latent;
        }

        // a mark-pair code, base 4 (0 none, 1 tail, 2 arrow, 3 circle): --> is 1*4+2 = 6, <-- is 2*4+1 = 9,
        // o-o is 3*4+3 = 15
        private static int typeCode(byte markAtI, byte markAtJ) {
            return markAtI * 4 + markAtJ;
        }

        public CausalGraph getGraph() {
            // Under ORIGINAL this returns the full-data graph as given, which is null when the
            // two-argument constructor was used.
            return (rule == EnsembleRule.ORIGINAL) ? original : ensembleGraph(rule);
        }

        public EnsembleRule getRule() {
            return rule;
        }

        // the fraction of runs that found the pair with exactly these marks at i and at j
        public double getEdgeTypeSupport(int i, int j, byte markAtI, byte markAtJ) {
            if (i == j || (markAtI == CausalGraph.NONE) || (markAtJ == CausalGraph.NONE)) {
                return 0.0;
            }
            int[] counts = (i < j) ? typeCounts.get(i * names.size() + j) : typeCounts.get(j * names.size() + i);
            if (counts == null) {
                return 0.0;
            }
            int code = (i < j) ? typeCode(markAtI, markAtJ) : typeCode(markAtJ, markAtI); // normalize to low-high
            return (double) counts[code] / runs;
        }

        // Builds a graph from the mark counts under an inclusion rule. Each kept pair takes its most
        // frequent mark pair; where several mark pairs tie, an end they disagree on becomes undetermined
        // (a circle if latent marks were seen, else a tail). Pairs are added strongest first, and a
        // directed edge that would close a cycle is made undetermined at both ends.
        public CausalGraph ensembleGraph(EnsembleRule rule) {
            if (rule == null || rule == EnsembleRule.ORIGINAL) {
                return original;
            }
            int size = names.size();
            byte undetermined = latentMarks ? CausalGraph.CIRCLE : CausalGraph.TAIL;
            List<int[]> kept = new ArrayList<>();
            for (Map.Entry<Integer, int[]> entry : typeCounts.entrySet()) {
                // Reverses the i * size + j packing: with 10 variables, key 37 is pair 3 and 7.
                int i = entry.getKey() / size;
                int j = entry.getKey() % size;
                int[] counts = entry.getValue();
                int top = 0;
                for (int c : counts) {
                    top = Math.max(top, c);
                }
                int adjacent = adjacencyCounts[i][j];   // runs that found the pair
                boolean keep;
                switch (rule) {
                    case PRESERVED:
                        keep = (top > 0);                 // any run that found the pair
                        break;
                    // Example: over 20 runs, a pair found in 12 whose leading mark pair occurs 9
                    // times is kept, since 9 > 20 - 12 = 8.
                    case HIGHEST:
                        keep = (top > runs - adjacent);   // the leading mark pair beats the runs that lost the pair
                        break;
                    // Every other rule falls to the majority test; over 20 runs the pair must
                    // appear in at least 11.
                    default:
                        keep = (2 * adjacent > runs);     // the pair found in a strict majority of runs
                }
                if (!keep) {
                    continue;
                }
                // take the leading mark pair; an end on which tied leaders disagree is undetermined
                byte atI = CausalGraph.NONE;
                byte atJ = CausalGraph.NONE;
                // Codes are visited in ascending order, and the first leader sets each end; a
                // later tied leader with a different mark turns that end undetermined, so tied -->
                // (6) and <-- (9) leave both ends undetermined.
                for (int code = 0; code < counts.length; code++) {
                    if (counts[code] == top) {
                        byte leaderAtI = (byte) (code / 4);
                        byte leaderAtJ = (byte) (code % 4);
                        atI = (atI == CausalGraph.NONE || atI == leaderAtI) ? leaderAtI : undetermined;
                        atJ = (atJ == CausalGraph.NONE || atJ == leaderAtJ) ? leaderAtJ : undetermined;
                    }
                }
                // Each entry holds i, j, the leading count and the two chosen marks, which are
                // cast back to bytes below.
                kept.add(new int[] {i, j, top, atI, atJ});
            }
            // Sorts by leading count, then adjacency count, both descending, then by indices, so
            // which edge yields to the cycle guard does not depend on HashMap iteration order.
            kept.sort(Comparator.<int[]>comparingInt(e -> -e[2]).thenComparingInt(e -> -adjacencyCounts[e[0]][e[1]])
                    .thenComparingInt(e -> e[0]).thenComparingInt(e -> e[1]));
            CausalGraph graph = new CausalGraph(names);
            for (int[] edge : kept) {
                int i = edge[0];
                int j = edge[1];
                byte atI = (byte) edge[3];
                byte atJ = (byte) edge[4];
                // a tail at one end and an arrow at the other is directed; make it undetermined if it closes a cycle
                boolean forward = (atI == CausalGraph.TAIL) && (atJ == CausalGraph.ARROW);
                boolean backward = (atI == CausalGraph.ARROW) && (atJ == CausalGraph.TAIL);
                if ((forward && graph.wouldCreateCycle(i, j)) || (backward && graph.wouldCreateCycle(j, i))) {
                    atI = undetermined;
                    atJ = undetermined;
                }
                graph.setEdge(i, j, atI, atJ);
            }
            return graph;
        }

        public int getRuns() {
            return runs;
        }

        /**
         * The fraction of runs that found the pair; symmetric in i and j.
         */
        public double getEdgeSupport(int i, int j) {
            return (double) adjacencyCounts[i][j] / runs;
        }

        /**
         * Not symmetric: the fraction of runs orienting from toward to, where an undirected
         * finding counts for neither direction.
         */
        public double getDirectionSupport(int from, int to) {
            return (double) directionCounts[from][to] / runs;
        }

        public CausalGraph consensus(double minimumSupport) {
            // Rounds up: a support of 0.5 over 15 runs needs 8 runs (ceil of 7.5); the > 0 test
            // below keeps a zero threshold from admitting unseen pairs.
            int threshold = (int) Math.ceil(minimumSupport * runs);
            CausalGraph graph = new CausalGraph(names);
            // direction is decided in order of evidence: strong edges are oriented first, so a weak
            // edge need not beat a strong edge around the same cycle
            List<int[]> candidates = new ArrayList<>();
            for (int i = 0; i < names.size(); i++) {
                for (int j = i + 1; j < names.size(); j++) {
                    if (adjacencyCounts[i][j] >= threshold && adjacencyCounts[i][j] > 0) {
                        candidates.add(new int[] {i, j});
                    }
                }
            }
            candidates.sort(Comparator.<int[]>comparingInt(e -> -adjacencyCounts[e[0]][e[1]])
                    .thenComparingInt(e -> e[0]).thenComparingInt(e -> e[1]));
            for (int[] edge : candidates) {
                int i = edge[0];
                int j = edge[1];
                int forward = directionCounts[i][j];
                int backward = directionCounts[j][i];
                // A tie, including a pair that no run directed, gives an undirected edge.
                if (forward == backward) {
                    graph.addUndirected(i, j);
                    continue;
                }
                int from = (forward > backward) ? i : j;
                int to = (from == i) ? j : i;
                // take the better supported direction where the acyclicity guard allows, else the
                // opposite orientation, else leave it undirected
                if (!graph.wouldCreateCycle(from, to)) {
                    graph.addDirected(from, to);
                } else if (!graph.wouldCreateCycle(to, from)) {
                    graph.addDirected(to, from);
                } else {
                    graph.addUndirected(i, j);
                }
            }
            return graph;
        }

        /**
         * Lists every pair found at least once, most supported first, with the arrow showing the
         * majority direction, as in "A --> B: 12/20 (60%)"; the sort is stable, so equal counts
         * keep index order.
         */
        public List<String> supportTable() {
            List<int[]> edges = new ArrayList<>();
            for (int i = 0; i < names.size(); i++) {
                for (int j = i + 1; j < names.size(); j++) {
                    if (adjacencyCounts[i][j] > 0) {
                        edges.add(new int[] {i, j});
                    }
                }
            }
            edges.sort(Comparator.<int[]>comparingInt(e -> -adjacencyCounts[e[0]][e[1]]));
            List<String> lines = new ArrayList<>(edges.size());
            for (int[] edge : edges) {
                int i = edge[0];
                int j = edge[1];
                int forward = directionCounts[i][j];
                int backward = directionCounts[j][i];
                String arrow = (forward > backward) ? " --> " : (backward > forward) ? " <-- " : " --- ";
                lines.add(String.format("%s%s%s: %d/%d (%.0f%%)",
                        names.get(i), arrow, names.get(j), adjacencyCounts[i][j], runs,
                        100.0 * adjacencyCounts[i][j] / runs));
            }
            return lines;
        }

        /**
         * Keeps pairs whose support lies in [lower, upper], both ends inclusive, with the support
         * nearest one half first; unseen pairs qualify when lower is 0.
         */
        public List<String> uncertainEdges(double lower, double upper) {
            List<String> lines = new ArrayList<>();
            List<int[]> edges = new ArrayList<>();
            for (int i = 0; i < names.size(); i++) {
                for (int j = i + 1; j < names.size(); j++) {
                    double support = getEdgeSupport(i, j);
                    if (support >= lower && support <= upper) {
                        edges.add(new int[] {i, j});
                    }
                }
            }
            edges.sort(Comparator.comparingDouble(e -> Math.abs(getEdgeSupport(e[0], e[1]) - 0.5)));
            for (int[] edge : edges) {
                lines.add(String.format("%s and %s: found in %.0f%% of runs",
                        names.get(edge[0]), names.get(edge[1]), 100.0 * getEdgeSupport(edge[0], edge[1])));
            }
            return lines;
        }

        @Override
        public String toString() {
            return "BootstrapEnsemble.Result(" + runs + " runs over " + names.size() + " variables)";
        }
    }

    @Override
    public String toString() {
        return "BootstrapEnsemble(" + resamples + " resamples, " + threads + " threads, seed " + seed + ")";
    }

    /**
     * Works like resampleDiscrete, but continuous values are written as Double.toString text, and
     * the name of every discrete variable is passed to fromRows in forcedDiscrete.
     */
    private static MixedDataset resampleMixed(MixedDataset data, long resampleSeed,
            boolean withReplacement, double fraction) {
        Random random = new Random(resampleSeed);
        int rowCount = data.getRowCount();
        int variableCount = data.getVariableCount();
        int[] sources = drawRows(rowCount, sampleSize(rowCount, fraction), withReplacement, random);
        List<String> names = data.getVariableNames();
        Set<String> forcedDiscrete = new LinkedHashSet<>();
        for (int v = 0; v < variableCount; v++) {
            if (data.isDiscrete(v)) {
                forcedDiscrete.add(names.get(v));
            }
        }
        double[][] continuous = new double[variableCount][];
        int[][] discrete = new int[variableCount][];
        List<List<String>> labels = new ArrayList<>(variableCount);
        for (int v = 0; v < variableCount; v++) {
            if (data.isDiscrete(v)) {
                discrete[v] = data.getDiscreteColumn(v);
                labels.add(data.getStateLabels(v));
            } else {
                continuous[v] = data.getContinuousColumn(v);
                labels.add(null);
            }
        }
        List<List<String>> rows = new ArrayList<>(sources.length);
        for (int source : sources) {
            List<String> row = new ArrayList<>(variableCount);
            for (int v = 0; v < variableCount; v++) {
                row.add(data.isDiscrete(v)
                        ? labels.get(v).get(discrete[v][source])
                        : Double.toString(continuous[v][source]));
            }
            rows.add(row);
        }
        // for each discrete state the draw missed, add a copy of the first drawn row holding that state
        int drawn = rows.size();
        for (int v = 0; v < variableCount; v++) {
            if (!data.isDiscrete(v)) {
                continue;
            }
            boolean[] seen = new boolean[labels.get(v).size()];
            for (int r = 0; r < drawn; r++) {
                // A label that is not among the states gives -1 and is skipped.
                int index = labels.get(v).indexOf(rows.get(r).get(v));
                if (index >= 0) {
                    seen[index] = true;
                }
            }
            for (int state = 0; state < seen.length; state++) {
                if (!seen[state]) {
                    // Filler rows copy the first drawn row, so its continuous values and other
                    // states repeat; at least one row exists because sampleSize returns at least
                    // one.
                    List<String> extra = new ArrayList<>(rows.get(0));
                    extra.set(v, labels.get(v).get(state));
                    rows.add(extra);
                }
            }
        }
        return MixedDataset.fromRows(names, rows, forcedDiscrete, 0);
    }
}
