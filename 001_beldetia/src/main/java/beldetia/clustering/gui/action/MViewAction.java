/*
 * Swing action that switches the given JKlustor into its MarvinView mode via setMViewMode. Its
 * name, icon, tooltip, command key and Ctrl+M shortcut are fixed in the constructor, and it keeps
 * no state of its own beyond that JKlustor reference.
 */
package beldetia.clustering.gui.action;

import beldetia.clustering.gui.JKlustor;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

public class MViewAction extends AbstractAction {
    public MViewAction(JKlustor jKlustor) {
        this.jKlustor = jKlustor;
        final ImageIcon mviewIcon = new ImageIcon(
                                        (jKlustorClass == null ?
                                        jKlustorClass=loadClass("beldetia.clustering.gui.JKlustor"):
                                        jKlustorClass).getResource("icons/mview2.png"));
        putValue(Action.NAME, "MarvinView");
        putValue(Action.SMALL_ICON, mviewIcon);
        putValue(Action.SHORT_DESCRIPTION, "Marvin View Mode");
        putValue(Action.ACTION_COMMAND_KEY, "MarvinView");
        putValue(Action.ACCELERATOR_KEY ,KeyStroke.getKeyStroke(KeyEvent.VK_M,
                                          ActionEvent.CTRL_MASK));

    }
    public void actionPerformed(ActionEvent e) {
        jKlustor.setMViewMode();
    }
    JKlustor jKlustor;
    static Class jKlustorClass;

    /**
     * Wraps ClassNotFoundException in the unchecked NoClassDefFoundError, so the constructor's
     * lazy lookup of JKlustor needs no throws clause and a missing class aborts construction.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
