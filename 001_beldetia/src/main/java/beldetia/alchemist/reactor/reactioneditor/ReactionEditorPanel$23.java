/*
 * After each resize, sets the panel's preferred size to its actual size, so layouts that ask for
 * the preferred size get the current size.
 */
package beldetia.alchemist.reactor.reactioneditor;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ReactionEditorPanel$23
  extends ComponentAdapter
{
  private final ReactionEditorPanel panel;
  
  ReactionEditorPanel$23(ReactionEditorPanel panel)
  {
    this.panel = panel;
  }
  
  public void componentResized(ComponentEvent e)
  {
    panel.setPreferredSize(panel.getSize());
  }
}
