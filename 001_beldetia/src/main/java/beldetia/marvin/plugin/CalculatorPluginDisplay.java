package beldetia.marvin.plugin;

import beldetia.marvin.beans.MViewPane;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.plugin.gui.ResultView;
import beldetia.marvin.common.swing.MDialogProgressMonitor;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.DPoint3;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * The generic result display of a calculator plugin in the Tools menu: each run stores the
 * plugin's result molecule (local results as atom labels) and its global results as text; the
 * result component shows the stored results, one molecule view each.
 */
public class CalculatorPluginDisplay {

    /** The component the dialogs belong to. */
    protected Component parent = null;

    /** The index of the table cell the input came from, -1 for none. */
    protected int icell = -1;

    /** The result molecules stored since the last clear. */
    protected ArrayList resultMolList = null;

    /** The global result lines stored with each result molecule. */
    private ArrayList<String> resultTextList = new ArrayList<String>();

    private CalculatorPlugin plugin = null;
    private String title = null;
    private ParameterPanelHandler panel = null;
    private Properties params = null;
    private DPoint3[] arrow = null;

    public void setPlugin(CalculatorPlugin plugin) {
        this.plugin = plugin;
    }

    public CalculatorPlugin getPlugin() {
        return plugin;
    }

    public void setParent(Component parent) {
        this.parent = parent;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setParameterPanel(ParameterPanelHandler panel) {
        this.panel = panel;
    }

    public ParameterPanelHandler getParameterPanel() {
        return panel;
    }

    /**
     * Sets the display parameters (the same as the plugin's).
     */
    public void setParameters(Properties params) {
        this.params = params;
    }

    public void setCellIndex(int icell) {
        this.icell = icell;
    }

    /**
     * Sets the reaction arrow when the fragments of a reaction are calculated one by one; the
     * results are then shown together.
     */
    public void setReactionArrow(DPoint3[] arrow) {
        this.arrow = arrow;
    }

    /**
     * Whether the results of several runs are shown together (the fragments of a reaction).
     */
    public boolean isMultipleDisplay() {
        return arrow != null;
    }

    /**
     * A progress monitor dialog over the parent.
     */
    public MProgressMonitor getProgressMonitor(Component parent) {
        return new MDialogProgressMonitor(parent, title);
    }

    /**
     * Stores the result of the last run.
     *
     * @throws PluginException if the plugin cannot give its result
     */
    public void store() throws PluginException {
        if (resultMolList == null) {
            resultMolList = new ArrayList<Molecule>();
        }
        StringBuffer text = new StringBuffer();
        Object[] types = plugin.getResultTypes();
        for (int i = 0; i < types.length; i++) {
            if (plugin.getResultDomain(types[i]) != 1) {
                Object r = plugin.getResult(types[i], 0);
                if (text.length() > 0) {
                    text.append("; ");
                }
                text.append(plugin.getTypeString(types[i])).append(": ")
                        .append(plugin.getResultAsString(types[i], 0, r));
            }
        }
        resultMolList.add(plugin.getResultMolecule());
        resultTextList.add(text.toString());
    }

    /**
     * Removes the result stored last.
     */
    public void pop() {
        if (resultMolList != null && !resultMolList.isEmpty()) {
            resultMolList.remove(resultMolList.size() - 1);
            resultTextList.remove(resultTextList.size() - 1);
        }
    }

    /**
     * Removes the stored results.
     */
    public void clear() {
        if (resultMolList != null) {
            resultMolList.clear();
        }
        resultTextList.clear();
        arrow = null;
    }

    /**
     * The stored results as a component, or null when none is stored.
     *
     * @throws PluginException if the component cannot be made
     */
    public Component getResultComponent() throws PluginException {
        if (resultMolList == null || resultMolList.isEmpty()) {
            return null;
        }
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        for (int i = 0; i < resultMolList.size(); i++) {
            p.add(createViewPanel(new Molecule[] {(Molecule) resultMolList.get(i)}, 1, 1, 300, 0));
            String text = resultTextList.get(i);
            if (text.length() > 0) {
                p.add(new JLabel(text));
            }
        }
        return new JScrollPane(p);
    }

    /**
     * A viewer of molecules in a grid.
     *
     * @param mols the molecules
     * @param rows the visible rows
     * @param cols the columns
     * @param size the cell size in pixels
     * @param border the cell border width
     * @return the viewer component
     */
    protected JPanel createViewPanel(Molecule[] mols, int rows, int cols, int size,
            int border) {
        MViewPane view = new MViewPane();
        view.setParams("rows=" + ((mols.length + cols - 1) / cols) + "\ncols=" + cols
                + "\nvisibleRows=" + rows + "\n");
        view.setBorderWidth(border);
        for (int i = 0; i < mols.length; i++) {
            view.setM(i, mols[i]);
        }
        view.setPreferredSize(new Dimension(cols * size, rows * size));
        JPanel p = new JPanel(new java.awt.BorderLayout());
        p.add(view);
        return p;
    }

    /**
     * A result view (molecule or table on top, chart, table below) titled and owned by the
     * molecule panel, if any.
     */
    protected ResultView createResultView(String title, MolPanel owner) {
        return new ResultView(title, owner);
    }

    /**
     * The values as row labels, with at most two decimals.
     */
    protected String[] getLabels(double[] values) {
        String[] labels = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            labels[i] = new java.text.DecimalFormat("0.##").format(values[i]);
        }
        return labels;
    }

    /**
     * A '|'-separated table: the header line, then per label the label and element i of each
     * column of values, with two decimals.
     */
    protected String getTableText(String header, String[] labels, double[][] values) {
        StringBuffer s = new StringBuffer(header).append('\n');
        java.text.DecimalFormat f = new java.text.DecimalFormat("0.00");
        for (int i = 0; i < labels.length; i++) {
            s.append(labels[i]);
            for (int k = 0; k < values.length; k++) {
                s.append('|').append(i < values[k].length ? f.format(values[k][i]) : "");
            }
            s.append('\n');
        }
        return s.toString();
    }

    /**
     * Creates the molecules window (the viewer module "view.swing.MolsFrame") owned by the
     * parent's window; it is set up through its callbacks.
     *
     * @return the window, a component
     */
    protected CallbackIface createMolsFrame() {
        Window w = (parent instanceof Window) ? (Window) parent
                : SwingUtilities.getWindowAncestor(parent);
        CallbackIface owner = (parent instanceof CallbackIface) ? (CallbackIface) parent : null;
        if (w instanceof Dialog) {
            return (CallbackIface) MarvinModule.load("view.swing.MolsFrame",
                    new Class[] {Dialog.class}, new Object[] {w}, owner);
        }
        return (CallbackIface) MarvinModule.load("view.swing.MolsFrame",
                new Class[] {Frame.class}, new Object[] {(Frame) w}, owner);
    }

    /**
     * The plugin's error message as a message pane, or null when it has none.
     */
    public Component getErrorComponent() {
        String msg = plugin.getErrorMessage();
        if (msg == null || msg.length() == 0) {
            return null;
        }
        return new JOptionPane(msg, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * The plugin's remark, or null.
     */
    public String getRemark() {
        return plugin.getRemark();
    }
}
