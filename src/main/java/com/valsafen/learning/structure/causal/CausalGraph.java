/*
 * Stores edges with a mark at each end in a dense n-by-n byte matrix, so adjacency and mark reads
 * take constant time and every listing scans whole rows in index order. The two ends of one edge
 * live in mirrored cells, marks[i][j] for j's end and marks[j][i] for i's end. setEdge and
 * removeEdge always write both and keep edgeCount in step. Parents, children, topological order
 * and ancestry read only tail-to-arrow edges, so other edge kinds are invisible to them.
 */
package com.valsafen.learning.structure.causal;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A graph over named variables whose edges carry a mark at each end: none (0), tail (1),
 * arrow (2) or circle (3). It holds DAGs, CPDAGs (tails at both ends for an undirected edge),
 * MAGs and PAGs.
 */
public class CausalGraph {

    public static final byte NONE = 0;
    public static final byte TAIL = 1;
    public static final byte ARROW = 2;
    public static final byte CIRCLE = 3;

    private final List<String> names;
    /**
     * Built with putIfAbsent, so a repeated name maps to its first position.
     */
    private final Map<String, Integer> index = new HashMap<>();
    /** marks[i][j] is the mark at j on the edge between i and j; 0 where they are not adjacent. */
    private final byte[][] marks;
    private int edgeCount;

    public CausalGraph(List<String> names) {
        // The names are copied, so later changes to the caller's list do not reach the graph.
        this.names = Collections.unmodifiableList(new ArrayList<>(names));
        for (int i = 0; i < this.names.size(); i++) {
            index.putIfAbsent(this.names.get(i), i);
        }
        this.marks = new byte[this.names.size()][this.names.size()];
    }

    /** A copy of another graph. */
    public CausalGraph(CausalGraph other) {
        this(other.names);
        for (int i = 0; i < marks.length; i++) {
            // Each row is cloned, so edits to the copy leave the original untouched.
            marks[i] = other.marks[i].clone();
        }
        this.edgeCount = other.edgeCount;
    }

    public int size() {
        return names.size();
    }

    public String getName(int variable) {
        return names.get(variable);
    }

    public List<String> getVariableNames() {
        return names;
    }

    /** The variable's index, or -1 where no variable has the name. */
    public int indexOf(String name) {
        Integer i = index.get(name);
        return i == null ? -1 : i;
    }

    /** Sets the edge between i and j with the given marks at i and at j, replacing any edge there. */
    public void setEdge(int i, int j, byte markAtI, byte markAtJ) {
        if (i == j) {
            throw new IllegalArgumentException("A variable cannot be linked to itself: " + names.get(i));
        }
        // A NONE mark at either end means no edge, so the call removes any edge there.
        if (markAtI == NONE || markAtJ == NONE) {
            removeEdge(i, j);
            return;
        }
        // The count rises only when the pair was empty; replacing an edge's marks keeps it the
        // same.
        if (marks[i][j] == NONE) {
            edgeCount++;
        }
        // Marks are stored crosswise: addDirected(2, 5) sets marks[5][2] to TAIL and marks[2][5]
        // to ARROW, which isDirected(2, 5) then reads.
        marks[j][i] = markAtI;
        marks[i][j] = markAtJ;
    }

    /** Adds from --> to. */
    public void addDirected(int from, int to) {
        setEdge(from, to, TAIL, ARROW);
    }

    /** Adds i --- j. */
    public void addUndirected(int i, int j) {
        setEdge(i, j, TAIL, TAIL);
    }

    public void removeEdge(int i, int j) {
        // Removing an absent edge changes neither the matrix nor the count.
        if (marks[i][j] != NONE) {
            edgeCount--;
        }
        marks[i][j] = NONE;
        marks[j][i] = NONE;
    }

    /** The mark at j on the edge between i and j; 0 where they are not adjacent. */
    public byte markAt(int i, int j) {
        return marks[i][j];
    }

    public boolean isAdjacent(int i, int j) {
        return marks[i][j] != NONE;
    }

    /** True for from --> to. */
    public boolean isDirected(int from, int to) {
        return marks[to][from] == TAIL && marks[from][to] == ARROW;
    }

    /** True for i --- j. */
    public boolean isUndirected(int i, int j) {
        return marks[i][j] == TAIL && marks[j][i] == TAIL;
    }

    /** True for i <-> j. */
    public boolean isBidirected(int i, int j) {
        return marks[i][j] == ARROW && marks[j][i] == ARROW;
    }

    /** The variables with a directed edge into the variable, in index order. */
    public int[] getParents(int variable) {
        int count = 0;
        // Fills a full-size buffer and then trims it, at the cost of one pass over all n variables
        // per call.
        int[] out = new int[marks.length];
        for (int p = 0; p < marks.length; p++) {
            if (isDirected(p, variable)) {
                out[count++] = p;
            }
        }
        return java.util.Arrays.copyOf(out, count);
    }

    /** The variables the variable has a directed edge into, in index order. */
    public int[] getChildren(int variable) {
        int count = 0;
        int[] out = new int[marks.length];
        for (int c = 0; c < marks.length; c++) {
            if (isDirected(variable, c)) {
                out[count++] = c;
            }
        }
        return java.util.Arrays.copyOf(out, count);
    }

    /** The variables adjacent to the variable, in index order. */
    public int[] getAdjacent(int variable) {
        int count = 0;
        int[] out = new int[marks.length];
        for (int a = 0; a < marks.length; a++) {
            if (marks[variable][a] != NONE) {
                out[count++] = a;
            }
        }
        return java.util.Arrays.copyOf(out, count);
    }

    /** Every edge once, as {i, j} with i below j, in index order. */
    public List<int[]> edgeList() {
        List<int[]> edges = new ArrayList<>(edgeCount);
        for (int i = 0; i < marks.length; i++) {
            for (int j = i + 1; j < marks.length; j++) {
                if (marks[i][j] != NONE) {
                    edges.add(new int[]{i, j});
                }
            }
        }
        return edges;
    }

    public int getEdgeCount() {
        return edgeCount;
    }

    /** The edge between i and j written from i's side, such as "-->", "<->", "o->" or "---". */
    public String edgeToken(int i, int j) {
        // The left end is i's mark, read from marks[j][i]. For i --> j that gives '-', '-' and
        // '>', so "-->"; a missing mark prints as a space.
        return endToken(marks[j][i], true) + "-" + endToken(marks[i][j], false);
    }

    private static String endToken(byte mark, boolean left) {
        switch (mark) {
            case ARROW:
                return left ? "<" : ">";
            case CIRCLE:
                return "o";
            case TAIL:
                return "-";
            default:
                return " ";
        }
    }

    /** True when following directed edges can lead from a variable back to itself. */
    public boolean hasDirectedCycle() {
        return topologicalOrder() == null;
    }

    /** True when every edge is directed and there is no directed cycle. */
    public boolean isDag() {
        for (int[] e : edgeList()) {
            // Any undirected, bidirected or circle-marked edge already rules out a DAG.
            if (!isDirected(e[0], e[1]) && !isDirected(e[1], e[0])) {
                return false;
            }
        }
        return !hasDirectedCycle();
    }

    /**
     * The variables ordered so each comes after its parents by the directed edges (other edges
     * ignored), lower indexes first among those free to go; null where a directed cycle exists.
     */
    public int[] topologicalOrder() {
        int n = marks.length;
        int[] inDegree = new int[n];
        for (int v = 0; v < n; v++) {
            // Each in-degree costs a scan of all variables, so building them takes time quadratic
            // in the variable count.
            inDegree[v] = getParents(v).length;
        }
        // Kahn's algorithm with a min-heap: among the variables free to go, the lowest index is
        // placed first, so the order is the same on every run.
        java.util.PriorityQueue<Integer> ready = new java.util.PriorityQueue<>();
        for (int v = 0; v < n; v++) {
            if (inDegree[v] == 0) {
                ready.add(v);
            }
        }
        int[] order = new int[n];
        int placed = 0;
        while (!ready.isEmpty()) {
            int v = ready.poll();
            order[placed++] = v;
            for (int c : getChildren(v)) {
                if (--inDegree[c] == 0) {
                    ready.add(c);
                }
            }
        }
        // Variables on or below a directed cycle never reach in-degree zero, so fewer than n are
        // placed and null is returned.
        return placed == n ? order : null;
    }

    /** True when adding from --> to would close a directed cycle, that is, to already reaches from. */
    public boolean wouldCreateCycle(int from, int to) {
        // from == to counts as a cycle, in line with setEdge refusing self-links.
        return from == to || isAncestor(to, from);
    }

    /** True when a directed path leads from a to b (a is its own ancestor). */
    public boolean isAncestor(int a, int b) {
        // Depth-first search along child edges that pushes each variable at most once; when a
        // equals b it returns true on the first pop.
        boolean[] seen = new boolean[marks.length];
        Deque<Integer> stack = new ArrayDeque<>();
        stack.push(a);
        seen[a] = true;
        while (!stack.isEmpty()) {
            int v = stack.pop();
            if (v == b) {
                return true;
            }
            for (int c : getChildren(v)) {
                if (!seen[c]) {
                    seen[c] = true;
                    stack.push(c);
                }
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CausalGraph)) {
            return false;
        }
        CausalGraph other = (CausalGraph) o;
        // Equality needs the same names in the same order and identical marks. edgeCount follows
        // from the marks, so it is not compared.
        return names.equals(other.names) && java.util.Arrays.deepEquals(marks, other.marks);
    }

    @Override
    public int hashCode() {
        return 31 * names.hashCode() + java.util.Arrays.deepHashCode(marks);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int[] e : edgeList()) {
            if (sb.length() > 0) {
                sb.append("; ");
            }
            // Writes each edge as name, token and name, joined by "; ", for example A --> B; B ---
            // C.
            sb.append(names.get(e[0])).append(' ').append(edgeToken(e[0], e[1])).append(' ').append(names.get(e[1]));
        }
        return sb.toString();
    }
}
