package beldetia.clustering;

import beldetia.formats.MolExporter;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * The MGraph class is an implementation of a graph, where the nodes represents
 * molecules, and edges merge molecules (associated to nodes) to clusters
 * (nodes associated to 'virtual' molecules). The number of layers is equal to
 * the number of different similarity-thresholds.
 */
public class MGraph
{
    private transient MBaseNode root = null;
    /**
     * MarkedList is a multi-usable vector for storing marked nodes.
     */
    private transient Vector markedList;
    /**
     * NOTE: the position is strictly for the firstMarked..nextMarked functions!
     */
    transient private int position = 0;
    /**
     * NOTE: the nextClusterID is strictly for ClusterID generation!
     */
    transient private int nextClusterID = 1;
    /**
     * NOTE: The recoveryID is strictly for generation recoveryIDs (on export).
     */
    private int recoveryID;

    /**
     * These codes are the values stored in propertyTypes.
     */
    public static final int FLOAT_TYPE = 0;
    public static final int DOUBLE_TYPE = 1;
    public static final int INT_TYPE = 2;
    public static final int OTHER_TYPE = 3;
    /**
     * Type codes 0..2 (float, double, int) count as range properties; OTHER_TYPE (3) does not.
     */
    private static final int RANGE_TYPE_UPPER_BORDER = 2;

    /**
     * Written by the interval-count methods and read back through isMarkedInIntervals.
     */
    private transient boolean[] markedInIntervals = null;

    /**
     * Parallel arrays: propertyTypes[i] is the type of propertyKeys[i]. Both may be null until
     * setProperties is given real arrays.
     */
    private transient String propertyKeys[] = null;
    private transient int propertyTypes[] = null;

    public MGraph() {
        this(null, null);
    }


    /**
     * The root is bound to this graph, which the getGraph() checks elsewhere compare against. Null
     * keys and types are allowed here, but lookups by key then fail until setProperties is called.
     */
    public MGraph(String pKeys[], int pTypes[]) {
        root = new MBaseNode(this);
        // Starts with room for 500 entries and grows by 500 at a time.
        markedList = new Vector(500, 500);
        markedList.clear();
        setProperties(pKeys, pTypes);
    }


    /**
     * At the end of the graph's life drops the root and clears the marked
     * list.
     */
    public void onRemove() {
        // After this the root is null, and methods that walk from the root can no longer be used.
        root = null;
        markedList.clear();
    }


    /**
     * Finalize method is run when the garbage collector runs
     * 
     */
    protected void finalize() throws Throwable {
        super.finalize();
        root = null;
        markedList.clear();
    }


    /**
     * Add new cluster under the root, and assigns a new ID to it.
     * 
     * @see #addCluster(MBaseNode, int)
     */
    public void addCluster(MBaseNode claster) {
        addCluster(root, claster);
    }


    /**
     * Add new cluster under the root.
     * 
     * @param claster
     *            MBaseNode cluster node with nodes under it!
     * @param clusterID
     *            assign this id to cluster
     */
    public void addCluster(MBaseNode claster, int clusterID) {
        addCluster(root, claster, clusterID);
    }


    /**
     * Add new cluster to the parent cluster, and assigns a new ID to cluster.
     * 
     * @param parent
     *            MBaseNode
     * @param claster
     *            MBaseNode
     * @see #addCluster(MBaseNode, MBaseNode, int)
     * 
     */
    public void addCluster(MBaseNode parent, MBaseNode claster) {
        // Only this overload advances nextClusterID. Calls that pass an explicit ID leave the
        // counter unchanged.
        addCluster(parent, claster, nextClusterID);
        nextClusterID++;
    }


    /**
     * Add this cluster to the parent cluster with clusterID
     * 
     * @param parent
     *            MBaseNode the parent node (e.g.: root)
     * @param cluster
     *            MBaseNode the new cluster node
     * @param clusterID
     *            int
     * 
     */
    public void addCluster(MBaseNode parent, MBaseNode cluster, int clusterID) {
        // The child is attached first and receives its ID afterwards.
        parent.addChild(cluster);
        cluster.setID(clusterID);
    }


    /**
     * This function will add the 'node' node to the root.
     * 
     * @param node
     *            MBaseNode the node to add
     */
    public void addNode(MBaseNode node) {
        addNode(root, node);
    }


    /**
     * This function will add the 'node' node to the cluster 'parent'.
     * 
     * @param parent
     *            add node to this parent cluster
     * @param node
     *            MBaseNode
     */
    public void addNode(MBaseNode parent, MBaseNode node) {
        parent.addChild(node);
    }


    /**
     * For repeated loading of graphs root have to be replaced EVERY TIME!
     * Old root node must be dropped.
     */
    public void dropOldRoot() {
        // We assign a whole new node to our root pointer
        // Then the rest of the old root will be garbage-collected
        root = new MBaseNode(this);
    }


    /**
     * Tells (approximate!) the depth of the graph. (Has to deep to nodes to
     * ask!)
     * If there are no nodes the depth is zero. If there are only molecules,
     * depth is one. Depth 1: Molecules are near the root so there is only one
     * cluster level. 2 and more: there is cluster levels also.
     * 
     * @return int the depth ...
     */
    public int getDepth() {
        // Follows only the first-child chain. Example: root, cluster, cluster, molecule gives 3
        // whatever the other branches look like; an empty root gives 0.
        int depth = 0;
        MBaseNode tmp = root;
        while (tmp.getFirstChild() != null) {
            depth++;
            tmp = tmp.getFirstChild();
        }
        return depth;
    }


    // MARKINGS
    /**
     * To take a node 'marked'
     * 
     * @param nod
     *            MBaseNode the node to mark
     */
    public void markNode(MBaseNode nod) {
        nod.mark();
    }


    /**
     * Attaches this node to the marked list.
     * 
     * @param nod
     *            MBaseNode
     */
    public void attachToMarkedList(MBaseNode nod) {
        // No duplicate check: a node added twice appears twice and is counted twice by
        // getMarkedNodeCount.
        markedList.add(nod);
    }


    /**
     * To take a node not 'marked' only. Also remove INDIRECT mark (from
     * upper(top) nodes).
     * 
     * @param nod
     *            MBaseNode
     */
    public void unmarkNode(MBaseNode nod) {
        nod.unmark();
    }


    /**
     * Removes node from marked list, node not changes dirrectly.
     * 
     * @param nod
     *            MBaseNode
     */
    public void unattachFromMarkedList(MBaseNode nod) {
        // Vector.remove removes only the first occurrence of the node.
        markedList.remove(nod);
    }


    /**
     * Now we simply go through the 'markedList' and unmark() all of them &
     * clear the list!
     * 
     */
    public void unmarkAllNodes() {
        for (int i = markedList.size() - 1; i >= 0; --i) {
            ((MBaseNode) markedList.elementAt(i)).unmarkNoRemove();
        }
        // The list is emptied once, after every node has been unmarked.
        markedList.removeAllElements();
    }


    /**
     * Set the color of marked nodes.
     * 
     * @param color
     *            int color
     */
    public void setMarkedColor(int color) {
        // Applies to every node held in markedList.
        MBaseNode tmp;
        int size = markedList.size();
        for (int i = 0; i < size; i++) {
            tmp = (MBaseNode) markedList.elementAt(i);
            tmp.setColor(color);
        }
    }


    /**
     * Clear the color (reset) of marked nodes.
     * 
     */
    public void clearMarkedColor() {
        MBaseNode tmp;
        int size = markedList.size();
        for (int i = 0; i < size; i++) {
            tmp = (MBaseNode) markedList.elementAt(i);
            tmp.clearColor();
        }
    }


    /**
     * Clean all color under a node (recursive). It is private help function!
     * 
     * @param nod
     *            MBaseNode
     */
    private void clearAllColorUnder(MBaseNode nod) {

        // Pre-order walk over a ring of children: the loop ends when getFollower comes back to the
        // first child.
        MBaseNode firstChld = nod.getFirstChild();
        MBaseNode tmp;
        if (firstChld != null) {
            firstChld.clearColor();
            clearAllColorUnder(firstChld);
            tmp = firstChld.getFollower();
            while (tmp != firstChld) {
                tmp.clearColor();
                clearAllColorUnder(tmp);
                tmp = tmp.getFollower();
            }
        }
    }


    /**
     * Clean all color in the graph (recursive).
     * 
     */
    public void clearAllColor() {
        clearAllColorUnder(root);
    }


    /**
     * position is one cursor shared by every user of firstMarked/nextMarked. Any call to
     * firstMarked, for example from writeOutMarkedNodes, hideMarkedNodes or saveMarkedToSDF,
     * restarts an iteration already in progress.
     */
    public MBaseNode firstMarked() {
        position = 0;
        return markedList.isEmpty() ? null : (MBaseNode) markedList
                .firstElement();
    }


    public boolean hasNextMarked() {
        // Example: with 3 marked nodes and position 2 there is no next node, so this returns
        // false.
        return position + 1 < markedList.size();
    }


    /**
     * At the end of the list this returns null and leaves position where it was.
     */
    public MBaseNode nextMarked() {
        // There is no more marked neighbour node! (List is over!)
        if (!hasNextMarked()) {
            return null;
        } else {
            position++;
            return (MBaseNode) markedList.elementAt(position);
        }
    }


    /**
     * Returns the number of the top level cluster's child.
     * 
     * @return int
     */
    public int getTopLevelClusterCount() {
        return root.getChildCount();
    }


    /**
     * Giving back the top level cluster at given index.
     * 
     * @param index
     *            int this parameter between 0..getTopLevelClusterCount()
     * @return MBaseNode
     */
    public MBaseNode getTopLevelCluster(int index) {
        return root.getChild(index);
    }


    /**
     * Giving back the top level cluster which node is belongs.
     * 
     * @param node
     *            MBaseNode
     * @return MBaseNode
     */
    public MBaseNode getTopLevelCluster(MBaseNode node) {
        // node must lie below the root; the loop climbs until the parent is the root. Example: a
        // leaf at depth 3 climbs twice.
        MBaseNode tlc = node;
        while (tlc.getParent() != root) {
            tlc = tlc.getParent();
        }
        return tlc;
    }


    /**
     * Giving back the top level selected cluster which node is belongs. (If
     * this cluster is under other marked cluster, then the uppermost is
     * returned.)
     * 
     * @param node
     *            MBaseNode
     * @return MBaseNode
     */
    public MBaseNode getUppermostSelectedCluster(MBaseNode node) {
        // A marked ancestor higher up overwrites one found lower. Example: a leaf whose parent and
        // grandparent are both marked yields the grandparent. With no marked ancestor the node
        // itself is returned.
        MBaseNode tlc = node;
        MBaseNode tmp = node;
        while (tmp.getParent() != root) {
            tmp = tmp.getParent();
            if (tmp.isMarked()) {
                tlc = tmp;
            }
        }
        return tlc;
    }


    public MBaseNode getFirstNotHiddenTopLevelCluster() {
        return root.getFirstVisibleChild();
    }


    /**
     * Write out all of the marked nodes.
     * 
     */
    public void writeOutMarkedNodes() {
        MBaseNode m = firstMarked();
        while (m != null) {
            System.out.println(" " + m.whoamI());
            m = nextMarked();
        }
    }


    /**
     * Hide all marked nodes (it works even if node is not marked) and also
     * mark them INDIRECT.
     * 
     * @postcondition: getFirstVisibleChild() will not get back the first hidden
     *                 children.
     */
    public void hideMarkedNodes() {
        // Guards the empty case, where firstMarked would return null. This restarts the shared
        // marked-list cursor.
        if (getMarkedNodeCount() < 1) {
            return;
        }
        MBaseNode tmp = firstMarked();
        tmp.hide();

        while (hasNextMarked()) {
            tmp = nextMarked();
            tmp.hide();
        }
    }


    /**
     * Hide all marked nodes (it works even if node is not marked) and also
     * mark them INDIRECT -> all marks will be dropped!
     * 
     */
    public void hideMarkedNodesAndUnmark() {
        // Hide first: unmarking empties markedList, after which there would be nothing left to
        // hide.
        hideMarkedNodes();
        unmarkAllNodes();
    }


    /**
     * Hide all unmarked nodes from the hierarchy tree under this node. But the
     * marked nodes will be kept visible! Used by embedded graphs. The effect
     * under this node only not whole graph: e.g.: if we use it at the first
     * visible child, then only visible things changed.
     * 
     * @postcondition: getFirstVisibleChild() will get back the first marked
     *                 children (and so on). (Except if children not descend
     *                 from the selected node.)
     * 
     */
    public void hideUnmarkedNodes() {
        root.hideUnmarkedNodesUnder();
    }


    /**
     * Private function to determine if a node is a singleton - means every
     * under node has exactly one child!
     * 
     * @param node
     *            MBaseNode
     * @return boolean:
     */
    private boolean isSingleton(MBaseNode node) {
        // True when every level below has exactly one child; a leaf counts as a singleton.
        // Example: cluster, cluster, molecule is a singleton, while a cluster with two children is
        // not. An only child is its own follower, which is what the second test checks.
        if (node.getFirstChild() == null) {
            // Molecule is alone in the universe ;-)
            return true;
        } else if (node.getFirstChild() != node.getFirstChild().getFollower()) {
            // Molecule is a cluster of clusters...
            return false;
        } else {
            // Molecule is a singleton cluster again, is it really?
            return isSingleton(node.getFirstChild());
        }
    }


    /**
     * Private function for showing or hiding singletons.
     * 
     * @param show
     *            boolean true: show all singleton false: hide all singleton
     */
    private void setSingletonsVisible(boolean show) {
        // Only top-level children are tested, and a matching one is shown or hidden together with
        // its whole subtree.
        MBaseNode firstChild = root.getFirstChild();
        if (firstChild != null) {
            // Do the firstChlild
            if (isSingleton(firstChild)) {
                showAllUnder(firstChild, show);
            }

            // Do the rest
            MBaseNode tmp = firstChild.getFollower();
            while (tmp != firstChild) {
                if (isSingleton(tmp)) {
                    showAllUnder(tmp, show);
                }
                tmp = tmp.getFollower();
            }
        }
    }


    /**
     * Hide all singles objects from the graph, in effect of this function
     * these nodes don't participate in getGraph
     * 
     * @postcondition: getFirstVisibleChild() !Singles will get back the first
     *                 hidden children!
     */
    public void hideSingletons() {
        setSingletonsVisible(false);
    }


    /**
     * Show all singles objects which are a top level clusters. In effect of
     * this function these nodes participate in getGraph again.
     * 
     */
    public void showSingletons() {
        setSingletonsVisible(true);
    }


    /**
     * Get back the number of the single objects on the top level of the
     * hierarchy.
     * 
     * @return int
     */
    public int getSingletonCount() {
        // Uses the same test as setSingletonsVisible, so the count matches what hideSingletons and
        // showSingletons affect.
        int scount = 0;
        MBaseNode firstChild = root.getFirstChild();
        if (firstChild != null) {
            // Do the firstChlild
            if (isSingleton(firstChild)) {
                scount++;
            }

            // Do the rest
            MBaseNode tmp = firstChild.getFollower();
            while (tmp != firstChild) {
                if (isSingleton(tmp)) {
                    scount++;
                }
                tmp = tmp.getFollower();
            }
        }
        return scount;
    }


    /**
     * Private function for showing or hiding all recursively.
     * 
     * @param nod
     *            MBaseNode
     * @param show
     *            boolean true: show all false: hide all
     */
    private void showAllUnder(MBaseNode nod, boolean show) {
        // The node itself is changed before its children, so showAll and hideAll also change the
        // root.
        if (show) {
            nod.show();
        } else {
            nod.hide();
        }

        // BOUNDARY CONDITION
        MBaseNode firstChild = nod.getFirstChild();
        if (firstChild == null) {
            return;
        }

        // Do the first Child
        showAllUnder(firstChild, show);
        // Do the rest
        MBaseNode tmp = firstChild.getFollower();
        while (tmp != firstChild) {
            showAllUnder(tmp, show);
            tmp = tmp.getFollower();
        }
    }


    /**
     * Make every hiden node visible under root. Even the Singleton - only
     * single molecule - clusters.
     */
    public void showAll() {
        showAllUnder(root, true);
    }


    /**
     * Make every visible node hidden under root. Even the Singleton - only
     * single molecule - clusters.
     */
    public void hideAll() {
        showAllUnder(root, false);
    }


    /**
     * Hides all clusters and shows only singletons.
     * 
     */
    public void showSingletonsOnly() {
        // The order matters: hiding everything after showing singletons would hide them again.
        hideAll();
        showSingletons();
    }


    /**
     * Mark all nodes in clusterLevel. (Does not unmark previous marks!)
     * 
     * @param clusterLevel
     *            int range: [1..]
     */
    public void markLevel(int clusterLevel) {
        // Levels below 1 are ignored without any change.
        if (clusterLevel > 0) {
            root.markLevelUnder(clusterLevel);
        }
    }


    /**
     * Unmark all marked nodes in clusterLevel.
     * 
     * @param clusterLevel
     *            int range: [1..]
     */
    public void unmarkLevel(int clusterLevel) {
        // Same range as markLevel: levels below 1 do nothing.
        if (clusterLevel > 0) {
            root.unmarkLevelUnder(clusterLevel);
        }
    }


    /**
     * List node's unhidden color. It is private help function!
     * 
     * @param nod
     *            MBaseNode
     */
    private void writeAllColorUnder(MBaseNode nod) {
        MBaseNode firstChld = nod.getFirstChild();
        MBaseNode tmp;
        if (firstChld != null) {
            if (!firstChld.isHidden()) {
                System.out.println(firstChld.whoamI() + " color:"
                        + firstChld.getColor());
            }
            writeAllColorUnder(firstChld);
            tmp = firstChld.getFollower();
            while (tmp != firstChld) {
                if (!tmp.isHidden()) {
                    System.out.println(tmp.whoamI() + " color:" + tmp.getColor());
                }
                writeAllColorUnder(tmp);
                tmp = tmp.getFollower();
            }
        }
    }


    /**
     * List all of the unhidden nodes' colors in pre order. Works from root
     * only.
     */
    public void writeAllColor() {
        writeAllColorUnder(root);
    }


    /**
     * Matches only leaves. A leaf passes when every key satisfies its condition[i]. For DOUBLE,
     * FLOAT and INT types, condition[i] is a two-element array of that primitive type holding
     * {min, max}. For OTHER_TYPE it is a String[] of accepted values.
     */
    private void searchNodesUnder(MBaseNode nod, String[] propKeys, int[] propTypes,
            Object[] condition, boolean mark, int color) {

        MBaseNode firstChild = nod.getFirstChild();

        // LEAF LEVEL
        if (firstChild == null) {
            // The conditions are combined with AND: the first failing key returns without marking
            // or coloring the leaf.
            for (int i = 0; i < propTypes.length; i++) {
                try {
                    switch (propTypes[i]) {
                        case DOUBLE_TYPE: {
                            double value = Double.valueOf(nod
                                    .getProperty(propKeys[i])).doubleValue();
                            // Both bounds are inclusive. Example: {2.0, 5.0} accepts 2.0 and 5.0
                            // and rejects 5.1.
                            if (value < ((double[]) condition[i])[0]
                                    || value > ((double[]) condition[i])[1]) {
                                return;
                            }
                            break;
                        }
                        case FLOAT_TYPE: {
                            float value = Float.valueOf(
                                    nod.getProperty(propKeys[i]))
                                    .floatValue();
                            if (value < ((float[]) condition[i])[0]
                                    || value > ((float[]) condition[i])[1]) {
                                return;
                            }
                            break;
                        }
                        case INT_TYPE: {
                            int value = Integer.valueOf(
                                    nod.getProperty(propKeys[i]))
                                    .intValue();
                            if (value < ((int[]) condition[i])[0]
                                    || value > ((int[]) condition[i])[1]) {
                                return;
                            }
                            break;
                        }
                        case OTHER_TYPE: {
                            // The value must equal one of the listed strings exactly. An empty
                            // array matches nothing.
                            int numOfPossibilities = ((String[]) condition[i]).length;
                            String value = String.valueOf(nod
                                    .getProperty(propKeys[i]));
                            boolean found = false;
                            for (int j = 0; j < numOfPossibilities; j++) {
                                found = found
                                        || value
                                                .equals(((String[]) condition[i])[j]);
                            }
                            if (!found) {
                                return;
                            }

                            break;
                        }
                        // A type code outside 0..3 excludes the leaf.
                        default: {
                            return;
                        }
                    }

                } catch (NumberFormatException e) {
                    return;
                } catch (Exception e) {
                    // A missing value, an unparsable number, or a condition array of the wrong
                    // type all end here. The leaf is then simply not matched.
                    return;
                }
            }
            if (mark) {
                nod.mark();
            } else {
                nod.addColor(color);
            }
            return;
        }

        // RECURSION
        MBaseNode tmp = firstChild;
        // The children form a ring linked by getFollower, so recursion starts with the first child
        // and the loop below stops when it comes back around to it.
        searchNodesUnder(firstChild, propKeys, propTypes, condition, mark,
                color);
        // The follower is fetched before the comparison, so the first child is not visited twice.
        while ((tmp = tmp.getFollower()) != firstChild) {
            searchNodesUnder(tmp, propKeys, propTypes, condition, mark, color);
        }
    }


    private void searchNodesUnder(MBaseNode nod, String[] propKeys, Object[] condition,
            boolean mark, int color) {

        // A node from another graph is ignored, and nothing is marked or colored.
        if (nod.getGraph() != this) {
            return;
        }

        // Any key not found in propertyKeys keeps Java's default 0, which is FLOAT_TYPE.
        // propertyKeys must be non-null here.
        int[] propTypes = new int[propKeys.length];

        for (int i = 0; i < propKeys.length; i++) {
            // If propertyKeys holds a name twice, the last match supplies the type.
            for (int j = 0; j < propertyKeys.length; j++) {
                if (propertyKeys[j].equals(propKeys[i])) {
                    propTypes[i] = propertyTypes[j];
                }
            }
        }

        searchNodesUnder(nod, propKeys, propTypes, condition, mark, color);
    }


    public void searchAndMarkNodesUnder(MBaseNode nod, String[] propKeys, Object[] condition) {
        searchNodesUnder(nod, propKeys, condition, true, 0);
    }


    public void searchAndColorNodesUnder(MBaseNode nod, String[] propKeys,
            Object[] condition, int color) throws IllegalArgumentException {
        // The range is checked before searching, so a bad color leaves every node unchanged.
        if (color < 1 || color > 15) {
            throw new IllegalArgumentException(
                    "Argument color must be between 1 and 15.");
        }
        searchNodesUnder(nod, propKeys, condition, false, color);
    }


    public void searchAndMarkNodes(String[] propKeys, Object[] condition) {
        searchAndMarkNodesUnder(root, propKeys, condition);
    }


    public void searchAndColorNodes(String[] propKeys, Object[] condition, int color)
            throws IllegalArgumentException {
        searchAndColorNodesUnder(root, propKeys, condition, color);
    }


    /**
     * Search in a specified interval the new nodes instead of the unvershaded
     * nodes. If node is unvershaded but have so many unvershaded parents, that
     * interval is in the interval then this node will not be a candidate.
     * Top(root) node is excluded from the result set.
     * @param mark boolean true: marking node false: coloring node
     * @param min lower limit of the new node count
     * @param max upper limit of the new node count
     * @param color if mark = false then color
     */
    public void searchNewNodes(boolean mark, int min, int max, int color) {
        // The root must have at least one child. Only top-level clusters are tested, and min and
        // max are inclusive.
        MBaseNode firstCldNode_depth1 = root.getFirstChild();
        MBaseNode nextClsNode_depth1 = root.getFirstChild();
        int newnodes = nextClsNode_depth1.getNewNodeChildrenCount(getDepth() - 1);

        if (newnodes >= min && newnodes <= max) {
            if (mark) {
                nextClsNode_depth1.mark();
            } else {
                nextClsNode_depth1.addColor(color);
            }
        }

        // The follower is fetched first, so the loop ends when the ring returns to the first
        // top-level cluster.
        while ((nextClsNode_depth1 = nextClsNode_depth1.getFollower()) != firstCldNode_depth1) {
            newnodes = nextClsNode_depth1.getNewNodeChildrenCount(getDepth() - 1);

            if (newnodes >= min && newnodes <= max) {
                if (mark) {
                    nextClsNode_depth1.mark();
                } else {
                    nextClsNode_depth1.addColor(color);
                }
            }
        }
    }


    /**
     * Get back the minimal|maxmal|average value of the property under the cluster.
     * 
     * @param propKey property key
     * @param n node in the cluster, it defines the cluster
     * @param minMaxAverage "min"|"max"|"average"
     * @exception IllegalArgumentException
     */
    private Object getPropertySpecificValue(String propKey, MBaseNode n, String minMaxAverage)
            throws IllegalArgumentException {

        // Node must be from my graph AND not leaf node!
        if (n.getGraph() != this || !n.hasVisibleChildren()) {
            throw new IllegalArgumentException("Invalid node.");
        }

        // found property key?
        int i;
        // Linear lookup; on duplicate names the first one wins. propertyKeys must be non-null.
        for (i = 0; i < propertyKeys.length; i++) {
            if (propertyKeys[i].equals(propKey)) {
                break;
            }
        }

        // i equals the array length only when no key matched.
        if (i >= propertyKeys.length) {
            throw new IllegalArgumentException("Invalid key");
        }

        switch (propertyTypes[i]) {
            case FLOAT_TYPE: {

                // Enumerate molecules under node.
                MLevelEnumeration nodes = new MLevelEnumeration(n.getGraph(), n, n
                        .getGraph().getDepth()
                        - n.getDepth());

                // The enumeration lists the nodes lying graph depth minus n's depth levels below
                // n. An empty level is rejected before any aggregation.
                if (nodes.hasMoreElements() == false) {
                    throw new IllegalArgumentException("Invalid node.");
                }

                float value = 0;

                // We initialize min to positive infinite
                if (minMaxAverage.equals("min")) {
                    // min and max start at the opposite infinity, so the first value read always
                    // replaces them. average starts from 0 as a running sum.
                    value = Float.POSITIVE_INFINITY;
                }
                // We initialize max to negative infinite
                if (minMaxAverage.equals("max")) {
                    value = Float.NEGATIVE_INFINITY;
                }

                int countNodes = 0;

                // Search min|max|avarage
                while (nodes.hasMoreElements()) {
                    if (minMaxAverage.equals("min")) {
                        value = Math.min(
                                value,
                                (Float.valueOf(nodes
                                        .nextNode().getProperty(propKey)))
                                        .floatValue());
                    } else if (minMaxAverage.equals("max")) {
                        value = Math.max(
                                value,
                                (Float.valueOf(nodes
                                        .nextNode().getProperty(propKey)))
                                        .floatValue());
                    } else if (minMaxAverage.equals("average")) {
                        value += (Double
                                .valueOf(nodes.nextNode()
                                        .getProperty(propKey)))
                                .floatValue();
                        countNodes++;
                    }

                } // end while

                // Special case: no nodes delivered!
                if (Float.isInfinite(value)) {
                    // A min or max still at its starting infinity means no value was folded in.
                    throw new IllegalArgumentException("No nodes with property:"
                            + propKey);
                }
                try {
                    // For average, the result is sum divided by count. Example: 2, 3 and 7 give 12
                    // / 3 = 4.0.
                    return minMaxAverage.equals("average") ? new Float(value
                            / countNodes) : new Float(value);
                } catch (ArithmeticException e) {
                    throw new IllegalArgumentException("No nodes with property:"
                            + propKey);
                }
            }

            case DOUBLE_TYPE: {
                // Enumerate molecules under node.
                MLevelEnumeration nodes = new MLevelEnumeration(n.getGraph(), n, n
                        .getGraph().getDepth()
                        - n.getDepth());

                if (nodes.hasMoreElements() == false) {
                    throw new IllegalArgumentException("No nodes found.");
                }

                double value = 0.0;

                // We initialize min to positive infinite
                if (minMaxAverage.equals("min")) {
                    value = Double.POSITIVE_INFINITY;
                }
                // We initialize max to negative infinite
                if (minMaxAverage.equals("max")) {
                    value = Double.NEGATIVE_INFINITY;
                }

                int countNodes = 0;

                // Search min|max
                while (nodes.hasMoreElements()) {
                    MBaseNode n2 = nodes.nextNode();
                    // Skip nodes without this property
                    if (n2.getProperty(propKey) == null) {
                        // Nodes lacking the property are skipped and not added to countNodes, so
                        // the average covers only nodes that have the value.
                        continue;
                    }

                    if (minMaxAverage.equals("min")) {
                        value = Math.min(
                                value,
                                Double.valueOf(n2.getProperty(propKey))
                                        .doubleValue());
                    } else if (minMaxAverage.equals("max")) {
                        value = Math.max(
                                value,
                                Double.valueOf(n2.getProperty(propKey))
                                        .doubleValue());
                    } else if (minMaxAverage.equals("average")) {
                        value += Double.valueOf(n2.getProperty(propKey));
                        countNodes++;
                    }
                } // end while

                // Special case: no nodes delivered!
                if (Double.isInfinite(value)) {
                    throw new IllegalArgumentException("No nodes with property:"
                            + propKey);
                }

                try {
                    return minMaxAverage.equals("average") ? new Double(value
                            / countNodes) : new Double(value);
                } catch (ArithmeticException e) {
                    throw new IllegalArgumentException("No nodes with property:"
                            + propKey);
                }
            }

            case INT_TYPE: {
                // Enumerate molecules under node.
                MLevelEnumeration nodes = new MLevelEnumeration(n.getGraph(), n, n
                        .getGraph().getDepth()
                        - n.getDepth());

                if (nodes.hasMoreElements() == false) {
                    throw new IllegalArgumentException("Invalid node.");
                }

                int value = 0;

                // We initialize min to positive infinite
                if (minMaxAverage.equals("min")) {
                    // The Integer extremes take the place of the infinities used by the
                    // floating-point branches.
                    value = Integer.MAX_VALUE;
                }
                // We initialize max to negative infinite
                if (minMaxAverage.equals("max")) {
                    value = Integer.MIN_VALUE;
                }

                int countNodes = 0;

                // Search min|max|average
                while (nodes.hasMoreElements()) {
                    if (minMaxAverage.equals("min")) {
                        value = Math.min(
                                value,
                                (Integer.valueOf(nodes
                                        .nextNode().getProperty(propKey)))
                                        .intValue());
                    } else if (minMaxAverage.equals("max")) {
                        value = Math.max(
                                value,
                                (Integer.valueOf(nodes
                                        .nextNode().getProperty(propKey)))
                                        .intValue());
                    } else if (minMaxAverage.equals("average")) {
                        value += (Integer
                                .valueOf(nodes.nextNode()
                                        .getProperty(propKey)))
                                .intValue();
                        countNodes++;
                    }
                }

                // Special case: no nodes delivered!
                if (value == Integer.MAX_VALUE || value == Integer.MIN_VALUE) {
                    throw new IllegalArgumentException("No nodes with property:"
                            + propKey);
                }

                try {
                    if (minMaxAverage.equals("average")) {
                        // The 1.0f factor forces float division. Example: the sum of 1, 2 and 4
                        // over 3 gives 2.3333333 instead of 2. The average of an INT property is
                        // therefore returned as a Float.
                        return new Float(1.0f * value / countNodes);
                    }

                    return new Integer(value);
                } catch (ArithmeticException e) {
                    throw new IllegalArgumentException("No nodes with property:"
                            + propKey);
                }
            }
            default:
                // Only the three numeric types can be aggregated; an OTHER_TYPE key is reported as
                // invalid.
                throw new IllegalArgumentException("Invalid key");
        }
    }


    public Object getPropertyMin(String propKey, MBaseNode n)
            throws IllegalArgumentException {

        return getPropertySpecificValue(propKey, n, "min");
    }


    /**
     * Aggregates over the whole graph, so the root must have visible children or
     * IllegalArgumentException follows.
     */
    public Object getPropertyMin(String propKey) throws IllegalArgumentException {
        return getPropertyMin(propKey, root);
    }


    public Object getPropertyMax(String propKey, MBaseNode n)
            throws IllegalArgumentException {

        return getPropertySpecificValue(propKey, n, "max");
    }


    public Object getPropertyMax(String propKey) throws IllegalArgumentException {
        return getPropertyMax(propKey, root);
    }


    /**
     * The result is a Float for FLOAT and INT properties and a Double for DOUBLE properties.
     */
    public Object getPropertyAverage(String propKey, MBaseNode n)
            throws IllegalArgumentException {

        return getPropertySpecificValue(propKey, n, "average");
    }


    /**
     * Returns the raw string parsed as Float, Double or Integer according to the registered type,
     * or null when n lacks the property. An OTHER_TYPE key falls out of the switch and is reported
     * as an invalid key, the same as an unregistered one.
     */
    public Object getProperty(String propKey, MBaseNode n)
            throws IllegalArgumentException {

        // Node must be from my graph
        if (n.getGraph() != this) {
            throw new IllegalArgumentException("Invalid node.");
        }

        // CASE IF
        // supposed that it is a leaf node!
        // and supposed that it will return a value
        // (s)he must called digit type's object
        int i;
        for (i = 0; i < propertyKeys.length; i++) {
            if (propertyKeys[i].equals(propKey)) {
                break;
            }
        }

        if (i < propertyKeys.length) {
            if (n.getProperty(propKey) == null) {
                return null;
            }
            switch (propertyTypes[i]) {
                case FLOAT_TYPE:
                    return Float.valueOf(n.getProperty(propKey));
                case DOUBLE_TYPE:
                    return Double.valueOf(n.getProperty(propKey));
                case INT_TYPE:
                    return Integer.valueOf(n.getProperty(propKey));
            }
        }

        throw new IllegalArgumentException("Invalid key");

    }


    /**
     * Return with the counts in property's intervals only under this node,
     * <b>use just under the parent of the leaves</b>. Supposed that all
     * under nodes are leaves. (In this case results can be used under any
     * level.) min, max Since sometimes we will call it with floats! Simple
     * version: just one is given.
     * 
     * @param propKey
     *            String has to be a number type (float, double, int, string)
     * @param intervalMin
     *            double the most negative limit (including itself) The
     *            optimal case would be to use the minimum of the data set.
     * @param intervalMax
     *            double the most positive limit (including itself) The
     *            optimal case would be to use the maximum of the data set.
     * @param numberOfIntervals
     *            int If it is less then 1 then return null. If it is 1 then
     *            it calculate just a total value. (Statistics!)
     * @return int[] retValue[0].length == 1 ... 1 cluster is with all
     *         molecules. [i] contains the number of molecules in the i.th
     *         dicretizated range under this node. For example retValue[0]
     *         contains the number of those molecules, which property
     *         value is in the range [intervalMin ... intervalMin +
     *         (intervalMax-intervalMin)/numberOfIntervals)
     */
    public int[] getPropertyInIntervalCountsNextLevel(String propKey, MBaseNode n,
            Object intervalMin, Object intervalMax,
            int numberOfIntervals) {

        // Cleared first so that no early null return leaves flags from an earlier call visible
        // through isMarkedInIntervals.
        markedInIntervals = null;
        if (numberOfIntervals < 1) {
            return null;
        }

        // Node must be from my graph AND not leaf node!
        if (n.getGraph() != this || !n.hasVisibleChildren()) {
            return null;
        }

        // found property key?
        int i;
        for (i = 0; i < propertyKeys.length; i++) {
            if (propertyKeys[i].equals(propKey)) {
                break;
            }
        }
        if (i >= propertyKeys.length) {
            return null;
        }

        int retValue[] = new int[numberOfIntervals];
        markedInIntervals = new boolean[numberOfIntervals];
        for (int j = 0; j < retValue.length; j++) {
            retValue[j] = 0;
            markedInIntervals[j] = false; // default
        }

        switch (propertyTypes[i]) {
            case FLOAT_TYPE: {

                // The casts are outside any try, so for a FLOAT_TYPE key both bounds must be boxed
                // as Float. Any other box throws ClassCastException to the caller.
                float min = ((Float) intervalMin).floatValue();
                float max = ((Float) intervalMax).floatValue();
                // Bin width is the range split evenly. Example: min 0, max 10, 5 intervals gives
                // diff 2, so bin j starts at 2*j.
                float diff = (max - min) / numberOfIntervals;
                // intervalMax < intervalMim! THIS HAPPENS IF ONLY NAN
                // PROPERTY 
                // IN THE DATA
                // or intervalMax = intervalMin exact
                if (diff <= 0) {
                    // Reached when intervalMax is not above intervalMin. The flags are dropped as
                    // well, so isMarkedInIntervals returns null together with the null counts.
                    markedInIntervals = null;
                    return null;
                }

                float value;
                MBaseNode nodeDepth1First = n
                        .getFirstVisibleChild();
                MBaseNode nodeDepth1Next = nodeDepth1First;
                // The first visible child is handled before the loop because the follower loop
                // stops as soon as it comes back to it. A missing or unparsable value lands in the
                // empty catch, and the node is left out of every bin.
                try {
                    value = Float.valueOf(
                            nodeDepth1Next.getProperty(propKey))
                            .floatValue();
                    // Bins are tested one by one from min upward. The last bin is widened by
                    // diff/100000 so that intervalMax itself is counted. Example: min 0, max 10, 5
                    // intervals gives diff 2, and value 10 lands in bin 4 because 10 < 10 +
                    // 0.00002.
                    for (int j = 0; j < numberOfIntervals; j++) {
                        // The right limit of the last interval is inclusive!
                        // last one can be >> closed
                        if (value >= min + diff * j
                                && value < min + diff * (j + 1)
                                + (j == numberOfIntervals - 1 ? (diff / 100000) : 0)) {
                            retValue[j]++;
                            if (nodeDepth1First.isMarked()) {
                                markedInIntervals[j] = true;
                            }
                        }
                    }
                } catch (Exception e) {
                }
                while ((nodeDepth1Next = nodeDepth1Next
                        .getVisibleFollower()) != nodeDepth1First) {
                    try {
                        value = Float
                                .valueOf(nodeDepth1Next.getProperty(propKey))
                                .floatValue();
                        for (int j = 0; j < numberOfIntervals; j++) {
                            // The right limit of the last interval is
                            // inclusive!
                            if (value >= min + diff * j
                                    && value <= min + diff * (j + 1)
                                    + (j == numberOfIntervals - 1 ? (diff / 100000) : 0)) {
                                retValue[j]++;
                                if (nodeDepth1Next.isMarked()) {
                                    markedInIntervals[j] = true;
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                return retValue;
            }

            case DOUBLE_TYPE: {
                double min = ((Double) intervalMin).doubleValue();
                double max = ((Double) intervalMax).doubleValue();
                double diff = (max - min) / numberOfIntervals;

                // intervalMax < intervalMim! THIS HAPPENS IF ONLY NAN
                // PROPERTY 
                // IN THE
                // DATA
                // or intervalMax = intervalMin exact
                if (diff <= 0) {
                    markedInIntervals = null;
                    return null;
                }

                double value;
                MBaseNode nodeDepth1First = n
                        .getFirstVisibleChild();
                MBaseNode nodeDepth1Next = nodeDepth1First;
                try {
                    value = Double
                            .valueOf(nodeDepth1Next.getProperty(propKey))
                            .doubleValue();
                    for (int j = 0; j < numberOfIntervals; j++) {
                        // The right limit of the last interval is inclusive!
                        if (value >= min + diff * j
                                && value <= min + diff * (j + 1)
                                + (j == numberOfIntervals - 1 ? (diff / 100000) : 0)) {
                            retValue[j]++;
                            if (nodeDepth1First.isMarked()) {
                                markedInIntervals[j] = true;
                            }
                        }
                    }
                } catch (Exception e) {
                }
                while ((nodeDepth1Next = nodeDepth1Next
                        .getVisibleFollower()) != nodeDepth1First) {
                    try {
                        value = ((Double) nodeDepth1Next
                                .getPropertyObject(propKey)).doubleValue();
                        for (int j = 0; j < numberOfIntervals; j++) {
                            // The right limit of the last interval is
                            // inclusive!
                            if (value >= min + diff * j
                                    && value < min + diff * (j + 1)
                                    + (j == numberOfIntervals - 1 ? (diff / 100000) : 0)) {
                                retValue[j]++;
                                if (nodeDepth1Next.isMarked()) {
                                    markedInIntervals[j] = true;
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                return retValue;
            }

            case INT_TYPE: {
                // Integer bounds are widened to float so the bin width can be fractional. Example:
                // 0..5 in 2 intervals gives diff 2.5.
                float min = 1.0f * ((Integer) intervalMin).intValue();
                float max = 1.0f * ((Integer) intervalMax).intValue();
                float diff = (max - min) / numberOfIntervals;

                // intervalMax < intervalMim! THIS HAPPENS IF ONLY NAN
                // PROPERTY 
                // IN THE DATA
                // or intervalMax = intervalMin exact
                if (diff <= 0) {
                    markedInIntervals = null;
                    return null;
                }

                int value;
                MBaseNode nodeDepth1First = n
                        .getFirstVisibleChild();
                MBaseNode nodeDepth1Next = nodeDepth1First;
                try {
                    value = Integer
                            .valueOf(nodeDepth1Next.getProperty(propKey))
                            .intValue();
                    for (int j = 0; j < numberOfIntervals; j++) {
                        // The right limit of the last interval is inclusive!
                        if (value >= min + diff * j
                                && value < min + diff * (j + 1)
                                + (j == numberOfIntervals - 1 ? (diff / 100000) : 0)) {
                            retValue[j]++;
                            if (nodeDepth1First.isMarked()) {
                                markedInIntervals[j] = true;
                            }
                        }
                    }
                } catch (Exception e) {
                }
                while ((nodeDepth1Next = nodeDepth1Next
                        .getVisibleFollower()) != nodeDepth1First) {
                    try {
                        value = Integer
                                .valueOf(
                                        nodeDepth1Next.getProperty(propKey))
                                .intValue();
                        for (int j = 0; j < numberOfIntervals; j++) {
                            // The right limit of the last interval is
                            // inclusive!
                            if (value >= min + diff * j
                                    && value < min + diff * (j + 1)
                                    + (j == numberOfIntervals - 1 ? (diff / 100000) : 0)) {
                                retValue[j]++;
                                if (nodeDepth1Next.isMarked()) {
                                    markedInIntervals[j] = true;
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                return retValue;
            }
        }

        // An OTHER_TYPE key reaches this line and yields null. markedInIntervals still holds the
        // all-false array allocated above.
        return null;

    }


    /**
     * Return with the counts in property's intervals under this node, counting
     * the leaves under it.
     * 
     * @param propKey has to be a number type (float, double, int, string)
     * @param n the cluster in which we want to calculate
     * @param intervalMin double the most negative limit (including itself) The optimal case would be to use the minimum of the data set.
     * @param intervalMax double the most positive limit (including itself) The optimal case would be to use the maximum of the data set.
     * @param numberOfIntervals int If it is less then 1 then return null. If it is 1 then it calculate just a total value. (Statistics!)
     * @return int[] retValue[0].length == 1 ... 1 cluster is with all molecules. [i] contains the number of molecules in the i.th dicretizated range under this node. For example retValue[0] contains the number of those molecules, which property value is in the range [intervalMin ... intervalMin + (intervalMax-intervalMin)/numberOfIntervals]
     */
    public int[] getPropertyInIntervalCountsNodeLevel(String propKey, MBaseNode n,
            Object intervalMin, Object intervalMax, int numberOfIntervals)
            throws IllegalArgumentException {
        markedInIntervals = null;
        if (numberOfIntervals < 1) {
            return null;
        }

        // Node must be from my graph AND not leaf node!
        if (n.getGraph() != this || !n.hasVisibleChildren()) {
            return null;
        }

        // found property key?
        int i;
        for (i = 0; i < propertyKeys.length; i++) {
            if (propertyKeys[i].equals(propKey)) {
                break;
            }
        }
        if (i >= propertyKeys.length) {
            return null;
        }

        int retValue[] = new int[numberOfIntervals];
        markedInIntervals = new boolean[numberOfIntervals];
        for (int j = 0; j < retValue.length; j++) {
            retValue[j] = 0;
            markedInIntervals[j] = false;
        }

        // Bounds are read through Number, so any boxed numeric type is accepted here. Every
        // property type is compared as a double.
        double min = ((Number) intervalMin).doubleValue();
        double max = ((Number) intervalMax).doubleValue();
        double diff = (max - min) / numberOfIntervals;

        // intervalMax < intervalMim! THIS HAPPENS IF ONLY NAN PROPERTY IN
        // THE DATA
        // or intervalMax = intervalMin exact
        if (diff <= 0) {
            markedInIntervals = null;
            return null;
        }

        double value;
        // Visits the nodes lying graph depth minus n's depth levels below n, and counts those
        // instead of n's direct children.
        MLevelEnumeration nodes = new MLevelEnumeration(
                n.getGraph(), n, n.getGraph().getDepth()
                        - n.getDepth());

        while (nodes.hasMoreElements()) {
            MBaseNode n2 = nodes.nextNode();
            // A missing or unparsable value is skipped by the empty catch and changes no count or
            // flag.
            try {
                value = Double
                        .valueOf(n2.getProperty(propKey))
                        .doubleValue();
                // Same binning as the NextLevel variant. With min 0, max 10 and 5 intervals, value
                // 10 is counted in bin 4 only through the diff/100000 widening.
                for (int j = 0; j < numberOfIntervals; j++) {
                    // The right limit of the last interval is inclusive!
                    if (value >= min + diff * j
                            && value <= min + diff
                                    * (j + 1)
                                    + (j == numberOfIntervals - 1 ? (diff / 100000)
                                            : 0)) {
                        retValue[j]++;
                        // if 1 is marked in the interval, then the interval has
                        // at least one marked molecule
                        if (n2.isMarked()) {
                            markedInIntervals[j] = true;
                        }
                    }
                }
            } catch (Exception e) {
            }

        }

        return retValue;
    }


    /**
     * Was there any marked node in the last intervals asked last time. Only
     * for getPropertyInIntervalCounts. it must be remebered cause the same
     * node (e.g. dataset) can be requested in a loop for different
     * parameters ...
     * 
     * @return boolean[] markedInIntervals[i] == true means that this i. interval has at least one marked molecule.
     */
    public boolean[] isMarkedInIntervals() {
        // Returns the array produced by the most recent interval-count call itself, not a copy.
        // Calling an interval method again replaces it.
        return markedInIntervals;
    }


    /**
     * The size of the 'marked list' which in fact means the number of marked
     * objects.
     * 
     * @return int
     */
    public int getMarkedNodeCount() {
        return markedList.size();
    }


    /**
     * The size of a specified level in the tree (including hidden nodes).
     * 
     * @param level
     *            int range: [1..]
     * @return int
     */
    public int getNodeCount(int level) {
        return root.numberOfChildren(level);
    }


    /**
     * The not hidden node number on the specified level.
     * 
     * @param level
     *            int range: [1..]
     * @return int
     */
    public int numberOfNotHiddenNodes(int level) {
        return root.visibleChildCount(level);
    }


    /**
     * Private help method to find a node with ID=clusterID under a cluster
     * node. It is a recursive procedure.
     * 
     * @param cluster
     *            MBaseNode
     * @param clusterID
     *            int
     * @return MBaseNode the node or null if there's no such.
     */
    private MBaseNode getClusterUnder(MBaseNode cluster, int clusterID) {
        MBaseNode tmp;
        MBaseNode firstChld;

        firstChld = cluster.getFirstChild();

        // BOUNDARY CONDITION
        if (firstChld == null) {
            return null;
        }

        // First child is special see classic state-space search!
        if (firstChld.getID() == clusterID) {
            return firstChld; // (SUCCESS)
        }
        MBaseNode underNode = getClusterUnder(firstChld, clusterID);
        if (underNode != null) {
            return underNode; // (SUCCESS)
        }

        // RECURSION
        tmp = firstChld.getFollower();

        // let's loop through, if next cluster id is our cluster's id return
        // Successfully 
        // or first apply it to the sub-trees of this next cluster
        while (tmp != firstChld) {
            if (tmp.getID() == clusterID) {
                return tmp; // (SUCCESS)
            }
            underNode = getClusterUnder(tmp, clusterID);
            if (underNode != null) {
                return underNode; // (SUCCESS)
            }
            tmp = tmp.getFollower();
        }

        return null; // NOT FOUND
    }


    /**
     * Get a pointer to the cluster with the cluster ID clusterID under the
     * root.
     * 
     * @param clusterID
     *            int
     * @return MBaseNode the node or null if there's no such.
     */
    public MBaseNode getCluster(int clusterID) {
        return getClusterUnder(root, clusterID);
    }


    /**
     * Get number of custom properties in graph.
     * 
     * @return int total property count
     */
    public int getPropertyCount() {
        // Null and empty key arrays both report 0.
        return (propertyKeys != null && propertyKeys.length != 0) ? propertyKeys.length
                : 0;
    }


    /**
     * Gets the number of range type custom properties in graph.
     * 
     * @return int the number of range type custom properties in graph
     */
    public int getRangePropertyCount() {
        // Assumes propertyTypes is at least as long as propertyKeys.
        int numORP = 0;
        for (int i = 0; i < this.getPropertyCount(); i++)
            if (propertyTypes[i] <= RANGE_TYPE_UPPER_BORDER)
                numORP++;
        return numORP;
    }


    /**
     * Gets the indices of range type custom properties.
     * 
     * @return int[] the indices of range type custom properties
     */
    public int[] getRangePropertyIndices() {
        // Example: types {0, 3, 2} give indices {0, 2}.
        int[] returnValue = new int[this.getRangePropertyCount()];
        for (int i = 0, j = 0; i < this.getPropertyCount(); i++)
            if (propertyTypes[i] <= RANGE_TYPE_UPPER_BORDER) {
                returnValue[j] = i;
                j++;
            }
        return returnValue;
    }


    /**
     * Get custom property key.
     * 
     * @param index
     *            index-value of selected property
     * @return String the name of the property
     * @throws IllegalArgumentException
     */
    public String getPropertyKey(int index) throws IllegalArgumentException {
        // A bad index or a null array both surface as IllegalArgumentException.
        try {
            return propertyKeys[index];
        } catch (Exception e) {
            throw new IllegalArgumentException("No such property");
        }
    }


    /**
     * Get custom property type (as integer)
     * 
     * @param index
     *            index-value of selected property
     * @return int the type of the property (0:Float|1:Double|2:Integer|3:String)
     * @throws IllegalArgumentException
     */
    public int getPropertyType(int index) throws IllegalArgumentException {
        try {
            return propertyTypes[index];
        } catch (Exception e) {
            throw new IllegalArgumentException("No such property");
        }
    }


    /**
     * returns true if the property at index type is a range property. range
     * properties: float, double, integer
     * 
     * @param index
     *            index-value of selected property
     * @return boolean
     * @throws IllegalArgumentException
     */
    public boolean isRangedProperty(int index) throws IllegalArgumentException {
        try {
            return propertyTypes[index] <= RANGE_TYPE_UPPER_BORDER;
        } catch (Exception e) {
            throw new IllegalArgumentException("No such property");
        }
    }


    /**
     * Gets the name of range-type property.
     * 
     * @param index
     *            index-value of selected range-type property
     * @return String the name of range-type property
     * @throws IllegalArgumentException
     */
    public String getRangePropertyKey(int index) throws IllegalArgumentException {
        try {
            // index counts range properties only. Example: with types {3, 1}, index 0 returns
            // propertyKeys[1].
            return getPropertyKey(getRangePropertyIndices()[index]);
        } catch (Exception e) {
            throw new IllegalArgumentException("No such property");
        }
    }


    /**
     * The type number of range-type property.
     * 
     * @param index
     *            index-value of selected range-type property
     * @return 0:Float|1:Double|2:Integer|3:String
     * @throws IllegalArgumentException
     */
    public int getRangePropertyType(int index) throws IllegalArgumentException {
        try {
            return getPropertyType(getRangePropertyIndices()[index]);
        } catch (Exception e) {
            throw new IllegalArgumentException("No such property");
        }
    }


    /**
     * Save graph in binary format.
     * 
     * @param out
     *            ObjectOutputStream
     * @throws IOException
     */
    public void saveGraph(ObjectOutputStream out) throws IOException {
        // writing version:
        out.writeByte(1);
        // writing nextClusterID:
        out.writeInt(nextClusterID);
        // writing propertyKeys and propertyTypes
        out.writeInt((propertyKeys == null) ? 0 : propertyKeys.length);
        // Stream layout: byte version 1, int nextClusterID, int property count, then a key object
        // and an int type for each property, then the node tree. loadGraph reads exactly this
        // order, so the two methods must change together. propertyTypes must be at least as long
        // as propertyKeys.
        if (propertyKeys != null) {
            for (int i = 0; i < propertyKeys.length; i++) {
                out.writeObject(propertyKeys[i]);
                out.writeInt(propertyTypes[i]);
            }
        }
        // writing nodes
        Vector multiNodes = new Vector(10, 10);
        Integer startPosition = new Integer(0);
        root.saveNode(out, multiNodes, startPosition);
    }


    /**
     * Load graph in binary format.
     * 
     * @param in
     *            ObjectInputStream
     * @exception IOException
     * @exception ClassNotFoundException
     */
    public void loadGraph(ObjectInputStream in) throws IOException, ClassNotFoundException {
        int version = in.readByte();
        // Any version other than 1 is rejected, older values included.
        if (version != 1) {
            throw new IOException("Cannot deserialize node with future version ("
                    + version + ")");
        }

        // reading nextClusterID
        nextClusterID = in.readInt();

        // reading propertyKeys and propertyTypes
        int propLengh = in.readInt();
        Vector readKeys = new Vector(10, 10);
        Vector readTypes = new Vector(10, 10);
        for (int i = 0; i < propLengh; i++) {
            readKeys.add((String) in.readObject());
            readTypes.add(new Integer(in.readInt()));
        }
        // A count of 0 restores both arrays as null, so an empty key array saved earlier comes
        // back as null.
        if (propLengh > 0) {
            propertyKeys = new String[readKeys.size()];
            readKeys.copyInto(propertyKeys);
            propertyTypes = new int[readTypes.size()];
            for (int i = 0; i < propertyTypes.length; i++) {
                propertyTypes[i] = ((Integer) readTypes.elementAt(i)).intValue();
            }
        } else {
            propertyKeys = null;
            propertyTypes = null;
        }

        // reading nodes
        Vector actualMultiNodes = new Vector(10, 10);
        // A fresh root is installed before reading, so the previous tree is dropped rather than
        // merged with the loaded one.
        root = new MBaseNode(this);
        root.loadNode(in, actualMultiNodes);
    }


    /**
     * Writes out this object in SDF format. Auxiliary data: Cluster_ID,
     * Parent_ID, Element_count. Technical note: this solution no deep
     * recursion.
     * 
     * @param me
     *            MolExporter
     * @param saveMarkedOnly
     *            boolean
     * @param saveParent
     *            boolean
     * @param saveElementCount
     *            boolean
     * @exception IOException
     */
    public void saveSDF(MolExporter me, boolean saveMarkedOnly, boolean saveParent,
            boolean saveElementCount) throws IOException {

        // Writes level by level from the top, so every cluster appears before its members.
        for (int i = 1; i <= this.getDepth(); i++) {
            MLevelEnumeration levelEnum = new MLevelEnumeration(this, i);
            MBaseNode next; // clusters and molecules
            while (levelEnum.hasMoreElements()) {
                next = levelEnum.nextNode();
                // Hidden nodes are skipped, but their visible descendants on lower levels are
                // still visited.
                if (!next.isHidden()) {
                    if (!saveMarkedOnly || next.isMarked()) {
                        // Only nodes with children get Cluster_ID and Element_count. These
                        // properties are set on the node itself and remain after the export.
                        if (next.hasChildren()) {
                            next.setProperty("Cluster_ID", String.valueOf(next.getID()));
                            if (saveElementCount) {
                                next.setProperty("Element_count", String
                                        .valueOf(next.visibleChildCount()));
                            }
                        }
                        // Level-1 nodes hang directly under the root, so Parent_ID starts at level
                        // 2.
                        if (i > 1 && saveParent) {
                            // molecule or cluster: at the depth 1 no
                            next.setProperty("Parent_ID", String.valueOf(next.getParent()
                                    .getID()));
                        }
                        // Properties are converted to strings before the molecule is taken for
                        // writing.
                        next.convertPropertiesToStringProperties();
                        me.write(next.getMoleculeWithProperty());
                    }
                }
            }
        }
    }


    /**
     * Save only marked nodes to SDF. Save also that leaf nodes which are
     * under this node. In a SDF marked molecules: frist marked molecule_1
     * with all of its leaf node, after that the second, and so on...
     * 
     * @param me
     *            MolExporter
     * @exception IOException
     */
    public void saveMarkedToSDF(MolExporter me) throws IOException {

        MBaseNode n = null;
        // The loop is bounded by the count taken up front, and it walks the list through the
        // shared cursor.
        for (int i = 0, markedCount = getMarkedNodeCount(); i < markedCount; i++) {
            n = (i == 0) ? firstMarked() : nextMarked();
            // Marked leaves are not written. Only marked clusters are written, each followed by
            // all leaves beneath it.
            if (n.hasChildren()) {
                n.setProperty("Element_count", String.valueOf(n.getLeafNodeCount()));
                n.convertPropertiesToStringProperties();
                me.write(n.getMoleculeWithProperty());
                // Every leaf below gets the marked cluster's ID as Parent_ID, not the ID of its
                // direct parent.
                saveLeafNodesToSDF(me, n, "" + n.getID());
            }
        }
    }


    private void saveLeafNodesToSDF(MolExporter me, MBaseNode n, String clusterID)
            throws IOException {

        if (!n.hasChildren()) {
            n.setProperty("Parent_ID", clusterID);
            n.convertPropertiesToStringProperties();
            me.write(n.getMoleculeWithProperty());
            return;
        }
        MBaseNode tmp;
        // The loop stops before lastChild, which is then handled on the line after it. This relies
        // on lastChild being reachable through getFollower from the first child.
        for (tmp = n.getFirstChild(); tmp != n.lastChild; tmp = tmp.getFollower()) {
            saveLeafNodesToSDF(me, tmp, clusterID);
        }
        saveLeafNodesToSDF(me, tmp, clusterID);

    }


    /**
     * Save only leaf nodes of the graph to SDF. Each molecule have a
     * RecoveryID and a HierarchyID.
     * 
     * @param me
     *            MolExporter
     * @param saveParentID
     *            boolean This parameter ignored.
     * @param saveElementCount
     *            boolean This parameter ignored.
     * @exception IOException
     */
    public void saveLeafNodesOnlyToSDF(MolExporter me, boolean saveParentID,
            boolean saveElementCount) throws IOException {
        MBaseNode tmp, firstChild;
        int i = 1;
        firstChild = root.getFirstChild();
        tmp = firstChild;
        // RecoveryIDs restart at 1 on every call and increase by one for each leaf written, across
        // all clusters.
        recoveryID = 1;
        // The first top-level child always receives number 1. Later top-level nodes without
        // children are skipped and do not use up a number.
        saveLeafNodes(me, tmp, "" + i);
        i++;
        tmp = tmp.getFollower();
        while (tmp != firstChild) {
            if (tmp.hasChildren()) {
                saveLeafNodes(me, tmp, "" + i);
                i++;
            }
            tmp = tmp.getFollower();
        }

    }


    private void saveLeafNodes(MolExporter me, MBaseNode n, String number)
            throws IOException {

        if (!n.hasChildren()) {
            n.setProperty("RecoveryID", "" + recoveryID);
            n.setProperty("HierarchyID", number);
            me.write(n.getMoleculeWithProperty());
            recoveryID++;
            return;
        }
        int i = 1;
        MBaseNode tmp;
        // Same pattern: the last child is numbered and written after the loop.
        for (tmp = n.getFirstChild(); tmp != n.lastChild; tmp = tmp.getFollower()) {
            // HierarchyID is the path of 1-based positions. Example: the first leaf under the
            // third child of top cluster 2 gets "2.3.1".
            saveLeafNodes(me, tmp, number + "." + i);
            i++;
        }
        saveLeafNodes(me, tmp, number + "." + i);

    }


    /**
     * Save in Smiles format.
     * 
     * @param out
     *            OutputStream
     * @param saveOnlyMarked
     *            boolean
     * @param saveParentSmiles
     *            boolean
     * @param saveID
     *            boolean auxialry data: ID
     * @param saveParentID
     *            boolean auxialry data: Parent_ID
     * @param saveElementCount
     *            boolean auxialry data: Element_count
     * @exception IOException
     */
    public void saveSmiles(OutputStream out, boolean saveOnlyMarked, boolean saveParentSmiles,
            boolean saveID, boolean saveParentID, boolean saveElementCount)
            throws IOException {

        for (int i = 1; i <= this.getDepth(); i++) {
            MLevelEnumeration levelEnum = new MLevelEnumeration(this, i);
            MBaseNode next; // clusters and molecules
            while (levelEnum.hasMoreElements()) {
                next = levelEnum.nextNode();
                // Equivalent to: not hidden, and either all nodes are requested or this one is
                // marked.
                if (!next.isHidden() && (saveOnlyMarked && next.isMarked() || !saveOnlyMarked)) {
                    StringBuffer buffer = new StringBuffer();

                    // molecule or cluster: at the depth 1 no
                    if (i > 1 && saveParentSmiles) {
                        buffer.append(next.getParent().getMolecule().toFormat("smiles"));
                        buffer.append(" ");
                    }

                    buffer.append(next.getMolecule().toFormat("smiles"));

                    if (saveID) {
                        if (i < getDepth()) // cluster
                        {
                            buffer.append(" ");
                            buffer.append(next.getProperty("ID"));
                        } else {
                            buffer.append(" ");
                            buffer.append(String.valueOf(next.getID()));
                        }
                    }
                    if (saveParentID && i > 1) {
                        buffer.append(" ");
                        buffer.append(next.getParent().getID());
                    }
                    if (saveElementCount) {
                        buffer.append(" ");
                        // Nodes on the deepest level always report 0 elements.
                        buffer.append(i == getDepth() ? "0" : String.valueOf(next
                                .visibleChildCount()));
                    }
                    buffer.append("\n");
                    // getBytes uses the platform default charset.
                    out.write(buffer.toString().getBytes());
                }
            }
        }
    }


    /**
     * Save in dot format (don't works for big hierarchies!)
     * 
     * @param out
     *            OutputStream
     * @exception IOException
     */
    public void saveDotFormat(OutputStream out) throws IOException {
        // A strict digraph merges repeated edges.
        out.write("strict digraph G{\n".getBytes());

        // Root case
        if (this.getDepth() > 0) {
            MLevelEnumeration levelEnum = new MLevelEnumeration(this, 1);
            MBaseNode next; // clusters and molecules
            while (levelEnum.hasMoreElements()) {
                next = levelEnum.nextNode();
                StringBuffer buffer = new StringBuffer(" root -> ");
                // When the graph is one level deep, the root's children are leaves named "m" plus
                // their ID property. Otherwise they are clusters named "c" plus getID().
                buffer.append(this.getDepth() == 1 ? ("m" + next.getProperty("ID"))
                        : ("c" + String.valueOf(next.getID())));
                buffer.append("\n");
                out.write(buffer.toString().getBytes());
            }
        }

        for (int i = 1; i <= this.getDepth(); i++) {
            MLevelEnumeration levelEnum = new MLevelEnumeration(this, i);
            MBaseNode next; // clusters and molecules
            while (levelEnum.hasMoreElements()) {
                next = levelEnum.nextNode();
                StringBuffer buffer = new StringBuffer(" c");
                buffer.append(String.valueOf(next.getID()));
                buffer.append(" -> ");
                // Enumerates the nodes exactly one level below next.
                MLevelEnumeration childenum = new MLevelEnumeration(this, next, 1);
                while (childenum.hasMoreElements()) {
                    MBaseNode nextChild = childenum.nextNode();
                    buffer.append(this.getDepth() == i ? ("m" + nextChild
                            .getProperty("ID"))
                            : ("c" + String.valueOf(nextChild.getID())));
                }
                buffer.append("\n");
                out.write(buffer.toString().getBytes());
            }
        }
        out.write("\n".getBytes());
    }


    /**
     * Set property keys and property types.
     * 
     * @param pKeys
     *            String[] property names
     * @param pTypes
     *            int[] Type numbers. 0:Float|1:Double|2:Integer|3:String
     */
    public void setProperties(String pKeys[], int pTypes[]) {
        // The arrays are kept by reference, so a caller's later changes to them are seen by the
        // graph.
        propertyKeys = pKeys;
        propertyTypes = pTypes;
    }


    /**
     * Get the property names.
     * 
     * @return String[] the names of properties
     */
    public String[] getPropertyKeys() {
        // Returns the internal array, not a copy.
        return propertyKeys;
    }


    /**
     * Get the property types.
     * 
     * @return int[] value of the property: 0:Float|1:Double|2:Integer|3:String
     */
    public int[] getPropertyTypes() {
        return propertyTypes;
    }


    /**
     * Returns the cluster ID that will be assigned next.
     * 
     * @return int
     */
    public int getNextClusterID() {
        return nextClusterID;
    }


    /**
     * Get the root node.
     * 
     * @return MBaseNode the topmost node of the hierarchy (the only one without parent)
     */
    public MBaseNode getRootNode() {
        return root;
    }


    /**
     * String representation of graph.
     * 
     * @return String
     */
    public String toString() {
        String s = "---MGraph---\n";
        s += "ClusterCount: " + root.getChildCount() + "\n";
        s += "Depth: " + this.getDepth() + "\n";
        s += "NextClusterID: " + nextClusterID + "\n";
        return s;
    }

}
