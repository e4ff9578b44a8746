package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;

/**
 * The atom (code 116) that stands for a contracted superatom S-group; its symbol is the
 * group's subscript.
 */
public class SgroupAtom extends MolAtom {
    private SuperatomSgroup sgroup;

    SgroupAtom(SuperatomSgroup sg) {
        super(116);
        sgroup = sg;
    }

    public SuperatomSgroup getSgroup() {
        return sgroup;
    }

    void setSgroup(SuperatomSgroup sg) {
        sgroup = sg;
    }

    public String getSymbol() {
        return sgroup != null ? sgroup.getSubscript() : super.getSymbol();
    }
}
