package beldetia.clustering.gui;

import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Base of the modal dialogs of the clustering window, owned by the window of a panel.
 */
public class JKlustorDialog extends JDialog {

    /** The panel the dialog belongs to (it is placed over it). */
    protected JPanel owner;

    public JKlustorDialog(JPanel owner) {
        super(owner == null ? null : SwingUtilities.getWindowAncestor(owner),
              ModalityType.APPLICATION_MODAL);
        this.owner = owner;
        setDefaultCloseOperation(HIDE_ON_CLOSE);
    }
}
