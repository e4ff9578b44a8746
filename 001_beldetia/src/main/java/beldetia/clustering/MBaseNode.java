package beldetia.clustering;

import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**
 * A node of the cluster hierarchy (MGraph). The children of a node form a ring: each child's
 * follower is the next child, and the last child's follower is the first. A node has a cluster
 * ID, a mark (kept in the graph's marked list), a hidden flag, a colour (bits 1..15) and a "new
 * node" flag. This base class holds no molecule (the root is one); SimpleMoleculeNode and
 * SmilesNode carry the structures.
 */
public class MBaseNode {

    private MBaseNode parent = null;
    private MBaseNode firstChild = null;
    /** The last child in the ring (its follower is firstChild). */
    MBaseNode lastChild = null;
    private MBaseNode follower = null;
    private MGraph graph = null;

    private int id = -1;
    private boolean marked = false;
    private boolean hidden = false;
    private int color = 0;
    private boolean newnode = false;
    private MPropertyContainer props = null;

    public MBaseNode() {
    }

    public MBaseNode(MGraph g) {
        graph = g;
    }

    // ---- structure ----

    /**
     * Appends a child at the end of the ring of children.
     *
     * @return the child
     */
    public MBaseNode addChild(MBaseNode child) {
        child.parent = this;
        if (firstChild == null) {
            firstChild = child;
            child.follower = child;
        } else {
            lastChild.follower = child;
            child.follower = firstChild;
        }
        lastChild = child;
        return child;
    }

    public MBaseNode getChild(int i) {
        MBaseNode c = firstChild;
        for (int k = 0; k < i && c != null; k++) {
            c = c.follower;
        }
        return c;
    }

    public int getChildCount() {
        if (firstChild == null) {
            return 0;
        }
        int n = 1;
        for (MBaseNode c = firstChild.follower; c != firstChild; c = c.follower) {
            n++;
        }
        return n;
    }

    public MBaseNode getFirstChild() {
        return firstChild;
    }

    /** The next sibling in the ring (the node itself when it has no siblings). */
    public MBaseNode getFollower() {
        return follower == null ? this : follower;
    }

    /** The first child that is not hidden, or null. */
    public MBaseNode getFirstVisibleChild() {
        if (firstChild == null) {
            return null;
        }
        MBaseNode c = firstChild;
        do {
            if (!c.hidden) {
                return c;
            }
            c = c.follower;
        } while (c != firstChild);
        return null;
    }

    /** The next sibling that is not hidden (the node itself when there is none). */
    public MBaseNode getVisibleFollower() {
        MBaseNode c = getFollower();
        while (c != this && c.hidden) {
            c = c.getFollower();
        }
        return c;
    }

    public MBaseNode getParent() {
        return parent;
    }

    public boolean hasChildren() {
        return firstChild != null;
    }

    public boolean hasVisibleChildren() {
        return getFirstVisibleChild() != null;
    }

    /** Levels above this node: 0 for the root, 1 for top level clusters. */
    public int getDepth() {
        int d = 0;
        for (MBaseNode p = parent; p != null; p = p.parent) {
            d++;
        }
        return d;
    }

    /** The graph the node belongs to (that of its root). */
    public MGraph getGraph() {
        MBaseNode n = this;
        while (n.graph == null && n.parent != null) {
            n = n.parent;
        }
        return n.graph;
    }

    public int getID() {
        return id;
    }

    public void setID(int id) {
        this.id = id;
    }

    /** A short description for listings. */
    public String whoamI() {
        return (hasChildren() ? "cluster " : "node ") + id + " (depth " + getDepth() + ", "
            + getChildCount() + " children)";
    }

    // ---- marking ----

    /** Marks the node and puts it in the graph's marked list. */
    public void mark() {
        if (!marked) {
            marked = true;
            MGraph g = getGraph();
            if (g != null) {
                g.attachToMarkedList(this);
            }
        }
    }

    /** Unmarks the node and takes it out of the graph's marked list. */
    public void unmark() {
        if (marked) {
            marked = false;
            MGraph g = getGraph();
            if (g != null) {
                g.unattachFromMarkedList(this);
            }
        }
    }

    /** Clears the mark only; the graph's marked list is left as is. */
    public void unmarkNoRemove() {
        marked = false;
    }

    public boolean isMarked() {
        return marked;
    }

    /** Marks the visible nodes the given number of levels below (0: this node). */
    public void markLevelUnder(int level) {
        if (level == 0) {
            mark();
            return;
        }
        for (MBaseNode c = getFirstVisibleChild(), first = c; c != null; ) {
            c.markLevelUnder(level - 1);
            c = c.getVisibleFollower();
            if (c == first) {
                break;
            }
        }
    }

    /** Unmarks the nodes the given number of levels below (0: this node). */
    public void unmarkLevelUnder(int level) {
        if (level == 0) {
            unmark();
            return;
        }
        for (MBaseNode c = firstChild; c != null; ) {
            c.unmarkLevelUnder(level - 1);
            c = c.follower;
            if (c == firstChild) {
                break;
            }
        }
    }

    /** Hides every node below that neither is marked nor has a marked node below it. */
    public void hideUnmarkedNodesUnder() {
        hideUnmarked();
    }

    private boolean hideUnmarked() {
        boolean keep = marked;
        for (MBaseNode c = firstChild; c != null; ) {
            if (c.hideUnmarked()) {
                keep = true;
            } else {
                c.hidden = true;
            }
            c = c.follower;
            if (c == firstChild) {
                break;
            }
        }
        return keep;
    }

    // ---- visibility and colour ----

    public void hide() {
        hidden = true;
    }

    public void show() {
        hidden = false;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setColor(int c) {
        color = c;
    }

    /** Adds colour bits to the node's colour. */
    public void addColor(int c) {
        color |= c;
    }

    public int getColor() {
        return color;
    }

    public void clearColor() {
        color = 0;
    }

    /** Marks a node added by an additive clustering run. */
    public void setNewnode(boolean b) {
        newnode = b;
    }

    /** The number of new nodes the given number of levels below (0: this node). */
    public int getNewNodeChildrenCount(int level) {
        if (level == 0) {
            return newnode ? 1 : 0;
        }
        int n = 0;
        for (MBaseNode c = firstChild; c != null; ) {
            n += c.getNewNodeChildrenCount(level - 1);
            c = c.follower;
            if (c == firstChild) {
                break;
            }
        }
        return n;
    }

    // ---- counts ----

    /** The number of nodes the given number of levels below (1: the children). */
    public int numberOfChildren(int level) {
        if (level <= 0) {
            return 1;
        }
        int n = 0;
        for (MBaseNode c = firstChild; c != null; ) {
            n += c.numberOfChildren(level - 1);
            c = c.follower;
            if (c == firstChild) {
                break;
            }
        }
        return n;
    }

    /** The number of children that are not hidden. */
    public int visibleChildCount() {
        return visibleChildCount(1);
    }

    /** The number of visible nodes the given number of levels below (1: the children). */
    public int visibleChildCount(int level) {
        if (level <= 0) {
            return hidden ? 0 : 1;
        }
        int n = 0;
        for (MBaseNode c = firstChild; c != null; ) {
            if (!c.hidden) {
                n += c.visibleChildCount(level - 1);
            }
            c = c.follower;
            if (c == firstChild) {
                break;
            }
        }
        return n;
    }

    /** The number of leaves below (1 for a leaf). */
    public int getLeafNodeCount() {
        if (firstChild == null) {
            return 1;
        }
        int n = 0;
        for (MBaseNode c = firstChild; ; ) {
            n += c.getLeafNodeCount();
            c = c.follower;
            if (c == firstChild) {
                break;
            }
        }
        return n;
    }

    // ---- content and properties (molecule nodes override these) ----

    private MPropertyContainer props() {
        if (props == null) {
            props = new MPropertyContainer();
        }
        return props;
    }

    public String getProperty(String key) {
        return props().getString(key);
    }

    public void setProperty(String key, String value) {
        props().setString(key, value);
    }

    public Object getPropertyObject(String key) {
        return props().getObject(key);
    }

    public void setPropertyObject(String key, Object value) {
        props().setObject(key, value);
    }

    public int getPropertyCount() {
        return props().size();
    }

    public String getPropertyKey(int i) {
        return props().getKey(i);
    }

    /** Stores every property value as its string form. */
    public void convertPropertiesToStringProperties() {
        for (int i = 0; i < getPropertyCount(); i++) {
            String k = getPropertyKey(i);
            Object v = getPropertyObject(k);
            if (v != null && !(v instanceof String)) {
                setProperty(k, v.toString());
            }
        }
    }

    /** The structure object of the node (none here). */
    public Object getContent() {
        return null;
    }

    /** The molecule of the node (none here). */
    public Molecule getMolecule() {
        return null;
    }

    /** The molecule with the node's properties (none here). */
    public Molecule getMoleculeWithProperty() {
        return null;
    }

    // ---- serialization ----

    /**
     * Writes the node and its subtree: the node data, the child count, then for each child its
     * class name and subtree.
     */
    public void saveNode(ObjectOutputStream out, Vector multiNodes, Integer actualSerialForMultiNodes)
            throws IOException {
        saveNodeData(out, multiNodes, actualSerialForMultiNodes);
        out.writeInt(getChildCount());
        for (MBaseNode c = firstChild; c != null; ) {
            out.writeObject(c.getClass().getName());
            c.saveNode(out, multiNodes, actualSerialForMultiNodes);
            c = c.follower;
            if (c == firstChild) {
                break;
            }
        }
    }

    /** Reads what {@link #saveNode} wrote, adding the children under this node. */
    public void loadNode(ObjectInputStream in, Vector multiNodes)
            throws IOException, ClassNotFoundException {
        loadNodeData(in, multiNodes);
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            String cls = (String) in.readObject();
            MBaseNode c;
            try {
                c = (MBaseNode) Class.forName(cls).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IOException("Cannot create node of class " + cls);
            }
            addChild(c);
            c.loadNode(in, multiNodes);
        }
    }

    protected void saveNodeData(ObjectOutputStream out, Vector multiNodes, Integer actualSerialForMultiNodes)
            throws IOException {
        out.writeInt(id);
        out.writeBoolean(hidden);
        out.writeInt(color);
        out.writeBoolean(newnode);
        out.writeObject(props == null ? new MPropertyContainer() : props);
    }

    protected void loadNodeData(ObjectInputStream in, Vector multiNodes)
            throws IOException, ClassNotFoundException {
        id = in.readInt();
        hidden = in.readBoolean();
        color = in.readInt();
        newnode = in.readBoolean();
        props = (MPropertyContainer) in.readObject();
    }

    /** A new node with the same content and properties, without parent or children. */
    public MBaseNode copy() {
        MBaseNode c = new MBaseNode();
        if (props != null) {
            c.props = props.clone();
        }
        return c;
    }
}
