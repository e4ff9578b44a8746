/*
 * Removes whatever the editor's pointer is on when the mouse button goes down, or starts a rubber
 * selection through SelectUtil.begRS when nothing is pointed at. A pointed bond, atom, S-group or
 * graphic object is removed from the document and selection while the molecule's lock is held; for
 * bonds, atoms and S-groups, neighbouring atoms left without bonds go too. After the lock is
 * released, a reaction component whose fragment count was at most one is split. Any change is then
 * recorded with historize, after resetting to the identity transform if the editor is empty.
 * "init" must come first to bind the editor.
 */
package beldetia.marvin.sketch.modules;

import beldetia.marvin.sketch.AtomPO;
import beldetia.marvin.sketch.BondPO;
import beldetia.marvin.sketch.MObjectPO;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.PointedObject;
import beldetia.marvin.sketch.SelectUtil;
import beldetia.marvin.sketch.SgroupPO;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.CNode;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;

import java.util.Enumeration;
import java.util.Vector;

public class RubberUtil implements CallbackIface {
    private MolEditor medit;
    private SelectUtil selectUtil;
    
    
    /**
     * buttonDown expects an Object[] of SelectUtil, a Boolean double-click flag and Integer
     * modifiers. The SelectUtil is kept in a field for begRS, and the result is boxed as an
     * Integer.
     */
    public Object callback(String method, Object arg) {
        if (method.equals("init")) {
            medit = (MolEditor) arg;
        } else if (method.equals("buttonDown")) {
            Object[] args = (Object[]) arg;
            selectUtil = (SelectUtil) args[0];
            boolean dblClick = ((Boolean) args[1]).booleanValue();
            int mod = ((Integer) args[2]).intValue();
            
            int r = buttonDown(dblClick, mod);
            return new Integer(r);
        } 
        
        return null;
    }
    
    /**
     * Returns 2 when something was removed, and 0 otherwise, including for the rubber-selection
     * start and a pointed object of another type.
     */
    public int buttonDown(boolean dblClick, int modifiers) {
        // nothing to do in persistent move mode
        if (medit.isMoveModePersistent()) return 0;
        
        Molecule mol = medit.getMol();
        SelectionMolecule selection = medit.getSelectionMolecule();
        int ret = 0;
        boolean changed = false;
        
        medit.setMoveMode(0, false);

        RxnMolecule rxn = RxnMolecule.getReaction(mol);
        Molecule rxncomp = null;
        
        // All graph edits happen inside this lock; component splitting and historize run after it
        // is released.
        synchronized (mol.getLock()) {
            PointedObject po = medit.getPointedObject();
            
            // not pointing at any object
            if (po == null) {
                selectUtil.begRS();
                
            } else {
                // pointing at an MolBond
                if (po instanceof BondPO) {
                    MDocument doc = medit.getDocument();
                    MolBond b = ((BondPO) po).getBond();
                    MolAtom a1 = b.getAtom1();
                    MolAtom a2 = b.getAtom2();
                    
                    if (rxn != null) {
                        
                        // An id of -1 means the bond is in no reaction component, so nothing is
                        // split later; the atom and S-group branches repeat this lookup with their
                        // own object.
                        long id = -1;
                        if ((id = rxn.getComponentID(b)) != -1) {
                            rxncomp = rxn.getComponent(id);
                            if (rxncomp.getFragCount() > 1) {
                                // no need to split a component
                                // which won't be empty yet
                                rxncomp = null;
                            }
                        }
                    }
                    
                    // The bond leaves the selection and its S-group is ungrouped before it leaves
                    // the molecule. An endpoint left with no edges is removed too, so deleting the
                    // only bond between two otherwise free atoms removes all three.
                    selection.removeEdge(b);

                    medit.ungroupSgroupOf(b);
                    mol.removeEdge(b);          
                    medit.setPntbond(null);
                    

                    if (a1.getEdgeCount() == 0) {
                        selection.removeNode(a1);
                        doc.removeAtom(a1);
                    }
                    if (a2.getEdgeCount() == 0) {
                        selection.removeNode(a2);
                        doc.removeAtom(a2);
                    }
                    
                    medit.restoreNonReactionIfPossible();
                    
                    changed = true;

                    ret = 2;

                // pointing at an MolAtom
                } else if (po instanceof AtomPO) {
                    MDocument doc = medit.getDocument();
                    MolAtom a = ((AtomPO) po).getAtom();

                    if (rxn != null) {
                        long id = -1;
                        if ((id = rxn.getComponentID(a)) != -1) {
                            rxncomp = rxn.getComponent(id);
                            if (rxncomp.getFragCount() > 1) {
                                // no need to split a component
                                // which won't be empty yet
                                rxncomp = null;
                            }
                        }
                    }
                    
                    // neighbours
                    Vector v = new Vector();

                    medit.ungroupSgroupOf(a);

                    // Neighbours are gathered so that removeLonelyAtoms can drop any left without
                    // bonds once the atom is gone; null ligands are skipped.
                    for (int i = 0; i < a.getEdgeCount(); i++) {
                        CNode lig = a.getLigand(i);
                        if (lig != null) v.addElement(lig);
                    }
                    selection.removeNode(a);
                    doc.removeAtom(a);
                    // The pointed object is cleared since it referred to the removed atom.
                    medit.setPointedObject(null);
                    
                    removeLonelyAtoms(v);

                    changed = true;
                    ret = 2;
                    
                // pointing at an MolSgroup
                } else if (po instanceof SgroupPO) {
                    MDocument doc = medit.getDocument();
                    Sgroup sg = ((SgroupPO) po).getSgroup();
                    Molecule sgparent = sg.getParentMolecule();
                    
                    if (rxn != null) {
                        long id = -1;
                        if ((id = rxn.getComponentID(sgparent)) != -1) {
                            rxncomp = rxn.getComponent(id);
                            if (rxncomp.getFragCount() > 1) {
                                // no need to split a component
                                // which won't be empty yet
                                rxncomp = null;
                            }
                        }
                    }
                    
                    // neighbours
                    Vector v = new Vector();
                    // Every atom of the S-group is removed, and the contains check gathers each
                    // ligand at most once.
                    for (int i = 0; i < sg.getAtomCount(); i++) {
                        MolAtom sgnode = sg.getAtom(i);
                        for (int j = 0; j < sgnode.getEdgeCount(); j++) {
                            CNode node = sgnode.getLigand(j);
                            if (node != null && !v.contains(node)) v.addElement(node);
                        }
                        selection.removeNode(sgnode);
                        doc.removeAtom(sgnode);
                    }
                    medit.setPointedObject(null);
                    // forget the pointed S-groups
                    medit.pntSgroups = new Sgroup[0];
                    removeLonelyAtoms(v);
                    
                    changed = true;
                    ret = 2;
                    
                // pointing at an MObject
                } else if (po instanceof MObjectPO) {
                    MObject mo = ((MObjectPO) po).getMObject();
                    medit.getDocument().removeObject(mo);
                    
                    // When the removed object is the reaction's arrow, restoreMolFromReaction is
                    // called.
                    if (mol instanceof RxnMolecule && mo == ((RxnMolecule) mol).getItsArrow()) {
                        medit.restoreMolFromReaction();
                    }
                    
                    changed = true;
                    ret = 2;
                }
            }
        }
        
        // splits the molecule and also removes the now empty MolFrag from rxn
        if (rxncomp != null) {
            // The id is looked up again after the edits, and the split is skipped when the
            // component is no longer found.
            long id = rxn.getComponentID(rxncomp);
            if (id != -1) {
                rxn.splitDisconnectedComponent(id);
            }
        }
        
        
        if (changed) {
            // An empty editor gets the identity transform before the change is historized.
            if (medit.isEmpty()) {
                medit.setIdentityTransform();
            }
            medit.historize();
        }

        return ret;
    }
    
    
    /**
     * Each gathered atom without bonds is removed from the selection graph and the document. Any
     * other atom gets a valence check, and if it has a stereo group and is still in the molecule,
     * its chirality is recomputed.
     */
    private void removeLonelyAtoms(Vector v) {
        MDocument doc = medit.getDocument();
        MoleculeGraph sel = medit.getSelectionDocument().getMainMoleculeGraph();
        Molecule mol = medit.getMol();
        
        for (Enumeration e = v.elements(); e.hasMoreElements();) {
            MolAtom a = (MolAtom) e.nextElement();
            if (a.getBondCount() == 0) {
                sel.removeNode(a);
                doc.removeAtom(a);
            } else {
                a.valenceCheck();
                if (a.getStereoGroupType() != 0 && mol.contains(a)) {
                    int c;
                    try {
                        // chirality is computed on the temporarily expanded molecule
                        mol.setGUIContracted(false);
                        int i = mol.indexOf(a);
                        // An index of -1 counts as chirality 0.
                        c = i >= 0 ? mol.getChirality(i) : 0;
                    } finally {
                        // Runs even when getChirality throws, so the molecule is set back to
                        // contracted either way.
                        mol.setGUIContracted(true);
                    }
                    // No chirality clears the stereo group: type 0 and group number 1.
                    if (c == 0) {
                        a.setStereoGroupType(0);
                        a.setStereoGroupNumber(1);
                    }
                }
            }
        }
        
        
        medit.restoreNonReactionIfPossible();
    }
}
