/*
 * Saves the reaction list and reports the outcome to the panel's leave action. If an output file
 * is already set, the user confirms overwriting and the file is written in the current format;
 * otherwise the save dialog picks a file and format, adding the filter's extension when it is
 * missing. Each write sends an "Apply" event carrying the path, a No answer sends "Cancel", and
 * closing the prompt or choosing Cancel sends nothing.
 */
package beldetia.alchemist.reactor.reactioneditor;

import beldetia.marvin.common.swing.modules.MolFileFilter;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

class ReactionEditorPanel$5
  extends AbstractAction
{
  private static final long serialVersionUID = -2048415516713231576L;
  final ReactionEditorPanel panel;
  
  ReactionEditorPanel$5(ReactionEditorPanel panel)
  {
    this.panel = panel;
  }
  
  public void actionPerformed(ActionEvent event)
  {
    // Edits are stored into the list first so the written file includes them.
    panel.saveCurrentReactionToList();
    if (panel.output != null)
    {
      // Option type 1 is YES_NO_CANCEL_OPTION; result 0 is Yes and 1 is No.
      int leaveOption = JOptionPane.showConfirmDialog(panel, "File exists. Do You want to Overwrite?", "Save Reaction File", 1);
      if (leaveOption == 0)
      {
        SwingUtilities.invokeLater(new ReactionEditorPanel$6(this));
        panel.writeReactionFile(panel.output, panel.currentFormat);
        // The command string is "Apply" followed directly by the file path, with no separator.
        panel.leaveAction.actionPerformed(new ActionEvent(panel, 0, "Apply" + panel.output));
      }
      else if (leaveOption == 1)
      {
        panel.leaveAction.actionPerformed(new ActionEvent(panel, 0, "Cancel"));
      }
    }
    else if (panel.saveDialog != null)
    {
      panel.saveDialog.setDialogTitle("Save Reaction File");
      int rVal = panel.saveDialog.showSaveDialog(panel);
      if (rVal == 0)
      {
        // The chosen file stays in panel.output even if the user later answers No, so the next
        // save goes straight to the overwrite prompt.
        panel.output = panel.saveDialog.getSelectedFile();
        String path = panel.output.getAbsolutePath();
        // The dialog's current filter must be a MolFileFilter for this cast. Example: choosing
        // "rx" with extension "rdf" gives "rx.rdf", and a path already ending in "rdf" is kept as
        // is.
        String extension = ((MolFileFilter)panel.saveDialog.getFileFilter()).getExtension();
        if (!path.endsWith(extension))
        {
          path = path + "." + extension;
          panel.output = new File(path);
        }
        // Existence is checked after the extension is added, so it tests the file that will be
        // written.
        if (panel.output.exists())
        {
          int leaveOption = JOptionPane.showConfirmDialog(panel, "File exists. Do You want to Overwrite?", "Save Reaction File", 1);
          if (leaveOption == 0)
          {
            // Here the format comes from the chosen filter, not from the panel's current format.
            panel.writeReactionFile(panel.output, ((MolFileFilter)panel.saveDialog.getFileFilter()).getFormat());
            panel.leaveAction.actionPerformed(new ActionEvent(panel, 0, "Apply" + panel.output));
          }
          else if (leaveOption == 1)
          {
            panel.leaveAction.actionPerformed(new ActionEvent(panel, 0, "Cancel"));
          }
        }
        else
        {
          panel.writeReactionFile(panel.output, ((MolFileFilter)panel.saveDialog.getFileFilter()).getFormat());
          panel.leaveAction.actionPerformed(new ActionEvent(panel, 0, "Apply" + panel.output));
        }
      }
    }
  }
}
