package beldetia.marvin.sketch.modules;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

/**
 * Atom map numbers, loaded by name: "init" (the MolEditor) must come first, then "mapAtoms" with
 * the editor command as an Integer: 23 gives the selected atoms (all atoms without a selection)
 * that have no map number the smallest numbers not used yet, 24 removes their map numbers. The
 * result is Boolean true if a map number changed.
 */
public class AtomMapper implements CallbackIface
{
    private MolEditor medit;

    public Object callback(String method, Object arg)
    {
        if (method.equals("init")) {
            medit = (MolEditor) arg;
        } else if (method.equals("mapAtoms")) {
            int cmd = ((Integer) arg).intValue();
            return Boolean.valueOf(cmd == 24 ? unmap() : map());
        }
        return null;
    }

    private MoleculeGraph target()
    {
        MoleculeGraph sel = medit.getSelectionDocument().getMainMoleculeGraph();
        Molecule mol = medit.getMol();
        return (sel != null && !sel.isEmpty()) ? sel : mol.getGraphUnion();
    }

    private boolean map()
    {
        MoleculeGraph all = medit.getMol().getGraphUnion();
        MoleculeGraph m = target();
        boolean[] used = new boolean[all.getAtomCount() + m.getAtomCount() + 2];
        for (int i = 0; i < all.getAtomCount(); i++) {
            int map = all.getAtom(i).getAtomMap();
            if (map > 0 && map < used.length) {
                used[map] = true;
            }
        }
        boolean changed = false;
        int next = 1;
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            if (a.getAtomMap() != 0 || !a.isMappable()) {
                continue;
            }
            while (used[next]) {
                next++;
            }
            a.setAtomMap(next);
            used[next] = true;
            changed = true;
        }
        return changed;
    }

    private boolean unmap()
    {
        MoleculeGraph m = target();
        boolean changed = false;
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            if (a.getAtomMap() != 0) {
                a.setAtomMap(0);
                changed = true;
            }
        }
        return changed;
    }
}
