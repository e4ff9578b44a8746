/*
 * Applies the properties of a source atom or bond onto an existing target in the editor, driven
 * through string-keyed callbacks that must start with "init" to bind the editor. Each overwrite
 * runs its edit commands with history recording switched off. If anything changed, it may call the
 * editor's unhistorize and then records the pointed object, the main graph and its checkcode. When
 * the next overwrite starts from exactly that recorded state, unhistorize runs again.
 */
package beldetia.marvin.sketch.modules;

import beldetia.marvin.sketch.AtomPO;
import beldetia.marvin.sketch.BondPO;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.PointedObject;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

public class ObjectOverwriter implements CallbackIface {
    private MolEditor medit;
    
    // the object that was last left (mouse is overlapping it) (null objects are allowed)
    private PointedObject lastPointedObject = null;
    //the last MoleculeGraph history state that was left
    private MoleculeGraph lastMoleculeGraph;
    //the grinv checkcode of the last molecule history state that was left
    private long lastGrinvCC;
    
    
    /**
     * Overwrite calls expect an Object[] of pointed object and source and return a Boolean; "init"
     * and unknown names return null.
     */
    public Object callback(String method, Object arg) {
        if (method.equals("init")) {
            medit = (MolEditor) arg;
        } else if (method.equals("overwriteAtom")) {
            Object[] args = (Object[]) arg;
            return new Boolean(overwriteAtom((AtomPO) args[0], (MolAtom) args[1]));
        } else if (method.equals("overwriteBond")) {
            Object[] args = (Object[]) arg;
            return new Boolean(overwriteBond((BondPO) args[0], (MolBond) args[1]));
        }
        
        return null;
    }
    
    
    private boolean overwriteAtom(AtomPO pnto, MolAtom source) {
        // The graph and its checkcode are read before any edit, so isLastState compares the
        // starting state with what setLastState saved after the previous change.
        MoleculeGraph mol0 = medit.getDocument().getMainMoleculeGraph();
        long grinvcc0 = mol0.getGrinvCC();

        MolAtom target = pnto.getAtom();
        int itarget = medit.indexOf(target);
        // A target the editor cannot index is left untouched and reported as unchanged.
        if (itarget < 0) return false;
        
        boolean changed = false;
        
        MoleculeGraph mol = medit.getDocument().getMainMoleculeGraph();
        
        int tatno = target.getAtno();
        int atno = source.getAtno();
        int chg = source.getCharge();
        
        boolean unhistneeded = false;
        
        // Branches are tried in order: a valence property on a source with atomic number 0, then
        // query properties, then the charge, element and special atom cases.
        if (source.getValenceProp() != -1 && atno == 0) {
            // setHistorizeEnabled returns the previous setting, which is put back once the edits
            // are done.
            boolean histenabled = medit.setHistorizeEnabled(false);
            int vprop = source.getValenceProp();
            medit.abEdit(31, itarget, vprop);
            changed = true;
            medit.setHistorizeEnabled(histenabled);
                      
        } else if (source.isQProp()) {
            boolean histenabled = medit.setHistorizeEnabled(false);
            // Names and commands pair by index, and only the first name whose value is not -1 is
            // applied; for a source whose first such name is "H", command 34 is sent.
            String[] names = {"X", "D", "H", "h", "R", "r", "a", "s", "rb", "u"};
            int[] cmds = {32, 33, 34, 35, 36, 37, 38, 39, 40, 41};
            int qprop = -1;
            for (int i = 0; i < names.length; i++) {
                String name = names[i];
                if ((qprop = source.getQPropAsInt(name)) != -1) {
                    medit.abEdit(cmds[i], itarget, qprop);
                    changed = true;
                    break;
                }
            }
            medit.setHistorizeEnabled(histenabled);
                     
        } else {    
            boolean histenabled = medit.setHistorizeEnabled(false);
            
            if (atno == 0 && (chg == -1 || chg == 1)) {
                // The source charge is added to the target's: a source charge of -1 on a target
                // with charge 1 sends 0.
                medit.abEdit(22, itarget, target.getCharge() + chg);
                changed = true;
            } else if (atno == 209 || atno == 210) {
                if (tatno != 116) {
                    medit.abEdit(26, itarget, source.getAtomMap());
                    changed = true;
                }
    
            } else if (atno == 116 || tatno == 116) {
                // r[1] forces unhistorize later even when the last recorded state does not match.
                boolean[] r = replaceAtom(mol, source, target);
                changed = r[0];
                unhistneeded = r[1];
                
            } else if (atno == 115) {
                medit.abEdit(24, itarget, source.getRgroup());
                
            } else if (atno != 0) { // element
                medit.abEdit(20, itarget, source.getAtno());
                // A mass number of 0 sends no mass edit.
                if (source.getMassno() != 0) {
                    medit.abEdit(21, itarget, source.getMassno());
                }
                changed = true;
            }
    
            medit.setHistorizeEnabled(histenabled);
        }
    
        
        if (changed) {
            unhistorizeIfNeeded(mol0, grinvcc0, unhistneeded);
        }

        return changed;
    }
    
    
    private boolean overwriteBond(BondPO pnto, MolBond source) {
        MoleculeGraph mol0 = medit.getDocument().getMainMoleculeGraph();
        long grinvcc0 = mol0.getGrinvCC();
        
        boolean changed = false;
        
        MolBond target = pnto.getBond();
        int f = source.getFlags();
        
        if (target.getFlags() != f) {
            int i = medit.indexOf(target);
            if (i >= 0) {
                boolean histenabled = medit.setHistorizeEnabled(false);
                medit.abEdit(42, i, f);
                medit.setHistorizeEnabled(histenabled);
                changed = true;
            }
        }
        
        if (changed) {
            unhistorizeIfNeeded(mol0, grinvcc0, false);
        }

        return changed;
    }
    

    
    
    /**
     * @return {changed boolean, unhist boolean}
     */
    private boolean[] replaceAtom(MoleculeGraph mol, MolAtom source, MolAtom target) {
        // in supergroups, attach atom cannot be replaced with bond
        int n = Integer.MAX_VALUE;
        // n stays at the maximum int for ordinary sources, so any target passes. For an SgroupAtom
        // it is the count of free legal attach atoms, so a target with 2 bonds is kept when only 1
        // attach atom is free, returning {false, false}.
        if (source instanceof SgroupAtom) {
            SgroupAtom sa = (SgroupAtom) source;
            SuperatomSgroup sg = sa.getSgroup();
            MolAtom[] attach = sg.getFreeLegalAttachAtoms();
            n = attach.length;
        }
        
        // "AB" cannot be replaced with "C", since it has it's two bonds
        if (target.getBondCount() <= n) {
            // The source takes the target's place and is merged with it, then becomes the pointed
            // object that the following setLastState records.
            source.setLocation(target.getLocation());
            mol.mergeNodes(source, target);
            source.valenceCheck();
            target = source;
            medit.setPointedObject(new AtomPO(source));
            return new boolean[]{true, true};
        }
        
        return new boolean[]{false, false};
    }
    
    
    /**
     * The current state is recorded whether or not unhistorize ran.
     */
    private void unhistorizeIfNeeded(MoleculeGraph mol0, long grinvcc0, boolean unhistneeded) {
        // unhistorizing works only if the pointed object is the same overwritable as the last one
        if (unhistneeded || isLastState(mol0, grinvcc0)) {
            medit.unhistorize();
        }
        setLastState();
    }
    
    
    private boolean isLastState(MoleculeGraph mol0, long grinvcc0) {
        PointedObject po = medit.getPointedObject();
        // The object and graph are compared by identity and the checkcode by value, so a different
        // pointed object, graph instance or checkcode breaks the match.
        return lastPointedObject == po &&
               lastMoleculeGraph == mol0 &&
               lastGrinvCC == grinvcc0;
    }
    
    private void setLastState() {
        PointedObject po = medit.getPointedObject();
        MoleculeGraph m = medit.getDocument().getMainMoleculeGraph();
        
        lastPointedObject = po;
        lastMoleculeGraph = m;
        lastGrinvCC = m.getGrinvCC();
    }
    
}
