/*
 * Task posted by the save-as action: stores the current reaction into the list, refreshes the
 * panel, then starts the save-as flow.
 */
package beldetia.alchemist.reactor.reactioneditor;

class ReactionEditorPanel$13
  implements Runnable
{
  private final ReactionEditorPanel$12 action;
  
  ReactionEditorPanel$13(ReactionEditorPanel$12 action)
  {
    this.action = action;
  }
  
  public void run()
  {
    action.panel.saveCurrentReactionToList();
    action.panel.refreshPanelInformations();
    action.panel.saveReactionFileAs();
  }
}
