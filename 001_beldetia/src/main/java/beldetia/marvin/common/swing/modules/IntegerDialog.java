/*
 * Lets the user pick a page of a multipage document in a modal spinner dialog and then brings that
 * page into view. The collaborators come in through setter callbacks, and show reads the
 * document's page settings. After OK it writes the chosen page back, then has the editor or the
 * viewer centre it, repaint, and update its status bar.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.swing.SketchCanvas;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.marvin.view.swing.modules.MViewFrame;
import beldetia.struc.MDocument;
import beldetia.struc.PageSettings;

import java.awt.Component;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Asks for a page number of a multipage document and goes to that page.
 *
 * <h3>Callback methods</h3>
 * <blockquote>
 *  <tt>setDocument</tt> (MDocument) - the document whose page is chosen;<br>
 *  <tt>setSketchPanel</tt> (SketchPanel), <tt>setSketchCanvas</tt> (SketchCanvas) - the editor
 *  showing it;<br>
 *  <tt>setViewPanel</tt> (ViewPanel), <tt>setViewFrame</tt> (MViewFrame),
 *  <tt>setViewCanvas</tt> (ViewCanvas) - the viewer showing it;<br>
 *  <tt>show</tt> - opens the modal dialog; OK selects the page, centres it and updates the
 *  status bar.
 * </blockquote>
 */
public class IntegerDialog implements CallbackIface {

    private static final ResourceBundle RESOURCES =
        MolPanel.getResourceBundle(IntegerDialog.class.getName());

    private MDocument document;
    private SketchPanel sketchPanel;
    private SketchCanvas sketchCanvas;
    private ViewPanel viewPanel;
    private MViewFrame viewFrame;
    private ViewCanvas viewCanvas;

    public Object callback(String method, Object arg) {
        if (method.equals("setDocument")) {
            document = (MDocument) arg;
        } else if (method.equals("setSketchPanel")) {
            sketchPanel = (SketchPanel) arg;
        } else if (method.equals("setSketchCanvas")) {
            sketchCanvas = (SketchCanvas) arg;
        } else if (method.equals("setViewPanel")) {
            viewPanel = (ViewPanel) arg;
        } else if (method.equals("setViewFrame")) {
            viewFrame = (MViewFrame) arg;
        } else if (method.equals("setViewCanvas")) {
            viewCanvas = (ViewCanvas) arg;
        } else if (method.equals("show")) {
            show();
        }
        return null;
    }

    private void show() {
        if (document == null) {
            return;
        }
        PageSettings ps = document.getPageSettings();
        // The number of pages is the grid of columns times rows; for example, 2 columns and 3 rows
        // give 6 pages.
        int n = ps.getColumnCount() * ps.getRowCount();
        // With no pages there is nothing to choose, so no dialog opens.
        if (n < 1) {
            return;
        }
        // The stored page is zero-based while the spinner is one-based, so the value is clamped
        // into 1..n; for example, with n = 6, a stored 7 gives 8 and is shown as 6, and a negative
        // stored value is shown as 1.
        int current = Math.min(Math.max(ps.getSelectedPage() + 1, 1), n);
        JSpinner spinner = new JSpinner(new SpinnerNumberModel(current, 1, n, 1));
        JPanel panel = new JPanel();
        panel.add(new JLabel(RESOURCES.getString("pageLabel")));
        panel.add(spinner);
        panel.add(new JLabel(RESOURCES.getString("ofLabel") + " " + n));
        // The dialog is centred on the editor if there is one, otherwise on the viewer frame,
        // otherwise on the viewer panel.
        Component parent = sketchPanel != null ? (Component) sketchPanel
            : viewFrame != null ? (Component) viewFrame : (Component) viewPanel;
        int r = JOptionPane.showConfirmDialog(parent, panel, RESOURCES.getString("title"),
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        // Cancel or closing the dialog leaves the selected page unchanged.
        if (r != JOptionPane.OK_OPTION) {
            return;
        }
        int page = ((Number) spinner.getValue()).intValue();
        // Converts back to zero-based; for example, spinner value 3 stores page 2.
        ps.setSelectedPage(page - 1);
        // The editor takes priority; the viewer is updated only when there is no editor and a view
        // canvas is set.
        if (sketchPanel != null) {
            sketchPanel.centraliseSelectedPage(ps);
            if (sketchCanvas != null) {
                sketchCanvas.repaint();
            }
            sketchPanel.updateStatusBarSettings(ps);
        } else if (viewCanvas != null) {
            viewCanvas.centralize(ps);
            viewCanvas.repaint();
            if (viewFrame != null) {
                viewFrame.updateStatusBarSettings(ps);
            }
        }
    }
}
