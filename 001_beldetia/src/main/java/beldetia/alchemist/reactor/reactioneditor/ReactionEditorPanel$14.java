/*
 * Imports reactions from a file: shows the panel's open dialog and, when the user approves, reads
 * the chosen file on a background thread.
 */
package beldetia.alchemist.reactor.reactioneditor;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ReactionEditorPanel$14
  extends AbstractAction
{
  private static final long serialVersionUID = -9193913744578095107L;
  final ReactionEditorPanel panel;
  
  ReactionEditorPanel$14(ReactionEditorPanel panel)
  {
    this.panel = panel;
  }
  
  public void actionPerformed(ActionEvent e)
  {
    // Without an open dialog the action does nothing.
    if (panel.openDialog != null)
    {
      panel.openDialog.setDialogTitle("Import Reactions from File");
      int rVal = panel.openDialog.showOpenDialog(panel);
      // 0 is JFileChooser.APPROVE_OPTION; cancelling leaves the list unchanged.
      if (rVal == 0)
      {
        Thread thread = new Thread(new ReactionEditorPanel$15(this));
        // Priority 4 is one below Thread.NORM_PRIORITY.
        thread.setPriority(4);
        thread.start();
      }
    }
  }
}
