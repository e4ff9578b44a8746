package beldetia.marvin.plugin;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.plugin.gui.OptionsPane;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Point;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 *  CalculatorPluginManager manages a calculator plugin performing calculations
 *  from MolPanel string selections.
 */
public class CalculatorPluginManager implements CallbackIface {
    private static final String lineSep = System.getProperty("line.separator");

    private MolPanel mpan = null;
    private PluginFactory factory = null;
    private Properties parameters = new Properties();

    
    public CalculatorPluginManager(PluginFactory factory, MolPanel mpan) {
        this.factory = factory;
        this.mpan = mpan;
        // The panel becomes both the OK action listener and the dialog parent for everything the
        // factory creates.
        factory.setOKActionListener(mpan);
        factory.setParentComponent(mpan);
    }
    
    private void error(String msg, Throwable e) {
        mpan.callback("error", new Object[] {e, msg});
    }
    
    /**
     * Only "runPlugin" is handled. Its argument must be an Object[] of {plugin key String,
     * Molecule, Integer cell index}. Any other method is ignored, and the result is always null.
     */
    public Object callback(String method, Object arg) {
        if (method.equals("runPlugin")) {
            Object[] args = (Object[]) arg;
            String key = (String) args[0];
            int index = factory.getPluginIndex(key);
            Molecule mol = (Molecule) args[1];
            int icell = ((Integer) args[2]).intValue();
            runPlugin(index, mol, icell);
        }
        return null;
    }
            

    /**
     *  Run the given plugin specified by its index.
     *
     *@param  index         index of the plugin (according to the plugin list
     *      of the plugin factory)
     *@param  mol           input molecule
     *@param  icell         index of the table cell for table plugins
     */
    private void runPlugin(int index, Molecule mol, int icell) {
        CalculatorPluginDisplay display = null;
        OptionsPane opane = null; 

        try {
            opane = factory.getOptionsPane(index);
            // A hidden pane is only brought up here and nothing is calculated. A calculation
            // happens only when this is called again while the pane is already visible.
            if (opane != null && !opane.isVisible()) {
                opane.setVisible(true);
                opane.toFront();
                return;
            }
        } catch (PluginException e) {
            // Failing to get the pane is reported but does not stop the call, which then goes on
            // without a pane.
            error("Cannot get OptionsPane: " + factory.getKey(index), e.getException());
        }

        try {
            if (opane != null) {
                opane.setVisible(true);
                opane.toFront();
            }
            
            if (mol != null) {
                CalculatorPlugin plugin = factory.getPlugin(index);
                display = factory.getDisplay(index);

                display.setCellIndex(icell);
                if (opane != null) {
                    // Pane settings are copied into the shared parameters object, so they stay
                    // there for later runs too.
                    opane.getParameters(parameters);
                    LicenseFieldHandler lfh = opane.getLicenseFieldHandler();
                    if (lfh != null) {
                        lfh.verify();
                    }
                    // OK is disabled while calculating and is always re-enabled in the finally
                    // block, even when the run throws.
                    opane.setOKButtonEnabled(false);
                }

                runPlugin(parameters, plugin, display, mol);
            }
        } catch (PluginException e) {
            error("Cannot run plugin: " + factory.getMenu(index) + lineSep + e.getMessage(), 
                e.getException());
        } finally {
            // Clearing here drops any stored results that were not displayed, also after a
            // failure.
            if (display != null) { display.clear(); }
            if (opane != null) {
                opane.setOKButtonEnabled(true);
            }
        }
    }

    /**
     *  Runs the plugin on the molecule, fragment by fragment if the plugin
     *  cannot handle multi-fragment molecules, and displays the results.
     *
     *@param  params         current parameters of the plugin
     *@param  plugin         Calculator plugin
     *@param  display        plugin result display tool
     *@param  mol            molecule
     *@exception  PluginException  if the plugin fails
     *@see                   beldetia.struc.Molecule#isReaction
     *@see                   beldetia.struc.RxnMolecule#getReactionArrow
     */
    private void runPlugin(Properties params, CalculatorPlugin plugin, CalculatorPluginDisplay display, 
            Molecule mol)
             throws PluginException {
        if (params != null) { 
            plugin.setParameters(params); 
            display.setParameters(params); 
        }

        boolean componentDisplayed = false;
        // Plugins that cannot take several fragments get one run per fragment. A reaction first
        // passes its arrow to the display.
        if (!plugin.handlesMultiFragmentMolecules() && mol.getFragCount() > 1) {
            if (mol.isReaction()) {
                RxnMolecule rxn = RxnMolecule.getReaction(mol);
                display.setReactionArrow(rxn.getReactionArrow());
            }
            Molecule[] frags = mol.convertToFrags();
            for (int i=0; i < frags.length; i++) {
                runPlugin(plugin, display, frags[i]);
                // A single-result display shows each fragment on its own, using the fragment index
                // as placement offset. A multiple display collects all stored results and shows
                // them once, after the loop.
                if (!display.isMultipleDisplay()) {
                    componentDisplayed |= displayResult(display, plugin.isOK(), i);
                }
            }
            if (display.isMultipleDisplay()) { 
                componentDisplayed = displayResult(display, true, 0); 
            }
        } else {
            runPlugin(plugin, display, mol);
            componentDisplayed = displayResult(display, plugin.isOK(), 0);
        }

        // If no result component appeared, the error component or the plugin remark is shown
        // instead.
        if (!componentDisplayed) { displayError(display); }
    }
    

    /**
     *  Runs the plugin for a simple molecule.
     *
     *@param  plugin         Calculator plugin
     *@param  display        plugin result display tool
     *@param  mol            molecule
     *@exception  PluginException  if the plugin fails
     */
    private void runPlugin(CalculatorPlugin plugin, CalculatorPluginDisplay display, 
            Molecule mol) throws PluginException {
        // The result is stored only after a run that did not throw.
        plugin.checkMolecule(mol);
        plugin.setMolecule(mol, true, false);
        plugin.run();
        display.store();
    }

    /**
     *  Displays the result from a plugin.
     *
     *@param  display        plugin result display tool
     *@param  ok             true if the plugin successfully run
     *@param  offset         index offset for multiple display
     *@return                false if the plugin did not display data
     *@exception  PluginException  if the display fails
     */
    private boolean displayResult(CalculatorPluginDisplay display, boolean ok, int offset) 
            throws PluginException {
        Component comp = null;

        if (ok) {
            comp = display.getResultComponent();
            if (comp != null) { 
                displayResult(display.getParameterPanel().getComponent(), comp, 
                        display.getTitle(), offset); 
            }
            display.clear();
        } else {
            // The stored result of a failed run is removed so it is not shown.
            display.pop();
        }

        return comp != null;
    }

    /**
     *  Displays a Component integrated into a dialog. A JOptionPane is shown
     *  in its own dialog, a JDialog or JFrame is shown directly.
     *
     *@param  parent     parent component of the dialog
     *@param  component  component to display
     *@param  title      dialog title
     *@param  offset     index offset for relative placement
     *@exception  PluginException  if the display fails
     */
    private void displayResult(Component parent, Component component, String title, int offset) 
            throws PluginException {
        if (component instanceof JOptionPane) {
            JDialog dialog = ((JOptionPane) component).createDialog(parent, title);
            dialog.show();
            dialog.toFront();
        } else if (component instanceof JDialog || component instanceof JFrame) {
            if (offset > 0) {
                Point point = component.getLocation();
                // Each offset step moves the window 30 pixels right and 30 down, so offset 2
                // shifts it by 60 and 60.
                component.setLocation(point.x + offset*30, point.y + offset*30);
            }
            component.setVisible(true);
        } else {
            try {
                JDialog dialog = null;
                // A plain component is wrapped in a new JDialog. Its owner is the nearest Dialog
                // ancestor of the parent, else the nearest Frame, else none.
                Dialog pd = (Dialog) SwingUtilities.getAncestorOfClass(dialogClass == null ? 
                    (dialogClass = classForName("java.awt.Dialog")) : dialogClass, parent);
                if (pd != null) {
                    dialog = new JDialog(pd);
                } else {
                    Frame pw = (Frame) SwingUtilities.getAncestorOfClass(frameClass == null ? 
                        (frameClass = classForName("java.awt.Frame")) : frameClass, parent);
                    if (pw != null) {
                        dialog = new JDialog(pw);
                    } else {
                        dialog = new JDialog();
                    }
                }
                dialog.setTitle(title);
                dialog.getContentPane().add(component);
                dialog.pack();
                dialog.setLocationRelativeTo(parent);
                if (offset > 0) {
                    Point point = component.getLocation();
                    component.setLocation(point.x + offset*30, point.y + offset*30);
                }
                dialog.show();
                dialog.toFront();
            } catch (Exception ex) {}
        }
    }

    /**
     *  Displays the error component or a remark from the plugin as a dialog.
     *
     *@param  display        plugin result display tool
     *@exception  PluginException  if the display fails
     */
    private void displayError(CalculatorPluginDisplay display) throws PluginException {
        Component comp = display.getErrorComponent();

        if (comp != null) {
            displayResult(display.getParameterPanel().getComponent(), comp, 
                    display.getTitle(), 0);
        } else {
            String remark = display.getRemark();
            if (remark != null) {
                JOptionPane.showMessageDialog(display.getParameterPanel().getComponent(), 
                        remark, "Warning", JOptionPane.WARNING_MESSAGE);
            }
        }
    }


    static Class dialogClass;
    static Class frameClass;
    
    /**
     * Wraps ClassNotFoundException in NoClassDefFoundError, so callers need not catch a checked
     * exception.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
