/*
 * Text area that reports a minimum width of 0 and keeps the inherited minimum height, so layouts
 * may shrink it narrower than its text.
 */
package beldetia.marvin.view.swing.modules;

import java.awt.Dimension;

import javax.swing.JTextArea;

class GridBagView$3 extends JTextArea {
  private final GridBagView gridBagView;

  GridBagView$3(beldetia.marvin.view.swing.modules.GridBagView gridBagView, String s) {
    super(s);
    this.gridBagView = gridBagView;
  }

  public Dimension getMinimumSize() {
    Dimension d = super.getMinimumSize();
    d.width = 0;
    return d;
  }
}
