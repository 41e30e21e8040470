/*
 * Decides whether an exact calculation runs. A caller first estimates its cost with estimateMs,
 * which times a few local scores and counts the families to score. That estimate goes to decide,
 * which applies its checks in a fixed order. decide returns a Decision whose null reason means
 * run.
 */
package com.valsafen.learning.structure.causal;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Random;

/**
 * Whether an exact calculation (link confidence, optimality) runs: always, never, or
 * automatically when its estimated cost fits the time allowed.
 */
public enum ExactPolicy {
    AUTO, ENABLED, DISABLED;

    /** The most variables an exact calculation takes: its tables grow as 2^n. */
    public static final int MAX_VARIABLES = 20;

    /** The time AUTO allows when the caller names none; the bootstrap's own automatic budget. */
    public static final long DEFAULT_ALLOWANCE_MS = BootstrapPolicy.AUTO_BUDGET_MS;

    /** Nanoseconds per step of the subset tables, on top of the local scores. */
    private static final double NANOS_PER_SUBSET_STEP = 20.0;

    /** The searches whose objective is the score the exact calculation uses. */
    private static final EnumSet<StructureDiscovery.Algorithm> SCORE_SEARCHES = EnumSet.of(
            StructureDiscovery.Algorithm.GES, StructureDiscovery.Algorithm.BOSS, StructureDiscovery.Algorithm.BOSS_GES,
            StructureDiscovery.Algorithm.GRASP, StructureDiscovery.Algorithm.HC, StructureDiscovery.Algorithm.HC_STABLE,
            StructureDiscovery.Algorithm.TABU, StructureDiscovery.Algorithm.MAHC, StructureDiscovery.Algorithm.EXACT,
            StructureDiscovery.Algorithm.AUTO);

    /** Why a calculation does not run. */
    public enum Reason { DISABLED, NOT_THE_OBJECTIVE, DISQUALIFIED, TOO_MANY_VARIABLES, TOO_SLOW }

    /**
     * Parses a policy name, case-insensitively: null or blank is AUTO.
     *
     * @throws IllegalArgumentException if the name is not a policy
     */
    public static ExactPolicy parse(String s) {
        // Trimmed input is compared ignoring case, so " Enabled " parses to ENABLED.
        if (s == null || s.trim().isEmpty()) {
            return AUTO;
        }
        for (ExactPolicy policy : values()) {
            if (policy.name().equalsIgnoreCase(s.trim())) {
                return policy;
            }
        }
        throw new IllegalArgumentException("Unknown exact policy '" + s + "'; use auto, enabled or disabled.");
    }

    /** True when the search optimises the score, so the exact figures speak of its objective. */
    public static boolean scoreIsTheObjective(StructureDiscovery.Algorithm algorithm) {
        return SCORE_SEARCHES.contains(algorithm);
    }

    /** True when the search optimises the score but may stop short of the best network. */
    public static boolean shortfallIsPossible(StructureDiscovery.Algorithm algorithm) {
        // Of the score searches, only EXACT is treated as never falling short.
        return scoreIsTheObjective(algorithm) && algorithm != StructureDiscovery.Algorithm.EXACT;
    }

    /**
     * The estimated milliseconds of an exact calculation: every allowed parent set of every
     * variable scored, at a cost per family timed on this score, plus the subset tables.
     */
    public static long estimateMs(Score score, int variables, int maxParents) {
        // Above 40 variables the estimate saturates at Long.MAX_VALUE, which decide reports as too
        // long to say.
        if (variables > 40) {
            return Long.MAX_VALUE;
        }
        int limit = maxParents > 0 ? Math.min(maxParents, variables - 1) : variables - 1;
        double families = 0;
        double choose = 1;
        // families sums C(variables - 1, k) for k up to limit by updating choose in place; with 5
        // variables and limit 2 it is 1 + 4 + 6 = 11, and times 5 children it becomes 55.
        for (int k = 0; k <= limit; k++) {
            families += choose;
            choose = choose * (variables - 1 - k) / (k + 1);
        }
        families *= variables;
        // The subset tables cost 20 ns per step over n^2 * 2^n steps; for 10 variables that is 20
        // * 100 * 1024 = 2,048,000 ns, about 2 ms before the families are added.
        double nanos = familyNanos(score, variables, limit) * families
                + NANOS_PER_SUBSET_STEP * variables * variables * Math.pow(2, variables);
        // The result is rounded up, so any nonzero cost is at least 1 ms.
        return (long) Math.ceil(nanos / 1e6);
    }

    /** The mean time of a few local scores with up to three random parents. */
    private static double familyNanos(Score score, int variables, int limit) {
        if (variables < 2) {
            return 0.0;
        }
        // A fixed seed picks the same families on each call, so estimates differ only by timing
        // noise.
        Random random = new Random(17);
        int trials = 8;
        long started = System.nanoTime();
        for (int t = 0; t < trials; t++) {
            int child = random.nextInt(variables);
            // Trials cycle through 0, 1, 2 and 3 parents, capped by the limit.
            int size = Math.min(Math.min(limit, 3), t % 4);
            // size is at most limit, which is at most variables - 1, so the infinite stream always
            // yields enough distinct non-child indices to finish.
            int[] parents = random.ints(0, variables).filter(p -> p != child).distinct().limit(size).sorted().toArray();
            score.localScore(child, parents);
        }
        // The wall-clock time covers drawing the random parents as well as scoring.
        return (System.nanoTime() - started) / (double) trials;
    }

    /** Decides with the default allowance. */
    public static Decision decide(String what, ExactPolicy policy, StructureDiscovery.Algorithm algorithm,
                                  int variables, String disqualifier, long estimateMs) {
        return decide(what, policy, algorithm, variables, disqualifier, estimateMs, DEFAULT_ALLOWANCE_MS);
    }

    /**
     * Decides whether the named calculation runs. Checked in order: switched off, a search whose
     * objective is not the score, a disqualifier, too many variables, and under AUTO an estimate
     * over the allowance. ENABLED runs whatever the estimate.
     */
    public static Decision decide(String what, ExactPolicy policy, StructureDiscovery.Algorithm algorithm,
                                  int variables, String disqualifier, long estimateMs, long allowanceMs) {
        // A null policy is treated as DISABLED, and neither one produces a message.
        if (policy == null || policy == DISABLED) {
            return new Decision(Reason.DISABLED, null);
        }
        if (!scoreIsTheObjective(algorithm)) {
            return new Decision(Reason.NOT_THE_OBJECTIVE, what + " was not calculated exactly: " + algorithm
                    + " does not optimise the score the exact calculation uses.");
        }
        if (disqualifier != null) {
            return new Decision(Reason.DISQUALIFIED, what + " was not calculated exactly: " + disqualifier + ".");
        }
        if (variables > MAX_VARIABLES) {
            return new Decision(Reason.TOO_MANY_VARIABLES, what + " was not calculated exactly: " + variables
                    + " variables, above the exact limit of " + MAX_VARIABLES + ".");
        }
        // Only AUTO is held to the estimate; ENABLED can still be stopped by the earlier checks.
        if (policy == AUTO && estimateMs > allowanceMs) {
            return new Decision(Reason.TOO_SLOW, what + " was not calculated exactly: it was estimated at "
                    + (estimateMs == Long.MAX_VALUE ? "too long to say" : String.format(Locale.ROOT, "%.1f s", estimateMs / 1000.0))
                    + ", over the " + String.format(Locale.ROOT, "%.0f s", allowanceMs / 1000.0)
                    + " allowed. Set it to enabled to run it anyway.");
        }
        // Both fields are null, so the calculation runs.
        return new Decision(null, null);
    }

    /** Whether to run, and if not, why. */
    public static final class Decision {
        private final Reason reason;
        private final String why;

        Decision(Reason reason, String why) {
            this.reason = reason;
            this.why = why;
        }

        public boolean shouldRun() {
            return reason == null;
        }

        /** Why it does not run; null when it runs. */
        public Reason getReason() {
            return reason;
        }

        /** The reason as the analyst should read it; null when it runs or was switched off. */
        public String getWhy() {
            return why;
        }
    }
}
