/*
 * Wraps ExactStructureSearch for callers. Request gathers settings through chained setters, and
 * run resolves AUTO to a method. It then runs the search, passing the time limit and incumbent
 * only under A*, and wraps the search's errors. Finally it applies required adjacencies, the
 * equivalence class and the knowledge orientations to the DAG. The resulting ExactRun keeps the
 * request's settings to write the note and the stored JSON.
 */
package com.valsafen.learning.structure.causal;

import com.valsafen.learning.structure.exception.StructureLearningException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * One run of the exact search as the Exact algorithm and SP-FCI use it: the method chosen, the
 * network found, whether it is proven the best, and a note saying so.
 */
public final class ExactRun {

    /** How the exact search runs. */
    public enum Method {
        /** Dynamic programming up to the variable limit, A* above it. */
        AUTO,
        /** Dynamic programming over every variable subset; always proves optimality. */
        DP,
        /** A* over the order graph; may stop at a time limit with the best network found. */
        ASTAR;

        /**
         * Parses a method name, case-insensitively: null or blank is AUTO, and "a*" is ASTAR.
         *
         * @throws StructureLearningException the text names no method
         */
        public static Method parse(String s) {
            if (s == null || s.trim().isEmpty()) {
                return AUTO;
            }
            // The name is trimmed and uppercased with Locale.ROOT, so " dp " gives DP whatever the
            // default locale.
            String name = s.trim().toUpperCase(Locale.ROOT);
            // "A*" is matched before the names, since no constant is spelled that way.
            if (name.equals("A*")) {
                return ASTAR;
            }
            for (Method method : values()) {
                if (method.name().equals(name)) {
                    return method;
                }
            }
            throw new StructureLearningException("Unknown exact method '" + s + "'; use auto, dp or astar.");
        }
    }

    private final Method method;
    private final ExactStructureSearch.Result found;
    private final CausalGraph graph;
    private final int variables;
    private final int maxParents;
    /**
     * Boxed so that unset, for mixed or unknown data, stays distinct from false and is left out of
     * the JSON.
     */
    private final Boolean categorical;
    /**
     * Named in the note and JSON only when the result came from the incumbent.
     */
    private final String incumbentSource;
    private final long timeLimitMillis;

    /**
     * method is the resolved one and never AUTO, since run passes the result of resolve().
     */
    private ExactRun(Request request, Method method, ExactStructureSearch.Result found, CausalGraph graph) {
        this.method = method;
        this.found = found;
        this.graph = graph;
        this.variables = request.score.getVariableCount();
        this.maxParents = request.maxParents;
        this.categorical = request.categorical;
        this.incumbentSource = request.incumbentSource;
        this.timeLimitMillis = request.timeLimitMillis;
    }

    /** A request for an exact run under this score and knowledge. */
    public static Request request(Score score, Knowledge knowledge) {
        return new Request(score, knowledge);
    }

    /** The network found: the equivalence class under a score-equivalent score, else the DAG. */
    public CausalGraph getGraph() {
        return graph;
    }

    /** True when no network scores higher. */
    public boolean isProvenOptimal() {
        return found.isProvenOptimal();
    }

    /** What the run found, as the analyst should read it. */
    public String getNote() {
        // Anything but DP is A* here, because the stored method is always resolved.
        String how = method == Method.DP ? "dynamic programming" : "A*";
        if (found.isProvenOptimal()) {
            return "Exact (" + how + ") found the highest-scoring network over " + variables + " variables"
                    + (found.isFromIncumbent() ? ", which is " + incumbentSource : "") + ": score "
                    + String.format(Locale.ROOT, "%.4f", found.getBestScore()) + ", in " + found.getElapsedMs() + " ms.";
        }
        // The gap is the upper bound less the score found; with an upper bound of -100.0 and a
        // score of -103.5, the note says at most 3.5000 below the best.
        return "Exact (" + how + ") stopped at its time limit of " + timeLimitMillis + " ms. The network returned"
                + (found.isFromIncumbent() ? ", " + incumbentSource + "," : "") + " scores "
                + String.format(Locale.ROOT, "%.4f", found.getBestScore()) + ", at most "
                + String.format(Locale.ROOT, "%.4f", found.getUpperBound() - found.getBestScore())
                + " below the best possible; it is not proven the best.";
    }

    /** The run's figures, as stored with the model. */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("method", method.name());
        json.put("variables", variables);
        // Request stores every kind of no limit as 0, so only a real limit is written.
        if (maxParents > 0) {
            json.put("maxParents", maxParents);
        }
        if (categorical != null) {
            json.put("categorical", categorical);
        }
        json.put("score", found.getBestScore());
        json.put("upperBound", found.getUpperBound());
        json.put("optimal", found.isProvenOptimal());
        json.put("timedOut", found.isTimedOut());
        if (found.isFromIncumbent()) {
            json.put("incumbent", incumbentSource);
        }
        json.put("elapsedMs", found.getElapsedMs());
        json.put("note", getNote());
        return json;
    }

    /** The settings of an exact run, then run(). */
    public static final class Request {
        private final Score score;
        private final Knowledge knowledge;
        /**
         * Stays AUTO until method() is called; passing null there also means AUTO.
         */
        private Method method = Method.AUTO;
        private int maxParents;
        /**
         * Defaults to the same variable limit that ExactPolicy applies to exact calculations.
         */
        private int dpMaxVariables = ExactPolicy.MAX_VARIABLES;
        private Boolean categorical;
        private CausalGraph incumbent;
        private String incumbentSource;
        /**
         * 0 by default, which leaves A* unlimited.
         */
        private long timeLimitMillis;

        private Request(Score score, Knowledge knowledge) {
            this.score = score;
            // Missing knowledge means no constraints over the score's variables.
            this.knowledge = knowledge == null ? Knowledge.none(score.getVariableCount()) : knowledge;
        }

        public Request method(Method method) {
            this.method = method == null ? Method.AUTO : method;
            return this;
        }

        /** At most this many parents per variable; 0, negative or Integer.MAX_VALUE for no limit. */
        public Request maxParents(int maxParents) {
            // Every kind of no limit becomes 0: maxParents(-3) and maxParents(Integer.MAX_VALUE)
            // both store 0.
            this.maxParents = maxParents == Integer.MAX_VALUE ? 0 : Math.max(0, maxParents);
            return this;
        }

        /** The most variables dynamic programming takes. */
        public Request dpMaxVariables(int dpMaxVariables) {
            this.dpMaxVariables = dpMaxVariables;
            return this;
        }

        /** Whether the data is categorical; unset when it is mixed or unknown. */
        public Request categorical(boolean categorical) {
            this.categorical = categorical;
            return this;
        }

        /** A network the search must beat, named for the note; it is returned if nothing better is found in time. */
        public Request incumbent(CausalGraph dag, String source) {
            this.incumbent = dag;
            this.incumbentSource = source;
            return this;
        }

        /** Stops A* after this long; dynamic programming has no time limit. */
        public Request timeLimitMillis(long millis) {
            // Negative times become 0, which the search reads as no limit.
            this.timeLimitMillis = Math.max(0, millis);
            return this;
        }

        /** The method that will run: AUTO is dynamic programming up to dpMaxVariables, A* above. */
        public Method resolve() {
            if (method != Method.AUTO) {
                return method;
            }
            // With the default of 20, 20 variables resolve to DP and 21 resolve to A*.
            return score.getVariableCount() <= dpMaxVariables ? Method.DP : Method.ASTAR;
        }

        public ExactRun run() {
            Method resolved = resolve();
            int n = score.getVariableCount();
            // Reached only when DP was asked for by name, since AUTO picks DP only within the
            // limit.
            if (resolved == Method.DP && n > dpMaxVariables) {
                throw new StructureLearningException("Exact by dynamic programming takes at most " + dpMaxVariables
                        + " variables; this data has " + n + ". Use the astar method with a time limit, or another search.");
            }
            ExactStructureSearch.Result found;
            try {
                // DP gets no time limit and no incumbent, so its result is never timed out and
                // never comes from the incumbent.
                found = new ExactStructureSearch(score, knowledge).withMaxParents(maxParents)
                        .withAStar(resolved == Method.ASTAR)
                        .withTimeLimitMillis(resolved == Method.ASTAR ? timeLimitMillis : 0)
                        .withIncumbent(resolved == Method.ASTAR ? incumbent : null)
                        .run();
            } catch (IllegalArgumentException | IllegalStateException ex) {
                // Argument and state errors from the search become a StructureLearningException
                // with the cause kept; examples are too many variables or no network satisfying
                // the knowledge.
                throw new StructureLearningException("Exact search: " + ex.getMessage(), ex);
            }
            CausalGraph graph = new CausalGraph(found.getBestGraph());
            // The order is null when the incumbent is returned, so the graph's topological order
            // is used instead.
            int[] order = found.getOrder() != null ? found.getOrder() : graph.topologicalOrder();
            // As the other score searches do: required adjacencies, then the class, then the
            // orientations the knowledge states.
            KnowledgeFinalisation.addRequiredAdjacencies(graph, knowledge, order);
            if (score.isScoreEquivalent()) {
                graph = GraphTransforms.dagToCpdag(graph);
            }
            KnowledgeFinalisation.applyKnowledgeOrientations(graph, knowledge);
            return new ExactRun(this, resolved, found, graph);
        }
    }
}
