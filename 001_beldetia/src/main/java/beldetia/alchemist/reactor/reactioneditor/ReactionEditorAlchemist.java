package beldetia.alchemist.reactor.reactioneditor;

import beldetia.alchemist.utils.AlchemistLaunchable;
import beldetia.jchem.VersionInfo;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Launcher entry for the reaction library editor: a window holding a
 * {@link ReactionEditorPanel} in standalone mode. Closing the window ends the program, as the
 * other wizards do.
 */
public class ReactionEditorAlchemist implements AlchemistLaunchable {

    /**
     * Creates the window and shows it; to be called on the event dispatch thread.
     */
    public static void createAndShowGUI() {
        final JFrame frame = new JFrame("BeldeTia - Reaction Editor - version " + VersionInfo.JCHEM_VERSION);
        ReactionEditorPanel panel = new ReactionEditorPanel(ReactionEditorPanel.STANDALONE_MODE,
                new AbstractAction() {
                    private static final long serialVersionUID = 1L;

                    public void actionPerformed(ActionEvent e) {
                        frame.dispose();
                        System.exit(0);
                    }
                });
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setContentPane(panel);
        frame.setSize(800, 600);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    public static void main(String[] args) {
        new ReactionEditorAlchemist().launch();
    }

    public void launch() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                createAndShowGUI();
            }
        });
    }

    public String getLauncherName() {
        return "Reaction Editor";
    }

    public String getLauncherImagePath() {
        return "images/launcher.gif";
    }

    public String getLaucherCommandLineParam() {
        return "reactioneditor";
    }
}
