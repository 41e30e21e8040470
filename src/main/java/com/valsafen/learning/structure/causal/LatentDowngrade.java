/*
 * Turns a PAG into a fully oriented graph in fixed stages, all editing one working graph, mag.
 * Knowledge first fixes circle marks, then a circle opposite a settled mark is resolved, and the
 * circle-circle edges are oriented together. Any edge still undirected is directed by a tier-aware
 * ordering, directed cycles are broken, and bidirected pairs that contradict ancestry become
 * directed edges. buildNetwork then reads the finished mag into a DAG in which each remaining
 * bidirected pair gets its own latent parent. Every decision that was not forced is recorded in a
 * Result, so that describe can report it in plain sentences.
 */
package com.valsafen.learning.structure.causal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads a PAG into one MAG of its class and that MAG into a DAG whose every bidirected edge
 * becomes an unmeasured cause of its two ends, named {@code unmeasured_cause_<n>}. Following
 * Zhang (2008): circles facing an arrowhead or a tail are settled by the other end, and the
 * circle-circle component is oriented as a DAG with no unshielded collider.
 */
public final class LatentDowngrade {

    private LatentDowngrade() {
    }

    /** True when the graph has a circle or a bidirected edge, so it is no DAG or CPDAG. */
    public static boolean needsDowngrade(CausalGraph graph) {
        for (int[] e : graph.edgeList()) {
            // markAt(a, b) is the mark at b's end of the a-b edge, so atA is the mark at e[0] and
            // atB the mark at e[1]; the same convention holds throughout this class.
            byte atA = graph.markAt(e[1], e[0]);
            byte atB = graph.markAt(e[0], e[1]);
            if (atA == CausalGraph.CIRCLE || atB == CausalGraph.CIRCLE
                    || (atA == CausalGraph.ARROW && atB == CausalGraph.ARROW)) {
                return true;
            }
        }
        return false;
    }

    /** The PAG read into a MAG and a DAG with named latents; knowledge null means none. */
    public static Result downgrade(CausalGraph pag, Knowledge knowledge) {
        // Knowledge.none stands in for null, so the steps below never test for null.
        Knowledge k = knowledge != null ? knowledge : Knowledge.none(pag.size());
        Result r = new Result();
        // All later edits go to mag; this method only reads pag.
        CausalGraph mag = new CausalGraph(pag);
        for (int[] e : pag.edgeList()) {
            // The count is taken on the PAG before any step: a o-o b adds 2 and a o-> b adds 1.
            r.undeterminedMarks += (pag.markAt(e[0], e[1]) == CausalGraph.CIRCLE ? 1 : 0)
                    + (pag.markAt(e[1], e[0]) == CausalGraph.CIRCLE ? 1 : 0);
        }
        // Knowledge first: a required edge is drawn, and an end that may not cause the other gets
        // an arrowhead.
        for (int[] e : pag.edgeList()) {
            // Both ends of each edge are examined in turn; once side 0 draws x -> y, the mark at y
            // is an arrowhead, so side 1 skips the edge.
            for (int side = 0; side < 2; side++) {
                int x = e[side];
                int y = e[1 - side];
                // Only an end that is still a circle in mag is open to the knowledge; a mark the
                // PAG already fixed stays as it is.
                if (mag.markAt(y, x) != CausalGraph.CIRCLE) {
                    continue;
                }
                if (k.isRequired(x, y)) {
                    mag.addDirected(x, y);
                } else if (k.isConfounded(x, y) || !k.isAllowed(x, y)) {
                    // setEdge(x, y, markAtX, markAtY) replaces x's circle with an arrowhead and
                    // keeps y's mark, so x is read as not a cause of y.
                    mag.setEdge(x, y, CausalGraph.ARROW, mag.markAt(x, y));
                }
            }
        }
        // A circle facing an arrowhead becomes a tail; one facing a tail becomes an arrowhead.
        for (int[] e : mag.edgeList()) {
            byte atA = mag.markAt(e[1], e[0]);
            byte atB = mag.markAt(e[0], e[1]);
            // Example: a o-> b has a circle at a facing an arrowhead, so it becomes a -> b; in a
            // o-- b the circle faces a tail, so it becomes b -> a.
            if (atA == CausalGraph.CIRCLE && atB != CausalGraph.CIRCLE) {
                mag.setEdge(e[0], e[1], atB == CausalGraph.ARROW ? CausalGraph.TAIL : CausalGraph.ARROW, atB);
            } else if (atB == CausalGraph.CIRCLE && atA != CausalGraph.CIRCLE) {
                mag.setEdge(e[0], e[1], atA, atA == CausalGraph.ARROW ? CausalGraph.TAIL : CausalGraph.ARROW);
            }
        }
        // This runs after the previous pass, so only edges with circles at both ends are left for
        // it.
        orientCircleComponent(mag, k, r);
        // Tail-tail edges (selection) have no reading in a network; they take the ordering.
        int[] position = ordering(mag, k);
        for (int[] e : mag.edgeList()) {
            if (mag.isUndirected(e[0], e[1])) {
                r.orientedByOrdering.add(orientByOrdering(mag, k, position, e[0], e[1]));
            }
        }
        // A directed cycle, which a PAG from sampled tests can carry, has no network either: the
        // link that closes it is re-oriented, as the ancestrality repair below re-orients a pair.
        int[] state = new int[mag.size()];
        for (int v = 0; v < mag.size(); v++) {
            breakCycles(mag, v, state, r);
        }
        // A bidirected pair whose one end is already an ancestor of the other breaks
        // ancestrality; it is read as the directed edge the rest of the graph implies.
        boolean changed = true;
        // The loop repeats until a pass changes nothing, because turning one bidirected pair into
        // a directed edge can make an end of another pair an ancestor of its partner.
        while (changed) {
            changed = false;
            for (int[] e : mag.edgeList()) {
                if (mag.isBidirected(e[0], e[1]) && (mag.isAncestor(e[0], e[1]) || mag.isAncestor(e[1], e[0]))) {
                    // isAncestor is tested from e[0] first, so e[0] becomes the cause whenever it
                    // qualifies.
                    int from = mag.isAncestor(e[0], e[1]) ? e[0] : e[1];
                    int to = from == e[0] ? e[1] : e[0];
                    mag.addDirected(from, to);
                    r.reorientedForAncestrality.add(new int[]{from, to});
                    changed = true;
                }
            }
        }
        r.mag = mag;
        // buildNetwork reads the MAG from the result, so it must run after mag is stored in r.
        buildNetwork(r);
        return r;
    }

    /**
     * Depth-first from v (state: 0 unseen, 1 on the path, 2 done): a link back to a variable on
     * the path closes a cycle, and that variable, which causes v through the path, is read as v's
     * cause. Every remaining link then runs from a later-finished variable to an earlier one.
     */
    private static void breakCycles(CausalGraph mag, int v, int[] state, Result r) {
        if (state[v] != 0) {
            return;
        }
        state[v] = 1;
        // A child already finished (state 2) returns at once from the recursive call, so only
        // links back to the current path are reversed.
        for (int child : mag.getChildren(v)) {
            if (state[child] == 1) {
                // Example: from a, with a -> b -> c -> a, the walk reaches c, finds a on the path
                // and redraws the link as a -> c, leaving a -> b, b -> c and a -> c.
                mag.addDirected(child, v);
                r.reorientedForAncestrality.add(new int[]{child, v});
            } else {
                breakCycles(mag, child, state, r);
            }
        }
        state[v] = 2;
    }

    /** Orients the circle-circle edges as a DAG with no unshielded collider, or one at a time by the ordering. */
    private static void orientCircleComponent(CausalGraph mag, Knowledge k, Result r) {
        // The component holds only the circle-circle edges, as undirected edges over all
        // variables, so cpdagToDag sees them apart from the edges already settled.
        CausalGraph component = new CausalGraph(mag.getVariableNames());
        for (int[] e : mag.edgeList()) {
            if (mag.markAt(e[0], e[1]) == CausalGraph.CIRCLE && mag.markAt(e[1], e[0]) == CausalGraph.CIRCLE) {
                component.addUndirected(e[0], e[1]);
            }
        }
        if (component.getEdgeCount() == 0) {
            return;
        }
        // When cpdagToDag returns null, the ordering fallback below handles every component edge.
        CausalGraph extension = GraphTransforms.cpdagToDag(component, k);
        if (extension != null) {
            // The extension is tried on a copy first, because it was built without the rest of the
            // graph and could close a cycle with edges already directed; if it does, mag is left
            // as it was for the fallback.
            CausalGraph trial = new CausalGraph(mag);
            for (int[] e : component.edgeList()) {
                boolean forward = extension.isDirected(e[0], e[1]);
                trial.addDirected(forward ? e[0] : e[1], forward ? e[1] : e[0]);
            }
            if (!trial.hasDirectedCycle()) {
                for (int[] e : component.edgeList()) {
                    // trial agrees with the extension on these edges, so reading either gives the
                    // same direction.
                    boolean forward = trial.isDirected(e[0], e[1]);
                    mag.addDirected(forward ? e[0] : e[1], forward ? e[1] : e[0]);
                }
                return;
            }
        }
        // The fallback orients the edges one at a time in edge-list order, each checked for cycles
        // against those directed before it; the construction without unshielded colliders is not
        // used here.
        int[] position = ordering(mag, k);
        for (int[] e : component.edgeList()) {
            r.orientedByOrdering.add(orientByOrdering(mag, k, position, e[0], e[1]));
        }
    }

    /** Each variable's place in the tier-sorted topological order of the directed edges (index order if cyclic). */
    private static int[] ordering(CausalGraph mag, Knowledge k) {
        // topologicalOrder is taken as null when mag has a directed cycle, and the identity order
        // is used in its place.
        int[] order = mag.topologicalOrder();
        if (order == null) {
            order = new int[mag.size()];
            for (int v = 0; v < order.length; v++) {
                order[v] = v;
            }
        }
        order = k.orderByTier(order);
        int[] position = new int[order.length];
        for (int i = 0; i < order.length; i++) {
            // position inverts the order: position[v] is v's rank, so a smaller value means
            // earlier.
            position[order[i]] = i;
        }
        return position;
    }

    /** Directs a --- b from the earlier end unless the knowledge or a cycle rules that out; returns {from, to}. */
    private static int[] orientByOrdering(CausalGraph mag, Knowledge k, int[] position, int a, int b) {
        // Example: with position[a] = 3 and position[b] = 1, first is b. If b -> a is forbidden or
        // would close a cycle and a -> b is neither, the two swap to give a -> b. When both
        // directions are blocked, b -> a is still drawn.
        int first = position[a] <= position[b] ? a : b;
        int second = first == a ? b : a;
        if (!(k.isAllowed(first, second) && !mag.wouldCreateCycle(first, second))
                && k.isAllowed(second, first) && !mag.wouldCreateCycle(second, first)) {
            int t = first;
            first = second;
            second = t;
        }
        mag.addDirected(first, second);
        return new int[]{first, second};
    }

    /** The MAG's directed edges kept, and a named latent parent for each bidirected pair. */
    private static void buildNetwork(Result r) {
        CausalGraph mag = r.mag;
        List<String> names = new ArrayList<>(mag.getVariableNames());
        int number = 0;
        // Latents are numbered in edge-list order, so the i-th bidirected edge found gets index
        // mag.size() + i in network, matching the position of its name in names.
        for (int[] e : mag.edgeList()) {
            if (mag.isBidirected(e[0], e[1])) {
                String name;
                // The counter skips any name a measured variable already has: if a variable is
                // called unmeasured_cause_1, the first latent is unmeasured_cause_2.
                do {
                    number++;
                    name = "unmeasured_cause_" + number;
                } while (names.contains(name));
                names.add(name);
                r.latentNames.add(name);
                r.confoundedPairs.add(e.clone());
            }
        }
        CausalGraph network = new CausalGraph(names);
        for (int[] e : mag.edgeList()) {
            // Only directed edges carry over; a bidirected edge is replaced by its latent's two
            // edges below, and an edge of any other kind is not copied.
            if (mag.isDirected(e[0], e[1])) {
                network.addDirected(e[0], e[1]);
            } else if (mag.isDirected(e[1], e[0])) {
                network.addDirected(e[1], e[0]);
            }
        }
        for (int i = 0; i < r.confoundedPairs.size(); i++) {
            // The measured variables keep indices 0 to mag.size()-1 in network, and latent i comes
            // after them.
            int latent = mag.size() + i;
            network.addDirected(latent, r.confoundedPairs.get(i)[0]);
            network.addDirected(latent, r.confoundedPairs.get(i)[1]);
        }
        r.network = network;
    }

    /** What a downgrade produced and what it had to decide. */
    public static final class Result {
        private CausalGraph mag;
        private CausalGraph network;
        private int undeterminedMarks;
        /**
         * latentNames.get(i) names the latent of confoundedPairs.get(i); buildNetwork fills both
         * lists together.
         */
        private final List<String> latentNames = new ArrayList<>();
        private final List<int[]> confoundedPairs = new ArrayList<>();
        private final List<int[]> reorientedForAncestrality = new ArrayList<>();
        private final List<int[]> orientedByOrdering = new ArrayList<>();

        /** The MAG read from the PAG, over the measured variables. */
        public CausalGraph getMag() {
            return mag;
        }

        /** The DAG: the measured variables first, then one latent per confounded pair. */
        public CausalGraph getNetwork() {
            return network;
        }

        /** The circle marks the PAG left open. */
        public int getUndeterminedMarks() {
            return undeterminedMarks;
        }

        /** The latents' names, in the order of {@link #getConfoundedPairs()}. */
        public List<String> getLatentNames() {
            // These getters return read-only views of the live lists, so the contents can be read
            // but not altered through them.
            return Collections.unmodifiableList(latentNames);
        }

        /** The bidirected pairs of the MAG, each given a latent. */
        public List<int[]> getConfoundedPairs() {
            return Collections.unmodifiableList(confoundedPairs);
        }

        /** Bidirected pairs and cycle-closing links read as {from, to}: from was already an ancestor of to. */
        public List<int[]> getReorientedForAncestrality() {
            return Collections.unmodifiableList(reorientedForAncestrality);
        }

        /** Edges, as {from, to}, that no construction settled and the ordering directed. */
        public List<int[]> getOrientedByOrdering() {
            return Collections.unmodifiableList(orientedByOrdering);
        }

        /** One line per latent: the pair it causes. */
        public List<String> getConfoundedPairs(List<String> names) {
            // names must be indexed like the MAG's variables; the latent's own name comes from
            // latentNames, not from names.
            List<String> lines = new ArrayList<>();
            for (int i = 0; i < confoundedPairs.size(); i++) {
                lines.add(names.get(confoundedPairs.get(i)[0]) + " and " + names.get(confoundedPairs.get(i)[1])
                        + " share a cause that was not measured; the model names it " + latentNames.get(i) + ".");
            }
            return lines;
        }

        /** One line per link read against its marks. */
        public List<String> describeReorientedForAncestrality(List<String> names) {
            List<String> lines = new ArrayList<>();
            for (int[] p : reorientedForAncestrality) {
                lines.add("The link between " + names.get(p[0]) + " and " + names.get(p[1]) + " was read as "
                        + names.get(p[0]) + " -> " + names.get(p[1]) + ", because " + names.get(p[0])
                        + " already causes " + names.get(p[1]) + " through other links.");
            }
            return lines;
        }

        /**
         * The whole account: a summary line, one line per latent, then the pairs re-oriented
         * for ancestrality and the edges directed by the ordering.
         */
        public List<String> describe(List<String> names) {
            List<String> lines = new ArrayList<>();
            // undeterminedMarks counts the circles of the original PAG, including those the
            // knowledge later fixed.
            lines.add("The search allowed for unmeasured causes: " + undeterminedMarks
                    + " endpoint mark(s) were left open and " + latentNames.size()
                    + " unmeasured cause(s) were added to the network.");
            lines.addAll(getConfoundedPairs(names));
            lines.addAll(describeReorientedForAncestrality(names));
            for (int[] p : orientedByOrdering) {
                lines.add(names.get(p[0]) + " -> " + names.get(p[1]) + " was directed by the variable ordering.");
            }
            return lines;
        }
    }
}
