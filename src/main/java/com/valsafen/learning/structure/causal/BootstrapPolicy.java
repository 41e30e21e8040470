package com.valsafen.learning.structure.causal;

/**
 * Whether bootstrap edge stability is computed. {@code null} and a blank name
 * both mean {@link #AUTO}.
 */
public enum BootstrapPolicy {

    /**
     * Run it only when it is cheap enough: at most {@value #AUTO_MAX_VARIABLES}
     * variables and {@value #AUTO_MAX_ROWS} rows, or, given the cost of one
     * search, when at least {@value #MIN_USEFUL_RESAMPLES} resamples fit in
     * {@value #AUTO_BUDGET_MS} ms. The resample count is reduced to what fits,
     * and the resamples are stopped at {@value #AUTO_DEADLINE_FACTOR} times the
     * budget.
     */
    AUTO,

    /** Run it regardless of size. */
    ENABLED,

    /** Never run it. */
    DISABLED;

    /** Widest graph {@link #AUTO} computes stability for. */
    public static final int AUTO_MAX_VARIABLES = 20;

    /** Tallest frame {@link #AUTO} computes stability for. */
    public static final int AUTO_MAX_ROWS = 50_000;

    /** Time budget in ms that {@link #AUTO} plans the resamples within. */
    public static final long AUTO_BUDGET_MS = 120_000L;

    /**
     * Smallest resample count worth running. When the budget affords fewer,
     * {@link #AUTO} runs none.
     */
    public static final int MIN_USEFUL_RESAMPLES = 10;

    /**
     * Factor of the budget after which {@link #AUTO} stops the resamples that
     * are still running.
     */
    public static final double AUTO_DEADLINE_FACTOR = 1.5;

    /**
     * Columns per row above which {@link #AUTO} subsamples the rows rather than
     * bootstrapping them.
     */
    public static final double AUTO_SUBSAMPLE_COLUMNS_PER_ROW = 0.5;

    /**
     * Resamples to run for a run costing {@code singleRunMs}, within the
     * automatic budget, keeping at most {@code requested}. {@link #ENABLED}
     * always gets {@code requested}, {@link #DISABLED} zero; {@link #AUTO} gets
     * zero when fewer than {@link #MIN_USEFUL_RESAMPLES} fit.
     */
    public static int affordableResamples(BootstrapPolicy policy, long singleRunMs, int requested) {
        // Uses the default budget with one resample at a time.
        return affordableResamples(policy, singleRunMs, requested, AUTO_BUDGET_MS);
    }

    /** As {@link #affordableResamples(BootstrapPolicy, long, int)} with an explicit budget. */
    public static int affordableResamples(BootstrapPolicy policy, long singleRunMs, int requested,
                                          long budgetMs) {
        return affordableResamples(policy, singleRunMs, requested, budgetMs, 1);
    }

    /**
     * As {@link #affordableResamples(BootstrapPolicy, long, int, long)} with
     * {@code width} resamples running at a time: the same wall-clock buys
     * {@code width} times as many resamples.
     */
    public static int affordableResamples(BootstrapPolicy policy, long singleRunMs, int requested,
                                          long budgetMs, int width) {
        BootstrapPolicy effective = policy == null ? AUTO : policy;
        if (effective == DISABLED) {
            return 0;
        }
        // A non-positive run cost would divide by zero below, so it is treated as free and the
        // full request is granted.
        if (effective == ENABLED || singleRunMs <= 0) {
            return requested;
        }
        // Cap before widening: a huge budget over a fast run must land on the
        // request again, not on a product that overflows and comes out negative.
        long batches = budgetMs / singleRunMs;
        // Worked numbers: a 120000 ms budget over 5000 ms runs gives 24 batches. With 100
        // requested and width 4 that is 96 resamples. Widening applies only when the unwidened
        // batch count falls short of the request.
        long fit = batches >= requested ? batches : batches * Math.max(1, width);
        if (fit >= requested) {
            return requested;
        }
        // The cast cannot overflow, since fit is below requested, an int. A request under
        // MIN_USEFUL_RESAMPLES that does not fit in full also yields zero, never a partial count.
        return fit >= MIN_USEFUL_RESAMPLES ? (int) fit : 0;
    }

    /** Whether a frame of these dimensions is cheap enough for {@link #AUTO}. */
    public static boolean shouldRun(BootstrapPolicy policy, int nVariables, int rows) {
        BootstrapPolicy effective = policy == null ? AUTO : policy;
        switch (effective) {
            case ENABLED:
                return true;
            case DISABLED:
                return false;
            default:
                return nVariables <= AUTO_MAX_VARIABLES && rows <= AUTO_MAX_ROWS;
        }
    }

    /**
     * Whether stability runs: for {@link #AUTO}, when at least
     * {@link #MIN_USEFUL_RESAMPLES} resamples fit in the budget given
     * {@code singleRunMs}.
     *
     * <p>{@link #ENABLED} runs regardless, {@link #DISABLED} never.
     */
    public static boolean shouldRun(BootstrapPolicy policy, int nVariables, int rows, long singleRunMs) {
        return shouldRun(policy, nVariables, rows, singleRunMs, 1);
    }

    /** As {@link #shouldRun(BootstrapPolicy, int, int, long)} with {@code width} resamples per run. */
    public static boolean shouldRun(BootstrapPolicy policy, int nVariables, int rows, long singleRunMs,
                                    int width) {
        BootstrapPolicy effective = policy == null ? AUTO : policy;
        if (effective != AUTO) {
            return effective == ENABLED;
        }
        // Asking for exactly MIN_USEFUL_RESAMPLES makes the result either that count or zero, so
        // this is a yes/no on whether ten fit. For AUTO the frame dimensions play no part in this
        // overload.
        return affordableResamples(AUTO, singleRunMs, MIN_USEFUL_RESAMPLES,
                AUTO_BUDGET_MS, width) >= MIN_USEFUL_RESAMPLES;
    }

    private static long wallSeconds(long singleRunMs, int resamples, int width) {
        // Batches of width resamples, rounded up, each taking one run.
        int batches = Math.max(1, width);
        // Example: 15000 ms per run, 10 resamples and width 4 give 3 batches, 45000 ms, 45 s. The
        // division truncates to whole seconds.
        return singleRunMs * ((resamples + batches - 1) / batches) / 1000L;
    }

    private static String atATime(int width) {
        // An empty suffix for a width of 1 or less leaves the message describing sequential runs.
        return width > 1 ? " run " + width + " at a time" : "";
    }

    /**
     * Why bootstrap stability will not be computed, when it will not, for the
     * user to act on. {@code null} when it runs or was asked for outright.
     */
    public static String explainSearchCost(BootstrapPolicy policy, long singleRunMs) {
        return explainSearchCost(policy, singleRunMs, 1);
    }

    /** As {@link #explainSearchCost(BootstrapPolicy, long)} with {@code width} resamples per run. */
    public static String explainSearchCost(BootstrapPolicy policy, long singleRunMs, int width) {
        // The zero dimensions are placeholders that the AUTO check does not read. Any explicit
        // non-AUTO policy gets no message.
        if ((policy != null && policy != AUTO) || shouldRun(AUTO, 0, 0, singleRunMs, width)) {
            return null;
        }
        return "Link confidence was not measured: one search over this data costs about "
                + singleRunMs + " ms, so even " + MIN_USEFUL_RESAMPLES + " resamples"
                + atATime(width) + " would take about "
                + wallSeconds(singleRunMs, MIN_USEFUL_RESAMPLES, width) + " s, past the automatic budget"
                + " of " + (AUTO_BUDGET_MS / 1000L) + " s. Set it to Always measure to run it anyway.";
    }

    /** Why stability will not be computed, when it will not, for the user to act on. {@code null} when it runs or was asked for outright. */
    public static String explain(BootstrapPolicy policy, int nVariables, int rows) {
        BootstrapPolicy effective = policy == null ? AUTO : policy;
        if (effective != AUTO) {
            return null;
        }
        // Variables are checked first, so when both limits are exceeded only the variable count is
        // reported.
        if (nVariables > AUTO_MAX_VARIABLES) {
            return "Edge stability was not computed: " + nVariables + " variables is above the automatic"
                    + " limit of " + AUTO_MAX_VARIABLES + ", where the ensemble costs more than the search it wraps."
                    + " Set it to Enabled to run it anyway.";
        }
        if (rows > AUTO_MAX_ROWS) {
            return "Edge stability was not computed: " + rows + " rows is above the automatic limit of "
                    + AUTO_MAX_ROWS + ". Set it to Enabled to run it anyway.";
        }
        return null;
    }

    /**
     * Why fewer resamples than requested were run, for the user to act on.
     * {@code null} when the requested count fit, or when resamples were asked
     * for outright.
     */
    public static String explainBudget(BootstrapPolicy policy, long singleRunMs,
                                       int requested, int affordable) {
        return explainBudget(policy, singleRunMs, requested, affordable, AUTO_BUDGET_MS);
    }

    /** As {@link #explainBudget(BootstrapPolicy, long, int, int)} with an explicit budget. */
    public static String explainBudget(BootstrapPolicy policy, long singleRunMs,
                                       int requested, int affordable, long budgetMs) {
        return explainBudget(policy, singleRunMs, requested, affordable, budgetMs, 1);
    }

    /** As {@link #explainBudget(BootstrapPolicy, long, int, int, long)} with {@code width} resamples per run. */
    public static String explainBudget(BootstrapPolicy policy, long singleRunMs,
                                       int requested, int affordable, long budgetMs, int width) {
        return explainBudget(policy, singleRunMs, requested, affordable, budgetMs, width, false);
    }

    /**
     * As {@link #explainBudget(BootstrapPolicy, long, int, int, long, int)},
     * with {@code perResample} telling whether {@code singleRunMs} is one
     * resample's runtime or one search's runtime.
     */
    public static String explainBudget(BootstrapPolicy policy, long singleRunMs,
                                       int requested, int affordable, long budgetMs, int width,
                                       boolean perResample) {
        // ENABLED and DISABLED get no message, since their count was chosen outright rather than
        // by the budget.
        if (affordable >= requested || (policy != null && policy != AUTO)) {
            return null;
        }
        String unit = perResample ? "one resample of this data took " : "one search over this data took ";
        String cost = unit + singleRunMs + " ms, so " + requested + " resamples"
                + atATime(width) + " would take about "
                + wallSeconds(singleRunMs, requested, width) + " s";
        // Zero affordable means nothing ran, so the message says stability was not computed
        // instead of giving a reduced count.
        if (affordable <= 0) {
            return "Edge stability was not computed: " + cost + ", past the automatic budget of "
                    + (budgetMs / 1000L) + " s. Set it to Always measure to run it anyway.";
        }
        return "Edge stability used " + affordable + " resamples rather than " + requested + ": "
                + cost + ", past the automatic budget of " + (budgetMs / 1000L) + " s.";
    }

    /**
     * Wall-clock deadline for the resamples, or -1 for none. Set only for
     * {@link #AUTO}, at {@link #AUTO_DEADLINE_FACTOR} times the budget.
     */
    public static long deadlineMs(BootstrapPolicy policy, long budgetMs) {
        BootstrapPolicy effective = policy == null ? AUTO : policy;
        if (effective != AUTO) {
            return -1;
        }
        // With the default budget this is 180000 ms. The floor of 1 keeps the deadline positive
        // even for a zero budget, so it never reads as -1 for none.
        return Math.max(1L, (long) Math.ceil(budgetMs * AUTO_DEADLINE_FACTOR));
    }

    /**
     * Whether {@link #AUTO} draws each resample by subsampling rows without
     * replacement rather than bootstrapping: when there are more than
     * {@value #AUTO_SUBSAMPLE_COLUMNS_PER_ROW} columns per row, where the
     * bootstrap's repeated rows make links between unrelated columns look real.
     */
    public static boolean subsamplesByDefault(BootstrapPolicy policy, int nVariables, int rows) {
        BootstrapPolicy effective = policy == null ? AUTO : policy;
        // Needs strictly more columns than half the rows: 30 variables over 50 rows (30 > 25)
        // subsample, 25 over 50 do not.
        return effective == AUTO && nVariables > AUTO_SUBSAMPLE_COLUMNS_PER_ROW * rows;
    }

    /** Why the resamples were subsampled, for the user to act on. */
    public static String explainSubsampling(int nVariables, int rows, double fraction) {
        // The fraction is rounded to a whole percent, e.g. 0.632 reads as 63%.
        return "Link confidence drew " + Math.round(fraction * 100)
                + "% of the rows without replacement for each resample, rather than the bootstrap:"
                + " with " + nVariables + " columns and " + rows + " rows, the bootstrap's repeated rows"
                + " make links between unrelated columns look real.";
    }

    /**
     * Why fewer resamples than planned were used, when the deadline cut the
     * planned count short, for the user to act on. {@code null} otherwise.
     */
    public static String explainDeadline(int planned, int finished, long deadlineMs) {
        if (finished >= planned) {
            return null;
        }
        String reason = "the resamples took longer than one search over this data suggested,"
                + " and the rest were stopped at the time limit of " + (deadlineMs / 1000L) + " s";
        // Below MIN_USEFUL_RESAMPLES the run is reported as not measuring confidence at all, the
        // same floor affordableResamples applies up front.
        if (finished < MIN_USEFUL_RESAMPLES) {
            return "Link confidence was not measured: " + finished + " of " + planned
                    + " resamples finished, fewer than the " + MIN_USEFUL_RESAMPLES + " needed; "
                    + reason + ". Set it to Always measure to run them all.";
        }
        return "Link confidence used " + finished + " resamples rather than " + planned + ": "
                + reason + ".";
    }

    /**
     * Parses a policy name, case-insensitively: {@code null} or blank is
     * {@link #AUTO}.
     *
     * @throws IllegalArgumentException if the name is not a policy
     */
    public static BootstrapPolicy parse(String s) {
        // Whitespace-only input counts as blank, as does null.
        if (s == null || s.trim().isEmpty()) {
            return AUTO;
        }
        String t = s.trim();
        for (BootstrapPolicy p : values()) {
            // Only the constant names match, in any case; any other label is rejected.
            if (p.name().equalsIgnoreCase(t)) {
                return p;
            }
        }
        // The message quotes the input as given, before trimming.
        throw new IllegalArgumentException("Unknown bootstrap policy '" + s
                + "'. Accepted: Auto, Enabled, Disabled.");
    }
}
