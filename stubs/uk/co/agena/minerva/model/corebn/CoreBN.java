// Stands in for the Bayesian-network engine's core graph of one network.
package uk.co.agena.minerva.model.corebn;

import java.util.LinkedHashMap;
import java.util.Map;

/** The core graph: nodes by the id of the model node they carry, with their parents. */
public class CoreBN {

    private final Map<String, CoreBNNode> nodes = new LinkedHashMap<>();

    /** The core node for a model node id, made on first asking. */
    public CoreBNNode addNode(String altId) {
        return nodes.computeIfAbsent(altId, CoreBNNode::new);
    }

    /** @return the core node carrying the model node of this id, or null */
    public CoreBNNode getNodeWithAltId(String altId) {
        return nodes.get(altId);
    }
}
