package beldetia.marvin.sketch;

import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * <p>Creates a new MObject Sketcher Object. The MObject Sketcher Object
 * can contain only one MObject which can be inserted to the working environment.
 * Currently, unexpected results can occur, if the MObject contains
 * more than one MObject in it.</p>
 * 
 * <p>The contained MObject has to be cloned first, and the original, cloned
 * object cannot be edited after the creation of this SketchObject.
 *
 */

public
class MObjectSM extends SketchMode {
    private static final long serialVersionUID = 8408081115999010988L;

    /**
     * Transient: written by hand in writeObject.
     */
    private transient MObject object;

    /**
     * Default constructor for the subclasses.
     */

    protected MObjectSM() {

    }

    /**
     * Creates the SketchMode with the given MolEditor
     * container, and given MObject. Throws NullPointerException
     * if the MObject has null reference.
     * @param e the MolEditor container of this SketchMode
     * @param o the MObject that this SketchMode will hold.
     */

    public MObjectSM(MolEditor e, MObject o) {
        super(e);

        if (o == null) {
            throw new NullPointerException("MObjectSM cannot be constructed"+
                                           " with a null MObject");
        }

        object = o;
    }

    /**
     * Leaves the object null until initMObject is called. clone and getMol dereference it.
     */
    protected MObjectSM(MolEditor e) { 
        super(e);
    }
   
    /**
     * Clone constructor. All the contained MObject is cloned.
     * @param so the SketchMode object to be cloned
     */

    protected MObjectSM(MObjectSM so) {
        super(so);
        // Deep copy. containedObjectEquals compares by identity, so the clone does not match its
        // source.
        object = (MObject)so.object.clone();
    }

    /**
     * If the MObject is not set at the construction time of the MObjectSM,
     * it can be set with this method. Throws NullPointerException if the
     * MObject has null reference.
     * @param o The MObject assigned to this MObjectSM.
     */

    public void initMObject(MObject o) {
        // Rejects null and replaces any object already held.
        if (o == null) {
            throw new NullPointerException("MObjectSM cannot be constructed"+
                                           " with a null MObject");
        }

        object = o;
    }
    
    /**
     * Each call adds a fresh clone to a new document built around m. The held object itself is
     * never placed in a document.
     */
    public Molecule getMol() {
        Molecule     m   = new Molecule();
        MDocument    doc = new MDocument(m);
        
        doc.addObject((MObject)object.clone());

        return m;
    }
    /**
     * Indicates, to which type of object this sketcher can point to.
     * @return true, if it rotates or position an MObject in the environment
     */

    public boolean canPointToMObject() { return true; }

    /**
     * Compares contained objects by reference, not by content.
     */
    public boolean containedObjectEquals(SketchMode o) {
        if (o == null || !(o instanceof MObjectSM)) {
            return false;
        }

        MObjectSM mso = (MObjectSM)o;

        return mso.object == object;
    }

    public Object clone() { return new MObjectSM(this); }

    public MObject getMObject() {
        return object;
    }

    /**
     * Dummy button down method, implemented through the SketchMode interface.
     * Returns always 0
     * @return the state of the world after the dummy click (0, none of the
     * modes changed, 1 if the tool was used once,
     * 2 if the tool changed its state)
     * 
     * @see MObjectSM#buttonUp(int, boolean)
     */
    public int buttonDown(boolean dblClick,int modifiers) { 
        return 0; 
    }
    
    /**
     * Dummy button up method, implemented through the SketchMode interface.
     * Returns always 0
     * @return the state of the world after the dummy click
     * (0, none of the modes changed, 1 if the tool was used once,
     * 2 if the tool changed its state)
     * 
     * @see MObjectSM#buttonDown(boolean, int)
     */
    public int buttonUp(int modifiers,boolean doHist) { 
        return 0; 
    }
    
    /**
     * Dummy pointer move method, implemented through the SketchMode interface.
     * Returns always false
     * @return false for not changed state of the SketchMode
     */
    public boolean pointerMove(int modifiers) { 
        return false; 
    }

    public boolean pointerDrag(int modifiers) {
        return false;
    }

    public boolean pointerCopyDrag(int modifiers) { return true; }

    /**
     * Stream format: version byte 0 followed by the object. readObject reads in the same order.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        final byte version = 0;
        oos.writeByte(version);

        oos.writeObject(object);
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        int version = ois.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize sketcher object with future version ("+version+")");
        }

        object = (MObject)ois.readObject();
    }
}
