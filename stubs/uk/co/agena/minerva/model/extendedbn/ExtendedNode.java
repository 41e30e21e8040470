// Stands in for the Bayesian-network engine's extended node, built from a model node's configuration.
package uk.co.agena.minerva.model.extendedbn;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.agena.minerva.util.model.Variable;
import uk.co.agena.minerva.util.model.VariableList;

/**
 * The logic behind one model node. Its function mode follows the table type: 0 for a
 * {@code Manual} table of probabilities, 1 for an {@code Expression} table (its first expression),
 * 2 for a {@code Partitioned} table (one expression per state combination of its
 * {@code partitions} parents, first slowest).
 */
public class ExtendedNode {

    private final String id;
    private final List<String> states;
    private final int mode;
    private final List<ExtendedNodeFunction> functions = new ArrayList<>();
    private final List<String> partitions = new ArrayList<>();
    private final VariableList variables;
    private float[][] npt;
    private ExtendedBN bn;

    /**
     * Builds the logic from a model node's configuration.
     *
     * @param id            the model node's id
     * @param states        the node's state labels
     * @param configuration the node's configuration, with its {@code table} and optional
     *                      {@code variables} object (name to value)
     */
    public ExtendedNode(String id, List<String> states, JSONObject configuration) {
        this.id = id;
        this.states = states;
        JSONObject table = configuration.optJSONObject("table");
        String type = table == null ? "Manual" : table.optString("type", "Manual");
        mode = "Expression".equals(type) ? 1 : "Partitioned".equals(type) ? 2 : 0;
        JSONArray expressions = table == null ? null : table.optJSONArray("expressions");
        for (int i = 0; mode > 0 && expressions != null && i < (mode == 1 ? Math.min(1, expressions.length()) : expressions.length()); i++) {
            functions.add(ExtendedNodeFunction.parse(expressions.getString(i)));
        }
        JSONArray parents = table == null ? null : table.optJSONArray("partitions");
        for (int i = 0; mode == 2 && parents != null && i < parents.length(); i++) {
            partitions.add(parents.getString(i));
        }
        JSONArray probabilities = table == null ? null : table.optJSONArray("probabilities");
        if (mode == 0 && probabilities != null) {
            npt = new float[probabilities.length()][];
            for (int s = 0; s < npt.length; s++) {
                JSONArray row = probabilities.getJSONArray(s);
                npt[s] = new float[row.length()];
                for (int c = 0; c < row.length(); c++) {
                    npt[s][c] = (float) row.getDouble(c);
                }
            }
        }
        List<Variable> list = new ArrayList<>();
        JSONObject declared = configuration.optJSONObject("variables");
        if (declared != null) {
            for (String name : declared.keySet()) {
                list.add(new Variable(name, declared.get(name)));
            }
        }
        variables = new VariableList(list);
    }

    void attach(ExtendedBN owner) {
        this.bn = owner;
    }

    List<String> getStates() {
        return states;
    }

    /** @return the id of the model node this logic belongs to */
    public String getConnNodeId() {
        return id;
    }

    /** @return 0 for a table of probabilities, 1 for one function, 2 for partitioned functions */
    public int getFunctionMode() {
        return mode;
    }

    /** @return the function of mode 1, or null */
    public ExtendedNodeFunction getCurrentNodeFunction() {
        return mode == 1 && !functions.isEmpty() ? functions.get(0) : null;
    }

    /** @return the functions of mode 2, one per partition */
    public List<ExtendedNodeFunction> getCurrentPartitionedModelNodeFunctions() {
        return mode == 2 ? functions : List.of();
    }

    /** @return the logic nodes of the parents the partitions run over, in order */
    public List<ExtendedNode> getPartitionedExpressionModelNodes() {
        List<ExtendedNode> out = new ArrayList<>();
        for (String parent : partitions) {
            out.add(bn.getExtendedNode(parent));
        }
        return out;
    }

    /** @return the node's expression variables */
    public VariableList getExpressionVariables() {
        return variables;
    }

    /** @return the table as [state][parent combination], or null before a function's table is generated */
    public float[][] getNPT() {
        return npt;
    }

    void setNPT(float[][] npt) {
        this.npt = npt;
    }
}
