// Stands in for the Bayesian-network engine's extended network: the logic behind one model network.
package uk.co.agena.minerva.model.extendedbn;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import uk.co.agena.minerva.model.corebn.CoreBN;
import uk.co.agena.minerva.model.corebn.CoreBNNode;
import uk.co.agena.minerva.util.model.Variable;
import uk.co.agena.minerva.util.nptgenerator.ExpressionParser;

/** The logic nodes of a network over their core graph. */
public class ExtendedBN {

    private final Map<String, ExtendedNode> nodes = new LinkedHashMap<>();
    private final CoreBN core = new CoreBN();

    /** Adds a node's logic. */
    public void addNode(ExtendedNode node) {
        nodes.put(node.getConnNodeId(), node);
        core.addNode(node.getConnNodeId());
        node.attach(this);
    }

    /** Adds a link; a child's parents keep the order their links were added in. */
    public void addLink(String parentId, String childId) {
        core.getNodeWithAltId(childId).getParentNodes().add(core.getNodeWithAltId(parentId));
    }

    /** @return the logic of the model node with this id, or null */
    public ExtendedNode getExtendedNode(String id) {
        return nodes.get(id);
    }

    /** @return the core graph */
    public CoreBN getConnBN() {
        return core;
    }

    /**
     * Generates a function node's table: for each combination of its parents' states (first
     * parent slowest) the parents are bound to their labels, a number where the label is one, and
     * the {@code Arithmetic} expression that applies is evaluated; its value's state gets
     * probability 1.
     *
     * @throws IllegalArgumentException a function other than Arithmetic, or a value that is no state
     */
    public void regenerateNPT(ExtendedNode node) throws Exception {
        List<ExtendedNode> parents = new ArrayList<>();
        for (CoreBNNode parent : core.getNodeWithAltId(node.getConnNodeId()).getParentNodes()) {
            parents.add(nodes.get(parent.getAltId()));
        }
        ExpressionParser parser = new ExpressionParser();
        for (Variable variable : node.getExpressionVariables().getVariables()) {
            parser.addVariable(variable.getName(), variable.getValue());
        }
        int combinations = 1;
        for (ExtendedNode parent : parents) {
            combinations *= parent.getStates().size();
        }
        List<ExtendedNode> partitions = node.getPartitionedExpressionModelNodes();
        List<String> states = node.getStates();
        float[][] npt = new float[states.size()][combinations];
        for (int c = 0; c < combinations; c++) {
            int[] digits = new int[parents.size()];
            int rest = c;
            for (int p = parents.size() - 1; p >= 0; p--) {
                List<String> labels = parents.get(p).getStates();
                digits[p] = rest % labels.size();
                rest /= labels.size();
                String label = labels.get(digits[p]);
                parser.addVariable(parents.get(p).getConnNodeId(), number(label) != null ? number(label) : label);
            }
            int partition = 0;
            for (ExtendedNode by : partitions) {
                partition = partition * by.getStates().size() + digits[parents.indexOf(by)];
            }
            ExtendedNodeFunction function = node.getFunctionMode() == 1 ? node.getCurrentNodeFunction()
                    : node.getCurrentPartitionedModelNodeFunctions().get(partition);
            if (!"arithmetic".equalsIgnoreCase(function.getName())) {
                throw new IllegalArgumentException("A table is generated from Arithmetic expressions only, not "
                        + function.getName() + " on '" + node.getConnNodeId() + "'");
            }
            Object value = parser.evaluate(parser.parse(function.getParameters().get(0)));
            npt[stateOf(node, value)][c] = 1f;
        }
        node.setNPT(npt);
    }

    private static int stateOf(ExtendedNode node, Object value) {
        List<String> states = node.getStates();
        for (int s = 0; s < states.size(); s++) {
            Double label = number(states.get(s));
            if (states.get(s).equals(String.valueOf(value))
                    || value instanceof Number && label != null && label == ((Number) value).doubleValue()) {
                return s;
            }
        }
        throw new IllegalArgumentException("'" + value + "' is not a state of '" + node.getConnNodeId() + "'");
    }

    private static Double number(String label) {
        try {
            return Double.valueOf(label.trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
