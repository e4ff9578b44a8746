/*
 * Save-as button action that only posts a task to the Swing event queue; that task stores the
 * current reaction, refreshes the panel and runs save-as.
 */
package beldetia.alchemist.reactor.reactioneditor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

class ReactionEditorPanel$12
  extends AbstractAction
{
  private static final long serialVersionUID = 6917466982866041344L;
  /**
   * Package-visible so the posted task can reach the panel through this action.
   */
  final ReactionEditorPanel panel;
  
  ReactionEditorPanel$12(ReactionEditorPanel panel)
  {
    this.panel = panel;
  }
  
  public void actionPerformed(ActionEvent e)
  {
    SwingUtilities.invokeLater(new ReactionEditorPanel$13(this));
  }
}
