/*
 * Builds a cluster tree by placing each opened node under the first top-level cluster whose
 * molecule the substructure search matches, going down into that cluster's children where it can.
 * A node that matches no top-level cluster starts its own cluster. putBeneath pads the path with
 * copies of the node, so each placed node sits at the clusters' full depth. sssCalls counts every
 * substructure search, and startTime and stopTime bracket the whole search.
 */
package beldetia.clustering;

import beldetia.struc.StaticMolecule;

public class AdditiveLibraryMCS extends LibraryMCS {

    /**
     *  Maximal common subgraph detection method candidate for additive compound libraries.
     *
     */
    public AdditiveLibraryMCS(MGraph clusteredLibrary) {
        super(clusteredLibrary);
    }

    /**
     *  Main method of the MCS algorithm.
     *
     */
    public MGraph search() {
        startTime = System.currentTimeMillis();
        initSearch();
        // Nodes are handled in openedNodes order, so earlier nodes shape the tree that later nodes
        // are matched against.
        for (int i = 0; i < openedNodes.size(); i++) {

            MBaseNode nodeToBeSinked = (MBaseNode) openedNodes.get(i);
            if (!sink(nodeToBeSinked)) {
                MBaseNode n;
                // An unmatched node becomes a new top-level cluster holding a copy of itself, and
                // the original is placed beneath that copy at full depth.
                clusters.addCluster(n = nodeToBeSinked.copy());
                putBeneath(n, nodeToBeSinked);
            }
        }
        terminationCondition = 4;
        stopTime = System.currentTimeMillis();
        return clusters;
    }

    /**
     * Tries to sink a new node in the existing part. Beware, this node has to be a leaf.
     * @param nodeToBeSinked
     * @return True if it has been sinked.
     */
    private boolean sink(MBaseNode nodeToBeSinked) {
        StaticMolecule molToBeSinked = (StaticMolecule) nodeToBeSinked.getContent();
        // The loop returns at the first top-level cluster that matches, so later clusters are
        // never tried for this node.
        for (int i = 0; i < clusters.getTopLevelClusterCount(); i++) {
            MBaseNode currentNode = clusters.getTopLevelCluster(i);
            StaticMolecule m = (StaticMolecule) currentNode.getContent();
            ssSearch.setMolecules(m, molToBeSinked);
            boolean sssfound = ssSearch.findFirst();
            System.currentTimeMillis();
            sssCalls++;
            if (sssfound) {
                // If the matching cluster has no children, the node is added as its direct child.
                if (!sink(currentNode, nodeToBeSinked)) {
                    currentNode.addChild(nodeToBeSinked);
                    return true;
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tries to sink a new node beneath a cluster of compounds.
     * @param currentNode
     * @param nodeToBeSinked
     * @return True if the node passed has been sinked.
     */
    private boolean sink(MBaseNode currentNode, MBaseNode nodeToBeSinked) {
        // A childless node returns false, so the caller attaches the node directly instead.
        if (currentNode.getChildCount() == 0) {
            return false;
        }
        StaticMolecule molToBeSinked = (StaticMolecule) nodeToBeSinked.getContent();
        for (int i = 0; i < currentNode.getChildCount(); i++) {
            MBaseNode currentChild = currentNode.getChild(i);
            StaticMolecule m = (StaticMolecule) currentChild.getContent();
            ssSearch.setMolecules(molToBeSinked, m);

            boolean sssfound = ssSearch.findFirst();
            System.currentTimeMillis();
            sssCalls++;
            if (sssfound && sink(nodeToBeSinked, currentChild)) {
                return true;
            }
        }
        // Reached when no child took the node, so it goes beneath this cluster; once children
        // exist, this method therefore always returns true.
        putBeneath(currentNode, nodeToBeSinked);
        return true;
    }

    private void putBeneath(MBaseNode currentNode, MBaseNode nodeToBeSinked) {
        MBaseNode putBeneath = currentNode;
        // Example: with currentNode at depth 0 and a cluster depth of 3, copies are added at
        // depths 1 and 2, and the node itself is attached below them.
        for (int d = currentNode.getDepth() + 1; d < clusters.getDepth(); d++)
            putBeneath = putBeneath.addChild(nodeToBeSinked.copy());
        nodeToBeSinked.setNewnode(true);
        putBeneath.addChild(nodeToBeSinked);
    }

    private void putBeneath2(MBaseNode currentNode, MBaseNode nodeToBeSinked) {
        MBaseNode putBeneath = currentNode;
        // The loop starts one level deeper than in putBeneath, so it adds one copy fewer.
        for (int d = currentNode.getDepth() + 2; d < clusters.getDepth(); d++)
            putBeneath = putBeneath.addChild(nodeToBeSinked.copy());
        System.out.println("depth = " + currentNode.getDepth() + " total " + clusters.getDepth());
        nodeToBeSinked.setNewnode(true);
        putBeneath.addChild(nodeToBeSinked);
    }
}
