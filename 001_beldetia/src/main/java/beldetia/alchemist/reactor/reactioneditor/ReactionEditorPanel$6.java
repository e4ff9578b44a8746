/*
 * Task posted by the save action that runs the panel's information refresh later on the Swing
 * event thread.
 */
package beldetia.alchemist.reactor.reactioneditor;

class ReactionEditorPanel$6
  implements Runnable
{
  private final ReactionEditorPanel$5 action;
  
  ReactionEditorPanel$6(ReactionEditorPanel$5 action)
  {
    this.action = action;
  }
  
  public void run()
  {
    action.panel.refreshPanelInformations();
  }
}
