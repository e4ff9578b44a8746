/*
 * Opens a reaction file: once the user approves the open dialog, a background thread loads the
 * file by its absolute path, selects the first reaction and refreshes.
 */
package beldetia.alchemist.reactor.reactioneditor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ReactionEditorPanel$9
  extends AbstractAction
{
  private static final long serialVersionUID = 8511826577780552817L;
  private final ReactionEditorPanel panel;
  
  ReactionEditorPanel$9(ReactionEditorPanel panel)
  {
    this.panel = panel;
  }
  
  public void actionPerformed(ActionEvent e)
  {
    if (panel.openDialog != null)
    {
      panel.openDialog.setDialogTitle("Open Reaction File");
      int rVal = panel.openDialog.showOpenDialog(panel);
      // 0 is JFileChooser.APPROVE_OPTION.
      if (rVal == 0)
      {
        Thread thread = new Thread(new Runnable()
        {
          public void run()
          {
            // Loading goes through setReactionFile with the path, whereas the import action calls
            // readReactionFile directly.
            panel.setReactionFile(panel.openDialog.getSelectedFile().getAbsolutePath());
            panel.setSelectedReaction(0);
            panel.refresh();
          }
        });
        // Priority 4 is one below Thread.NORM_PRIORITY.
        thread.setPriority(4);
        thread.start();
      }
    }
  }
}
