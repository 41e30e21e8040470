package com.valsafen.learning.structure.objects;

import com.valsafen.learning.structure.causal.CausalGraph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Finds the modules of a causal graph: which groups of nodes belong together,
 * what each group needs from the outside and what it offers to it.
 * <p>
 * Communities are found by weighted modularity maximisation (the Louvain method)
 * over the undirected collapse of the causal graph, each edge weighted by its
 * link confidence. Cycles between modules can be removed afterwards by merging
 * the modules that reach each other.
 */
public final class ModuleFinder {

  /**
   * Only static members; no instances are made.
   */
  private ModuleFinder() {
    // utility class
  }

  /**
   * The result of a search: the causal graph, one community id per node
   * ({@code -1} marks the isolated), the number of communities, the modularity
   * the partition scored, and the weighted adjacency the score was taken on.
   */
  public static final class Partition {

    /** The causal graph the partition is over. */
    private final CausalGraph graph;
    /** The community id of each node, {@code -1} for the isolated. */
    private final int[] moduleOf;
    /** The number of distinct community ids. */
    private final int moduleCount;
    /** The weighted modularity of the partition. */
    private final double modularity;
    /** The weighted adjacency the modularity was taken on, undirected. */
    private final double[][] weight;

    /** The resolution the partition was found at. */
    private final double resolution;

    /**
     * The modularity is computed once, here, so every partition derived from this one is rescored
     * on the same weights and resolution. The array is kept as given, not copied.
     */
    Partition(CausalGraph graph, int[] moduleOf, int moduleCount, double[][] weight, double resolution) {
      this.graph = graph;
      this.moduleOf = moduleOf;
      this.moduleCount = moduleCount;
      this.weight = weight;
      this.resolution = resolution;
      this.modularity = modularity(weight, moduleOf, resolution);
    }

    /**
     * Gets the causal graph the partition is over.
     *
     * @return the causal graph
     */
    public CausalGraph getGraph() {
      return graph;
    }

    /**
     * Gets the community id of each node, {@code -1} for the isolated.
     *
     * @return the module assignment
     */
    public int[] getModuleOf() {
      // A copy, so callers cannot change the assignment this partition scored.
      return moduleOf.clone();
    }

    /**
     * Gets the number of communities.
     *
     * @return the module count
     */
    public int getModuleCount() {
      return moduleCount;
    }

    /**
     * Gets the modularity the partition scored.
     *
     * @return the modularity
     */
    public double getModularity() {
      return modularity;
    }

    /**
     * Gets the members of a community, by node index.
     *
     * @param m the community id
     *
     * @return the node indices, in causal graph order
     */
    public List<Integer> members(int m) {
      List<Integer> out = new ArrayList<>();
      for (int v = 0; v < moduleOf.length; v++) {
        if (moduleOf[v] == m) {
          out.add(v);
        }
      }
      return out;
    }

    /**
     * Merges the communities that reach each other over the links between them
     * into one, directed links counting one way and undirected links both ways,
     * so the links between the resulting modules form no cycle.
     *
     * @return this partition when it is already acyclic, the merged one otherwise
     */
    public Partition acyclic() {
      boolean[][] reach = new boolean[moduleCount][moduleCount];
      // Links touching an isolated node or staying inside one module never create reach.
      for (int[] edge : graph.edgeList()) {
        int a = moduleOf[edge[0]];
        int b = moduleOf[edge[1]];
        if (a < 0 || b < 0 || a == b) {
          continue;
        }
        // A link directed neither way counts both ways, so any undirected cross link forces its
        // two modules to merge.
        if (graph.isDirected(edge[0], edge[1])) {
          reach[a][b] = true;
        } else if (graph.isDirected(edge[1], edge[0])) {
          reach[b][a] = true;
        } else {
          reach[a][b] = true;
          reach[b][a] = true;
        }
      }
      // the transitive closure
      for (int via = 0; via < moduleCount; via++) {
        for (int a = 0; a < moduleCount; a++) {
          if (reach[a][via]) {
            for (int b = 0; b < moduleCount; b++) {
              reach[a][b] |= reach[via][b];
            }
          }
        }
      }
      // a and b must merge when each reaches the other
      int[] component = new int[moduleCount];
      Arrays.fill(component, -1);
      int count = 0;
      // After the closure, mutual reach is transitive, so comparing each b with the first unplaced
      // a gathers the whole group. Ids come out dense, in order of the lowest module id in each
      // group.
      for (int a = 0; a < moduleCount; a++) {
        if (component[a] >= 0) {
          continue;
        }
        component[a] = count;
        for (int b = a + 1; b < moduleCount; b++) {
          if (reach[a][b] && reach[b][a]) {
            component[b] = count;
          }
        }
        count++;
      }
      // No pair merged, so the same object is returned, not a copy.
      if (count == moduleCount) {
        return this;
      }
      int[] merged = new int[moduleOf.length];
      for (int v = 0; v < moduleOf.length; v++) {
        // Isolated nodes stay at -1 through the merge.
        merged[v] = moduleOf[v] < 0 ? -1 : component[moduleOf[v]];
      }
      return new Partition(graph, merged, count, weight, resolution);
    }

    /**
     * Finds the merges between this partition and a finer one: the modules of
     * this partition each made out of several modules of the finer one.
     *
     * @param finer a partition at a higher resolution of the same graph
     *
     * @return the merges, each a list of the finer partition's module ids it absorbed
     */
    public List<List<Integer>> mergesOf(Partition finer) {
      // Both partitions must assign the same nodes, since the finer assignment is indexed by this
      // one's node indices. Nodes isolated in the finer partition are skipped.
      List<List<Integer>> out = new ArrayList<>();
      for (int m = 0; m < moduleCount; m++) {
        Set<Integer> parts = new LinkedHashSet<>();
        for (int v = 0; v < moduleOf.length; v++) {
          if (moduleOf[v] == m && finer.moduleOf[v] >= 0) {
            parts.add(finer.moduleOf[v]);
          }
        }
        // A module matching a single finer module is no merge.
        if (parts.size() > 1) {
          out.add(new ArrayList<>(parts));
        }
      }
      return out;
    }

  }

  /**
   * Finds the modules of a causal graph by weighted modularity maximisation over
   * the undirected link structure, at a given resolution (higher finds more,
   * smaller modules, lower fewer, larger ones).
   *
   * @param graph      the causal graph
   * @param confidence the link confidences by {@link #pairKey}, a missing,
   *                   nonpositive or non-finite confidence weighing 1, null for
   *                   every edge weighted 1
   * @param resolution the resolution parameter
   *
   * @return the partition
   */
  public static Partition find(CausalGraph graph, Map<String, Double> confidence, double resolution) {
    // A dense n by n matrix holds the weights, so memory grows with the square of the node count.
    int n = graph.size();
    double[][] weight = new double[n][n];
    for (int[] edge : graph.edgeList()) {
      double w = 1;
      if (confidence != null) {
        Double c = confidence.get(pairKey(graph.getName(edge[0]), graph.getName(edge[1])));
        // only a positive, finite confidence replaces the default weight
        if (c != null && c > 0 && Double.isFinite(c)) {
          w = c;
        }
      }
      // Assignment, not a sum: a pair listed twice keeps its last weight.
      weight[edge[0]][edge[1]] = w;
      weight[edge[1]][edge[0]] = w;
    }
    int[] community = louvain(weight, resolution);
    // renumber, flagging the isolated
    int[] moduleOf = new int[n];
    Map<Integer, Integer> renumber = new LinkedHashMap<>();
    for (int v = 0; v < n; v++) {
      boolean linked = false;
      for (int u = 0; u < n && !linked; u++) {
        linked = weight[v][u] > 0;
      }
      if (!linked) {
        moduleOf[v] = -1;
      } else {
        Integer m = renumber.get(community[v]);
        if (m == null) {
          m = renumber.size();
          renumber.put(community[v], m);
        }
        moduleOf[v] = m;
      }
    }
    return new Partition(graph, moduleOf, renumber.size(), weight, resolution);
  }

  /**
   * Gets the link key for a confidence map, independent of the order of the two
   * node names.
   *
   * @param a a node name
   * @param b the other node name
   *
   * @return the key
   */
  public static String pairKey(String a, String b) {
    // The smaller name comes first, so pairKey("B", "A") and pairKey("A", "B") both give "A", a
    // tab, then "B".
    return a.compareTo(b) <= 0 ? a + '\t' + b : b + '\t' + a;
  }

  /**
   * Runs the Louvain method on a weighted adjacency: node moves to the
   * neighbouring community of best modularity gain, then communities collapse
   * to nodes, until no move helps.
   *
   * @param weight     the symmetric weighted adjacency
   * @param resolution the resolution parameter
   *
   * @return the community per node
   */
  static int[] louvain(double[][] weight, double resolution) {
    // membership maps each original node to its node on the current level.
    int n = weight.length;
    int[] membership = new int[n];
    for (int v = 0; v < n; v++) {
      membership[v] = v;
    }
    double[][] level = weight;
    while (true) {
      int[] local = moveNodes(level, resolution);
      int count = 0;
      for (int c : local) {
        count = Math.max(count, c + 1);
      }
      // Labels are dense, so count equals the number of communities. When it equals the level
      // size, nothing merged. Each other round shrinks the level, so the loop ends within n
      // rounds.
      if (count == level.length) {
        return membership;
      }
      // lift the level assignment to the originals
      for (int v = 0; v < n; v++) {
        membership[v] = local[membership[v]];
      }
      // collapse the communities to nodes
      double[][] next = new double[count][count];
      for (int i = 0; i < level.length; i++) {
        for (int j = 0; j < level.length; j++) {
          next[local[i]][local[j]] += level[i][j];
        }
      }
      level = next;
    }
  }

  /**
   * Runs the node moves of the Louvain method on one level: repeated passes over
   * the nodes, each moved to the neighbouring community of largest modularity
   * gain.
   *
   * @param a          the symmetric weighted adjacency of this level
   * @param resolution the resolution parameter
   *
   * @return the community per node, labels from 0
   */
  private static int[] moveNodes(double[][] a, double resolution) {
    // Degrees include the diagonal self-loops. twoM is the sum of every entry, twice the total
    // link weight of a symmetric matrix.
    int n = a.length;
    double[] degree = new double[n];
    double twoM = 0;
    for (int i = 0; i < n; i++) {
      for (int j = 0; j < n; j++) {
        degree[i] += a[i][j];
      }
      twoM += degree[i];
    }
    int[] community = new int[n];
    double[] total = new double[n]; // the degree sum of each community
    for (int i = 0; i < n; i++) {
      community[i] = i;
      total[i] = degree[i];
    }
    if (twoM <= 0) {
      return community; // no edges, every node its own community
    }
    boolean moved = true;
    int passes = 0;
    // The cap bounds the passes should moves keep alternating.
    while (moved && passes++ < 1_000) {
      moved = false;
      for (int i = 0; i < n; i++) {
        if (degree[i] == 0) {
          continue; // an isolated node stays where it is
        }
        int own = community[i];
        // i leaves its own community first, so staying is scored like joining it from outside.
        total[own] -= degree[i];
        // the weight from i to each neighbouring community
        double[] linksTo = new double[n];
        for (int j = 0; j < n; j++) {
          if (j != i && a[i][j] > 0) {
            linksTo[community[j]] += a[i][j];
          }
        }
        int best = own;
        // The modularity gain up to a constant factor, enough for comparing. For example, links 3,
        // community total 10, degree 4, twoM 40 and resolution 1 give 3 - 10*4/40 = 2.
        double bestGain = linksTo[own] - resolution * total[own] * degree[i] / twoM;
        for (int c = 0; c < n; c++) {
          // Only communities i links to are candidates. Staying wins ties, then the lowest id.
          if (c == own || linksTo[c] <= 0) {
            continue;
          }
          double gain = linksTo[c] - resolution * total[c] * degree[i] / twoM;
          // The margin keeps rounding noise from triggering moves.
          if (gain > bestGain + 1e-12) {
            best = c;
            bestGain = gain;
          }
        }
        total[best] += degree[i];
        if (best != own) {
          community[i] = best;
          moved = true;
        }
      }
    }
    // renumber densely
    int[] renumbered = new int[n];
    Map<Integer, Integer> ids = new LinkedHashMap<>();
    for (int i = 0; i < n; i++) {
      Integer id = ids.get(community[i]);
      if (id == null) {
        id = ids.size();
        ids.put(community[i], id);
      }
      renumbered[i] = id;
    }
    return renumbered;
  }

  /**
   * Scores a partition by weighted modularity with resolution: community
   * internal weight minus the resolution times its expected weight under the
   * degree-preserving null, over the whole weight. Isolated nodes score as
   * singleton communities.
   *
   * @param weight     the symmetric weighted adjacency
   * @param moduleOf   the community per node, {@code -1} for the isolated
   * @param resolution the resolution parameter
   *
   * @return the modularity
   */
  static double modularity(double[][] weight, int[] moduleOf, double resolution) {
    int n = weight.length;
    double twoM = 0;
    double[] degree = new double[n];
    for (int i = 0; i < n; i++) {
      for (int j = 0; j < n; j++) {
        degree[i] += weight[i][j];
      }
      twoM += degree[i];
    }
    if (twoM <= 0) {
      return 0; // no edges, no score
    }
    // the internal weight and degree sum per community, isolated nodes singled
    Map<Integer, double[]> byModule = new LinkedHashMap<>();
    for (int i = 0; i < n; i++) {
      // Each isolated node gets its own negative key, node 3 getting -4, so it never shares a key
      // with a community or another isolated node.
      int m = moduleOf[i] >= 0 ? moduleOf[i] : -1 - i;
      double[] sums = byModule.computeIfAbsent(m, k -> new double[2]);
      sums[1] += degree[i];
      for (int j = 0; j < n; j++) {
        int mj = moduleOf[j] >= 0 ? moduleOf[j] : -1 - j;
        if (mj == m) {
          sums[0] += weight[i][j]; // counted from both ends, as the null is
        }
      }
    }
    double q = 0;
    for (double[] sums : byModule.values()) {
      // Two disjoint unit triangles at resolution 1: twoM 12, each community 6/12 - (6/12)^2 =
      // 0.25, Q = 0.5.
      q += sums[0] / twoM - resolution * (sums[1] / twoM) * (sums[1] / twoM);
    }
    return q;
  }

  /**
   * Describes a partition for the modeller: each module with its members, its
   * inputs (each external parent with its module and the members it feeds), its
   * outputs (each member with the external nodes it feeds), its internal link
   * count, and every cross link as an oriented edge.
   *
   * @param partition the partition
   * @param names     the module names, by module id
   *
   * @return the description
   */
  public static JSONObject describe(Partition partition, List<String> names) {
    // names must hold an entry for every module id.
    CausalGraph graph = partition.graph;
    int[] moduleOf = partition.moduleOf;
    JSONArray modules = new JSONArray();
    JSONArray crossLinks = new JSONArray();
    // per module: inputs per external parent (the members it feeds),
    // outputs per member (the external nodes it feeds)
    int[] internal = new int[partition.moduleCount];
    List<Map<String, JSONArray>> inputs = new ArrayList<>();
    List<Map<String, JSONArray>> outputs = new ArrayList<>();
    for (int m = 0; m < partition.moduleCount; m++) {
      inputs.add(new LinkedHashMap<>());
      outputs.add(new LinkedHashMap<>());
    }
    for (int[] edge : graph.edgeList()) {
      int from = edge[0];
      int to = edge[1];
      // Links are oriented parent-first. An undirected link keeps its edge list order.
      if (graph.isDirected(to, from)) {
        from = edge[1];
        to = edge[0]; // orient directed links parent-first
      }
      int a = moduleOf[from];
      int b = moduleOf[to];
      // Every edge end has a positive weight, so in a partition built by find neither end is -1
      // here.
      if (a == b) {
        internal[a]++;
        continue;
      }
      boolean directed = graph.isDirected(from, to);
      crossLinks.put(new JSONObject()
              .put("from", graph.getName(from))
              .put("to", graph.getName(to))
              .put("fromModule", names.get(a))
              .put("toModule", names.get(b))
              .put("directed", directed)
              .put("weight", partition.weight[from][to]));
      // Inputs are keyed by the external parent and outputs by the member that feeds out, each
      // listing the nodes on the far side.
      inputs.get(b).computeIfAbsent(graph.getName(from), k -> new JSONArray()).put(graph.getName(to));
      outputs.get(a).computeIfAbsent(graph.getName(from), k -> new JSONArray()).put(graph.getName(to));
    }
    for (int m = 0; m < partition.moduleCount; m++) {
      JSONArray members = new JSONArray();
      for (int v : partition.members(m)) {
        members.put(graph.getName(v));
      }
      JSONArray in = new JSONArray();
      for (Map.Entry<String, JSONArray> e : inputs.get(m).entrySet()) {
        in.put(new JSONObject()
                .put("node", e.getKey())
                .put("module", names.get(moduleOf[graph.indexOf(e.getKey())]))
                .put("feeds", e.getValue()));
      }
      JSONArray out = new JSONArray();
      for (Map.Entry<String, JSONArray> e : outputs.get(m).entrySet()) {
        out.put(new JSONObject().put("node", e.getKey()).put("feeds", e.getValue()));
      }
      modules.put(new JSONObject()
              .put("id", names.get(m))
              .put("members", members)
              .put("inputs", in)
              .put("outputs", out)
              .put("internalLinks", internal[m]));
    }
    JSONArray unlinked = new JSONArray();
    for (int v = 0; v < moduleOf.length; v++) {
      if (moduleOf[v] < 0) {
        unlinked.put(graph.getName(v));
      }
    }
    return new JSONObject()
            .put("modules", modules)
            .put("crossLinks", crossLinks)
            .put("unlinked", unlinked)
            .put("modularity", partition.modularity);
  }

}
