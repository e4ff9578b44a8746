package beldetia.struc.sgroup;

import java.util.ArrayList;

import beldetia.struc.CNode;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

/**
 * An abbreviation group (superatom): drawn contracted as its subscript, with the
 * attachment points of its atoms joining it to the rest of the molecule.
 */
public class SuperatomSgroup extends Sgroup implements Expandable {
    public SuperatomSgroup(Molecule m) {
        super(m, 1);
    }

    protected Sgroup copyShell(Molecule m) {
        SuperatomSgroup c = new SuperatomSgroup(m);
        copySettings(c);
        return c;
    }

    protected SgroupAtom superAtom() {
        if (super.superAtom() == null) {
            setSuperAtom(new SgroupAtom(this));
        }
        return super.superAtom();
    }

    protected void adoptSuperAtom(SgroupAtom a) {
        a.setSgroup(this);
    }

    /**
     * The S-group atom that stands for the group when contracted.
     */
    public SgroupAtom getSuperAtom() {
        return superAtom();
    }

    /**
     * The atom joining the group to the rest of the molecule.
     */
    public MolAtom findAttachAtom() {
        return attachAtom();
    }

    /**
     * The attachment point atoms that are not yet bound outside the group.
     */
    public MolAtom[] getFreeLegalAttachAtoms() {
        ArrayList<MolAtom> l = new ArrayList<MolAtom>();
        for (int i = 0; i < getAtomCount(); i++) {
            MolAtom a = getAtom(i);
            if (a.getAttach() == 0) {
                continue;
            }
            boolean bound = false;
            for (int j = 0; j < a.getEdgeCount(); j++) {
                CNode l2 = a.getLigand(j);
                if (indexOf((MolAtom) l2) < 0) {
                    bound = true;
                }
            }
            if (!bound) {
                l.add(a);
            }
        }
        return l.toArray(new MolAtom[l.size()]);
    }

    public boolean expand(int opts) {
        return expandGroup();
    }

    public boolean contract(int opts) {
        return contractGroup();
    }

    public boolean isExpanded() {
        return !isContracted();
    }
}
