/*
 * Delegates removing a property to the panel's properties sub-panel, returned by getPnlProperties;
 * this action only keeps a reference to the panel.
 */
package beldetia.alchemist.reactor.reactioneditor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ReactionEditorPanel$22
  extends AbstractAction
{
  private static final long serialVersionUID = 7192275407628311099L;
  private final ReactionEditorPanel panel;
  
  ReactionEditorPanel$22(ReactionEditorPanel panel)
  {
    this.panel = panel;
  }
  
  public void actionPerformed(ActionEvent e)
  {
    panel.getPnlProperties().removeProperty();
  }
}
