/*
 * Delegates the add-example command to the panel's example editor, which does the work; this
 * action only holds a reference to the panel.
 */
package beldetia.alchemist.reactor.reactioneditor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ReactionEditorPanel$18
  extends AbstractAction
{
  private static final long serialVersionUID = 5646945320193118153L;
  private final ReactionEditorPanel panel;
  
  ReactionEditorPanel$18(ReactionEditorPanel panel)
  {
    this.panel = panel;
  }
  
  public void actionPerformed(ActionEvent e)
  {
    panel.exampleEditor.addExample();
  }
}
