/*
 * Exposes JKlustor.levelClustering as a Swing action carrying a name, icon, tooltip, command key
 * and Ctrl+L shortcut, so menus and toolbars can share one configured object. Properties are set
 * once in the constructor, and each activation only forwards to the JKlustor passed in.
 */
package beldetia.clustering.gui.action;

import beldetia.clustering.gui.JKlustor;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

public class LevelClusteringAction extends AbstractAction {
    public LevelClusteringAction(JKlustor jKlustor) {
        this.jKlustor = jKlustor;
        // The icon is found relative to JKlustor's package. That class is looked up by name on
        // first use and cached in the static field.
        final ImageIcon clusterIcon = new ImageIcon(
                (jKlustorClass == null ?
                jKlustorClass = loadClass("beldetia.clustering.gui.JKlustor"):
                jKlustorClass).getResource("icons/levelcluster.png"));
        putValue(Action.NAME, "Add One Level");
        putValue(Action.SMALL_ICON, clusterIcon);
        putValue(Action.SHORT_DESCRIPTION, "Continue clustering by adding a subsequent level");
        putValue(Action.ACTION_COMMAND_KEY, "LevelCluster");
        putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_L,
                                                                ActionEvent.CTRL_MASK));

    }
    public void actionPerformed(ActionEvent e) {
        jKlustor.levelClustering();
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
