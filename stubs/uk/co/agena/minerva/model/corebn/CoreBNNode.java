// Stands in for the Bayesian-network engine's core node: the graph-level node under an extended node.
package uk.co.agena.minerva.model.corebn;

/** A node of the core graph, known by the id of the model node it carries. */
public class CoreBNNode {

    private final String altId;
    private final CoreBNNodeList parents = new CoreBNNodeList();

    /** A core node for the model node of this id. */
    public CoreBNNode(String altId) {
        this.altId = altId;
    }

    /** @return the id of the model node */
    public String getAltId() {
        return altId;
    }

    /** @return the parents, in the order their table columns run (first slowest) */
    public CoreBNNodeList getParentNodes() {
        return parents;
    }
}
