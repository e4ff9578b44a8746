/*
 * Delegates adding a property to the panel's properties sub-panel, returned by getPnlProperties;
 * this action only keeps a reference to the panel.
 */
package beldetia.alchemist.reactor.reactioneditor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ReactionEditorPanel$21
  extends AbstractAction
{
  private static final long serialVersionUID = -4769895469789262137L;
  private final ReactionEditorPanel panel;
  
  ReactionEditorPanel$21(ReactionEditorPanel panel)
  {
    this.panel = panel;
  }
  
  public void actionPerformed(ActionEvent e)
  {
    panel.getPnlProperties().addProperty();
  }
}
