/*
 * A sketch mode that carries one Sgroup and lets the pointer target atoms and S-groups. Its button
 * and move handlers do nothing and return 0 or false, while pointerCopyDrag returns true.
 */
package beldetia.marvin.sketch;

import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SgroupSM extends SketchMode {

	private static final long serialVersionUID = 5435507500908348259L;
	/**
	 * Transient, so serialization writes it through this class's own writeObject.
	 */
	private transient Sgroup sgroup;


    public SgroupSM(MolEditor e, Sgroup sg)
    {
        super(e);
        sgroup = sg;
    }


    /**
     * The copy gets its own sgroup: a molecule is built from the source sgroup and its first
     * S-group is kept, so the clone shares none of the source's structure.
     */
    public SgroupSM(SgroupSM so) {
        super(so);
        Molecule m = so.sgroup.createMolecule();
        sgroup = m.getSgroup(0);
    }


    /**
     * Compares sgroups by identity, so a clone made with the copy constructor is not equal to its
     * source.
     */
    public boolean containedObjectEquals(SketchMode o) {
        return (o != null) &&
               (o instanceof SgroupSM) &&
               (((SgroupSM)o).sgroup == sgroup);
    }


    public Object clone() {
        SgroupSM o = new SgroupSM(this);
        return o;
    }


    /**
     * Builds a new molecule on every call.
     */
    public Molecule getMol()
    {
        return sgroup.createMolecule();
    }


    public boolean canPointToAtom()
    {
        return true;
    }


    public boolean canPointToSgroup() {
        return true;
    }


    public int buttonDown(boolean dblClick, int modifiers) {
        return 0;
    }


    public int buttonUp(int modifiers, boolean doHist) {
        return 0;
    }


    public boolean pointerMove(int modifiers) {
        return false;
    }


    public boolean pointerDrag(int modifiers) {
        return false;
    }


    public boolean pointerCopyDrag(int modifiers) {
        return true;
    }


    /**
     * Version byte 0 then the sgroup; SketchMode's own writeObject writes the editor separately.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeByte(0);
        oos.writeObject(sgroup);
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        int version = ois.readByte();
        if (version > 0)
            throw new IOException("Cannot deserialize sketcher object with future version (" + version + ")");
        sgroup = (Sgroup) ois.readObject();
    }

}
