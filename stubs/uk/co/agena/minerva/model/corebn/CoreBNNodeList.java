// Stands in for the Bayesian-network engine's list of core nodes.
package uk.co.agena.minerva.model.corebn;

import java.util.ArrayList;

/** Core nodes, in order. */
public class CoreBNNodeList extends ArrayList<CoreBNNode> {
}
