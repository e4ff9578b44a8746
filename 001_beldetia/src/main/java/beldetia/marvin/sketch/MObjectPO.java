/*
 * Wraps one non-null MObject as a pointed object for the editor. It highlights the object only
 * when the active sketch mode says it can point to MObjects, and it always returns the join it was
 * given unchanged.
 */
package beldetia.marvin.sketch;

import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MoleculeGraph;

import java.awt.Graphics;

public class MObjectPO implements PointedObject {
    private transient MObject object;

    
    public MObjectPO(MObject o) {
        if (o == null) {
            throw new NullPointerException("MObjectPO cannot be constructed with a null MObject");
        }
        object = o;
    }

    public
    MolJoin highlightMe(Graphics g, SketchMode so, MolJoin j, MoleculeGraph piece, MolEditor med) {
        if (so.canPointToMObject()) {
            med.getPainter().hilitObject(med.getDocument(), object, g);
        }

        return j;
    }

    public Object getContainedObject() {
        return object;
    }

    /**
     * Gives back the object itself only when it is also an MPoint, and null otherwise.
     */
    public MPoint getContainedObjectMPointerPos() {
        return object instanceof MPoint ? (MPoint)object : null;
    }

    public MObject getMObject() { return object; }
}
