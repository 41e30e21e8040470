/*
 * Answers joint-count queries over coded categorical columns from a count tree grown lazily.
 * contingency calls table, which at each node either splits on the next queried variable through
 * vary or falls back to scan. Splits are stored on their node under that node's lock. The shared
 * atomic held counter enforces the budget for every node. The metered flag turns on the work
 * tally.
 */
package com.valsafen.learning.structure.causal;

import java.util.concurrent.atomic.AtomicLong;

/**
 * An all-dimensions count tree (Moore and Lee's ADtree) over coded categorical columns,
 * grown lazily as queries need it. Each node holds the rows matching a conjunction of
 * variable values; below it, a vary node per later variable splits those rows by value but
 * leaves out the most common value, whose counts follow by subtraction. Small nodes keep
 * their rows and are counted by scanning. Once the values held reach the budget the tree
 * stops growing and counts by scanning from the deepest node it has.
 */
final class AdTree {

    /** Nodes with at most this many rows are counted by scanning, not split further. */
    private static final int LEAF_ROWS = 16;
    /** Joint tables with more cells than the larger of this and four per row are left to the row scan. */
    private static final long CELL_FLOOR = 1L << 16;
    /** Stands for a split refused for lack of budget, so it is not attempted again. */
    private static final Vary REFUSED = new Vary(-1, null);

    /**
     * columns[v][row] is variable v's code in that row, from 0 to arity[v] - 1. Every column needs
     * rowCount entries.
     */
    private final int[][] columns;
    private final int[] arity;
    private final int rowCount;
    private final long budget;
    private final boolean metered;
    private final Node root;
    /**
     * Atomic because each split locks only its own node, so different nodes can add to it at once.
     */
    private final AtomicLong held = new AtomicLong();
    /** Rows read and cells written, tallied only on a metered (single-threaded) tree. */
    private long work;

    AdTree(int[][] columns, int[] arity, int rowCount, long budget) {
        this(columns, arity, rowCount, budget, false);
    }

    /** @param metered tally the work done, for a tree used by one thread to estimate cost */
    AdTree(int[][] columns, int[] arity, int rowCount, long budget, boolean metered) {
        this.columns = columns;
        this.arity = arity;
        this.rowCount = rowCount;
        this.budget = budget;
        this.metered = metered;
        // The root keeps no row array; table, scan and vary read its i-th row as row i.
        this.root = new Node(null, rowCount, 0);
    }

    /** Values a tree over this data may hold: eight per cell, within 1M and 16M. */
    static long budgetFor(int rowCount, int columnCount) {
        // 10,000 rows by 50 columns give 4,000,000. 1,000 rows by 10 columns give 80,000, which is
        // raised to the 1M floor.
        return Math.max(1L << 20, Math.min(1L << 24, 8L * rowCount * Math.max(1, columnCount)));
    }

    /** Row indices and node slots held so far. */
    long heldValues() {
        return held.get();
    }

    /** Rows read and table cells written so far (zero unless metered). */
    long work() {
        return work;
    }

    /**
     * The joint counts of the variables, given in ascending order, laid out with the last
     * variable varying fastest; {@code null} where the table is so much larger than the data
     * that scanning the rows is cheaper.
     */
    int[] contingency(int[] sorted) {
        // With 1,000 rows the cell limit is 65,536. With 100,000 rows it is 400,000, so three
        // variables of 100 states each (1,000,000 cells) give null.
        long cells = 1L;
        for (int v : sorted) {
            cells *= arity[v];
            if (cells > Math.max(CELL_FLOOR, 4L * rowCount)) {
                return null;
            }
        }
        // Order matters: a node splits only on variables from next on, and vary finds a slot by
        // variable - next.
        return table(root, sorted, 0, (int) cells);
    }

    private int[] table(Node node, int[] vars, int from, int size) {
        if (from == vars.length) {
            return new int[] {node.count};
        }
        Vary vary = node.count <= LEAF_ROWS ? REFUSED : vary(node, vars[from]);
        if (vary == REFUSED) {
            return scan(node, vars, from, size);
        }
        // size is the product of the remaining arities, so each value of vars[from] owns a block
        // of sub cells. With arities 3 and 4, size 12 gives blocks starting at 0, 4 and 8.
        int sub = size / arity[vars[from]];
        int[] out = new int[size];
        // The most common value's counts: the node's own counts over the rest, less every other value's.
        int[] common = table(node, vars, from + 1, sub);
        // A 10-row node with counts [6, 4] over the rest, and children counting [1, 2] and [2, 0],
        // leaves [3, 2] for the common value. Null children are values no row holds, and their
        // blocks stay zero.
        for (int value = 0; value < vary.children.length; value++) {
            Node child = vary.children[value];
            if (child == null) {
                continue;
            }
            int[] part = table(child, vars, from + 1, sub);
            for (int i = 0; i < sub; i++) {
                out[value * sub + i] = part[i];
                common[i] -= part[i];
            }
        }
        // The common block is written only after every other value has been subtracted from it.
        System.arraycopy(common, 0, out, vary.common * sub, sub);
        tally(2L * size);
        return out;
    }

    /** Counts the node's rows directly over vars[from..]. */
    private int[] scan(Node node, int[] vars, int from, int size) {
        int[] out = new int[size];
        for (int i = 0; i < node.count; i++) {
            int row = node.rows == null ? i : node.rows[i];
            int index = 0;
            for (int k = from; k < vars.length; k++) {
                // Mixed-radix index, last variable fastest: arities 3 and 4 with codes 2 and 1
                // give 2 * 4 + 1 = 9.
                index = index * arity[vars[k]] + columns[vars[k]][row];
            }
            out[index]++;
        }
        tally((long) node.count * (vars.length - from) + size);
        return out;
    }

    /** The node's split on the variable, made on first use, or REFUSED past the budget. */
    private Vary vary(Node node, int variable) {
        synchronized (node) {
            if (node.vary == null) {
                node.vary = new Vary[columns.length - node.next];
                // The slot array is charged to the budget as soon as it exists, even if no split
                // then fits.
                held.addAndGet(node.vary.length);
            }
            Vary vary = node.vary[variable - node.next];
            if (vary != null) {
                return vary;
            }
            // The children hold at most the node's rows, so this bound keeps the tree within budget.
            if (held.get() + node.count > budget) {
                // Storing REFUSED sends later queries for this split straight to the scan.
                return node.vary[variable - node.next] = REFUSED;
            }
            int[] column = columns[variable];
            int[] counts = new int[arity[variable]];
            for (int i = 0; i < node.count; i++) {
                counts[column[node.rows == null ? i : node.rows[i]]]++;
            }
            // Only a strictly larger count replaces the choice, so ties go to the lowest value.
            int common = 0;
            for (int value = 1; value < counts.length; value++) {
                if (counts[value] > counts[common]) {
                    common = value;
                }
            }
            int[][] rows = new int[counts.length][];
            for (int value = 0; value < counts.length; value++) {
                // The common value and empty values get no row array, so the largest share of rows
                // is never copied.
                rows[value] = value == common || counts[value] == 0 ? null : new int[counts[value]];
            }
            int[] filled = new int[counts.length];
            for (int i = 0; i < node.count; i++) {
                int row = node.rows == null ? i : node.rows[i];
                int value = column[row];
                if (rows[value] != null) {
                    rows[value][filled[value]++] = row;
                }
            }
            Node[] children = new Node[counts.length];
            for (int value = 0; value < counts.length; value++) {
                if (rows[value] != null) {
                    children[value] = new Node(rows[value], counts[value], variable + 1);
                    // Each child is charged its rows plus one.
                    held.addAndGet(counts[value] + 1L);
                }
            }
            tally(2L * node.count);
            return node.vary[variable - node.next] = new Vary(common, children);
        }
    }

    private void tally(long steps) {
        if (metered) {
            work += steps;
        }
    }

    /** The rows matching one conjunction; it may split on variables from {@code next} on. */
    private static final class Node {
        /** The matching rows; null at the root, which holds every row. */
        final int[] rows;
        final int count;
        final int next;
        /** Splits by variable - next, made as needed. */
        Vary[] vary;

        Node(int[] rows, int count, int next) {
            this.rows = rows;
            this.count = count;
            this.next = next;
        }
    }

    /** A node's rows split by one variable's value; the most common value has no child. */
    private static final class Vary {
        final int common;
        /** Per value, null for the most common value and for values no row holds. */
        final Node[] children;

        Vary(int common, Node[] children) {
            this.common = common;
            this.children = children;
        }
    }
}
