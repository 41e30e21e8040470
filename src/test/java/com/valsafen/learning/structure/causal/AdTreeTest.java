/*
 * Checks AdTree contingency tables against a brute-force count over raw integer columns, using
 * both a generous and a tiny memory budget. It also checks that DiscreteDataset's tree-backed
 * counts equal its row scan. The columns helper makes seeded, correlated data so that branches of
 * the tree see different most-common values. Each expected table is indexed in mixed radix over
 * the sorted scope, with the first variable most significant.
 */
package com.valsafen.learning.structure.causal;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.*;

class AdTreeTest {

    /** Columns that often copy the previous one, so most-common values differ by branch. */
    private static int[][] columns(int[] arity, int rows, long seed) {
        // A fixed seed keeps the data, and so every expected count, the same on each run.
        Random random = new Random(seed);
        int[][] columns = new int[arity.length][rows];
        for (int r = 0; r < rows; r++) {
            for (int v = 0; v < arity.length; v++) {
                int previous = v == 0 ? 0 : columns[v - 1][r];
                // Column 0 copies 0, so roughly 60% of its cells are 0. Later columns copy the
                // previous column's value modulo their own arity. For example, a 3 copied into a
                // binary column becomes 1.
                columns[v][r] = random.nextDouble() < 0.6 ? previous % arity[v] : random.nextInt(arity[v]);
            }
        }
        return columns;
    }

    @Test
    void contingencyMatchesBruteForceWithAnyBudget() {
        int[] arity = {2, 3, 4, 2, 3, 5};
        int rows = 500;
        int[][] columns = columns(arity, rows, 7);
        // The roomy tree gets the budget that budgetFor returns for 500 rows and six variables;
        // the cramped one holds only 200 values.
        AdTree roomy = new AdTree(columns, arity, rows, AdTree.budgetFor(rows, arity.length), true);
        AdTree cramped = new AdTree(columns, arity, rows, 200);
        // Every non-empty subset of the six variables is tested, encoded as a bitmask: 63 scopes
        // in all.
        for (int mask = 1; mask < 1 << arity.length; mask++) {
            int scope = mask;
            int[] sorted = IntStream.range(0, arity.length).filter(v -> (scope >> v & 1) == 1).toArray();
            int[] expected = new int[Arrays.stream(sorted).map(v -> arity[v]).reduce(1, (a, b) -> a * b)];
            for (int r = 0; r < rows; r++) {
                int index = 0;
                for (int v : sorted) {
                    // Mixed-radix index: for scope {0, 2} with arities 2 and 4, a row with values
                    // 1 and 3 lands in cell 1 * 4 + 3 = 7.
                    index = index * arity[v] + columns[v][r];
                }
                expected[index]++;
            }
            assertArrayEquals(expected, roomy.contingency(sorted), "scope " + mask);
            assertArrayEquals(expected, cramped.contingency(sorted), "scope " + mask);
        }
        // The larger budget must show work done and hold strictly more values than the cramped
        // tree.
        assertTrue(roomy.work() > 0 && roomy.heldValues() > cramped.heldValues());
        // The budget is checked before each split, which holds at most one node's rows.
        assertTrue(cramped.heldValues() <= 200 + rows);
        // A table far larger than the data is left to the row scan.
        int[] wide = new int[8];
        Arrays.fill(wide, 10);
        // Eight ten-valued variables make 10^8 cells for ten rows, and contingency signals that
        // case by returning null.
        assertNull(new AdTree(new int[8][10], wide, 10, 1000).contingency(IntStream.range(0, 8).toArray()));
    }

    @Test
    void datasetCountsFromTheTreeMatchTheRowScan() {
        int[] arity = {2, 3, 10, 10, 10, 10, 5};
        int rows = 400;
        int[][] columns = columns(arity, rows, 11);
        List<String> names = new ArrayList<>();
        for (int v = 0; v < arity.length; v++) {
            names.add("v" + v);
        }
        List<List<String>> data = new ArrayList<>();
        for (int r = 0; r < rows; r++) {
            List<String> row = new ArrayList<>();
            for (int v = 0; v < arity.length; v++) {
                // Values are written as "s" plus a number, so the dataset reads them as string
                // labels, not integers.
                row.add("s" + columns[v][r]);
            }
            data.add(row);
        }
        DiscreteDataset dataset = DiscreteDataset.fromRows(names, data);
        // Column 6, with five states, is the child in every family. The parent lists are given
        // unsorted, as a caller would pass them.
        int child = 6;
        // The last family has 10^4 configurations: more than the dense floor, so counted sparsely.
        int[][] families = {{}, {0}, {2, 0}, {5, 1, 3}, {5, 2, 4, 3}};
        for (int[] parents : families) {
            // Each family is counted both through the tree and by scanning rows, and the two
            // arrays must be identical.
            assertArrayEquals(dataset.countJointFromRows(child, parents), dataset.countJoint(child, parents));
            assertArrayEquals(dataset.countObservedFromRows(child, parents), dataset.countObserved(child, parents));
        }
        // A positive held count shows that the tree was built and used, not only the row scan.
        assertTrue(dataset.treeHeld() > 0);
    }
}
