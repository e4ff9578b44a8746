package beldetia.sss.search;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Template based 2D cleaning: the part of a molecule that matches a template gets the template's
 * coordinates, and the other atoms are laid out around it.
 */
public class TemplateBasedClean {

    private final Molecule[] templates;

    /**
     * @param templates the templates, in order of preference
     */
    public TemplateBasedClean(Molecule[] templates) {
        this.templates = templates;
    }

    /**
     * Cleans the molecule in 2D by the first template that is its substructure.
     *
     * @param mol the molecule, changed in place
     * @return the template used, or null (the molecule left unchanged) when none fits
     * @throws SearchException if the search fails
     */
    public Molecule clean(Molecule mol) throws SearchException {
        MolSearch ms = new MolSearch();
        ms.setTarget(mol);
        for (int t = 0; t < templates.length; t++) {
            Molecule tpl = templates[t];
            if (tpl == null || tpl.getAtomCount() == 0) {
                continue;
            }
            ms.setQuery(tpl);
            int[] hit = ms.findFirst();
            if (hit == null) {
                continue;
            }
            int count = 0;
            for (int i = 0; i < hit.length; i++) {
                if (hit[i] >= 0) {
                    count++;
                }
            }
            int[] fixed = new int[count];
            count = 0;
            for (int i = 0; i < hit.length; i++) {
                if (hit[i] >= 0) {
                    MolAtom a = tpl.getAtom(i);
                    mol.getAtom(hit[i]).setXYZ(a.getX(), a.getY(), 0);
                    fixed[count++] = hit[i];
                }
            }
            if (count < mol.getAtomCount()) {
                mol.partialClean(2, fixed, null);
            }
            mol.setDim(2);
            return tpl;
        }
        return null;
    }
}
