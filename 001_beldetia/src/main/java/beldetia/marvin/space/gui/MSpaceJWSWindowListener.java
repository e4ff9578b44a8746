/*
 * Window listener that disposes its MSpaceJWS frame on close and does not stop the JVM.
 */
package beldetia.marvin.space.gui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class MSpaceJWSWindowListener extends WindowAdapter {
  private final MSpaceJWS frame;

  MSpaceJWSWindowListener(MSpaceJWS frame) {
    this.frame = frame;
  }

  public void windowClosing(WindowEvent evt) {
    frame.dispose();
  }
}
