/*
 * Swing action that switches the given JKlustor to its table view through setTreeTableMode and
 * carries a name, icon, tooltip, command key and Ctrl+T shortcut. All properties are fixed in the
 * constructor, and the action keeps no state beyond the JKlustor reference.
 */
package beldetia.clustering.gui.action;

import beldetia.clustering.gui.JKlustor;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

public class TreeTableAction extends AbstractAction {
    public TreeTableAction(JKlustor jKlustor) {
        this.jKlustor = jKlustor;
        final ImageIcon ttableIcon = new ImageIcon(
                (jKlustorClass == null ?
                jKlustorClass = loadClass("beldetia.clustering.gui.JKlustor"):
                jKlustorClass).getResource("icons/jktable.png"));
        putValue(Action.NAME, "Table View");
        putValue(Action.SMALL_ICON, ttableIcon);
        putValue(Action.SHORT_DESCRIPTION, "Table View Mode");
        putValue(Action.ACTION_COMMAND_KEY, "TreeTable");
        putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_T,
                                          ActionEvent.CTRL_MASK));

    }
    public void actionPerformed(ActionEvent e) {
        jKlustor.setTreeTableMode();
    }
    JKlustor jKlustor;
    /**
     * Shared by all instances of this class. It is filled on first construction and reused, so
     * later instances skip the Class.forName lookup.
     */
    static Class jKlustorClass;

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
