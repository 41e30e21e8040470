package com.valsafen.learning.structure.causal;

import com.valsafen.api.model.Model;
import com.valsafen.api.model.Network;
import com.valsafen.api.model.Node;
import com.valsafen.learning.structure.exception.StructureLearningException;
import com.valsafen.learning.structure.utility.ModelFromCsvCreator;
import com.valsafen.learning.structure.utility.NodeStatesFromDataPopulator;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Structure discovery as one options-builder: pick the data, pick the algorithm
 * and score (or let AUTOMATIC choose), optionally give knowledge, then learn()
 * into a Result that writes the edge table CSV and builds an in-memory Model.
 *
 * Discrete data is scored with BIC (penalty 0.5 by default); all-numeric data
 * with the degenerate-Gaussian score; mixed data with the conditional-Gaussian
 * score unless a near-deterministic relation is found, in which case the
 * degenerate Gaussian is used. Undetermined edges are completed into a DAG so
 * the result is usable.
 */
public class StructureDiscovery {

    // Public so drop-down sources can enumerate the options.
    public enum Algorithm {
        /** BOSS, a best-order score search. */
        BOSS,
        /** BOSS started from a GES pass. */
        BOSS_GES,
        /** GRaSP, an order-space search. */
        GRASP,
        /** Greedy Equivalence Search (score-based). */
        GES,
        /** Constraint-based (PC skeleton + orientation). */
        PC,
        /** SaiyanH (categorical data only). */
        SAIYANH,
        /** FCI - conditioning-set search, allows for unmeasured causes. */
        FCI,
        /** GFCI - a GES skeleton and orientations, trimmed by conditional tests. */
        GFCI,
        /** GFCI fed by BOSS instead of GES. */
        BOSS_FCI,
        /** RFCI - FCI over a restricted conditioning set. */
        RFCI,
        /** FCIT - an FCI variant driven by both the score and the test. */
        FCIT,
        /** CPC - conservative PC. */
        CPC,
        /** CFCI - conservative FCI. */
        CFCI,
        /** GFCI fed by GRaSP instead of GES. */
        GRASP_FCI,
        /** GFCI started from the exact search's network. */
        SP_FCI,
        /** BOSS's network, read into a PAG through m-separation. */
        BOSS_PAG,
        /** BOSS refined by GES, then GFCI's tests and orientation. */
        BOSS_POD,
        /** PAG sampling under a Bayesian independence test (categorical data only). */
        PAG_SAMPLING_RFCI,
        /** BOSS-LiNGAM (numeric data only). */
        BOSS_LINGAM,
        /** A target's Markov blanket, then BOSS confined to it. */
        MARKOV_BLANKET,
        /** Hill climbing over single add/delete/reverse edges. */
        HC,
        /** Hill climbing, stable variant. */
        HC_STABLE,
        /** Tabu search. */
        TABU,
        /** MAHC - hill climbing with a pruning in-degree. */
        MAHC,
        /** DirectLiNGAM (numeric data only). */
        DIRECT_LINGAM,
        /** ICA-LiNGAM (numeric data only). */
        ICA_LINGAM,
        /** FASK (numeric data only). */
        FASK,
        /** CAM (numeric data only). */
        CAM,
        /** DAGMA (numeric data only). */
        DAGMA,
        /** Exact structure search. */
        EXACT,
        /** Exact where its estimated cost fits the budget, otherwise BOSS-GES. */
        AUTO;

        /** Whether the algorithm reads numeric columns only. */
        public boolean requiresContinuousData() {
            return this == DIRECT_LINGAM || this == ICA_LINGAM || this == FASK || this == CAM
                    || this == DAGMA || this == BOSS_LINGAM;
        }

        /** Whether the algorithm needs a target variable chosen. */
        public boolean requiresTarget() {
            return this == MARKOV_BLANKET;
        }
    }

    /** Algorithm used when none is chosen, and AUTO's fallback. */
    public static final Algorithm DEFAULT_ALGORITHM = Algorithm.BOSS_GES;

    /** Which edge score drives the search; AUTOMATIC picks by data type. */
    public enum ScoreType { AUTOMATIC, BIC, CROSS_VALIDATED, BDEU, SEM_BIC, DEGENERATE_GAUSSIAN, CONDITIONAL_GAUSSIAN, BASIS_FUNCTION, HETEROSCEDASTIC, GIC, ZS_BOUND, POISSON_PRIOR }

    /**
     * Which conditional-independence test the constraint-based algorithms use,
     * overriding the by-data-type default (G-square for categorical, Fisher-Z for
     * all-numeric, the score-based test otherwise).
     */
    public enum TestType {
        AUTOMATIC, KERNEL, CONDITIONAL_GAUSSIAN_LR, CHI_SQUARE, DEGENERATE_GAUSSIAN_LR, BASIS_FUNCTION_LR, SCORE, FISHER_Z_SHRINKAGE, FISHER_Z_RIDGE, BAYESIAN;

        /**
         * Parses a test name, case-insensitively. A null or blank name is
         * AUTOMATIC.
         */
        public static TestType parse(String name) {
            // Names are matched without separators: "chiSquare" and "CHISQUARE" parse,
            // "chi_square" does not.
            if (name == null || name.trim().isEmpty()) {
                return AUTOMATIC;
            }
            // Locale.ROOT keeps the lowercasing the same under every default locale.
            switch (name.trim().toLowerCase(Locale.ROOT)) {
                case "automatic":             return AUTOMATIC;
                case "kernel":                return KERNEL;
                case "conditionalgaussianlr": return CONDITIONAL_GAUSSIAN_LR;
                case "chisquare":             return CHI_SQUARE;
                case "degenerategaussianlr":  return DEGENERATE_GAUSSIAN_LR;
                case "basisfunctionlr":       return BASIS_FUNCTION_LR;
                case "score":                 return SCORE;
                case "fisherzshrinkage":      return FISHER_Z_SHRINKAGE;
                case "fisherzridge":          return FISHER_Z_RIDGE;
                case "bayesian":              return BAYESIAN;
                default: throw new IllegalArgumentException("Unknown independence test '" + name
                        + "'; expected automatic, kernel, conditionalGaussianLr, chiSquare, degenerateGaussianLr, basisFunctionLr, score, fisherZShrinkage, fisherZRidge or bayesian");
            }
        }
    }

    private final Dataset data;
    private final DiscreteDataset discreteData;
    /** The mixed view, when the input was read as mixed (continuous and/or categorical); else null. */
    private final MixedDataset mixedData;
    private Knowledge knowledge;
    private Algorithm algorithm = DEFAULT_ALGORITHM;
    /**
     * Set on the first AUTO resolution and never cleared.
     */
    private Algorithm resolvedAlgorithm;
    private String autoNote;
    /** What AUTO may spend on Exact, in milliseconds. */
    private long autoExactBudgetMs = AUTO_EXACT_BUDGET_MS;
    /** Edge-penalty discount for BIC-style scores; null = each score's own default. */
    private Double penaltyDiscount = null;
    private ScoreType scoreType = ScoreType.AUTOMATIC;
    /**
     * Integer.MAX_VALUE means no cap on parents.
     */
    private int maxInDegree = Integer.MAX_VALUE;
    /** Cap on the cost of one interaction clique for categorical data; see {@link CliqueCostGuard}. */
    private double maxCliqueCost = 1e6;
    /** Conditioning-set cap for PC/FCI's independence tests. */
    private int maxDepth = 3;
    private int restarts = 1;
    private boolean backwardSweep = true;
    private boolean selectionBias = false;
    private boolean possibleDSeparation = true;
    private boolean faithfulnessAssumed = false;
    private boolean symmetricFirstStep = false;
    private int maxDiscriminatingPathLength = 3;
    private boolean sepsetColliders = false;
    private boolean testBasedBlanket = false;
    private PairwiseOrientation.Rule pairwiseRule;
    private boolean pairwiseReorientAll;
    private DatasetSplit datasetSplit;
    private int pagSamples = 100;
    /**
     * Whether the constraint-based searches run every applicable independence
     * test up front (true, the default), or use the corroborated untested-edge
     * rule that skips some for speed.
     */
    private boolean exactTests = true;
    /** EBIC penalty on model complexity; 0 = plain score. */
    private double ebicGamma = 0.0;
    /** Expected parents per node; 0 = no structure prior. */
    private double structurePrior = 0.0;
    /** BDeu equivalent sample size; null = the penalty discount, else 1.0. */
    private Double equivalentSampleSize;
    /** Kernel-test approximation (RCoT default). */
    private KernelIndependenceTest.Approximation kernelApproximation = KernelIndependenceTest.Approximation.RCOT;
    /** Ridge for the Fisher-Z ridge test. */
    private double ridge = DEFAULT_RIDGE;
    /** False-discovery-rate level for PC edge removal; 0 = off. */
    private double falseDiscoveryRate=0.0;
    /** Multiple-testing procedure for that rate: {@link FalseDiscoveryRate.Procedure#BENJAMINI_HOCHBERG} by default. */
    private FalseDiscoveryRate.Procedure falseDiscoveryProcedure=FalseDiscoveryRate.Procedure.BENJAMINI_HOCHBERG;
    /** GIC's penalty rule (numeric data). */
    private PenaltyRuleScore.Rule gicRule = DEFAULT_GIC_RULE;
    /** False-edge risk for the Zhang-Shen bound score. */
    private double zhangShenRisk = 0.1;
    /** Poisson sparsity-prior mean in-degree (numeric data). */
    private double poissonLambda = 1.0;
    /** Which independence test the constraint-based algorithms use. */
    private TestType independenceTest=TestType.AUTOMATIC;
    /** Variable whose Markov blanket MARKOV_BLANKET searches within. */
    private String blanketTarget;

    /**
     * Which variable's prediction the structure is tuned for, as a name. After
     * the search, its parents are re-chosen by how well they predict it on rows
     * the model was not fitted to.
     */
    private String predictiveTarget;

    /**
     * Which predictors the out-of-sample comparison conditions on:
     * {@link #EVIDENCE_MARKOV_BLANKET} or {@link #EVIDENCE_NON_DESCENDANTS}. See
     * {@link BlanketPredictiveScore}.
     */
    private String predictiveEvidencePolicy = EVIDENCE_MARKOV_BLANKET;

    /** Evidence is the target's Markov blanket. */
    public static final String EVIDENCE_MARKOV_BLANKET = "markovBlanket";

    /** Evidence is every non-descendant of the target. */
    public static final String EVIDENCE_NON_DESCENDANTS = "nonDescendants";
    /** Truncation order for the BASIS_FUNCTION score (higher = more flexible). */
    private int truncationOrder=3;
    /** PC/FCI conditional-independence significance level; null = each algorithm's default. */
    private Double significanceLevel=null;
    /** MAHC's pruning parental in-degree. */
    private int mahcPruningInDegree=3;

    /**
     * Variable count above which AUTO does not choose Exact; also the limit
     * handed to Exact's dynamic-programming method.
     */
    private int exactMaxVariables = ExactPolicy.MAX_VARIABLES;

    /** Which exact method Exact runs; AUTO lets Exact choose. */
    private ExactRun.Method exactMethod = ExactRun.Method.AUTO;

    /** Wall-clock limit for an exact run, in milliseconds; not applied to the DP method. */
    private long exactTimeLimitMillis;

    // Outputs of the most recent learn()
    private ExactRun exactRun;
    private PagSampling.Result pagSampling;

    public StructureDiscovery(DiscreteDataset data) {
        this.data = data;
        this.discreteData = data;
        this.mixedData = null;
        // Starts with no knowledge, sized to the data, so withKnowledge()'s count check holds.
        this.knowledge = Knowledge.none(data.getVariableCount());
    }

    public StructureDiscovery(MixedDataset data) {
        this.data = data;
        this.mixedData = data;
        // A mixed dataset whose columns are all categorical also gets the coded view, so
        // categorical-only scores, tests and the clique-cost guard apply to it.
        this.discreteData = data.isAllDiscrete() ? data.toDiscreteDataset() : null;
        this.knowledge = Knowledge.none(data.getVariableCount());
    }

    /** Scores each dataset's rows separately. Null reads the datasets as one block. */
    public StructureDiscovery withDatasetSplit(DatasetSplit split) {
        if (split != null) {
            // The split's row check runs against this data before the split is stored. Null clears
            // any earlier split.
            split.requireRows(data);
        }
        this.datasetSplit = split;
        return this;
    }

    /** The searches that compare by score alone, and so read the rows only
     *  through the score, which is where the per-dataset split is applied. */
    public static final Set<Algorithm> PER_DATASET_SEARCHES = Collections.unmodifiableSet(EnumSet.of(
            Algorithm.GES, Algorithm.BOSS, Algorithm.BOSS_GES, Algorithm.GRASP, Algorithm.HC,
            Algorithm.HC_STABLE, Algorithm.TABU, Algorithm.MAHC, Algorithm.EXACT, Algorithm.AUTO,
            // Only with the score-based blanket; the test-based one is refused below.
            Algorithm.MARKOV_BLANKET
    ));

    // Nanoseconds per score call and per cached family, for GES and for the other searches.
    static final double GES_NANOS_PER_CALL = 270.0;
    static final double GES_NANOS_PER_FAMILY = 21430.0;
    static final double SEARCH_NANOS_PER_CALL = 135.0;
    static final double SEARCH_NANOS_PER_FAMILY = 8870.0;

    /** Refuses a per-dataset request for a search that would read the pooled rows. */
    private void requirePerDatasetSearch(Algorithm algorithm) {
        if (datasetSplit == null) {
            return;
        }
        // The first matching reason wins. A prediction target or pairwise step is reported only
        // for an otherwise accepted search.
        String why = null;
        // MARKOV_BLANKET is accepted only with the score-based blanket, since grow-shrink runs
        // independence tests.
        if (!PER_DATASET_SEARCHES.contains(algorithm)
                || (algorithm == Algorithm.MARKOV_BLANKET && testBasedBlanket)) {
            why = algorithm + " does not only compare scores: it tests independence or fits "
                    + "the data on the pooled rows, which is what scoring per dataset avoids. "
                    + "Choose GES, BOSS, BOSS-GES, GRaSP, HC, HCStable, TABU, MAHC, Exact or "
                    + "Auto, or read the datasets as a variable or pooled.";
        } else if (predictiveTarget != null && !predictiveTarget.trim().isEmpty()) {
            why = "a prediction target re-chooses parents on the pooled rows. Remove the "
                    + "target, or read the datasets as a variable or pooled.";
        } else if (pairwiseRule != null) {
            why = "a pairwise orientation step reads the pooled rows. Remove it, or read the "
                    + "datasets as a variable or pooled.";
        }
        if (why != null) {
            throw new StructureLearningException(
                    "Scoring each dataset separately (datasets: perDataset) cannot be used here: "
                    + why);
        }
    }

    /**
     * What is known before the search begins. It must cover the same variables
     * as the data.
     */
    public StructureDiscovery withKnowledge(Knowledge knowledge) {
        // Only the variable counts must match; names are not compared.
        if (knowledge.getVariableCount() != data.getVariableCount()) {
            throw new StructureLearningException("Knowledge covers "
                    + knowledge.getVariableCount() + " variables but the data has "
                    + data.getVariableCount());
        }
        this.knowledge = knowledge;
        return this;
    }

    public StructureDiscovery withAlgorithm(Algorithm algorithm)       { this.algorithm = algorithm; return this; }
    public StructureDiscovery withScoreType(ScoreType scoreType)       { this.scoreType = scoreType; return this; }
    public StructureDiscovery withPenaltyDiscount(double penaltyDiscount) { this.penaltyDiscount = penaltyDiscount; return this; }

    /** CliqueCostGuard's cap on the cost of one clique. */
    public StructureDiscovery withMaxCliqueCost(double maxCliqueCost) {
        this.maxCliqueCost = maxCliqueCost;
        return this;
    }

    /** EBIC gamma; positive values penalise large parent sets harder. */
    public StructureDiscovery withEbicGamma(double ebicGamma) { this.ebicGamma = ebicGamma; return this; }

    /** Expected parents per node for the structure prior (0 disables it). */
    public StructureDiscovery withStructurePrior(double expectedParents) { this.structurePrior = expectedParents; return this; }

    /** BDeu equivalent sample size. */
    public StructureDiscovery withEquivalentSampleSize(double equivalentSampleSize) { this.equivalentSampleSize = equivalentSampleSize; return this; }

    /** Basis-truncation order for the BASIS_FUNCTION score. */
    public StructureDiscovery withTruncationOrder(int truncationOrder) { this.truncationOrder = truncationOrder; return this; }

    /** GIC's penalty rule; null selects {@link #DEFAULT_GIC_RULE}. */
    public StructureDiscovery withGicRule(PenaltyRuleScore.Rule rule) { this.gicRule = rule == null ? DEFAULT_GIC_RULE : rule; return this; }

    /** Zhang-Shen false-edge risk. */
    public StructureDiscovery withZhangShenRisk(double risk) { this.zhangShenRisk = risk; return this; }

    /** Poisson prior mean in-degree. */
    public StructureDiscovery withPoissonLambda(double lambda) { this.poissonLambda = lambda; return this; }

    /** Kernel-test approximation; null selects RCoT. */
    public StructureDiscovery withKernelApproximation(KernelIndependenceTest.Approximation approximation) { this.kernelApproximation = approximation == null ? KernelIndependenceTest.Approximation.RCOT : approximation; return this; }

    /** Ridge for the Fisher-Z ridge test. */
    public StructureDiscovery withRidge(double ridge) { this.ridge = ridge; return this; }

    /** False-discovery-rate level for PC edge removal (0 disables). */
    public StructureDiscovery withFalseDiscoveryRate(double q) { this.falseDiscoveryRate = q; return this; }

    /** Multiple-testing procedure for that rate; null selects the default. */
    public StructureDiscovery withFalseDiscoveryProcedure(FalseDiscoveryRate.Procedure procedure) { this.falseDiscoveryProcedure = procedure == null ? FalseDiscoveryRate.Procedure.BENJAMINI_HOCHBERG : procedure; return this; }

    public StructureDiscovery withMaxDepth(int maxDepth)               { this.maxDepth = maxDepth; return this; }
    /**
     * Fewer than one restart is raised to one.
     */
    public StructureDiscovery withRestarts(int restarts)               { this.restarts = Math.max(1, restarts); return this; }
    public StructureDiscovery withBackwardSweep(boolean backwardSweep) { this.backwardSweep = backwardSweep; return this; }
    public StructureDiscovery withSelectionBias(boolean selectionBias) { this.selectionBias = selectionBias; return this; }
    public StructureDiscovery withPossibleDSeparation(boolean possibleDSeparation) { this.possibleDSeparation = possibleDSeparation; return this; }
    public StructureDiscovery withFaithfulnessAssumed(boolean faithfulnessAssumed) { this.faithfulnessAssumed = faithfulnessAssumed; return this; }
    public StructureDiscovery withSymmetricFirstStep(boolean symmetricFirstStep) { this.symmetricFirstStep = symmetricFirstStep; return this; }
    /** FCI discriminating-path reach. */
    public StructureDiscovery withMaxDiscriminatingPathLength(int length) { this.maxDiscriminatingPathLength = length; return this; }

    /** Configure a pairwise refinement on the discovered structure. */
    public StructureDiscovery withPairwiseOrientation(PairwiseOrientation.Rule rule,
                                                      boolean reorientAll) {
        this.pairwiseRule = rule;
        this.pairwiseReorientAll = reorientAll;
        return this;
    }

    /** Whether PC orients colliders from recorded separation sets. */
    public StructureDiscovery withSepsetColliders(boolean sepsets) { this.sepsetColliders = sepsets; return this; }

    /** Whether MARKOV_BLANKET selects blanket members by tests rather than by scores. */
    public StructureDiscovery withTestBasedBlanket(boolean testBased) { this.testBasedBlanket = testBased; return this; }

    /** Samples drawn by PAG_SAMPLING_RFCI (minimum 1). */
    public StructureDiscovery withPagSamples(int samples) { this.pagSamples = Math.max(1, samples); return this; }

    /** Whether every conditional-independence test the constraint-based searches need is run, or the two-pass method that skips some for speed. Default true. */
    public StructureDiscovery withExactTests(boolean exactTests) { this.exactTests = exactTests; return this; }

    private UntestedEdgeRule untestedEdgeRule() {
        return exactTests ? UntestedEdgeRule.DEFAULT : UntestedEdgeRule.CORROBORATED;
    }
    /** Sets the significance level for conditional-independence tests (e.g. 0.05). */
    public StructureDiscovery withSignificanceLevel(double significanceLevel) { this.significanceLevel = significanceLevel; return this; }

    /** @param maxInDegree cap on parents; anything below 1 is unlimited. */
    public StructureDiscovery withMaxInDegree(int maxInDegree)         { this.maxInDegree = maxInDegree < 1? Integer.MAX_VALUE: maxInDegree; return this; }

    /** Variable cap for Exact. */
    public StructureDiscovery withExactMaxVariables(int maxVariables)  { this.exactMaxVariables = maxVariables; return this; }

    /** The exact method; null selects AUTO. */
    public StructureDiscovery withExactMethod(ExactRun.Method method) { this.exactMethod = method == null ? ExactRun.Method.AUTO : method; return this; }

    /** Wall-clock limit for an exact run, in milliseconds. Non-positive means unlimited. */
    public StructureDiscovery withExactTimeLimitMillis(long millis) { this.exactTimeLimitMillis = Math.max(0, millis); return this; }

    /** MAHC's pruning parental in-degree. */
    public StructureDiscovery withMahcPruningInDegree(int inDegree) { this.mahcPruningInDegree = Math.max(0, inDegree); return this; }

    /** The edge score this run would use. */
    public Score newScore() {
        return applyEbic(buildScore());
    }

    /** The independence test this run would use. There is none for per-dataset scoring. */
    public IndependenceTest newIndependenceTest() {
        // Refused because any test would read the rows pooled across datasets.
        if (datasetSplit != null) {
            throw new StructureLearningException("Scoring each dataset separately (datasets: perDataset) has no independence test: a test would read the pooled rows.");
        }
        return buildIndependenceTest(newScore());
    }

    /**
     * Registers a condition that stops searches while it answers {@code true}.
     * Closing the returned handle removes it.
     */
    public static Stoppable stoppingWhen(BooleanSupplier stop) {
        // The condition applies until the returned handle is closed.
        return SearchStop.register(stop);
    }

    public Result learn() {
        // Refused before any search runs.
        requirePerDatasetSearch(algorithm == Algorithm.AUTO
                ? DEFAULT_ALGORITHM : algorithm);
        // Cached so repeated family scores are computed once.
        CachedScore score = new CachedScore(applyEbic(buildScore()));
        // Only categorical data has a clique-cost budget.
        CliqueCostGuard guard = discreteData == null ? null
                : new CliqueCostGuard(discreteData, maxCliqueCost);
        // Shadows the field, so from here on algorithm is the resolved one and AUTO never reaches
        // the switch.
        Algorithm algorithm = resolveAlgorithm();
        CausalGraph found;
        switch (algorithm) {
            case MARKOV_BLANKET -> found = markovBlanket(score, guard);
            case BOSS, BOSS_GES -> found = new BossSearch(score, knowledge)
                    .withMaxInDegree(maxInDegree)
                    .withGesStart(algorithm == Algorithm.BOSS_GES)
                    .withRestarts(restarts)
                    .withBackwardSweep(backwardSweep)
                    .withCliqueCostGuard(guard)
                    .search();
            case GRASP -> found = new GraspSearch(score, knowledge)
                    .withMaxInDegree(maxInDegree)
                    .withRestarts(restarts)
                    .withCliqueCostGuard(guard)
                    .search();
            case PC, CPC -> found = new PcSearch(buildIndependenceTest(score), knowledge)
                    .withConservative(algorithm == Algorithm.CPC)
                    .withSepsetColliders(sepsetColliders && algorithm == Algorithm.PC)
                    .withFalseDiscoveryRate(falseDiscoveryRate)
                    .withFalseDiscoveryProcedure(falseDiscoveryProcedure)
                    .withMaxDepth(maxDepth)
                    .withUntestedEdgeRule(untestedEdgeRule())
                    .withCliqueCostGuard(guard)
                    .search();
            case SAIYANH -> {
                if (discreteData == null) {
                    throw new StructureLearningException("SaiyanH works on categorical data only; this dataset has continuous variables. Use GES or BOSS, or bin them.");
                }
                found = new SaiyanHSearch(discreteData, score, knowledge)
                        .withMaxInDegree(maxInDegree)
                        .withCliqueCostGuard(guard)
                        .search();
            }
            case FCI, RFCI, CFCI -> found = trimPagToBudget(new FciSearch(buildIndependenceTest(score), knowledge)
                    .withConservative(algorithm == Algorithm.CFCI)
                    .withMaxDepth(maxDepth)
                    .withUntestedEdgeRule(untestedEdgeRule())
                    .withRfci(algorithm == Algorithm.RFCI)
                    .withPossibleDSeparation(possibleDSeparation)
                    .withSelectionBias(selectionBias)
                    .withMaxDiscriminatingPathLength(maxDiscriminatingPathLength)
                    .withCliqueCostGuard(guard)
                    .search(), guard, score);
            case GFCI, BOSS_FCI, GRASP_FCI -> found = trimPagToBudget(new GfciSearch(score, buildIndependenceTest(score), knowledge)
                    .withBoss(algorithm == Algorithm.BOSS_FCI)
                    .withGrasp(algorithm == Algorithm.GRASP_FCI)
                    .withSelectionBias(selectionBias)
                    .withMaxDiscriminatingPathLength(maxDiscriminatingPathLength)
                    .withMaxDepth(maxDepth)
                    .withCliqueCostGuard(guard)
                    .search(), guard, score);
            case FCIT -> found = trimPagToBudget(new FcitSearch(score, buildIndependenceTest(score), knowledge)
                    .withMaxDiscriminatingPathLength(maxDiscriminatingPathLength)
                    .withMaxDepth(maxDepth)
                    .withCliqueCostGuard(guard)
                    .search(), guard, score);
            case SP_FCI -> {
                // The exact search's network is GFCI's starting graph.
                exactRun = exactRequest(score).run();
                found = trimPagToBudget(new GfciSearch(score, buildIndependenceTest(score), knowledge)
                        .withInitialGraph(exactRun.getGraph())
                        .withSelectionBias(selectionBias)
                        .withMaxDiscriminatingPathLength(maxDiscriminatingPathLength)
                        .withMaxDepth(maxDepth)
                        .withCliqueCostGuard(guard)
                        .search(), guard, score);
            }
            case BOSS_PAG -> {
                // BOSS's class extended to a DAG, then read into a PAG by m-separation in that DAG.
                CausalGraph dag = GraphTransforms.cpdagToDag(new BossSearch(score, knowledge)
                        .withMaxInDegree(maxInDegree).withRestarts(restarts)
                        .withBackwardSweep(backwardSweep)
                        .withCliqueCostGuard(guard).search(), knowledge);
                if (dag == null) {
                    throw new StructureLearningException("BOSS-PAG could not extend BOSS's equivalence class to a DAG under the knowledge given.");
                }
                // The m-separation oracle answers from the BOSS DAG rather than the rows. This
                // path is not trimmed to the clique-cost budget.
                found = new GfciSearch(score, new MSeparationOracle(dag), knowledge)
                        .withInitialGraph(dag)
                        .withSelectionBias(selectionBias)
                        .withMaxDepth(-1)
                        .search();
            }
            case BOSS_POD -> {
                // BOSS's network refined by GES, then GFCI's tests and orientation from it.
                CausalGraph refined = new GesSearch(score, knowledge)
                        .withInitialGraph(new BossSearch(score, knowledge)
                                .withMaxInDegree(maxInDegree).withRestarts(restarts)
                                .withBackwardSweep(backwardSweep)
                                .withCliqueCostGuard(guard).search())
                        .withMaxInDegree(maxInDegree)
                        .withCliqueCostGuard(guard).search();
                found = trimPagToBudget(new GfciSearch(score, buildIndependenceTest(score), knowledge)
                        .withInitialGraph(refined)
                        .withSelectionBias(selectionBias)
                        .withMaxDiscriminatingPathLength(maxDiscriminatingPathLength)
                        .withMaxDepth(maxDepth)
                        .withCliqueCostGuard(guard)
                        .search(), guard, score);
            }
            case EXACT -> {
                exactRun = exactRequest(score).run();
                found = exactRun.getGraph();
            }
            case PAG_SAMPLING_RFCI -> {
                // The Bayesian test needs categorical data.
                DiscreteDataset categories = discreteData != null ? discreteData
                        : mixedData != null && mixedData.isAllDiscrete()
                                ? mixedData.toDiscreteDataset() : null;
                if (categories == null) {
                    throw new StructureLearningException(
                            "PAG sampling works on categorical data only; this dataset has continuous variables. Bin them, or use RFCI.");
                }
                // With no significance level set, the threshold here is 0.5 rather than the 0.05
                // used by the other tests.
                BayesianIndependenceTest bayesian = new BayesianIndependenceTest(categories, 1.0, 0.5,
                        significanceLevel != null ? significanceLevel : 0.5);
                this.pagSampling = new PagSampling(bayesian, knowledge).withSamples(pagSamples)
                        .withSearchSettings(s -> s.withMaxDepth(maxDepth)
                                .withSelectionBias(selectionBias)
                                .withMaxDiscriminatingPathLength(maxDiscriminatingPathLength))
                        .run();
                found = trimPagToBudget(pagSampling.getRepresentative(), guard, score);
            }
            case BOSS_LINGAM -> found = new BossLingamSearch(requireContinuous("BOSS-LiNGAM"), score, knowledge)
                    .withMaxInDegree(maxInDegree).search();
            case DIRECT_LINGAM -> found = new DirectLingamSearch(
                    requireContinuous("DirectLiNGAM"), knowledge).withScore(score).withMaxParents(maxInDegree).search();
            case ICA_LINGAM -> found = new IcaLingamSearch(
                    requireContinuous("LiNGAM"), knowledge).withScore(score).withMaxParents(maxInDegree).search();
            case FASK -> found = new FaskSearch(requireContinuous("FASK"), knowledge)
                    .withAlpha(significanceLevel == null ? 0.05 : significanceLevel).search();
            case CAM -> found = new CamSearch(requireContinuous("CAM"), knowledge)
                    .withPenaltyDiscount(penaltyDiscount == null ? 2.0 : penaltyDiscount)
                    .withMaxParents(maxInDegree).search();
            case DAGMA -> found = new DagmaSearch(requireContinuous("DAGMA"), knowledge)
                    .withScore(score).withMaxParents(maxInDegree).search();
            case TABU -> found = new TabuSearch(score, knowledge)
                    .withCategoricalData(discreteData).withMaxInDegree(maxInDegree)
                    .withCliqueCostGuard(guard).search();
            case MAHC -> found = new MahcSearch(score, knowledge)
                    .withPruningInDegree(mahcPruningInDegree).withMaxInDegree(maxInDegree)
                    .withCliqueCostGuard(guard).search();
            case HC, HC_STABLE -> found = new HillClimbSearch(score, knowledge)
                    .withStable(algorithm == Algorithm.HC_STABLE)
                    .withCategoricalData(discreteData).withMaxInDegree(maxInDegree)
                    .withCliqueCostGuard(guard).search();
            // Reached by GES. AUTO cannot arrive here, because resolveAlgorithm() turns it into
            // EXACT or BOSS_GES.
            default -> found = new GesSearch(score, knowledge).withMaxInDegree(maxInDegree)
                    .withFaithfulnessAssumed(faithfulnessAssumed).withSymmetricFirstStep(symmetricFirstStep)
                    .withCliqueCostGuard(guard).search();
        }
        if (pairwiseRule != null) {
            // A PAG search is refused before the all-numeric data check runs.
            if (returnsPag(algorithm)) {
                throw new StructureLearningException(
                        "Pairwise orientation applies to searches that return a network or its equivalence class, not to " + algorithm + ", which allows for unmeasured causes.");
            }
            found = new PairwiseOrientation(requireContinuous("Pairwise orientation"),
                    pairwiseRule, knowledge).withReorientAll(pairwiseReorientAll).orient(found);
        }
        // Measured before the predictive step adds to the graph, so it reports the search alone.
        long countedSearchMs = COUNTED_SEARCHES.contains(algorithm) ? countedSearchMs(score, algorithm) : -1;
        // Applied last: it may re-choose the target's parents.
        String predictiveNote = applyPredictiveTarget(found);
        // When the score is not score-equivalent, the orientation of each edge in the
        // class is judged by the score, and edges without a clear margin are left open.
        CausalGraph member = null;
        List<OrientationMargin> margins = null;
        // Margins are computed only for a DAG from a score search whose score is not
        // score-equivalent. The predictive step has already run, so any parents it chose are part
        // of what is judged.
        if (!score.isScoreEquivalent() && SCORE_DAG_SEARCHES.contains(algorithm) && found.isDag()) {
            member = found;
            margins = ClassMembers.margins(found, score, knowledge);
            found = ClassMembers.pattern(found, margins, OPEN_ORIENTATION_MARGIN);
        }
        // The flag lets Result complete the graph by name when the pattern cannot be extended. It
        // is set for PC, CPC and every search that returns a PAG.
        Result result = new Result(data, found, knowledge, algorithm == Algorithm.PC
                || algorithm == Algorithm.FCI || algorithm == Algorithm.RFCI
                || algorithm == Algorithm.FCIT
                || algorithm == Algorithm.GFCI || algorithm == Algorithm.BOSS_FCI
                || algorithm == Algorithm.CPC || algorithm == Algorithm.CFCI
                || algorithm == Algorithm.GRASP_FCI || algorithm == Algorithm.SP_FCI
                || algorithm == Algorithm.BOSS_POD || algorithm == Algorithm.BOSS_PAG
                || algorithm == Algorithm.PAG_SAMPLING_RFCI,
                member);
        result.setPredictiveNote(predictiveNote);
        result.setScoreNote(scoreNote());
        result.setOrientationMargins(margins);
        result.setAlgorithm(algorithm, autoNote);
        // Only an Exact run carries its run; other paths must not retain a previous one.
        result.setExactRun(algorithm == Algorithm.EXACT ? exactRun : null);
        // Cleared for other algorithms, so an earlier sampling run on this learner does not carry
        // into this result.
        result.pagSampling = algorithm == Algorithm.PAG_SAMPLING_RFCI ? pagSampling : null;
        result.setCountedSearchMs(countedSearchMs);
        return result;
    }

    /** Nanoseconds per unit of each kind of graph work the score records. */
    static final double[] GRAPH_NANOS = { 35.8, 50.0, 17.1 };

    /**
     * Milliseconds the search would take, counted from the work the score
     * recorded rather than read from a clock; -1 where the score counted nothing.
     */
    static long countedSearchMs(CachedScore score, Algorithm algorithm) {
        // A negative value means the score recorded nothing, and then no estimate is made.
        long scoring = score.countedMs(256);
        if (scoring < 0) {
            return -1;
        }
        // The search work between score computations, priced per call and per family.
        boolean ges = algorithm == Algorithm.GES;
        // Example for a non-GES search: 1,000 hits and misses plus 100 cached families give 1,000
        // × 135 + 100 × 8,870 = 1,022,000 ns before graph work.
        double between = (score.getHitCount() + score.getMissCount())
                * (ges ? GES_NANOS_PER_CALL : SEARCH_NANOS_PER_CALL)
                + score.getCachedEntryCount()
                * (ges ? GES_NANOS_PER_FAMILY : SEARCH_NANOS_PER_FAMILY);
        long[] graphWork = score.getGraphWork();
        for (int t = 0; t < graphWork.length; t++) {
            between += graphWork[t] * GRAPH_NANOS[t];
        }
        // Nanoseconds are converted to milliseconds and rounded up, so the 1,022,000 ns above adds
        // 2 ms to the scoring time.
        return scoring + (long) Math.ceil(between / 1e6);
    }

    /** The searches whose run time is counted from the score. */
    private static final EnumSet<Algorithm> COUNTED_SEARCHES = EnumSet.of(Algorithm.GES,
            Algorithm.BOSS, Algorithm.BOSS_GES, Algorithm.GRASP, Algorithm.HC, Algorithm.HC_STABLE,
            Algorithm.TABU, Algorithm.MAHC, Algorithm.EXACT);

    /** Default time AUTO allows Exact before choosing a fast search. */
    public static final long AUTO_EXACT_BUDGET_MS = 60_000L;
    /** Default significance level for PC on all-numeric data. */
    public static final double CONTINUOUS_PC_SIGNIFICANCE_LEVEL = 0.01;
    public static final double DEFAULT_RIDGE = 0.1;

    /** An exact request carrying this learner's settings. With a time limit, a
     *  BOSS-GES network is given as the starting incumbent. */
    private ExactRun.Request exactRequest(Score score) {
        ExactRun.Request request = ExactRun.request(score, knowledge)
                .method(exactMethod).maxParents(maxInDegree).dpMaxVariables(exactMaxVariables);
        // The categorical flag is set only when the data type is known. Hybrid data leaves it at
        // the request's own setting.
        if (discreteData != null) {
            request.categorical(true);
        } else if (mixedData != null && mixedData.isAllContinuous()) {
            request.categorical(false);
        }
        // The time limit and the BOSS-GES incumbent are both skipped when the method resolves to
        // DP.
        if (exactTimeLimitMillis > 0 && request.resolve() != ExactRun.Method.DP) {
            request.timeLimitMillis(exactTimeLimitMillis);
            CausalGraph start = GraphTransforms.cpdagToDag(new BossSearch(score, knowledge)
                    .withMaxInDegree(maxInDegree).withGesStart(true).search(), knowledge);
            // If BOSS-GES's class has no DAG extension under the knowledge, the exact run starts
            // without an incumbent.
            if (start != null) {
                request.incumbent(start, "BOSS-GES's network");
            }
        }
        return request;
    }

    /** What AUTO may spend on Exact, in milliseconds. */
    public StructureDiscovery withAutoExactBudgetMs(long budgetMs) {
        this.autoExactBudgetMs = budgetMs;
        return this;
    }

    /**
     * The algorithm this run will use - the configured one, or when that is
     * AUTO, the one chosen without searching, with the reason kept as the AUTO
     * note.
     *
     * <p>AUTO runs Exact only when the variable count is within Exact's limit,
     * no clique-cost budget or prediction target is set, and Exact's estimated
     * cost fits {@link #withAutoExactBudgetMs}; otherwise it runs BOSS-GES.
     */
    public Algorithm resolveAlgorithm() {
        if (algorithm != Algorithm.AUTO) {
            return algorithm;
        }
        // The first AUTO choice is kept for the life of this learner. Later learn() calls and the
        // predictive step reuse it and its note without re-checking the settings.
        if (resolvedAlgorithm != null) {
            return resolvedAlgorithm;
        }
        int variables = data.getVariableCount();
        String why = null;
        long estimate = Long.MAX_VALUE;
        // Checks run in this order, and the first that applies becomes the reason. The cost
        // estimate is made only when none applies.
        if (variables > exactMaxVariables) {
            why = variables + " variables, above Exact's limit of " + exactMaxVariables;
        } else if (discreteData != null && maxCliqueCost > 0 && !Double.isInfinite(maxCliqueCost)) {
            // Exact does not apply the clique-cost budget.
            why = "a run-time budget (maxCliqueCost) is set, which Exact cannot apply";
        } else if (predictiveTarget != null && !predictiveTarget.trim().isEmpty()) {
            // A target changes what the search optimises, not which network it can reach.
            why = "a prediction target changes what the search optimises";
        } else {
            estimate = ExactPolicy.estimateMs(applyEbic(buildScore()), variables,
                    maxInDegree == Integer.MAX_VALUE ? 0 : maxInDegree);
            if (estimate > autoExactBudgetMs) {
                why = "Exact was estimated at " + duration(estimate) + " on " + variables
                        + " variables, over the " + duration(autoExactBudgetMs) + " allowed";
            }
        }
        // Exact is chosen only when no reason was recorded; estimate then holds the figure quoted
        // in the note.
        resolvedAlgorithm = why == null ? Algorithm.EXACT : DEFAULT_ALGORITHM;
        autoNote = why == null
                ? "AUTO ran Exact: " + variables + " variables, estimated at " + duration(estimate) + "."
                : "AUTO ran BOSS-GES: " + why + ".";
        return resolvedAlgorithm;
    }

    /** A rounded duration for the AUTO note - "about 4 min", not "4 min". */
    private static String duration(long ms) {
        // Examples: 850 gives "under a second", 45_000 gives "about 45 s", 119_999 gives "about
        // 120 s", 300_000 gives "about 5 min" and 9_000_000 gives "about 3 h".
        if (ms < 1_000) {
            return "under a second";
        } else if (ms < 120_000) {
            return "about " + Math.round(ms / 1_000.0) + " s";
        } else if (ms < 7_200_000) {
            return "about " + Math.round(ms / 60_000.0) + " min";
        }
        return "about " + Math.round(ms / 3_600_000.0) + " h";
    }

    /**
     * The Markov blanket of the target, found by tests (grow-shrink) or by
     * scores, then searched with BOSS over only those variables plus the
     * target.
     */
    private CausalGraph markovBlanket(Score score, CliqueCostGuard guard) {
        if (blanketTarget == null || blanketTarget.trim().isEmpty()) {
            throw new StructureLearningException("The Markov-blanket search needs a target variable.");
        }
        // The trimmed name must match a variable name exactly, case included.
        int target = data.getVariableNames().indexOf(blanketTarget.trim());
        if (target < 0) {
            throw new StructureLearningException("Target variable '" + blanketTarget + "' is not in the data.");
        }
        int[] blanket = testBasedBlanket
                ? new MarkovBlanketSearch(target, buildIndependenceTest(score)).withKnowledge(knowledge)
                        .growShrink()
                : new MarkovBlanketSearch(target, score).withKnowledge(knowledge).scoreBased();
        // The target is always a member, even if the blanket search does not list it.
        boolean[] members = new boolean[data.getVariableCount()];
        members[target] = true;
        for (int member : blanket) {
            members[member] = true;
        }
        // Confining the knowledge to the members restricts BOSS to the blanket plus the target.
        return new BossSearch(score, knowledge.confinedTo(members)).withMaxInDegree(maxInDegree)
                .withCliqueCostGuard(guard).search();
    }

    /**
     * The numeric view of the data, or a refusal naming the algorithm that
     * cannot run on categories or text.
     */
    private MixedDataset requireContinuous(String algorithmName) {
        if (mixedData == null) {
            throw new StructureLearningException(algorithmName
                    + " reads numeric columns only; this dataset was read as categories. Read the data as all numeric, or use GES or BOSS.");
        }
        mixedData.requireAllNumeric(algorithmName);
        return mixedData;
    }

    /**
     * Picks the conditional-independence test used by the constraint-based
     * algorithms. AUTOMATIC selects by data type: G-square for categorical,
     * Fisher-Z for all-numeric, the score-based test otherwise. Null selects
     * AUTOMATIC.
     */
    public StructureDiscovery withIndependenceTest(TestType independenceTest) {
        this.independenceTest = independenceTest == null ? TestType.AUTOMATIC : independenceTest;
        return this;
    }

    public StructureDiscovery withBlanketTarget(String blanketTarget)  { this.blanketTarget = blanketTarget; return this; }

    /** Variable whose predicted value the structure is tuned for; null or blank disables it. */
    public StructureDiscovery withPredictiveTarget(String predictiveTarget) {
        this.predictiveTarget = predictiveTarget;
        return this;
    }

    /**
     * Re-chooses the predictive target's parents after the search has run, by
     * held-out predictive fit, and returns a note describing the change, or
     * null when there is no target or nothing changed. Refused for searches
     * that return a PAG.
     */
    private String applyPredictiveTarget(CausalGraph found) {
        if (predictiveTarget == null || predictiveTarget.trim().isEmpty()) {
            return null;
        }
        if (discreteData == null) {
            throw new StructureLearningException(
                    "A predictive target needs categorical data; this dataset has continuous "
                            + "variables. Bin them first, or drop the target.");
        }
        Algorithm algorithm = resolveAlgorithm();
        if (algorithm == Algorithm.FCI || algorithm == Algorithm.RFCI
                || algorithm == Algorithm.GFCI || algorithm == Algorithm.BOSS_FCI
                || algorithm == Algorithm.FCIT || algorithm == Algorithm.CFCI
                || algorithm == Algorithm.GRASP_FCI || algorithm == Algorithm.SP_FCI
                || algorithm == Algorithm.BOSS_POD || algorithm == Algorithm.BOSS_PAG
                || algorithm == Algorithm.PAG_SAMPLING_RFCI) {
            throw new StructureLearningException(
                    "A predictive target is not available for " + algorithm + ", which returns an "
                            + "equivalence class over endpoint marks rather than a DAG. Use BOSS, GES, GRaSP or SaiyanH.");
        }
        int target = discreteData.indexOf(predictiveTarget.trim());
        if (target < 0) {
            throw new StructureLearningException("Predictive target '" + predictiveTarget
                    + "' is not a variable in this dataset.");
        }
        // The comparison needs a DAG; the search may hand back a CPDAG.
        CausalGraph dag = GraphTransforms.cpdagToDag(found);
        if (dag == null) {
            dag = GraphTransforms.completeByName(found, knowledge);
        }
        BlanketPredictiveScore predictive = new BlanketPredictiveScore(discreteData, dag, target, 5, 0.5,
                EVIDENCE_MARKOV_BLANKET.equals(predictiveEvidencePolicy));
        List<Integer> existing = new ArrayList<>();
        for (int other = 0; other < dag.size(); other++) {
            if (other != target && dag.isDirected(other, target)) {
                existing.add(other);
            }
        }
        int[] before = new int[existing.size()];
        for (int i = 0; i < before.length; i++) {
            before[i] = existing.get(i);
        }
        // Arrays.equals compares position by position. The current parents are sorted ascending,
        // so an unchanged set reads as no change only when it is returned in the same order.
        Arrays.sort(before);
        int[] after = PredictiveParents.choose(discreteData, dag, target, knowledge,
                predictive::score, maxInDegree == Integer.MAX_VALUE ? 8 : maxInDegree,
                PredictiveParents.defaultMinimumGain(discreteData.getRowCount()));
        if (Arrays.equals(before, after)) {
            return null;
        }
        // Edits the search's graph itself, not the DAG used for scoring. The old parent edges are
        // removed first, so a parent kept in the new set is re-added below.
        for (int parent : before) {
            found.removeEdge(parent, target);
        }
        for (int parent : after) {
            if (!found.isAdjacent(parent, target)) {
                found.addDirected(parent, target);
            } else {
                found.removeEdge(parent, target);
                found.addDirected(parent, target);
            }
        }
        // The held-out log gain per row, reported as a percentage gain in probability.
        double gain = predictive.score(after) - predictive.score(before);
        // The divisor is at least 1, so a dataset with no rows does not divide by zero.
        double perRow = gain / Math.max(1, discreteData.getRowCount());
        double improvement = (Math.exp(perRow) - 1.0) * 100.0;
        return "'" + predictiveTarget.trim() + "' was given parents chosen to predict it, not to "
                + "explain it. On rows it was not fitted to, the model now puts "
                + String.format("%.1f", improvement) + "% more probability on the value that "
                + "actually occurred. Those edges are tuned for prediction and should not be read "
                + "as causal claims; the rest of the graph is unaffected.";
    }

    /**
     * Selects how predictors are conditioned on (see
     * {@link BlanketPredictiveScore}). The default is
     * {@link #EVIDENCE_MARKOV_BLANKET}.
     */
    public StructureDiscovery withPredictiveEvidencePolicy(String policy) {
        // Null is refused as well, since neither constant equals it.
        if (!EVIDENCE_MARKOV_BLANKET.equals(policy) && !EVIDENCE_NON_DESCENDANTS.equals(policy)) {
            throw new IllegalArgumentException("Unknown evidence policy '" + policy
                    + "'; expected " + EVIDENCE_MARKOV_BLANKET + " or " + EVIDENCE_NON_DESCENDANTS);
        }
        this.predictiveEvidencePolicy = policy;
        return this;
    }

    /** GIC's default penalty rule. */
    public static final PenaltyRuleScore.Rule DEFAULT_GIC_RULE = PenaltyRuleScore.Rule.LOG_N_LOG_P;
    /** Default degenerate-Gaussian penalty on hybrid data below {@link #HYBRID_DG_ROWS} rows. */
    public static final double HYBRID_DG_SMALL_PENALTY = 1.0;
    /** Row count below which the degenerate Gaussian uses {@link #HYBRID_DG_SMALL_PENALTY} on hybrid data. */
    public static final int HYBRID_DG_ROWS = 5000;
    /** Default conditional-Gaussian penalty on hybrid data below {@link #HYBRID_CG_ROWS} rows. */
    public static final double HYBRID_CG_PENALTY = 1.5;
    /** Default conditional-Gaussian penalty on hybrid data from {@link #HYBRID_CG_ROWS} rows. */
    public static final double HYBRID_CG_LARGE_PENALTY = 1.0;
    /** Row count below which the conditional-Gaussian uses {@link #HYBRID_CG_PENALTY}. */
    public static final int HYBRID_CG_ROWS = 6000;

    private boolean isHybrid() {
        // True only for mixed data that is neither all numeric nor all categorical. Coded
        // categorical input is never hybrid.
        return mixedData != null && !mixedData.isAllContinuous() && !mixedData.isAllDiscrete();
    }

    /** Set when a near-deterministic relation is found in the mixed data. */
    private NearDeterminism.Finding nearDeterministic;

    /** Found once, so the score choice and the note agree. */
    private boolean nearDeterminismChecked;

    /**
     * A null finding is remembered too, so NearDeterminism.find runs at most once per learner.
     */
    private NearDeterminism.Finding nearDeterministic() {
        if (!nearDeterminismChecked) {
            nearDeterministic = NearDeterminism.find(mixedData);
            nearDeterminismChecked = true;
        }
        return nearDeterministic;
    }

    private String scoreNote() {
        // Mirrors the branch in buildScore() that swaps the conditional Gaussian for the
        // degenerate one; every other path reports no note.
        if (scoreType != ScoreType.AUTOMATIC || discreteData != null
                || !isHybrid() || nearDeterministic() == null) {
            return null;
        }
        return "scored with the degenerate Gaussian rather than the conditional Gaussian, because "
                + nearDeterministic() + ". The conditional Gaussian over-connects on exact "
                + "relations. To discover among the measured columns, leave the computed ones "
                + "out; to use the conditional Gaussian anyway, choose it.";
    }

    private IndependenceTest buildIndependenceTest(Score score) {
        // An explicit level is always used; otherwise PC on all-numeric data uses a stricter default.
        double alpha = significanceLevel != null ? significanceLevel
                : algorithm == Algorithm.PC && discreteData == null
                        && mixedData != null && mixedData.isAllContinuous()
                        ? CONTINUOUS_PC_SIGNIFICANCE_LEVEL : 0.05;
        // Named tests are checked before AUTOMATIC. Each refuses data of the wrong kind instead of
        // falling back to another test.
        if (independenceTest == TestType.CHI_SQUARE) {
            if (discreteData != null) {
                return new ChiSquareTest(discreteData, alpha);
            }
            if (mixedData != null && mixedData.isAllDiscrete()) {
                return new ChiSquareTest(mixedData.toDiscreteDataset(), alpha);
            }
            throw new IllegalArgumentException(
                    "The chi-square test needs every variable to be categorical; this "
                            + "data has measurements");
        }
        if (independenceTest == TestType.SCORE) {
            return new ScoreIndependenceTest(score);
        }
        if (independenceTest == TestType.BAYESIAN) {
            // Its threshold defaults to 0.5 rather than to alpha.
            DiscreteDataset categories = discreteData != null ? discreteData
                    : mixedData != null && mixedData.isAllDiscrete()
                            ? mixedData.toDiscreteDataset() : null;
            if (categories == null) {
                throw new IllegalArgumentException(
                        "The Bayesian test needs every variable to be categorical; this "
                                + "data has measurements");
            }
            return new BayesianIndependenceTest(categories, 1.0, 0.5,
                    significanceLevel != null ? significanceLevel : 0.5);
        }
        if (independenceTest == TestType.FISHER_Z_SHRINKAGE || independenceTest == TestType.FISHER_Z_RIDGE) {
            if (mixedData == null || !mixedData.isAllContinuous()) {
                throw new IllegalArgumentException("Fisher-Z with "
                        + (independenceTest == TestType.FISHER_Z_RIDGE ? "a ridge" : "shrinkage")
                        + " needs every variable to be a number");
            }
            return independenceTest == TestType.FISHER_Z_RIDGE
                    ? FisherZTest.withRidge(mixedData, alpha, ridge)
                    : FisherZTest.withShrinkage(mixedData, alpha);
        }
        // The remaining explicit tests read the mixed view, which coded categorical input does not
        // have.
        if (independenceTest != TestType.AUTOMATIC) {
            if (mixedData == null) {
                throw new IllegalArgumentException(testName(independenceTest)
                        + " needs the data read as numbers or mixed, not as categories");
            }
            return switch (independenceTest) {
                case KERNEL -> new KernelIndependenceTest(mixedData, alpha, kernelApproximation);
                case DEGENERATE_GAUSSIAN_LR -> ScoreLikelihoodRatioTest.degenerateGaussian(mixedData, alpha);
                case BASIS_FUNCTION_LR -> ScoreLikelihoodRatioTest.basisFunction(mixedData, alpha, truncationOrder);
                // Only CONDITIONAL_GAUSSIAN_LR reaches this branch; every other type is handled
                // above.
                default -> new ConditionalGaussianLrTest(mixedData, alpha);
            };
        }
        if (discreteData != null) {
            return new GSquareTest(discreteData, alpha);
        }
        if (mixedData != null && mixedData.isAllContinuous()) {
            return new FisherZTest(mixedData, alpha);
        }
        // Mixed data: the score-based test.
        return new ScoreIndependenceTest(score);
    }

    /** Which searches return a PAG; pairwise orientation is refused on them. */
    private static boolean returnsPag(Algorithm algorithm) {
        // Keep this list in step with the PAG lists in learn() and applyPredictiveTarget(), which
        // spell out the same algorithms.
        return switch (algorithm) {
            case FCI, RFCI, FCIT, CFCI, GFCI, BOSS_FCI, GRASP_FCI, SP_FCI,
                    BOSS_POD, BOSS_PAG, PAG_SAMPLING_RFCI -> true;
            default -> false;
        };
    }

    private static String testName(TestType test) {
        return switch (test) {
            case KERNEL -> "The kernel test";
            case DEGENERATE_GAUSSIAN_LR -> "The degenerate Gaussian likelihood-ratio test";
            case BASIS_FUNCTION_LR -> "The basis-function likelihood-ratio test";
            // Covers CONDITIONAL_GAUSSIAN_LR, the only other type this is called with.
            default -> "The conditional Gaussian likelihood-ratio test";
        };
    }

    /** Wraps a base score with the EBIC and/or structure-prior layers when set. */
    private Score applyEbic(Score score) {
        // EBIC wraps the base score and the structure prior wraps that. Either layer is skipped at
        // zero or below.
        Score with = ebicGamma > 0 ? new EbicScore(score, ebicGamma) : score;
        return structurePrior > 0 ? new StructurePriorScore(with, structurePrior) : with;
    }

    private Score buildScore() {
        ScoreType resolved = scoreType;
        if (resolved == ScoreType.AUTOMATIC) {
            // Coded categorical data gets BIC. Mixed numeric and categorical columns get
            // CONDITIONAL_GAUSSIAN unless a near-deterministic relation was found. All-numeric
            // data, and mixed data with such a relation, get DEGENERATE_GAUSSIAN.
            resolved = discreteData != null ? ScoreType.BIC
                    : ((isHybrid() && nearDeterministic() == null)
                            ? ScoreType.CONDITIONAL_GAUSSIAN : ScoreType.DEGENERATE_GAUSSIAN);
        }
        if (datasetSplit == null) {
            return buildScore(resolved, discreteData, mixedData);
        }
        // One score per dataset, each built on that dataset's rows.
        ScoreType type = resolved;
        // Each dataset's subset is taken from whichever views this learner holds; the missing view
        // is passed as null.
        return PerDatasetScore.build(data, datasetSplit,
                (rows, variables) -> buildScore(type,
                        discreteData == null ? null : discreteData.subset(rows, variables),
                        mixedData == null ? null : mixedData.subset(rows, variables)));
    }

    private Score buildScore(ScoreType resolved, DiscreteDataset discreteData,
                             MixedDataset mixedData) {
        return switch (resolved) {
            case BIC -> {
                requireCategorical(resolved);
                // With no penalty set, BIC uses 0.5.
                yield new DiscreteBicScore(discreteData, penaltyOr(0.5));
            }
            case CROSS_VALIDATED -> {
                // Held-out fit has no penalty, so a configured one is refused rather than ignored.
                requireCategorical(resolved);
                if (penaltyDiscount != null) {
                    throw new StructureLearningException(
                            "CROSS_VALIDATED has no penalty to discount - that is the point of "
                                    + "it. Remove the penalty setting, or choose BIC if you want "
                                    + "to control sparsity by hand.");
                }
                yield new CrossValidatedScore(discreteData);
            }
            case BDEU -> {
                requireCategorical(resolved);
                // Example: with no equivalent sample size and a penalty of 2.0, the ESS is 2.0;
                // with neither set, it is 1.0.
                yield new BdeuScore(discreteData,
                        equivalentSampleSize != null ? equivalentSampleSize : penaltyOr(1.0));
            }
            case SEM_BIC -> {
                if (mixedData == null || !mixedData.isAllContinuous()) {
                    throw new StructureLearningException("SEM_BIC needs every variable to be continuous. Use DEGENERATE_GAUSSIAN for mixed data.");
                }
                yield new SemBicScore(mixedData, penaltyOr(2.0));
            }
            case DEGENERATE_GAUSSIAN -> {
                if (mixedData == null) {
                    throw new StructureLearningException("DEGENERATE_GAUSSIAN needs a MixedDataset; this learner was given already-coded categorical data.");
                }
                // Hybrid data below HYBRID_DG_ROWS rows (counted on the whole data) defaults to a lighter penalty.
                yield new DegenerateGaussianScore(mixedData,
                        penaltyOr(isHybrid() && this.mixedData.getRowCount()
                                < HYBRID_DG_ROWS ? HYBRID_DG_SMALL_PENALTY : 2.0));
            }
            case CONDITIONAL_GAUSSIAN -> {
                if (mixedData == null) {
                    throw new StructureLearningException("CONDITIONAL_GAUSSIAN needs a MixedDataset; this learner was given already-coded categorical data.");
                }
                // Hybrid data defaults to HYBRID_CG_PENALTY below HYBRID_CG_ROWS rows, HYBRID_CG_LARGE_PENALTY above.
                yield new ConditionalGaussianScore(mixedData,
                        penaltyOr(!isHybrid() ? 2.0 : this.mixedData.getRowCount()
                                < HYBRID_CG_ROWS ? HYBRID_CG_PENALTY : HYBRID_CG_LARGE_PENALTY));
            }
            case BASIS_FUNCTION -> {
                if (mixedData == null) {
                    throw new StructureLearningException("BASIS_FUNCTION needs a MixedDataset; this learner was given already-coded categorical data.");
                }
                yield new BasisFunctionBicScore(mixedData, penaltyOr(2.0), truncationOrder);
            }
            case HETEROSCEDASTIC -> {
                if (mixedData == null) {
                    throw new StructureLearningException("HETEROSCEDASTIC needs a MixedDataset; this learner was given already-coded categorical data.");
                }
                yield new HeteroscedasticGaussianScore(mixedData, penaltyOr(2.0));
            }
            case GIC -> {
                requireAllContinuous(resolved);
                yield PenaltyRuleScore.gic(mixedData, gicRule, penaltyOr(1.0));
            }
            case ZS_BOUND -> {
                requireAllContinuous(resolved);
                yield PenaltyRuleScore.zhangShenBound(mixedData, zhangShenRisk, penaltyOr(1.0));
            }
            case POISSON_PRIOR -> {
                // Poisson sparsity prior on a linear-Gaussian base.
                requireAllContinuous(resolved);
                yield new PoissonPriorScore(new SemBicScore(mixedData, penaltyOr(2.0)), poissonLambda);
            }
            // Only AUTOMATIC could land here, and buildScore() resolves it before calling.
            default -> throw new StructureLearningException("Unhandled score type: " + resolved);
        };
    }

    /** The all-numeric view the continuous-only scores read, or a refusal. */
    private MixedDataset requireAllContinuous(ScoreType type) {
        // Checks the learner's whole mixed view, not the per-dataset subset being scored.
        if (mixedData == null || !mixedData.isAllContinuous()) {
            throw new StructureLearningException(type + " needs every variable to be continuous. Use DEGENERATE_GAUSSIAN for mixed data.");
        }
        return mixedData;
    }

    private void requireCategorical(ScoreType type) {
        // Checks the learner's whole categorical view, not a per-dataset subset.
        if (discreteData == null) {
            throw new StructureLearningException(type + " works on categorical data only; this dataset has continuous variables. Use DEGENERATE_GAUSSIAN, or bin them.");
        }
    }

    private double penaltyOr(double fallback) {
        return penaltyDiscount != null ? penaltyDiscount : fallback;
    }

    /**
     * Drops edges until the network the PAG downgrades to fits the clique-cost
     * budget. Edges inside the worst clique go first, the one with the highest
     * independence p-value; protected edges are never dropped.
     */
    private CausalGraph trimPagToBudget(CausalGraph pag, CliqueCostGuard guard, Score score) {
        // Only categorical data has a guard, so PAGs from numeric or mixed data come back
        // untouched.
        if (guard == null) {
            return pag;
        }
        // One test is built per trim and reused for every candidate edge.
        IndependenceTest test = buildIndependenceTest(score);
        CausalGraph trimmed = pag;
        // Each pass removes one edge or returns, so the loop ends within the PAG's starting edge
        // count. The downgrade is recomputed each pass because removing an edge changes the
        // network.
        while (trimmed.getEdgeCount() > 0 && !guard.isWithinBudget(
                LatentDowngrade.downgrade(trimmed, knowledge).getNetwork())) {
            CausalGraph network = LatentDowngrade.downgrade(trimmed, knowledge).getNetwork();
            int[] clique = guard.worstClique(network);
            boolean[] expensive = new boolean[trimmed.size()];
            for (int node : clique) {
                // Indices from the downgraded network that fall outside the PAG are skipped, since
                // only PAG variables can carry a PAG edge.
                if (node < trimmed.size()) {
                    expensive[node] = true;
                }
            }
            // Edges with both ends in the worst clique are preferred, because dropping one of them
            // can shrink that clique.
            int[] chosen = weakestPagEdge(trimmed, test, expensive);
            if (chosen == null) {
                // No removable edge within the clique: take the weakest anywhere.
                chosen = weakestPagEdge(trimmed, test, null);
            }
            // Every remaining edge is protected, so the PAG is returned even though it is still
            // over budget.
            if (chosen == null) {
                return trimmed;
            }
            // Removes the edge from the search's own graph in place; trimmed and pag are the same
            // object.
            trimmed.removeEdge(chosen[0], chosen[1]);
        }
        return trimmed;
    }

    private int[] weakestPagEdge(CausalGraph pag, IndependenceTest test, boolean[] within) {
        // Starts below any p-value, so the first eligible edge is always taken. On a tie, the edge
        // met earlier in edgeList() stays chosen.
        double weakest = -1.0;
        int[] chosen = null;
        for (int[] edge : pag.edgeList()) {
            if (within != null && (!within[edge[0]] || !within[edge[1]])) {
                continue;
            }
            // An edge protected in either direction is never a candidate.
            if (knowledge.isProtected(edge[0], edge[1]) || knowledge.isProtected(edge[1], edge[0])) {
                continue;
            }
            IndependenceTest.Result result = test.checkIndependence(edge[0], edge[1]);
            // A test with no valid result counts as p = 1.0, the weakest possible, so such edges
            // are dropped first.
            double pValue = result.isValid() ? result.getPValue() : 1.0;
            if (pValue > weakest) {
                weakest = pValue;
                chosen = new int[]{edge[0], edge[1]};
            }
        }
        return chosen;
    }

    /**
     * A graph already in hand extended to a model, with no search behind it. A
     * CPDAG is completed to a network.
     */
    public static Result extend(Dataset data, CausalGraph graph, Knowledge knowledge) {
        // Completion by name is always allowed here, since no search produced the graph.
        return new Result(data, graph, knowledge, true);
    }

    /**
     * Extends a given class to a result using this learner's score. When the
     * score is not score-equivalent, the best member of the class under it is
     * the result and the orientation margins are reported.
     */
    public Result reviseClass(CausalGraph graph) {
        Dataset dataset = mixedData != null ? mixedData : discreteData;
        Score score = newScore();
        // Uses the configured algorithm, so AUTO qualifies. For other algorithms, or a
        // score-equivalent score, the class is extended as it is.
        if (!score.isScoreEquivalent() && SCORE_DAG_SEARCHES.contains(algorithm)) {
            Score cached = new CachedScore(score);
            CausalGraph member = ClassMembers.bestExtension(graph, cached, knowledge);
            Result result = new Result(dataset, graph, knowledge, true, member);
            // When no member is found, Result extends the pattern itself and no margins are set.
            if (member != null) {
                result.setOrientationMargins(ClassMembers.margins(member, cached, knowledge));
            }
            return result;
        }
        return extend(dataset, graph, knowledge);
    }

    /** The margin below which an orientation is left open. */
    public static final double OPEN_ORIENTATION_MARGIN = 3.0;

    /** The searches that return a DAG chosen by the score. */
    private static final EnumSet<Algorithm> SCORE_DAG_SEARCHES =
            EnumSet.of(Algorithm.GES, Algorithm.BOSS, Algorithm.BOSS_GES, Algorithm.GRASP,
                    Algorithm.HC, Algorithm.HC_STABLE, Algorithm.TABU, Algorithm.MAHC,
                    Algorithm.EXACT, Algorithm.AUTO);

    /** An edge of the class, with how decisively the score orients it and which way. */
    public static final class OrientationMargin {
        private final String fromName, toName;
        /**
         * from and to are package-visible variable indices; the public getters expose names only.
         */
        final int from, to;
        private final double margin;

        OrientationMargin(String fromName, String toName, int from, int to, double margin) {
            this.fromName = fromName; this.toName = toName; this.from = from; this.to = to; this.margin = margin;
        }

        /** Parent under this reading of the score. */
        public String getFrom() { return fromName; }

        /** Child under this reading of the score. */
        public String getTo() { return toName; }

        /** The score's evidence for this reading. */
        public double getMargin() { return margin; }
    }

    /** A learned graph and the network built from it. */
    public static class Result {
        private final Dataset data;
        private final CausalGraph graph;
        private final CausalGraph dag;
        private final int undeterminedEdges;
        private String completionNote;
        private final LatentDowngrade.Result downgrade;
        /** "from", "to" edges of links the user has stated since discovery. */
        private final List<String[]> stitched = new ArrayList<>();
        /** Variables discovery never received, so the returned model has the node
         *  a stated link attaches to. */
        private Dataset leftOut;
        private String predictiveNote;
        private List<OrientationMargin> orientationMargins;
        private String scoreNote;
        private Algorithm algorithm;
        private String autoNote;
        private ExactRun exactRun;

        Result(Dataset data, CausalGraph graph, Knowledge knowledge) {
            // Completion by name is off and no class member is given.
            this(data, graph, knowledge, false, null);
        }

        Result(Dataset data, CausalGraph graph, Knowledge knowledge,
               boolean completeWhenInconsistent) {
            this(data, graph, knowledge, completeWhenInconsistent, null);
        }

        /**
         * @param member a network from the output's own equivalence class, chosen
         *               under the score; when present it is the result
         */
        Result(Dataset data, CausalGraph graph, Knowledge knowledge,
               boolean completeWhenInconsistent, CausalGraph member) {
            this.data = data;
            this.graph = graph;
            // A PAG takes this branch and returns early, so completionNote stays null and the
            // member argument is ignored.
            if (LatentDowngrade.needsDowngrade(graph)) {
                // A PAG has no network to complete to, because unmeasured causes were
                // allowed for; it is downgraded to a network with latents instead.
                downgrade = LatentDowngrade.downgrade(graph, knowledge);
                dag = downgrade.getNetwork();
                undeterminedEdges = downgrade.getUndeterminedMarks();
                return;
            }
            this.downgrade = null;
            int undetermined = 0;
            // Counts edges with no arrowhead in either direction; these are the edges the
            // extension has to orient.
            for (int[] e : graph.edgeList()) {
                if (!graph.isDirected(e[0], e[1]) && !graph.isDirected(e[1], e[0])) {
                    undetermined++;
                }
            }
            this.undeterminedEdges = undetermined;
            // A supplied class member takes precedence over extending the pattern. A graph with no
            // undirected edge is used as it is, so a cyclic one reaches the check below.
            CausalGraph extended = member != null ? member
                    : (undetermined > 0 ? GraphTransforms.cpdagToDag(graph, knowledge) : graph);
            // Completed by name when the extension fails, unless the pure CPDAG-to-DAG
            // extension succeeds without the knowledge, in which case the knowledge is
            // the cause and is reported below.
            boolean complete = completeWhenInconsistent
                    || (knowledge != null && !knowledge.isEmpty());
            if (extended == null || extended.hasDirectedCycle()) {
                // Completion by name runs only when it is allowed and either the extension exists
                // but has a cycle, or the plain CPDAG-to-DAG extension also fails without
                // knowledge. When only the knowledge blocks the extension, nothing is completed
                // and the error below names the knowledge as the cause.
                if (complete && (extended != null || GraphTransforms.cpdagToDag(graph) == null)) {
                    List<int[]> dropped = new ArrayList<>();
                    extended = GraphTransforms.completeByName(graph, knowledge, dropped);
                    completionNote = droppedNote(graph, dropped);
                }
            }
            if (extended == null || extended.hasDirectedCycle()) {
                // Without knowledge to blame, the search produced an un-completable
                // pattern; otherwise the knowledge is the cause.
                boolean searchFault = extended != null || knowledge == null
                        || knowledge.isEmpty() || GraphTransforms.cpdagToDag(graph) == null;
                // The first message is used when there is no knowledge, or when the pattern cannot
                // be extended even without it. The second is used when the knowledge alone rules
                // out every orientation.
                throw new StructureLearningException(searchFault
                        ? "The search returned a set of directions that no network can have all "
                                + "at once. This is a fault in the search rather than in the data "
                                + "or in any constraint. Try another algorithm, and please report "
                                + "it with the data and settings used."
                        : "The discovered structure has no DAG extension consistent with the "
                                + "knowledge supplied. Every orientation of at least one undetermined "
                                + "edge is ruled out by a constraint; relax one and run again.");
            }
            this.dag = extended;
        }

        /**
         * Which links the completion left out of the model, or null when none
         * were.
         */
        public String getCompletionNote() {
            return completionNote;
        }

        private static String droppedNote(CausalGraph graph, List<int[]> dropped) {
            if (dropped.isEmpty()) {
                return null;
            }
            StringBuilder pairs = new StringBuilder();
            for (int[] e : dropped) {
                pairs.append(pairs.length() == 0 ? "" : ", ")
                        .append(graph.getName(e[0])).append(" - ").append(graph.getName(e[1]));
            }
            return dropped.size() + " link(s) the search found were left out of the model: "
                    + "the knowledge allows them no direction that does not close a cycle "
                    + "with links it requires (" + pairs + ").";
        }

        /** The graph the search returned: a DAG, CPDAG or PAG. */
        public CausalGraph getGraph() {
            return graph;
        }

        /** The PAG downgrade, or null for graphs that needed none. */
        public LatentDowngrade.Result getLatentDowngrade() {
            return downgrade;
        }

        /** The network discovery produced. */
        public CausalGraph getDag() {
            return dag;
        }

        void setPredictiveNote(String predictiveNote) {
            this.predictiveNote = predictiveNote;
        }

        /** What the predictive target step changed, or null when nothing was. */
        public String getPredictiveNote() {
            return predictiveNote;
        }

        void setOrientationMargins(List<OrientationMargin> orientationMargins) {
            this.orientationMargins = orientationMargins;
        }

        /**
         * How the score reads the orientation of the class's edges, or null when
         * it was not asked.
         */
        public List<OrientationMargin> getOrientationMargins() {
            return orientationMargins;
        }

        void setScoreNote(String scoreNote) {
            this.scoreNote = scoreNote;
        }

        void setAlgorithm(Algorithm algorithm, String autoNote) {
            this.algorithm = algorithm;
            this.autoNote = autoNote;
        }

        /**
         * Stays -1 until learn() sets it, so results from extend() and reviseClass() report
         * nothing counted.
         */
        private long countedSearchMs = -1;
        private PagSampling.Result pagSampling;

        void setCountedSearchMs(long countedSearchMs) { this.countedSearchMs = countedSearchMs; }

        /**
         * Milliseconds the search would take, counted from the score's recorded
         * work rather than read from a clock; -1 where nothing was counted.
         */
        public long getCountedSearchMs() { return countedSearchMs; }

        void setExactRun(ExactRun exactRun) { this.exactRun = exactRun; }

        /** The exact run when the Exact algorithm ran, otherwise null. */
        public ExactRun getExactRun() { return exactRun; }

        /** The sampling result when PAG sampling ran, otherwise null. */
        public PagSampling.Result getPagSampling() { return pagSampling; }

        /** The algorithm actually run (the resolved AUTO choice, not the request). */
        public Algorithm getAlgorithm() { return algorithm; }

        /** Why AUTO ran what it ran, or null when there was no choice to make. */
        public String getAutoNote() { return autoNote; }

        /** What to say when the score used is not the one a reader would assume, or null. */
        public String getScoreNote() { return scoreNote; }

        /**
         * Learned edges left without a direction in the returned graph (for a
         * PAG, its undetermined marks).
         */
        public int getUndeterminedEdgeCount() {
            return undeterminedEdges;
        }

        /** The learned structure with its stated links appended. */
        public List<List<String>> toEdgeTable() {
            List<List<String>> table = learnedEdgeTable();
            // The header row is in the table, so its size is the next free ID. For example, three
            // learned edges give size 4, and the first stated link gets ID 4.
            int id = table.size();
            for (String[] link : stitched) {
                table.add(Arrays.asList(String.valueOf(id++), link[0], "->", link[1]));
            }
            return table;
        }

        /** The discovered edges alone, header row and all. */
        private List<List<String>> learnedEdgeTable() {
            List<List<String>> table = new ArrayList<>();
            table.add(Arrays.asList("ID", "Variable 1", "Dependency", "Variable 2"));
            int id = 1;
            for (int[] e : dag.edgeList()) {
                // Every edge of the network is directed, so the endpoint it points away from is
                // the parent.
                int from = dag.isDirected(e[0], e[1]) ? e[0] : e[1];
                int to = (from == e[0]) ? e[1] : e[0];
                table.add(Arrays.asList(String.valueOf(id++), dag.getName(from), "->", dag.getName(to)));
            }
            return table;
        }

        /**
         * Adds user-stated links to the result. A link that names an unknown
         * variable, links a variable to itself, or would close a cycle is
         * refused; one already adjacent is skipped. Returns the refused links.
         */
        public List<String> stitchLinks(List<String[]> links) {
            // Built over the learned variables plus those that never entered the search.
            List<String> names = new ArrayList<>(dag.getVariableNames());
            for (String name : leftOutNames()) {
                if (!names.contains(name)) {
                    names.add(name);
                }
            }
            CausalGraph whole = new CausalGraph(names);
            for (int[] e : dag.edgeList()) {
                int from = dag.isDirected(e[0], e[1]) ? e[0] : e[1];
                int to = (from == e[0]) ? e[1] : e[0];
                whole.addDirected(whole.indexOf(dag.getName(from)), whole.indexOf(dag.getName(to)));
            }
            for (String[] link : stitched) {
                whole.addDirected(whole.indexOf(link[0]), whole.indexOf(link[1]));
            }
            List<String> refused = new ArrayList<>();
            for (String[] link : links) {
                int from = whole.indexOf(link[0]);
                int to = whole.indexOf(link[1]);
                // An unknown name gives index -1.
                if (from < 0 || to < 0 || from == to) {
                    refused.add(link[0] + " -> " + link[1]);
                } else if (whole.isAdjacent(from, to)) {
                    // An adjacent pair is skipped: it is neither refused nor recorded.
                    continue;
                } else if (whole.wouldCreateCycle(from, to)) {
                    refused.add(link[0] + " -> " + link[1]);
                } else {
                    // Links accepted earlier in the same list are already in whole, so later links
                    // are cycle-checked against them.
                    whole.addDirected(from, to);
                    stitched.add(new String[]{link[0], link[1]});
                }
            }
            return refused;
        }

        /** The stated links added so far, "from", "to". */
        public List<String[]> getStitchedLinks() {
            return Collections.unmodifiableList(stitched);
        }

        /**
         * Records the variables discovery never received, so {@link #toModel}
         * gives each a node before a stated link is added to it.
         */
        public Result withLeftOut(Dataset leftOut) {
            this.leftOut = leftOut;
            return this;
        }

        private List<String> leftOutNames() {
            // Constant variables never enter the search but still belong in the model.
            List<String> names = new ArrayList<>(data.getConstantVariables().keySet());
            if (leftOut != null) {
                names.addAll(leftOut.getVariableNames());
                names.addAll(leftOut.getConstantVariables().keySet());
            }
            return names;
        }

        /** Writes the edge table CSV. */
        public void writeEdgeTable(Path path) throws IOException {
            StringBuilder sb = new StringBuilder();
            for (List<String> row : toEdgeTable()) {
                // Fields are joined with commas as they stand, one row per line.
                sb.append(String.join(",", row)).append('\n');
            }
            // Parent directories are created first.
            Files.createDirectories(path.toAbsolutePath().getParent());
            // Files.write replaces an existing file.
            Files.write(path, sb.toString().getBytes(StandardCharsets.UTF_8));
        }

        /**
         * Builds the in-memory Model from the discovered edges, with states
         * populated from the data, latents marked, constant and left-out
         * variables added, and the stated links applied.
         */
        public Model toModel(String networkId, String networkName) {
            Set<String> continuous = continuousVariableNames(data);
            // Built from the learned edges only. Stated links are added at the end, after the
            // left-out and constant nodes they may attach to exist.
            Model model = ModelFromCsvCreator.create(
                    learnedEdgeTable(), networkId, networkName, continuous);
            Network network = model.getNetwork(networkId);
            // Falls back to the first network when none has the requested ID.
            if (network == null && !model.getNetworkList().isEmpty()) {
                network = model.getNetworkList().get(0);
            }
            if (network != null) {
                // Variables without an edge still get a node.
                for (String variable : data.getVariableNames()) {
                    if (network.getNode(variable) == null) {
                        ModelFromCsvCreator.createTyped(network, variable, continuous);
                    }
                }
                if (data instanceof DiscreteDataset) {
                    NodeStatesFromDataPopulator.populateFromStates(network, (DiscreteDataset) data);
                } else if (data instanceof MixedDataset) {
                    NodeStatesFromDataPopulator.populateFromStates(network, (MixedDataset) data);
                }
                markLatents(network);
                addConstants(network, data.getConstantVariables());
                // Null left-out data gives an empty set, because null is not a MixedDataset.
                Set<String> leftOutContinuous = continuousVariableNames(leftOut);
                if (leftOut != null) {
                    for (String name : leftOut.getVariableNames()) {
                        if (network.getNode(name) != null) {
                            continue;
                        }
                        // A continuous node keeps no states.
                        Node node = ModelFromCsvCreator.createTyped(network, name, leftOutContinuous);
                        if (leftOutContinuous.contains(name)) {
                            continue;
                        }
                        try {
                            node.setStates(new ArrayList<>(leftOut instanceof MixedDataset
                                    ? ((MixedDataset) leftOut).getStateLabels(leftOut.indexOf(name))
                                    : ((DiscreteDataset) leftOut)
                                            .getStateLabels(leftOut.indexOf(name))));
                        } catch (Exception ex) {
                            throw new StructureLearningException("Could not give '" + name
                                    + "' its states", ex);
                        }
                    }
                    addConstants(network, leftOut.getConstantVariables());
                }
                for (String[] link : stitched) {
                    try {
                        // A name with no node makes getNode return null. The resulting exception
                        // is reported as a stated link that could not be added.
                        network.getNode(link[0]).linkTo(network.getNode(link[1]));
                    } catch (Exception ex) {
                        throw new StructureLearningException("Could not add the stated link "
                                + link[0] + " -> " + link[1] + " to the model", ex);
                    }
                }
            }
            return model;
        }

        /** Marks and describes the latent variables on the returned model. */
        private void markLatents(Network network) {
            if (downgrade == null) {
                return;
            }
            // The confounded pairs line up with the latents in order.
            List<String> names = downgrade.getMag().getVariableNames();
            List<int[]> pairs = downgrade.getConfoundedPairs();
            List<String> latents = downgrade.getLatentNames();
            // A latent without a matching pair is still marked latent but gets no description.
            for (int i = 0; i < latents.size(); i++) {
                Node latent = network.getNode(latents.get(i));
                // Latents missing from the network are skipped.
                if (latent != null) {
                    latent.setLatent(true);
                    if (i < pairs.size()) {
                        latent.setDescription("A cause of "
                                + names.get(pairs.get(i)[0]) + " and "
                                + names.get(pairs.get(i)[1]) + " that wasn't measured. "
                                + "Discovery added it because the data suggests the two "
                                + "share a cause. If you know what it is, rename this "
                                + "variable. If you don't, consider deleting it.");
                    }
                }
            }
        }

        private static void addConstants(Network network,
                Map<String, String> constants) {
            for (Map.Entry<String, String> constant : constants.entrySet()) {
                // A constant that already has a node keeps it unchanged.
                if (network.getNode(constant.getKey()) == null) {
                    // Otherwise it gets a labelled node whose single state is its value.
                    Node node = network.createNode(constant.getKey(), Node.Type.Labelled);
                    try {
                        node.setStates(Collections.singletonList(constant.getValue()));
                    } catch (Exception ex) {
                        throw new StructureLearningException("Could not give the constant "
                                + "variable '" + constant.getKey() + "' its one state", ex);
                    }
                }
            }
        }

        /** The names of the non-discrete variables of a mixed dataset; empty otherwise. */
        private static Set<String> continuousVariableNames(Dataset data) {
            // Null data also takes this branch.
            if (!(data instanceof MixedDataset)) {
                return Collections.emptySet();  // all Labelled
            }
            MixedDataset mixed = (MixedDataset) data;
            Set<String> names = new LinkedHashSet<>();
            for (int v = 0; v < mixed.getVariableCount(); v++) {
                if (!mixed.isDiscrete(v)) {
                    names.add(mixed.getVariableName(v));
                }
            }
            return names;
        }
    }

    /**
     * Removes a registration from {@link #stoppingWhen}. Its close() throws no
     * checked exception.
     */
    public interface Stoppable extends AutoCloseable {
        /**
         * Declared without a checked exception, so try-with-resources needs no catch.
         */
        @Override
        void close();
    }
}
