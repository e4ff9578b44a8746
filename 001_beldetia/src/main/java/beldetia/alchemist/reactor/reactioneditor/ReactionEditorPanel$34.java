/*
 * A double click with the left button (button 1) makes the reaction combo box editable, starting
 * the in-place rename that the key and focus handlers end.
 */
package beldetia.alchemist.reactor.reactioneditor;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ReactionEditorPanel$34
  extends MouseAdapter
{
  private final ReactionEditorPanel panel;
  
  ReactionEditorPanel$34(ReactionEditorPanel panel)
  {
    this.panel = panel;
  }
  
  public void mouseClicked(MouseEvent event)
  {
    if ((event.getButton() == 1) && (event.getClickCount() > 1)) {
      panel.cmbReactions.setEditable(true);
    }
  }
}
