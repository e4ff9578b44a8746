/*
 * Edits the R-logic of an R-group query molecule: each R-group has an occurrence range, a rest-H
 * flag and an optional "if this group then that group" condition. "setSketchPanel" builds an
 * empty, non-modal dialog owned by the panel's window, and each "show" rebuilds its content from
 * the given RgMolecule, sizes and places it, and a one-shot timer then asks the panel to show it.
 * OK packs the rows back into R-logic integers and range strings and submits one editor edit if
 * anything differs. Range text is normalized and checked on focus loss and again on OK. Cancel,
 * Close and a successful OK all close through the sketch panel.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.RgMolecule;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Timer;

public class RlogicDialog implements CallbackIface, Serializable, WindowListener, ActionListener, FocusListener {
    
    private static final int maxRows = 40;

    private SketchPanel sketchPanel;
    private JDialog dialog = null; // Dialog

    /**
     * Per-show state; the arrays are indexed by R-group row i, which is also the index passed to
     * the molecule's getRlogic, setRlogic and range methods.
     */
    private transient RgMolecule rmol;
    private transient int[] rgids = null;
    private transient JTextField[] rangetxt = null;
    private transient JCheckBox[] restHcb = null;
    private transient JComboBox[] otherCombo = null;
    /**
     * otherGroup[i][k] holds the R-group id offered at combo index k+1 for row i, because combo
     * index 0 is "none".
     */
    private int[][] otherGroup = null;

    
    public Object callback(String method, Object arg) {

        if (method.equals("setSketchPanel")) {
            sketchPanel = (SketchPanel) arg;
            // The dialog shell is built once per sketch panel; every "show" rebuilds its contents.
            init0();
        }
        else if (method.equals("show")) {
            // arg must be an RgMolecule, and "setSketchPanel" must already have run so that the
            // dialog exists.
            rmol = (RgMolecule) arg;
            init1();
        }

        return null;
    }


    private void init0() {
        Component parent;
        for (parent = sketchPanel; parent != null && !(parent instanceof Window);
             parent = parent.getParent());
        if (parent instanceof Dialog) {
            // look up the JDialog(Dialog) constructor reflectively
            try {
                // Picks the public JDialog constructor that takes exactly one Dialog parameter and
                // invokes it with the owner; reflection errors are printed and leave dialog null.
                Constructor[] constructors = (jDialogClass == null ? jDialogClass = classForName("javax.swing.JDialog") : jDialogClass).getConstructors();
                for (int i = 0; i < constructors.length && dialog == null; i++) {
                    Class[] paramTypes = constructors[i].getParameterTypes();
                    if (paramTypes.length == 1 && paramTypes[0] == (dialogClass == null ? dialogClass = classForName("java.awt.Dialog") : dialogClass)) {
                        Object[] args = new Object[1];
                        args[0] = parent;
                        dialog = (JDialog) constructors[i].newInstance(args);
                    }
                }
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
            if (dialog == null) {
                // fall back to the enclosing Frame
                for (; parent != null && !(parent instanceof Frame); parent = parent.getParent());
            }
        }
        if (parent instanceof Frame) {
            // JDialog(Frame) gives a non-modal dialog, so the sketch stays usable while it is
            // open.
            dialog = new JDialog((Frame)parent);
        }
        dialog.setTitle("R-logic");
    }


    private void init1() {
        Container contentPane = dialog.getContentPane();
        // Clears the previous content so that repeated shows do not stack rows.
        contentPane.removeAll();
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        contentPane.setLayout(gbl);
        
        FontMetrics fm = sketchPanel.getFontMetrics(sketchPanel.getFont());


        //////////////////////////////////////////////////////////
        gbc.gridx = 0;
        gbc.gridy = 0;
        int n = rmol.getRgroupCount();
        // The width of two letters, used as horizontal padding for the header labels and as the
        // gap above the Close button.
        int ipad = fm.stringWidth("aa");

        if (n == 0) {
            JLabel label = new JLabel("No R-groups in this molecule");
            gbl.setConstraints(contentPane.add(label), gbc);
            // With no R-groups, only a Close button is offered; it carries the "ok" command, so it
            // goes through the same branch as OK.
            JButton okay = new JButton("Close");
            okay.setMnemonic('C');
            okay.addActionListener(this);
            okay.setActionCommand("ok");

            gbc.insets.top = ipad;
            gbc.gridy = 1;
            gbl.setConstraints(contentPane.add(okay), gbc);
            
        }
        else {
            gbc.ipadx = ipad;
            JLabel[] labels = new JLabel[4];
            labels[0] = new JLabel("R-group");
            labels[1] = new JLabel("Occurence Range");
            labels[2] = new JLabel("Rest H");
            labels[3] = new JLabel("If .. then ..");
            for (int i = 0; i < labels.length; i++) {
                gbc.gridx = i;
                gbl.setConstraints(contentPane.add(labels[i]), gbc);
            }
            gbc.ipadx = 0;


            rgids = new int[n];
            for (int i = 0; i < n; i++) {
                rgids[i] = -1;
            }
            rangetxt = new JTextField[n];
            restHcb = new JCheckBox[n];
            otherCombo = new JComboBox[n];
            otherGroup = new int[n][];
            
            for (int i = 0; i < n; i++) {
                
                int rlogic = rmol.getRlogic(i);
                // Decodes the packed R-logic int: bits 0-14 hold the group's own id, bit 15 says
                // an if-then target is set, bits 16-30 hold that target's id and bit 31 is rest H.
                // For example, 0x80038002 decodes to R2 with target R3 and rest H on.
                rgids[i] = rlogic & 0x7FFF;
                int rgroup2 = -1;
                if ((rlogic & (1 << 15)) != 0) {
                    rgroup2 = (rlogic >> 16) & 0x7FFF;
                }
                rmol.getRlogicRange(i);
                boolean restH = (rlogic & (1 << 31)) != 0;
    
                // rgroup
                ++(gbc.gridy);
                gbc.gridx = 0;
                JLabel label = new JLabel("R" + rgids[i]);
                gbl.setConstraints(contentPane.add(label), gbc);
    
                // occurence range
                rangetxt[i] = new JTextField(rmol.getRlogicRange(i));
                // Pressing Enter in a range field fires "ok", so it submits the whole dialog like
                // the OK button.
                rangetxt[i].addActionListener(this);
                rangetxt[i].setActionCommand("ok");
                // Losing focus normalizes and validates just this field.
                rangetxt[i].addFocusListener(this);
                gbc.fill = GridBagConstraints.BOTH;
                gbc.gridx = 1;
                gbl.setConstraints(contentPane.add(rangetxt[i]), gbc);
                
                // rest H
                restHcb[i] = new JCheckBox("", restH);
                gbc.fill = GridBagConstraints.NONE;
                gbc.gridx = 2;
                gbl.setConstraints(contentPane.add(restHcb[i]), gbc);
    
                // if .. then ..
                String[] otherList = new String[n];
                // The list has n slots: "none" plus one entry for each other R-group, since the
                // row's own id is skipped.
                otherList[0] = "none";
                otherGroup[i] = new int[n -1];


                int pos = 1;
                int index = 0;
                for (int j = 0; j < n; j++) {
                    if (rgids[j] == rgids[i]) {
                        continue;
                    }
                    int other = rmol.getRgroupId(j);
                    otherList[pos] = new StringBuffer().append("If R")
                        .append(rgids[i])
                        .append(" then R")
                        .append(other)
                        .toString();
                    // Using pos-1 keeps otherGroup aligned with the combo, whose entry 0 is
                    // "none".
                    otherGroup[i][pos -1] = other;
                    
                    // Preselects the entry that matches the decoded target; without a target,
                    // index stays 0, which is "none".
                    if (other == rgroup2) {
                        index = pos;
                    }
                    pos++;
                }                                        

                otherCombo[i] = new JComboBox<>(otherList);
                otherCombo[i].setSelectedIndex(index);
                gbc.gridx = 3;
                gbl.setConstraints(contentPane.add(otherCombo[i]), gbc);
            }

            // ok-cancel
            gbc.gridy++;
            gbc.gridx = 0;
            // The OK/Cancel panel spans all four columns below the last row.
            gbc.gridwidth = labels.length;
            gbc.fill = GridBagConstraints.BOTH;
            gbc.weightx = 1;
            JPanel panel = new JPanel();
            gbl.setConstraints(contentPane.add(panel), gbc);

            JButton okay = new JButton("OK");
            panel.add(okay);
            okay.setMnemonic('O');
            okay.addActionListener(this);
            okay.setActionCommand("ok");
            
            JButton cancel = new JButton("Cancel");
            panel.add(cancel);
            cancel.setMnemonic('C');
            cancel.addActionListener(this);
            cancel.setActionCommand("cancel");
        }
        //////////////////////////////////////////////////////////
        
        
        // A Dialog osszemeretezese
        dialog.addWindowListener(this);
        dialog.pack();

        // dialog.setLocationRelativeTo(sketchPanel), called reflectively
        try {
            // setLocationRelativeTo is reached by reflection through the cached Class objects;
            // failures are ignored and the dialog keeps its default position.
            Method m = (jDialogClass == null ? jDialogClass = classForName("javax.swing.JDialog") : jDialogClass)
                .getMethod("setLocationRelativeTo", componentClass == null ? componentClass = classForName("java.awt.Component") : componentClass);
            m.invoke(dialog, new Object[]{sketchPanel});
        }
        catch(Exception ex) {
            // do nothing
        }
        
        // Single-shot timer events come to actionPerformed, which recognizes them by their source.
        Timer t = new Timer(20, this);
        t.setRepeats(false);
        t.start();
    }
    
    
    public void windowOpened(WindowEvent e) {}
    /**
     * Closing is handed to the sketch panel; cancel and a successful OK call this with a null
     * event, which is not used.
     */
    public synchronized void windowClosing(WindowEvent e) {
        sketchPanel.closeRlogicDialog(dialog);
    }
    public void windowClosed(WindowEvent e) {}
    public void windowIconified(WindowEvent e) {}
    public void windowDeiconified(WindowEvent e) {}
    public void windowActivated(WindowEvent e) {}
    public void windowDeactivated(WindowEvent e) {}


    public void actionPerformed(ActionEvent ev) {
        String cmd = ev.getActionCommand();
        
        // The source is tested before the command string, since no action command is set on the
        // Timer.
        if (ev.getSource() instanceof Timer) {
            // a 20 ms-es szuneteltetes utan jelenik meg a dialog
            sketchPanel.showWindow(dialog);
        }
        else if (cmd.equals("cancel")) {
            windowClosing(null);
        }
        else if (cmd.equals("ok")) {
            boolean error = false; 
            if (rgids != null) {
                boolean changed = false;
                for (int i = 0; i < rgids.length; i++) {
                    boolean restH = restHcb[i].isSelected();
                    int otherIndex = otherCombo[i].getSelectedIndex();
                    // Maps the combo choice to a group id: index 0 gives -1, meaning no condition,
                    // and index k gives otherGroup[i][k-1].
                    int other = (otherIndex > 0) ? otherGroup[i][otherIndex -1] : -1;
                    int index = rmol.findRgroupIndex(rgids[i]);
                    // Rows whose id the molecule no longer finds are skipped.
                    if (index >= 0) {
                        // Re-encodes the row in the layout decoded in init1; for R2 with target R3
                        // and rest H this gives 2 | 0x8000 | 0x30000 | 0x80000000 = 0x80038002.
                        int flags = rgids[i];
                        if (other >= 0) {
                            flags |= (1 << 15) | (other << 16);
                        }
                        if (restH) {
                            flags |= (1 << 31);
                        }
                        // Writes only when the packed value differs, so changed reports real edits
                        // only.
                        if (rmol.getRlogic(i) != flags) {
                            rmol.setRlogic(i, flags);
                            changed = true;
                        }
                        try {
                            // The range is normalized first so that the stored text is in
                            // canonical form; a bad range shows an error for that row and sets
                            // error, and the loop goes on with the next rows.
                            normalizeOccurenceRange(i);
                            changed = setOccurenceRange(i) || changed;
                        }
                        catch(IllegalArgumentException ex) {
                            showIllegalOccurenceRangeDialog(ex);
                            error = true;
                        }
                    }
                }
                // All changed rows go to the editor in a single edit call after the loop.
                if (changed) {
                    MolEditor medit = sketchPanel.getEditor();
                    medit.edit(4, rmol);
                }
            }
            // An invalid range keeps the dialog open for correction.
            if (!error) {
                windowClosing(null);
            }
        } 
    }
    

    public void focusGained(FocusEvent ev) {}
    public void focusLost(FocusEvent ev) {
        Object src = ev.getSource();
        // Only the field that lost focus is normalized, and the loop stops at the match.
        for (int i = 0; i < rangetxt.length; i++) {
            if (src == rangetxt[i]) {
                try {
                    normalizeOccurenceRange(i);
                }
                catch(IllegalArgumentException ex) {
                    showIllegalOccurenceRangeDialog(ex);
                }
                break;
            }
        }
    }


    private void normalizeOccurenceRange(int i)
        throws IllegalArgumentException {
        
        // Rewrites the field in canonical form, or lets the molecule's check throw
        // IllegalArgumentException. Blank text yields no tokens, so it is left unchanged and is
        // not checked.
        String range = rangetxt[i].getText().trim();
        
        // collapse whitespace, keeping one space only between alphanumeric tokens
        StringTokenizer st = new StringTokenizer(range, " \t\n\r");
        if (st.hasMoreTokens()) {
            StringBuffer sb = new StringBuffer(st.nextToken());
            while (st.hasMoreTokens()) {
                // A space is kept only when both neighbours are letters or digits: "1 - 3" becomes
                // "1-3" and "> 2" becomes ">2", while "a b" stays "a b".
                char c1 = sb.charAt(sb.length() -1);
                String s = st.nextToken();
                char c2 = s.charAt(0);
                if (Character.isLetterOrDigit(c1) && Character.isLetterOrDigit(c2)) {
                    sb.append(' ');
                }
                sb.append(s);
            }
            range = sb.toString();
            
            // elsore '=' jel a range-ben
            if (range.charAt(0) == '=') {
                // A leading '=' is dropped only when the rest parses as an integer: "=5" becomes
                // "5", while "=5.5" stays as typed.
                try {
                    Integer.parseInt(range.substring(1)); // desimalis szamok eseten nem
                    range = range.substring(1);
                }
                catch(NumberFormatException ex) {
                    // do nothing                   
                }
            }

            // nem atalakithato valoban a range?
            range = rmol.checkRlogicRange(i, range); // Exception eseten
            
            // The field shows the value returned by the molecule's check, which can differ from
            // what was typed.
            rangetxt[i].setText(range);
        }
    }
    
    
    private boolean setOccurenceRange(int i)
        throws IllegalArgumentException {
            
        // Stores the trimmed text and returns true only when it differs from the molecule's
        // current range.
        String range = rangetxt[i].getText().trim();
        
        if (!rmol.getRlogicRange(i).equals(range)) {
            rmol.setRlogicRange(i, range);
            return true;
        }
        
        return false;
    }

    
    private void showIllegalOccurenceRangeDialog(IllegalArgumentException ex) {
        // The exception message becomes the error text, shown over the R-logic dialog.
        JOptionPane.showMessageDialog(
            dialog, 
            ex.getMessage(), 
            "Illegal occurence range", 
            JOptionPane.ERROR_MESSAGE);
    }
    
    static Class jDialogClass;
    static Class dialogClass;
    static Class componentClass;

    /**
     * Converts a missing class into NoClassDefFoundError, which is unchecked.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
