/*
 * Keeps every node of a group in one shared instance list. Saving writes where that list sits in a
 * vector shared over the whole save, adding the list if it is new. Loading moves the node into the
 * list at the index it reads, so nodes saved as one group share a list again.
 */
package beldetia.clustering;

import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**
 * A molecule node with instances at several places of the hierarchy. A node made from another
 * multi node holds the same structure and joins its instances.
 */
public class MMultiMoleculeNode extends MMoleculeNode implements MultiNode {

    /** The instances, shared by all of them. */
    Vector instances;

    public MMultiMoleculeNode() {
        instances = new Vector();
        instances.add(this);
    }

    public MMultiMoleculeNode(Molecule m) {
        super(m);
        instances = new Vector();
        instances.add(this);
    }

    public MMultiMoleculeNode(MultiNode other) {
        super(((MBaseNode) other).getMoleculeWithProperty());
        // The list is shared, not copied, so adding this node makes it an instance of every node
        // in the group.
        instances = instancesOf(other);
        instances.add(this);
    }

    static Vector instancesOf(MultiNode n) {
        if (n instanceof MMultiMoleculeNode) {
            return ((MMultiMoleculeNode) n).instances;
        }
        return ((MultiSmilesNode) n).instances;
    }

    public int countInstances() {
        return instances.size();
    }

    public MBaseNode instance(int i) {
        return (MBaseNode) instances.elementAt(i);
    }

    /** Also writes the index of the instance group (groups are numbered in saving order). */
    public void saveNodeData(ObjectOutputStream out, Vector multiNodes, Integer actualSerialForMultiNodes)
            throws IOException {
        super.saveNodeData(out, multiNodes, actualSerialForMultiNodes);
        out.writeInt(groupIndex(multiNodes, instances));
    }

    protected void loadNodeData(ObjectInputStream in, Vector multiNodes)
            throws IOException, ClassNotFoundException {
        super.loadNodeData(in, multiNodes);
        // Drops this node from the one-node list its constructor made before it joins the saved
        // group.
        instances.remove(this);
        instances = joinGroup(multiNodes, in.readInt(), this);
    }

    static int groupIndex(Vector multiNodes, Vector group) {
        for (int i = 0; i < multiNodes.size(); i++) {
            if (multiNodes.elementAt(i) == group) {
                return i;
            }
        }
        // Lists are matched by identity and a new one gets the next index, so nodes A and B of one
        // group and C of another write 0, 0, 1.
        multiNodes.add(group);
        return multiNodes.size() - 1;
    }

    static Vector joinGroup(Vector multiNodes, int index, MBaseNode node) {
        // Pads with empty lists so that an index read before smaller ones still has a slot to
        // join.
        while (multiNodes.size() <= index) {
            multiNodes.add(new Vector());
        }
        Vector group = (Vector) multiNodes.elementAt(index);
        group.add(node);
        return group;
    }

    public MBaseNode copy() {
        // The copy keeps the structure but starts a group of its own.
        MMultiMoleculeNode copy = new MMultiMoleculeNode();
        copy.sm = sm;
        return copy;
    }
}
