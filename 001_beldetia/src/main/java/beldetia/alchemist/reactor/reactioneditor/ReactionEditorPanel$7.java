/*
 * Adds a new empty reaction named "New reaction N" at the end of the list and selects it.
 */
package beldetia.alchemist.reactor.reactioneditor;

import beldetia.alchemist.utils.ListableMolecule;
import beldetia.struc.Molecule;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ReactionEditorPanel$7
  extends AbstractAction
{
  private static final long serialVersionUID = -1668170655229986803L;
  private final ReactionEditorPanel panel;
  
  ReactionEditorPanel$7(ReactionEditorPanel panel)
  {
    this.panel = panel;
  }
  
  public void actionPerformed(ActionEvent event)
  {
    // A single pass over the combo items increases N on each match, ignoring case. Example: items
    // "New reaction 1" then "New reaction 2" give N = 3, and no match leaves N = 1.
    int count = 1;
    for (int i = 0; i < panel.cmbReactions.getItemCount(); i++) {
      if (panel.cmbReactions.getItemAt(i).toString().equalsIgnoreCase("New reaction " + count)) {
        count++;
      }
    }
    ListableMolecule molecule = new ListableMolecule(new Molecule());
    molecule.setName("New reaction " + count);
    panel.dataModel.addElement(molecule);
    // Selecting the last index makes the new entry the one being edited.
    panel.lstReactions.setSelectedIndex(panel.dataModel.size() - 1);
  }
}
