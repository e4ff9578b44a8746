/*
 * Ends in-place renaming in the reaction combo box: Enter commits the typed name and Escape drops
 * it, and both turn editing off.
 */
package beldetia.alchemist.reactor.reactioneditor;

import beldetia.alchemist.utils.ListableMolecule;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class ReactionEditorPanel$32
  extends KeyAdapter
{
  private final ReactionEditorPanel panel;
  
  ReactionEditorPanel$32(ReactionEditorPanel panel)
  {
    this.panel = panel;
  }
  
  public void keyPressed(KeyEvent event)
  {
    // 10 is KeyEvent.VK_ENTER.
    if (event.getKeyCode() == 10)
    {
      panel.cmbReactions.setEditable(false);
      int selected = panel.cmbReactions.getSelectedIndex();
      // The combo's selected index is used directly as the list-model index, so the combo and the
      // model must keep the same order.
      ListableMolecule molecule = (ListableMolecule)panel.dataModel.elementAt(selected);
      String newName = (String)panel.cmbReactions.getEditor().getItem();
      molecule.setName(newName);
      // The renamed molecule is stored back at the same index and the name is copied into the name
      // field, keeping both views in step.
      panel.dataModel.setElementAt(molecule, selected);
      panel.getNameField().setText(newName);
      panel.updateUI();
    }
    else if (event.getKeyCode() == 27)
    {
      // On Escape (key code 27) the typed text is not read; editing ends and the current reaction
      // is saved back into the list as it stands.
      panel.cmbReactions.setEditable(false);
      panel.saveCurrentReactionToList();
      panel.updateUI();
    }
  }
}
