/*
 * Window listener that disposes its MSpace frame on close and then ends the JVM with status 0.
 */
package beldetia.marvin.space.gui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class MSpaceWindowCloseListener extends WindowAdapter {
  private final MSpace frame;

  MSpaceWindowCloseListener(MSpace frame) {
    this.frame = frame;
  }

  public void windowClosing(WindowEvent evt) {
    frame.dispose();
    System.exit(0);
  }
}
