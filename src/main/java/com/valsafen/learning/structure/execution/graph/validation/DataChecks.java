/*
 * Runs the graph-validation checks that must read a node's data table or a cached model file, and
 * appends each finding as an Issue to lists the caller passes in. One DataEvaluation, built in the
 * constructor from the graph and context, supplies every table and column summary, so all checks
 * on one instance share its reads. Each public-facing method takes one node, returns early when
 * the node's subtype does not apply, when no data source is named, or when data or model cannot be
 * read, and otherwise builds Issues with a code constant, the node label, a JSON facts object and
 * a message. Declarations found for relation conflicts are cached per instance in the declared
 * map.
 */
package com.valsafen.learning.structure.execution.graph.validation;

import com.valsafen.data.prepare.Preparation;
import com.valsafen.data.relations.DeterministicIdentity;
import com.valsafen.data.relations.Identities;
import com.valsafen.data.relations.PartitionedIdentity;
import com.valsafen.data.relations.RatioRelation;
import com.valsafen.data.table.JsCompat;
import com.valsafen.data.table.MissingValues;
import com.valsafen.data.table.RowIdentity;
import com.valsafen.data.table.StrayText;
import com.valsafen.data.table.TimeIndex;
import com.valsafen.learning.structure.execution.graph.DataEvaluation;
import com.valsafen.learning.structure.execution.graph.Declarations;
import com.valsafen.learning.structure.execution.graph.GraphExecutionContext;
import com.valsafen.learning.structure.execution.graph.WorkflowGraph;
import com.valsafen.learning.structure.execution.graph.node.DataSourceNode;
import com.valsafen.learning.structure.execution.graph.node.GraphNode;
import com.valsafen.learning.structure.execution.graph.node.ModelNode;
import com.valsafen.learning.structure.execution.graph.node.PreparedDataNode;
import com.valsafen.learning.structure.mapping.VariableMapping;
import com.valsafen.learning.structure.mapping.VariableMappings;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The checks that have to read the data. They all run off one
 * {@link DataEvaluation}.
 */
final class DataChecks {

    /**
     * Issue codes; each is the first argument of the Issues built below, so the caller can tell
     * findings apart by code rather than by message text.
     */
    static final String UNKNOWN_VARIABLES = "unknownVariables";
    static final String RELATION_CONFLICT = "relationConflict";
    static final String IMPOSSIBLE_COMBINATION = "impossibleCombination";
    static final String IDENTIFIER_COLUMN = "identifierColumn";
    static final String MAPPING_VARIABLES = "mappingVariables";
    static final String SIMULATED_PARENT = "simulatedParent";
    static final String LEARNING_MODEL_TYPES = "learningModelTypes";
    static final String PARAMETER_LEARNING_DATA = "parameterLearningData";
    static final String DISCOVERY_DATA_WARNING = "discoveryDataWarning";
    static final String DISTINCT_COLUMN = "distinctColumn";
    static final String STRAY_TEXT = "strayText";
    static final String TIME_COLUMN = "timeColumn";

    /**
     * Cut-off used by measurementColumns when a node's options give no maxDiscreteStates, or give
     * it as JSON null.
     */
    static final int DEFAULT_MAX_DISCRETE_STATES = com.valsafen.data.table.ColumnInfo.MAX_DISCRETE_STATES;
    /**
     * Scores that impossibleCombinations reports as unusable once any column would be read as a
     * measurement; matched by exact, case-sensitive string.
     */
    static final List<String> CATEGORICAL_ONLY_SCORES =
            Arrays.asList("BIC", "BDEU", "CROSS_VALIDATED");
    /**
     * Most values a mismatch finding lists per side, applied through head: with six unknown values
     * only the first four are kept.
     */
    static final int MISMATCH_SAMPLE = 4;

    /**
     * Subtypes that get the discovery diagnostics and, in identifiers, have their measured columns
     * chosen by measurementColumns instead of by being numeric.
     */
    private static final Set<String> DISCOVERY = new HashSet<>(Arrays.asList(
            "discreteStructureDiscovery", "nonGaussianDiscovery"));
    /**
     * Subtypes whose knowledge is compared with declared relations; it adds
     * regressionStructureDiscovery to the two discovery subtypes.
     */
    private static final Set<String> KNOWLEDGE_AND_DECLARATION = new HashSet<>(Arrays.asList(
            "discreteStructureDiscovery", "nonGaussianDiscovery", "regressionStructureDiscovery"));

    private final WorkflowGraph graph;
    private final GraphExecutionContext ctx;
    private final DataEvaluation data;
    /**
     * Keyed by the lower-cased declarer label; null results are stored too, and declaration tests
     * containsKey, so a declarer that failed to read is not read again.
     */
    private final Map<String, Declarations.Declared> declared = new HashMap<>();

    /**
     * The DataEvaluation is built once here, so every table and columns call on this instance goes
     * through the same object.
     */
    DataChecks(WorkflowGraph graph, GraphExecutionContext ctx) {
        this.graph = graph;
        this.ctx = ctx;
        this.data = new DataEvaluation(graph, ctx);
    }

    /**
     * Thin delegates; they throw when the data cannot be read, and each caller catches that and
     * skips its check.
     */
    private com.valsafen.data.table.CsvTable table(String label) throws Exception {
        return data.table(label);
    }

    private List<com.valsafen.data.table.ColumnInfo> columns(String label) throws Exception {
        return data.columns(label);
    }

    /**
     * A numeric column yields no stray text without reading the table, and a read failure yields
     * an empty list, so callers treat unreadable data as having no stray values.
     */
    private List<StrayText.Value> stray(String label, com.valsafen.data.table.ColumnInfo column) {
        if (column.isNumeric()) return new ArrayList<>();
        try {
            return StrayText.of(table(label), column.getIndex(), MissingValues.defaults());
        } catch (Exception ex) {
            return new ArrayList<>();
        }
    }

    /**
     * Formats each stray value with its row count, e.g. value n/a in 3 rows becomes “n/a” (3
     * rows), and in 1 row it becomes “n/a” (1 row); entries are joined with commas.
     */
    private static String strayWords(List<StrayText.Value> stray) {
        List<String> out = new ArrayList<>();
        for (StrayText.Value v : stray) {
            out.add("“" + v.getValue() + "” (" + v.getRows()
                    + (v.getRows() == 1 ? " row)" : " rows)"));
        }
        return String.join(", ", out);
    }

    /**
     * Whether, for every dataset in the dataset column, the column is
     * either missing in all of that dataset's rows or in none of them.
     * Stacked datasets often leave a column empty for a whole dataset,
     * so the column is only reported when some dataset is missing it in
     * part of its rows.
     */
    private boolean missingOnlyWhereADatasetLacksIt(String label, String datasetColumn,
            com.valsafen.data.table.ColumnInfo column) {
        try {
            com.valsafen.data.table.CsvTable table = table(label);
            // Without the dataset column the stacked-data exemption cannot be judged, so false is
            // returned and the column's missing values are reported.
            int datasetIndex = table.headers().indexOf(datasetColumn);
            if (datasetIndex < 0) return false;
            MissingValues missing = MissingValues.defaults();
            // Per dataset value, counts[0] holds the rows where this column is missing and
            // counts[1] the dataset's total rows.
            Map<String, int[]> missingAndRows = new HashMap<>();
            for (int r = 0; r < table.rowCount(); r++) {
                int[] counts = missingAndRows.computeIfAbsent(table.cell(r, datasetIndex), k -> new int[2]);
                counts[1]++;
                if (missing.isMissing(table.cell(r, column.getIndex()))) counts[0]++;
            }
            for (int[] counts : missingAndRows.values()) {
                // A partial gap breaks the rule: dataset A with 5 rows, 2 of them missing, gives 0
                // < 2 < 5 and the column is reported; 0 or 5 missing would not.
                if (counts[0] > 0 && counts[0] < counts[1]) return false;
            }
            return true;
        } catch (Exception ex) {
            // A read failure answers false, which leaves the column in the missing-data warning
            // rather than hiding it.
            return false;
        }
    }

    /**
     * Empty string when the option is absent; every check treats an empty result as "no data" and
     * returns early.
     */
    private static String dataSource(GraphNode node) {
        return node.getOptionsJson().optString("dataSource", "");
    }

    // -------- the discovery diagnostics ----------------------------------------------------------

    void discovery(GraphNode node,
                   List<Issue> unknown, List<Issue> impossible, List<Issue> warnings) {
        // Fills three lists: knowledge names with no column go to unknown, settings the data
        // cannot support go to impossible, and probable mistakes go to warnings as one combined
        // Issue. Runs only for the two discovery subtypes with a named data source; headers and
        // column summaries must both read or nothing is checked.
        if (!DISCOVERY.contains(node.getSubType()) || dataSource(node).isEmpty()) return;
        JSONObject options = node.getOptionsJson();
        List<String> headers;
        List<com.valsafen.data.table.ColumnInfo> cols;
        try {
            headers = table(dataSource(node)).headers();
            cols = columns(dataSource(node));
        } catch (Exception ex) {
            return; // unreadable data leaves nothing to check
        }
        // ---- knowledge naming variables the data does not have
        JSONObject knowledge = options.optJSONObject("knowledge");
        if (knowledge != null) {
            // A LinkedHashSet keeps the first-seen order of knowledge names and drops repeats, so
            // a variable named in several knowledge fields is reported once.
            Set<String> names = new HashSet<>(headers);
            Set<String> missing = new LinkedHashSet<>();
            for (String v : knowledgeVariables(knowledge)) if (!names.contains(v)) missing.add(v);
            if (!missing.isEmpty()) {
                unknown.add(Issue.error(UNKNOWN_VARIABLES, node.getLabel(),
                        new JSONObject().put("variables", new JSONArray(missing)),
                        "Knowledge names variables the data has no column for: " + quoted(missing)));
            }
        }
        // ---- discoveries that cannot run on this data
        for (JSONObject finding : impossibleCombinations(cols, options)) {
            impossible.add(Issue.error(IMPOSSIBLE_COMBINATION, node.getLabel(), finding,
                    impossibleMessage(finding)));
        }
        // ---- things that run but are probably not what was meant
        boolean measurements = Boolean.TRUE.equals(options.opt("continuous"));
        String datasetColumn = options.optString("datasetColumn", "").trim();
        // Per-dataset handling needs both a non-blank dataset column and datasets set exactly to
        // perDataset; otherwise every missing value counts.
        boolean perDataset = !datasetColumn.isEmpty() && "perDataset".equals(options.optString("datasets"));
        List<String> missingData = new ArrayList<>();
        List<String> unbinned = new ArrayList<>();
        List<String> notNumeric = new ArrayList<>();
        JSONObject strayText = new JSONObject();
        for (com.valsafen.data.table.ColumnInfo c : cols) {
            // The dataset column itself only labels rows, so it is never reported as missing,
            // unbinned or not numeric.
            if (!datasetColumn.isEmpty() && c.getName().equals(datasetColumn)) continue;
            // A column with missing values is reported unless per-dataset mode is on and every
            // dataset has it either wholly present or wholly missing.
            if (c.getMissingCount() > 0
                    && !(perDataset && missingOnlyWhereADatasetLacksIt(dataSource(node), datasetColumn, c))) {
                missingData.add(c.getName());
            }
            // In categorical mode, continuous columns are warned as unbinned; in measurement mode,
            // non-numeric columns are warned instead, with any stray text values attached under
            // the column's name.
            if (!measurements && c.isContinuous()) unbinned.add(c.getName());
            if (measurements && !c.isNumeric()) {
                notNumeric.add(c.getName());
                List<StrayText.Value> stray = stray(dataSource(node), c);
                if (!stray.isEmpty()) strayText.put(c.getName(), StrayText.toJson(stray));
            }
        }
        // All findings go into a single warning; its facts always carry the three arrays, possibly
        // empty, and carry strayText only when some value was found.
        if (!missingData.isEmpty() || !unbinned.isEmpty() || !notNumeric.isEmpty()) {
            JSONObject facts = new JSONObject()
                    .put("missingDataColumns", new JSONArray(missingData))
                    .put("unbinnedVariables", new JSONArray(unbinned))
                    .put("notNumericVariables", new JSONArray(notNumeric));
            if (!strayText.isEmpty()) facts.put("strayText", strayText);
            warnings.add(new Issue(DISCOVERY_DATA_WARNING, node.getLabel(), "warning", facts,
                    warningMessage(missingData, unbinned, notNumeric)));
        }
    }

    /** Every variable a knowledge graph names. */
    static List<String> knowledgeVariables(JSONObject knowledge) {
        List<String> names = new ArrayList<>();
        for (String field : new String[]{
                "connectionsDirected", "connectionsUndirected", "connectionsForbidden",
                "connectionsForbiddenDirected", "connectionsInitialGuess"}) {
            JSONArray list = knowledge.optJSONArray(field);
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONArray pair = list.optJSONArray(i);
                if (pair == null) continue;
                // Only positions 0 and 1 are read; any further entries of a pair are ignored.
                for (int k = 0; k < 2; k++) {
                    Object v = pair.opt(k);
                    if (KnowledgeChecks.truthy(v)) names.add(KnowledgeChecks.jsString(v));
                }
            }
        }
        JSONArray tiers = knowledge.optJSONArray("connectionsTemporal");
        for (int t = 0; tiers != null && t < tiers.length(); t++) {
            JSONArray tier = tiers.optJSONArray(t);
            for (int i = 0; tier != null && i < tier.length(); i++) {
                if (KnowledgeChecks.truthy(tier.opt(i))) names.add(KnowledgeChecks.jsString(tier.opt(i)));
            }
        }
        JSONArray reduced = knowledge.optJSONArray("reduceDimensionalityPenaltyForVariables");
        for (int i = 0; reduced != null && i < reduced.length(); i++) {
            if (KnowledgeChecks.truthy(reduced.opt(i))) names.add(KnowledgeChecks.jsString(reduced.opt(i)));
        }
        return names;
    }

    /**
     * The columns a continuous discovery reads as measurements:
     * numeric ones with more distinct values than the state limit,
     * unless they are listed in {@code categorical}.
     */
    static List<String> measurementColumns(List<com.valsafen.data.table.ColumnInfo> cols, JSONObject options) {
        List<String> out = new ArrayList<>();
        // Outside continuous mode nothing is a measurement, so impossibleCombinations can then
        // only report semBic, with every column listed.
        if (!Boolean.TRUE.equals(options.opt("continuous"))) return out;
        Object cutOffValue = options.opt("maxDiscreteStates");
        // A numeric cut-off is used as is, a missing or JSON-null one falls back to the default,
        // and anything else goes through KnowledgeChecks.number. The test below is strict: with a
        // cut-off of 10, a numeric column with 11 distinct values is a measurement and one with 10
        // is not.
        double cutOff = cutOffValue instanceof Number ? ((Number) cutOffValue).doubleValue()
                : (cutOffValue == null || JSONObject.NULL.equals(cutOffValue))
                ? DEFAULT_MAX_DISCRETE_STATES : KnowledgeChecks.number(cutOffValue);
        Set<String> forced = new HashSet<>();
        JSONArray categorical = options.optJSONArray("categorical");
        // Names listed under categorical are forced to stay categories even when they pass the
        // numeric and distinct-count tests.
        for (int i = 0; categorical != null && i < categorical.length(); i++) forced.add(KnowledgeChecks.jsString(categorical.opt(i)));
        for (com.valsafen.data.table.ColumnInfo c : cols) {
            if (c.isNumeric() && !forced.contains(c.getName()) && c.getDistinctCount() > cutOff) out.add(c.getName());
        }
        return out;
    }

    /**
     * Every discovery setting that cannot work on these data, each
     * finding with the columns that make it so.
     */
    static List<JSONObject> impossibleCombinations(List<com.valsafen.data.table.ColumnInfo> cols,
                                                   JSONObject options) {
        // Each finding is a JSON object with a kind and the columns that cause it;
        // impossibleMessage turns it into text and discovery attaches it as the Issue facts.
        List<String> measurements = measurementColumns(cols, options);
        List<JSONObject> out = new ArrayList<>();
        // The SaiyanH, predictiveTarget and categorical-score findings all need at least one
        // measurement column, and each lists the same measurement columns.
        if (!measurements.isEmpty()) {
            if ("SaiyanH".equals(options.opt("algorithm"))) {
                out.add(new JSONObject().put("kind", "algorithm").put("algorithm", "SaiyanH")
                        .put("columns", new JSONArray(measurements)));
            }
            if (KnowledgeChecks.truthy(options.opt("predictiveTarget"))) {
                out.add(new JSONObject().put("kind", "predictiveTarget")
                        .put("columns", new JSONArray(measurements)));
            }
            Object score = options.opt("score");
            if (score instanceof String && CATEGORICAL_ONLY_SCORES.contains(score)) {
                out.add(new JSONObject().put("kind", "score").put("score", score)
                        .put("columns", new JSONArray(measurements)));
            }
        }
        // Checked apart from the block above: SEM_BIC needs measurements, so every column that is
        // not one is listed; e.g. with continuous off, all columns appear.
        if ("SEM_BIC".equals(options.opt("score"))) {
            List<String> notMeasurements = new ArrayList<>();
            for (com.valsafen.data.table.ColumnInfo c : cols) if (!measurements.contains(c.getName())) notMeasurements.add(c.getName());
            if (!notMeasurements.isEmpty()) {
                out.add(new JSONObject().put("kind", "semBic").put("columns", new JSONArray(notMeasurements)));
            }
        }
        return out;
    }

    /**
     * Chosen by the finding's kind; the default branch is the semBic text, the only other kind
     * impossibleCombinations produces.
     */
    private static String impossibleMessage(JSONObject f) {
        String cols = quoted(strings(f.getJSONArray("columns")));
        switch (f.getString("kind")) {
            case "algorithm":
                return "SaiyanH needs categorical data, and these columns will be read as numeric: " + cols;
            case "predictiveTarget":
                return "A predictiveTarget needs categorical data, and these columns will be read as numeric: " + cols;
            case "score":
                return "The " + f.getString("score") + " score needs categorical data, and these columns"
                        + " will be read as numeric: " + cols;
            default:
                return "The SEM_BIC score needs numeric data, and these columns will be read as categories: " + cols;
        }
    }

    /**
     * Joins whichever parts are present with semicolons, e.g. missing values in “a”; columns that
     * cannot be read as numbers: “b”.
     */
    private static String warningMessage(List<String> missing, List<String> unbinned,
                                         List<String> notNumeric) {
        List<String> parts = new ArrayList<>();
        if (!missing.isEmpty()) parts.add("missing values in " + quoted(missing));
        if (!unbinned.isEmpty()) parts.add("numeric columns read as categories without binning: "
                + quoted(unbinned));
        if (!notNumeric.isEmpty()) {
            parts.add("columns that cannot be read as numbers: " + quoted(notNumeric));
        }
        return "The data has " + String.join("; ", parts);
    }

    // -------- relations the data declares against the knowledge ----------------------------------

    void relationConflicts(GraphNode node, List<Issue> out) {
        // Runs only for the three knowledge-and-declaration subtypes that Declarations says take a
        // declaration, and only when knowledge is truthy, a declarer exists for the data source
        // and its declaration can be read.
        if (!KNOWLEDGE_AND_DECLARATION.contains(node.getSubType()) || !Declarations.takesDeclaration(node)) return;
        Object knowledge = node.getOptionsJson().opt("knowledge");
        if (!KnowledgeChecks.truthy(knowledge)) return;
        DataSourceNode declarer = Declarations.declarerOf(ctx, dataSource(node));
        if (declarer == null) return;
        Declarations.Declared found = declaration(declarer);
        if (found == null) return;
        // Only the directed and forbidden-directed pairs of the declaration are passed on to
        // RelationConflicts.find together with the subtype and knowledge.
        Declarations.Pairs pairs = Declarations.pairs(found, null);
        // Truthy knowledge that is not a JSON object is replaced by an empty one, so find always
        // receives an object.
        JSONObject k = knowledge instanceof JSONObject ? (JSONObject) knowledge : new JSONObject();
        for (JSONObject f : RelationConflicts.find(node.getSubType(), k,
                pairs.getDirected(), pairs.getForbiddenDirected())) {
            // Each conflict names a column; relationFacts looks up which declared relation
            // produces that column so the Issue can show it.
            JSONObject relation = relationFacts(found, f.getString("column"));
            JSONObject params = new JSONObject().put("declarer", declarer.getLabel())
                    .put("column", f.get("column"))
                    .put("constraint", f.get("constraint"))
                    .put("reason", f.get("reason"));
            if (f.has("other")) params.put("other", f.get("other"));
            // remove moves the key out of the relation object into its own relationKey field, so
            // the nested relation is left without it.
            if (relation.has("key")) params.put("relationKey", relation.remove("key"));
            params.put("relation", relation);
            out.add(Issue.error(RELATION_CONFLICT, node.getLabel(), params, RelationConflicts.message(f)));
        }
    }

    /**
     * What the declarer holds: the result a Prepared Data step passes
     * on, or the relations of a data source's table. Cached per
     * declarer; null when there is none or it cannot be read.
     */
    private Declarations.Declared declaration(DataSourceNode declarer) {
        // Lower-casing makes labels that differ only in case share one cache entry.
        String key = declarer.getLabel().toLowerCase();
        if (declared.containsKey(key)) return declared.get(key);
        Declarations.Declared found = null;
        try {
            Preparation.Result r = null;
            if (declarer instanceof PreparedDataNode) {
                r = data.pass(declarer.getLabel());
            } else if ("dataSource".equals(declarer.getSubType())) {
                String path = declarer.getPath();
                if (path != null && !path.isEmpty()) {
                    r = DataSourceNode.sourceRelations(data.table(declarer.getLabel()));
                }
            }
            if (r != null) {
                found = new Declarations.Declared(r.getIdentities(),
                        r.getPartitionedIdentities(), r.getRatioIdentities(),
                        r.getTable().headers());
            }
        } catch (Exception ex) {
            found = null; // unreadable: nothing declared
        }
        // Stored even when null, so each declarer is read at most once per instance.
        declared.put(key, found);
        return found;
    }

    /**
     * Searches identities, then ratios, then partitioned identities, returning the first whose
     * child is the column; a column that none produces gets kind other and no key.
     */
    private static JSONObject relationFacts(Declarations.Declared found, String column) {
        for (DeterministicIdentity i : found.getIdentities()) {
            if (i.getChild().equals(column)) {
                return new JSONObject().put("kind", "identity")
                        .put("expression", i.getExpression()).put("key", Identities.identityKey(i));
            }
        }
        for (RatioRelation r : found.getRatios()) {
            if (r.getChild().equals(column)) {
                return new JSONObject().put("kind", "ratio")
                        .put("expression", r.getExpression()).put("key", Identities.ratioKey(r));
            }
        }
        for (PartitionedIdentity p : found.getPartitioned()) {
            if (p.getChild().equals(column)) {
                return new JSONObject().put("kind", "partitioned")
                        .put("terms", new JSONArray(p.getTerms()))
                        .put("partitionColumn", p.getPartitionColumn())
                        .put("key", Identities.partitionedIdentityKey(p));
            }
        }
        return new JSONObject().put("kind", "other");
    }

    // -------- identifier columns -----------------------------------------------------------------

    private static final Set<String> ROW_ID_TYPES = new HashSet<>(Arrays.asList(
            "regressionStructureDiscovery", "discreteStructureDiscovery",
            "nonGaussianDiscovery", "latentFactorDiscovery"));

    /**
     * Fills three lists: errors for identifier-like columns that would become categories, warnings
     * for ones that stay numeric, and stray-text warnings for other columns. Needs a named data
     * source whose column summaries can be read.
     */
    void identifiers(GraphNode node, List<Issue> out, List<Issue> warnings, List<Issue> strayWarnings) {
        if (!ROW_ID_TYPES.contains(node.getSubType()) || dataSource(node).isEmpty()) return;
        List<com.valsafen.data.table.ColumnInfo> cols;
        try {
            cols = columns(dataSource(node));
        } catch (Exception ex) {
            return; // unreadable data leaves nothing to check
        }
        JSONObject options = node.getOptionsJson();
        JSONObject variables = options.optJSONObject("variables");
        // Columns declared under variables are skipped entirely, including the stray-text check;
        // the key set is only read here.
        Set<String> declared = variables == null ? new HashSet<>() : variables.keySet();
        Set<String> measured = new HashSet<>();
        // Discovery subtypes use the same measurement rule as the impossible-combination check, so
        // the two checks agree on what is numeric.
        if (DISCOVERY.contains(node.getSubType())) {
            measured.addAll(measurementColumns(cols, options));
        } else {
            // Outside discovery every numeric column counts as measured.
            cols.stream().filter(com.valsafen.data.table.ColumnInfo::isNumeric)
                    .forEach(c -> measured.add(c.getName()));
        }
        for (com.valsafen.data.table.ColumnInfo c : cols) {
            // RowIdentity.of returns null for a column that does not look like an identifier; kind
            // is read only after the declared-column skip below.
            RowIdentity.Kind kind = RowIdentity.of(c);
            if (declared.contains(c.getName())) continue;
            if (kind == null) {
                // Not an identifier, but a numeric column with stray
                // text in it is read as categories.
                List<StrayText.Value> stray = stray(dataSource(node), c);
                if (!stray.isEmpty()) {
                    strayWarnings.add(new Issue(STRAY_TEXT, node.getLabel(), "warning",
                            new JSONObject().put("column", c.getName())
                                    .put("stray", StrayText.toJson(stray))
                                    .put("distinct", c.getDistinctCount())
                                    .put("dataSource", dataSource(node)),
                            "“" + c.getName() + "” is numbers apart from " + strayWords(stray)
                                    + ", so it is read as categories: " + c.getDistinctCount()
                                    + " states. If the text marks a missing value, treat it as"
                                    + " missing in a Prepared Data step."));
                }
                continue;
            }
            // The row count excludes missing cells, so the message compares distinct values with
            // filled rows.
            int rows = c.getTotalCount() - c.getMissingCount();
            JSONObject facts = new JSONObject()
                    .put("column", c.getName()).put("kind", kind.key())
                    .put("distinct", c.getDistinctCount()).put("rows", rows)
                    .put("dataSource", dataSource(node));
            List<StrayText.Value> stray = stray(dataSource(node), c);
            // Three outcomes: not measured with stray text is an error that names the text, not
            // measured without it is an error, and measured is only a warning since numbers do not
            // multiply states.
            if (!measured.contains(c.getName()) && !stray.isEmpty()) {
                out.add(Issue.error(IDENTIFIER_COLUMN, node.getLabel(),
                        facts.put("stray", StrayText.toJson(stray)),
                        "“" + c.getName() + "” is numbers apart from " + strayWords(stray)
                                + ", so it is read as text: " + c.getDistinctCount()
                                + " distinct values in " + rows + " rows, a state per row, and the"
                                + " search would not finish. If the text marks a missing value,"
                                + " treat it as missing in a Prepared Data step; otherwise drop the"
                                + " column."));
            } else if (!measured.contains(c.getName())) {
                // Without stray text the advice adds declaring the column in variables, which
                // makes the skip above apply on the next run.
                out.add(Issue.error(IDENTIFIER_COLUMN, node.getLabel(), facts,
                        "“" + c.getName() + "” has " + c.getDistinctCount()
                                + " distinct values in " + rows + " rows, read as categories:"
                                + " a state per row, so the search would not finish. Drop it,"
                                + " or declare it in variables if it is meant."));
            } else {
                // The wording depends on the kind: ROW_NUMBER says the values run one after
                // another, any other kind suggests a code or id.
                warnings.add(new Issue(DISTINCT_COLUMN, node.getLabel(), "warning", facts,
                        "“" + c.getName() + "” has a different whole number in every row"
                                + (kind == RowIdentity.Kind.ROW_NUMBER
                                ? ", one after another: a row number."
                                : ": it may be a code or an id rather than a quantity.")
                                + " Drop it if it is not a measurement."));
            }
        }
    }

    // -------- the parameters written against the data --------------------------------------------

    /**
     * The model variables a parameter learning step's data does not
     * match, when the model comes from a cached model node.
     */
    void parameterLearning(GraphNode node, List<Issue> out) {
        // The && binds tighter than ||, so this returns when the subtype is neither learning type,
        // or when no data source is named.
        String type = node.getSubType();
        if (!"emParameterLearning".equals(type) && !"regressionParameterLearning".equals(type)
                || dataSource(node).isEmpty()) {
            return;
        }
        // A fit that takes its states from the data has none to disagree with.
        if ("regressionParameterLearning".equals(type)
                && node.getOptionsJson().optBoolean("statesFromData", false)) {
            return;
        }
        // Only a model written by a cached ModelNode, as a .cmpx file that exists on disk, is
        // compared; otherwise nothing is checked.
        Path modelPath = modelPath(node.getOptionsJson().optString("model", ""));
        if (modelPath == null || !Files.isRegularFile(modelPath)) return;
        JSONArray mismatches = new JSONArray();
        try {
            Map<String, com.valsafen.data.table.ColumnInfo> byName = new HashMap<>();
            // Columns are indexed by exact name; model variables are matched to them by their id.
            for (com.valsafen.data.table.ColumnInfo c : columns(dataSource(node))) byName.put(c.getName(), c);
            JSONObject doc = new JSONObject(new String(Files.readAllBytes(modelPath),
                    java.nio.charset.StandardCharsets.UTF_8));
            for (JSONObject variable : modelVariables(doc)) {
                com.valsafen.data.table.ColumnInfo column = byName.get(variable.optString("id", null));
                // Model variables with no column of the same name are skipped, so only shared
                // names can mismatch.
                if (column == null) continue;
                JSONObject m = mismatch(variable, column);
                if (m != null) mismatches.put(m);
            }
        } catch (Exception ex) {
            // Any failure, in the data or the model JSON, drops all findings gathered so far.
            return; // an unreadable model or data leaves nothing to check
        }
        // One error per node carries every mismatch found, and the message gives their count.
        if (mismatches.length() > 0) {
            out.add(Issue.error(PARAMETER_LEARNING_DATA, node.getLabel(),
                    new JSONObject().put("dataLabel", dataSource(node)).put("mismatches", mismatches),
                    "“" + dataSource(node) + "” does not match the model being fitted in "
                            + mismatches.length() + " variable(s)"));
        }
    }

    /** The model a cached model node wrote, or null when there is none to read. */
    private Path modelPath(String label) {
        // Requires a ModelNode with caching on and an output directory set; returns its first
        // output file whose name ends in .cmpx, or null.
        GraphNode parent = label.isEmpty() ? null : graph.getNode(label);
        if (!(parent instanceof ModelNode) || !parent.isUseCache() || ctx.getOutputDirPath() == null) return null;
        for (Path file : parent.getOutputFiles(ctx)) {
            if (file.toString().endsWith(".cmpx")) return file;
        }
        return null;
    }

    /** Every variable of a model, with the shape the checks below read. */
    private static List<JSONObject> modelVariables(JSONObject doc) {
        // Flattens the nodes of every network into one list, each with id, type, optional states
        // and simulated; a missing or non-string type becomes Labelled, and without a
        // configuration simulated is false.
        List<JSONObject> out = new ArrayList<>();
        JSONObject model = doc.optJSONObject("model");
        JSONArray networks = model == null ? null : model.optJSONArray("networks");
        for (int n = 0; networks != null && n < networks.length(); n++) {
            JSONObject net = networks.optJSONObject(n);
            JSONArray nodes = net == null ? null : net.optJSONArray("nodes");
            for (int i = 0; nodes != null && i < nodes.length(); i++) {
                JSONObject node = nodes.optJSONObject(i);
                if (node == null) continue;
                JSONObject config = node.optJSONObject("configuration");
                JSONObject v = new JSONObject().put("id", node.optString("id", ""));
                v.put("type", config != null && config.opt("type") instanceof String
                        ? config.getString("type") : "Labelled");
                if (config != null && config.optJSONArray("states") != null) {
                    v.put("states", config.getJSONArray("states"));
                }
                v.put("simulated", config != null && KnowledgeChecks.truthy(config.opt("simulated")));
                out.add(v);
            }
        }
        return out;
    }

    /** The way a variable and a column disagree, or null when they do not. */
    private static JSONObject mismatch(JSONObject variable, com.valsafen.data.table.ColumnInfo column) {
        // Interval types that are simulated or declare no states are numeric nodes and only need a
        // numeric column. Otherwise observed values are compared with declared states: declared
        // [low, high] with observed [low] passes; observed [c] gives unknown [c]; a text column
        // where no declared state is seen is reported even with no unknown values.
        String type = variable.getString("type");
        boolean interval = "ContinuousInterval".equals(type) || "IntegerInterval".equals(type);
        JSONArray statesArray = variable.optJSONArray("states");
        List<String> declared = statesArray == null ? new ArrayList<>() : strings(statesArray);
        List<String> observed = column.getStates() == null ? new ArrayList<>() : column.getStates();
        boolean numericNode = interval && (variable.getBoolean("simulated") || declared.isEmpty());
        if (numericNode) {
            if (!column.isNumeric()) {
                return facts(variable, "numeric", head(observed), new ArrayList<>());
            }
            return null;
        }
        // A node with no declared states, or an interval node whose column is numeric, has nothing
        // to compare.
        if (declared.isEmpty() || interval && column.isNumeric()) return null;
        // A numeric column with no state list is reported by its distinct count, e.g. 37 numeric
        // values against the first declared states.
        if (observed.isEmpty() && column.isNumeric()) {
            return facts(variable, "states",
                    Arrays.asList(column.getDistinctCount() + " numeric values"), head(declared));
        }
        Set<String> declaredSet = new HashSet<>(declared);
        Set<String> observedSet = new HashSet<>(observed);
        List<String> unknownValues = new ArrayList<>();
        for (String v : observed) if (!declaredSet.contains(v)) unknownValues.add(v);
        List<String> unobserved = new ArrayList<>();
        for (String v : declared) if (!observedSet.contains(v)) unobserved.add(v);
        // Passes only when every observed value is declared and at least one declared state is
        // seen in the data.
        if (unknownValues.isEmpty() && unobserved.size() != declared.size()) return null;
        return facts(variable, "states", head(unknownValues), head(unobserved));
    }

    /**
     * The declared field holds the kind of expectation, numeric or states, not the states
     * themselves.
     */
    private static JSONObject facts(JSONObject variable, String declared, List<String> unknownValues,
                                    List<String> unobservedStates) {
        return new JSONObject().put("variable", variable.getString("id"))
                .put("declared", declared).put("unknownValues", new JSONArray(unknownValues))
                .put("unobservedStates", new JSONArray(unobservedStates));
    }

    /**
     * Copies the sublist so the JSON array built from it does not depend on the source list.
     */
    private static List<String> head(List<String> values) {
        return new ArrayList<>(values.subList(0, Math.min(MISMATCH_SAMPLE, values.size())));
    }

    /** The parameters of a time-series discovery, or null for any other node. */
    private static JSONObject timeSeriesParameters(GraphNode node) {
        JSONObject options = node.getOptionsJson();
        JSONObject parameters = options.optJSONObject("parameters");
        JSONObject p = parameters == null ? options : parameters;
        if ("timeSeriesDiscovery".equals(node.getSubType())) return p;
        if ("discreteStructureDiscovery".equals(node.getSubType())
                && (options.optBoolean("timeSeries", false) || p.optBoolean("timeSeries", false))) {
            return p;
        }
        return null;
    }

    /**
     * Raw cell strings of one column, in row order, one per row.
     */
    private static List<String> columnValues(com.valsafen.data.table.CsvTable table, int index) {
        List<String> out = new ArrayList<>(table.rowCount());
        for (int r = 0; r < table.rowCount(); r++) out.add(table.cell(r, index));
        return out;
    }

    /**
     * Mappings that name variables the cached model lacks, and children
     * that stay discrete under a simulated parent.
     */
    void mapping(GraphNode node, List<Issue> unmatched, List<Issue> simulated) {
        // Runs only for variableMapping nodes with a readable cached model; unmatched names and
        // simulated-parent conflicts go to separate lists, and any read failure cancels both.
        if (!"variableMapping".equals(node.getSubType())) return;
        // Unlike modelPath, this accepts any cached node and takes its first output file.
        Path path = availableModel(node.getOptionsJson().optString("model", ""));
        if (path == null) return;
        List<String> missing;
        List<VariableMappings.Conflict> conflicts;
        try {
            JSONObject doc = readModel(path);
            Map<String, VariableMapping> mappings = mappings(node, doc);
            missing = VariableMappings.unmatched(doc, mappings);
            conflicts = VariableMappings.conflicts(doc, mappings);
        } catch (Exception ex) {
            return; // an unreadable model leaves nothing to check
        }
        if (!missing.isEmpty()) {
            unmatched.add(Issue.error(MAPPING_VARIABLES, node.getLabel(),
                    new JSONObject().put("variables", new JSONArray(missing)),
                    "mappings name variables the model does not have: " + quoted(missing)));
        }
        for (VariableMappings.Conflict c : conflicts) {
            simulated.add(Issue.error(SIMULATED_PARENT, node.getLabel(),
                    new JSONObject().put("child", c.getChild()).put("parent", c.getParent()),
                    quoted(Arrays.asList(c.getChild())) + " stays discrete under the simulated parent "
                            + quoted(Arrays.asList(c.getParent()))));
        }
    }

    /** The mapping to judge: the one the node carries, or the defaults for the model and data. */
    private Map<String, VariableMapping> mappings(GraphNode node, JSONObject doc) throws Exception {
        // The node's own mappings win; when they are empty and data is named, defaults are built
        // from the model and the data columns, and a read failure there reaches the caller's
        // catch.
        Map<String, VariableMapping> mappings =
                VariableMappings.fromJson(node.getOptionsJson().optJSONObject("mappings"));
        if (mappings.isEmpty() && !dataSource(node).isEmpty()) {
            mappings = VariableMappings.defaults(doc, columns(dataSource(node)));
        }
        return mappings;
    }

    private Path availableModel(String label) {
        GraphNode parent = label.isEmpty() ? null : graph.getNode(label);
        // Null unless the named node exists, caches, an output directory is set and its first
        // output file is a regular file.
        if (parent == null || !parent.isUseCache() || ctx.getOutputDirPath() == null) return null;
        List<Path> files = parent.getOutputFiles(ctx);
        return !files.isEmpty() && Files.isRegularFile(files.get(0)) ? files.get(0) : null;
    }

    /**
     * Reads the whole file as UTF-8 JSON; a parse or read failure throws to the caller.
     */
    private static JSONObject readModel(Path path) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(path), java.nio.charset.StandardCharsets.UTF_8));
    }

    /** Variables of the cached model that Probability Learning cannot fit. */
    void learningModelTypes(GraphNode node, List<Issue> out) {
        // Runs only for emParameterLearning; an unreadable model is skipped silently.
        if (!"emParameterLearning".equals(node.getSubType())) return;
        Path path = availableModel(node.getOptionsJson().optString("model", ""));
        if (path == null) return;
        List<String> bad;
        try {
            bad = VariableMappings.learningIncompatible(readModel(path));
        } catch (Exception ex) {
            return;
        }
        if (!bad.isEmpty()) {
            out.add(Issue.error(LEARNING_MODEL_TYPES, node.getLabel(),
                    new JSONObject().put("variables", new JSONArray(bad)),
                    "The model has variables Probability Learning cannot fit (Ranked, DiscreteReal,"
                            + " or an interval that is not simulated): " + quoted(bad)));
        }
    }

    /**
     * Converts each entry with KnowledgeChecks.jsString, so non-string entries are turned into
     * strings rather than rejected.
     */
    private static List<String> strings(JSONArray a) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(KnowledgeChecks.jsString(a.opt(i)));
        return out;
    }

    /** Names quoted and joined with commas for a message. */
    private static String quoted(Iterable<String> names) {
        // Wraps each name in curly quotes and joins them, e.g. a and b become “a”, “b”.
        return "“" + String.join("”, “", names) + "”";
    }

    /**
     * Warnings about the time column of a time series: none named while
     * some columns look like one, repeated values, an ambiguous
     * day/month order, or uneven steps.
     */
    void timeColumn(GraphNode node, List<Issue> warnings) {
        // Runs only for nodes timeSeriesParameters accepts and with a named data source. With no
        // time column named it reports candidate columns and stops; with one named it checks for
        // repeats, then for an ambiguous day/month order and uneven steps, the last two only when
        // the values can be read as times.
        JSONObject p = timeSeriesParameters(node);
        if (p == null || dataSource(node).isEmpty()) return;
        com.valsafen.data.table.CsvTable table;
        try {
            table = table(dataSource(node));
        } catch (Exception ex) {
            return; // unreadable data leaves nothing to check
        }
        List<String> headers = table.headers();
        String time = p.optString("timeColumn", "").trim();
        String series = p.optString("seriesColumn", "").trim();
        // The series column is optional; when unnamed or absent, seriesKeys is null and the checks
        // treat the file as a single series.
        int seriesIndex = series.isEmpty() ? -1 : headers.indexOf(series);
        List<String> seriesKeys = seriesIndex < 0 ? null : columnValues(table, seriesIndex);
        List<String> seriesIds = TimeIndex.seriesIds(seriesKeys, table.rowCount());
        // Adds "within a series" to the repeats message only when rows are split into series.
        String within = seriesKeys == null ? "" : " within a series";
        if (time.isEmpty()) {
            List<TimeIndex.Candidate> found = new ArrayList<>();
            // Every column except the series column is tested; TimeIndex.candidate returns null
            // for columns that do not look like times.
            for (int c = 0; c < headers.size(); c++) {
                if (c == seriesIndex) continue;
                TimeIndex.Candidate candidate = TimeIndex.candidate(headers.get(c), columnValues(table, c), seriesKeys);
                if (candidate != null) found.add(candidate);
            }
            if (found.isEmpty()) return;
            // Sorted by ascending rank, so the best-ranked candidate is named first in the
            // message.
            found.sort((a, b) -> a.rank() - b.rank());
            JSONArray candidates = new JSONArray();
            List<String> names = new ArrayList<>();
            for (TimeIndex.Candidate c : found) {
                candidates.put(c.toJson());
                names.add(c.getColumn());
            }
            // One warning lists all candidates; the message switches between singular and plural
            // wording on the number of names.
            warnings.add(new Issue(TIME_COLUMN, node.getLabel(), "warning",
                    new JSONObject().put("kind", "unnamed").put("candidates", candidates),
                    quoted(names) + (names.size() == 1
                            ? " looks like a time column" : " look like time columns") + ", but no time column"
                            + " is named, so " + (names.size() == 1 ? "it is" : "they are") + " read as "
                            + (names.size() == 1 ? "a variable" : "variables") + " and lagged."));
            return;
        }
        int timeIndex = headers.indexOf(time);
        // A named column that is absent, or that is the series column, gets no warnings.
        if (timeIndex < 0 || timeIndex == seriesIndex) return;
        List<String> values = columnValues(table, timeIndex);
        TimeIndex.Reading reading = TimeIndex.read(values);
        List<List<Integer>> groups = TimeIndex.groups(seriesKeys, values.size());
        String column = "“" + time + "”";
        // Repeats are looked for even when the values could not be read as times, so this can warn
        // before the null reading stops the rest.
        TimeIndex.Duplicates repeats = TimeIndex.duplicates(values, reading, groups, seriesIds);
        if (repeats != null) {
            JSONObject facts = new JSONObject().put("kind", "duplicates").put("column", time)
                    .put("values", repeats.getValues()).put("example", repeats.getExample())
                    .put("exampleRows", repeats.getExampleRows());
            if (repeats.getExampleSeries() != null) facts.put("exampleSeries", repeats.getExampleSeries());
            warnings.add(new Issue(TIME_COLUMN, node.getLabel(), "warning", facts,
                    column + " repeats " + repeats.getValues()
                            + (repeats.getValues() == 1 ? " value" : " values") + within + ", such as "
                            + repeats.getExample() + " (" + repeats.getExampleRows() + " rows)"
                            + (repeats.getExampleSeries() == null ? "" : " in " + repeats.getExampleSeries())
                            + ". Rows at the same time are taken in file order."));
        }
        if (reading == null) return;
        // The example is the first value, trimmed; the message states which order the reading
        // chose.
        if (reading.isAmbiguous()) {
            boolean dayFirst = "dayFirst".equals(reading.getReading());
            warnings.add(new Issue(TIME_COLUMN, node.getLabel(), "warning",
                    new JSONObject().put("kind", "ambiguousOrder").put("column", time)
                            .put("reading", reading.getReading())
                            .put("example", reading.getValues().get(0).trim()),
                    column + " could be day/month or month/day, because every day is 12 or less. It is read"
                            + " as " + (dayFirst ? "day/month" : "month/day") + "."));
        }
        TimeIndex.Steps steps = reading.steps(groups, seriesIds);
        // Only irregular steps are reported; a null steps result means nothing to judge.
        if (steps != null && !steps.isRegular()) {
            JSONObject facts = steps.toJson().put("kind", "uneven").put("column", time)
                    .put("format", reading.getFormat().key());
            if (reading.getReading() != null) facts.put("reading", reading.getReading());
            warnings.add(new Issue(TIME_COLUMN, node.getLabel(), "warning", facts,
                    unevenMessage(column, steps)));
        }
    }

    private static String unevenMessage(String column, TimeIndex.Steps steps) {
        TimeIndex.Unit unit = steps.getUnit();
        // Counts are worded in the unit itself only when the unit is not STEP and the usual step
        // is exactly one of it; otherwise missing gaps are counted in steps.
        boolean inUnits = unit != TimeIndex.Unit.STEP && steps.getSize() == 1.0;
        // A STEP unit prints the size as a plain number through JsCompat; a single unit gets a or
        // an (an only for HOUR); other sizes are rounded and passed to unit.count.
        String step = unit == TimeIndex.Unit.STEP ? JsCompat.numberToString(steps.getSize())
                : inUnits ? (unit == TimeIndex.Unit.HOUR ? "an " : "a ") + unit.key()
                        : unit.count(Math.round(steps.getSize()));
        StringBuilder out = new StringBuilder(column).append(" has gaps. The usual step is ").append(step);
        long missing = steps.getMissing();
        // Adds the missing count with an s for more than one, so 3 missing gives three missing
        // steps in the plural and 1 gives the singular.
        if (missing > 0) {
            out.append(", with ").append(missing).append(" missing ")
                    .append(inUnits ? unit.key() : "step").append(missing == 1 ? "" : "s");
        }
        out.append('.');
        int irregular = steps.getIrregular();
        if (irregular > 0) {
            // Steps that are not a whole number of usual steps are reported separately; the
            // sentence starts with It also has when missing gaps were already mentioned.
            out.append(missing > 0 ? " It also has " : " It has ").append(irregular)
                    .append(irregular == 1 ? " step that is not" : " steps that are not")
                    .append(" a whole number of usual steps.");
        }
        // Ends with where the largest gap falls, naming its series when series are in use.
        out.append(" The largest gap is after ").append(steps.getLargestAfter())
                .append(steps.getLargestSeries() == null ? "" : " in " + steps.getLargestSeries()).append('.');
        return out.append(" One step back spans each gap.").toString();
    }
}
