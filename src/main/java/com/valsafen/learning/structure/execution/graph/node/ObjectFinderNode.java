package com.valsafen.learning.structure.execution.graph.node;

import com.valsafen.api.model.Model;
import com.valsafen.data.table.CsvTable;
import com.valsafen.learning.structure.causal.CausalGraph;
import com.valsafen.learning.structure.causal.CausalGraphs;
import com.valsafen.learning.structure.causal.StructureDiscovery;
import com.valsafen.learning.structure.config.InferenceSettings;
import com.valsafen.learning.structure.execution.graph.GraphExecutionContext;
import com.valsafen.learning.structure.logger.BLogger;
import com.valsafen.learning.structure.objects.ClassMechanisms;
import com.valsafen.learning.structure.objects.ModuleFinder;
import com.valsafen.learning.structure.objects.ModuleModel;
import com.valsafen.learning.structure.objects.RepeatedUnits;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Finds repeated objects in a run graph's inputs.
 *
 * <ul>
 * <li>From a <b>data source</b>: repeated units are found either through an
 *   explicit unit column or as groups of columns whose names answer to the same
 *   roles. Several classes may be reported for one table.</li>
 * <li>From a <b>model</b>: the network is partitioned into modules, weighted by
 *   edge stability when a stability file is present, and a model split into
 *   those modules is written.</li>
 * </ul>
 *
 * <p>The result is a report of the classes and modules found.
 */
public class ObjectFinderNode extends EvaluationNode {

    public static final String TYPE = "findObjects";

    // -------------------------------------------------------------------------
    // Options
    // -------------------------------------------------------------------------
    private String dataSource = "";
    private String model = "";
    private String unitColumn = "";                 // optional explicit unit column
    private StructureDiscovery.Algorithm algorithm = StructureDiscovery.DEFAULT_ALGORITHM;
    private int minInstances = 2;
    private int minRoles = 2;
    private int minRows = 30;
    private int maxInstances = 30;
    private int maxClasses = 10;
    private double resolution = 1.0;

    @Override
    public String getSubType() {
        return TYPE;
    }

    @Override
    public void parseOptions(JSONObject jOptions) {
        dataSource = jOptions.optString("dataSource", "");
        model = jOptions.optString("model", "");
        // Trimmed because headers are trimmed before the exact indexOf lookup, so " unit " still
        // matches a header "unit".
        unitColumn = jOptions.optString("unitColumn", "").trim();
        String alg = jOptions.optString("algorithm", "");
        if (!alg.isEmpty()) {
            // An empty value keeps the default. Otherwise the name is trimmed, upper-cased and
            // hyphens become underscores. A name matching no constant makes valueOf throw
            // IllegalArgumentException out of parseOptions.
            algorithm = StructureDiscovery.Algorithm.valueOf(alg.trim().toUpperCase().replace('-', '_'));
        }
        minInstances = jOptions.optInt("minInstances", 2);
        minRoles = jOptions.optInt("minRoles", 2);
        minRows = jOptions.optInt("minRows", 30);
        maxInstances = jOptions.optInt("maxInstances", 30);
        maxClasses = jOptions.optInt("maxClasses", 10);
        resolution = jOptions.optDouble("resolution", 1.0);
        parseOutputFileOptions(jOptions);
    }

    @Override
    public Set<String> getInputLabels() {
        Set<String> inputs = new LinkedHashSet<>();
        // Insertion order puts the data source before the model. If both options name the same
        // label, it is listed once.
        if (!dataSource.isEmpty()) {
            inputs.add(dataSource);
        }
        if (!model.isEmpty()) {
            inputs.add(model);
        }
        return inputs;
    }

    private Path modelOutPath(GraphExecutionContext ctx) {
        return ctx.getOutputDirPath().resolve(getLabel() + ".cmpx");
    }

    @Override
    public List<Path> getOutputFiles(GraphExecutionContext ctx) {
        // The parent's list must be mutable for the model path to be added here.
        List<Path> paths = super.getOutputFiles(ctx);
        if (!model.isEmpty()) {
            paths.add(modelOutPath(ctx));
        }
        return paths;
    }

    /**
     * Runs whichever views the inputs allow. A failure in one view is recorded
     * and the other still runs; the node only fails when neither produced a
     * result.
     */
    @Override
    public void execute(GraphExecutionContext ctx) {
        try {
            if (dataSource.isEmpty() && model.isEmpty()) {
                // Returns before any report is written, so this case leaves no evaluation file.
                failWith("Find objects needs a data source, a model or both.", null);
                return;
            }
            JSONObject result = new JSONObject().put("experimental", true);
            List<String> failures = new ArrayList<>();

            if (!dataSource.isEmpty()) {
                try {
                    // Each view has its own try, so an error in one still lets the other run and
                    // report.
                    result.put("classes", findClasses(ctx));
                } catch (Exception ex) {
                    failures.add("Repeated units: " + friendlyMessage(ex));
                    BLogger.logThrowableIfDebug(ex);
                }
            }
            if (!model.isEmpty()) {
                try {
                    result.put("modules", findModules(ctx));
                } catch (Exception ex) {
                    failures.add("Modules: " + friendlyMessage(ex));
                    BLogger.logThrowableIfDebug(ex);
                }
            }
            result.put("failures", new JSONArray(failures));

            // Written even when both views failed, so the failure reasons are kept on disk.
            ctx.files().write(getEvalPath(ctx), result.toString().getBytes(StandardCharsets.UTF_8));
            writeOutputFileIfRequested(ctx, new JSONArray().put(result));
            setResult(result);
            // All views ran cleanly: success. No view produced anything: failure. Some did:
            // warning carrying the failure text.
            if (failures.isEmpty()) {
                setStatus(GraphNode.Status.success);
            } else if (!result.has("classes") && !result.has("modules")) {
                failWith(String.join(" ", failures), null);
            } else {
                setStatus(GraphNode.Status.warning);
                setStatusMessage(String.join(" ", failures));
            }
        } catch (Exception ex) {
            failWith("Find objects failed: " + friendlyMessage(ex), ex);
        }
    }

    // -------------------------------------------------------------------------
    // Repeated units, from a table
    // -------------------------------------------------------------------------
    /**
     * Repeated units cut two different ways, and both are reported:
     *
     * <ul>
     * <li>The <b>unit column</b>: the column naming the instance partitions the
     *   rows.</li>
     * <li><b>Column classes</b>: columns that answer to the same roles are
     *   treated as copies; up to <code>maxClasses</code> classes are
     *   described.</li>
     * </ul>
     *
     * Both produce the same kind of report entry.
     */
    private JSONObject findClasses(GraphExecutionContext ctx) throws Exception {
        DataSourceNode dataSourceNode = requireDataSource(ctx, dataSource);
        CsvTable table = ctx.files().table(dataSourceNode.resolvedPath(ctx));
        List<String> headers = new ArrayList<>();
        for (int c = 0; c < table.columnCount(); c++) {
            // Strips a byte order mark, which some tools put before the first header, and
            // surrounding spaces, so names compare as typed.
            headers.add(table.header(c).replace("\uFEFF", "").trim());
        }
        // Rows that are entirely blank are skipped.
        List<Integer> rows = nonBlankRows(table);

        ClassMechanisms.Options options = new ClassMechanisms.Options();
        options.algorithm = algorithm;
        options.minRows = minRows;
        options.maxInstances = maxInstances;

        JSONObject out = new JSONObject();
        JSONArray classes = new JSONArray();

        // First the explicit unit column, if one was given and found.
        int explicit = unitColumn.isEmpty() ? -1 : headers.indexOf(unitColumn);
        if (!unitColumn.isEmpty() && explicit < 0) {
            // A configured but absent column is reported instead of failing, and name-based
            // detection still runs over all headers.
            out.put("unitColumnMissing", unitColumn);
        }
        if (explicit >= 0) {
            classes.put(unitColumnClass(table, headers, rows, explicit, options));
        }

        // With the unit column aside, what column names reveal.
        List<String> scanned = new ArrayList<>(headers);
        if (explicit >= 0) {
            // explicit is an int, so this removes by position, which matches because scanned is a
            // copy of headers.
            scanned.remove(explicit);
        }
        List<RepeatedUnits.UnitClass> classList =
                RepeatedUnits.find(scanned, minInstances, minRoles);
        // Counted before the maxClasses cap, so the report shows how many classes were left out.
        out.put("namedClassesFound", classList.size());

        // Column index per header; the first occurrence wins for duplicate headers.
        Map<String, Integer> columnOf = new HashMap<>();
        for (int c = 0; c < headers.size(); c++) {
            // Indices refer to the full header list, so removing the unit column from scanned does
            // not shift them.
            columnOf.putIfAbsent(headers.get(c), c);
        }

        // At most maxClasses entries. A cap of zero or less reports none while namedClassesFound
        // still counts them.
        for (int k = 0; k < classList.size() && k < maxClasses; k++) {
            RepeatedUnits.UnitClass unit = classList.get(k);
            List<String> roles = unit.getCommonRoles();
            List<String> names = new ArrayList<>();
            List<List<List<String>>> instances = new ArrayList<>();
            JSONArray instanceList = new JSONArray();
            for (RepeatedUnits.Instance instance : unit.getInstances()) {
                names.add(instance.getName());
                List<List<String>> block = new ArrayList<>();
                // Every instance uses the same rows list, so all blocks of a class have equal
                // length and row i is the same table row in each.
                for (int r : rows) {
                    List<String> row = new ArrayList<>(roles.size());
                    for (String role : roles) {
                        // Cells follow the order of the common roles, so position j means the same
                        // role in every instance.
                        row.add(table.cell(r, columnOf.get(instance.getColumnOfRole().get(role))));
                    }
                    block.add(row);
                }
                instances.add(block);

                List<String> left = new ArrayList<>(instance.getColumnOfRole().keySet());
                // Roles this instance has beyond the common ones are listed but left out of the
                // comparison.
                left.removeAll(roles);
                instanceList.put(new JSONObject()
                        .put("instance", instance.getName())
                        .put("columns", new JSONObject(instance.getColumnOfRole()))
                        .put("rolesNotCompared", new JSONArray(left)));
            }
            JSONObject entry = new JSONObject()
                    .put("name", unit.getName())
                    .put("pattern", unit.getPattern())
                    .put("source", "names")
                    .put("members", instanceList)
                    .put("allRoles", new JSONArray(unit.getRoles()));
            analyseInto(entry, roles, names, instances, options);
            classes.put(entry);
        }
        out.put("classes", classes);
        return out;
    }

    /**
     * The unit column as a class: one instance per distinct non-blank value in
     * the column, every other column a role.
     */
    private JSONObject unitColumnClass(CsvTable table, List<String> headers, List<Integer> rows,
                                       int unitCol, ClassMechanisms.Options options) {
        List<String> roles = new ArrayList<>(headers);
        // Index removal. The row below skips the same column, so row position i always holds role
        // i.
        roles.remove(unitCol);
        // Insertion order keeps unit names and their blocks index-aligned when both are passed to
        // analyseInto.
        Map<String, List<List<String>>> byUnit = new LinkedHashMap<>();
        for (int r : rows) {
            String unit = table.cell(r, unitCol).trim();
            // Rows with a blank or whitespace-only unit value belong to no instance and are
            // dropped.
            if (unit.isEmpty()) {
                continue;
            }
            List<String> row = new ArrayList<>(roles.size());
            for (int c = 0; c < headers.size(); c++) {
                if (c != unitCol) {
                    row.add(table.cell(r, c));
                }
            }
            // Blocks here differ in length: each holds only the rows carrying that unit value.
            byUnit.computeIfAbsent(unit, k -> new ArrayList<>()).add(row);
        }
        JSONArray instances = new JSONArray();
        for (String unit : byUnit.keySet()) {
            instances.put(new JSONObject().put("instance", unit));
        }
        JSONObject entry = new JSONObject()
                .put("name", unitColumn)
                .put("pattern", unitColumn)
                .put("source", "unitColumn")
                .put("members", instances)
                .put("allRoles", new JSONArray(roles));
        analyseInto(entry, roles, new ArrayList<>(byUnit.keySet()), new ArrayList<>(byUnit.values()), options);
        return entry;
    }

    /**
     * Merges a mechanism analysis into a report entry - or records why it could
     * not run, so that a failing analysis neither sinks the repeated-unit
     * detection nor disappears without a trace.
     */
    private static void analyseInto(JSONObject entry, List<String> roles, List<String> names,
                                    List<List<List<String>>> instances, ClassMechanisms.Options options) {
        try {
            JSONObject analysis = ClassMechanisms.analyse(roles, names, instances, options);
            for (String key : analysis.keySet()) {
                entry.put(key, analysis.get(key));
            }
        } catch (RuntimeException ex) {
            // The entry keeps its name and members, so the detected class is still reported
            // without analysis.
            entry.put("analysed", false).put("reason", "error")
                    .put("message", friendlyMessage(ex));
            BLogger.logThrowableIfDebug(ex);
        }
    }

    /** Rows carrying at least one non-blank cell. */
    private static List<Integer> nonBlankRows(CsvTable table) {
        List<Integer> kept = new ArrayList<>();
        for (int r = 0; r < table.rowCount(); r++) {
            for (int c = 0; c < table.columnCount(); c++) {
                // Whitespace-only cells count as blank.
                if (!table.cell(r, c).trim().isEmpty()) {
                    kept.add(r);
                    break;
                }
            }
        }
        return kept;
    }

    // -------------------------------------------------------------------------
    // Modules, from a model
    // -------------------------------------------------------------------------
    /**
     * Partitions the input model's network into modules and writes a model split
     * into those modules.
     *
     * <p>Edge stability is optional. When a <code>-edge-stability.json</code>
     * file for the model exists in the output directory, its adjacency values
     * weight the links; otherwise the partition is read off the links alone.
     * Which case applied is recorded in the report.
     */
    private JSONObject findModules(GraphExecutionContext ctx) throws Exception {
        // Dynamic models are refused before any file is loaded.
        refuseDynamicModel(ctx, model, "split into modules");
        GraphNode parent = ctx.getNode(model);
        if (!(parent instanceof ModelNode)) {
            throw new IllegalStateException("'" + model + "' is not a model.");
        }
        Model source = ctx.files().loadModel(ctx.modelPath(model));
        CausalGraph graph = CausalGraphs.fromModel(source);

        JSONObject out = new JSONObject()
                .put("model", model)
                .put("resolution", resolution);

        /* Without stability every linkage weighs the same, and the partition can
         * only report how the variables are arranged. */
        Map<String, Double> confidence = null;
        // Looked up by the input model's label in this run's output directory.
        Path stabilityFile = ctx.getOutputDirPath().resolve(model + "-edge-stability.json");
        if (ctx.files().isFile(stabilityFile)) {
            JSONObject stability = new JSONObject(ctx.files().readText(stabilityFile));
            confidence = new HashMap<>();
            JSONArray edges = stability.optJSONArray("edges");
            // A file without "edges" still yields an empty, non-null map, so it is reported as
            // edgeStability rather than none.
            for (int i = 0; edges != null && i < edges.length(); i++) {
                JSONObject edge = edges.getJSONObject(i);
                // A missing adjacency value weighs 1.0.
                confidence.put(ModuleFinder.pairKey(edge.getString("a"), edge.getString("b")),
                        edge.optDouble("adjacency", 1.0));
            }
            out.put("weights", "edgeStability")
                    .put("weightMethod", stability.optString("method", "bootstrap"));
        } else {
            out.put("weights", "none");
        }

        ModuleFinder.Partition partition = ModuleFinder.find(graph, confidence, resolution);
        List<String> names = new ArrayList<>();
        for (int m = 0; m < partition.getModuleCount(); m++) {
            // Names are 1-based: partition module 0 is module_1.
            names.add("module_" + (m + 1));
        }
        JSONObject modules = ModuleFinder.describe(partition, names);
        for (String key : modules.keySet()) {
            out.put(key, modules.get(key));
        }
        /* The model is built from the acyclic coarsening of the partition. The
         * fine-grained partition above stays the report; modules merged for the
         * model are listed under mergedForModel. */
        ModuleFinder.Partition buildable = partition.acyclic();
        List<String> buildableNames = new ArrayList<>();
        JSONArray merged = new JSONArray();
        // Only when acyclic() hands back the same object are the fine names reused unchanged.
        if (buildable == partition) {
            buildableNames.addAll(names);
        } else {
            int[] merge = buildable.getModuleOf();
            int[] fine = partition.getModuleOf();
            for (int m = 0; m < buildable.getModuleCount(); m++) {
                Set<Integer> components = new LinkedHashSet<>();
                for (int v = 0; v < merge.length; v++) {
                    if (merge[v] == m) {
                        // Example: if coarse module 0 holds variables from fine modules 0 and 2,
                        // components is {1, 3}, giving the label module_1_3 built from module_1
                        // and module_3.
                        components.add(fine[v] + 1);
                    }
                }
                StringBuilder label = new StringBuilder("module");
                JSONArray from = new JSONArray();
                for (int component : components) {
                    label.append('_').append(component);
                    from.put("module_" + component);
                }
                buildableNames.add(label.toString());
                // A coarse module made from one fine module keeps that module's name and is not
                // listed as merged.
                if (components.size() > 1) {
                    merged.put(new JSONObject()
                            .put("network", label.toString())
                            .put("modules", from));
                }
            }
        }
        out.put("mergedForModel", merged);

        // Write the model split into the buildable modules.
        try {
            // Built from the coarsened partition and its names, not from the reported fine one.
            Model rewritten = Model.createModel(ModuleModel.build(source.toJson(), buildable, buildableNames));
            InferenceSettings.applyTo(rewritten, ctx.getInferenceSettings());
            byte[] json = rewritten.export(Model.ExportFlag.KEEP_META).toString()
                    .getBytes(StandardCharsets.UTF_8);
            ctx.files().write(modelOutPath(ctx), json);
            out.put("modelFile", modelOutPath(ctx).getFileName().toString());
            out.put("networks", new JSONArray(buildableNames));
        } catch (Exception ex) {
            // The partition report above stays valid without the written model.
            out.put("modelFile", JSONObject.NULL).put("modelError", friendlyMessage(ex));
            BLogger.logConditional("Find objects could not write the module model: " + ex.getMessage());
            BLogger.logThrowableIfDebug(ex);
        }
        return out;
    }

    @Override
    protected List<List<Object>> toCsvRows(JSONArray results) {
        List<List<Object>> rows = new ArrayList<>();
        rows.add(Arrays.asList("class", "instance", "rows", "shd", "differingRoles"));
        // Only the first result's data-source classes become CSV rows. Modules never appear in the
        // CSV.
        JSONObject out = results.optJSONObject(0);
        JSONObject classes = out == null ? null : out.optJSONObject("classes");
        JSONArray list = classes == null ? null : classes.optJSONArray("classes");
        for (int k = 0; list != null && k < list.length(); k++) {
            JSONObject unit = list.getJSONObject(k);
            JSONArray instances = unit.optJSONArray("instances");
            for (int i = 0; instances != null && i < instances.length(); i++) {
                JSONObject instance = instances.getJSONObject(i);
                JSONArray differing = instance.optJSONArray("differingRoles");
                rows.add(Arrays.asList(unit.optString("name"), instance.optString("instance"),
                        instance.opt("rows"), instance.opt("shd"),
                        differing == null ? "" : String.join(" ",
                                differing.toList().stream().map(String::valueOf).toArray(String[]::new))));
            }
        }
        return rows;
    }
}
