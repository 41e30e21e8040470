package com.valsafen.learning.structure.execution.graph.node;

import com.valsafen.api.model.Model;
import com.valsafen.api.model.Network;
import com.valsafen.api.model.Node;
import com.valsafen.api.util.CsvWriter;
import com.valsafen.data.table.ColumnInfo;
import com.valsafen.data.table.CsvTable;
import com.valsafen.data.table.RowIdentity;
import com.valsafen.learning.structure.causal.BootstrapEnsemble;
import com.valsafen.learning.structure.causal.BootstrapPolicy;
import com.valsafen.learning.structure.causal.CachedScore;
import com.valsafen.learning.structure.causal.CausalGraph;
import com.valsafen.learning.structure.causal.CausalGraphJson;
import com.valsafen.learning.structure.causal.CliqueCostGuard;
import com.valsafen.learning.structure.causal.Dataset;
import com.valsafen.learning.structure.causal.DatasetSplit;
import com.valsafen.learning.structure.causal.DiscreteDataset;
import com.valsafen.learning.structure.causal.EnsembleRule;
import com.valsafen.learning.structure.causal.ExactEdgeProbabilities;
import com.valsafen.learning.structure.causal.ExactPolicy;
import com.valsafen.learning.structure.causal.ExactRun;
import com.valsafen.learning.structure.causal.ExactStructureSearch;
import com.valsafen.learning.structure.causal.FalseDiscoveryRate;
import com.valsafen.learning.structure.causal.GraphTransforms;
import com.valsafen.learning.structure.causal.KernelIndependenceTest;
import com.valsafen.learning.structure.causal.Knowledge;
import com.valsafen.learning.structure.causal.KnowledgeElicitation;
import com.valsafen.learning.structure.causal.KnowledgeJson;
import com.valsafen.learning.structure.causal.MixedDataset;
import com.valsafen.learning.structure.causal.NearDeterminism;
import com.valsafen.learning.structure.causal.PagSampling;
import com.valsafen.learning.structure.causal.PairwiseOrientation;
import com.valsafen.learning.structure.causal.PenaltyRuleScore;
import com.valsafen.learning.structure.causal.Score;
import com.valsafen.learning.structure.causal.StructureDiscovery;
import com.valsafen.learning.structure.config.InferenceSettings;
import com.valsafen.learning.structure.exception.StructureLearningException;
import com.valsafen.learning.structure.execution.graph.Declarations;
import com.valsafen.learning.structure.execution.graph.GraphExecutionContext;
import com.valsafen.learning.structure.logger.BLogger;
import com.valsafen.learning.structure.utility.RunCancellation;
import com.valsafen.learning.structure.utility.RunFiles;
import com.valsafen.learning.structure.utility.VariableRoles;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.agena.minerva.util.Concurrency;
import uk.co.agena.minerva.util.concurrency.ParallelismAllocation;

/**
 * A workflow node that learns the structure of a network from data.
 *
 * <p>{@code options.dataSource} names a {@code dataSource} node; {@code options.algorithm} names a
 * search algorithm; optional {@code options.knowledge} constraints and {@code options.parameters}
 * tune the run. The learned network is saved as the node's model, beside an edge table, the open
 * orientations and, where they were computed, link confidence and optimality files.</p>
 */
public class GeneralStructureDiscoveryNode extends ModelNode {

    private String dataSource;

    /** How many individual open orientations are written to the log; the full list is on disk. */
    private static final int MAX_LOGGED_QUESTIONS = 5;

    /** The resampling seed when none is given, so a rerun resamples identically. */
    private static final long DEFAULT_BOOTSTRAP_SEED = 20260922L;

    /** Adjacencies this rare are not written to the confidence table unless the network drew them. */
    private static final double MIN_REPORTED_ADJACENCY = 0.05;

    /**
     * When the drawn direction receives less than this share of the adjacency support, the link is
     * counted as contested.
     */
    private static final double CONTESTED_BELOW = 0.75;

    /** What a number in the exact table means; written into the table. */
    private static final String EXACT_CONFIDENCE_NOTE =
            "Averaged over every network your data and constraints allow, weighted by the score "
                    + "the search optimises. These are exact posterior probabilities under an "
                    + "order-modular prior, which counts a network once for each ordering of the "
                    + "variables consistent with it and so favours networks that many orderings "
                    + "fit. They are not resampling frequencies.";

    /** What a number in the bootstrap table means; written into the table. */
    private static final String BOOTSTRAP_CONFIDENCE_NOTE =
            "Counted over re-runs of the same search on resampled copies of your data. A figure "
                    + "here is how often this search found the link, not how probable the link is.";

    /** Relative difference in score that counts as no difference, allowing for floating-point rounding. */
    private static final double OPTIMALITY_TOLERANCE = 1.0e-6;

    /** The raw algorithm the run was asked for, as written in the workflow. */
    private String algorithm;

    /** The whole options block; null on a node built directly. */
    private JSONObject jOptions;

    /** Orientations the search could not settle; set on every run. */
    private Integer openQuestionCount;

    /** Of the links kept, how many lean less than {@link #CONTESTED_BELOW} to the drawn direction. */
    private Integer contestedLinkCount;

    /** Why the connectedness constraint cannot be delivered, or null when it can. */
    private String connectednessConflict;

    /** The search's auto note, for the status message and the model; starts null. */
    private String autoNote;

    /** A near-deterministic relation found among the columns, or null when there is none. */
    private NearDeterminism.Finding nearDeterministic;

    /** Columns that never vary in the data, name to value; left out of the search. */
    private Map<String, String> constantVariables;

    /** Where run files live; the run context's files once the node has run, else local disk. */
    private RunFiles files = RunFiles.disk();

    /** Constraints that could not be applied, with the reason; surfaced once in the output. */
    private List<String> droppedConstraints = new ArrayList<>();

    /** Connections given to never-varying columns, as names, to restore once discovery has run. */
    private List<String[]> constantLinks = new ArrayList<>();

    /** How many links were added from knowledge rather than found by the search. */
    private int stitchedLinkCount;

    /** Calculated columns and the inputs they follow. */
    private Map<String, List<String>> calculated = new LinkedHashMap<>();

    /** The calculated columns as data; null when none were held out. */
    private Dataset calculatedData;

    /** Links from the data into each calculated column, as names, restored after discovery. */
    private List<String[]> calculatedLinks = new ArrayList<>();

    /** Set when the optimum exceeded the clique budget; surfaced in the result. */
    private String cliqueBudgetExceeded;

    /** The column naming the dataset each row comes from; null when none is set. */
    private String datasetColumn;

    /** How the datasets are read. */
    private DatasetMode datasetMode;

    /** The row ranges scored independently; null outside per-dataset scoring. */
    private DatasetSplit datasetSplit;

    /** Whether the run reached the highest-scoring network; null when it was not assessed. */
    private Boolean reachedOptimum;

    /** How the {@code datasets} option reads a column that names datasets. */
    enum DatasetMode {
        /** The column is a variable like any other. */
        VARIABLE("variable"),
        /** Each family is scored on every dataset separately, and the scores added. */
        PER_DATASET("perDataset"),
        /** The datasets are read together. */
        POOLED("pooled");

        private final String option;

        DatasetMode(String option) {
            this.option = option;
        }

        static DatasetMode parse(String value) {
            // Blank reads as VARIABLE, but this is only called when a dataset column is set;
            // without one, datasetMode is null. Matching trims and ignores case, so PERDATASET
            // matches perDataset.
            if (value == null || value.trim().isEmpty()) {
                return VARIABLE;
            }
            for (DatasetMode mode : values()) {
                if (mode.option.equalsIgnoreCase(value.trim())) {
                    return mode;
                }
            }
            throw new StructureLearningException("Unknown datasets option '" + value
                    + "'; expected variable, perDataset or pooled");
        }
    }

    /** Support for each link and each of its directions, however it was estimated. */
    private interface Support {
        /** Support for the link between the variables at two positions, undirected. */
        double adjacency(int i, int j);

        /** Support for the arc from {@code from} to {@code to}. */
        double direction(int from, int to);
    }

    /** The algorithm names the node accepts. */
    static final List<String> ACCEPTED_ALGORITHMS = Arrays.asList(
            "GES", "BOSS", "BOSS-GES", "GRaSP", "PC", "CPC", "SaiyanH", "MarkovBlanket",
            "FCI", "CFCI", "RFCI", "GFCI", "BOSS-FCI", "GRaSP-FCI", "SP-FCI", "BOSS-POD", "BOSS-PAG", "PAG-sampling-RFCI", "FCIT",
            "HC", "HCStable", "TABU", "MAHC",
            "LiNGAM", "DirectLiNGAM", "BOSS-LiNGAM",
            "FASK", "CAM", "DAGMA",
            "Exact", "Auto");

    /** Accepted choices, overridable by subclasses that restrict the algorithms they offer. */
    protected List<String> acceptedAlgorithmList() {
        return ACCEPTED_ALGORITHMS;
    }

    private String acceptedAlgorithms() {
        return acceptedAlgorithmList().stream().collect(Collectors.joining(", "));
    }

    @Override
    public String getSubType() {
        return "discreteStructureDiscovery";
    }

    @Override
    public String priorChartsUnavailableReason(GraphExecutionContext ctx) {
        return writesDynamicNetwork()
                ? TimeSeriesDiscoveryNode.DYNAMIC_NETWORK
                : STRUCTURE_ONLY;
    }

    @Override
    public void parseOptions(JSONObject jOptions) {
        this.jOptions = jOptions;
        this.dataSource = jOptions.optString("dataSource", "");
        this.algorithm = jOptions.optString("algorithm", "");
        this.variableRoles = VariableRoles.fromOptions(jOptions);
    }

    /** Roles the analyst chose in the node; applied to the learned model. */
    private VariableRoles variableRoles = VariableRoles.fromOptions(null);

    /** The support of each adjacency, kept for stamping the model's links. */
    private Support linkSupport;

    /** Variable names for the support; null until a confidence table has been written. */
    private List<String> linkSupportNames;

    /** How the support to be stamped was obtained, from the table's method; null to leave it out. */
    private String linkSupportMethod;

    /**
     * The model formed by the {@code ensembleRule} option from the resamples; null whenever the
     * rule is {@code original} or no resample ran.
     */
    private StructureDiscovery.Result ensembleResult;

    @Override
    public Set<String> getInputLabels() {
        Set<String> labels = new LinkedHashSet<>();
        // An empty dataSource gives no inputs.
        if (dataSource != null && !dataSource.isEmpty()) {
            labels.add(dataSource);
        }
        return labels;
    }

    @Override
    public void execute(GraphExecutionContext ctx) {
        // Replaces the local-disk default first, so every read and write below goes through the
        // run's files.
        files = ctx.files();
        // What an earlier run formed or estimated is not this run's result.
        ensembleResult = null;
        linkSupport = null;
        autoNote = null;
        try {
            DataSourceNode dsNode = requireDataSource(ctx, dataSource);
            Path dataPath = dsNode.resolvedPath(ctx);
            Path outputDirPath = ctx.getOutputDirPath();

            // parseOptions turns an absent algorithm into "", which this check catches. Names are
            // matched case-sensitively against the accepted list.
            if (algorithm == null || algorithm.trim().isEmpty()) {
                throw new StructureLearningException("Node '"
                        + getLabel() + "' (" + getSubType() + ") requires options.algorithm; one of " + acceptedAlgorithms());
            }
            if (!acceptedAlgorithmList().contains(algorithm)) {
                throw new StructureLearningException("Node '" + getLabel() + "' (" + getSubType() + "): unknown "
                        + "algorithm '" + algorithm + "'; expected one of " + acceptedAlgorithms());
            }

            JSONObject jParameters = parameters();
            // Time-series mode takes over the whole run before any data is loaded here, so the
            // dataset column is refused rather than ignored.
            if (jParameters.optBoolean("timeSeries", false)) {
                if (!optionText(jParameters, "datasetColumn").isEmpty()) {
                    throw new StructureLearningException("Node '" + getLabel() + "': datasetColumn is not read in "
                            + "time-series mode. Name the column as the series column (seriesColumn), so each dataset is lagged on its own.");
                }
                runTimeSeries(ctx, dataPath, jParameters, outputDirPath);
                return;
            }

            // loadData sets datasetColumn, datasetMode and datasetSplit, which parseKnowledge and
            // configureLearner read, so it must come first.
            Dataset data = loadData(ctx, dataPath, jParameters);
            Knowledge knowledge = parseKnowledge(data);

            StructureDiscovery.Algorithm named = resolveAlgorithm(knowledge);
            StructureDiscovery learner = configureLearner(data, jParameters, knowledge, named);
            // The name may be Auto. resolved is what the learner will actually run, and the checks
            // below use it.
            StructureDiscovery.Algorithm resolved = learner.resolveAlgorithm();
            long searchStarted = System.currentTimeMillis();
            final StructureDiscovery.Result result;
            // The search stops, and its thread is interrupted, when the run is cancelled
            try (StructureDiscovery.Stoppable stoppable = StructureDiscovery.stoppingWhen(ctx.cancellation()::isCancelled);
                 RunCancellation.Interrupting interrupting = ctx.cancellation().interruptingWhileOpen()) {
                result = learner.learn();
            }
            // A stopped search returns rather than fails, so a cancelled run is declared here
            ctx.cancellation().check();
            // The search's own clock when it kept one, else the wall-clock time around it
            long countedMs = result.getCountedSearchMs();
            // A negative count means the search kept no clock of its own. The wall-clock span then
            // also covers closing the two scopes above.
            long searchMs = countedMs >= 0 ? countedMs : System.currentTimeMillis() - searchStarted;

            if (data instanceof MixedDataset) {
                nearDeterministic = NearDeterminism.find((MixedDataset) data);
                if (nearDeterministic != null) {
                    BLogger.logConditional("Discovery '" + getLabel() + "': " + nearDeterministic);
                }
            }

            // Must run before writeOutputs, which repeats cliqueBudgetExceeded in the status
            // message.
            warnIfOverCliqueBudget(data, jParameters, resolved, result);

            // Must run before writeOutputs. It sets the link support stamped onto the model and,
            // under an ensemble rule, ensembleResult.
            writeConfidence(data, jParameters, knowledge, resolved, learner, result, searchMs,
                    resampleWidth(ctx), outputDirPath);

            if (result.getPredictiveNote() != null) {
                BLogger.logConditional("Discovery '" + getLabel() + "': " + result.getPredictiveNote());
            }
            if (result.getAutoNote() != null) {
                autoNote = result.getAutoNote();
                BLogger.logConditional("Discovery '" + getLabel() + "': " + autoNote);
            }
            if (result.getScoreNote() != null) {
                BLogger.logConditional("Discovery '" + getLabel() + "': " + result.getScoreNote());
            }
            if (result.getExactRun() != null) {
                BLogger.logConditional("Discovery '" + getLabel() + "': " + result.getExactRun().getNote());
            }

            if (result.getCompletionNote() != null) {
                BLogger.logConditional("Discovery '" + getLabel() + "': " + result.getCompletionNote());
            }
            writePredictiveNote(jParameters, result, outputDirPath);

            if (result.getUndeterminedEdgeCount() > 0) {
                // After a latent-variable search these are endpoint marks, not edges
                boolean latentSearch = result.getLatentDowngrade() != null;
                BLogger.logConditional("Discovery '" + getLabel() + "': "
                        + result.getUndeterminedEdgeCount() + (latentSearch
                        ? " endpoint mark(s) were left open by the data"
                        : " edge(s) could not be oriented from the data alone")
                        + "; a direction was chosen for each so the model can be written."
                        + " Adding a directed or temporal constraint would settle them.");
                // The first elicitation gives the top questions to log and the second the full
                // count, so the log can say how many more there are.
                List<KnowledgeElicitation.Question> questions =
                        new KnowledgeElicitation(result.getGraph(), null, knowledge).topQuestions(MAX_LOGGED_QUESTIONS);
                for (KnowledgeElicitation.Question question : questions) {
                    BLogger.logConditional("Discovery '" + getLabel() + "': " + question.asQuestion()
                            + " " + question.consequence());
                }
                int open = new KnowledgeElicitation(result.getGraph(), null, knowledge).questions().size();
                if (open > questions.size()) {
                    BLogger.logConditional("Discovery '" + getLabel() + "': and " + (open - questions.size())
                            + " more like it.");
                }
            }

            if (result.getLatentDowngrade() != null
                    && !result.getLatentDowngrade().getReorientedForAncestrality().isEmpty()) {
                List<String> repaired = result.getLatentDowngrade().describeReorientedForAncestrality(
                        result.getLatentDowngrade().getMag().getVariableNames());
                BLogger.logConditional("Discovery '" + getLabel() + "': " + repaired.size()
                        + " confounded pair(s) contradicted the rest of the graph and were re-oriented so the model"
                        + " could be written. This means a test of independence went wrong upstream, so treat the pair"
                        + " as unreliable rather than the direction as established.");
                for (String line : repaired) {
                    BLogger.logConditional("Discovery '" + getLabel() + "': " + line);
                }
            }
            if (result.getLatentDowngrade() != null
                    && !result.getLatentDowngrade().getOrientedByOrdering().isEmpty()) {
                int fallback = result.getLatentDowngrade().getOrientedByOrdering().size();
                BLogger.logConditional("Discovery '" + getLabel() + "': " + fallback
                        + " open edge(s) could not be resolved by the usual construction and were oriented one at a"
                        + " time. That can assert an independence the data did not find, and it means the search"
                        + " returned a class that is not a legal PAG, so treat those orientations as the least reliable"
                        + " in the result.");
            }
            if (result.getLatentDowngrade() != null
                    && !result.getLatentDowngrade().getLatentNames().isEmpty()) {
                List<String> hidden = result.getLatentDowngrade()
                        .getConfoundedPairs(result.getLatentDowngrade().getMag().getVariableNames());
                for (String line : hidden) {
                    BLogger.logConditional("Discovery '" + getLabel() + "': " + line);
                }
            }

            BLogger.logConditional("Discovery complete: " + getLabel());
            // ensembleResult is null unless an ensemble rule other than original ran. The log
            // lines above always describe the search's own result.
            writeOutputs(ensembleResult != null ? ensembleResult : result, knowledge, ctx, outputDirPath);
        } catch (Exception ex) {
            failWith("Discovery failed: " + friendlyMessage(ex), ex);
        }
    }

    /** A searcher configured from the node's options; shared by the single run and the bootstrap. */
    private StructureDiscovery configureLearner(Dataset data, JSONObject jParameters,
            Knowledge knowledge, StructureDiscovery.Algorithm resolved) {
        return configureLearner(data, datasetSplit, jParameters, knowledge, resolved);
    }

    private StructureDiscovery configureLearner(Dataset data, DatasetSplit split, JSONObject jParameters,
            Knowledge knowledge, StructureDiscovery.Algorithm resolved) {
        StructureDiscovery learner = (data instanceof MixedDataset)
                ? new StructureDiscovery((MixedDataset) data) : new StructureDiscovery((DiscreteDataset) data);
        // datasetMode is null when no dataset column is set, so this refusal applies only to a
        // dataset column read as a variable.
        if (datasetMode == DatasetMode.VARIABLE && resolved.requiresContinuousData()) {
            // The dataset column is read as categorical, which a numeric-only search cannot take
            throw new StructureLearningException(displayName(resolved) + " reads numeric columns only, and reading the"
                    + " datasets as a variable adds the categorical column '" + datasetColumn + "'. Read the datasets"
                    + " pooled, or choose a search that reads categories.");
        }
        learner.withDatasetSplit(split);

        // Defaults here are maxInDegree 0, maxDepth 3 and maxCliqueCost 1e6. The 1e6 must match
        // exactDisqualifier and warnIfOverCliqueBudget.
        learner.withAlgorithm(resolved)
                .withKnowledge(knowledge)
                .withMaxInDegree(jParameters.optInt("maxInDegree", 0))
                .withMaxDepth(jParameters.optInt("maxDepth", 3))
                .withMaxCliqueCost(jParameters.optDouble("maxCliqueCost", 1e6));

        // Optional tuning knobs; absence defers to the learner's defaults
        if (jParameters.has("exactTests")) learner.withExactTests(jParameters.getBoolean("exactTests"));
        if (jParameters.has("significanceLevel")) learner.withSignificanceLevel(jParameters.getDouble("significanceLevel"));
        Double penalty = penaltyDiscount(jParameters);
        if (penalty != null) learner.withPenaltyDiscount(penalty);
        if (jParameters.has("exactMaxVariables")) learner.withExactMaxVariables(jParameters.getInt("exactMaxVariables"));
        if (jParameters.has("exactMethod")) {
            learner.withExactMethod(ExactRun.Method.parse(jParameters.optString("exactMethod", null)));
        }
        if (jParameters.has("exactTimeLimitSeconds")) {
            // Worked example: 2.5 seconds becomes 2500 ms, rounded to the nearest millisecond.
            learner.withExactTimeLimitMillis(Math.round(jParameters.getDouble("exactTimeLimitSeconds") * 1000.0));
        }
        if (jParameters.has("maxInDegreePreProcessing")) learner.withMahcPruningInDegree(jParameters.getInt("maxInDegreePreProcessing"));
        if (jParameters.has("truncationOrder")) learner.withTruncationOrder(jParameters.getInt("truncationOrder"));
        if (jParameters.has("ebicGamma")) learner.withEbicGamma(jParameters.getDouble("ebicGamma"));
        if (jParameters.has("blanketTarget")) learner.withBlanketTarget(jParameters.getString("blanketTarget"));
        if (jParameters.has("structurePrior")) learner.withStructurePrior(jParameters.getDouble("structurePrior"));
        if (jParameters.has("equivalentSampleSize")) learner.withEquivalentSampleSize(jParameters.getDouble("equivalentSampleSize"));
        if (jParameters.has("gicRule")) {
            learner.withGicRule(PenaltyRuleScore.Rule.parse(jParameters.getString("gicRule")));
        }
        if (jParameters.has("zhangShenRisk")) learner.withZhangShenRisk(jParameters.getDouble("zhangShenRisk"));
        if (jParameters.has("poissonLambda")) learner.withPoissonLambda(jParameters.getDouble("poissonLambda"));
        // Upper-cased under Locale.ROOT, so the match does not depend on the default locale. An
        // unknown name throws from valueOf and fails the node through execute's catch.
        if (jParameters.has("kernelApproximation")) learner.withKernelApproximation(
                KernelIndependenceTest.Approximation
                        .valueOf(jParameters.getString("kernelApproximation").toUpperCase(Locale.ROOT)));
        if (jParameters.has("ridge")) learner.withRidge(jParameters.getDouble("ridge"));
        if (jParameters.has("falseDiscoveryRate")) {
            learner.withFalseDiscoveryRate(jParameters.getDouble("falseDiscoveryRate"));
        }
        if (jParameters.has("falseDiscoveryProcedure")) {
            // Any value other than benjaminiYekutieli, in any case, selects Benjamini–Hochberg,
            // misspellings included.
            learner.withFalseDiscoveryProcedure(
                    "benjaminiyekutieli".equalsIgnoreCase(jParameters.getString("falseDiscoveryProcedure"))
                            ? FalseDiscoveryRate.Procedure.BENJAMINI_YEKUTIELI
                            : FalseDiscoveryRate.Procedure.BENJAMINI_HOCHBERG);
        }
        if (jParameters.has("faithfulnessAssumed")) {
            learner.withFaithfulnessAssumed(jParameters.getBoolean("faithfulnessAssumed"));
        }
        if (jParameters.has("symmetricFirstStep")) {
            learner.withSymmetricFirstStep(jParameters.getBoolean("symmetricFirstStep"));
        }
        if (jParameters.has("maxDiscriminatingPathLength")) {
            learner.withMaxDiscriminatingPathLength(jParameters.getInt("maxDiscriminatingPathLength"));
        }
        if (jParameters.has("pairwiseOrientation")) {
            // The rule is matched on its name without underscores, ignoring case
            String rule = jParameters.getString("pairwiseOrientation").trim();
            PairwiseOrientation.Rule parsed = null;
            for (PairwiseOrientation.Rule candidate : PairwiseOrientation.Rule.values()) {
                // Worked example: robustSkew matches a constant named ROBUST_SKEW. If two
                // constants reduce to the same text, the later one in declaration order wins.
                if (candidate.name().replace("_", "").equalsIgnoreCase(rule)) {
                    parsed = candidate;
                }
            }
            if (parsed == null) {
                throw new StructureLearningException("Node '" + getLabel()
                        + "': unknown pairwise orientation '" + rule
                        + "'; expected likelihoodRatio, skew, robustSkew, r3 or faskLeftRight");
            }
            // pairwiseReorientAll is read only together with a pairwise rule.
            learner.withPairwiseOrientation(parsed, jParameters.optBoolean("pairwiseReorientAll", false));
        }
        if (jParameters.has("sepsetColliders")) {
            learner.withSepsetColliders(jParameters.getBoolean("sepsetColliders"));
        }
        if (jParameters.has("blanketMethod")) {
            // Only the value test, in any case, turns the test-based blanket on; any other value
            // turns it off.
            learner.withTestBasedBlanket("test".equalsIgnoreCase(jParameters.getString("blanketMethod")));
        }
        if (jParameters.has("pagSamples")) learner.withPagSamples(jParameters.getInt("pagSamples"));
        if (jParameters.has("restarts")) learner.withRestarts(jParameters.getInt("restarts"));
        if (jParameters.has("backwardSweep")) learner.withBackwardSweep(jParameters.getBoolean("backwardSweep"));
        if (jParameters.has("selectionBias")) learner.withSelectionBias(jParameters.getBoolean("selectionBias"));
        if (jParameters.has("possibleDSeparation")) {
            learner.withPossibleDSeparation(jParameters.getBoolean("possibleDSeparation"));
        }
        if (jParameters.has("independenceTest")) {
            learner.withIndependenceTest(StructureDiscovery.TestType.parse(jParameters.optString("independenceTest", null)));
        }
        if (jParameters.has("predictiveTarget")) {
            learner.withPredictiveTarget(jParameters.getString("predictiveTarget"));
            // evidencePolicy is ignored without a prediction target.
            if (jParameters.has("evidencePolicy")) {
                learner.withPredictiveEvidencePolicy(jParameters.getString("evidencePolicy"));
            }
        }
        if (jParameters.has("score")) {
            // An unknown score name throws from valueOf and fails the node through execute's
            // catch.
            learner.withScoreType(StructureDiscovery.ScoreType.valueOf(
                    jParameters.getString("score").toUpperCase(Locale.ROOT)));
        }
        return learner;
    }

    /**
     * Warns when the network an exact search returned exceeds the clique budget, which the exact
     * search cannot apply while it searches.
     */
    private void warnIfOverCliqueBudget(Dataset data, JSONObject jParameters,
            StructureDiscovery.Algorithm resolved, StructureDiscovery.Result result) {
        // Only the exact search on discrete data is checked.
        if (resolved != StructureDiscovery.Algorithm.EXACT || !(data instanceof DiscreteDataset)) {
            return;
        }
        try {
            CliqueCostGuard guard = new CliqueCostGuard((DiscreteDataset) data,
                    jParameters.optDouble("maxCliqueCost", 1e6));
            if (guard.isDisabled() || guard.isWithinBudget(result.getDag())) {
                return;
            }
            cliqueBudgetExceeded = "The exact search returned the highest-scoring network, and it is more "
                    + "expensive to compute with than the clique budget allows ("
                    + Math.round(guard.estimateMaxCliqueCost(result.getDag()))
                    + " against " + Math.round(guard.getMaxCliqueCost()) + "). "
                    + "The exact search cannot apply that budget: it does not build the network a step "
                    + "at a time, so there is no step to refuse. Raise the budget, or choose a search "
                    + "that can respect it.";
            BLogger.logConditional("Discovery '" + getLabel() + "': " + cliqueBudgetExceeded);
        } catch (RuntimeException ex) {
            // The check is informational; a failure must not abort discovery.
            BLogger.logConditional("Discovery '" + getLabel() + "': the clique cost of the result could not be checked: " + ex);
        }
    }

    /**
     * Writes the link-confidence table beside the model, and the optimality check when it applies.
     *
     * <p>PAG sampling frequencies are written when the learner sampled PAGs; otherwise exact
     * posterior probabilities when they can be computed, falling back to the bootstrap.</p>
     */
    private void writeConfidence(Dataset data, JSONObject jParameters, Knowledge knowledge,
            StructureDiscovery.Algorithm resolved, StructureDiscovery learner, StructureDiscovery.Result result,
            long searchMs, int resampleWidth, Path outputDirPath) {
        // Sampled PAGs take precedence: no exact figures, bootstrap or optimality check follow
        // them.
        if (result.getPagSampling() != null) {
            writePagSamplingConfidence(data, knowledge, result, outputDirPath);
            return;
        }
        final BootstrapPolicy confidence;
        final ExactPolicy exactOverride;
        final ExactPolicy optimality;
        try {
            confidence = BootstrapPolicy.parse(jParameters.optString("bootstrap", null));
            exactOverride = ExactPolicy.parse(jParameters.optString("exactConfidence", null));
            optimality = ExactPolicy.parse(jParameters.optString("optimality", null));
        } catch (IllegalArgumentException ex) {
            throw new StructureLearningException("Node '" + getLabel() + "' (" + getSubType() + "): " + ex.getMessage(), ex);
        }

        ExactPolicy exactConfidence = combine(confidence, exactOverride);

        // An explicit resampling choice asks for resampling, not for exact figures
        if (resamplingChosen(jParameters)) {
            exactConfidence = ExactPolicy.DISABLED;
        }

        int variableCount = data.getVariableCount();
        int maxParents = jParameters.optInt("maxInDegree", 0);
        String disqualifier = exactDisqualifier(jParameters,
                data instanceof DiscreteDataset
                        || data instanceof MixedDataset && ((MixedDataset) data).isAllDiscrete());

        // The score is prepared only when an exact calculation could be used at all
        Score exactScore = null;
        // estimateMs stays at Long.MAX_VALUE whenever the score was not prepared or preparing it
        // failed.
        long estimateMs = Long.MAX_VALUE;
        boolean worthPreparing = (exactConfidence != ExactPolicy.DISABLED || optimality != ExactPolicy.DISABLED)
                && disqualifier == null
                && variableCount <= ExactPolicy.MAX_VARIABLES
                && ExactPolicy.scoreIsTheObjective(resolved);
        if (worthPreparing) {
            try {
                Score fresh = learner.newScore();
                estimateMs = ExactPolicy.estimateMs(fresh, variableCount, maxParents);
                // One CachedScore instance is passed to both the exact confidence and the
                // optimality check.
                exactScore = new CachedScore(fresh);
            } catch (RuntimeException ex) {
                BLogger.logConditional("Discovery '" + getLabel() + "': the exact calculations could not"
                        + " be prepared and were skipped: " + ex);
                exactScore = null;
                estimateMs = Long.MAX_VALUE;
            }
        }

        ExactPolicy.Decision confidenceDecision = ExactPolicy.decide("Link confidence", exactConfidence,
                resolved, variableCount, disqualifier, estimateMs);
        // Exact confidence needs both a decision to run and a prepared score. When it is not
        // written for any reason, including a failure while writing, the bootstrap runs instead.
        boolean exactWritten = confidenceDecision.shouldRun() && exactScore != null
                && writeExactConfidence(data, knowledge, exactScore, maxParents, result, outputDirPath);

        if (!exactWritten) {
            sayIfWorthSaying(exactConfidence, confidenceDecision);
            writeEdgeStability(data, jParameters, knowledge, resolved, learner, result, searchMs,
                    resampleWidth, outputDirPath);
        }
        // The optimality check gets a longer allowance when the exact confidence was written
        ExactPolicy.Decision optimalityDecision = ExactPolicy.decide("Optimality",
                ExactPolicy.shortfallIsPossible(resolved) ? optimality : ExactPolicy.DISABLED,
                resolved, variableCount, disqualifier, estimateMs,
                exactWritten ? ExactPolicy.DEFAULT_ALLOWANCE_MS : 10_000L);
        // A prepared score is still required, so no optimality file is written when preparation
        // failed, whatever the decision says. Only searches for which shortfallIsPossible holds
        // are considered, with 120 s allowed after exact confidence was written and 10 s
        // otherwise.
        if (optimalityDecision.shouldRun() && exactScore != null) {
            writeOptimality(knowledge, exactScore, maxParents, result, outputDirPath);
        } else {
            sayIfWorthSaying(optimality, optimalityDecision);
        }
    }

    /**
     * The exact-confidence policy from the two settings: disabled if either disables it, enabled
     * if either enables it, otherwise automatic.
     */
    private static ExactPolicy combine(BootstrapPolicy confidence, ExactPolicy override) {
        // Disabling wins over enabling: bootstrap set to disabled switches off the exact figures
        // too, even when exactConfidence asks for them.
        if (confidence == BootstrapPolicy.DISABLED || override == ExactPolicy.DISABLED) {
            return ExactPolicy.DISABLED;
        }
        if (confidence == BootstrapPolicy.ENABLED || override == ExactPolicy.ENABLED) {
            return ExactPolicy.ENABLED;
        }
        return ExactPolicy.AUTO;
    }

    /** Why the exact calculation could not be used, as the analyst should read it; null when it could. */
    static String exactDisqualifier(JSONObject jParameters, boolean categorical) {
        double budget = jParameters.optDouble("maxCliqueCost", 1e6);
        // The default budget of 1e6 is positive and finite. So categorical data is disqualified
        // unless maxCliqueCost is set to zero or below, or to infinity. The same 1e6 default is
        // read in configureLearner and warnIfOverCliqueBudget and must stay in step with this one.
        if (categorical && budget > 0 && !Double.isInfinite(budget)) {
            return "a run-time budget (maxCliqueCost) is set, which the exact calculation does not apply";
        }
        if (jParameters.has("predictiveTarget")) {
            return "a prediction target changes what the search optimises";
        }
        return null;
    }

    /** Logs the reason only when the calculation was asked for or skipped as too slow. */
    private void sayIfWorthSaying(ExactPolicy requested, ExactPolicy.Decision decision) {
        if (decision.getWhy() == null) {
            return;
        }
        // Under AUTO, a skip for any reason other than slowness stays out of the log.
        if (requested == ExactPolicy.ENABLED || decision.getReason() == ExactPolicy.Reason.TOO_SLOW) {
            BLogger.logConditional("Discovery '" + getLabel() + "': " + decision.getWhy());
        }
    }

    /**
     * Writes the exact posterior link probabilities, as a table shaped like the edge stability
     * file but holding exact figures rather than resampling frequencies.
     */
    private boolean writeExactConfidence(Dataset data, Knowledge knowledge, Score score,
            int maxParents, StructureDiscovery.Result result, Path outputDirPath) {
        try {
            long started = System.currentTimeMillis();
            ExactEdgeProbabilities.Result posterior = new ExactEdgeProbabilities(score, knowledge)
                    .withMaxParents(maxParents).run();
            long ms = System.currentTimeMillis() - started;
            int variableCount = data.getVariableCount();
            CausalGraph found = result.getGraph();
            // Links are marked against the network only when the graph covers exactly the data's
            // variables. Otherwise every row has inNetwork false, no drawn direction and no open
            // flag.
            boolean comparable = found != null && found.size() == variableCount;
            JSONObject jFile = new JSONObject();
            jFile.put("label", getLabel());
            jFile.put("algorithm", algorithm);
            jFile.put("method", "exact");
            jFile.put("methodNote", EXACT_CONFIDENCE_NOTE);
            if (maxParents > 0) {
                jFile.put("maxParents", maxParents);
            }
            jFile.put("elapsedMs", ms);
            writeTable(jFile, data.getVariableNames(),
                    comparable ? found : null, comparable ? result.getDag() : null,
                    openPairs(comparable ? found : null, knowledge),
                    new Support() {
                        @Override public double adjacency(int i, int j) {
                            return posterior.getAdjacencyProbability(i, j);
                        }

                        @Override public double direction(int from, int to) {
                            return posterior.getProbability(from, to);
                        }
                    });
            // Uses the same file name as the bootstrap table, so a reader finds one confidence
            // file whichever method produced it. The method field tells them apart.
            files.write(outputDirPath.resolve(getLabel() + BOOTSTRAP_CONFIDENCE_FILE_SUFFIX),
                    jFile.toString(2).getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception ex) {
            // Any failure here falls back to resampling rather than failing the node
            BLogger.logConditional("Discovery '" + getLabel()
                    + "': the exact link probabilities could not be written, so the run fell back to"
                    + " resampling: " + ex);
            return false;
        }
    }

    /**
     * Stamps each link of the model with the support estimated for it; links whose adjacency
     * support is {@code NaN} are left unstamped.
     */
    private void putLinkConfidence(Model model) {
        if (linkSupport == null || linkSupportNames == null) {
            return;
        }
        for (Network network : model.getNetworkList()) {
            for (Node child : network.getNodeList()) {
                // A node the table does not name gets no stamp, and neither does a link from a
                // parent the table does not name.
                int c = linkSupportNames.indexOf(child.getId());
                if (c < 0) {
                    continue;
                }
                for (Node parent : child.getParents()) {
                    int p = linkSupportNames.indexOf(parent.getId());
                    if (p < 0) {
                        continue;
                    }
                    // Lower index first, as writeTable asked it, so both read the same figure.
                    // Direction is asked parent to child, the way the model draws the link.
                    double adjacency = linkSupport.adjacency(Math.min(p, c), Math.max(p, c));
                    double direction = linkSupport.direction(p, c);
                    // A NaN adjacency leaves the link unstamped, while a NaN direction only drops
                    // the direction field.
                    if (Double.isNaN(adjacency)) {
                        continue;
                    }
                    JSONObject confidence = new JSONObject();
                    confidence.put("adjacency", adjacency);
                    if (!Double.isNaN(direction)) {
                        confidence.put("direction", direction);
                    }
                    if (linkSupportMethod != null) {
                        confidence.put("method", linkSupportMethod);
                    }
                    network.setLinkConfidence(parent.getId(), child.getId(), confidence);
                }
            }
        }
    }

    /** Writes the adjacency table shared by every producer; callers set the header fields and the note. */
    private void writeTable(JSONObject jFile, List<String> names, CausalGraph found,
            CausalGraph drawnFrom, Set<Long> openPairs, Support support) {
        // These fields are what putLinkConfidence later stamps onto the model, so the last table
        // written wins. writeConfidence must therefore run before writeOutputs.
        linkSupport = support;
        linkSupportNames = names;
        linkSupportMethod = jFile.optString("method", null);

        JSONArray jEdges = new JSONArray();
        int variableCount = names.size();
        int links = 0;
        int contested = 0;
        // Each unordered pair is visited once with i < j, so adjacency is always asked with the
        // lower index first. putLinkConfidence asks it the same way.
        for (int i = 0; i < variableCount; i++) {
            for (int j = i + 1; j < variableCount; j++) {
                double adjacency = support.adjacency(i, j);
                // A link that was drawn is always reported, however little support it drew
                boolean inNetwork = found != null && found.isAdjacent(i, j);
                // A NaN adjacency fails this comparison, so its row is reported rather than
                // filtered out.
                if (!inNetwork && adjacency < MIN_REPORTED_ADJACENCY) {
                    continue;
                }
                double aToB = support.direction(i, j);
                double bToA = support.direction(j, i);
                String drawn = drawnDirection(drawnFrom, i, j);

                if (inNetwork) {
                    links++;
                    // The direction support is compared with the adjacency, as a share of it
                    double drawnSupport = "aToB".equals(drawn) ? aToB
                            : "bToA".equals(drawn) ? bToA
                            : Math.max(aToB, bToA);
                    // Worked example: adjacency 0.8 with the drawn direction at 0.5 gives 0.625,
                    // below 0.75, so the link is contested. Adjacency 1.0 with 0.75 gives exactly
                    // 0.75 and is not contested. A zero or NaN adjacency never counts. When no
                    // direction was drawn, the larger of the two directions is used.
                    if (adjacency > 0 && drawnSupport / adjacency < CONTESTED_BELOW) {
                        contested++;
                    }
                }

                JSONObject jEdge = new JSONObject();
                jEdge.put("a", names.get(i));
                jEdge.put("b", names.get(j));
                jEdge.put("open", openPairs.contains(pairKey(i, j)));
                if (drawn != null) {
                    jEdge.put("drawn", drawn);
                }
                jEdge.put("adjacency", adjacency);
                jEdge.put("aToB", aToB);
                jEdge.put("bToA", bToA);
                jEdge.put("inNetwork", inNetwork);
                jEdges.put(jEdge);
            }
        }
        jFile.put("edges", jEdges);
        jFile.put("links", links);
        jFile.put("contested", contested);
        jFile.put("contestedBelow", CONTESTED_BELOW);
        jFile.put("minReported", MIN_REPORTED_ADJACENCY);
        // Until a table is written in this session this stays null, and getProgressDetail reads
        // the count back from the stored file.
        contestedLinkCount = contested;
    }

    /** The direction the returned network drew a link for the pair, as a table value; null if it drew none. */
    private static String drawnDirection(CausalGraph found, int i, int j) {
        // aToB runs from the variable at i to the one at j, matching the row's a and b fields.
        if (found == null || !found.isAdjacent(i, j)) return null;
        if (contains(found.getParents(j), i)) return "aToB";
        if (contains(found.getParents(i), j)) return "bToA";
        return null;
    }

    /**
     * Order-free key for a vertex pair, for matching a row of the confidence table to a question.
     */
    private static long pairKey(int i, int j) {
        // Order-free: pairKey(3, 1) and pairKey(1, 3) both give (1 << 32) | 3 = 4294967299. This
        // holds only for non-negative indices, because a negative high would sign-extend over low
        // when widened to long.
        int low = Math.min(i, j);
        int high = Math.max(i, j);
        return ((long) low << 32) | high;
    }

    /** Writes a margin rounded to three places, with non-finite values as text JSON can hold. */
    private static void putMargin(JSONObject json, double margin) {
        // JSON has no NaN or infinite numbers, so they are written as text. Worked example:
        // 1.23456 is written as 1.235.
        if (Double.isNaN(margin)) {
            json.put("margin", "NaN");
        } else if (Double.isInfinite(margin)) {
            json.put("margin", margin > 0 ? "Infinity" : "-Infinity");
        } else {
            json.put("margin", Math.round(margin * 1000.0) / 1000.0);
        }
    }

    /** The pairs the graph left open, as pair keys; empty when there is no graph. */
    private Set<Long> openPairs(CausalGraph graph, Knowledge knowledge) {
        Set<Long> open = new LinkedHashSet<>();
        if (graph == null) {
            return open;
        }
        // A failure here costs the table only its "open" column, so it is logged rather than raised
        try {
            for (KnowledgeElicitation.Question question : new KnowledgeElicitation(graph, null, knowledge).questions()) {
                // Keyed order-free, so a question asked either way marks the same row.
                open.add(pairKey(question.getFrom(), question.getTo()));
            }
        } catch (RuntimeException ex) {
            BLogger.logConditional("Discovery '" + getLabel() + "': open orientations could not be read, so"
                    + " the confidence table cannot say which rows are answerable: " + ex);
        }
        return open;
    }

    /**
     * The optimum with its edges turned, where possible, to the directions the returned graph drew.
     *
     * <p>Only covered edges are reversed, and only when knowledge allows the reversal and the
     * flipped graph still scores at least {@code floor}, so the result stays an optimum while
     * differences of orientation alone are not reported against the search.</p>
     */
    static CausalGraph alignedOptimum(CausalGraph optimum, CausalGraph found, Score score, Knowledge knowledge,
                                      double floor) {
        // Works on a copy, so the optimum passed in keeps its edges. Each pass flips at most one
        // edge and then starts over, because the edge list and parent sets are stale once an edge
        // turns. A flip makes the edge agree with the direction the found graph drew, and an
        // agreeing edge never qualifies again. So the loop ends after at most as many flips as
        // there are edges.
        CausalGraph aligned = new CausalGraph(optimum);
        boolean moved = true;
        while (moved) {
            moved = false;
            for (int[] edge : aligned.edgeList()) {
                // x is the tail of the edge as the aligned graph holds it. When edge[0] to edge[1]
                // is not recorded as directed, edge[1] is taken as the tail.
                int x = aligned.isDirected(edge[0], edge[1]) ? edge[0] : edge[1];
                int y = (x == edge[0]) ? edge[1] : edge[0];
                // Only an edge the found graph draws the opposite way, y to x, is worth turning.
                if (!found.isDirected(y, x)) continue;
                // A required x to y, or a forbidden y to x, keeps the edge as the optimum drew it.
                if (knowledge.isRequired(x, y) || !knowledge.isAllowed(y, x)) continue;
                // The edge x -> y is covered when y's parents are x's parents plus x
                int[] px = aligned.getParents(x);
                int[] py = aligned.getParents(y);
                // Worked example: x = 5 with parents {2} gives {2, 5}, and the edge is covered
                // only when y's parents are exactly {2, 5}. Both sides are sorted, so the order
                // parents are stored in does not matter. Reversing a covered edge keeps the graph
                // in the same Markov equivalence class.
                int[] covered = Arrays.copyOf(px, px.length + 1);
                covered[px.length] = x;
                Arrays.sort(covered);
                int[] sortedPy = py.clone();
                Arrays.sort(sortedPy);
                if (!Arrays.equals(covered, sortedPy)) continue;
                CausalGraph flipped = new CausalGraph(aligned);
                flipped.removeEdge(x, y);
                flipped.addDirected(y, x);
                // The score is checked rather than assumed unchanged. The floor is the optimum
                // less the optimality tolerance, so a kept flip still counts as optimal.
                if (score.score(flipped) >= floor) {
                    aligned = flipped;
                    moved = true;
                    break;
                }
            }
        }
        return aligned;
    }

    /**
     * Compares the score of the network the search returned with the highest score there is under
     * the same score and constraints, and writes the gap and the differences.
     */
    private void writeOptimality(Knowledge knowledge, Score score, int maxParents,
                                 StructureDiscovery.Result result, Path outputDirPath) {
        try {
            long started = System.currentTimeMillis();
            ExactStructureSearch.Result best = new ExactStructureSearch(score, knowledge)
                    .withMaxParents(maxParents).run();
            long ms = System.currentTimeMillis() - started;
            CausalGraph found = result.getDag();
            double achieved = score.score(found);
            double optimum = best.getBestScore();
            double gap = optimum - achieved;
            // Relative to the size of the optimum, so rounding alone does not read as a gap
            double tolerance = OPTIMALITY_TOLERANCE * Math.max(1.0, Math.abs(optimum));
            // Worked example: an optimum of -12000 gives a tolerance of 0.012, so a search scoring
            // -12000.005 (gap 0.005) counts as optimal. Below an |optimum| of 1 the tolerance is a
            // flat 1e-6.
            boolean optimal = gap <= tolerance;

            reachedOptimum = optimal;

            JSONObject jFile = new JSONObject();
            jFile.put("label", getLabel());
            jFile.put("algorithm", algorithm);
            jFile.put("searchScore", achieved);
            jFile.put("optimumScore", optimum);
            // A negative gap is written as 0. A search scoring above the optimum is reported in
            // the warning field instead.
            jFile.put("gap", Math.max(0.0, gap));
            jFile.put("optimal", optimal);
            jFile.put("variables", score.getVariableCount());
            if (maxParents > 0) {
                jFile.put("maxParents", maxParents);
            }
            jFile.put("elapsedMs", ms);

            // The differences are read against the aligned optimum. An edge that could be turned
            // to match without losing score is therefore not listed as reversed.
            CausalGraph optimumGraph = alignedOptimum(best.getBestGraph(), found, score, knowledge,
                    optimum - tolerance);
            // missing holds arrows of the optimum whose pair the found graph leaves unlinked, and
            // extra the other way round. All three lists are empty when the search was optimal.
            jFile.put("missing", new JSONArray(optimal ? new ArrayList<>() : differences(optimumGraph, found, true)));
            jFile.put("extra", new JSONArray(optimal ? new ArrayList<>() : differences(found, optimumGraph, true)));
            jFile.put("reversed", new JSONArray(optimal ? new ArrayList<>() : reversals(optimumGraph, found)));

            // A search score above the optimum means one of the two figures is wrong
            if (gap < -tolerance) {
                String warning = "The search reached " + achieved + ", above the claimed maximum " + optimum
                        + ". One of the two is wrong and neither can be told which by looking at it. "
                        + "Please report this.";
                jFile.put("warning", warning);
                BLogger.logConditional("Discovery '" + getLabel() + "': " + warning);
            } else if (optimal) {
                BLogger.logConditional("Discovery '" + getLabel()
                        + "': this is the highest-scoring network there is under the score and"
                        + " constraints in force. No other network scores higher.");
            } else {
                BLogger.logConditional("Discovery '" + getLabel()
                        + "': the search finished " + String.format(Locale.ROOT, "%.4f", gap)
                        + " below the highest-scoring network there is. Run it again with a different"
                        + " search, or read the differences in " + getLabel() + OPTIMALITY_FILE_SUFFIX + ".");
            }

            files.write(outputDirPath.resolve(getLabel() + OPTIMALITY_FILE_SUFFIX),
                    jFile.toString(2).getBytes(StandardCharsets.UTF_8));
        } catch (Exception ex) {
            // A completed run must not be lost to a check on it
            BLogger.logConditional("Discovery '" + getLabel() + "': optimality could not be established: " + ex);
        }
    }

    /** The arrows in one graph whose pair is not adjacent in the other, as named pairs. */
    private static List<String> differences(CausalGraph from, CausalGraph to, boolean directed) {
        List<String> lines = new ArrayList<>();
        // A missing graph, or graphs of different sizes, give an empty list rather than an error.
        if (from == null || to == null || from.size() != to.size()) {
            return lines;
        }
        List<String> names = from.getVariableNames();
        for (int child = 0; child < from.size(); child++) {
            for (int parent : from.getParents(child)) {
                if (!to.isAdjacent(parent, child)) {
                    lines.add(names.get(parent) + (directed ? " -> " : " - ") + names.get(child));
                }
            }
        }
        return lines;
    }

    /** Directed edges of {@code from} that {@code to} draws the other way. */
    private static List<String> reversals(CausalGraph from, CausalGraph to) {
        List<String> lines = new ArrayList<>();
        if (from == null || to == null || from.size() != to.size()) {
            return lines;
        }
        List<String> names = from.getVariableNames();
        for (int child = 0; child < from.size(); child++) {
            for (int parent : from.getParents(child)) {
                // Lists parent -> child of from, as from draws it, when to holds child -> parent.
                if (contains(to.getParents(parent), child)) {
                    lines.add(names.get(parent) + " -> " + names.get(child));
                }
            }
        }
        return lines;
    }

    private static boolean contains(int[] values, int wanted) {
        for (int value : values) {
            if (value == wanted) {
                return true;
            }
        }
        return false;
    }

    /** Writes confidence read off the sampled PAGs. */
    private void writePagSamplingConfidence(Dataset data, Knowledge knowledge,
            StructureDiscovery.Result result, Path outputDirPath) {
        PagSampling.Result sampling = result.getPagSampling();
        try {
            JSONObject jFile = new JSONObject();
            jFile.put("label", getLabel());
            jFile.put("algorithm", algorithm);
            jFile.put("method", "pagSampling");
            jFile.put("methodNote", "the share of the sampled PAGs, each from RFCI with its independence"
                    + " decisions drawn from the Bayesian test, that drew the link");
            // runs and resamples carry the same count, so readers of either bootstrap field find
            // it.
            jFile.put("runs", sampling.getSamples());
            jFile.put("resamples", sampling.getSamples());
            CausalGraph found = result.getGraph();
            CausalGraph comparable =
                    found != null && found.size() == data.getVariableCount() ? found : null;
            writeTable(jFile, data.getVariableNames(),
                    comparable, comparable != null ? result.getDag() : null,
                    openPairs(comparable, knowledge),
                    new Support() {
                        @Override public double adjacency(int i, int j) {
                            return sampling.getAdjacencyFrequency(i, j);
                        }

                        @Override public double direction(int from, int to) {
                            return sampling.getFrequency(from, to, CausalGraph.TAIL, CausalGraph.ARROW);
                        }
                    });
            files.write(outputDirPath.resolve(getLabel() + BOOTSTRAP_CONFIDENCE_FILE_SUFFIX),
                    jFile.toString(2).getBytes(StandardCharsets.UTF_8));
        } catch (Exception ex) {
            BLogger.logConditional("Discovery '" + getLabel() + "': the PAG sampling frequencies could not be"
                    + " written: " + ex);
        }
    }

    /** Whether the analyst asked for a resampling ensemble; checked before the exact calculations are attempted. */
    private static boolean resamplingChosen(JSONObject jParameters) {
        return "subsample".equalsIgnoreCase(jParameters.optString("resampling", ""))
                || jParameters.has("resampleFraction")
                || EnsembleRule.parse(jParameters.optString("ensembleRule", null)) != EnsembleRule.ORIGINAL;
    }

    /** Bootstrap resampling: how often the search finds each adjacency, and which way round. */
    private void writeEdgeStability(Dataset data, JSONObject jParameters, Knowledge knowledge,
            StructureDiscovery.Algorithm resolved, StructureDiscovery learner,
            StructureDiscovery.Result result, long searchMs, int resampleWidth, Path outputDirPath) {
        final BootstrapPolicy policy;
        try {
            policy = BootstrapPolicy.parse(jParameters.optString("bootstrap", null));
        } catch (IllegalArgumentException ex) {
            throw new StructureLearningException("Node '" + getLabel() + "' (" + getSubType() + "): " + ex.getMessage(), ex);
        }
        int variableCount = data.getVariableCount();
        int rowCount = data.getRowCount();
        // When the policy declines, no table is written and ensembleResult stays null, so the
        // model is the search's own.
        if (!BootstrapPolicy.shouldRun(policy, variableCount, rowCount, searchMs, resampleWidth)) {
            String why = BootstrapPolicy.explainSearchCost(policy, searchMs, resampleWidth);
            if (why != null) {
                BLogger.logConditional("Discovery '" + getLabel() + "': " + why);
            }
            return;
        }

        // Defaults are 50 resamples and a fixed seed, so reruns draw the same resamples.
        int resamples = jParameters.optInt("bootstrapResamples", BootstrapEnsemble.DEFAULT_RESAMPLES);
        long start = System.currentTimeMillis();
        BootstrapEnsemble runner = buildEnsemble(data, jParameters, knowledge, resolved)
                .withOriginal(result.getGraph(), searchMs)
                .withThreads(resampleWidth).withBudget(policy)
                .withResamples(resamples)
                .withSeed(jParameters.optLong("bootstrapSeed", DEFAULT_BOOTSTRAP_SEED));
        boolean subsample = "subsample".equalsIgnoreCase(jParameters.optString("resampling", ""));
        // Large data is subsampled by default when no resampling option was given
        boolean subsampledForWidth = !jParameters.has("resampling") && !jParameters.has("resampleFraction")
                && BootstrapPolicy.subsamplesByDefault(policy, variableCount, rowCount);
        if (subsampledForWidth) subsample = true;
        // Worked example: resampling set to subsample with no fraction draws half the rows without
        // replacement. With no resampling option on data too small to subsample by default,
        // full-size resamples are drawn with replacement.
        double fraction = jParameters.optDouble("resampleFraction", subsample ? BootstrapEnsemble.DEFAULT_SUBSAMPLE_FRACTION : 1.0);
        if (subsampledForWidth) {
            BLogger.logConditional("Discovery '" + getLabel() + "': "
                    + BootstrapPolicy.explainSubsampling(variableCount, rowCount, fraction));
        }
        EnsembleRule rule;
        try {
            rule = EnsembleRule.parse(jParameters.optString("ensembleRule", null));
            // The first argument is with-replacement: subsampling is without replacement, and a
            // plain bootstrap with a fraction other than 1 keeps replacement. A plain full-size
            // bootstrap leaves the runner's sampling untouched.
            if (subsample || fraction != 1.0) runner.withSampling(!subsample, fraction);
        } catch (IllegalArgumentException ex) {
            throw new StructureLearningException("Node '" + getLabel() + "' (" + getSubType() + "): " + ex.getMessage(), ex);
        }
        // The ensemble rule is not applied to a search for unmeasured causes
        if (rule != EnsembleRule.ORIGINAL && result.getLatentDowngrade() != null) {
            BLogger.logConditional("Discovery '" + getLabel() + "': the ensemble rule " + rule
                    + " is not applied to a search for unmeasured causes; the model is the search's own.");
            rule = EnsembleRule.ORIGINAL;
        }
        runner.withEnsemble(rule);

        // This runs outside the try below, so a failure of the resampling itself fails the node.
        // Only writing the table and forming the ensemble model are caught.
        BootstrapEnsemble.Result bootstrapResult = runner.run();
        long ms = System.currentTimeMillis() - start;
        // Explains a run cut short by its deadline, or one shortened to fit the budget
        String budgetNote = runner.getResamplesFinished() < runner.getResamplesPlanned()
                ? BootstrapPolicy.explainDeadline(runner.getResamplesPlanned(),
                        runner.getResamplesFinished(), BootstrapPolicy.deadlineMs(policy, BootstrapPolicy.AUTO_BUDGET_MS))
                : BootstrapPolicy.explainBudget(policy, runner.getPlannedRunMs(), resamples,
                        runner.getResamplesRun(), BootstrapPolicy.AUTO_BUDGET_MS, resampleWidth,
                        runner.getPlannedRunMs() > runner.getSingleRunMs());
        if (budgetNote != null) {
            BLogger.logConditional("Discovery '" + getLabel() + "': " + budgetNote);
        }
        // With no resample run there is nothing to tabulate, and ensembleResult stays null.
        if (runner.getResamplesRun() <= 0) {
            return;
        }
        try {

            JSONObject jFile = new JSONObject();
            jFile.put("label", getLabel());
            jFile.put("algorithm", algorithm);
            jFile.put("method", "bootstrap");
            jFile.put("methodNote", BOOTSTRAP_CONFIDENCE_NOTE);
            jFile.put("runs", bootstrapResult.getRuns());
            jFile.put("resamples", runner.getResamplesRun());
            jFile.put("resamplesRequested", resamples);
            jFile.put("singleRunMs", runner.getSingleRunMs());
            jFile.put("elapsedMs", ms);
            jFile.put("withReplacement", !subsample);
            jFile.put("resampleFraction", fraction);
            jFile.put("ensembleRule", rule.name());
            CausalGraph found = result.getGraph();
            CausalGraph comparable = found != null && found.size() == variableCount ? found : null;
            writeTable(jFile, data.getVariableNames(),
                    comparable, comparable != null ? result.getDag() : null,
                    openPairs(comparable, knowledge),
                    new Support() {
                        @Override public double adjacency(int i, int j) {
                            return bootstrapResult.getEdgeSupport(i, j);
                        }

                        @Override public double direction(int from, int to) {
                            return bootstrapResult.getDirectionSupport(from, to);
                        }
                    });
            files.write(outputDirPath.resolve(getLabel() + BOOTSTRAP_CONFIDENCE_FILE_SUFFIX),
                    jFile.toString(2).getBytes(StandardCharsets.UTF_8));

            // The ensemble's graph becomes the model only when a rule other than original was chosen
            if (rule != EnsembleRule.ORIGINAL && runner.getResamplesRun() > 0) {
                // The ensemble graph is closed under the Meek rules and revised into a class by
                // this learner. It then replaces the search's result in execute's call to
                // writeOutputs.
                ensembleResult = learner.reviseClass(GraphTransforms.meekClosure(bootstrapResult.getGraph()));
                BLogger.logConditional("Discovery '" + getLabel() + "': the model is the "
                        + rule.name().toLowerCase(Locale.ROOT) + " graph of "
                        + bootstrapResult.getRuns() + " runs.");
            }
        } catch (Exception ex) {
            // A table that could not be written must not turn a completed discovery into a failure.
            BLogger.logConditional("Discovery '" + getLabel() + "': edge stability could not be written: " + ex);
        }
    }

    /** How many resamples may run at once: the node's concurrency, within what the process can afford. */
    private static int resampleWidth(GraphExecutionContext ctx) {
        // The allocation's permits, when one is in effect, are the width that can actually be spent
        ParallelismAllocation allocation = Concurrency.currentAllocation();
        int affordable = allocation != null ? allocation.permits() : Concurrency.getProcessBudget();
        // Worked example: node concurrency 8 with 3 permits gives 3. A zero budget or concurrency
        // still gives 1.
        return Math.max(1, Math.min(ctx.getNodeConcurrency(), affordable));
    }

    /** Builds the ensemble that runs each resample with the same settings as the original search. */
    private BootstrapEnsemble buildEnsemble(Dataset data, JSONObject jParameters,
            Knowledge knowledge, StructureDiscovery.Algorithm resolved) {
        // Each resample is learned by a freshly configured learner with the same options. Under
        // per-dataset scoring the ensemble supplies the resample and its split together.
        if (datasetSplit != null) {
            return new BootstrapEnsemble(data, datasetSplit,
                    (resample, split) -> priced(
                            configureLearner(resample, split, jParameters, knowledge, resolved).learn()));
        }
        return (data instanceof MixedDataset)
                ? new BootstrapEnsemble((MixedDataset) data,
                resample -> priced(configureLearner(resample, null, jParameters, knowledge, resolved).learn()))
                : new BootstrapEnsemble((DiscreteDataset) data,
                resample -> priced(configureLearner(resample, null, jParameters, knowledge, resolved).learn()));
    }

    /** Reports a resample's counted search time to the ensemble and returns its graph. */
    private static CausalGraph priced(StructureDiscovery.Result result) {
        BootstrapEnsemble.reportCountedMs(result.getCountedSearchMs());
        return result.getGraph();
    }

    /**
     * Writes the orientations the search left open, with the questions that would settle them, the
     * graph itself for a later revision, and what was left out of the search.
     */
    private void writeOpenQuestions(StructureDiscovery.Result result, Knowledge knowledge, Path outputDirPath) {
        try {
            // A latent-variable search leaves endpoint marks, not edges
            boolean latentSearch = result.getLatentDowngrade() != null;
            JSONObject jFile = new JSONObject();
            jFile.put("label", getLabel());
            jFile.put("algorithm", algorithm);
            jFile.put("undeterminedCount", result.getUndeterminedEdgeCount());
            jFile.put("unit", latentSearch ? "endpointMarks" : "edges");
            CausalGraph graph = result.getGraph();
            // The graph itself is written so that orientations can be revised after the run
            jFile.put("graph", CausalGraphJson.toJson(graph));
            // Score margins by pair, so each question can be joined to the lean of the score
            Map<Long, StructureDiscovery.OrientationMargin> marginByPair = new HashMap<>();
            List<StructureDiscovery.OrientationMargin> margins = result.getOrientationMargins();
            if (margins != null) {
                JSONArray jScored = new JSONArray();
                for (StructureDiscovery.OrientationMargin margin : margins) {
                    int from = graph.indexOf(margin.getFrom());
                    int to = graph.indexOf(margin.getTo());
                    // Keyed order-free, so a margin recorded for b to a still joins a question
                    // asked as a to b.
                    marginByPair.put(pairKey(from, to), margin);
                    JSONObject jScore = new JSONObject();
                    jScore.put("from", margin.getFrom());
                    jScore.put("to", margin.getTo());
                    putMargin(jScore, margin.getMargin());
                    // open is true whenever the graph does not direct from -> to, including when
                    // it directs the pair the other way.
                    jScore.put("open", !graph.isDirected(from, to));
                    jScored.put(jScore);
                }
                jFile.put("scoredOrientations", jScored);
                // decidedAbove is always written as 3.0 beside the margins.
                jFile.put("decidedAbove", StructureDiscovery.OPEN_ORIENTATION_MARGIN);
            }
            JSONArray jQuestions = new JSONArray();
            for (KnowledgeElicitation.Question question : new KnowledgeElicitation(graph, null, knowledge).questions()) {
                JSONObject jQuestion = new JSONObject();
                jQuestion.put("from", graph.getName(question.getFrom()));
                jQuestion.put("to", graph.getName(question.getTo()));
                jQuestion.put("question", question.asQuestion());
                jQuestion.put("consequence", question.consequence());
                StructureDiscovery.OrientationMargin lean = marginByPair.get(pairKey(question.getFrom(),
                        question.getTo()));
                if (lean != null) {
                    JSONObject jLean = new JSONObject();
                    jLean.put("from", lean.getFrom());
                    jLean.put("to", lean.getTo());
                    putMargin(jLean, lean.getMargin());
                    jQuestion.put("scorePrefers", jLean);
                }
                jQuestion.put("guaranteedLeverage", question.getGuaranteedLeverage());
                jQuestion.put("bestCaseLeverage", question.getLeverage());
                jQuestion.put("forwardOrients", orientsJson(graph, question.getForwardOrients()));
                jQuestion.put("backwardOrients", orientsJson(graph, question.getBackwardOrients()));
                jQuestion.put("forwardMarks", marksJson(graph, question.getForwardMarks()));
                jQuestion.put("backwardMarks", marksJson(graph, question.getBackwardMarks()));
                jQuestion.put("confoundedMarks", marksJson(graph, question.getConfoundedMarks()));
                jQuestions.put(jQuestion);
            }
            jFile.put("openQuestions", jQuestions);
            JSONArray jConstants = new JSONArray();
            if (constantVariables != null) {
                for (Map.Entry<String, String> constant : constantVariables.entrySet()) {
                    JSONObject jConstant = new JSONObject();
                    jConstant.put("name", constant.getKey());
                    jConstant.put("value", constant.getValue());
                    jConstants.put(jConstant);
                }
            }
            jFile.put("constantVariables", jConstants);
            jFile.put("droppedConstraints", new JSONArray(droppedConstraints));
            JSONArray jStitched = new JSONArray();
            for (String[] link : result.getStitchedLinks()) {
                jStitched.put(new JSONObject().put("from", link[0]).put("to", link[1]));
            }
            jFile.put("statedLinks", jStitched);
            JSONArray jRepaired = new JSONArray();
            if (latentSearch) {
                CausalGraph mag = result.getLatentDowngrade().getMag();
                for (int[] pair : result.getLatentDowngrade().getReorientedForAncestrality()) {
                    JSONObject jPair = new JSONObject();
                    jPair.put("from", mag.getName(pair[0]));
                    jPair.put("to", mag.getName(pair[1]));
                    jRepaired.put(jPair);
                }
            }
            jFile.put("reorientedForAncestrality", jRepaired);
            JSONArray jByOrdering = new JSONArray();
            if (latentSearch) {
                CausalGraph mag = result.getLatentDowngrade().getMag();
                for (int[] pair : result.getLatentDowngrade().getOrientedByOrdering()) {
                    JSONObject jPair = new JSONObject();
                    jPair.put("from", mag.getName(pair[0]));
                    jPair.put("to", mag.getName(pair[1]));
                    jByOrdering.put(jPair);
                }
            }
            jFile.put("orientedByOrdering", jByOrdering);
            // Written with a one-space indent, unlike the two-space indent of the other files.
            files.write(openQuestionsPath(outputDirPath, getLabel()),
                    jFile.toString(1).getBytes(StandardCharsets.UTF_8));
        } catch (Exception ex) {
            // A failure to write the question list must not turn a successful discovery into a failed one.
            BLogger.logConditional("Could not write open questions for '" + getLabel() + "': " + ex.getMessage());
        }
    }

    /** Time-series discovery: {@link TimeSeriesDiscoveryNode} owns the pipeline and its parameters. */
    private void runTimeSeries(GraphExecutionContext ctx, Path dataPath, JSONObject jParameters,
            Path outputDirPath) throws IOException {
        TimeSeriesDiscoveryNode.run(this, ctx, dataPath, algorithm, jParameters, variableRoles);
    }

    @Override
    public boolean writesDynamicNetwork() {
        // A node built directly has no options, so it is not dynamic.
        return jOptions != null && parameters().optBoolean("timeSeries", false);
    }

    private JSONObject parameters() {
        // Options without a parameters block are read flat from the options themselves.
        // parseOptions must have set jOptions first.
        JSONObject jParameters = jOptions.optJSONObject("parameters");
        return jParameters == null ? jOptions : jParameters;
    }

    private Dataset loadData(GraphExecutionContext ctx, Path dataPath, JSONObject jParameters)
            throws IOException {
        // Loaded once; the reads below select columns of this table rather than reparsing the file
        CsvTable table = ctx.files().table(dataPath);

        List<String> datasetLabels = new ArrayList<>();
        // Must run before readTable, which reads datasetMode and datasetColumn.
        table = readDatasets(table, jParameters, datasetLabels);

        calculated = jParameters.optBoolean("leaveOutCalculated", false)
                ? calculatedColumns(ctx, table) : new LinkedHashMap<>();
        // The calculated columns are read as data so that they can be linked to their inputs later
        calculatedData = calculated.isEmpty() ? null
                : readTable(columns(table, calculated.keySet(), true), dataPath, jParameters, false);

        Dataset out = readTable(
                calculated.isEmpty() ? table : columns(table, calculated.keySet(), false),
                dataPath, jParameters, true);
        if (!calculated.isEmpty()) {
            BLogger.logConditional("Discovery '" + getLabel() + "': " + String.join(", ", calculated.keySet())
                    + " are calculated from other columns and are left out of the search");
        }

        // Checked on the searched columns only; held-out calculated columns are not checked.
        refuseStatePerRow(out);

        // Reset on every load, so a run without per-dataset scoring does not keep an earlier
        // split.
        datasetSplit = null;
        if (datasetMode == DatasetMode.PER_DATASET) {
            datasetSplit = DatasetSplit.fromLabels(datasetLabels);
            // The labels come from the non-blank rows readDatasets kept. A different row count
            // from the reader would leave the ranges out of line with the rows, so it is refused.
            if (datasetSplit.getRowCount() != out.getRowCount()) {
                throw new StructureLearningException("Node '" + getLabel() + "': " + datasetSplit.getRowCount()
                        + " rows carry a dataset but " + out.getRowCount() + " were read");
            }
            BLogger.logConditional("Discovery '" + getLabel() + "': each family is scored on every dataset"
                    + " separately and the scores added (" + datasetSplit + ")");
            List<String> nowhere = datasetSplit.measuredInNoDataset(out);
            if (!nowhere.isEmpty()) {
                BLogger.logConditional("Discovery '" + getLabel() + "': " + String.join(", ", nowhere)
                        + (nowhere.size() == 1 ? " varies" : " vary") + " only between datasets, never within one,"
                        + " so scoring each dataset separately cannot link " + (nowhere.size() == 1 ? "it" : "them")
                        + ". Read the datasets as a variable to see how " + (nowhere.size() == 1 ? "it relates" : "they relate")
                        + " to the rest.");
            }
        } else if (datasetMode == DatasetMode.VARIABLE) {
            BLogger.logConditional("Discovery '" + getLabel() + "': '" + datasetColumn + "' is read as a variable"
                    + " that nothing causes; a link from it means that variable differs between datasets");
        }

        // Columns carrying one value throughout are left out of the search
        constantVariables = out.getConstantVariables();
        // Reset here; writeOutputs sets the real count once links are stitched.
        stitchedLinkCount = 0;
        if (!constantVariables.isEmpty()) {
            BLogger.logConditional("Discovery '" + getLabel() + "': "
                    + String.join(", ", constantVariables.keySet())
                    + " never vary in this data and are left out of the search");
        }
        return out;
    }

    /**
     * Refuses a categorical column with a distinct value per row, such as an identifier, which the
     * search cannot learn from.
     */
    private static void refuseStatePerRow(Dataset data) {
        for (int v = 0; v < data.getVariableCount(); v++) {
            // Only categorical columns are checked; a numeric column with a value per row is still
            // read.
            if (data.isDiscrete(v) && RowIdentity.isStatePerRow(data.getStateCount(v), data.getRowCount())) {
                throw new StructureLearningException("Column \"" + data.getVariableName(v) + "\" has "
                        + data.getStateCount(v) + " distinct values in " + data.getRowCount() + " rows, read as"
                        + " categories: a state per row, which the search cannot learn from or finish with."
                        + " Drop it before discovery, or read it as a number if it is one.");
            }
        }
    }

    /** A text option from the parameters, falling back to the top-level options. */
    private String optionText(JSONObject jParameters, String key) {
        String value = jParameters.optString(key, "").trim();
        // The top-level option is used only when the parameters leave the key blank; with no
        // options at all, only the parameters are read.
        return value.isEmpty() && jOptions != null ? jOptions.optString(key, "").trim() : value;
    }

    /**
     * Reads which rows belong to which dataset. The column itself is kept only when datasets are
     * read as a variable; blank rows are dropped, and the labels are collected for per-dataset
     * scoring.
     */
    private CsvTable readDatasets(CsvTable table, JSONObject jParameters, List<String> labels) {
        String column = optionText(jParameters, "datasetColumn");
        datasetColumn = column.isEmpty() ? null : column;
        // Both fields are set on every load, so a load without a dataset column clears an earlier
        // mode.
        datasetMode = datasetColumn == null ? null : DatasetMode.parse(optionText(jParameters, "datasets"));
        if (datasetColumn == null) {
            return table;
        }
        List<String> headers = table.headers();
        int at = -1;
        for (int c = 0; c < headers.size(); c++) {
            // A byte-order mark can reach the first header and would hide the column behind it
            if (headers.get(c).replace("\ufeff", "").trim().equals(datasetColumn)) {
                at = c;
            }
        }
        if (at < 0) {
            throw new StructureLearningException("The dataset column '" + datasetColumn + "' is not in the data. "
                    + "Its columns are " + String.join(", ", headers) + ".");
        }

        // A row blank in every column but the dataset column carries nothing and is skipped
        List<String[]> rows = new ArrayList<>();
        List<String> rowLabels = new ArrayList<>();
        Set<String> distinct = new LinkedHashSet<>();
        for (int r = 0; r < table.rowCount(); r++) {
            List<String> row = table.row(r);
            String[] cells = new String[headers.size()];
            boolean blank = true;
            for (int c = 0; c < cells.length; c++) {
                // A row narrower than the header reads as blank cells
                cells[c] = c < row.size() && row.get(c) != null ? row.get(c) : "";
                if (c != at && !cells[c].trim().isEmpty()) {
                    blank = false;
                }
            }
            if (blank) {
                continue;
            }
            String label = cells[at].trim();
            if (label.isEmpty()) {
                // r + 1 counts from the first data row and includes skipped blank rows, so it
                // matches the row's place in the table.
                throw new StructureLearningException("Every row needs its dataset: '" + datasetColumn
                        + "' is empty on data row " + (r + 1) + ". Fill it or remove the row first.");
            }
            rows.add(cells);
            rowLabels.add(label);
            distinct.add(label);
        }
        // Fewer than two datasets is refused, including a table with no non-blank rows.
        if (distinct.size() < 2) {
            throw new StructureLearningException("The dataset column '" + datasetColumn + "' holds "
                    + (distinct.isEmpty() ? "no value" : "one value, '" + distinct.iterator().next() + "',")
                    + " so the data is one dataset. Remove the dataset column setting, or merge more datasets.");
        }
        // Datasets are numbered in order of first appearance, which is how lacks is indexed.
        List<String> names = new ArrayList<>(distinct);

        // Which datasets lack each column entirely, and the first value each column has anywhere
        boolean[][] lacks = new boolean[names.size()][headers.size()];
        for (boolean[] dataset : lacks) {
            Arrays.fill(dataset, true);
        }
        String[] firstValue = new String[headers.size()];
        // A dataset lacks a column only when every one of its rows is blank there; one value
        // anywhere in the dataset clears it.
        for (int r = 0; r < rows.size(); r++) {
            int g = names.indexOf(rowLabels.get(r));
            for (int c = 0; c < headers.size(); c++) {
                if (!rows.get(r)[c].trim().isEmpty()) {
                    lacks[g][c] = false;
                    if (firstValue[c] == null) {
                        firstValue[c] = rows.get(r)[c];
                    }
                }
            }
        }
        // Only per-dataset scoring can read a column that some dataset lacks
        if (datasetMode != DatasetMode.PER_DATASET) {
            for (int c = 0; c < headers.size(); c++) {
                for (int g = 0; g < names.size(); g++) {
                    // A column blank in every dataset has no first value, so it is neither refused
                    // nor filled.
                    if (c != at && lacks[g][c] && firstValue[c] != null) {
                        throw new StructureLearningException("Column '" + headers.get(c)
                                + "' has no values in dataset '" + names.get(g) + "'. Score each dataset separately"
                                + " (datasets: perDataset), which reads every dataset on the columns it has,"
                                + " or keep only the columns every dataset has.");
                    }
                }
            }
        }

        List<String> keptHeaders = new ArrayList<>();
        for (int c = 0; c < headers.size(); c++) {
            // The dataset column survives as a column only when read as a variable.
            if (c != at || datasetMode == DatasetMode.VARIABLE) {
                keptHeaders.add(headers.get(c));
            }
        }
        List<List<String>> kept = new ArrayList<>(rows.size());
        for (int r = 0; r < rows.size(); r++) {
            int g = names.indexOf(rowLabels.get(r));
            List<String> out = new ArrayList<>(keptHeaders.size());
            for (int c = 0; c < headers.size(); c++) {
                if (c != at || datasetMode == DatasetMode.VARIABLE) {
                    String cell = rows.get(r)[c];
                    // Worked example: with datasets A and B, a column blank in every B row whose
                    // first value in A is 3 is read as 3 on every B row. It is then constant
                    // within B.
                    if (datasetMode == DatasetMode.PER_DATASET && lacks[g][c] && firstValue[c] != null) {
                        // A dataset lacking the column is filled with one of its real values
                        cell = firstValue[c];
                    }
                    out.add(cell);
                }
            }
            kept.add(out);
        }
        // Labels are returned only for per-dataset scoring, and they line up one to one with the
        // rows returned.
        if (datasetMode == DatasetMode.PER_DATASET) {
            labels.addAll(rowLabels);
        }
        return CsvTable.of(keptHeaders, kept);
    }

    /**
     * When datasets are read as a variable, forbids every arrow into the dataset column, and
     * refuses knowledge that requires one or declares the column confounded.
     */
    private JSONObject withNothingCausingTheDataset(JSONObject jKnowledge, JSONObject jOriginal, List<String> variables) {
        // Also returns the knowledge unchanged when the dataset column is not among the searched
        // variables.
        if (datasetMode != DatasetMode.VARIABLE || !variables.contains(datasetColumn)) {
            return jKnowledge;
        }
        List<String> notes = new ArrayList<>();
        // Contradictions are checked on the knowledge as written, before any constraint was
        // dropped for naming a left-out column.
        if (jOriginal != null) {
            JSONArray jDirected = jOriginal.optJSONArray("connectionsDirected");
            for (int i = 0; jDirected != null && i < jDirected.length(); i++) {
                JSONArray jPair = jDirected.optJSONArray(i);
                if (jPair == null || jPair.length() < 2) continue;
                if (datasetColumn.equals(jPair.optString(1))) {
                    notes.add("edge " + jPair.optString(0) + " -> " + datasetColumn
                            + " is required, but nothing may cause the dataset column when datasets are read as a variable");
                }
            }
            JSONArray jConfounded = jOriginal.optJSONArray("connectionsConfounded");
            for (int i = 0; jConfounded != null && i < jConfounded.length(); i++) {
                JSONArray jPair = jConfounded.optJSONArray(i);
                if (jPair == null || jPair.length() < 2) continue;
                if (datasetColumn.equals(jPair.optString(0)) || datasetColumn.equals(jPair.optString(1))) {
                    String other = datasetColumn.equals(jPair.optString(0)) ? jPair.optString(1) : jPair.optString(0);
                    notes.add(other + " and " + datasetColumn + " are declared confounded, but nothing may cause"
                            + " the dataset column when datasets are read as a variable");
                }
            }
        }
        if (!notes.isEmpty()) {
            throw new StructureLearningException("Contradictory knowledge: " + String.join("; ", notes));
        }
        // Copied through its text, so the knowledge passed in is left unchanged when the forbidden
        // arrows are added.
        JSONObject out = jKnowledge == null ? new JSONObject() : new JSONObject(jKnowledge.toString());
        JSONArray jForbidden = out.optJSONArray("connectionsForbiddenDirected");
        if (jForbidden == null) {
            jForbidden = new JSONArray();
            out.put("connectionsForbiddenDirected", jForbidden);
        }
        for (String variable : variables) {
            if (!variable.equals(datasetColumn)) {
                // Worked example: with variables A and B and the dataset column D, A -> D and B ->
                // D are forbidden, while arrows out of D stay free.
                jForbidden.put(new JSONArray().put(variable).put(datasetColumn));
            }
        }
        return out;
    }

    /** Reads one table as discrete or mixed data; the reading is logged only when {@code log} is set. */
    private Dataset readTable(CsvTable table, Path dataPath, JSONObject jParameters, boolean log) {
        // Without continuous, every column is read as categories, and neither categorical nor
        // maxDiscreteStates is read.
        if (!jParameters.optBoolean("continuous", false)) {
            return DiscreteDataset.fromTable(table, dataPath.toString(), true);
        }
        Set<String> categorical = forcedDiscrete(jParameters);
        if (datasetMode == DatasetMode.VARIABLE) {
            // The dataset column labels datasets, so it is always read as categories
            categorical = categorical == null ? new LinkedHashSet<>() : categorical;
            categorical.add(datasetColumn);
        }
        MixedDataset data = MixedDataset.fromTable(table,
                dataPath.getFileName().toString(), categorical, jParameters.optInt("maxDiscreteStates", ColumnInfo.MAX_DISCRETE_STATES), true);
        if (log) {
            BLogger.logConditional("Discovery '" + getLabel() + "' reading data as mixed: " + String.join("; ", data.describeTypes()));
        }
        return data;
    }

    /** The columns that are ({@code in}) or are not among the names, in file order. */
    private static CsvTable columns(CsvTable table, Set<String> names, boolean in) {
        List<Integer> keep = new ArrayList<>();
        for (int i = 0; i < table.columnCount(); i++) {
            if (names.contains(table.header(i)) == in) {
                keep.add(i);
            }
        }
        return table.selectColumns(keep.stream().mapToInt(Integer::intValue).toArray());
    }

    /** The columns the data source declares as calculated, with their inputs. */
    private Map<String, List<String>> calculatedColumns(GraphExecutionContext ctx, CsvTable table)
            throws IOException {
        DataSourceNode declarer = Declarations.declarerOf(ctx, dataSource);
        // With no declaring data source, no column is held out.
        Map<String, List<String>> out = declarer == null ? new LinkedHashMap<>()
                : Declarations.calculatedFrom(declarer.declaredRelations(ctx), table.headers());
        if (out.isEmpty()) {
            BLogger.logConditional("Discovery '" + getLabel() + "': the data declares no calculated column,"
                    + " so every column is searched");
        }
        return out;
    }

    private Knowledge parseKnowledge(Dataset data) {
        JSONObject jOriginal = jOptions.optJSONObject("knowledge");
        // Constants come from both the searched data and the calculated data. Calculated columns
        // are left out whether they vary or not.
        Set<String> constants = data.getConstantVariables().keySet();
        Set<String> outside = new LinkedHashSet<>(constants);
        outside.addAll(calculated.keySet());
        if (calculatedData != null) {
            outside.addAll(calculatedData.getConstantVariables().keySet());
        }
        // Rebuilt on every parse, so a revision does not add to the previous run's lists.
        droppedConstraints = new ArrayList<>();
        constantLinks = new ArrayList<>();
        calculatedLinks = new ArrayList<>();
        JSONArray overridden = jOptions.optJSONArray("declarationOverrides");
        if (overridden != null && overridden.length() > 0) {
            List<String> lines = new ArrayList<>();
            for (int i = 0; i < overridden.length(); i++) {
                lines.add(overridden.getString(i));
            }
            droppedConstraints.addAll(lines);
            BLogger.logConditional("Discovery '" + getLabel() + "': " + lines.size()
                    + " required link(s) give way to the calculations the data declares: " + String.join("; ", lines));
        }

        if (!outside.isEmpty() && jOriginal != null) {
            // Checked against every column, including those left out of the search
            List<String> every = new ArrayList<>(data.getVariableNames());
            every.addAll(outside);
            KnowledgeJson.parse(jOriginal, every);
            // constantLinks stays empty when no knowledge was given or nothing is left out.
            constantLinks = KnowledgeJson.linksNaming(jOriginal, constants);
        }
        for (Map.Entry<String, List<String>> c : calculated.entrySet()) {
            for (String input : c.getValue()) {
                calculatedLinks.add(new String[]{input, c.getKey()});
            }
        }
        // Directed links the knowledge states for a calculated column are restored after discovery too
        for (String[] link : KnowledgeJson.linksNaming(jOriginal, calculated.keySet())) {
            // link[2] names the knowledge section the link came from, and only directed links are
            // kept. They follow the declared input links.
            if (link[2].equals("connectionsDirected")) {
                calculatedLinks.add(link);
            }
        }
        List<String> taken = new ArrayList<>();
        JSONObject jKnowledge = KnowledgeJson.withoutVariables(jOriginal, outside, taken);
        List<String> leftOut = new ArrayList<>();
        for (String line : taken) {
            // Confounded pairs and initial guesses on a left-out column cannot be honoured
            if (line.startsWith("connectionsConfounded") || line.startsWith("connectionsInitialGuess")) {
                leftOut.add(line + " (names a column left out of the search)");
            }
        }
        // Only these two kinds are reported as dropped here.
        droppedConstraints.addAll(leftOut);
        if (!leftOut.isEmpty()) {
            BLogger.logConditional("Discovery '" + getLabel() + "': " + leftOut.size()
                    + " knowledge constraint(s) name a variable left out of the search and cannot be honoured: "
                    + String.join("; ", leftOut));
        }
        // The dataset-column arrows are added after the left-out columns are removed, and the
        // result is parsed against the searched columns only.
        return KnowledgeJson.parse(withNothingCausingTheDataset(jKnowledge, jOriginal, data.getVariableNames()), data.getVariableNames());
    }

    /** Each calculated column and its inputs, for the notice. */
    private String calculatedNotice() {
        List<String> parts = new ArrayList<>();
        for (Map.Entry<String, List<String>> c : calculated.entrySet()) {
            parts.add(c.getKey() + " to " + String.join(", ", c.getValue()));
        }
        return String.join("; ", parts);
    }

    /** The note for a run that held out columns the data never varied in. */
    private String constantNotice() {
        List<String> names = new ArrayList<>(constantVariables.keySet());
        boolean one = names.size() == 1;
        // Reads stitchedLinkCount, so it is right only after writeOutputs has set it.
        String where = stitchedLinkCount > 0
                ? " in the model with the " + stitchedLinkCount + " link(s) the knowledge states for "
                + (one ? "it" : "them")
                : " in the model unconnected";
        return String.join(", ", names) + (one ? " never varies" : " never vary")
                + " in this data; " + (one ? "it was" : "they were")
                + " left out of the search and " + (one ? "appears" : "appear") + where + ".";
    }

    /**
     * A model whose largest table exceeds this many cells is refused in writeOutputs before it is
     * saved.
     */
    private static final long MAX_PARENT_CELLS = 2_000_000;


    /**
     * The node with the largest probability table among the non-simulated nodes, as node and cell
     * count, or null when there is none.
     */
    static Object[] largestTable(Model model) {
        Object[] largest = null;
        for (Network network : model.getNetworkList()) {
            for (Node node : network.getNodeList()) {
                if (node.isSimulated()) {
                    continue;
                }
                // A node with no states counts as one cell, so the product is never zero.
                long cells = Math.max(1, node.getStates().size());
                for (Node parent : node.getParents()) {
                    if (!parent.isSimulated()) {
                        // Simulated parents add no factor. The product is capped at
                        // 9007199254740991, which is 2^53 − 1, the largest integer a double holds
                        // exactly. Worked example: 3 states with non-simulated parents of 4 and 5
                        // states gives 60 cells.
                        cells = Math.min(9007199254740991L, cells * Math.max(1, parent.getStates().size()));
                    }
                }
                // On a tie the node met first is kept. The array holds the Node and its cell count
                // as a Long.
                if (largest == null || cells > (Long) largest[1]) {
                    largest = new Object[]{node, cells};
                }
            }
        }
        return largest;
    }

    private void writeOutputs(StructureDiscovery.Result result, Knowledge knowledge, GraphExecutionContext ctx, Path outputDirPath)
            throws Exception {
        // Refused links join droppedConstraints before writeOpenQuestions writes that list.
        for (String refused : result.stitchLinks(constantLinks)) {
            droppedConstraints.add("connectionsDirected: " + refused + " (would close a cycle with the learned network)");
        }
        // Counted before the calculated links are stitched, so constantNotice reports links for
        // never-varying columns only.
        stitchedLinkCount = result.getStitchedLinks().size();
        if (stitchedLinkCount > 0) {
            BLogger.logConditional("Discovery '" + getLabel() + "': added " + stitchedLinkCount
                    + " link(s) the knowledge states for variables that never vary");
        }
        if (calculatedData != null) {
            // The calculated columns are joined to the result before their links are stitched.
            result.withLeftOut(calculatedData);
            for (String refused : result.stitchLinks(calculatedLinks)) {
                droppedConstraints.add("connectionsDirected: " + refused
                        + " (would close a cycle with the learned network)");
            }
            BLogger.logConditional("Discovery '" + getLabel() + "': linked " + calculatedNotice());
        }
        Model model = result.toModel(getLabel(), getLabel());
        // Stamps from the last confidence table this node wrote; nothing when none was.
        putLinkConfidence(model);
        variableRoles.applyTo(model);
        // Refuse a model whose largest probability table is too big to build, naming the column
        Object[] largest = largestTable(model);
        // Checked before the model is saved, so an oversized model is never written.
        if (largest != null && (Long) largest[1] > MAX_PARENT_CELLS) {
            Node node = (Node) largest[0];
            throw new StructureLearningException("\u201C" + node.getId()
                    + "\u201D would need a probability table of " + String.format(Locale.ROOT, "%,d", largest[1])
                    + " cells, from its " + node.getParents().size() + " parents' states on this data; the most a"
                    + " discovered model is built with is " + String.format(Locale.ROOT, "%,d", MAX_PARENT_CELLS)
                    + ". Read the data unbinned or with fewer bins, or state fewer links into it.");
        }
        InferenceSettings.applyTo(model, ctx.getInferenceSettings());
        ctx.files().saveModel(model, getModelPath(ctx));
        // The edge table, one row per link
        files.write(outputDirPath.resolve(getLabel() + ".csv"),
                CsvWriter.toBytes(
                        new ArrayList<>(result.toEdgeTable().stream().map(row -> new ArrayList<>(row)).collect(Collectors.toList())), ","));
        writeOpenQuestions(result, knowledge, outputDirPath);
        JSONObject jModel = model.toJson().optJSONObject("model");
        // The algorithm and auto note go into the model only when the search left an auto note.
        if (jModel != null && autoNote != null && result.getAlgorithm() != null) {
            jModel.put("discoveryAlgorithm", displayName(result.getAlgorithm()));
            jModel.put("discoveryAutoNote", autoNote);
        }
        if (jModel != null && result.getExactRun() != null) {
            jModel.put("discoveryExact", result.getExactRun().toJson());
        }
        setResult(jModel);
        // Set before the status message below, which reads it.
        openQuestionCount = result.getUndeterminedEdgeCount();
        // The notes are repeated on the node's status, where they are read when the run finishes
        StringBuilder message = new StringBuilder();
        if (autoNote != null) {
            message.append(autoNote);
        }
        if (result.getExactRun() != null) {
            if (message.length() > 0) message.append(' ');
            message.append(result.getExactRun().getNote());
        }
        if (constantVariables != null && !constantVariables.isEmpty()) {
            if (message.length() > 0) message.append(' ');
            message.append(constantNotice());
        }
        if (!calculated.isEmpty()) {
            if (message.length() > 0) message.append(' ');
            message.append("Calculated columns were left out of the search and linked to their inputs: ")
                    .append(calculatedNotice()).append('.');
        }
        if (cliqueBudgetExceeded != null) {
            if (message.length() > 0) message.append(' ');
            message.append(cliqueBudgetExceeded);
        }
        if (connectednessConflict != null) {
            if (message.length() > 0) message.append(' ');
            message.append(connectednessConflict);
        }
        if (result.getCompletionNote() != null) {
            if (message.length() > 0) message.append(' ');
            message.append(result.getCompletionNote());
        }
        if (openQuestionCount > 0) {
            boolean latentSearch = result.getLatentDowngrade() != null;
            if (message.length() > 0) message.append(' ');
            message.append(openQuestionCount).append(latentSearch ? " endpoint mark(s)" : " edge(s)")
                    .append(" could not be oriented from the data; a direction was chosen for each.");
        }
        if (message.length() > 0) {
            setStatusMessage(message.toString());
        }
        setStatus(GraphNode.Status.success);
    }

    @Override
    public JSONObject getProgressDetail(GraphExecutionContext ctx) {
        // Read back from the stored files when this node did not run in this session
        int count = openQuestionCount != null ? openQuestionCount : storedOpenQuestionCount(ctx);
        int contested = contestedLinkCount != null ? contestedLinkCount : storedContestedCount(ctx);
        List<String> constants = constantVariables != null ? new ArrayList<>(constantVariables.keySet())
                : storedConstantVariables(ctx);
        // Null when there is nothing to show.
        if (count <= 0 && contested <= 0 && reachedOptimum == null && !hasConfidence(ctx)
                && constants.isEmpty() && nearDeterministic == null) return null;
        JSONObject jDetail = new JSONObject();
        if (nearDeterministic != null) {
            JSONObject jNear = new JSONObject()
                    .put("column", nearDeterministic.getColumn())
                    .put("form", nearDeterministic.getForm())
                    .put("fraction", nearDeterministic.getFraction());
            if (nearDeterministic.getWithin() != null) {
                jNear.put("within", nearDeterministic.getWithin());
            }
            jDetail.put("nearDeterministic", jNear);
        }
        if (!constants.isEmpty()) {
            jDetail.put("constantVariables", new JSONArray(constants));
        }
        if (count > 0) {
            jDetail.put("openQuestions", count);
        }
        // Whether a confidence or optimality file was actually written
        jDetail.put("hasConfidence", hasConfidence(ctx));
        if (reachedOptimum != null) {
            jDetail.put("reachedOptimum", reachedOptimum);
        }
        if (contested > 0) {
            jDetail.put("contestedLinks", contested);
        }
        return jDetail;
    }

    private List<String> storedConstantVariables(GraphExecutionContext ctx) {
        List<String> out = new ArrayList<>();
        try {
            Path path = openQuestionsPath(ctx.getOutputDirPath(), getLabel());
            if (!files.isFile(path)) return out;
            JSONArray jConstants = new JSONObject(new String(files.read(path), StandardCharsets.UTF_8))
                    .optJSONArray("constantVariables");
            for (int i = 0; jConstants != null && i < jConstants.length(); i++) {
                out.add(jConstants.getJSONObject(i).getString("name"));
            }
        } catch (Exception ex) {
            out.clear();   // an unreadable record reports no constants
        }
        return out;
    }

    private int storedOpenQuestionCount(GraphExecutionContext ctx) {
        try {
            Path path = openQuestionsPath(ctx.getOutputDirPath(), getLabel());
            if (!files.isFile(path)) return 0;
            return new JSONObject(new String(files.read(path), StandardCharsets.UTF_8)).optInt("undeterminedCount", 0);
        } catch (Exception ex) {
            return 0;   // an unreadable record reports no open questions
        }
    }

    private int storedContestedCount(GraphExecutionContext ctx) {
        try {
            Path path = ctx.getOutputDirPath().resolve(getLabel() + BOOTSTRAP_CONFIDENCE_FILE_SUFFIX);
            if (!files.isFile(path)) return 0;
            return new JSONObject(new String(files.read(path), StandardCharsets.UTF_8)).optInt("contested", 0);
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Writes the predictive note beside the model, or deletes a stale one when the run has none.
     */
    private void writePredictiveNote(JSONObject jParameters, StructureDiscovery.Result result, Path outputDirPath) {
        Path path = outputDirPath.resolve(getLabel() + "-predictive.json");
        try {
            if (result.getPredictiveNote() == null) {
                // A run with no note deletes the file, so an earlier run's note does not stay
                // beside a model it does not describe.
                files.delete(path);
                return;
            }
            JSONObject jFile = new JSONObject();
            jFile.put("label", getLabel());
            jFile.put("target", jParameters.optString("predictiveTarget", "").trim());
            jFile.put("note", result.getPredictiveNote());
            files.write(path, jFile.toString(2).getBytes(StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException ex) {
            // An output file failing to write or delete must not turn a completed discovery into a failed one.
            BLogger.logConditional("Discovery '" + getLabel() + "': could not write " + path + ": " + ex.getMessage());
        }
    }

    private boolean hasConfidence(GraphExecutionContext ctx) {
        try {
            Path dir = ctx.getOutputDirPath();
            return files.isFile(dir.resolve(getLabel() + BOOTSTRAP_CONFIDENCE_FILE_SUFFIX))
                    || files.isFile(dir.resolve(getLabel() + OPTIMALITY_FILE_SUFFIX));
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Applies the required edges of the current knowledge to the equivalence class the last run
     * stored, without searching again, and rewrites the outputs.
     */
    public void reviseOrientations(GraphExecutionContext ctx) {
        files = ctx.files();
        try {
            Path outputDirPath = ctx.getOutputDirPath();
            Path questionsPath = openQuestionsPath(outputDirPath, getLabel());
            if (!files.isFile(questionsPath)) {
                throw new StructureLearningException("Node '" + getLabel() + "' has no stored equivalence class to revise"
                        + " (" + questionsPath.getFileName() + " is missing); run the workflow instead.");
            }
            JSONObject jStored = new JSONObject(new String(files.read(questionsPath), StandardCharsets.UTF_8));
            JSONObject jGraph = jStored.optJSONObject("graph");
            if (jGraph == null) {
                throw new StructureLearningException("Node '" + getLabel() + "' was run by an older engine that did"
                        + " not record its equivalence class; run the workflow again to record it.");
            }

            DataSourceNode dsNode = requireDataSource(ctx, dataSource);
            // Data and knowledge are reloaded, which also rebuilds the dropped-constraint and link
            // lists for this revision.
            Dataset data = loadData(ctx, dsNode.resolvedPath(ctx), parameters());
            Knowledge knowledge = parseKnowledge(data);
            CausalGraph revised = CausalGraphJson.fromJson(jGraph);

            int applied = 0;
            // Required edges are indices into the reloaded data, used as they stand in the stored
            // graph, so both must list the variables in the same order.
            for (int[] required : knowledge.getRequiredEdges()) {
                int from = required[0];
                int to = required[1];
                if (!revised.isAdjacent(from, to)) {
                    BLogger.logConditional("Revising '" + getLabel() + "': " + revised.getName(from) + " -> "
                            + revised.getName(to) + " is not an edge in this result, so it constrains a future run only.");
                    continue;
                }
                // Already oriented as required, so it is not counted as applied.
                if (revised.isDirected(from, to)) {
                    continue;
                }
                // Checked against every orientation already fixed, including those added earlier
                // in this loop.
                if (revised.wouldCreateCycle(from, to)) {
                    throw new StructureLearningException("Orienting " + revised.getName(from) + " -> "
                            + revised.getName(to) + " would close a cycle against the orientations already fixed;"
                            + " remove another constraint first.");
                }
                revised.addDirected(from, to);
                applied++;
            }
            // The closure runs after all required edges are set, so the orientations they imply
            // are propagated before the class is revised.
            GraphTransforms.meekClosure(revised);

            // A learner is configured from the current options only to revise the class; no search
            // runs.
            StructureDiscovery.Result result = configureLearner(data, parameters(), knowledge,
                    resolveAlgorithm(knowledge)).reviseClass(revised);
            BLogger.logConditional("Revising '" + getLabel() + "': applied " + applied + " orientation(s) from knowledge; "
                    + result.getUndeterminedEdgeCount() + " edge(s) still open.");
            writeOutputs(result, knowledge, ctx, outputDirPath);
        } catch (Exception ex) {
            failWith("Could not apply the orientations: " + friendlyMessage(ex), ex);
        }
    }

    /** Endpoint mark changes as JSON, named for the output rather than the search. */
    private static JSONArray marksJson(CausalGraph graph, List<KnowledgeElicitation.MarkChange> changes) {
        JSONArray jChanges = new JSONArray();
        for (KnowledgeElicitation.MarkChange change : changes) {
            JSONObject jChange = new JSONObject();
            jChange.put("a", graph.getName(change.getA()));
            jChange.put("b", graph.getName(change.getB()));
            jChange.put("markAtA", CausalGraphJson.markName(change.getMarkAtA()));
            jChange.put("markAtB", CausalGraphJson.markName(change.getMarkAtB()));
            jChanges.put(jChange);
        }
        return jChanges;
    }

    private static JSONArray orientsJson(CausalGraph graph, List<int[]> orients) {
        JSONArray jOrients = new JSONArray();
        for (int[] pair : orients) {
            JSONObject jPair = new JSONObject();
            jPair.put("from", graph.getName(pair[0]));
            jPair.put("to", graph.getName(pair[1]));
            jOrients.put(jPair);
        }
        return jOrients;
    }

    /** The DAG-space search with this name, or null when the name is not one of them. */
    private static StructureDiscovery.Algorithm dagSpaceAlgorithm(String name) {
        if ("HC".equals(name)) return StructureDiscovery.Algorithm.HC;
        if ("HCStable".equals(name)) return StructureDiscovery.Algorithm.HC_STABLE;
        if ("TABU".equals(name)) return StructureDiscovery.Algorithm.TABU;
        if ("MAHC".equals(name)) return StructureDiscovery.Algorithm.MAHC;
        return null;
    }

    /**
     * The algorithm to run, with a warning when the knowledge asks for every variable to be
     * connected and the algorithm is not SaiyanH.
     */
    private StructureDiscovery.Algorithm resolveAlgorithm(Knowledge knowledge) {
        StructureDiscovery.Algorithm resolved = namedAlgorithm(algorithm);
        // Only a warning: the chosen algorithm still runs, and the conflict is repeated in the
        // status message.
        if (KnowledgeJson.requiresEveryVariableConnected(jOptions.optJSONObject("knowledge"))
                && resolved != StructureDiscovery.Algorithm.SAIYANH) {
            connectednessConflict = "The knowledge asks for every variable to be connected, which only SaiyanH"
                    + " guarantees. " + algorithm + " was run as chosen, so the result may leave a variable"
                    + " unconnected. Choose SaiyanH, or clear that constraint.";
            BLogger.logConditional("Discovery '" + getLabel() + "': " + connectednessConflict);
        }
        return resolved;
    }

    /** The accepted name for an algorithm, or its enum name when none maps to it. */
    static String displayName(StructureDiscovery.Algorithm algorithm) {
        for (String name : ACCEPTED_ALGORITHMS) {
            // The first accepted name that maps to the algorithm wins. Auto is skipped, so AUTO
            // shows as its enum name.
            if (!"Auto".equals(name) && namedAlgorithm(name) == algorithm) {
                return name;
            }
        }
        return algorithm.name();
    }

    static StructureDiscovery.Algorithm namedAlgorithm(String name) {
        if ("CAM".equals(name)) return StructureDiscovery.Algorithm.CAM;
        if ("DAGMA".equals(name)) return StructureDiscovery.Algorithm.DAGMA;
        if ("LiNGAM".equals(name)) return StructureDiscovery.Algorithm.ICA_LINGAM;
        if ("DirectLiNGAM".equals(name)) return StructureDiscovery.Algorithm.DIRECT_LINGAM;
        if ("FASK".equals(name)) return StructureDiscovery.Algorithm.FASK;
        if ("SaiyanH".equals(name)) return StructureDiscovery.Algorithm.SAIYANH;
        if ("FCI".equals(name)) return StructureDiscovery.Algorithm.FCI;
        if ("CFCI".equals(name)) return StructureDiscovery.Algorithm.CFCI;
        if ("CPC".equals(name)) return StructureDiscovery.Algorithm.CPC;
        if ("GRaSP-FCI".equals(name)) return StructureDiscovery.Algorithm.GRASP_FCI;
        if ("SP-FCI".equals(name)) return StructureDiscovery.Algorithm.SP_FCI;
        if ("BOSS-POD".equals(name)) return StructureDiscovery.Algorithm.BOSS_POD;
        if ("BOSS-PAG".equals(name)) return StructureDiscovery.Algorithm.BOSS_PAG;
        if ("PAG-sampling-RFCI".equals(name)) return StructureDiscovery.Algorithm.PAG_SAMPLING_RFCI;
        if ("BOSS-LiNGAM".equals(name)) return StructureDiscovery.Algorithm.BOSS_LINGAM;
        if ("MarkovBlanket".equals(name)) return StructureDiscovery.Algorithm.MARKOV_BLANKET;
        if ("RFCI".equals(name)) return StructureDiscovery.Algorithm.RFCI;
        if ("FCIT".equals(name)) return StructureDiscovery.Algorithm.FCIT;
        if ("BOSS-FCI".equals(name)) return StructureDiscovery.Algorithm.BOSS_FCI;
        if ("GFCI".equals(name)) return StructureDiscovery.Algorithm.GFCI;
        if ("PC".equals(name)) return StructureDiscovery.Algorithm.PC;
        if ("GRaSP".equals(name)) return StructureDiscovery.Algorithm.GRASP;
        if ("GES".equals(name)) return StructureDiscovery.Algorithm.GES;
        if ("BOSS-GES".equals(name)) return StructureDiscovery.Algorithm.BOSS_GES;
        if ("BOSS".equals(name)) return StructureDiscovery.Algorithm.BOSS;
        if ("Exact".equals(name)) return StructureDiscovery.Algorithm.EXACT;
        if ("Auto".equals(name)) return StructureDiscovery.Algorithm.AUTO;
        StructureDiscovery.Algorithm dagSpace = dagSpaceAlgorithm(name);
        // An unlisted name falls back to the default algorithm; execute refuses unlisted names
        // before this is reached.
        return dagSpace != null ? dagSpace : StructureDiscovery.DEFAULT_ALGORITHM;
    }

    /** The explicit penalty discount, or one derived from {@code bicLog}; null to keep the default. */
    private Double penaltyDiscount(JSONObject jParameters) {
        // An explicit penaltyDiscount wins over bicLog, and zero or negative is refused.
        if (jParameters.has("penaltyDiscount")) {
            double discount = jParameters.getDouble("penaltyDiscount");
            if (discount <= 0) {
                throw new StructureLearningException("Node '" + getLabel() + "': penaltyDiscount must be positive, was " + discount);
            }
            return discount;
        }
        if (jParameters.has("bicLog")) {
            String base = jParameters.getString("bicLog");
            // Each discount is 1/ln(base), the factor that turns a natural logarithm into one of
            // that base. That gives about 1.4427 for 2, 0.4343 for 10 and 1 for e.
            switch (base) {
                case "2":
                    return 1.0 / Math.log(2.0);
                case "10":
                    return 1.0 / Math.log(10.0);
                case "e":
                    return 1.0;
                default:
                    throw new StructureLearningException("Node '" + getLabel() + "': bicLog must be 2, 10 or e, was '" + base + "'");
            }
        }
        return null;
    }

    /** The columns forced categorical, by name; {@code null} when none are given. */
    private static Set<String> forcedDiscrete(JSONObject jParameters) {
        JSONArray jNames = jParameters.optJSONArray("categorical");
        if (jNames == null) {
            return null;
        }
        Set<String> names = new LinkedHashSet<>();
        for (int i = 0; i < jNames.length(); i++) {
            names.add(jNames.getString(i));
        }
        return names;
    }

    public String getDataSource() {
        return dataSource;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    /** Adds the edge table and the open questions file to the model node's outputs. */
    @Override
    public List<Path> getOutputFiles(GraphExecutionContext ctx) {
        List<Path> files = new ArrayList<>(super.getOutputFiles(ctx));
        files.add(ctx.getOutputDirPath().resolve(getLabel() + ".csv"));
        files.add(openQuestionsPath(ctx.getOutputDirPath(), getLabel()));
        return files;
    }

    public static Path openQuestionsPath(Path outputDirPath, String label) {
        return outputDirPath.resolve(label + "-open-questions.json");
    }

    /** The file written beside the model for link confidence. */
    private static final String BOOTSTRAP_CONFIDENCE_FILE_SUFFIX = "-edge-stability.json";

    /** The file written beside the model for whether the highest-scoring network was reached. */
    private static final String OPTIMALITY_FILE_SUFFIX = "-optimality.json";

}
