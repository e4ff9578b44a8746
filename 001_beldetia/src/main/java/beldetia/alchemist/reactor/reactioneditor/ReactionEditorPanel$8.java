/*
 * Deletes the reaction selected in the combo box after a Yes/No confirmation, then selects a
 * neighbouring entry and refreshes the panel.
 */
package beldetia.alchemist.reactor.reactioneditor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

class ReactionEditorPanel$8
  extends AbstractAction
{
  private static final long serialVersionUID = 5646945320193118153L;
  private final ReactionEditorPanel panel;
  
  ReactionEditorPanel$8(ReactionEditorPanel panel)
  {
    this.panel = panel;
  }
  
  public void actionPerformed(ActionEvent e)
  {
    int selectedIndex = panel.cmbReactions.getSelectedIndex();
    // -1 means nothing is selected, so no prompt appears.
    if (selectedIndex != -1) {
      if (JOptionPane.showConfirmDialog(panel, "Delete selected Reaction from the list?", "Reaction Editor", 0) == 0)
      {
        // The remembered previous selection is reset to -1 before the model shrinks, because the
        // removed index no longer holds that reaction.
        panel.lastSelected = -1;
        panel.dataModel.remove(selectedIndex);
        if (panel.cmbReactions.getItemCount() != 0)
        {
          // Selects the entry before the removed one, or the new first entry when index 0 was
          // removed; removing index 3 selects 2. An empty list gets no selection.
          panel.lstReactions.setSelectedIndex(selectedIndex == 0 ? 0 : selectedIndex - 1);
          panel.cmbReactions.setSelectedIndex(selectedIndex == 0 ? 0 : selectedIndex - 1);
        }
        panel.refreshPanelInformations();
      }
    }
  }
}
