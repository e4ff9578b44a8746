package beldetia.struc;

import java.util.Vector;

/**
 * A graph of nodes and edges. A graph that owns its nodes (a molecule) links the edges
 * into the nodes' edge lists and sets itself as their parent; a graph that does not
 * (a selection) only lists them.
 */
public class CGraph implements Cloneable, java.io.Serializable {
    Vector<CNode> nodes = new Vector<CNode>();
    Vector<CEdge> edges = new Vector<CEdge>();

    /**
     * Whether this graph owns the nodes and edges added to it.
     */
    boolean isOwner() {
        return true;
    }

    public CNode getNode(int i) {
        return nodes.get(i);
    }

    public CEdge getEdge(int i) {
        return edges.get(i);
    }

    public int getNodeCount() {
        return nodes.size();
    }

    public Vector getNodeVector() {
        return nodes;
    }

    public void add(CNode n) {
        if (!nodes.contains(n)) {
            nodes.add(n);
            if (isOwner()) {
                adopt(n);
            }
        }
    }

    /**
     * Adds an edge, and its end nodes when missing.
     */
    public void add(CEdge e) {
        if (edges.contains(e)) {
            return;
        }
        if (e.node1 != null) {
            add(e.node1);
        }
        if (e.node2 != null) {
            add(e.node2);
        }
        edges.add(e);
        if (isOwner()) {
            if (e.node1 != null) {
                e.node1.addEdge(e);
            }
            if (e.node2 != null) {
                e.node2.addEdge(e);
            }
            adopt(e);
        }
    }

    public boolean contains(CNode n) {
        return nodes.contains(n);
    }

    public boolean contains(CEdge e) {
        return edges.contains(e);
    }

    /**
     * Adds every node and edge of another graph to this one.
     */
    public void fuse(CGraph g) {
        if (g == this) {
            return;
        }
        Vector<CNode> ns = new Vector<CNode>(g.nodes);
        Vector<CEdge> es = new Vector<CEdge>(g.edges);
        for (CNode n : ns) {
            add(n);
        }
        for (CEdge e : es) {
            add(e);
        }
    }

    /**
     * Called when an owning graph takes a node or edge.
     */
    void adopt(Object o) {
    }
}
