package beldetia.alchemist.reactor.reactioneditor;

import beldetia.alchemist.utils.ListableMolecule;
import beldetia.reaction.tester.ReactionTester;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * Tests reactions on their examples with {@link ReactionTester} in a thread of its own and
 * appends the report to a text pane.
 */
public class ReactionEditorThread extends Thread {
    private final JTextPane pane;
    private final List<RxnMolecule> reactions = new ArrayList<RxnMolecule>();

    /**
     * Tests one reaction.
     */
    public ReactionEditorThread(JTextPane pane, Molecule reaction) {
        this.pane = pane;
        add(reaction);
    }

    /**
     * Tests the reactions of a library, in list order.
     */
    public ReactionEditorThread(JTextPane pane, ListableMolecule[] reactions) {
        this.pane = pane;
        for (int i = 0; i < reactions.length; i++) {
            add(reactions[i].getMolecule());
        }
    }

    private void add(Molecule mol) {
        RxnMolecule rxn = RxnMolecule.getReaction(mol);
        if (rxn != null) {
            reactions.add(rxn);
        }
    }

    public void run() {
        final String report = ReactionTester.testReactions(reactions);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Document doc = pane.getDocument();
                try {
                    doc.insertString(doc.getLength(), report, null);
                } catch (BadLocationException e) {
                    // the end of the document is always a valid location
                }
                pane.setCaretPosition(doc.getLength());
            }
        });
    }
}
