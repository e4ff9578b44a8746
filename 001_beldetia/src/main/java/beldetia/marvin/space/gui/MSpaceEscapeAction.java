/*
 * Swing action that hides its MSpaceDialog, used for the Escape key binding.
 */
package beldetia.marvin.space.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class MSpaceEscapeAction extends AbstractAction {
  private final MSpaceDialog dialog;

  MSpaceEscapeAction(MSpaceDialog dialog) {
    this.dialog = dialog;
  }

  public void actionPerformed(ActionEvent e) {
    dialog.setVisible(false);
  }
}
