/*
 * Collects the atoms and bonds of the given part into a Panel inside a modal dialog and, on OK,
 * moves them into style sets of the document. The outer class holds the state set through callback
 * and handles OK and Cancel; its static okCancel is also used by FormatDialog and
 * TemplatePropertiesDialog, and createDialog by FormatDialog. Panel gathers the choices: colours
 * from colour-chooser buttons, thickness from a text field that hasBadValue parses, and
 * performChanges writes set indices onto the atoms and bonds while holding the molecule lock. Sets
 * are looked up by their style and added only when no matching one exists, so equal styles share
 * one set index.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * The "Molecule Format" dialog, loaded by name: "setSketchPanel" and "setMolecule" (a MolAtom, a
 * MolBond, the selection molecule, or null for the whole molecule) come before "show". It sets
 * the colour of the atoms and the colour and line thickness of the bonds by putting them into an
 * atom set and a bond set of the document with that style; "Default" puts them back into the
 * default set.
 */
public class FormatMoleculeDialog implements CallbackIface, ActionListener
{
    private SketchPanel sketchPanel;
    private Object molecule;
    private JDialog dialog;
    private Panel panel;

    public Object callback(String method, Object arg)
    {
        if (method.equals("setSketchPanel")) {
            sketchPanel = (SketchPanel) arg;
        } else if (method.equals("setMolecule")) {
            molecule = arg;
        } else if (method.equals("show")) {
            show();
        }
        return null;
    }

    private void show()
    {
        dialog = createDialog(sketchPanel, "Molecule Format");
        // The Panel constructor calls sketchPanel.getEditor() and collects the atoms and bonds at
        // this moment, so the sketch panel has to be set before show.
        panel = new Panel(sketchPanel, molecule);
        dialog.getContentPane().add(panel, BorderLayout.CENTER);
        dialog.getContentPane().add(okCancel(this), BorderLayout.SOUTH);
        dialog.pack();
        dialog.setLocationRelativeTo(sketchPanel);
        dialog.setVisible(true);
    }

    public void actionPerformed(ActionEvent ev)
    {
        String cmd = ev.getActionCommand();
        if ("ok".equals(cmd)) {
            // hasBadValue must run before performChanges because it is what parses the thickness
            // field into thicknessValue; on a bad value the dialog stays open and nothing changes.
            if (panel.hasBadValue()) {
                return;
            }
            dialog.setVisible(false);
            // A history step is recorded only when performChanges reports a change, but the
            // molecule component is repainted either way.
            if (panel.performChanges()) {
                sketchPanel.getEditor().historize();
            }
            sketchPanel.repaintMolComponent(0);
            dialog.dispose();
        } else if ("cancel".equals(cmd)) {
            dialog.setVisible(false);
            dialog.dispose();
        }
    }

    /** A modal dialog over the window of the panel. */
    static JDialog createDialog(Component c, String title)
    {
        // A null component gives no owner window, so the dialog falls back to an ownerless one.
        Window w = (c != null) ? SwingUtilities.getWindowAncestor(c) : null;
        JDialog d;
        // JDialog has separate constructors for a Dialog owner and a Frame owner; choosing by type
        // makes the new modal dialog owned by whichever kind of window holds the component.
        if (w instanceof Dialog) {
            d = new JDialog((Dialog) w, title, true);
        } else if (w instanceof Frame) {
            d = new JDialog((Frame) w, title, true);
        } else {
            d = new JDialog((Frame) null, title, true);
        }
        d.getContentPane().setLayout(new BorderLayout());
        return d;
    }

    /** An OK and a Cancel button sending "ok" and "cancel" to the listener. */
    static JPanel okCancel(ActionListener l)
    {
        JPanel p = new JPanel();
        // The button texts come from the shared resources, while the action commands stay "ok" and
        // "cancel" in every language, and those are what the listeners compare against.
        JButton ok = new JButton(MolPanel.GRESOURCES.getString("ok"));
        ok.setActionCommand("ok");
        ok.addActionListener(l);
        JButton cancel = new JButton(MolPanel.GRESOURCES.getString("cancel"));
        cancel.setActionCommand("cancel");
        cancel.addActionListener(l);
        p.add(ok);
        p.add(cancel);
        return p;
    }

    /**
     * The fields of the molecule format: atom colour, bond colour, bond thickness, default.
     */
    public static class Panel extends JPanel implements ActionListener
    {
        private static final long serialVersionUID = -6338225066931014823L;

        private SketchPanel sketchPanel;
        /**
         * Atoms and bonds whose set index performChanges rewrites; a single bond also adds its two
         * end atoms here, so the atom colour covers them.
         */
        private List<MolAtom> atoms = new ArrayList<MolAtom>();
        private List<MolBond> bonds = new ArrayList<MolBond>();
        private Color atomColor;
        private Color bondColor;
        private JTextField thickness = new JTextField(6);
        private JCheckBox defaults = new JCheckBox("Default format");
        /**
         * -1 means no thickness typed; hasBadValue stores any positive parsed value here, and
         * performChanges applies it only when above zero.
         */
        private double thicknessValue = -1;

        public Panel(SketchPanel sp, Object mol)
        {
            sketchPanel = sp;
            MolEditor med = sp.getEditor();
            if (mol instanceof MolAtom) {
                atoms.add((MolAtom) mol);
            } else if (mol instanceof MolBond) {
                MolBond b = (MolBond) mol;
                bonds.add(b);
                atoms.add(b.getAtom1());
                atoms.add(b.getAtom2());
            } else {
                // A MoleculeGraph argument (the selection) is used as it is; anything else,
                // including null, means the whole molecule through the editor's graph union.
                MoleculeGraph g = (mol instanceof MoleculeGraph) ? (MoleculeGraph) mol
                    : med.getMol().getGraphUnion();
                for (int i = 0; i < g.getAtomCount(); i++) {
                    atoms.add(g.getAtom(i));
                }
                for (int i = 0; i < g.getBondCount(); i++) {
                    bonds.add(g.getBond(i));
                }
            }
            setLayout(new GridBagLayout());
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.insets = new Insets(2, 4, 2, 4);
            gbc.anchor = GridBagConstraints.WEST;
            gbc.gridy = 0;
            addButton("Atom color...", "atomColor", gbc);
            // Without bonds, as for a single atom, only the atom colour and default rows appear,
            // and the hidden thickness field stays empty.
            if (!bonds.isEmpty()) {
                gbc.gridy++;
                addButton("Bond color...", "bondColor", gbc);
                gbc.gridy++;
                gbc.gridx = 0;
                add(new JLabel("Bond thickness"), gbc);
                gbc.gridx = 1;
                add(thickness, gbc);
            }
            // gridy continues from the row the bond rows reached, so the checkbox lands on row 1
            // without bonds and row 3 with them.
            gbc.gridy++;
            gbc.gridx = 0;
            add(defaults, gbc);
        }

        private void addButton(String label, String cmd, GridBagConstraints gbc)
        {
            JButton b = new JButton(label);
            b.setActionCommand(cmd);
            b.addActionListener(this);
            // Buttons always go into column 0; the caller sets gridy before calling.
            gbc.gridx = 0;
            add(b, gbc);
        }

        public void actionPerformed(ActionEvent ev)
        {
            String cmd = ev.getActionCommand();
            // The chooser starts at black rather than the current choice; Cancel returns null,
            // which keeps the earlier choice. Any command other than "atomColor" is taken as the
            // bond colour.
            Color c = JColorChooser.showDialog(this, "Color", Color.black);
            if (c != null) {
                if ("atomColor".equals(cmd)) {
                    atomColor = c;
                } else {
                    bondColor = c;
                }
            }
        }

        /** Reads the thickness field; a bad value is reported. */
        public boolean hasBadValue()
        {
            String s = thickness.getText().trim();
            // Reset on each call so that an emptied field means no thickness change rather than
            // the last parsed value.
            thicknessValue = -1;
            if (s.length() == 0) {
                return false;
            }
            try {
                thicknessValue = Double.parseDouble(s);
                // Zero and negative numbers go through the same catch as unparsable text, so they
                // get the same message.
                if (thicknessValue <= 0) {
                    throw new NumberFormatException();
                }
            } catch (NumberFormatException ex) {
                JOptionPane.showMessageDialog(this, "\"" + s + "\" is not a positive number",
                                              "Format", JOptionPane.ERROR_MESSAGE);
                return true;
            }
            return false;
        }

        /**
         * Applies the format. @return true if anything changed
         */
        public boolean performChanges()
        {
            MolEditor med = sketchPanel.getEditor();
            MDocument doc = med.getDocument();
            boolean changed = false;
            // All atoms and bonds are reassigned while holding the molecule's lock, so code
            // synchronizing on the same lock sees either none or all of the new sets.
            synchronized (med.getMol().getLock()) {
                // Default wins over any chosen colour or thickness: set 0 is restored and the
                // method returns at once, reporting a change only for items that were not already
                // in set 0.
                if (defaults.isSelected()) {
                    for (MolAtom a : atoms) {
                        changed |= a.getSetSeq() != 0;
                        a.setSetSeq(0);
                    }
                    for (MolBond b : bonds) {
                        changed |= b.getSetSeq() != 0;
                        b.setSetSeq(0);
                    }
                    return changed;
                }
                // All collected atoms, including the end atoms of a chosen bond, go into one set
                // with the chosen colour.
                if (atomColor != null) {
                    int set = atomSet(doc, atomColor.getRGB());
                    for (MolAtom a : atoms) {
                        a.setSetSeq(set);
                    }
                    changed = true;
                }
                // Each bond gets its own lookup because the values it keeps come from its current
                // set: a bond whose set has colour mode 1, RGB r and thickness 0.2, with only 0.3
                // typed, gets mode 1, RGB r and thickness 0.3 from bondSet.
                if (bondColor != null || thicknessValue > 0) {
                    for (MolBond b : bonds) {
                        int old = b.getSetSeq();
                        int rgb = (bondColor != null) ? bondColor.getRGB()
                            : (doc.getBondSetColorMode(old) == 1 ? doc.getBondSetRGB(old) : 0);
                        // Mode 1 is used when a colour was chosen or the old set had mode 1; in
                        // every other case the bond gets mode 2 with RGB 0.
                        int mode = (bondColor != null || doc.getBondSetColorMode(old) == 1) ? 1 : 2;
                        double t = (thicknessValue > 0) ? thicknessValue
                            : doc.getBondSetThickness(old);
                        b.setSetSeq(bondSet(doc, mode, rgb, t));
                    }
                    changed = true;
                }
            }
            return changed;
        }

        /** An atom set of colour mode 1 with the colour, made if missing. */
        private static int atomSet(MDocument doc, int rgb)
        {
            int n = doc.getAtomSetSize();
            // Index 0 is skipped because it is the set that "Default format" restores; a set with
            // a font is not reused, since that would also give the atoms its font.
            for (int i = 1; i < n; i++) {
                if (doc.getAtomSetColorMode(i) == 1 && doc.getAtomSetRGB(i) == rgb
                    && doc.getAtomSetFont(i) == null) {
                    return i;
                }
            }
            // With no matching set the new one takes index n, or 1 when n is 0 or 1, so index 0 is
            // never overwritten; for example with n = 3 the new set is 3.
            int i = Math.max(n, 1);
            doc.setAtomSetColorMode(i, 1);
            doc.setAtomSetRGB(i, rgb);
            return i;
        }

        /** A bond set with the colour mode, colour and thickness, made if missing. */
        private static int bondSet(MDocument doc, int mode, int rgb, double t)
        {
            int n = doc.getBondSetSize();
            for (int i = 1; i < n; i++) {
                // Thickness is compared with ==, so only an exactly equal double matches; a typed
                // 0.3 matches a set that was stored from a typed 0.3.
                if (doc.getBondSetColorMode(i) == mode && doc.getBondSetRGB(i) == rgb
                    && doc.getBondSetThickness(i) == t) {
                    return i;
                }
            }
            // As for atoms, index 0 is never used; when no thickness was typed, the thickness
            // stored here is the one taken from the bond's old set.
            int i = Math.max(n, 1);
            doc.setBondSetColorMode(i, mode);
            doc.setBondSetRGB(i, rgb);
            doc.setBondSetThickness(i, t);
            return i;
        }
    }
}
