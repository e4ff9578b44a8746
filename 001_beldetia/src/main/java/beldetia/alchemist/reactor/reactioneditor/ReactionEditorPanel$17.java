/*
 * Starts a new, empty reaction file; when the list holds reactions, the user must confirm losing
 * unsaved changes before the editor is cleared.
 */
package beldetia.alchemist.reactor.reactioneditor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

class ReactionEditorPanel$17
  extends AbstractAction
{
  private static final long serialVersionUID = 1946432548704198766L;
  private final ReactionEditorPanel panel;
  
  ReactionEditorPanel$17(ReactionEditorPanel panel)
  {
    this.panel = panel;
  }
  
  public void actionPerformed(ActionEvent e)
  {
    if (panel.dataModel.size() > 0)
    {
      // Option type 0 is YES_NO_OPTION and result 0 is YES_OPTION; answering No keeps the
      // reactions.
      if (JOptionPane.showConfirmDialog(panel, "Are You Sure?\nAll unsaved changes will be lost!", "New Reaction File", 0) == 0) {
        panel.clearEditor();
      }
    }
    else {
      panel.clearEditor();
    }
    // The file path is reset to empty whether or not the editor was cleared.
    panel.setReactionFile("");
  }
}
