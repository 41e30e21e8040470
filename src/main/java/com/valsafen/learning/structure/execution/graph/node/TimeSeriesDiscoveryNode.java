package com.valsafen.learning.structure.execution.graph.node;

import com.valsafen.api.util.CsvWriter;
import com.valsafen.data.table.CsvTable;
import com.valsafen.learning.structure.causal.FalseDiscoveryRate;
import com.valsafen.learning.structure.causal.StructureDiscovery;
import com.valsafen.learning.structure.causal.TimeSeriesDiscovery;
import com.valsafen.learning.structure.exception.StructureLearningException;
import com.valsafen.learning.structure.execution.graph.GraphExecutionContext;
import com.valsafen.learning.structure.logger.BLogger;
import com.valsafen.learning.structure.utility.VariableRoles;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/**
 * {@code timeSeriesDiscovery} — time-aware structure discovery: learns how
 * recorded values at one step predict values later on (and across the other
 * series) from a table that repeats over {@code timeColumn} within each
 * {@code seriesColumn}, and writes it as a {@code dynamicNetwork} artefact.
 *
 * <p><b>execute():</b> read the CSV at the {@code dataSource}'s resolved
 * path; build the fitter with
 * {@link TimeSeriesDiscovery#fromRows(List, List,
 * String, String)} from {@code timeColumn}/{@code seriesColumn};
 * parse the algorithm name via {@code namedAlgorithm}; apply
 * {@code maxLag} and the search parameters; fit the links plus every
 * implied latent; write the dynamic network as the node's model
 * artefact, the fitted links as a CSV table, and a progress line.
 */
public class TimeSeriesDiscoveryNode extends ModelNode {

	/** The {@link #getSubType() sub-type} of a time-series discovery node. */
	public static final String TYPE = "timeSeriesDiscovery";

	/** The algorithms an {@code options.algorithm} may name. */
	static final List<String> ACCEPTED_ALGORITHMS = Collections.unmodifiableList(Arrays.asList(
			"BOSS", "BOSS-GES", "GRaSP", "GES", "PC", "CPC", "HC", "TABU",
			"FCI", "CFCI", "RFCI", "GFCI", "BOSS-FCI", "GRaSP-FCI",
			"Auto"));

	private String dataSource;
	private String algorithm;
	private JSONObject jOptions = new JSONObject();
	/**
	 * Until parseOptions runs, roles are built from null options.
	 */
	private VariableRoles variableRoles = VariableRoles.fromOptions(null);

	/** Why prior charts are not offered for a dynamic network. */
	static final String DYNAMIC_NETWORK = "This is a dynamic network, fitted already: open it in the modeller to calculate it over its time table.";

	@Override
	public String getSubType() {
		return TYPE;
	}

	@Override
	public boolean writesDynamicNetwork() {
		return true;
	}

	@Override
	public void parseOptions(final JSONObject jOptions) {
		this.jOptions = jOptions;
		this.dataSource = jOptions.optString("dataSource", "");
		this.algorithm = jOptions.optString("algorithm", "");
		this.variableRoles = VariableRoles.fromOptions(jOptions);
	}

	@Override
	public Set<String> getInputLabels() {
		final Set<String> labels = new LinkedHashSet<>();
		// An empty or null dataSource yields no input labels.
		if (dataSource != null && !dataSource.isEmpty()) {
			labels.add(dataSource);
		}
		return labels;
	}

	@Override
	public void execute(final GraphExecutionContext ctx) {
		try {
			final DataSourceNode dsNode = requireDataSource(ctx, dataSource);
			final JSONObject jParameters = jOptions.optJSONObject("parameters");
			// Knobs may sit in a nested "parameters" object; without one, they are read from the
			// top-level options.
			final JSONObject params = jParameters != null ? jParameters : jOptions;
			// PCMCI needs no algorithm name.
			final boolean pcmci = TimeSeriesDiscovery.Method.parse(
					params.optString("timeSeriesMethod", null))
					== TimeSeriesDiscovery.Method.PCMCI;
			// An algorithm is required unless the method is PCMCI.
			if (!pcmci && (algorithm == null || algorithm.trim().isEmpty())) {
				throw new StructureLearningException("Node '" + getLabel()
						+ "' (" + TYPE + ") requires options.algorithm; one of "
						+ String.join(", ", ACCEPTED_ALGORITHMS));
			}
			if (!pcmci && !ACCEPTED_ALGORITHMS.contains(algorithm)) {
				throw new StructureLearningException("Node '" + getLabel()
						+ "' (" + TYPE + "): unknown algorithm '" + algorithm
						+ "'; expected one of "
						+ String.join(", ", ACCEPTED_ALGORITHMS));
			}
			// With PCMCI and no algorithm named, "Auto" is passed so namedAlgorithm resolves to
			// AUTO and the discovery's own default search is kept.
			run(this, ctx, dsNode.resolvedPath(ctx),
					pcmci && algorithm.isEmpty() ? "Auto" : algorithm,
					params, variableRoles);
		} catch (Exception ex) {
			BLogger.logThrowableIfDebug(ex);
			failWith("Time series discovery failed: " + friendlyMessage(ex), ex);
		}
	}

	/**
	 * Runs time-series discovery for a node and writes its artefacts: the
	 * dynamic network as the node's model, and the fitted links as a CSV
	 * table.
	 *
	 * @param node the node the artefacts describe
	 * @param ctx the execution context
	 * @param dataPath the resolved CSV path
	 * @param algorithm a named algorithm, or {@code "Auto"}
	 * @param jParameters the options' discovery knobs
	 * @param roles the manifest-declared observable/hidden variable roles
	 * @throws IOException when the data cannot be read or artefacts written
	 */
	static void run(
			final ModelNode node,
			final GraphExecutionContext ctx,
			final Path dataPath,
			final String algorithm,
			final JSONObject jParameters,
			final VariableRoles roles
	) throws IOException {
		final CsvTable table = ctx.files().table(dataPath);
		// Each row is copied into a fresh list before being handed to fromRows.
		final List<List<String>> rows = new ArrayList<>();
		for (int r = 0; r < table.rowCount(); r++) {
			rows.add(new ArrayList<>(table.row(r)));
		}
		// Blank or whitespace-only column names become null, not empty strings.
		final String timeColumn = jParameters.optString("timeColumn", "").trim();
		final String seriesColumn = jParameters.optString("seriesColumn", "").trim();
		final TimeSeriesDiscovery discovery = TimeSeriesDiscovery
				.fromRows(table.headers(), rows,
						timeColumn.isEmpty() ? null : timeColumn,
						seriesColumn.isEmpty() ? null : seriesColumn)
				.withMaxLag(jParameters.optInt("maxLag", TimeSeriesDiscovery.DEFAULT_MAX_LAG));
		// The lag method: how mediated dependencies are sorted out.
		final TimeSeriesDiscovery.Method method = TimeSeriesDiscovery.Method
				.parse(jParameters.optString("timeSeriesMethod", null));
		discovery.withMethod(method);
		if (method == TimeSeriesDiscovery.Method.PCMCI) {
			if (jParameters.has("significanceLevel")) {
				discovery.withSignificanceLevel(jParameters.getDouble("significanceLevel"));
			}
			if (jParameters.has("pcSignificanceLevel")) {
				discovery.withPcSignificanceLevel(jParameters.getDouble("pcSignificanceLevel"));
			}
			if (jParameters.has("falseDiscoveryRate")) {
				// Only "benjaminiyekutieli", in any case, selects Benjamini-Yekutieli; an absent
				// or other value falls back to Benjamini-Hochberg.
				discovery.withFalseDiscoveryRate(
						jParameters.getDouble("falseDiscoveryRate"),
						"benjaminiyekutieli".equalsIgnoreCase(
								jParameters.optString("falseDiscoveryProcedure", ""))
								? FalseDiscoveryRate.Procedure.BENJAMINI_YEKUTIELI
								: FalseDiscoveryRate.Procedure.BENJAMINI_HOCHBERG);
			}
		}
		final StructureDiscovery.Algorithm named =
				GeneralStructureDiscoveryNode.namedAlgorithm(algorithm);
		// With AUTO, no algorithm is set, leaving the choice to the discovery.
		if (named != StructureDiscovery.Algorithm.AUTO) {
			discovery.withAlgorithm(named);
		}
		discovery.withSearchSettings(learner -> {
			if (jParameters.has("score")) {
				// The name is upper-cased before valueOf, so "bic" and "BIC" match; an unknown
				// name throws IllegalArgumentException.
				learner.withScoreType(StructureDiscovery.ScoreType
						.valueOf(jParameters.getString("score").toUpperCase(Locale.ROOT)));
			}
			if (jParameters.has("penaltyDiscount")) {
				learner.withPenaltyDiscount(jParameters.getDouble("penaltyDiscount"));
			}
			// The same significanceLevel key also sets the PCMCI threshold above, so one value
			// drives both.
			if (jParameters.has("significanceLevel")) {
				learner.withSignificanceLevel(jParameters.getDouble("significanceLevel"));
			}
			if (jParameters.has("maxInDegree")) {
				learner.withMaxInDegree(jParameters.getInt("maxInDegree"));
			}
			if (jParameters.has("independenceTest")) {
				learner.withIndependenceTest(StructureDiscovery.TestType
						.parse(jParameters.optString("independenceTest", null)));
			}
		});
		final TimeSeriesDiscovery.Result result = discovery.learn();
		final String label = node.getLabel();
		final JSONObject model = result.toDynamicModel(label, label);
		// Roles are applied before writing, so the saved model carries them.
		roles.applyTo(model);
		ctx.files().write(node.getModelPath(ctx), model.toString(2).getBytes(StandardCharsets.UTF_8));

		final boolean pcmci = method == TimeSeriesDiscovery.Method.PCMCI;
		final List<List<Object>> edgeTable = new ArrayList<>();
		// The pValue column appears only for PCMCI; header and row shapes must match, so both use
		// the same flag.
		edgeTable.add(pcmci
				? Arrays.<Object>asList("parent", "child", "lag", "pValue")
				: Arrays.<Object>asList("parent", "child", "lag"));
		for (final TimeSeriesDiscovery.LaggedLink link : result.getLinks()) {
			edgeTable.add(pcmci
					? Arrays.<Object>asList(link.getParent(), link.getChild(),
					link.getLag(), link.getPValue())
					: Arrays.<Object>asList(link.getParent(), link.getChild(), link.getLag()));
		}
		ctx.files().write(ctx.getOutputDirPath().resolve(label + ".csv"),
				CsvWriter.toBytes(edgeTable, ","));

		for (final String line : result.describeLatents()) {
			BLogger.logConditional("Discovery '" + label + "': " + line);
		}
		final int latents = result.getLatents().size();
		final Set<String> latentNames = new LinkedHashSet<>();
		for (final TimeSeriesDiscovery.LatentCause latent : result.getLatents()) {
			latentNames.add(latent.getName());
		}
		// Links whose parent is a latent are excluded from both counts, and lagged also requires
		// lag > 0. For example, A->B lag 0, A->B lag 1 and L1->A lag 0 with L1 latent give
		// observed 2 and lagged 1.
		long observed = result.getLinks().stream()
				.filter(link -> !latentNames.contains(link.getParent())).count();
		long lagged = result.getLinks().stream()
				.filter(link -> link.getLag() > 0
						&& !latentNames.contains(link.getParent())).count();
		// Above one series, the summary notes that they were pooled.
		final int seriesCount = discovery.getSeriesCount();
		BLogger.logConditional("Discovery complete: " + label
				+ " (time series"
				+ (pcmci ? " by PCMCI, " : ", ")
				+ observed + " links, "
				+ lagged + " of them across steps"
				+ (latents > 0 ? ", " + latents + " unmeasured common causes" : "")
				+ (seriesCount > 1 ? ", " + seriesCount + " series pooled" : "") + ")");
		// getJSONObject throws if the dynamic model has no "model" key.
		node.setResult(model.getJSONObject("model"));
		node.setStatusMessage("Found " + observed + " links over time, "
				+ lagged + " of them from earlier steps"
				+ (latents > 0 ? ", and " + latents + " unmeasured common cause"
						+ (latents == 1 ? "" : "s") : "")
				+ (seriesCount > 1 ? ", over " + seriesCount
						+ " series (the time table holds the longest)" : "")
				+ "; written as a dynamic network.");
		node.setStatus(GraphNode.Status.success);
	}

	/** A dynamic network is time-aware; standard prior charts are not offered for it. */
	@Override
	public String priorChartsUnavailableReason(final GraphExecutionContext ctx) {
		return DYNAMIC_NETWORK;
	}
}
