/*
 * Stores the editor's current reaction back into the list and refreshes the panel information
 * before saving the reaction file, so the list holds the latest edits when the file is saved.
 */
package beldetia.alchemist.reactor.reactioneditor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ReactionEditorPanel$11
  extends AbstractAction
{
  private static final long serialVersionUID = -5489237236610082960L;
  private final ReactionEditorPanel panel;
  
  ReactionEditorPanel$11(ReactionEditorPanel panel)
  {
    this.panel = panel;
  }
  
  public void actionPerformed(ActionEvent e)
  {
    panel.saveCurrentReactionToList();
    panel.refreshPanelInformations();
    panel.saveReactionFile();
  }
}
