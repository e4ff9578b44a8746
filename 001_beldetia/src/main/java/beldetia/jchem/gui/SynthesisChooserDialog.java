/*
 * Shows the synthesis names read through SynthesisHandler in a single-selection list and records
 * which one the user picks. A double click on a selected row or the Open button stores the
 * selected name and disposes the dialog. Cancel or closing the window leaves the name null.
 * Callers read the result with getSynthesisName once the dialog has closed.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.SynthesisHandler;
import beldetia.util.ConnectionHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Dialog listing the stored syntheses for choosing one of them.
 */
public class SynthesisChooserDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    private final JList list = new JList();
    /**
     * Set only by choose; every other way of closing leaves it null.
     */
    private String synthesisName = null;

    /**
     * Creates the dialog and reads the synthesis names; a read error leaves the list empty.
     */
    public SynthesisChooserDialog(ConnectionHandler conh) {
        setTitle("Open Synthesis");
        try {
            // If the read fails, the list keeps its initial empty data, so the dialog still opens.
            list.setListData(new SynthesisHandler(conh).getSynthesisNames());
        } catch (SQLException e) {
            MessageDialog.showSQLMessage(null, e);
        }
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // Both conditions are needed: a double click with no selected row does nothing.
                if (e.getClickCount() == 2 && list.getSelectedValue() != null) {
                    choose();
                }
            }
        });
        JButton ok = new JButton("Open");
        JButton cancel = new JButton("Cancel");
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // With no row selected, choose stores null and still closes the dialog.
                choose();
            }
        });
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Clears any earlier choice so that Cancel always yields null.
                synthesisName = null;
                dispose();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        JScrollPane sp = new JScrollPane(list);
        sp.setPreferredSize(new Dimension(300, 200));
        getContentPane().add(sp, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
    }

    private void choose() {
        // This is null when no row is selected.
        synthesisName = (String)list.getSelectedValue();
        dispose();
    }

    /** Returns the chosen synthesis, or null if none was chosen. */
    public String getSynthesisName() {
        return synthesisName;
    }
}
