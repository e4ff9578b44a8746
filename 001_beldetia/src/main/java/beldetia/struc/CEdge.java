package beldetia.struc;

/**
 * An edge between two nodes.
 */
public class CEdge implements Cloneable, java.io.Serializable {
    CNode node1;
    CNode node2;

    protected CEdge(CNode n1, CNode n2) {
        node1 = n1;
        node2 = n2;
    }

    public CNode getNode1() {
        return node1;
    }

    public CNode getNode2() {
        return node2;
    }

    /**
     * The node at the other end, or null if <code>n</code> is not an end of this edge.
     */
    public CNode getOtherNode(CNode n) {
        return n == node1 ? node2 : (n == node2 ? node1 : null);
    }

    protected CEdge clone() {
        try {
            return (CEdge) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }
}
