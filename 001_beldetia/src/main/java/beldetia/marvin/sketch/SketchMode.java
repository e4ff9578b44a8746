/*
 * Abstract base for the sketcher's interaction modes. It holds the editor and declares mouse hooks
 * that subclasses implement. Its default queries say the pointer may target nothing, its painting
 * hooks do nothing, and it serializes the editor reference with a version byte.
 */
package beldetia.marvin.sketch;

import beldetia.marvin.util.MolPainter;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.awt.Graphics;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

abstract public class SketchMode implements Cloneable, Serializable
{

    private static final long serialVersionUID = 511717688630484043L;
    private transient MolEditor medit = null;


    /**
     * Leaves the editor null; initSketchMode must set it before getEditor is useful.
     */
    protected SketchMode()
    {
    }


    protected SketchMode(MolEditor e) {
        initSketchMode(e);
    }


    /**
     * The copy shares the same editor instance.
     */
    protected SketchMode(SketchMode so)
    {
        medit = so.medit;
    }


    public void initSketchMode(MolEditor e)
    {
        medit = e;
    }


    public MolEditor getEditor()
    {
        return medit;
    }


    abstract public boolean containedObjectEquals(SketchMode o);


    abstract public Object clone();


    /**
     * Null by default; subclasses that carry a molecule override this.
     */
    public Molecule getMol()
    {
        return null;
    }


    /**
     * Throws unless a subclass overrides it.
     */
    public void setMol(Molecule m)
    {
        throw new RuntimeException("setting the molecule is not supported for " +
                                   getClass());
    }


    /**
     * By default every atom of m is pointable.
     */
    public MolAtom[] getPointableAtoms(Molecule m)
    {
        return m.getAtomArray();
    }


    public boolean canPointToAtom()
    {
        return false;
    }


    public boolean canPointToBond()
    {
        return false;
    }


    public boolean canPointToSgroup() {
        return false;
    }


    public MolBond[] getPointableBonds(Molecule m)
    {
        return m.getBondArray();
    }


    public boolean canPointToAtomPair()
    {
        return false;
    }


    /**
     * Default ratio of 1.
     */
    public double getPointedAtomPairMinDstRatio2()
    {
        return 1;
    }


    /**
     * Null means no weights are given.
     */
    public double[] getAtomPairLocationWeights()
    {
        return null;
    }


    /**
     * Empty by default, matching canPointToAtomPair returning false.
     */
    public MolAtom[][] getPointableAtomPairs(Molecule m)
    {
        return new MolAtom[0][];
    }


    public boolean canPointToMObject()
    {
        return false;
    }


    public boolean isCurrentJoinHighlighted()
    {
        return true;
    }

    public boolean isRubber() {
        return false;
    }


    public void moveTo(DPoint3 o)
    {
    }


    abstract public int buttonDown(boolean dblClick, int modifiers);


    abstract public int buttonUp(int modifiers, boolean doHist);


    abstract public boolean pointerMove(int modifiers);


    abstract public boolean pointerDrag(int modifiers);


    abstract public boolean pointerCopyDrag(int modifiers);


    public int modkeyChange(int mod)
    {
        return 0;
    }


    public void reset()
    {
    }


    public void hilitJoins(MolJoin j, MolPainter p, MoleculeGraph g, MoleculeGraph g2, double d, Graphics gr)
    {
        j.hilitJoins(p, g, g2, d, gr);
    }


    public boolean willBranchAtButtonPress()
    {
        return false;
    }


    public void paintTemps1(Graphics g)
    {
    }


    public void prepareMolPaint()
    {
    }


    public boolean isTemporaryObjectPaintingNeeded()
    {
        return false;
    }


    public void paintTemporaryObject(Graphics g)
    {
    }


    public SelectUtil getSelectUtil() {
        return null;
    }


    /**
     * A floating object is painted exactly when no temporary painting is needed, which is true by
     * default.
     */
    public boolean isFloatingObjectPainted() {
        return !isTemporaryObjectPaintingNeeded();
    }


    /**
     * Version byte 0 then the editor; readObject rejects any larger version.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeByte(0);
        oos.writeObject(medit);
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        int version = ois.readByte();
        if (version > 0)
            throw new IOException("Cannot deserialize sketcher object with future version (" + version + ")");
        medit = (MolEditor) ois.readObject();
    }

}
