/*
 * Delegates the remove-example command to the panel's example editor, which does the work; this
 * action only keeps a reference to the panel.
 */
package beldetia.alchemist.reactor.reactioneditor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ReactionEditorPanel$19
  extends AbstractAction
{
  private static final long serialVersionUID = 6917466982866041344L;
  private final ReactionEditorPanel panel;
  
  ReactionEditorPanel$19(ReactionEditorPanel panel)
  {
    this.panel = panel;
  }
  
  public void actionPerformed(ActionEvent e)
  {
    panel.exampleEditor.removeExample();
  }
}
