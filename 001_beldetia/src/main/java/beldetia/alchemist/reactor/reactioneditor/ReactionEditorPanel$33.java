/*
 * When the reaction combo box loses focus, renaming stops without the typed text being read here,
 * and the current reaction is stored back into the list.
 */
package beldetia.alchemist.reactor.reactioneditor;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

class ReactionEditorPanel$33
  extends FocusAdapter
{
  private final ReactionEditorPanel panel;
  
  ReactionEditorPanel$33(ReactionEditorPanel panel)
  {
    this.panel = panel;
  }
  
  public void focusLost(FocusEvent event)
  {
    panel.cmbReactions.setEditable(false);
    panel.saveCurrentReactionToList();
    panel.updateUI();
  }
}
