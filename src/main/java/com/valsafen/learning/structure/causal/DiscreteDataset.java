package com.valsafen.learning.structure.causal;

import com.valsafen.data.table.CsvTable;
import com.valsafen.learning.structure.exception.StructureLearningException;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A categorical dataset. Values are stored as integer state indices. Count tables are
 * indexed over the Cartesian product of parent states: table row {@code i} corresponds to
 * the multi-index whose digits are the parents' state indices in declared parent order,
 * least-significant digit first.
 *
 * <p>Contract: discrete data here is <strong>complete</strong> — every cell is a known
 * category; {@link #fromRows} rejects any missing value it finds.
 */
public class DiscreteDataset implements Dataset {

    private final List<String> variableNames;
    private final Map<String, Integer> indexByName;
    /** columns[variable][row] = state index. */
    private final int[][] columns;

    /**
     * A count tree over these columns, built lazily on first use and then reused by the
     * counting queries.
     */
    private volatile AdTree adTree;
    /** stateLabels[variable][state] = category label as it appeared in the data. */
    private final List<List<String>> stateLabels;
    private final int rowCount;
    /** Single-valued columns dropped while loading. */
    private Map<String, String> constantVariables = Collections.emptyMap();

    /**
     * The dense joint table (indexed by mixed-radix configuration) is preferred while its
     * configuration count stays within the larger of the row count and this floor.
     */
    private static final int DENSE_FLOOR = 4096;
    /** Array-based configuration re-ranking while the rank space stays this small. */
    private static final int RERANK_ARRAY_FLOOR = 65536;

    private DiscreteDataset(List<String> variableNames, int[][] columns,
                            List<List<String>> stateLabels, int rowCount) {
        this.variableNames = Collections.unmodifiableList(variableNames);
        this.columns = columns;
        this.stateLabels = Collections.unmodifiableList(stateLabels);
        this.rowCount = rowCount;
        this.indexByName = new LinkedHashMap<>();
        for (int i = 0; i < variableNames.size(); i++) {
            indexByName.put(variableNames.get(i), i);
        }
    }

    /**
     * Builds a discrete dataset from dictionary-encoded rows (string cells).
     *
     * @param variableNames column names
     * @param rows each inner list holds one row's cell strings, in the same order as
     *     {@code variableNames}; must be complete (see the class contract)
     */
    public static DiscreteDataset fromRows(List<String> variableNames, List<List<String>> rows) {
        int width = variableNames.size();
        if (rows.isEmpty()) {
            throw new StructureLearningException("Dataset has no rows");
        }
        int[][] columns = new int[width][rows.size()];
        List<List<String>> labels = new ArrayList<>(width);
        List<Map<String, Integer>> codes = new ArrayList<>(width);
        for (int v = 0; v < width; v++) {
            labels.add(new ArrayList<>());
            codes.add(new LinkedHashMap<>());
        }
        for (int r = 0; r < rows.size(); r++) {
            List<String> row = rows.get(r);
            if (row.size() != width) {
                throw new StructureLearningException("Row " + r + " has " + row.size()
                        + " values, expected " + width);
            }
            for (int v = 0; v < width; v++) {
                // Null and whitespace-only cells both count as missing. Cells are trimmed, so " a"
                // and "a" map to the same state.
                String raw = row.get(v) == null ? "" : row.get(v).trim();
                if (raw.isEmpty()) {
                    throw new StructureLearningException("Missing value at row " + r
                            + ", column '" + variableNames.get(v) + "'. This engine requires "
                            + "complete data; impute or drop incomplete rows first.");
                }
                // Codes are assigned per column in order of first appearance: the column [y, n, y]
                // gives labels [y, n] and codes [0, 1, 0].
                Integer code = codes.get(v).get(raw);
                if (code == null) {
                    code = labels.get(v).size();
                    codes.get(v).put(raw, code);
                    labels.get(v).add(raw);
                }
                columns[v][r] = code;
            }
        }
        for (int v = 0; v < width; v++) {
            // Checked only after every row is read, because one row alone cannot show that a
            // column has a single level.
            if (labels.get(v).size() < 2) {
                throw new StructureLearningException("Variable '" + variableNames.get(v)
                        + "' has only one distinct value; it carries no information and cannot "
                        + "participate in structure discovery.");
            }
        }
        List<List<String>> frozen = new ArrayList<>(width);
        for (List<String> l : labels) {
            frozen.add(Collections.unmodifiableList(l));
        }
        // The names are copied, but columns and label lists pass straight to the instance without
        // copying.
        return new DiscreteDataset(new ArrayList<>(variableNames), columns, frozen, rows.size());
    }

    /** Reads a CSV (first row is the header) into a discrete dataset. */
    public static DiscreteDataset fromCsv(Path path, char separator) throws IOException {
        return fromCsv(path, separator, false);
    }

    /**
     * Reads a CSV into a discrete dataset, optionally dropping single-level columns
     * instead of rejecting the whole file because of them.
     */
    public static DiscreteDataset fromCsv(Path path, char separator, boolean dropConstantColumns)
            throws IOException {
        try (BufferedReader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            return fromCsv(reader, path.toString(), separator, dropConstantColumns);
        }
    }

    private static DiscreteDataset fromCsv(BufferedReader reader, String name, char separator,
                                           boolean dropConstantColumns) throws IOException {
        List<String> header = null;
        List<List<String>> rows = new ArrayList<>();
        String line;
        while ((line = reader.readLine()) != null) {
            // Empty and all-blank lines are skipped anywhere, including before the header.
            if (line.isEmpty()) {
                continue;
            }
            List<String> cells = split(line, separator);
            boolean blank = true;
            for (String c : cells) {
                if (!c.trim().isEmpty()) {
                    blank = false;
                    break;
                }
            }
            if (blank) {
                continue;
            }
            if (header == null) {
                header = new ArrayList<>();
                for (String c : cells) {  // a byte-order mark rides on the first field
                    header.add(c.replace("\uFEFF", "").trim());
                }
            } else {
                rows.add(cells);
            }
        }
        if (header == null) {
            throw new StructureLearningException("Empty data file: " + name);
        }
        if (!dropConstantColumns) {
            return fromRows(header, rows);
        }
        // Constant columns are split off before fromRows, whose single-value check would otherwise
        // reject the whole file.
        ConstantColumns split = ConstantColumns.split(header, rows);
        DiscreteDataset data = fromRows(split.header, split.rows);
        data.constantVariables = split.constants;
        return data;
    }

    /**
     * Builds a discrete dataset from an already-parsed table whose first row is the header.
     * Byte-order marks are stripped from the header and it is trimmed exactly as the CSV
     * parser trims it, so both ingestion paths resolve variable names identically.
     */
    public static DiscreteDataset fromTable(CsvTable table, String name,
                                            boolean dropConstantColumns) {
        List<List<String>> lines = lines(table);
        List<String> header = null;
        // Sized for every line and then trimmed to count, so the row view only refers to non-blank
        // data lines.
        int[] kept = new int[lines.size()];
        int count = 0;
        for (int i = 0; i < lines.size(); i++) {
            List<String> cells = lines.get(i);
            boolean blank = true;
            for (String c : cells) {
                if (!c.trim().isEmpty()) {
                    blank = false;
                    break;
                }
            }
            if (blank) {
                continue;
            }
            if (header == null) {
                header = new ArrayList<>();
                for (String c : cells) {
                    header.add(c.replace("\uFEFF", "").trim());
                }
            } else {
                kept[count++] = i;
            }
        }
        if (header == null) {
            throw new StructureLearningException("Empty data file: " + name);
        }
        List<List<String>> rows = linesAt(lines, Arrays.copyOf(kept, count));
        if (!dropConstantColumns) {
            return fromRows(header, rows);
        }
        ConstantColumns split = ConstantColumns.split(header, rows);
        DiscreteDataset data = fromRows(split.header, split.rows);
        data.constantVariables = split.constants;
        return data;
    }

    /** The header followed by the data rows, in place: no copy beyond the wrapper. */
    static List<List<String>> lines(CsvTable table) {
        return new AbstractList<List<String>>() {
            @Override
            public List<String> get(int index) {
                // Position 0 is the header, so data row i is at position i + 1.
                return index == 0 ? table.headers() : table.row(index - 1);
            }
            @Override
            public int size() {
                return table.rowCount() + 1;
            }
        };
    }

    /** A view of only the lines at the given positions, without copying them. */
    static List<List<String>> linesAt(final List<List<String>> lines, final int[] at) {
        return new AbstractList<List<String>>() {
            @Override
            public List<String> get(int index) {
                return lines.get(at[index]);
            }
            @Override
            public int size() {
                return at.length;
            }
        };
    }

    @Override
    public Map<String, String> getConstantVariables() {
        return constantVariables;
    }

    /**
     * The rows and columns given, as a dataset over dense indices. Columns are kept as
     * given, with their state labels, so that a discrete subset keeps the type of its source.
     */
    public DiscreteDataset subset(int[] rows, int[] variables) {
        List<String> names = new ArrayList<>(variables.length);
        List<List<String>> labels = new ArrayList<>(variables.length);
        int[][] kept = new int[variables.length][rows.length];
        for (int k = 0; k < variables.length; k++) {
            int v = variables[k];
            names.add(variableNames.get(v));
            // The source's label lists are shared. A subset therefore keeps the full state count
            // even when its rows never use some states, and its columns may be constant; the
            // two-level check in fromRows does not run here.
            labels.add(stateLabels.get(v));
            int[] source = columns[v];
            for (int r = 0; r < rows.length; r++) {
                kept[k][r] = source[rows[r]];
            }
        }
        return new DiscreteDataset(names, kept, labels, rows.length);
    }

    void setConstantVariables(Map<String, String> constantVariables) {
        this.constantVariables = constantVariables;
    }

    /**
     * Splits one CSV line, honouring double-quoted cells (quotes delimit, there is no
     * escaping by doubled quotes).
     */
    private static List<String> split(String line, char separator) {
        List<String> out = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // Quote characters toggle quoting and are never kept: a,"b,c",d splits into [a, b,c,
            // d], and "x""y" reads as xy.
            if (c == '"') {
                quoted = !quoted;
            } else if (c == separator && !quoted) {
                out.add(cell.toString());
                cell.setLength(0);
            } else {
                cell.append(c);
            }
        }
        // A trailing separator therefore yields a final empty cell.
        out.add(cell.toString());
        return out;
    }

    @Override
    public int getVariableCount() {
        return variableNames.size();
    }

    @Override
    public int getRowCount() {
        return rowCount;
    }

    @Override
    public List<String> getVariableNames() {
        return variableNames;
    }

    @Override
    public String getVariableName(int variable) {
        return variableNames.get(variable);
    }

    @Override
    public int indexOf(String name) {
        Integer i = indexByName.get(name);
        return i == null ? -1 : i;
    }

    @Override
    public boolean isDiscrete(int variable) {
        return true;
    }

    @Override
    public int getStateCount(int variable) {
        return stateLabels.get(variable).size();
    }

    public List<String> getStateLabels(int variable) {
        return stateLabels.get(variable);
    }

    /** The raw state-index column for a variable (do not mutate). */
    public int[] getColumn(int variable) {
        return columns[variable];
    }

    /**
     * Joint counts {@code [configuration][childState]} over the Cartesian product of the
     * parents' state spaces. Configuration indexing follows the layout described in the
     * class doc.
     *
     * @throws StructureLearningException if the parent configuration space is unusably large
     */
    public int[][] countJoint(int child, int[] parents) {
        return countJoint(child, parents, true);
    }

    /**
     * The dense joint counts taken by scanning the rows, without consulting the count tree.
     * Counts every configuration in the product, observed or not, so it is unusable where
     * that product is itself astronomic; {@link #countObserved} handles large contexts.
     */
    int[][] countJointFromRows(int child, int[] parents) {
        return countJoint(child, parents, false);
    }

    private int[][] countJoint(int child, int[] parents, boolean fromTree) {
        int childStates = getStateCount(child);
        int configurations = 1;
        for (int parent : parents) {
            configurations *= getStateCount(parent);
            // The check runs after every multiplication. A negative product catches int
            // wrap-around, and a product over the cap fails even when the count tree could have
            // answered.
            if (configurations < 0 || configurations > MAX_PARENT_CONFIGURATIONS) {
                throw new StructureLearningException("Parent set for '" + getVariableName(child)
                        + "' would need " + MAX_PARENT_CONFIGURATIONS + "+ configurations; "
                        + "refusing to allocate. Reduce the in-degree limit.");
            }
        }
        if (fromTree) {
            // Only reached once the cap check has passed, so a null result can fall through to the
            // dense scan.
            int[][] counted = treeCounts(child, parents, true);
            if (counted != null) {
                return counted;
            }
        }
        int[][] counts = new int[configurations][childStates];
        int[] childColumn = columns[child];
        if (parents.length == 0) {
            for (int r = 0; r < rowCount; r++) {
                counts[0][childColumn[r]]++;
            }
            return counts;
        }
        // Mixed-radix configuration index: least-significant parent is parents[0].
        int[] multiplier = new int[parents.length];
        int m = 1;
        for (int p = 0; p < parents.length; p++) {
            multiplier[p] = m;
            m *= getStateCount(parents[p]);
        }
        int[][] parentColumns = new int[parents.length][];
        for (int p = 0; p < parents.length; p++) {
            parentColumns[p] = columns[parents[p]];
        }
        for (int r = 0; r < rowCount; r++) {
            int configuration = 0;
            for (int p = 0; p < parents.length; p++) {
                configuration += parentColumns[p][r] * multiplier[p];
            }
            counts[configuration][childColumn[r]]++;
        }
        return counts;
    }

    /**
     * Joint counts for contexts that may be too large to enumerate. While the configuration
     * space is small enough for a dense table, the layout matches {@link #countJoint};
     * otherwise only the parent configurations the data contains are present, in ascending
     * configuration order, so memory is bounded by the number of rows.
     */
    public int[][] countObserved(int child, int[] parents) {
        // The layout depends only on the configuration count and the row count: with 1000 rows,
        // three ten-state parents give 1000 configurations, which is at most 4096, so the table is
        // dense.
        int[][] fromTree = treeCounts(child, parents, prefersDense(configurationCount(parents)));
        return fromTree != null ? fromTree : countObservedFromRows(child, parents);
    }

    int[][] countObservedFromRows(int child, int[] parents) {
        if (prefersDense(configurationCount(parents))) {
            return countJoint(child, parents, false);
        }
        // Ranks are dense 0..observed-1 in ascending configuration order, so each table row is one
        // observed parent configuration.
        int[] rank = new int[rowCount];
        int observed = rankConfigurations(parents, rank);
        int[][] counts = new int[observed][getStateCount(child)];
        int[] childColumn = columns[child];
        for (int r = 0; r < rowCount; r++) {
            counts[rank[r]][childColumn[r]]++;
        }
        return counts;
    }

    /**
     * Counts produced from the cached count tree, or {@code null} where the tree cannot
     * serve the request and the row scan must.
     */
    private int[][] treeCounts(int child, int[] parents, boolean dense) {
        return treeCounts(tree(), child, parents, dense);
    }

    private int[][] treeCounts(AdTree tree, int child, int[] parents, boolean dense) {
        int width = parents.length + 1;
        /* The family scope (parents then child), sorted by variable id: the order in which
           the tree lays out the joint. */
        int[] sorted = Arrays.copyOf(parents, width);
        sorted[parents.length] = child;
        Arrays.sort(sorted);
        for (int i = 1; i < width; i++) {
            if (sorted[i] == sorted[i - 1]) {
                return null;  /* a repeated variable; the row scan counts that */
            }
        }
        int[] joint = tree.contingency(sorted);
        if (joint == null) {
            return null;
        }
        /* Each parent's configuration stride, placed at its position in the sorted scope;
           the child's stays zero. */
        long[] unit = new long[width];
        int childAt = Arrays.binarySearch(sorted, child);
        // Strides follow the declared parent order, least significant first, so keys match
        // countJoint's indexing. The child's stride stays zero, so the key ignores the child's
        // state.
        long multiplier = 1L;
        for (int parent : parents) {
            unit[Arrays.binarySearch(sorted, parent)] = multiplier;
            multiplier *= getStateCount(parent);
        }
        int states = getStateCount(child);
        long configurations = configurationCount(parents);
        long[] keys = null;
        int[][] counts;
        if (dense) {
            // The cast cannot overflow: dense is only chosen when configurations is at most
            // max(rowCount, 4096).
            counts = new int[(int) configurations][states];
        } else {
            /* Collect the distinct configuration keys of the nonzero cells, so memory is
               bounded by the observed configurations rather than the product. */
            long[] seen = new long[joint.length];
            int observed = 0;
            Odometer walk = new Odometer(sorted, unit);
            for (int index = 0; index < joint.length; index++) {
                if (joint[index] > 0) {
                    seen[observed++] = walk.key;
                }
                walk.next();
            }
            keys = Arrays.copyOf(seen, observed);
            Arrays.sort(keys);
            int unique = 0;
            for (int i = 0; i < keys.length; i++) {
                if (i == 0 || keys[i] != keys[i - 1]) {
                    keys[unique++] = keys[i];
                }
            }
            keys = Arrays.copyOf(keys, unique);
            counts = new int[unique][states];
        }
        Odometer walk = new Odometer(sorted, unit);
        for (int index = 0; index < joint.length; index++) {
            if (joint[index] > 0) {
                // The search always finds a match, because keys holds exactly the keys of these
                // same nonzero cells.
                int row = dense ? (int) walk.key : Arrays.binarySearch(keys, walk.key);
                counts[row][walk.digits[childAt]] = joint[index];
            }
            walk.next();
        }
        return counts;
    }

    /** Values held by the count tree, or zero where none has been built. */
    long treeHeld() {
        return adTree == null ? 0L : adTree.heldValues();
    }

    private AdTree tree() {
        // Double-checked build on the volatile field: concurrent first callers construct one tree,
        // and later reads skip the lock.
        AdTree tree = adTree;
        if (tree == null) {
            synchronized (this) {
                tree = adTree;
                if (tree == null) {
                    tree = new AdTree(columns, arity(), rowCount,
                            AdTree.budgetFor(rowCount, columns.length));
                    adTree = tree;
                }
            }
        }
        return tree;
    }

    private int[] arity() {
        int[] arity = new int[columns.length];
        for (int v = 0; v < arity.length; v++) {
            arity[v] = getStateCount(v);
        }
        return arity;
    }

    /**
     * Estimates the counting work for the given families on a fresh counting tree:
     * returns the family count, the tree's work, the table cells and the row reads.
     * After the first eight families, replay stops once the accumulated work exceeds
     * 1e8; the totals are then projected up to all {@code children.length} families,
     * assuming the replayed families are representative.
     */
    double[] countedWork(int[] children, int[][] parentSets) {
        // A separate tree, so estimating never builds or alters the cached adTree.
        AdTree counting = new AdTree(columns, arity(), rowCount,
                AdTree.budgetFor(rowCount, columns.length), true);
        double tableCells = 0.0;
        double rowReads = 0.0;
        int taken = 0;
        for (int i = 0; i < children.length; i++) {
            // The first eight families are always replayed. If 100 families are asked for and
            // replay stops after 20, every total is scaled by 5.
            if (i >= 8 && counting.work() + tableCells + rowReads > 1.0e8) {
                break;
            }
            taken++;
            int[] parents = parentSets[i];
            long configurations = configurationCount(parents);
            int states = getStateCount(children[i]);
            int[][] counts = treeCounts(counting, children[i], parents, prefersDense(configurations));
            if (counts != null) {
                /* The full joint plus the sweep that copies it into the result table. */
                tableCells += (double) configurations * states + 2.0 * counts.length * states;
            } else {
                rowReads += (double) rowCount * (1 + parents.length);
                tableCells += 2.0 * Math.min(configurations, rowCount) * states;
            }
        }
        double scale = taken == 0 ? 0.0 : (double) children.length / taken;
        return new double[] {children.length, counting.work() * scale, tableCells * scale,
                rowReads * scale};
    }

    /** Walks a joint table's cells as (configuration key, per-scope-variable state). */
    private final class Odometer {
        final int[] digits;
        private final int[] sizes;
        private final long[] unit;
        long key;

        Odometer(int[] sorted, long[] unit) {
            this.digits = new int[sorted.length];
            this.sizes = new int[sorted.length];
            for (int i = 0; i < sorted.length; i++) {
                this.sizes[i] = getStateCount(sorted[i]);
            }
            this.unit = unit;
        }

        /** Advances one cell, last variable fastest — the table's own layout. */
        void next() {
            // On overflow a digit resets to zero and its key contribution unit*size is removed.
            // Example: sizes [2, 3] and digits [0, 2] advance to [1, 0].
            for (int i = digits.length - 1; i >= 0; i--) {
                digits[i]++;
                key += unit[i];
                if (digits[i] < sizes[i]) {
                    return;
                }
                key -= unit[i] * sizes[i];
                digits[i] = 0;
            }
        }
    }

    /** The size of a configuration space, saturated rather than wrapped. */
    long configurationCount(int[] variables) {
        long configurations = 1L;
        for (int variable : variables) {
            int states = getStateCount(variable);
            // Tested before multiplying so the product never wraps. Math.max guards the division
            // when a variable has zero states.
            if (configurations > Long.MAX_VALUE / Math.max(1, states)) {
                return Long.MAX_VALUE;
            }
            configurations *= states;
        }
        return configurations;
    }

    boolean prefersDense(long configurations) {
        // Example: 100 rows allow up to 4096 configurations; 10000 rows allow up to 10000.
        return configurations <= Math.max(rowCount, DENSE_FLOOR);
    }

    /** Maximum joint configurations supported before refusing to allocate a count table. */
    static final int MAX_PARENT_CONFIGURATIONS = 10_000_000;

    /**
     * Ranks every row by its own parent configuration in mixed-radix order, without
     * materialising the configuration space, returning the number observed (ranks fill
     * {@code rank}) — the observed-only analogue of the dense indexing in
     * {@link #countJoint}, least-significant parent first.
     */
    int rankConfigurations(int[] variables, int[] rank) {
        // The rank array must hold at least rowCount entries; entries beyond rowCount are left as
        // they are.
        if (rowCount == 0) {
            return 0;
        }
        Arrays.fill(rank, 0, rowCount, 0);
        // Starting at one makes the first pass's key space the last variable's state count. With
        // no variables this returns 1 and every rank is 0.
        int distinct = 1;
        // Variables are folded from last to first, so variables[0] ends up least significant.
        // Every pass re-ranks densely and keeps key order, so ranks stay below distinct and each
        // key rank*states+column stays small.
        for (int p = variables.length - 1; p >= 0; p--) {
            int states = getStateCount(variables[p]);
            int[] column = columns[variables[p]];
            long space = (long) distinct * states;
            // A direct-indexed marker array is used while the key space is at most max(65536,
            // 8*rowCount); larger spaces sort the keys instead.
            if (space <= Math.max(RERANK_ARRAY_FLOOR, 8L * rowCount)) {
                int[] relabel = new int[(int) space];
                for (int r = 0; r < rowCount; r++) {
                    relabel[rank[r] * states + column[r]] = 1;
                }
                int next = 0;
                for (int key = 0; key < relabel.length; key++) {
                    if (relabel[key] != 0) {
                        // Marks are renumbered from 1 so that zero can still mean unused; the
                        // subtraction below restores 0-based ranks.
                        relabel[key] = ++next;
                    }
                }
                for (int r = 0; r < rowCount; r++) {
                    rank[r] = relabel[rank[r] * states + column[r]] - 1;
                }
                distinct = next;
            } else {
                long[] keys = new long[rowCount];
                for (int r = 0; r < rowCount; r++) {
                    keys[r] = (long) rank[r] * states + column[r];
                }
                long[] sorted = keys.clone();
                Arrays.sort(sorted);
                int unique = 0;
                for (int i = 0; i < sorted.length; i++) {
                    if (i == 0 || sorted[i] != sorted[i - 1]) {
                        sorted[unique++] = sorted[i];
                    }
                }
                for (int r = 0; r < rowCount; r++) {
                    // Searching only the de-duplicated prefix gives each row the position of its
                    // key, which is a dense ascending rank.
                    rank[r] = Arrays.binarySearch(sorted, 0, unique, keys[r]);
                }
                distinct = unique;
            }
        }
        return distinct;
    }

    @Override
    public String toString() {
        int[] states = new int[getVariableCount()];
        for (int v = 0; v < states.length; v++) {
            states[v] = getStateCount(v);
        }
        return "DiscreteDataset(" + getVariableCount() + " variables, " + rowCount
                + " rows, states " + Arrays.toString(states) + ")";
    }
}
