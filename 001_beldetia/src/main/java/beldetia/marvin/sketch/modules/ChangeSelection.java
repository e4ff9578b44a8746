/*
 * Applies an edited atom or bond template to every atom or bond of the editor's current selection,
 * and reports whether anything changed. A call with "init" must come first to store the editor;
 * later "changeSelection" calls send a one-atom molecule to the atom path and a one-bond molecule
 * to the bond path. The atom path picks one case from the template's atomic number and properties:
 * R-group replacement, editor commands, valence property, query aromaticity, query properties, or
 * a per-atom copy of number, mass, R-group and atom list. Each editing path ends with a valence
 * check on the atoms it touched.
 */
package beldetia.marvin.sketch.modules;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.CNode;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;

import java.util.Vector;

/**
 * Adds, removes or changes atom or bond properties of the selected fragment
 * in the drawn molecule.
 */

public class ChangeSelection implements CallbackIface {
    /**
     * Set only by the "init" callback; any "changeSelection" call before that throws a
     * NullPointerException when the editor is used.
     */
    private MolEditor medit = null;

    public ChangeSelection() {
    }

    /**
     * Any unknown method name, and "init" itself, returns null; only "changeSelection" returns a
     * Boolean result.
     */
    public Object callback(String method, Object arg) {
        if (method.equals("init")) {
            medit = (MolEditor) arg;
        } else if (method.equals("changeSelection")) {
            Molecule m = (Molecule) arg;
            boolean changed = changeSelection(m);
            return new Boolean(changed);
        }
        return null;
    }

    /**
     * Changes atom or bond properties of the input sub-molecule m
     * which can be a single atom or a single bond.
     */
    private boolean changeSelection(Molecule m) {
        boolean changed = false;
        // Sgroup atoms and molecules that are neither an atom nor a bond leave changed false. An
        // atom template with number 210 also refreshes the editor's free piece map afterwards.
        if (m.isAtom() && !m.isSgroup()) {
            MolAtom aa = m.getAtom(0);
            changed = changeSelection(aa);
            if (aa.getAtno() == 210)
                medit.setFreePieceMap();
        } else if (m.isBond()) {
            changed = changeBondSelection(m);
        }
        return changed;
    }

    /**
     * Single bond selection.
     */
    private boolean changeBondSelection(Molecule m) {
        // Only the template's first bond is read, and the flags are taken from it before the
        // selection is checked.
        MolBond b0 = m.getBond(0);
        int b0flags = b0.getFlags();

        //get the current selected chain
        MDocument seldoc = medit.getSelectionDocument();
        MoleculeGraph sel = seldoc.getMainMoleculeGraph();
        // Nothing changes when the selection is empty or the template has its top flag bit set.
        if (sel.isEmpty() || (b0flags & 0x80000000) != 0) {
            return false;
        }

        Vector toCheck = new Vector();
        boolean changed = false;
        // Only the low five flag bits are copied and the rest of each bond's flags are kept: a
        // template with flags 0x2 turns a selected bond with 0x41 into (0x41 & ~31) | 0x2 = 0x42.
        int mask = 31;
        int flags = b0.getFlags() & mask;
        for (int j = sel.getBondCount() - 1; j >= 0; --j) {
            MolBond b = sel.getBond(j);
            if ((b.getFlags() & mask) != flags) {
                medit.ungroupSgroupOf(b);
                int otherflags = b.getFlags() & ~mask;
                // setBondFlags returns the bond to keep using, so b is reassigned before its nodes
                // are read. The Sgroup is ungrouped before the flags change.
                b = medit.setBondFlags(b, otherflags | flags);

                CNode node1 = b.getNode1();
                CNode node2 = b.getNode2();
                // Each end node is added only once, so the valence check gets distinct atoms.
                if (!toCheck.contains(node1)) {
                    toCheck.addElement(node1);
                }
                if (!toCheck.contains(node2)) {
                    toCheck.addElement(node2);
                }
                changed = true;
            }
        }

        // The check runs on the template molecule m, but with nodes from the selection.
        m.valenceCheck(toCheck);
        return changed;
    }

    /**
     * Change properties of the atom 
     */
    private boolean changeSelection(MolAtom atom) {
        boolean changed = false;

        int[] list = atom.getList();
        int atno = atom.getAtno();
        String aliasstr = atom.getAliasstr();
        int rgroup = atom.getRgroup();

        // island stays true only if no selected atom has a neighbour outside the selection.
        boolean island = true;
        int rgroupIndex = -1;

        RgMolecule rgmol = null;
        Molecule mol = medit.getMol();
        if (mol instanceof RgMolecule) {
            rgmol = (RgMolecule) mol;
            // rgroupIndex stays -1 when the editor molecule is not an RgMolecule, and then the
            // R-group membership search below is skipped.
            rgroupIndex = rgmol.findRgroupIndex(rgroup);
        }

        Vector rgroupv = null;
        // The cast assumes the selection document's main graph is a SelectionMolecule.
        SelectionMolecule sel =
            (SelectionMolecule) medit.getSelectionDocument()
            .getMainMoleculeGraph();
        for (int i = sel.getAtomCount() - 1; i >= 0; --i) {
            CNode node = sel.getAtom(i);
            for (int j = node.getEdgeCount() - 1; j >= 0; --j) {
                if (!sel.contains(node.getLigand(j))) {
                    island = false;
                }
            }

            if (rgroupIndex < 0) {
                continue;
            }

            boolean found = false;
            int n = rgmol.getRgroupMemberCount(rgroupIndex);
            for (int k = 0; k < n; ++k) {
                if (rgmol.getRgroupMember(rgroupIndex, k).contains(node)) {
                    found = true;
                    break;
                }
            }
        }

        // The selection takes its absolute-stereo flag from the root if the root contains it.
        // Otherwise it takes the flag from each R-group member that contains it, so the last
        // matching member wins.
        if (rgmol != null) {
            if (rgmol.getRoot().contains(sel)) {
                sel.setAbsStereo(rgmol.isAbsStereo());
            } else {
                int n = rgmol.getRgroupCount();
                for (int i = 0; i < n; ++i) {
                    int k = rgmol.getRgroupMemberCount(i);
                    for (int j = 0; j < k; ++j) {
                        if (rgmol.getRgroupMember(i, j).contains(sel)) {
                            sel.setAbsStereo(rgmol.getRgroupMember(i, j)
                                             .isAbsStereo());
                        }
                    }
                }
            }
        }

        // A template number of 115 on an isolated selection wraps a plain molecule in a new
        // RgMolecule. That RgMolecule becomes the document's main graph, and the selected atoms
        // are replaced with a new R-group that uses the template's R-group number.
        if (island && atno == 115) {
            if (rgmol == null) {
                rgmol = new RgMolecule();
                rgmol.setRoot(mol);
                medit.getDocument().setMainMoleculeGraph(rgmol);
                mol = rgmol;
            }
            rgmol.replaceAtomsWithNewRgroup(sel, rgroup);
            changed = true;
        } else if (atno == 210) {
            if (medit.hasSelection()) {
                medit.edit(23);
                medit.edit0(14);
            }
        } else if (atom.getValenceProp() != -1 && atno == 0) {
            changeValenceProp(atom.getValenceProp(), mol, sel, medit);
            changed = true;
        } else if (atom.getQueryAromaticity() != 0 && atno == 0) {
            changeQAromProp(atom.getQueryAromaticity(), mol, sel);
            changed = true;
        } else if (atom.isQProp()) {
            String[] names = atom.getQPropNames();
            if (names.length != 0) {
                changeQProps(atom, names, mol, sel, medit);
                changed = true;
            }
        } else {
            // Fallback case: v gathers every selected atom for the single valence check at the
            // end.
            Vector v = new Vector();
            for (int i = sel.getAtomCount() - 1; i >= 0; --i) {
                MolAtom aa = sel.getAtom(i);
                // The order matters. A template number of 209 copies only the atom map, and 117
                // resets query properties, number and alias. A different number also resets the
                // valence property and the mass. With the same number, only a positive, different
                // mass is updated. Each structural change ungroups the atom's Sgroup.
                if (atno != 0) {
                    int massno = atom.getMassno();
                    if (atno == 209) {
                        aa.setAtomMap(atom.getAtomMap());
                        changed = true;
                    } else if (atno == 117) {
                        aa.clearQProps();
                        aa.setAtno(atno);
                        aa.setAliasstr(aliasstr);
                        medit.ungroupSgroupOf(aa);
                        changed = true;
                    } else if (aa.getAtno() != atno) {
                        aa.setValenceProp(-1);
                        aa.clearQProps();
                        aa.setAtno(atno);
                        aa.setMassno(massno);
                        medit.ungroupSgroupOf(aa);
                        changed = true;
                    } else if (massno > 0 && massno != aa.getMassno()) {
                        aa.setValenceProp(-1);
                        aa.clearQProps();
                        aa.setMassno(massno);
                        medit.ungroupSgroupOf(aa);
                        changed = true;
                    }

                    // The R-group and atom-list updates below run for every non-zero template,
                    // even after an atom-map copy.
                    if (aa.getRgroup() != rgroup) {
                        aa.setRgroup(rgroup);
                        medit.ungroupSgroupOf(aa);
                        changed = true;
                    }

                    // Two lists of equal length are compared one element at a time, and lists of
                    // different length are replaced. When the template has no list, an existing
                    // list is set to null only for numbers 1 to 118.
                    int[] aalist = aa.getList();
                    if (aalist != null) {
                        if (list != null) {
                            if (aalist.length == list.length) {
                                for (int j = 0; j < list.length; ++j) {
                                    if (aalist[j] != list[j]) {
                                        aa.setList(list);
                                        medit.ungroupSgroupOf(aa);
                                        changed = true;
                                        break;
                                    }
                                }
                            } else {
                                aa.setList(list);
                                medit.ungroupSgroupOf(aa);
                                changed = true;
                            }
                        } else if (atno > 0 && atno <= 118) {
                            aa.setList(list);
                            medit.ungroupSgroupOf(aa);
                            changed = true;
                        }
                    } else if (list != null) {
                        aa.setList(list);
                        medit.ungroupSgroupOf(aa);
                        changed = true;
                    }
                } else if (aliasstr != null) {
                    aa.setAliasstr(aliasstr);
                    changed = true;
                }
                v.addElement(aa);
            }
            mol.valenceCheck(v);

            // Editor command 14 runs once, after all the atom-map copies.
            if (atno == 209) {
                medit.edit0(14);
            }
        }
        return changed;
    }

    private static void changeValenceProp(int vprop, Molecule mol,
                                          MoleculeGraph sel, MolEditor medit) {
        Vector v = new Vector();
        // Each selected atom is changed in turn, and all of them go through one valence check on
        // the editor molecule.
        for (int i = sel.getAtomCount() - 1; i >= 0; --i) {
            MolAtom aa = sel.getAtom(i);
            changeValenceProp(aa, vprop);
            v.addElement(aa);
        }

        mol.valenceCheck(v);
    }

    /**
     * Decrements (255), increments (257) or sets the valence property
     * of the atom.
     * @see MolAtom#getValenceProp()
     */
    private static void changeValenceProp(MolAtom atom, int val) {
        int vprop = atom.getValenceProp();
        if (val == 255) {
            atom.decValenceProp();
        } else if (val == 257) {
            atom.incValenceProp();
        } else {
            atom.setValenceProp(val);
        }
    }

    private static void changeQProps(MolAtom atom, String[] names,
                                     Molecule mol, MoleculeGraph sel,
                                     MolEditor medit) {
        String[] dangerousprops = {"D", "s", "rb"};
        int[] delta = {1, 1, 2};
        for (int i = 0; i < dangerousprops.length; ++i) {
            int value = atom.getQPropAsInt(dangerousprops[i]);
        }

        // Only the "u" property can switch off. If every selected atom already has the same "u"
        // value, the property is cleared on all of them instead of changed. Example: "u" values 2,
        // 2, 2 get cleared; 2 and 3 get changeQProp. Every other name always goes through
        // changeQProp.
        boolean[] alltrue = new boolean[names.length];
        for (int i = 0; i < names.length; ++i) {
            String name = names[i];
            if (name.equals("u")) {
                alltrue[i] = isQPropSetAndEqualInSelectedAtoms(sel, name);
            } else {
                alltrue[i] = false;
            }
        }

        Vector v = new Vector();
        for (int i = sel.getAtomCount() - 1; i >= 0; --i) {
            MolAtom aa = sel.getAtom(i);
            for (int j = 0; j < names.length; ++j) {
                String name = names[j];
                int val = atom.getQPropAsInt(name);
                if (alltrue[j]) {
                    // Setting the value to null removes the query property from this atom.
                    aa.setQProp(name, null);
                } else {
                    changeQProp(aa, name, val);
                }
            }
            v.addElement(aa);
        }
        mol.valenceCheck(v);
    }

    /**
     * Decrements (255), increments (257) or sets an integer query property
     * of the atom.
     * @param atom the query property of this atom is modified
     * @param key name of the query property
     * @param val value of the query property
     */
    private static void changeQProp(MolAtom atom, String key, int val) {
        int vprop = atom.getQPropAsInt(key);
        if (val == 255) {
            atom.decQProp(key);
        } else if (val == 257) {
            atom.incQProp(key);
        } else {
            atom.setQProp(key, val);
        }
    }

    /**
     * Checks if the specified query property is set on all atoms of the
     * selected chain and has the same integer value.
     * @return true if all selected atoms have the same value
     */
    private static boolean isQPropSetAndEqualInSelectedAtoms(MoleculeGraph
        molg, String name) {
        // x = -1 means no value has been seen yet. A property value of -1 means unset and returns
        // false at once. An empty graph returns true.
        int x = -1;
        for (int i = molg.getAtomCount() - 1; i >= 0; --i) {
            MolAtom aa = molg.getAtom(i);
            int val = aa.getQPropAsInt(name);
            if (val == -1) {
                return false;
            } else if (x == -1) {
                x = val;
            } else if (x != val) {
                return false;
            }
        }
        return true;
    }

    private static void changeQAromProp(int qprop, Molecule mol,
                                        MoleculeGraph sel) {
        // With template value 1, and every selected atom sharing one "a" value, each atom's
        // aromaticity is incremented instead of set. Otherwise all atoms are set to qprop.
        boolean alltrue = isQPropSetAndEqualInSelectedAtoms(sel, "a");
        Vector v = new Vector();
        for (int i = sel.getAtomCount() - 1; i >= 0; --i) {
            MolAtom aa = sel.getAtom(i);
            if (alltrue && qprop == 1) {
                aa.incQueryAromaticity();
            } else {
                aa.setQueryAromaticity(qprop);
            }
            v.addElement(aa);
        }
        mol.valenceCheck(v);
    }

}
