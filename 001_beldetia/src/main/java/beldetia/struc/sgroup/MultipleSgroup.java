package beldetia.struc.sgroup;

import java.util.ArrayList;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

/**
 * A multiple group: its repeating unit atoms stand for the number of copies given by the
 * subscript.
 */
public class MultipleSgroup extends Sgroup {
    private boolean expanded;
    private ArrayList<MolAtom> unit = new ArrayList<MolAtom>();

    /**
     * @param expanded whether the copies are drawn
     */
    public MultipleSgroup(Molecule m, boolean expanded) {
        super(m, 2);
        this.expanded = expanded;
    }

    protected Sgroup copyShell(Molecule m) {
        MultipleSgroup c = new MultipleSgroup(m, expanded);
        copySettings(c);
        return c;
    }

    /**
     * Whether the repeated copies are drawn.
     */
    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Adds the atom to (or removes it from) the repeating unit.
     */
    public void setRepeatingUnitAtom(MolAtom a, boolean add) {
        if (add) {
            if (!unit.contains(a)) {
                unit.add(a);
            }
        } else {
            unit.remove(a);
        }
    }
}
