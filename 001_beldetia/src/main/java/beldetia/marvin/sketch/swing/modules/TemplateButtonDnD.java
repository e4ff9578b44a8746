/*
 * Handles drag-and-drop callbacks that replace a template button's molecule with a dropped one.
 * The DnD helper must send "init" first, which stores it for the later "dragOver" and "drop"
 * calls. On drop, the molecule read from the transferable is cloned and centred at the origin. It
 * keeps the target button's "endrow" property and becomes that button's sketch mode. Unreadable
 * data shows an error dialog instead.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.common.swing.modules.MolSelection;
import beldetia.marvin.sketch.MoleculeSM;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.TemplateButton;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.Molecule;

import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetContext;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;

import javax.swing.JOptionPane;

public class TemplateButtonDnD implements CallbackIface {

    /**
     * Set only by "init"; the drop branch and both helpers dereference it, so "init" must come
     * before any drop.
     */
    private DnD theDnD;

    public TemplateButtonDnD() {
    }

    /**
     * Returns null for every method name, and names other than the three handled ones do nothing.
     */
    public Object callback(String method, Object arg) {
	if(method.equals("init")) {
	    theDnD = (DnD)arg;
	} else if(method.equals("dragOver")) {
            DropTargetDragEvent ev = (DropTargetDragEvent)arg;
            ev.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
	} else if (method.equals("drop")) {
            DropTargetDropEvent ev = (DropTargetDropEvent)arg;
            DropTargetContext targetContext = ev.getDropTargetContext();
            ev.acceptDrop(ev.getSourceActions());
            Transferable t = ev.getTransferable();

            Molecule dropMol = MolSelection.moleculeFromTransferable(t, theDnD.getDebug(), null);
            if(dropMol != null) {
                dropMol.valenceCheck();
                TemplateButton b = getDropTargetButton();
                Molecule m = b.getMol();
                // Read from the button's old molecule before m is reassigned, so the value carries
                // over to the dropped one.
                String endrow = m.getProperty("endrow");

                m = (Molecule)dropMol.clone();
                // move the dropped molecule's center to the origin
                DPoint3 cp = m.calcCenter();
                CTransform3D ct= new CTransform3D();
                
                // Translating by the negated centre moves it to the origin, e.g. a centre at
                // (2,1,0) shifts every atom by (-2,-1,0).
                ct.setTranslation(-cp.x, -cp.y, -cp.z);
                m.transform(ct);

                m.setLocation(new DPoint3(0,0,0));
                m.setProperty("endrow", endrow);

                
                // Sets "15" only when the dropped molecule has no rotation unit of its own.
                if(m.getProperty("rotation.unit") == null) {
                    m.setProperty("rotation.unit", "15");
                }
                
                MoleculeSM so = new MoleculeSM(getSketchPanel().getEditor(), m);

                b.setSketchMode(so);

                b.getPainter().setBoundsFor(m, true);
                b.endDrop();
                targetContext.dropComplete(true);
            } else {

                JOptionPane.showMessageDialog(getSketchPanel(), "Cannot import molecule from this object.",
                                              "Cannot drop", JOptionPane.ERROR_MESSAGE);
                targetContext.dropComplete(false);
                ev.rejectDrop();
            }
        }

        return null;
    }

    private TemplateButton getDropTargetButton() {
        // The DnD component is cast to TemplateButton, which is then asked for the button under
        // the drop.
        TemplateButton b = (TemplateButton)theDnD.getComponent();
        return b.getDropTargetButton();
    }

    private SketchPanel getSketchPanel() {
        return (SketchPanel)theDnD.getMolPanel();
    }

}
