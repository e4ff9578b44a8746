/*
 * Implements a sketch button that holds one template molecule inside a grid of such buttons on a
 * JPanel laid out with GridBagLayout. Row breaks are stored as an "endrow" property on each
 * button's molecule. appendNew, insertNew and removeMe depend on the panel's component order
 * matching reading order, and they shift templates between neighbouring buttons with copy instead
 * of moving components. Drops first ask getDropTargetButton for a slot, then call endDrop to
 * relayout and notify the sketch panel.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CTransform3D;
import beldetia.struc.Molecule;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JDialog;
import javax.swing.JLayeredPane;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;

public class TemplateButton extends SketchButton
            implements ActionListener
{
    private static final long serialVersionUID = -4018328552466087671L;
    
    private SketchPanel sketchPanel;
    private CallbackIface propertiesDialog = null;
    private SketchMode currentSketchMode = null;
    /**
     * Cleared at the end of every setMol, so only calls after the first one reach templateChanged.
     */
    private boolean firstSetMol = true; // no templateChanged notification at initialization

    private boolean editable = false;
    /**
     * When true, getDropTargetButton uses this button itself as the drop slot and pushes its
     * existing template one slot forward, instead of looking for a trailing empty button.
     */
    private boolean insertOption = false;
    private boolean inToolbar;
    
    public TemplateButton(String title, SketchPanel mpan, Molecule m, boolean toolbar)
    {
	// The panel's editor wraps the molecule in a sketch mode before the base class receives it.
	super(title, 2, mpan.getEditor().createSM(m,false,mpan));
                
	sketchPanel = mpan;
	inToolbar = toolbar;
	setEnabled(sketchPanel.isEnabled());
    }

    public SketchMode getCurrentSketchMode() {
        return currentSketchMode;
    }

    public void setCurrentSketchMode(SketchMode so) {
        currentSketchMode = so;
    }

    protected void transformMol(CTransform3D t)
    {
        super.transformMol(t);
        // Applies the same transform to the molecule of the current sketch mode, when one is set.
        SketchMode sm = currentSketchMode;
        if (sm !=  null) {
            Molecule m = sm.getMol();
            m.transform(t);
        }
    }

    public void setInsertOption(boolean opt)
    {
        insertOption = opt;
    }

    public synchronized void setMol(Molecule m)
    {
        String abbrev = null;
        
        // The label comes from the first Sgroup's subscript when ligands exist, otherwise from the
        // "abbreviation" property, so the text may be null.
        if (m.getSgroupLigands() != null)
            abbrev = m.getSgroup(0).getSubscript();
        if (abbrev == null)
            abbrev = m.getProperty("abbreviation");

	super.setMol(m);
        setToolTipText(m.getName());
        setText(abbrev);
        // The cast needs the parent to be a JPanel, and a button with no parent sends no
        // notification.
        if (!firstSetMol) {
            JPanel p = (JPanel)this.getParent();
            if (p!=null)
                // notify the sketch panel about the changed template
        	sketchPanel.templateChanged(this,p);
        }
        firstSetMol = false;
    }
    
    public boolean isEditable()
    {
        return editable;
    }
    
    public void setEditable(boolean ed)
    {
        editable = ed;
    }
    
    public void mousePressed(MouseEvent ev)
    {
        if (!isEnabled())
            return;
        
        // The popup trigger is tested on both press and release because AWT platforms differ on
        // which of the two events reports it.
        if (ev.isPopupTrigger() && sketchPanel.arePopupMenusEnabled()) {
            JPopupMenu popup = createPopup();
            popup.show(this, 0, 0);
        } else 
            super.mousePressed(ev);
    }
    
    public void mouseReleased(MouseEvent ev)
    {
        if (!isEnabled())
            return;
        
        if (ev.isPopupTrigger() && sketchPanel.arePopupMenusEnabled()) {
            JPopupMenu popup = createPopup();
            popup.show(this, 0, 0);
        } else 
            super.mouseReleased(ev);
    }
    
    public void actionPerformed(ActionEvent ev)
    {
        // The parent is read before removeMe runs, because that call may remove this very
        // component when it is the last one.
        JPanel parent = (JPanel)this.getParent();
        String cmd = ev.getActionCommand();

        if (cmd != null) {
            if (cmd.equals("properties")) {
        	CallbackIface f = propertiesDialog;
        	if (f == null) {
                    propertiesDialog = f;
        	    f = (CallbackIface) MarvinModule.load("sketch.swing.TemplatePropertiesDialog",sketchPanel);
        	    f.callback("setSketchPanel",sketchPanel);
        	    f.callback("setTemplateButton",this);
                }
            } else if (cmd.equals("remove")) {
                removeMe();
                packParentWindow(parent);
                sketchPanel.templateChanged(this,parent);
            }
	}
    }
    
    /**
     * Appends a blank button, then walks backwards copying each template into the slot after it
     * until it reaches this button, which is cleared but keeps its endrow flag. With A,B,C and
     * this=B, the panel becomes A, empty, B, C.
     */
    private void insertNew() {
        appendNew();
        JPanel pan = (JPanel) this.getParent();

        TemplateButton prevb = null;
        for (int i = pan.getComponentCount() - 1; i >= 0; i--) {
            TemplateButton b = (TemplateButton) pan.getComponent(i);
            
            if (prevb != null)
                copy(b, prevb);
            if (b != this)
                prevb = b;
            else {
                Molecule m = b.getMol();
                String endrow = m.getProperty("endrow");
                m.clear();
                m.setProperty("endrow", endrow);
                b.setMol(m);
                break;
            }
        }
    }    

    public TemplateButton getDropTargetButton()
    {
        // An empty molecule can take the drop directly, so nothing needs shifting.
        if (insertOption) {
            Molecule m = getMol();
            if (!m.isEmpty())
                insertNew();
            return this;
        }

        Container p = getParent();

        TemplateButton b, lastEmpty = null;
        Molecule m;

        // Scans from the end and stops at the first non-empty button, so lastEmpty is the earliest
        // button of the trailing empty run. For [X, empty, empty] it is the button at index 1.
        for (int i = p.getComponentCount() - 1; i >= 0; i--) {
            b = (TemplateButton) p.getComponent(i);
            m = b.getMol();
            if (!m.isEmpty())
                break;
            lastEmpty = b;
        }

        if (lastEmpty != null )
            return lastEmpty;
        
        // appendNew adds at the end of the panel, so the last component is read again to get the
        // new button.
        b = (TemplateButton) p.getComponent(p.getComponentCount() - 1);
        b.appendNew();
	b = (TemplateButton) p.getComponent(p.getComponentCount() - 1);
        
        return b;
    }

    public void endDrop()
    {
        JPanel parent = (JPanel)this.getParent();
        
        invalidate();
        packParentWindow(parent);
        repaint();
        sketchPanel.templateChanged(this,parent);
    }
    
    /**
     * Works out the next grid cell by walking every button. col counts buttons in the current row
     * and resets to 0, with row advancing, after an endrow button, while maxcols records the
     * widest row. For three buttons where the third has endrow, the new button goes to col 0, row
     * 1.
     */
    private void appendNew()
    {
        JPanel pan = (JPanel) this.getParent();
	GridBagLayout gbl = (GridBagLayout) pan.getLayout();

        int col = 0, row = 0;
        int maxcols = 0;
        TemplateButton b, lastb = null;
        
        for (int i = 0; i < pan.getComponentCount(); i++) {
            b = (TemplateButton) pan.getComponent(i);
            boolean endrow = b.getMol().getProperty("endrow") != null;
            col++;
            if (col > maxcols) 
                maxcols = col;

            if (endrow) {
                col = 0;
                row++;
            }
            
            lastb = b;
        }
            
        // The new button takes this button's editable setting.
        b = sketchPanel.createTemplateButton(editable);
        pan.add(b);
        
        GridBagConstraints gbc = new GridBagConstraints();

        gbc.gridx = col;
        gbc.gridy = row;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
	gbc.fill = GridBagConstraints.BOTH;
        gbc.weighty = 1;
        gbc.weightx = 1;
        
        if (gbc.gridx == 0 ) {
            // New row added
            // => this must be the last component, all others should already have the endrow flag
        } else if (lastb != null) {
            // Last component was not the end of a row
            // => must be at the end of the last row
            // Must remove the endrow flag of the last component
            lastb.getMol().setProperty("endrow", null);            
        }

        // A button that fills the widest row gets the endrow flag, so the next append starts a new
        // row. For example, maxcols 3 and col 2 sets the flag.
        if (gbc.gridx == maxcols-1)
            b.getMol().setProperty("endrow", "E");

	gbl.setConstraints(b, gbc);
    }
    
    /**
     * Starting at this button, each template is copied into the button before it, so later
     * templates move one slot left. lasti ends at the final index, and nextlastb is the button
     * just before the final one.
     */
    private void removeMe()
    {
        JPanel pan = (JPanel)this.getParent();

        TemplateButton b, prevb = null, nextlastb = null;
        int lasti = -1;

        boolean foundme = false;
        for (int i = 0; i < pan.getComponentCount(); i++) {
            b = (TemplateButton)pan.getComponent(i);
            nextlastb = prevb;
            
            if (b == this)
                foundme = true;
            if (foundme) {
                if (prevb != null) 
                    copy(b,prevb);
                prevb = b;
                lasti = i;
            }
        }
        
        // The count is taken before any removal, so a lone button is reset to an empty template
        // with endrow and the panel never becomes empty.
        if (pan.getComponentCount() == 1) {
            Molecule m = new Molecule();
            m.setProperty("endrow", "E");
            setMol(m);
        } else {
            pan.remove(lasti);
            // must set the last component in the previous row to the last
            // one (if it is not the last row)
            boolean hasendrow = false;
            for (int i = 0; i < pan.getComponentCount() && !hasendrow; i++) {
                b = (TemplateButton)pan.getComponent(i);
                hasendrow = (b.getMol().getProperty("endrow") != null);
            }
            // Because copy keeps each destination's own endrow flag, the removed last button may
            // have held the only flag. In that case the new last button gets the flag, but only
            // when the button sits in a top-level window.
            if (!hasendrow && nextlastb != null && getTemplateWindow() != null) 
                nextlastb.getMol().setProperty("endrow","E");            
        }
    }

    private TemplateButton findLast()
    {
        JPanel pan = (JPanel)this.getParent();
        
        TemplateButton lastb = null;
        
        // Returns the panel's final component, or null when the panel is empty.
        for (int i = 0; i < pan.getComponentCount(); i++)
            lastb = (TemplateButton)pan.getComponent(i);
        
        return lastb;
    }
    
    private static void copy(TemplateButton a, TemplateButton b)
    {
        // The endrow value stays with the slot and does not travel with the molecule, so moving
        // templates leaves the row layout unchanged.
        String endrow = b.getMol().getProperty("endrow");
        SketchMode so = a.getSketchMode();
        // Cloning gives b its own sketch mode rather than sharing a's.
        so = (SketchMode) so.clone();
        Molecule m = so.getMol();
        
        m.setProperty("endrow", endrow);
	
        b.setSketchMode(so);
        if (!m.isEmpty())
            b.getPainter().setBoundsFor(m, true);
	
    }
    
    private Window getTemplateWindow()
    {
        // Three levels up, expects the JLayeredPane, JRootPane and Window chain of a top-level
        // Swing window, and returns null for any other structure.
        Component p = getParent().getParent().getParent();
        if (p!=null && p instanceof JLayeredPane) {
            p = p.getParent();
            if (p!=null && p instanceof JRootPane) {
                p = p.getParent();
                if (p!=null && p instanceof Window)
                    return (Window)p;
            }
        }
        return null;
    }

    /**
     * Creates the popup menu for a template button. The contents of the popup
     * menu depends on whether the button is in the toolbar or not.
     */
    private JPopupMenu createPopup() {
        JPopupMenu popup = new JPopupMenu();
        if (inToolbar) {
            // Toolbar buttons get the panel's own entries before Properties and Remove.
            sketchPanel.makeTemplatePopup(popup);
        }
        JMenuItem mi;
        popup.add(mi = new JMenuItem("Properties"));
        mi.setActionCommand("properties");
        mi.addActionListener(this);
        JPanel p = (JPanel)this.getParent();
        popup.add(mi = new JMenuItem("Remove"));
        // Remove is offered only for editable buttons.
        mi.setEnabled(editable);
        mi.setActionCommand("remove");
        mi.addActionListener(this);
        return popup;
    }
    
    
    public void closePropertiesDialog(JDialog dialog)
    {
        // Drops the stored dialog reference and unregisters the dialog window from the sketch
        // panel.
        propertiesDialog = null;
        sketchPanel.unregWindow(dialog);
    }
}
