/*
 * Runs the reaction tester on the one reaction selected in the reaction list and shows the
 * tester's text report in the panel's test pane.
 */
package beldetia.alchemist.reactor.reactioneditor;

import beldetia.alchemist.utils.ListableMolecule;
import beldetia.reaction.tester.ReactionTester;
import beldetia.struc.RxnMolecule;

import java.awt.event.ActionEvent;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;

class ReactionEditorPanel$1
  extends AbstractAction
{
  private static final long serialVersionUID = 8847515115231649760L;
  private final ReactionEditorPanel panel;
  
  ReactionEditorPanel$1(ReactionEditorPanel panel)
  {
    this.panel = panel;
  }
  
  public void actionPerformed(ActionEvent e)
  {
    // With nothing selected the action does nothing, so the previous report stays in the pane.
    if (panel.lstReactions.getSelectedValue() != null)
    {
      List<RxnMolecule> reactions = new LinkedList();
      // The tester takes a list, so the selected entry's molecule is turned into a reaction and
      // wrapped in a one-element list.
      reactions.add(RxnMolecule.getReaction(((ListableMolecule)panel.lstReactions.getSelectedValue()).getMolecule()));
      panel.testPane.setText(ReactionTester.testReactions(reactions));
    }
  }
}
