/*
 * Builds a Swing toolbar from an XML layout that is located through a locale-specific resource
 * bundle, and rebuilds that toolbar each time its orientation property changes. makeToolBar
 * creates the toolbar, registers the orientation listener and then parses the XML through readXML
 * and readToolBar. Each parsed button, zoom-button panel or template panel is stored twice: once
 * paired with horizontal GridBagConstraints and once paired with vertical ones. relayout rebuilds
 * the toolbar from the list that matches the orientation, records it in vertbar and moves the
 * template panel's children. changeTmplPanelGUI rebuilds the template panel for one template
 * group, using vertbar to choose its axes.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.plugin.CommandPlugger;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.JavaLangUtil;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.LayoutManager;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JToolBar;

public class MainToolBar implements Serializable {

    JToolBar toolbar;
    /**
     * Template card panels indexed by template group; changeTmplPanelGUI shows tmplcards[group]
     * and relayout switches the BoxLayout axis of tmplcards[tmplgroup].
     */
    JPanel[] tmplcards;
    /**
     * Index into tmplcards that relayout uses to pick the card whose axis it switches.
     */
    int tmplgroup;
    //linear layouted
    Vector horizcomps, vertcomps;
    /**
     * Set by relayout to true for a vertical toolbar; changeTmplPanelGUI reads it to choose
     * BoxLayout axes, weights and fill directions.
     */
    boolean vertbar;
    //panel to show templates
    JPanel tmplPanel, xtmplPanel;
    //serial id
    private static final long serialVersionUID = 2044307383528987860L;

    /**
     * Must run before relayout, enableSyms or changeTmplPanelGUI, because it creates the toolbar
     * and the two component lists they read. The bundle key "xml" names the layout resource, and
     * both a missing resource and an IOException while parsing surface as a RuntimeException.
     */
    void makeToolBar(String locales, MolEditor med,
            Font sfont, Font bfont, Font bsfont, Font blfont,
            SketchPanel skpan, Vector skbuttons) {
        toolbar = new JToolBar();
        // Copies the current background into a new opaque Color with the same RGB value and sets
        // it back, so the toolbar holds a plain Color object rather than the instance the look and
        // feel supplied.
        if (Environment.JAVA15_COMPATIBLE) {
        	Color nativecolor = toolbar.getBackground();
        	if (nativecolor!=null) {
        		int rgb = nativecolor.getRGB();
        		Color rgbcolor = new Color(rgb);
        		toolbar.setBackground(rgbcolor);
        	}        	
        }
        // The new orientation value is compared only with JToolBar.VERTICAL, so any other value
        // selects the horizontal component list.
        toolbar.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent ev) {
                String name = ev.getPropertyName();
                if (name.equals("orientation")) {
                    int v = ((Integer) ev.getNewValue()).intValue();
                    MainToolBar.this.relayout(v == JToolBar.VERTICAL);
                }
            }
        });
        GridBagLayout gbl = new GridBagLayout();
        toolbar.setLayout(gbl);
        vertcomps = new Vector();
        horizcomps = new Vector();
        // Starts out empty; changeTmplPanelGUI adds it to the template panel only once it holds
        // components.
        xtmplPanel = new JPanel(); //extra templates
        ResourceBundle rc = CommandPlugger.getResourceBundle(getClass().getName(), locales);
        String xml = rc.getString("xml");
        InputStream is = Environment.getResourceAsStream(getClass(), xml);
        if (is == null) {
            throw new RuntimeException(xml + ": resource not found in " + getClass().getPackage());
        }
        try {
            readXML(is, med, sfont, bfont, bsfont, blfont, skpan, skbuttons);
        } catch (IOException ex) {
            throw JavaLangUtil.newRuntimeException(ex);
        }
    }

    /**
     * Scans the top-level tags and passes each toolbar tag to readToolBar, which consumes tags up
     * to its closing tag; all other top-level tags are skipped. An IOException is rethrown with
     * the reader's line count prefixed, e.g. "42: tag "x" not allowed in definitions", and the
     * original exception is attached as its cause where possible.
     */
    protected void readXML(InputStream is,
            MolEditor med,
            Font sfont, Font bfont, Font bsfont, Font blfont,
            SketchPanel skpan, Vector skbuttons) throws IOException {
        MSketchGUIXMLReader r = new MSketchGUIXMLReader(is);
        boolean defs = false;
        try {
            String s;
            while ((s = r.readNextTag()) != null) {
                if (s.equalsIgnoreCase("toolbar")) {
                    readToolBar(r, med, sfont, bfont, bsfont, blfont, skpan, skbuttons);
                }
            }
        } catch (IOException ex) {
            IOException ex2 = new IOException("" + r.getLineCount()
                    + ": " + ex.getMessage());
            JavaLangUtil.setCauseIfPossible(ex2, ex);
            throw ex2;
        }
    }

    private void readToolBar(MSketchGUIXMLReader r,
            MolEditor med,
            Font sfont, Font bfont, Font bsfont, Font blfont,
            SketchPanel skpan, Vector skbuttons)
            throws IOException {
        // One two-slot array is shared by every reader call; after each call slot 0 goes to the
        // horizontal list and slot 1 to the vertical list.
        GridBagConstraints[] gbcs = new GridBagConstraints[2];
        String s;
        while ((s = r.readNextTag()) != null) {
            Component c = null;
            // Only a closing toolbar tag that is not self-closing ends this loop; any other
            // toolbar tag is rejected below, like an unknown tag.
            if (s.equalsIgnoreCase("toolbar") && r.isTagClosing() && !r.isTagSingle()) {
                break;
            }
            if (s.equalsIgnoreCase("button")) {
                c = r.readButton(s, med, bfont, bsfont, blfont, skpan, skbuttons, gbcs);
            } else if (s.equalsIgnoreCase("zoomButtons")) {

                ZoomButtons z = r.readZoomButtons(s, med, sfont, skpan, gbcs);
                c = z.panel;
            } else if (s.equalsIgnoreCase("templatePanel")) {
                // Keeps the template panel for relayout and changeTmplPanelGUI; if several
                // templatePanel tags appear, the last one wins.
                c = tmplPanel = r.readTemplatePanel(s, gbcs);
            } else {
                throw new IOException("tag \"" + s + "\" not allowed in definitions");
            }
            // Entries are appended strictly as component followed by its constraints, because
            // relayout reads two elements per step and casts them in that order.
            horizcomps.addElement(c);
            horizcomps.addElement(gbcs[0]);
            vertcomps.addElement(c);
            vertcomps.addElement(gbcs[1]);
        }
    }

    /**
     * Clears the toolbar and adds every component again, in tag order, with the constraints stored
     * for the chosen orientation. A fresh GridBagLayout is installed so no constraints from the
     * old orientation remain, and focus is turned off for each component as it is added.
     */
    void relayout(boolean v) {
        vertbar = v;
        GridBagLayout l = new GridBagLayout();
        toolbar.removeAll();
        toolbar.setLayout(l);
        Enumeration e = (v ? vertcomps : horizcomps).elements();
        while (e.hasMoreElements()) {
            Component c = (Component) (e.nextElement());
            GridBagConstraints gbc = (GridBagConstraints) (e.nextElement());
            MolPanel.allowFocus(c, false);
            toolbar.add(c);
            l.setConstraints(c, gbc);
        }
        Container p;
        GridBagConstraints c;
        LayoutManager layout = tmplPanel != null ? tmplPanel.getLayout() : null;

        // The template part runs only when a template panel exists and uses a GridBagLayout, as
        // changeTmplPanelGUI leaves it.
        if (layout != null && layout instanceof GridBagLayout) {
            int orientation = v ? BoxLayout.Y_AXIS : BoxLayout.X_AXIS;
            GridBagLayout gbl = (GridBagLayout) layout;
            // Counts the grid cells in front of the template cards: 1 when xtmplPanel is present
            // at (0,0), otherwise 0.
            int pos = 0;
            if ((p = xtmplPanel) != null) {
                p.setLayout(new BoxLayout(p, orientation));
                c = gbl.getConstraints(p);
                c.gridx = 0;
                c.gridy = 0;
                // Vertical: the extra panel stretches across the width (weightx 1); horizontal: it
                // stretches down the height (weighty 1).
                if (v) {
                    c.weightx = 1;
                    c.weighty = 0;
                } else {
                    c.weightx = 0;
                    c.weighty = 1;
                }
                gbl.setConstraints(p, c);
                pos++;
            }
            if ((p = tmplcards[tmplgroup]) != null) {
                p.setLayout(new BoxLayout(p, orientation));
            }
            // The last child of tmplPanel is the card holder, and it is placed in the cell after
            // the extra panel. For example, vertical with pos 1 puts it at (0,1), and horizontal
            // puts it at (1,0).
            int n = tmplPanel.getComponentCount();

            if (n > 0) {
                p = (Container) tmplPanel.getComponent(n - 1);
                c = gbl.getConstraints(p);
                if (v) {
                    c.gridx = 0;
                    c.gridy = pos;
                } else {
                    c.gridx = pos;
                    c.gridy = 0;
                }
                gbl.setConstraints(p, c);
            }
        }
    }

    /**
     * Rebuilds tmplPanel with background bg: first an optional strip of extra templates, then the
     * card for the given group, wrapped in a panel that takes all remaining space. Both axes
     * follow vertbar as last set by relayout, and the method does nothing before a template panel
     * has been read.
     */
    void changeTmplPanelGUI(int group, Color bg) {
        if (tmplPanel == null) {
            return;
        }
        GridBagLayout gbl = new GridBagLayout();
        tmplPanel.removeAll();
        tmplPanel.setLayout(gbl);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;

        // The extra strip goes in cell (0,0) only when it has children; the card then moves to the
        // next row when vertical or the next column when horizontal.
        if (xtmplPanel.getComponentCount() != 0) {
            xtmplPanel.setBackground(bg);
            xtmplPanel.setLayout(new BoxLayout(xtmplPanel,
                    vertbar ? BoxLayout.Y_AXIS : BoxLayout.X_AXIS));
            tmplPanel.add(xtmplPanel);
            gbc.weightx = vertbar ? 1 : 0;
            gbc.weighty = vertbar ? 0 : 1;
            gbc.fill = vertbar ? GridBagConstraints.HORIZONTAL
                    : GridBagConstraints.VERTICAL;
            gbl.setConstraints(xtmplPanel, gbc);
            if (vertbar) {
                gbc.gridy++;
            } else {
                gbc.gridx++;
            }
        }

        // The 1x1 GridLayout makes the card fill q completely, and q fills the leftover space with
        // weight 1 in both directions.
        Container q = new JPanel();
        q.setLayout(new GridLayout(1, 1));
        JPanel p = tmplcards[group];
        p.setBackground(bg);
        p.setLayout(new BoxLayout(p, vertbar ? BoxLayout.Y_AXIS : BoxLayout.X_AXIS));
        q.add(p);
        tmplPanel.add(q);
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbl.setConstraints(q, gbc);
    }

    /** Enable/disable the symbol buttons according to the allowed symbols
     */
    void enableSyms(MolEditor med) {
        // Only direct children of the toolbar that are MolButtons with a molecule are changed;
        // buttons nested inside panels, such as the zoom or template panels, keep their current
        // state.
        for (int i = 0; i < toolbar.getComponentCount(); i++) {
            Component c = toolbar.getComponent(i);
            if (c instanceof MolButton) {
                MolButton b = (MolButton) c;
                Molecule m = b.getMol();
                if (m != null) {
                    b.setEnabled(med.isAllowed(m));
                }
            }
        }
    }

    /**
     * Re-applies the toolbar background color when the Metal look and feel
     * is selected.
     * @param skin The class name of the LAF's main class as a String.
     */
    void setSkin(String skin) {

        // The look and feel class name must match exactly and skin must be non-null, so a subclass
        // of Metal does not reach this branch.
        if (skin.equals("javax.swing.plaf.metal.MetalLookAndFeel")) {
            if (toolbar != null) {
                if (Environment.JAVA15_COMPATIBLE) {
                	Color c = toolbar.getBackground();
                	toolbar.setBackground(c);
                }
            }
        }
    }

}
