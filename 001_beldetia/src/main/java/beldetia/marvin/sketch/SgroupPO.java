/*
 * Wraps an Sgroup as a pointed object for the sketcher. Highlighting draws nothing and returns the
 * given join unchanged, and no pointer position is offered.
 */
package beldetia.marvin.sketch;

import beldetia.struc.MPoint;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;

import java.awt.Graphics;

public class SgroupPO implements PointedObject {

    private Sgroup sgroup;
    /**
     * Public flag that is neither read nor set in this class.
     */
    public boolean isDataLabelPointed = false;

    public SgroupPO(Sgroup sg) {
        sgroup = sg;
    }


    public Sgroup getSgroup(){
        return sgroup;
    }

    /* (non-Javadoc)
     * @see beldetia.marvin.sketch.PointedObject#highlightMe(java.awt.Graphics, beldetia.marvin.sketch.SketchMode, beldetia.marvin.sketch.MolJoin, beldetia.struc.MoleculeGraph, beldetia.marvin.sketch.MolEditor)
     */
    public MolJoin highlightMe(Graphics g, SketchMode so, MolJoin j, MoleculeGraph piece, MolEditor med) {
        // Paints nothing; the caller's join is passed straight back.
        return j;
    }


    public Object getContainedObject() {
        return sgroup;
    }


    /**
     * Always null: this object gives no pointer location.
     */
    public MPoint getContainedObjectMPointerPos() {
        return null;
    }


}
