/*
 * Learns a partial ancestral graph from an independence test and background knowledge. search runs
 * PcSearch's adjacency search, trims the skeleton to an optional budget, and hands the graph to an
 * Orienter that edits its marks in place. The Orienter reads separating sets from the same array
 * the adjacency search fills. The FCI path orients colliders, may remove links by
 * possible-d-separation, and then restarts and orients again. The RFCI path checks each collider's
 * links instead and installs pathStands so that R4 may delete links mid-rules. applyRules always
 * runs last, on the skeleton's settled colliders.
 */
package com.valsafen.learning.structure.causal;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import static com.valsafen.learning.structure.causal.CausalGraph.ARROW;
import static com.valsafen.learning.structure.causal.CausalGraph.CIRCLE;
import static com.valsafen.learning.structure.causal.CausalGraph.TAIL;

/**
 * FCI (Spirtes, Meek and Richardson, 1999) with Zhang's (2008) complete orientation rules, the
 * conservative CFCI and RFCI (Colombo et al., 2012). PC's adjacency search comes first and
 * colliders are read from its separating sets (CFCI: from every separating neighbour subset,
 * leaving disagreeing triples open); FCI then removes the links some subset of an end's
 * possible-d-separating set separates and orients afresh, while RFCI instead checks each
 * collider's two links, and each discriminating path's links, given the separating set it rests
 * on. The result is a PAG: tails 1, arrowheads 2, circles 3.
 */
public class FciSearch {

    private final IndependenceTest test;
    private final Knowledge knowledge;
    private boolean conservative;
    private boolean rfci;
    private boolean possibleDSeparation = true;
    private boolean selectionBias;
    private int maxDiscriminatingPathLength = -1;
    private int maxDepth = -1;
    private UntestedEdgeRule untestedEdgeRule = UntestedEdgeRule.DEFAULT;
    private CliqueCostGuard guard;

    public FciSearch(IndependenceTest test, Knowledge knowledge) {
        this.test = test;
        this.knowledge = knowledge;
    }

    /** CFCI: colliders only where every separating set leaves the middle variable out. */
    public FciSearch withConservative(boolean conservative) {
        this.conservative = conservative;
        return this;
    }

    /** RFCI in place of FCI. */
    public FciSearch withRfci(boolean rfci) {
        this.rfci = rfci;
        return this;
    }

    /** Whether FCI's possible-d-separation step runs (not RFCI's). Default true. */
    public FciSearch withPossibleDSeparation(boolean possibleDSeparation) {
        this.possibleDSeparation = possibleDSeparation;
        return this;
    }

    /** Whether selection variables may be present, which brings in Zhang's rules R5 to R7. */
    public FciSearch withSelectionBias(boolean selectionBias) {
        this.selectionBias = selectionBias;
        return this;
    }

    /** The most links a discriminating path may have, counted from its far end to the circle's far end; negative for no limit. */
    public FciSearch withMaxDiscriminatingPathLength(int length) {
        this.maxDiscriminatingPathLength = length;
        return this;
    }

    /** The largest conditioning set; negative for no limit. */
    public FciSearch withMaxDepth(int maxDepth) {
        this.maxDepth = maxDepth;
        return this;
    }

    /** See {@link PcSearch#withUntestedEdgeRule}. */
    public FciSearch withUntestedEdgeRule(UntestedEdgeRule rule) {
        this.untestedEdgeRule = rule;
        return this;
    }

    /** Drops the weakest links of the skeleton, before orientation, until it fits the guard's budget. */
    public FciSearch withCliqueCostGuard(CliqueCostGuard guard) {
        this.guard = guard;
        return this;
    }

    /** The PAG. */
    public CausalGraph search() {
        // RFCI takes precedence, and orientColliders never runs on the RFCI branch, so
        // withConservative has no effect there.
        String name = rfci ? "RFCI" : conservative ? "CFCI" : "FCI";
        PcSearch pc = new PcSearch(test, knowledge).withMaxDepth(maxDepth).withUntestedEdgeRule(untestedEdgeRule);
        PcSearch.Adjacencies a = pc.adjacencies(name);
        CausalGraph g = a.graph;
        PcSearch.trimToBudget(g, guard, knowledge, a.weakness);
        Orienter o = new Orienter(g, knowledge, name, selectionBias, maxDiscriminatingPathLength,
                (x, y) -> a.sepsets[x][y]);
        if (rfci) {
            // orientColliders restarts the marks itself; the RFCI branch has to do so explicitly
            // before marking any collider.
            o.restart();
            rfciColliders(o, pc, a, name);
            // The check is installed after the colliders, so only R4 in applyRules consults it.
            o.pathCheck = path -> pathStands(path, pc, a);
        } else {
            orientColliders(o, a, name);
            // Re-orienting is needed only when a link went, since removals change which triples
            // are unshielded and can leave arrowheads resting on deleted links.
            if (possibleDSeparation && removeByPossibleDSep(pc, a, name)) {
                orientColliders(o, a, name);
            }
        }
        o.applyRules();
        return g;
    }

    /** Restarts the marks and orients the unshielded colliders the separating sets show. */
    private void orientColliders(Orienter o, PcSearch.Adjacencies a, String name) {
        // restart also clears the ambiguous set, so a second call does not carry over triples from
        // the earlier skeleton.
        o.restart();
        CausalGraph g = o.g;
        PcSearch.TripleReader reader = new PcSearch.TripleReader(test, g, maxDepth,
                conservative ? PcSearch.TripleRule.CONSERVATIVE : PcSearch.TripleRule.SEPSET, a.sepsets);
        for (int[] t : PcSearch.unshieldedTriples(g)) {
            SearchStop.ifInterrupted(name);
            // Verdicts other than COLLIDER and AMBIGUOUS leave the circles in place. The indices
            // imply each triple is {end, middle, end}.
            int kind = reader.read(t[0], t[1], t[2]);
            if (kind == PcSearch.COLLIDER) {
                o.collider(t[0], t[1], t[2]);
            } else if (kind == PcSearch.AMBIGUOUS) {
                // Stored ambiguous triples stop R1 and R3 from treating them as non-colliders.
                o.ambiguous.add(PcSearch.tripleKey(t[0], t[1], t[2]));
            }
        }
    }

    /**
     * FCI's second removal: each link is tested against the subsets of its ends'
     * possible-d-separating sets (those within the end's neighbours were tried already).
     */
    private boolean removeByPossibleDSep(PcSearch pc, PcSearch.Adjacencies a, String name) {
        CausalGraph g = a.graph;
        // Every possible-d-separating set is computed from the graph before any removal, so links
        // removed in this pass do not shrink the sets used for later links.
        int[][] possible = new int[g.size()][];
        for (int v = 0; v < g.size(); v++) {
            possible[v] = possibleDSep(g, v);
        }
        boolean removed = false;
        for (int[] e : g.edgeList()) {
            // Links that knowledge protects in either direction are never tested.
            if (knowledge.isProtected(e[0], e[1]) || knowledge.isProtected(e[1], e[0])) {
                continue;
            }
            for (int side = 0; side < 2; side++) {
                SearchStop.ifInterrupted(name);
                int x = e[side];
                int y = e[1 - side];
                int[] near = g.getAdjacent(x);
                // A subset lying wholly within x's current neighbours is skipped, since the
                // adjacency search tried those already. This also skips the empty subset, for
                // which allMatch is vacuously true.
                if (PcSearch.anySubset(PcSearch.without(possible[x], y), 0, maxDepth,
                        s -> !Arrays.stream(s).allMatch(v -> PcSearch.contains(near, v)) && pc.separates(x, y, s, a))) {
                    g.removeEdge(x, y);
                    removed = true;
                    // Once a link is removed, the other end's side is not tested.
                    break;
                }
            }
        }
        return removed;
    }

    /**
     * The variables v reachable from x along a path on which every inner variable is a collider or
     * the middle of a triangle.
     */
    static int[] possibleDSep(CausalGraph g, int x) {
        int n = g.size();
        // Visits are tracked per step (prev, cur) rather than per variable, because whether a
        // variable may be passed through depends on which neighbour it was entered from.
        boolean[] in = new boolean[n];
        boolean[][] seen = new boolean[n][n];
        Deque<int[]> queue = new ArrayDeque<>();
        for (int v : g.getAdjacent(x)) {
            // Every neighbour of x is in the set. x itself never is, because next != x below.
            seen[x][v] = in[v] = true;
            queue.add(new int[]{x, v});
        }
        while (!queue.isEmpty()) {
            int[] step = queue.poll();
            int prev = step[0];
            int cur = step[1];
            for (int next : g.getAdjacent(cur)) {
                // cur is a collider when both links carry an arrowhead at cur. For example, on x
                // o-> a <-o b with x and b apart, b joins through a; from (a, b) the walk
                // continues to c only if b is a collider there or a is adjacent to c.
                boolean collider = g.markAt(prev, cur) == ARROW && g.markAt(next, cur) == ARROW;
                if (next != prev && next != x && !seen[cur][next] && (collider || g.isAdjacent(prev, next))) {
                    seen[cur][next] = in[next] = true;
                    queue.add(new int[]{cur, next});
                }
            }
        }
        // The result is in ascending index order.
        return java.util.stream.IntStream.range(0, n).filter(v -> in[v]).toArray();
    }

    /**
     * RFCI's colliders: an unshielded triple x - z - y with z outside the pair's separating set is
     * a collider only if z depends on x and on y given that set; where one does not, their link
     * goes (with the smallest separating subset) and the triples it opens join the list.
     */
    private void rfciColliders(Orienter o, PcSearch pc, PcSearch.Adjacencies a, String name) {
        CausalGraph g = o.g;
        // The queue starts with the unshielded triples of the skeleton as it stands, and grows as
        // removals open new ones.
        Deque<int[]> pending = new ArrayDeque<>(PcSearch.unshieldedTriples(g));
        List<int[]> colliders = new ArrayList<>();
        while (!pending.isEmpty()) {
            SearchStop.ifInterrupted(name);
            int[] t = pending.poll();
            int x = t[0];
            int z = t[1];
            int y = t[2];
            int[] s = a.sepsets[x][y];
            // Triples are re-checked when taken from the queue, because removals may have broken a
            // link. A missing separating set, or one that contains z, leaves no collider to test.
            if (!g.isAdjacent(x, z) || !g.isAdjacent(z, y) || g.isAdjacent(x, y) || s == null || PcSearch.contains(s, z)) {
                continue;
            }
            boolean both = true;
            // Both ends are tested even after the first removal, so one triple can cost both of
            // its links.
            for (int end : new int[]{x, y}) {
                if (!knowledge.isProtected(end, z) && !knowledge.isProtected(z, end) && separatesGiven(pc, a, end, z, s)) {
                    g.removeEdge(end, z);
                    both = false;
                    // After end - z is removed, every m adjacent to both forms a new unshielded
                    // triple end - m - z. Its check at dequeue relies on the separating set
                    // separatesGiven recorded for end and z.
                    for (int m : g.getAdjacent(end)) {
                        if (g.isAdjacent(m, z)) {
                            pending.add(new int[]{end, m, z});
                        }
                    }
                }
            }
            // Collider candidates are only collected here, not marked.
            if (both) {
                colliders.add(t);
            }
        }
        // Marking waits until the queue is empty, and each triple is re-checked because a later
        // removal may have taken one of its links.
        for (int[] t : colliders) {
            if (g.isAdjacent(t[0], t[1]) && g.isAdjacent(t[1], t[2]) && !g.isAdjacent(t[0], t[2])) {
                o.collider(t[0], t[1], t[2]);
            }
        }
    }

    /** Whether u and v are independent given s; if so the smallest subset of s that separates them is recorded. */
    private static boolean separatesGiven(PcSearch pc, PcSearch.Adjacencies a, int u, int v, int[] s) {
        // Both endpoints are dropped from the conditioning set, so neither is ever conditioned on
        // itself.
        int[] given = PcSearch.without(PcSearch.without(s, u), v);
        if (!pc.separates(u, v, given, a)) {
            return false;
        }
        // Only proper subsets, sizes 0 to length - 1, are searched, since the full set is already
        // known to separate. The boolean is not needed because the answer is true either way.
        if (given.length > 0) {
            PcSearch.anySubset(given, 0, given.length - 1, subset -> pc.separates(u, v, subset, a));
        }
        return true;
    }

    /**
     * RFCI's check of a discriminating path {theta, ..., alpha, beta, gamma} before R4 uses it:
     * each of its links, and each inner variable's link to gamma, must stay dependent given the
     * separating set of theta and gamma. False once a link has been removed.
     */
    private boolean pathStands(List<Integer> path, PcSearch pc, PcSearch.Adjacencies a) {
        CausalGraph g = a.graph;
        // The path runs theta, ..., alpha, beta, gamma, with theta apart from gamma.
        int gamma = path.get(path.size() - 1);
        int[] s = a.sepsets[path.get(0)][gamma];
        // With no separating set for theta and gamma there is nothing to test against, so the path
        // is accepted unchecked.
        if (s == null) {
            return true;
        }
        List<int[]> links = new ArrayList<>();
        // Example, path {t, p, a, b, g}: the consecutive links t-p, p-a, a-b and b-g, plus p-g and
        // a-g for the inner variables. Theta is not adjacent to g and beta's link is already
        // listed, so neither is added again.
        for (int i = 0; i + 1 < path.size(); i++) {
            links.add(new int[]{path.get(i), path.get(i + 1)});
            if (i > 0 && i + 2 < path.size()) {
                links.add(new int[]{path.get(i), gamma});
            }
        }
        for (int[] l : links) {
            if (!knowledge.isProtected(l[0], l[1]) && !knowledge.isProtected(l[1], l[0])
                    && separatesGiven(pc, a, l[0], l[1], s)) {
                // Only the first separated link is removed before returning. discriminatingPaths
                // then reports a change, so applyRules runs another pass on the thinner graph.
                g.removeEdge(l[0], l[1]);
                return false;
            }
        }
        return true;
    }

    /**
     * Orients a PAG in place by knowledge, colliders and Zhang's rules R1-R10 (R5-R7 only with
     * selection bias). Shared by FCI, RFCI, CFCI, GFCI, FCIT and PAG sampling.
     */
    static final class Orienter {
        /**
         * The same graph object the search returns, changed in place by every rule.
         */
        final CausalGraph g;
        private final Knowledge knowledge;
        private final String search;
        private final boolean selectionBias;
        /**
         * Negative means no limit on discriminating-path length.
         */
        private final int maxPathLength;
        /** The separating set of two non-adjacent variables, or null where none is known. */
        private final BiFunction<Integer, Integer, int[]> sepsets;
        /** Unshielded triples (by {@link PcSearch#tripleKey}) that R1 and R3 may not read as non-colliders. */
        final Set<List<Integer>> ambiguous = new HashSet<>();
        /** Asked before R4 uses a discriminating path; false when it removed a link instead. Null: none. */
        Predicate<List<Integer>> pathCheck;

        Orienter(CausalGraph g, Knowledge knowledge, String search, boolean selectionBias, int maxPathLength,
                 BiFunction<Integer, Integer, int[]> sepsets) {
            this.g = g;
            this.knowledge = knowledge;
            this.search = search;
            this.selectionBias = selectionBias;
            this.maxPathLength = maxPathLength;
            this.sepsets = sepsets;
        }

        /**
         * Every link back to o-o, then the knowledge's marks: a required cause gets its tail and
         * arrowhead, and an end that may not cause the other (or shares a declared hidden cause
         * with it) an arrowhead.
         */
        void restart() {
            ambiguous.clear();
            for (int[] e : g.edgeList()) {
                // All marks are reset before knowledge is applied, so a second restart leaves no
                // arrowheads behind.
                g.setEdge(e[0], e[1], CIRCLE, CIRCLE);
            }
            for (int[] e : g.edgeList()) {
                for (int side = 0; side < 2; side++) {
                    int x = e[side];
                    int y = e[1 - side];
                    // Required x -> y gets both marks. Otherwise, if x may not cause y or the two
                    // share a declared hidden cause, mark(y, x, ARROW) puts the arrowhead at x.
                    if (knowledge.isRequired(x, y)) {
                        g.setEdge(x, y, TAIL, ARROW);
                    } else if (knowledge.isConfounded(x, y) || !knowledge.isAllowed(x, y)) {
                        mark(y, x, ARROW);
                    }
                }
            }
        }

        /** Sets the mark at {@code at} on its link with {@code from}. */
        private void mark(int from, int at, byte mark) {
            // markAt(u, v) is the mark at v on the u - v link. The first mark argument re-reads
            // the mark at from, so only the mark at at changes.
            g.setEdge(from, at, g.markAt(at, from), mark);
        }

        /** Arrowheads at z on x *-* z *-* y, unless a tail is there already. */
        void collider(int x, int z, int y) {
            // A tail at z on either link, such as one set by knowledge, blocks both arrowheads, so
            // a collider is never half-marked.
            if (g.markAt(x, z) != TAIL && g.markAt(y, z) != TAIL) {
                mark(x, z, ARROW);
                mark(y, z, ARROW);
            }
        }

        /** Applies the rules until none changes a mark; the arrowhead rules are closed first each time. */
        void applyRules() {
            boolean changed = true;
            while (changed) {
                SearchStop.ifInterrupted(search);
                // Short-circuiting means tailRules runs only in a pass where R1-R4 changed
                // nothing.
                changed = arrowRules() || tailRules();
            }
        }

        /** One pass of R1-R4. */
        private boolean arrowRules() {
            boolean changed = false;
            for (int b = 0; b < g.size(); b++) {
                int[] around = g.getAdjacent(b);
                for (int a : around) {
                    for (int c : around) {
                        if (a == c) {
                            continue;
                        }
                        // R1: a *-> b o-* c, a and c apart: b --> c.
                        if (!g.isAdjacent(a, c) && g.markAt(a, b) == ARROW && g.markAt(c, b) == CIRCLE
                                && g.markAt(b, c) != TAIL && !ambiguous.contains(PcSearch.tripleKey(a, b, c))) {
                            g.setEdge(b, c, TAIL, ARROW);
                            changed = true;
                        }
                        // R2: a --> b *-> c or a *-> b --> c, with a *-o c: a *-> c.
                        if (g.isAdjacent(a, c) && g.markAt(a, c) == CIRCLE
                                && (g.isDirected(a, b) && g.markAt(b, c) == ARROW || g.markAt(a, b) == ARROW && g.isDirected(b, c))) {
                            mark(a, c, ARROW);
                            changed = true;
                        }
                    }
                    // R3: a *-> b <-* c, a *-o t o-* c, a and c apart, t *-o b: t *-> b (here t is the a of the loop).
                    if (g.markAt(a, b) == CIRCLE && r3(a, b)) {
                        mark(a, b, ARROW);
                        changed = true;
                    }
                }
            }
            // discriminatingPaths is evaluated first, so R4 runs in every pass even when R1-R3
            // changed something.
            return discriminatingPaths() || changed;
        }

        private boolean r3(int theta, int beta) {
            // These are the common neighbours of theta and beta, the only possible a and c for R3.
            int[] both = Arrays.stream(g.getAdjacent(theta)).filter(v -> g.isAdjacent(v, beta)).toArray();
            for (int a : both) {
                for (int c : both) {
                    // Requiring a < c tests each unordered pair once. The pair must be apart,
                    // collide at beta, show circles at theta, and not be an ambiguous triple with
                    // theta in the middle.
                    if (a < c && !g.isAdjacent(a, c) && g.markAt(a, beta) == ARROW && g.markAt(c, beta) == ARROW
                            && g.markAt(a, theta) == CIRCLE && g.markAt(c, theta) == CIRCLE
                            && !ambiguous.contains(PcSearch.tripleKey(a, theta, c))) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * R4 at the first discriminating path found for a circle at beta on beta o-* gamma: beta -->
         * gamma when beta separates the path's far end from gamma, else alpha <-> beta <-> gamma.
         */
        private boolean discriminatingPaths() {
            for (int gamma = 0; gamma < g.size(); gamma++) {
                for (int beta : g.getAdjacent(gamma)) {
                    if (g.markAt(gamma, beta) != CIRCLE) {
                        continue;
                    }
                    for (int alpha : g.getAdjacent(beta)) {
                        // Alpha must be a parent of gamma with an arrowhead at alpha on its link
                        // to beta, making it the collider next to beta on the path.
                        if (alpha == gamma || !g.isDirected(alpha, gamma) || g.markAt(beta, alpha) != ARROW) {
                            continue;
                        }
                        List<Integer> path = discriminatingPath(alpha, beta, gamma);
                        if (path == null) {
                            continue;
                        }
                        // A failed check has already removed a link, so the graph changed and true
                        // forces another pass.
                        if (pathCheck != null && !pathCheck.test(path)) {
                            return true;
                        }
                        // Without a separating set for theta and gamma this path decides nothing,
                        // and the next alpha is tried.
                        int[] s = sepsets.apply(path.get(0), gamma);
                        if (s == null) {
                            continue;
                        }
                        if (PcSearch.contains(s, beta)) {
                            g.setEdge(beta, gamma, TAIL, ARROW);
                            return true;
                        }
                        // Every change turns a circle, so the rules end.
                        if (g.markAt(alpha, beta) != TAIL) {
                            collider(alpha, beta, gamma);
                            if (g.markAt(beta, gamma) == CIRCLE) {
                                mark(beta, gamma, ARROW);
                            }
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        /**
         * The shortest path {theta, ..., alpha, beta, gamma} whose inner variables before beta are
         * colliders on it and parents of gamma, with theta not adjacent to gamma; null where none
         * fits within the length limit.
         */
        private List<Integer> discriminatingPath(int alpha, int beta, int gamma) {
            int n = g.size();
            int[] next = new int[n];
            int[] links = new int[n];
            boolean[] seen = new boolean[n];
            // Seen is per variable, so the breadth-first search from alpha toward theta returns a
            // shortest path.
            seen[alpha] = seen[beta] = seen[gamma] = true;
            next[alpha] = beta;
            next[beta] = gamma;
            // links[v] counts the links from v to gamma along next; alpha starts at 2 for alpha -
            // beta - gamma.
            links[alpha] = 2;
            Deque<Integer> queue = new ArrayDeque<>(List.of(alpha));
            while (!queue.isEmpty()) {
                int v = queue.poll();
                // Expanding v yields paths of links[v] + 1 links. For example, with a limit of 3,
                // alpha at 2 may be extended, but a vertex at 3 may not.
                if (maxPathLength >= 0 && links[v] + 1 > maxPathLength) {
                    continue;
                }
                for (int u : g.getAdjacent(v)) {
                    // Requiring an arrowhead at v from u, together with the arrowhead at u from v
                    // required below, makes each inner variable a collider on the path.
                    if (seen[u] || g.markAt(u, v) != ARROW) {
                        continue;
                    }
                    // The first predecessor not adjacent to gamma is theta. The path is rebuilt
                    // along next, so a theta met straight from alpha gives {theta, alpha, beta,
                    // gamma}.
                    if (!g.isAdjacent(u, gamma)) {
                        List<Integer> path = new ArrayList<>(List.of(u));
                        for (int w = v; w != gamma; w = next[w]) {
                            path.add(w);
                        }
                        path.add(gamma);
                        return path;
                    }
                    // A predecessor adjacent to gamma can only extend the path as a further parent
                    // of gamma; otherwise it is dropped.
                    if (g.isDirected(u, gamma) && g.markAt(v, u) == ARROW) {
                        seen[u] = true;
                        next[u] = v;
                        links[u] = links[v] + 1;
                        queue.add(u);
                    }
                }
            }
            return null;
        }

        /** One pass of R5-R7 (with selection bias) and R8-R10. */
        private boolean tailRules() {
            boolean changed = false;
            for (int[] e : g.edgeList()) {
                for (int side = 0; side < 2; side++) {
                    int a = e[side];
                    int c = e[1 - side];
                    // R5 needs a o-o c and selection bias. markAt(c, a) == CIRCLE with markAt(a,
                    // c) == ARROW is a o-> c, which R8-R10 may turn into a --> c by the tail set
                    // below.
                    if (selectionBias && g.markAt(a, c) == CIRCLE && g.markAt(c, a) == CIRCLE && r5(a, c)) {
                        changed = true;
                    } else if (g.markAt(c, a) == CIRCLE && g.markAt(a, c) == ARROW && (r8(a, c) || r9(a, c) || r10(a, c))) {
                        mark(c, a, TAIL);
                        changed = true;
                    }
                }
            }
            if (selectionBias) {
                for (int b = 0; b < g.size(); b++) {
                    for (int a : g.getAdjacent(b)) {
                        // R6: a --- b o-* c; R7: a -o b o-* c with a and c apart: b --* c.
                        boolean r6 = g.isUndirected(a, b);
                        // r7 reads a tail at a and a circle at b, that is a -o b.
                        boolean r7 = g.markAt(b, a) == TAIL && g.markAt(a, b) == CIRCLE;
                        for (int c : g.getAdjacent(b)) {
                            // Any neighbour c with a circle at b gets a tail at b. R7 additionally
                            // needs a and c apart; R6 does not.
                            if (c != a && g.markAt(c, b) == CIRCLE && (r6 || r7 && !g.isAdjacent(a, c))) {
                                mark(c, b, TAIL);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        /**
         * R5: a o-o b with an uncovered circle path {a, c, ..., t, b}, c apart from b and t from a:
         * the link and every link on the path become tail-tail.
         */
        private boolean r5(int a, int b) {
            // The predicate never steps out of b, so walks may end at b but never pass through it.
            BiPredicate<Integer, Integer> circle = (u, v) -> u != b && g.markAt(u, v) == CIRCLE && g.markAt(v, u) == CIRCLE;
            for (int c : g.getAdjacent(a)) {
                // The first step must be o-o and not adjacent to b, as R5's uncovered path
                // requires.
                if (c == b || g.isAdjacent(c, b) || !circle.test(a, c)) {
                    continue;
                }
                Map<Integer, Integer> walks = uncoveredWalks(a, c, circle);
                for (int key : walks.keySet()) {
                    int n = g.size();
                    // A key ending in b is a walk that reached b, and key / n is its last inner
                    // variable t, which must be apart from a. For example, with n = 10, key 37 is
                    // the step 3 -> 7.
                    if (key % n == b && !g.isAdjacent(key / n, a)) {
                        g.addUndirected(a, b);
                        // Following the from map back to -1 retraces the walk, so its first step,
                        // a - c, is included.
                        for (int k = key; k >= 0; k = walks.get(k)) {
                            g.addUndirected(k / n, k % n);
                        }
                        return true;
                    }
                }
            }
            return false;
        }

        /** R8: a --> b --> c or a -o b --> c, with a o-> c. */
        private boolean r8(int a, int c) {
            for (int b : g.getParents(c)) {
                // Either a --> b, or a tail at a with a circle at b (a -o b), together with b -->
                // c.
                if (g.isDirected(a, b) || g.markAt(b, a) == TAIL && g.markAt(a, b) == CIRCLE) {
                    return true;
                }
            }
            return false;
        }

        /** R9: a o-> c with an uncovered potentially directed path {a, b, ..., c}, b apart from c. */
        private boolean r9(int a, int c) {
            for (int b : g.getAdjacent(a)) {
                if (b != c && !g.isAdjacent(b, c) && potentiallyDirected(a, b)
                        && reached(uncoveredWalks(a, b, (u, v) -> u != c && potentiallyDirected(u, v)), c)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * R10: a o-> c, b --> c <-- t, uncovered potentially directed paths from a to b and to t
         * whose first steps after a go to distinct, non-adjacent variables.
         */
        private boolean r10(int a, int c) {
            int[] parents = g.getParents(c);
            if (parents.length < 2) {
                return false;
            }
            List<Integer> firsts = new ArrayList<>();
            List<boolean[]> reach = new ArrayList<>();
            for (int m : g.getAdjacent(a)) {
                if (m != c && potentiallyDirected(a, m)) {
                    boolean[] r = new boolean[g.size()];
                    r[m] = true;
                    // r marks m and every variable a walk through m reaches without stepping into
                    // c.
                    for (int key : uncoveredWalks(a, m, (u, v) -> v != c && potentiallyDirected(u, v)).keySet()) {
                        r[key % g.size()] = true;
                    }
                    firsts.add(m);
                    reach.add(r);
                }
            }
            for (int b : parents) {
                for (int t : parents) {
                    // b and t must be distinct parents of c, and neither may be a itself.
                    if (b == t || b == a || t == a) {
                        continue;
                    }
                    for (int i = 0; i < firsts.size(); i++) {
                        for (int j = 0; j < firsts.size(); j++) {
                            // Requiring i != j forbids one first step from serving both paths, and
                            // the two first steps must be apart.
                            if (i != j && reach.get(i)[b] && reach.get(j)[t] && !g.isAdjacent(firsts.get(i), firsts.get(j))) {
                                return true;
                            }
                        }
                    }
                }
            }
            return false;
        }

        /** The mark at u is no arrowhead and the mark at v no tail: u --> v is still possible. */
        private boolean potentiallyDirected(int u, int v) {
            return g.markAt(v, u) != ARROW && g.markAt(u, v) != TAIL;
        }

        private boolean reached(Map<Integer, Integer> walks, int target) {
            return walks.keySet().stream().anyMatch(key -> key % g.size() == target);
        }

        /**
         * The steps (previous, current), keyed previous * n + current, reachable from start through
         * first along links the step predicate allows with no two consecutive steps' ends adjacent,
         * each mapped to the key it came from (-1 for the first).
         */
        private Map<Integer, Integer> uncoveredWalks(int start, int first, BiPredicate<Integer, Integer> step) {
            int n = g.size();
            // Keys are steps, so a variable may be revisited from a different predecessor, while
            // each step is queued once, which ends the search. The key previous * n + current
            // needs n squared to fit in an int.
            Map<Integer, Integer> from = new HashMap<>();
            Deque<Integer> queue = new ArrayDeque<>();
            from.put(start * n + first, -1);
            queue.add(start * n + first);
            while (!queue.isEmpty()) {
                int key = queue.poll();
                int prev = key / n;
                int cur = key % n;
                for (int next : g.getAdjacent(cur)) {
                    int nextKey = cur * n + next;
                    // The next != prev test stops immediate backtracking, and next != start stops
                    // the walk from returning to start. Non-adjacent prev and next keep every
                    // consecutive triple on the walk uncovered.
                    if (next != prev && next != start && !g.isAdjacent(prev, next) && !from.containsKey(nextKey)
                            && step.test(cur, next)) {
                        from.put(nextKey, key);
                        queue.add(nextKey);
                    }
                }
            }
            return from;
        }
    }
}
