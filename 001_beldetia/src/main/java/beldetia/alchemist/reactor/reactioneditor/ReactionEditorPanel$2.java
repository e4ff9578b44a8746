/*
 * Runs the reaction tester over every reaction in the list model, in list order, and shows the
 * combined text report in the test pane.
 */
package beldetia.alchemist.reactor.reactioneditor;

import beldetia.alchemist.utils.ListableMolecule;
import beldetia.reaction.tester.ReactionTester;
import beldetia.struc.RxnMolecule;

import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;

class ReactionEditorPanel$2
  extends AbstractAction
{
  private static final long serialVersionUID = -8839426959838912987L;
  private final ReactionEditorPanel panel;
  
  ReactionEditorPanel$2(ReactionEditorPanel panel)
  {
    this.panel = panel;
  }
  
  public void actionPerformed(ActionEvent e)
  {
    // An empty list skips testing entirely, so the pane keeps whatever report it showed before.
    if (panel.dataModel.size() != 0)
    {
      List<RxnMolecule> reactions = new LinkedList();
      Iterator iter = panel.dataModel.iterator();
      while (iter.hasNext())
      {
        ListableMolecule element = (ListableMolecule)iter.next();
        // Each list entry holds a molecule, which is turned into a reaction before being added to
        // the batch passed to the tester.
        reactions.add(RxnMolecule.getReaction(element.getMolecule()));
      }
      panel.testPane.setText(ReactionTester.testReactions(reactions));
    }
  }
}
