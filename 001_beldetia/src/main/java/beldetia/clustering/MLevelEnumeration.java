package beldetia.clustering;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Enumerates the nodes of one level of an MGraph (hidden ones included), in the order of the
 * children rings: either a level counted from the root (1: top level clusters) or a level
 * counted below a given node (0: the node itself, 1: its children).
 */
public class MLevelEnumeration implements Enumeration {
    private final Vector nodes = new Vector();
    private int next = 0;

    public MLevelEnumeration(MGraph g, int level) {
        this(g, g.getRootNode(), level);
    }

    public MLevelEnumeration(MGraph g, MBaseNode node, int relLevel) {
        if (node != null) {
            collect(node, relLevel);
        }
    }

    private void collect(MBaseNode n, int level) {
        if (level <= 0) {
            nodes.add(n);
            return;
        }
        MBaseNode first = n.getFirstChild();
        if (first == null) {
            return;
        }
        MBaseNode c = first;
        do {
            collect(c, level - 1);
            c = c.getFollower();
        } while (c != first);
    }

    public boolean hasMoreElements() {
        return next < nodes.size();
    }

    public MBaseNode nextNode() {
        if (next >= nodes.size()) {
            throw new NoSuchElementException();
        }
        return (MBaseNode) nodes.elementAt(next++);
    }

    public Object nextElement() {
        return nextNode();
    }
}
