/*
 * Background import task: passes the file chosen in the open dialog to readReactionFile with true,
 * selects the first reaction and refreshes the panel.
 */
package beldetia.alchemist.reactor.reactioneditor;

class ReactionEditorPanel$15
  implements Runnable
{
  private final ReactionEditorPanel$14 action;
  
  ReactionEditorPanel$15(ReactionEditorPanel$14 action)
  {
    this.action = action;
  }
  
  public void run()
  {
    action.panel.readReactionFile(action.panel.openDialog.getSelectedFile(), true);
    action.panel.setSelectedReaction(0);
    action.panel.refresh();
  }
}
