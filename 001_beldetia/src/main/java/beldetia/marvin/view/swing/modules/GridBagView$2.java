/*
 * Thread that, when started, passes its stored action string to the owning GridBagView's
 * viewPanel.js on that new thread.
 */
package beldetia.marvin.view.swing.modules;

class GridBagView$2 extends Thread {
  private final GridBagView gridBagView;

  private final String action;

  GridBagView$2(beldetia.marvin.view.swing.modules.GridBagView gridBagView, String s) {
    this.gridBagView = gridBagView;
    this.action = s;
  }

  public void run() {
    gridBagView.viewPanel.js(action);
  }
}
