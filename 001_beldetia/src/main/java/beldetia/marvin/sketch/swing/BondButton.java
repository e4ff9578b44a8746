/*
 * Toolbar button that carries a bond-drawing sketch mode and offers a popup of bond kinds.
 * getPopup builds the popup anew on every call from a fixed token list. It keeps only the bond
 * molecules that the panel's editor allows. Choosing an item runs actionPerformed, which makes a
 * BondSM from the first bond of the chosen molecule and installs it on both this button and the
 * sketch panel. setSketchMode accepts only a BondSM and rebuilds it from bond 0 of that mode's
 * molecule.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.sketch.BondSM;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.struc.Molecule;

import java.awt.event.ActionEvent;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class BondButton extends MenuButton
{
    private static final long serialVersionUID = -7210922661231789854L;
    private SketchPanel sketchPanel;
    private Hashtable molHash;

    public BondButton(SketchPanel panel,BondSM so)
    {
        super("",2,so);
        molHash = new Hashtable(); 
        sketchPanel = panel;
    }
    
    public void setSketchMode(SketchMode mode)
    {
        // Any other mode type is rejected with a RuntimeException, so callers must pass a BondSM.
        if (!(mode instanceof BondSM))
            throw new RuntimeException("BondButton can only accept BondSM");
        
        BondSM bsm = (BondSM) mode;
        Molecule m = bsm.getMol();
        MolEditor.getBondMol(m.getBond(0).getFlags());
        // The button keeps a new BondSM built from the editor and bond 0, not the instance that
        // was passed in.
        bsm = new BondSM(bsm.getEditor(),m.getBond(0));        
        super.setSketchMode(bsm);
    }
    
    public void actionPerformed(ActionEvent ev)
    {
        super.actionPerformed(ev);
        // Only popup items change the mode; their action command is the token set in createPopup,
        // which getBondMol turns back into a molecule.
        if (ev.getSource() instanceof JMenuItem) {
            String cmd = ev.getActionCommand();
            Molecule m = MolEditor.getBondMol(cmd);
            SketchMode mode = new BondSM(sketchPanel.getEditor(),m.getBond(0));
            setSketchMode(mode);
            sketchPanel.setSketchMode(mode,false,false,false,false);
            repaint();
        }
    }    

    protected JPopupMenu getPopup()
    {
        return createPopup();
    }

    private JPopupMenu createPopup()
    {
        JPopupMenu popup = new JPopupMenu();
        StringTokenizer st
            = new StringTokenizer(
                "kot123 kot4 - kotup kotdn kotei kotct kotctu - kot5 kot6 kot7 kot0");
        MolPainter painter
            = new MolPainter(new MolPainterCommon(),0,0,0.8470000000000001,0.385);
        painter.setScale(24);
        int index = 0;
        // sepindex holds the index value at the last separator, and index advances only for
        // separators and shown items, so disallowed items leave it unchanged. Example: if kot123
        // and kot4 are both disallowed, index is still 0 at the first "-", sepindex -1 equals
        // index - 1, and no leading separator is added.
        int sepindex = -1; 
        while (st.hasMoreTokens()) {
            String name = st.nextToken();
            if (name.equals("-")) {
                // avoid two separators in a row
                if (sepindex != index - 1)           
                    popup.addSeparator();
                sepindex = index;
                index++;
                continue;
            }
            Molecule mol = MolEditor.getBondMol(name);     
            if (!sketchPanel.getEditor().isAllowed(mol)) {
                continue;
            } else {
                String l = MolEditor.getBondLabel(name);
                JMenuItem mi = new JMenuItem(l);
                // One painter serves every item; its background is taken from each item just
                // before that item's icon is made.
                painter.getCommon().setBackground(mi.getBackground());
                MolIcon icon = new MolIcon(mol,painter,30,10);
                mi.setIcon(icon);
                mi.addActionListener(this);
                mi.setActionCommand(name);
                popup.add(mi);
                index++;
            }
        }
        return popup;   
    }
}
