/*
 * Swing action that puts the given JKlustor into R-Table mode through setRGroupMode. Its name,
 * icon, tooltip, command key and Ctrl+R shortcut are set once at construction.
 */
package beldetia.clustering.gui.action;

import beldetia.clustering.gui.JKlustor;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

public class RGroupAction extends AbstractAction {
    public RGroupAction(JKlustor jKlustor) {
        this.jKlustor = jKlustor;
        // This is the same lazy, cached JKlustor class lookup as in the other actions. Each action
        // class holds its own static cache, so the first instance of each class does the lookup.
        final ImageIcon rIcon = new ImageIcon(
                (jKlustorClass == null ?
                jKlustorClass = loadClass("beldetia.clustering.gui.JKlustor"):
                jKlustorClass).getResource("icons/rtable3.png"));
        putValue(Action.NAME, "R-Table");
        putValue(Action.SMALL_ICON, rIcon);
        putValue(Action.SHORT_DESCRIPTION, "R-Table Mode");
        // Ctrl+R is bound here while the report action uses Alt+R, so the two keys do not clash.
        putValue(Action.ACTION_COMMAND_KEY, "RTable");
        putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_R,
                                          ActionEvent.CTRL_MASK));
    }
    public void actionPerformed(ActionEvent e) {
        jKlustor.setRGroupMode();
    }
    JKlustor jKlustor;
    static Class jKlustorClass;

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
