package com.valsafen.learning.structure.objects;

import com.valsafen.learning.structure.causal.CausalGraph;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds a multi-network model out of a flat model and a module partition
 * found by {@link ModuleFinder}.
 */
public final class ModuleModel {

  /**
   * The id and name of the network that collects the unlinked nodes.
   */
  public static final String UNLINKED_NETWORK = "unlinked";

  /**
   * Only static members; no instances are made.
   */
  private ModuleModel() {
    // utility class
  }

  /**
   * Decomposes a flat model into network form: one network per module, holding
   * copies of its members and input copies of the external parents feeding
   * them, plus a network of the unlinked nodes when there are any. An input
   * whose node has parents gets a placeholder table, and a {@code Marginals}
   * link runs from its home module to every module that uses it as an input;
   * its copy in the home module is marked as an output.
   *
   * @param source    the flat model (an object holding it under {@code model}
   *                  works too)
   * @param partition the decomposition
   * @param ids       the module names, by module id
   *
   * @return the module model
   */
  public static JSONObject build(JSONObject source, ModuleFinder.Partition partition,
          List<String> ids) {
    JSONObject jSource = source.has("model") ? source.getJSONObject("model") : source;
    // the source nodes and the parents of each node, by node id
    Map<String, JSONObject> nodeById = new LinkedHashMap<>();
    Map<String, List<String>> parentsOf = new LinkedHashMap<>();
    JSONArray networks = jSource.optJSONArray("networks");
    for (int n = 0; networks != null && n < networks.length(); n++) {
      JSONObject network = networks.getJSONObject(n);
      JSONArray nodes = network.optJSONArray("nodes");
      for (int i = 0; nodes != null && i < nodes.length(); i++) {
        JSONObject node = nodes.getJSONObject(i);
        // When several networks define an id, the first definition wins.
        nodeById.putIfAbsent(node.getString("id"), node);
      }
      JSONArray links = network.optJSONArray("links");
      for (int i = 0; links != null && i < links.length(); i++) {
        JSONObject link = links.getJSONObject(i);
        // Parents are gathered across all networks. A link listed twice gives its parent twice,
        // and so two links in the output.
        parentsOf.computeIfAbsent(link.getString("child"), k -> new ArrayList<>()).add(link.getString("parent"));
      }
    }
    CausalGraph graph = partition.getGraph();
    int[] moduleOf = partition.getModuleOf();
    JSONArray outNetworks = new JSONArray();
    JSONArray crossLinks = new JSONArray();
    // every node used as an input somewhere, to be marked as an output at home
    Set<String> outputs = new LinkedHashSet<>();
    Map<String, JSONObject> homeCopyById = new LinkedHashMap<>();
    for (int m = 0; m < partition.getModuleCount(); m++) {
      Set<String> members = new LinkedHashSet<>();
      for (int v : partition.members(m)) {
        members.add(graph.getName(v));
      }
      JSONArray nodes = new JSONArray();
      JSONArray links = new JSONArray();
      Set<String> inputs = new LinkedHashSet<>();
      for (String member : members) {
        // A member defined by no network gets a bare placeholder.
        JSONObject copy = copyOf(nodeById.get(member), member);
        nodes.put(copy);
        homeCopyById.put(member, copy);
        // Links from external parents stay in the network; the parent joins it below as an input
        // copy.
        for (String parent : parentsOf.getOrDefault(member, new ArrayList<>())) {
          links.put(new JSONObject().put("parent", parent).put("child", member));
          if (!members.contains(parent)) {
            inputs.add(parent);
          }
        }
      }
      for (String input : inputs) {
        JSONObject copy = copyOf(nodeById.get(input), input);
        // The input's copy must have a configuration, or getJSONObject throws.
        JSONObject configuration = copy.getJSONObject("configuration");
        configuration.put("input", true);
        configuration.remove("output");
        // A root input keeps its own table, since that table needs no parents.
        if (!parentsOf.getOrDefault(input, new ArrayList<>()).isEmpty()) {
          // its parents are not in this network, so its table is a placeholder
          configuration.put("table", placeholderTable(configuration));
        }
        nodes.put(copy);
        // An unlinked parent has home -1, and then ids.get throws.
        int home = moduleOf[graph.indexOf(input)];
        crossLinks.put(new JSONObject()
                .put("sourceNetwork", ids.get(home))
                .put("sourceNode", input)
                .put("targetNetwork", ids.get(m))
                .put("targetNode", input)
                .put("type", "Marginals"));
        outputs.add(input);
      }
      outNetworks.put(new JSONObject()
              .put("id", ids.get(m))
              .put("name", ids.get(m))
              .put("nodes", nodes)
              .put("links", links));
    }
    // Outputs are marked only after every module is built, because a node's home network may come
    // before or after the networks using it. The stored copy is the same object held in the home
    // nodes array.
    for (String output : outputs) {
      JSONObject copy = homeCopyById.get(output);
      // No copy when the input has no home module among the built networks.
      if (copy != null) {
        copy.getJSONObject("configuration").put("output", true);
      }
    }
    JSONArray unlinked = new JSONArray();
    for (int v = 0; v < moduleOf.length; v++) {
      if (moduleOf[v] < 0) {
        unlinked.put(copyOf(nodeById.get(graph.getName(v)), graph.getName(v)));
      }
    }
    if (unlinked.length() > 0) {
      outNetworks.put(new JSONObject()
              .put("id", UNLINKED_NETWORK)
              .put("name", UNLINKED_NETWORK)
              .put("nodes", unlinked)
              .put("links", new JSONArray()));
    }
    JSONObject jModel = new JSONObject().put("networks", outNetworks).put("links", crossLinks);
    if (jSource.has("settings")) {
      jModel.put("settings", jSource.get("settings"));
    }
    return new JSONObject().put("model", jModel);
  }

  /**
   * Copies a flat model node for a module network, without its input and
   * output flags; a node that is not found gets a bare placeholder.
   *
   * @param node the flat model node when found
   * @param id   the node id
   *
   * @return the copy
   */
  private static JSONObject copyOf(JSONObject node, String id) {
    if (node == null) {
      // a node defined by no network: a bare simulated placeholder
      JSONObject bare = new JSONObject().put("id", id).put("name", id);
      JSONObject configuration = new JSONObject().put("type", "ContinuousInterval").put("simulated", true);
      configuration.put("table", new JSONObject().put("type", "Expression")
              .put("expressions", new JSONArray().put("Arithmetic(0.0)")));
      return bare.put("configuration", configuration);
    }
    // The copy is serialised and parsed again, so flag edits never reach the source model.
    JSONObject copy = new JSONObject(node.toString());
    JSONObject configuration = copy.optJSONObject("configuration");
    if (configuration != null) {
      configuration.remove("input");
      configuration.remove("output");
    }
    return copy;
  }

  /**
   * A placeholder table shaped to the configuration: a uniform table for a
   * non-simulated node with states, a constant-zero expression otherwise.
   *
   * @param configuration the node configuration
   *
   * @return the placeholder table
   */
  static JSONObject placeholderTable(JSONObject configuration) {
    JSONArray states = configuration.optJSONArray("states");
    boolean simulated = configuration.optBoolean("simulated", false);
    if (!simulated && states != null && states.length() > 0) {
      JSONArray probabilities = new JSONArray();
      for (int s = 0; s < states.length(); s++) {
        // Each state gets a one-entry row, so 4 states give 0.25 each.
        probabilities.put(new JSONArray().put(1d / states.length()));
      }
      return new JSONObject().put("type", "Manual").put("probabilities", probabilities);
    }
    return new JSONObject().put("type", "Expression")
            .put("expressions", new JSONArray().put("Arithmetic(0.0)"));
  }

}
