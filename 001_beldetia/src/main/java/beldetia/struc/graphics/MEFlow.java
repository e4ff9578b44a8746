package beldetia.struc.graphics;

import beldetia.struc.MPoint;

/**
 * An electron flow arrow: a curved arrow from an atom or bond to an atom or atom pair. A one
 * electron flow has a half (single barbed) head.
 */
public class MEFlow extends MPolyline {
    private static final long serialVersionUID = 1L;

    private int numElectrons;

    public MEFlow(int numElectrons) {
        this.numElectrons = numElectrons;
    }

    public MEFlow(MPoint p1, MPoint p2, int numElectrons) {
        super(p1, p2);
        this.numElectrons = numElectrons;
    }

    /** The number of electrons moved: 1 or 2. */
    public int getNumElectrons() {
        return numElectrons;
    }

    protected boolean isHalfHead() {
        return numElectrons == 1;
    }

    public MEFlow clone() {
        return (MEFlow) super.clone();
    }
}
