/*
 * Swing action that asks the given JKlustor to show its clustering report. Its name, icon,
 * tooltip, command key and shortcut are set once in the constructor.
 */
package beldetia.clustering.gui.action;

import beldetia.clustering.gui.JKlustor;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

public class ReportAction extends AbstractAction {
    public ReportAction(JKlustor jKlustor) {
        this.jKlustor = jKlustor;
        final ImageIcon reportIcon = new ImageIcon(
                (jKlustorClass == null ?
                jKlustorClass = loadClass("beldetia.clustering.gui.JKlustor"):
                jKlustorClass).getResource("icons/report.png"));
        putValue(Action.NAME, "Show Report");
        putValue(Action.SMALL_ICON, reportIcon);
        putValue(Action.SHORT_DESCRIPTION, "Show Clustering Report");
        putValue(Action.ACTION_COMMAND_KEY, "Report");
        // Uses Alt+R rather than Ctrl+R, which the R-Table action already binds.
        putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_R,
                                          ActionEvent.ALT_MASK));
    }
    public void actionPerformed(ActionEvent e) {
        jKlustor.showReport();
    }
    /**
     * Set only by the constructor and used by every actionPerformed call, so a null passed in
     * shows up only when the action fires, as a NullPointerException.
     */
    private JKlustor jKlustor;
    static Class jKlustorClass;

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
