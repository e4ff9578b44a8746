/*
 * Mirrors a tree of MBaseNode objects as a tree of wrappers, built eagerly and recursively in the
 * constructor from each node's visible children. Wrappers cache the graph's range-property count
 * and a lazily built molecule view. The property accessors turn a range-property index into a key
 * through the node's graph and ask the graph for values over this node. Sorting only reorders the
 * wrapper arrays, so the underlying nodes keep their original order.
 */
package beldetia.clustering.gui;

import beldetia.clustering.MBaseNode;
import beldetia.marvin.beans.MViewPane;
import beldetia.struc.Molecule;

/** <b>Convenience wrapper for MBaseNode.</b>
 * Endows the wrapped node with context-dependent information, such as sorting arguments.
 */
public class MWrapNode {

    private MBaseNode node;
    /**
     * Null for a leaf; getChildCount maps that to 0, but getChild needs an index below
     * getChildCount.
     */
    private MWrapNode[] children;

    private int propertyCount;

    // cached graphic view of this node's molecule
    private MViewPane pane = null;

    public MWrapNode(MBaseNode nod) {
        node = nod;
        int numOfChld = node.visibleChildCount();
        // The loop assumes the first visible child followed by getVisibleFollower yields exactly
        // visibleChildCount nodes.
        children = (numOfChld == 0) ? null : new MWrapNode[node.visibleChildCount()];
        if (numOfChld != 0) {
            MBaseNode tmp = nod.getFirstVisibleChild();
            children[0] = new MWrapNode(tmp);
            for (int i = 1; i < children.length; i++) {
                tmp = tmp.getVisibleFollower();
                children[i] = new MWrapNode(tmp);
            }
        }
        // Read once here, so later changes to the graph's range properties are not reflected.
        propertyCount = node.getGraph().getRangePropertyCount();
    }

    protected void finalize() throws Throwable {
        super.finalize();
        children = null;
        node = null;
        pane = null;
    }

    public MBaseNode getNode() {
        return node;
    }

    public int getChildCount() {
        return (children == null) ? 0 : children.length;
    }

    public MWrapNode getChild(int i) {
        return children[i];
    }

    public MBaseNode getChildNode(int i) {
        return getChild(i).getNode();
    }

    public String toString() {
        try {
            // A leaf shows its "ID" property and an inner node its numeric ID; a
            // NullPointerException along the way falls back to Object.toString.
            return (getChildCount() == 0) ? getNode().getProperty("ID") : ("" + getNode().getID());
        } catch (NullPointerException e) {
            return super.toString();
        }

    }

    //returns a graphic representation (MViewPane) of the node, showing its molecule if it has one
    public MViewPane getViewPane() {
        // Built on first call and reused afterwards; the pane is read-only (not editable or
        // selectable).
        if (pane == null) {
            pane = new MViewPane();
            String viewParams =
                    "rows=1\n" +
                    "cols=1\n" +
                    "border=1\n" +
                    "layout=:1:1:M:1:0:1:1:c:b:1:1\n" +
                    "param=:M:100:100\n";
            pane.setParams(viewParams);
            pane.setEditable(0);
            pane.setSelectable(false);
            pane.setDetachable(false);
            Molecule tmpmol = node.getMoleculeWithProperty();
            // With no molecule, the pane stays empty.
            if (tmpmol != null) {
                pane.setM(0, tmpmol);
            }
        }
        return pane;
    }


    public int getPropertyCount() {
        return propertyCount;
    }

    /**
     * Here and below, i indexes the range properties: the graph maps it to a key and computes the
     * value over this node.
     */
    public Object getPropertyMin(int i) throws IllegalArgumentException {
        return getNode().getGraph().getPropertyMin(getNode().getGraph().getRangePropertyKey(i), getNode());
    }

    public Object getPropertyMax(int i) throws IllegalArgumentException {
        return getNode().getGraph().getPropertyMax(getNode().getGraph().getRangePropertyKey(i), getNode());
    }

    public Object getPropertyAverage(int i) throws IllegalArgumentException {
        return getNode().getGraph().getPropertyAverage(getNode().getGraph().getRangePropertyKey(i), getNode());
    }

    public Object getProperty(int i) {
        return getNode().getGraph().getProperty(getNode().getGraph().getRangePropertyKey(i), getNode());
    }

    public String getPropertyKey(int i) {
        // Translates a range index to a full property index before asking for the key.
        return getNode().getGraph().getPropertyKey(getNode().getGraph().getRangePropertyIndices()[i]);
    }


    //sort recursively all Nodes according to the given property
    public void sortRecursively(String propertyKey) throws IllegalArgumentException {
        //find propertyNumber for given propertyKey
        for (int i = 0; i < getNode().getGraph().getPropertyCount(); i++) {
            // The search covers all properties, not just the range ones, and the first key that
            // matches wins.
            if (getNode().getGraph().getPropertyKey(i).equals(propertyKey)) {
                sortRecursively(i);
                return;
            }
        }
        // Reached only when no property key equals propertyKey.
        throw new IllegalArgumentException("No such property");
    }


    //sort the children of every node by the given property, numerically if possible, otherwise as strings
    public void sortRecursively(int propertyNumber) throws IllegalArgumentException {
        // Exchange sort into ascending order: each position i is compared with every later j, from
        // the end back to i+1, and the two are swapped when child i is larger.
        if (children == null || children.length < 1) {
            return;
        } else {
            //for every children
            for (int i = 0; i < children.length; i++) {
                //compare them with each other, and sort them
                for (int j = children.length - 1; j > i; j--) {
                    //comparison works only if children have the same series of properties set
                    String propi = getChild(i).getNode().getProperty(getNode().getGraph().getPropertyKey(propertyNumber));
                    // Values are fetched inside the inner loop because a swap can change which
                    // child sits at position i.
                    String propj = getChild(j).getNode().getProperty(getNode().getGraph().getPropertyKey(propertyNumber));
                    try {
                        // Numeric comparison is used when both values parse as long, so "9" comes
                        // before "10".
                        long li = Long.parseLong(propi);
                        long lj = Long.parseLong(propj);
                        if (li > lj) {
                            MWrapNode change;
                            change = children[i];
                            children[i] = children[j];
                            children[j] = change;
                        }
                    } catch (NumberFormatException e) {
                        // If either value fails to parse, the comparison is lexicographic, so "b"
                        // comes after "a10".
                        if (propi.compareTo(propj) > 0) {
                            MWrapNode change;
                            change = children[i];
                            children[i] = children[j];
                            children[j] = change;
                        }
                    }
                }
            }
            //and recursively for its children
            for (int i = 0; i < children.length; i++) {
                // Recursion uses the same propertyNumber on every level, so all nodes must share
                // the graph's property indexing.
                getChild(i).sortRecursively(propertyNumber);
            }

        }
    }


    //size of the subtree below this node, counted in leaves
    private int calculateSize() {
        // Counts leaves: a leaf counts 1.
        if (children == null || children.length < 1) {
            return 1;
        } else {
            if (children[0].children == null || children[0].children.length < 0) {
                // When the first child has no children, every child is counted as one leaf without
                // recursing, so three leaf children give 3.
                return children.length;
            } else {
                int siz = 0;
                for (int i = 0; i < children.length; i++) {
                    // Otherwise the counts of all children are summed.
                    siz += children[i].calculateSize();
                }
                return siz;
            }
        }
    }

    //sort recursively the children of every node by size, largest first
    public void sortRecursivelyBySize() throws IllegalArgumentException {
        if (children == null || children.length < 1) {
            return;
        } else {
            //for every children
            for (int i = 0; i < children.length; i++) {
                //compare them with each other, and sort them
                for (int j = children.length - 1; j > i; j--) {
                    // Sizes are recomputed on every comparison; the swap puts larger subtrees
                    // first, giving descending order.
                    if (children[i].calculateSize() < children[j].calculateSize()) {
                        MWrapNode change;
                        change = children[i];
                        children[i] = children[j];
                        children[j] = change;
                    }
                }
            }
            //and recursively for its children
            for (int i = 0; i < children.length; i++) {
                getChild(i).sortRecursivelyBySize();
            }
        }
    }


}
