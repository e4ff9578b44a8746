/*
 * Gives SMILES nodes the same shared instance groups as multi molecule nodes. It saves and loads
 * them through the same helpers, so both kinds number their groups in one multiNodes vector.
 */
package beldetia.clustering;

import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**
 * A SMILES node with instances at several places of the hierarchy (see MMultiMoleculeNode).
 */
public class MultiSmilesNode extends SmilesNode implements MultiNode {

    /** The instances, shared by all of them. */
    Vector instances;

    public MultiSmilesNode() {
        // Each new node starts as the only instance of its own group.
        instances = new Vector();
        instances.add(this);
    }

    public MultiSmilesNode(Molecule m) {
        super(m);
        instances = new Vector();
        instances.add(this);
    }

    public int countInstances() {
        return instances.size();
    }

    public MBaseNode instance(int i) {
        return (MBaseNode) instances.elementAt(i);
    }

    public void saveNodeData(ObjectOutputStream out, Vector multiNodes, Integer actualSerialForMultiNodes)
            throws IOException {
        super.saveNodeData(out, multiNodes, actualSerialForMultiNodes);
        out.writeInt(MMultiMoleculeNode.groupIndex(multiNodes, instances));
    }

    protected void loadNodeData(ObjectInputStream in, Vector multiNodes)
            throws IOException, ClassNotFoundException {
        super.loadNodeData(in, multiNodes);
        // The node leaves its own list before it joins the group at the index it reads.
        instances.remove(this);
        instances = MMultiMoleculeNode.joinGroup(multiNodes, in.readInt(), this);
    }
}
