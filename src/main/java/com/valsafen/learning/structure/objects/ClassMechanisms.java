package com.valsafen.learning.structure.objects;

import com.valsafen.data.table.ColumnInfo;
import com.valsafen.learning.structure.causal.CausalGraph;
import com.valsafen.learning.structure.causal.DatasetSplit;
import com.valsafen.learning.structure.causal.GraphTransforms;
import com.valsafen.learning.structure.causal.Knowledge;
import com.valsafen.learning.structure.causal.MixedDataset;
import com.valsafen.learning.structure.causal.Score;
import com.valsafen.learning.structure.causal.StructureDiscovery;
import com.valsafen.learning.structure.causal.StructureMetrics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Compares how the mechanisms of one object class differ between its instances.
 *
 * <p>A class structure is learned from the pooled rows with the instance as an extra variable; each
 * instance is also learned alone and compared with it. For every role, instances are grouped by
 * whether scoring them apart under the class structure gains anything, using a clique partition that
 * is exact up to 12 instances and greedy beyond.
 */
public final class ClassMechanisms {

	private ClassMechanisms() {
	}

	/** Settings and limits of the analysis. */
	public static final class Options {

		/** The structure search used for the pooled and per-instance runs. */
		public StructureDiscovery.Algorithm algorithm = StructureDiscovery.DEFAULT_ALGORITHM;

		/** Most instances to compare; later ones are left out. */
		public int maxInstances = 30;

		/** Complete rows an instance must have to be compared rather than left out. */
		public int minRows = 30;

		/** Distinct values that still make a variable categorical rather than a measurement. */
		public int maxDiscreteStates = ColumnInfo.MAX_DISCRETE_STATES;

	}

	/**
	 * Compares the instances and returns both what was found and what was left out.
	 */
	public static JSONObject analyse(final List<String> roles, final List<String> instances,
			final List<List<List<String>>> rowsByInstance, final Options options) {
		final JSONObject out = new JSONObject();
		out.put("algorithm", options.algorithm.name());

		// Keep the instances that can be compared; record which were left out and the rows each lost.
		final JSONArray left = new JSONArray();
		final List<String> kept = new ArrayList<>();
		final List<List<String>> stacked = new ArrayList<>();
		final List<Integer> labels = new ArrayList<>();
		final JSONArray dropped = new JSONArray();

		for (int instIdx = 0; instIdx < instances.size(); instIdx++) {
			final List<List<String>> presentRows = new ArrayList<>();
			for (final List<String> row : rowsByInstance.get(instIdx)) {
				// A row counts only if it has exactly one value per role and none is null or
				// blank. Any other row is counted in rowsWithGaps.
				boolean full = row.size() == roles.size();
				for (int c = 0; full && c < row.size(); c++) {
					full = row.get(c) != null && !row.get(c).trim().isEmpty();
				}
				if (full) presentRows.add(row);
			}
			final int gaps = rowsByInstance.get(instIdx).size() - presentRows.size();
			if (gaps > 0) dropped.put(new JSONObject().put("instance", instances.get(instIdx)).put("rows", gaps));

			// The limit is checked before the row count and counts kept instances only. Once
			// maxInstances are kept, every later instance is left out as tooMany, whatever its
			// rows.
			if (kept.size() >= options.maxInstances) {
				left.put(new JSONObject().put("instance", instances.get(instIdx)).put("reason", "tooMany"));
			}
			else if (presentRows.size() < options.minRows) {
				left.put(new JSONObject().put("instance", instances.get(instIdx)).put("reason", "fewRows")
						.put("rows", presentRows.size()));
			}
			else {
				for (final List<String> row : presentRows) {
					stacked.add(row);
					// The label is the instance's index in kept. It is read before the add, so
					// labels run from 0 to kept.size() - 1.
					labels.add(kept.size());
				}
				kept.add(instances.get(instIdx));
			}
		}
		out.put("rowsWithGaps", dropped);
		out.put("leftOut", left);
		out.put("roles", new JSONArray(roles));
		// Even when nothing is analysed, the output still carries rowsWithGaps, leftOut and roles.
		if (kept.size() < 2) {
			return out.put("analysed", false).put("reason", "fewInstances");
		}
		if (roles.size() < 2) {
			// With fewer than two roles there are no links to compare.
			return out.put("analysed", false).put("reason", "fewRoles");
		}

		final int[] datasetOfRow = new int[labels.size()];
		for (int r = 0; r < datasetOfRow.length; r++) datasetOfRow[r] = labels.get(r);
		// The stacked rows of all kept instances, roles only.
		final MixedDataset data = MixedDataset.fromRows(roles, stacked, null, options.maxDiscreteStates);
		final DatasetSplit split = new DatasetSplit(kept, datasetOfRow);
		final int[] allVariables = range(roles.size());

		// Pooled search with the instance as an extra categorical variable that no role may point into;
		// roles adjacent to it change with the instance.
		int instance = roles.size();
		String instanceName = "instance";
		while (roles.contains(instanceName)) instanceName = "_" + instanceName;
		final List<String> withInstance = new ArrayList<>(roles);
		withInstance.add(instanceName);
		final List<List<String>> labelled = new ArrayList<>(stacked.size());
		for (int r = 0; r < stacked.size(); r++) {
			final List<String> row = new ArrayList<>(stacked.get(r));
			row.add(kept.get(datasetOfRow[r]));
			labelled.add(row);
		}
		final MixedDataset pooled = MixedDataset.fromRows(withInstance, labelled,
				Collections.singleton(instanceName), options.maxDiscreteStates);
		final Knowledge.Builder exogenous = Knowledge.builder(withInstance.size()).names(withInstance);
		// Forbidding every role-to-instance edge keeps the instance exogenous, so any adjacency
		// can only be read as the instance influencing the role.
		for (int role = 0; role < roles.size(); role++) exogenous.forbid(role, instance);
		final Knowledge knowledge = exogenous.build();
		final CausalGraph search = new StructureDiscovery(pooled).withAlgorithm(options.algorithm)
				.withKnowledge(knowledge).learn().getGraph();
		// Fall back to the searched graph when it cannot be turned into a DAG.
		CausalGraph searchDag = GraphTransforms.cpdagToDag(search, knowledge);
		// When cpdagToDag returns null, the searched graph stands in.
		if (searchDag == null) searchDag = search;
		final CausalGraph classGraph = new CausalGraph(roles);
		final CausalGraph classDag = new CausalGraph(roles);
		final JSONArray changes = new JSONArray();
		for (int a = 0; a < roles.size(); a++) {
			if (search.isAdjacent(a, instance)) changes.put(roles.get(a));
			for (int b = 0; b < roles.size(); b++) {
				if (a != b && search.isAdjacent(a, b)) classGraph.setEdge(a, b, search.markAt(b, a), search.markAt(a, b));
				// Only directed edges reach classDag. Undirected edges give no parents there,
				// which matters most when the searched graph stands in.
				if (searchDag.isDirected(a, b)) classDag.addDirected(a, b);
			}
		}
		out.put("analysed", true);
		// The class structure: the pooled search's links among the roles, with its edge marks.
		out.put("structure", links(classGraph));
		out.put("changesWithInstance", changes);
		out.put("data", data.isAllDiscrete() ? "categorical"
				: data.isAllContinuous() ? "measurements" : "mixed");

		// A structure learned from each instance alone, compared with the class structure.
		final JSONArray instanceFacts = new JSONArray();
		for (int instanceIndex = 0; instanceIndex < kept.size(); instanceIndex++) {
			final JSONObject fact = new JSONObject().put("instance", kept.get(instanceIndex))
					.put("rows", split.rowsOf(instanceIndex).length);
			try {
				final CausalGraph own = new StructureDiscovery(data.subset(split.rowsOf(instanceIndex), allVariables))
						.withAlgorithm(options.algorithm).learn().getGraph();
				// Distance is measured against classDag, while linksMissing and linksExtra use the
				// adjacencies of classGraph.
				final StructureMetrics.Result distance = StructureMetrics.compareAsCpdags(classDag, own);
				fact.put("structure", links(own));
				fact.put("shd", distance.shdTextbook);
				fact.put("adjacencyF1", finite(distance.adjacencyF1));
				fact.put("linksMissing", pairsOnlyIn(classGraph, own));
				fact.put("linksExtra", pairsOnlyIn(own, classGraph));
			}
			catch (final RuntimeException ex) {
				// One instance that cannot be learned should not discard the whole comparison; record the
				// failure and go on.
				fact.put("error", ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage());
			}
			instanceFacts.put(fact);
		}

		// For each pair of instances and each role, the score gain of keeping the pair apart, with the
		// role's parents taken from the class DAG.
		final int k = kept.size();
		final double[][][] gain = new double[roles.size()][k][k];        // score gain of keeping them apart
		for (int a = 0; a < k; a++) {
			for (int b = a + 1; b < k; b++) {
				// The rows of a come first. The fill marks only the rows of b with 1, so a's rows
				// keep 0.
				final int[] rows = concat(split.rowsOf(a), split.rowsOf(b));
				final int[] of = new int[rows.length];
				Arrays.fill(of, split.rowsOf(a).length, rows.length, 1);
				final MixedDataset pair = data.subset(rows, allVariables);
				// Both scores are on the same data; only whether the instances are split differs.
				final Score together
						= new StructureDiscovery(pair).newScore();
				final Score separate
						= new StructureDiscovery(pair)
								.withDatasetSplit(new DatasetSplit(Arrays.asList(kept.get(a), kept.get(b)), of))
								.newScore();
				for (int role = 0; role < roles.size(); role++) {
					final int[] parents = classDag.getParents(role);
					// A positive gain means scoring the two instances apart fits this role better
					// under the same parents.
					final double g = separate.localScore(role, parents) - together.localScore(role, parents);
					gain[role][a][b] = g;
					// The gain matrix is symmetric, and its diagonal stays 0.
					gain[role][b][a] = g;
				}
			}
		}

		// Two instances share a role's mechanism when keeping them apart gains nothing; the shared
		// mechanism is the largest group of instances that pairwise share it, and the rest differ.
		final JSONArray mechanisms = new JSONArray();
		final List<List<String>> differsByInstance = new ArrayList<>();
		for (int i = 0; i < k; i++) differsByInstance.add(new ArrayList<>());
		for (int role = 0; role < roles.size(); role++) {
			final boolean[][] same = new boolean[k][k];
			for (int a = 0; a < k; a++) {
				for (int b = 0; b < k; b++) {
					// A NaN gain fails the test, so the pair counts as sharing the mechanism.
					same[a][b] = a == b || !(gain[role][a][b] > 0.0);
				}
			}
			final List<List<Integer>> groups = cliquePartition(same);
			final JSONArray jGroups = new JSONArray();
			for (final List<Integer> group : groups) {
				final JSONArray members = new JSONArray();
				for (final int member : group) members.put(kept.get(member));
				jGroups.put(members);
			}
			// The first group is the first clique taken, the largest found. It is never empty
			// because at least two instances are kept.
			final List<Integer> shared = groups.get(0);
			final JSONArray differs = new JSONArray();
			for (int g = 0; g < k; g++) {
				if (shared.contains(g)) continue;
				double least = Double.POSITIVE_INFINITY;
				// An instance differs by its smallest gain against any member of the shared group.
				// A non-finite result is written as null.
				for (final int s : shared) least = Math.min(least, gain[role][g][s]);
				differs.put(new JSONObject().put("instance", kept.get(g)).put("scoreGain", finite(least)));
				differsByInstance.get(g).add(roles.get(role));
			}
			final JSONArray parents = new JSONArray();
			for (final int p : classDag.getParents(role)) parents.put(roles.get(p));
			// Only finite gains count. If none is finite, the value stays negative infinity and is
			// written as null.
			double largest = Double.NEGATIVE_INFINITY;
			for (int a = 0; a < k; a++) {
				for (int b = a + 1; b < k; b++) {
					if (Double.isFinite(gain[role][a][b])) largest = Math.max(largest, gain[role][a][b]);
				}
			}
			mechanisms.put(new JSONObject().put("role", roles.get(role)).put("parents", parents)
					.put("groups", jGroups).put("differs", differs).put("largestScoreGain", finite(largest)));
		}
		for (int g = 0; g < k; g++) {
			instanceFacts.getJSONObject(g).put("differingRoles", new JSONArray(differsByInstance.get(g)));
		}
		// Subclasses: instances with the same non-empty set of differing roles.
		final JSONArray subclasses = new JSONArray();
		final boolean[] placed = new boolean[k];
		for (int g = 0; g < k; g++) {
			// Instances with no differing roles join no subclass. Role lists are built in role
			// order, so equal sets compare equal as lists.
			if (placed[g] || differsByInstance.get(g).isEmpty()) continue;
			final JSONArray members = new JSONArray().put(kept.get(g));
			placed[g] = true;
			for (int h = g + 1; h < k; h++) {
				if (!placed[h] && differsByInstance.get(h).equals(differsByInstance.get(g))) {
					members.put(kept.get(h));
					placed[h] = true;
				}
			}
			subclasses.put(new JSONObject().put("instances", members)
					.put("differingRoles", new JSONArray(differsByInstance.get(g))));
		}
		out.put("instances", instanceFacts);
		out.put("mechanisms", mechanisms);
		out.put("subclasses", subclasses);
		return out;
	}

	private static Object finite(final double value) {
		return Double.isFinite(value) ? value : JSONObject.NULL;
	}

	/**
	 * The graph's edges; a directed edge is written from its tail to its head.
	 */
	static JSONArray links(final CausalGraph graph) {
		final JSONArray out = new JSONArray();
		for (final int[] edge : graph.edgeList()) {
			int i = edge[0];
			int j = edge[1];
			// Turns a directed edge so that its tail is written first. An undirected edge keeps
			// the order edgeList gives it.
			if (graph.isDirected(j, i)) {
				int swap = i;
				i = j;
				j = swap;
			}
			out.put(new JSONObject().put("from", graph.getName(i)).put("to", graph.getName(j))
					.put("directed", graph.isDirected(i, j)));
		}
		return out;
	}

	private static JSONArray pairsOnlyIn(final CausalGraph a, final CausalGraph b) {
		final JSONArray out = new JSONArray();
		for (final int[] edge : a.edgeList()) {
			if (!b.isAdjacent(edge[0], edge[1])) out.put(new JSONArray().put(a.getName(edge[0])).put(a.getName(edge[1])));
		}
		return out;
	}

	/**
	 * Partitions the nodes of a compatibility graph into groups that are pairwise compatible,
	 * repeatedly taking a largest clique: exact up to 12 remaining nodes, greedy beyond.
	 */
	static List<List<Integer>> cliquePartition(final boolean[][] same) {
		final int n = same.length;
		final List<Integer> remaining = new ArrayList<>();
		for (int i = 0; i < n; i++) remaining.add(i);
		final List<List<Integer>> groups = new ArrayList<>();
		while (!remaining.isEmpty()) {
			// At 12 nodes the exact search tries at most 4096 masks.
			final List<Integer> best = remaining.size() <= 12 ? maxCliqueExact(same, remaining) : maxCliqueGreedy(same, remaining);
			groups.add(best);
			// Every group holds at least one node, so the loop always ends. removeAll keeps the
			// remaining nodes in ascending order.
			remaining.removeAll(best);
		}
		return groups;
	}

	private static List<Integer> maxCliqueExact(final boolean[][] same, final List<Integer> nodes) {
		final int m = nodes.size();
		// Starts from the first node alone, so a graph with no compatible pairs still yields a
		// group.
		long bestMask = 1L; // a single node is always a clique
		int bestSize = 1;
		for (long mask = 1; mask < (1L << m); mask++) {
			final int size = Long.bitCount(mask);
			// Only strictly larger masks are tested. Among cliques of equal size, the first one
			// found is kept.
			if (size <= bestSize) continue;
			boolean clique = true;
			for (int a = 0; a < m && clique; a++) {
				if ((mask & (1L << a)) == 0) continue;
				for (int b = a + 1; b < m && clique; b++) {
					if ((mask & (1L << b)) != 0 && !same[nodes.get(a)][nodes.get(b)]) clique = false;
				}
			}
			if (clique) {
				bestMask = mask;
				bestSize = size;
			}
		}
		final List<Integer> out = new ArrayList<>();
		for (int a = 0; a < m; a++) {
			if ((bestMask & (1L << a)) != 0) out.add(nodes.get(a));
		}
		return out;
	}

	private static List<Integer> maxCliqueGreedy(final boolean[][] same, final List<Integer> nodes) {
		List<Integer> best = new ArrayList<>();
		for (final int start : nodes) {
			final List<Integer> clique = new ArrayList<>();
			clique.add(start);
			for (final int candidate : nodes) {
				if (candidate == start) continue;
				boolean fits = true;
				// A candidate joins only if it is compatible with every member so far. The result
				// therefore depends on the order of the nodes.
				for (final int member : clique) fits &= same[candidate][member];
				if (fits) clique.add(candidate);
			}
			// On ties, the clique from the earliest start is kept.
			if (clique.size() > best.size()) best = clique;
		}
		// Sorted so that greedy groups come out ascending, like exact ones.
		best.sort(Integer::compare);
		return best;
	}

	private static int[] range(final int n) {
		final int[] out = new int[n];
		for (int i = 0; i < n; i++) out[i] = i;
		return out;
	}

	private static int[] concat(final int[] a, final int[] b) {
		final int[] out = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}

}
