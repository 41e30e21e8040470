/*
 * Learns a PAG from a start graph, which is either the given graph or the result of a BOSS, GRaSP
 * or GES run. Only the start graph's adjacencies are copied, all undirected, into a working graph.
 * Each link is then tested for separation by subsets of its ends' other neighbours, and separated
 * links are removed. One PcSearch.Adjacencies holds the working graph and the separating sets;
 * removal, orientation and the orienter's R4 callback all read it. In plain mode, removal runs
 * once and then the graph is oriented. In targeted mode, orientation comes first and then
 * alternates with removal until no link goes.
 */
package com.valsafen.learning.structure.causal;

/**
 * GFCI (Ogarrio, Spirtes and Ramsey, 2016): a score search's graph (GES by default, or BOSS,
 * GRaSP or a given graph) gives the skeleton, from which every link some subset of its ends'
 * neighbours separates is removed. Its unshielded colliders are kept, a triple the removals
 * unshielded is a collider when its middle variable is outside the pair's separating set, and
 * FCI's rules finish the PAG; R4 looks for a separating set where none was recorded.
 */
public class GfciSearch {

    private final Score score;
    private final IndependenceTest test;
    private final Knowledge knowledge;
    private boolean boss;
    private boolean grasp;
    private CausalGraph initialGraph;
    private boolean selectionBias;
    /**
     * Passed unchanged to the orienter.
     */
    private int maxDiscriminatingPathLength = -1;
    /**
     * Bounds the size of the subsets that separate tries.
     */
    private int maxDepth = -1;
    private CliqueCostGuard guard;
    /** FCIT's way: see {@link FcitSearch}. */
    boolean targeted;

    public GfciSearch(Score score, IndependenceTest test, Knowledge knowledge) {
        this.score = score;
        this.test = test;
        this.knowledge = knowledge;
    }

    /** Starts from BOSS's graph. */
    public GfciSearch withBoss(boolean boss) {
        this.boss = boss;
        return this;
    }

    /** Starts from GRaSP's graph. */
    public GfciSearch withGrasp(boolean grasp) {
        this.grasp = grasp;
        return this;
    }

    /** Starts from this DAG or CPDAG; no score search runs. */
    public GfciSearch withInitialGraph(CausalGraph initialGraph) {
        this.initialGraph = initialGraph;
        return this;
    }

    /** Whether selection variables may be present, which brings in Zhang's rules R5 to R7. */
    public GfciSearch withSelectionBias(boolean selectionBias) {
        this.selectionBias = selectionBias;
        return this;
    }

    /** See {@link FciSearch#withMaxDiscriminatingPathLength}. */
    public GfciSearch withMaxDiscriminatingPathLength(int length) {
        this.maxDiscriminatingPathLength = length;
        return this;
    }

    /** The largest conditioning set; -1 for no limit. */
    public GfciSearch withMaxDepth(int maxDepth) {
        this.maxDepth = maxDepth;
        return this;
    }

    /** Given to the score search; the skeleton's weakest links also go until it fits the budget. */
    public GfciSearch withCliqueCostGuard(CliqueCostGuard guard) {
        this.guard = guard;
        return this;
    }

    /** The PAG. */
    public CausalGraph search() {
        // Label used for interrupt checks and handed to the orienter.
        String name = targeted ? "FCIT" : "GFCI";
        // The precedence is a given graph, then BOSS, then GRaSP, then GES, so setting both boss
        // and grasp runs only BOSS.
        CausalGraph start = initialGraph != null ? initialGraph
                : boss ? new BossSearch(score, knowledge).withCliqueCostGuard(guard).search()
                : grasp ? new GraspSearch(score, knowledge).withCliqueCostGuard(guard).search()
                : new GesSearch(score, knowledge).withCliqueCostGuard(guard).search();
        // Only adjacencies carry over; the start graph's marks are dropped here and read back from
        // start in orient.
        CausalGraph g = new CausalGraph(start.getVariableNames());
        for (int[] e : start.edgeList()) {
            g.addUndirected(e[0], e[1]);
        }
        PcSearch pc = new PcSearch(test, knowledge);
        PcSearch.Adjacencies a = new PcSearch.Adjacencies(g);
        // Marks pairs the R4 callback has already searched, on both orders, so a pair with no
        // separating set is not searched again on every call.
        boolean[][] searched = new boolean[g.size()][g.size()];
        FciSearch.Orienter o = new FciSearch.Orienter(g, knowledge, name, selectionBias, maxDiscriminatingPathLength,
                (x, y) -> {
                    // R4 asks about pairs the removal never separated: search once, then remember.
                    if (a.sepsets[x][y] == null && !searched[x][y]) {
                        searched[x][y] = searched[y][x] = true;
                        // Untargeted, so every other neighbour is a candidate; the search runs on
                        // the graph as it stands when R4 asks.
                        separate(pc, a, x, y, false);
                    }
                    // May still be null when no subset separated the pair.
                    return a.sepsets[x][y];
                });
        if (targeted) {
            // Orienting first gives the targeted separate the arrowheads it filters on.
            orient(o, start, a);
            // Every removal can unshield new triples, so marks are rebuilt after each pass that
            // removed a link. The loop ends because each pass that continues has removed at least
            // one link.
            while (removeSeparated(pc, a, name)) {
                orient(o, start, a);
            }
        } else {
            removeSeparated(pc, a, name);
        }
        // trimToBudget is evaluated first, so it runs in both modes. The graph in targeted mode is
        // already oriented, and is oriented again only when trimToBudget returns true.
        if (PcSearch.trimToBudget(g, guard, knowledge, a.weakness) || !targeted) {
            orient(o, start, a);
        }
        return g;
    }

    /** Removes every unprotected link that a subset of its ends' neighbours separates; whether any went. */
    private boolean removeSeparated(PcSearch pc, PcSearch.Adjacencies a, String name) {
        boolean removed = false;
        for (int[] e : a.graph.edgeList()) {
            SearchStop.ifInterrupted(name);
            // A link protected by knowledge in either direction is never tested, and so is never
            // removed here.
            if (!knowledge.isProtected(e[0], e[1]) && !knowledge.isProtected(e[1], e[0])
                    && separate(pc, a, e[0], e[1], targeted)) {
                a.graph.removeEdge(e[0], e[1]);
                removed = true;
            }
        }
        return removed;
    }

    /**
     * Whether a subset of x's or y's other neighbours separates them. Targeted, a neighbour the PAG
     * shows is an ancestor of neither (an arrowhead at it from both x and y) is left out, as no
     * separating set needs one.
     */
    private boolean separate(PcSearch pc, PcSearch.Adjacencies a, int x, int y, boolean targeted) {
        CausalGraph g = a.graph;
        // Tries x's neighbourhood, then y's, and stops at the first separating subset.
        for (int end : new int[]{x, y}) {
            int[] near = java.util.Arrays.stream(g.getAdjacent(end)).filter(z -> z != x && z != y
                    && !(targeted && g.markAt(x, z) == CausalGraph.ARROW && g.markAt(y, z) == CausalGraph.ARROW)).toArray();
            // Subsets run from size 0 up to maxDepth. For example, with maxDepth 1 and neighbours
            // {a, b}, the set {a, b} is never tried.
            if (PcSearch.anySubset(near, 0, maxDepth, s -> pc.separates(x, y, s, a))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Restarts the marks, keeps the start graph's unshielded colliders, makes a collider of each
     * triple a removal unshielded whose middle is outside the separating set, and applies the rules.
     */
    private static void orient(FciSearch.Orienter o, CausalGraph start, PcSearch.Adjacencies a) {
        // Marks from the previous orientation are cleared so that colliders read off an earlier,
        // larger skeleton do not persist.
        o.restart();
        for (int[] t : PcSearch.unshieldedTriples(o.g)) {
            int x = t[0];
            int z = t[1];
            int y = t[2];
            boolean startCollider = start.isDirected(x, z) && start.isDirected(y, z) && !start.isAdjacent(x, y);
            // Because && binds tighter than ||, a new collider needs x and y adjacent in start, a
            // recorded separating set, and z outside that set. A pair with no recorded separating
            // set never yields a new collider here.
            if (startCollider || start.isAdjacent(x, y) && a.sepsets[x][y] != null && !PcSearch.contains(a.sepsets[x][y], z)) {
                o.collider(x, z, y);
            }
        }
        o.applyRules();
    }
}
