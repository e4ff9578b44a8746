package beldetia.struc;

import java.util.ArrayList;

/**
 * A node of a graph. The edge list holds the edges of the graph that owns the node.
 */
public class CNode implements Cloneable, java.io.Serializable {
    /** Edges of the owning graph that touch this node. */
    ArrayList<CEdge> edgeList = new ArrayList<CEdge>(4);

    public CEdge getEdge(int i) {
        return edgeList.get(i);
    }

    public int getEdgeCount() {
        return edgeList.size();
    }

    /**
     * The node at the other end of the i-th edge.
     */
    public CNode getLigand(int i) {
        return edgeList.get(i).getOtherNode(this);
    }

    /**
     * The edge joining this node with <code>n</code>, or null.
     */
    public CEdge getEdgeTo(CNode n) {
        for (int i = 0; i < edgeList.size(); i++) {
            CEdge e = edgeList.get(i);
            if (e.getOtherNode(this) == n) {
                return e;
            }
        }
        return null;
    }

    void addEdge(CEdge e) {
        if (!edgeList.contains(e)) {
            edgeList.add(e);
        }
    }

    void removeEdge(CEdge e) {
        edgeList.remove(e);
    }

    /**
     * A shallow copy without edges.
     */
    protected CNode clone() {
        try {
            CNode n = (CNode) super.clone();
            n.edgeList = new ArrayList<CEdge>(4);
            return n;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }
}
