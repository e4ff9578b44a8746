package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;

/**
 * Copies a molecule to the clipboard as SMILES text (or a given text as it is).
 *
 * <h3>Callback methods</h3>
 * <blockquote>
 *  <tt>copy</tt> - Object[] {Molecule or String, Integer debug, MolPanel, MolPainter (unused),
 *  String format (unused)}. A molecule is written in the first SMILES-like format that can
 *  express it (SMILES, SMARTS, CXSMILES, CXSMARTS); a string is copied unchanged.
 * </blockquote>
 */
public class MolSelectionSmi implements CallbackIface {

    public Object callback(String method, Object arg) {
        if (!method.equals("copy")) {
            return null;
        }
        Object[] args = (Object[]) arg;
        MolPanel molPanel = (MolPanel) args[2];
        String s = null;
        if (args[0] instanceof String) {
            s = (String) args[0];
        } else if (args[0] instanceof Molecule) {
            Molecule mol = (Molecule) args[0];
            try {
                String[] r = MolPanel.trySmilingFormats(mol);
                s = r != null ? r[0] : null;
            } catch (Throwable ex) {
                molPanel.callback("error",
                    new Object[] {ex, "Cannot convert the molecule to SMILES"});
                return null;
            }
        }
        if (s == null) {
            return null;
        }
        Clipboard clip = molPanel.getMClipboard();
        ClipboardOwner owner = args[2] instanceof ClipboardOwner ? (ClipboardOwner) args[2] : null;
        clip.setContents(new StringSelection(s.trim()), owner);
        return null;
    }
}
