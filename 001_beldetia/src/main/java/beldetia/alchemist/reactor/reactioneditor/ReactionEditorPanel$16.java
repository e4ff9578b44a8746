/*
 * Exports the current reaction to a file, first storing the editor's contents into the list and
 * refreshing the panel information so the export uses the latest edits.
 */
package beldetia.alchemist.reactor.reactioneditor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ReactionEditorPanel$16
  extends AbstractAction
{
  private static final long serialVersionUID = 6080582983290529892L;
  private final ReactionEditorPanel panel;
  
  ReactionEditorPanel$16(ReactionEditorPanel panel)
  {
    this.panel = panel;
  }
  
  public void actionPerformed(ActionEvent e)
  {
    panel.saveCurrentReactionToList();
    panel.refreshPanelInformations();
    panel.exportReactionToFile();
  }
}
