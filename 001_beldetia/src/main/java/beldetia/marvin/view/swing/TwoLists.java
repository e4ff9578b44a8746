/*
 * Shows a two-column chooser: an Available list built once from the first array and a Selected
 * list that the Add, Remove, Add All and Remove All buttons rewrite. The constructor copies both
 * input arrays, lays out the lists around a button column and routes each button's action command
 * back to actionPerformed. Each press that changes Selected builds a new array, shows it in list2,
 * stores it in listData2 and fires a "listData2" property change. allSelected records whether Add
 * All was the last of those changes. setListData2 replaces Selected directly, without the event
 * and without touching allSelected.
 */
package beldetia.marvin.view.swing;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class TwoLists extends JPanel implements ActionListener {

    // String array for the representation of Available list
    private String[] listData1;
    // String array for the representation of Selected list
    private String[] listData2;

    private JList list1;
    private JList list2;
    private JButton addButton;
    private JButton addAllButton;
    private JButton removeButton;
    private JButton removeAllButton;

    /**
     * Set by the constructor and by Add All, cleared by Remove and Remove All, and left alone by
     * Add.
     */
    private boolean allSelected = false;

    /**
    * Constructor populates the two lists with the elements of l1 and l2 respectively
    */
    public TwoLists(String[] l1, String[] l2, boolean all) {
        allSelected = all;
        // copy elements of l1 to the list Available
        if (l1 == null) {
            // A null list is treated as empty, so both backing arrays are always non-null.
            l1 = new String[0];
        }
        listData1 = new String[l1.length];
        // Copying means later edits to the caller's array do not show up in the lists; l1 then
        // points at the copy, so list1 shows exactly listData1.
        System.arraycopy(l1, 0, listData1, 0, l1.length);
        l1 = listData1;

        // copy elements of l2 to the list Selected
        if (l2 == null) {
            l2 = new String[0];
        }
        listData2 = new String[l2.length];
        System.arraycopy(l2, 0, listData2, 0, l2.length);
        l2 = listData2;

        GridBagLayout gbl = new GridBagLayout();
        setLayout(gbl);

		JScrollPane pane1;
        add(pane1 = new JScrollPane(list1 = new JList(l1),
                              JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                              JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED));
        pane1.setBorder(BorderFactory.createCompoundBorder(
                            BorderFactory.createTitledBorder("Available"),
                            BorderFactory.createEmptyBorder(0,5,5,5)));
        list1.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        list1.setFixedCellWidth(100);

        GridBagConstraints gbc = new GridBagConstraints();
        // Three columns in one row: Available at x 0, buttons at x 1, Selected at x 2. The
        // constraints object can be reused because GridBagLayout.setConstraints stores a clone.
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbl.setConstraints(pane1, gbc);

		JPanel panel;
        add(panel = addSelectRemovePanel());
        gbc.gridx++;
        // Weight 0 keeps the button column at its preferred width, so extra width is split between
        // the two lists, which both have weight 1.
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.VERTICAL;
        gbl.setConstraints(panel, gbc);

		JScrollPane pane2;
        add(pane2 = new JScrollPane(list2 = new JList(l2),
                              JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                              JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED));
        pane2.setBorder(BorderFactory.createCompoundBorder(
                            BorderFactory.createTitledBorder("Selected"),
                            BorderFactory.createEmptyBorder(0,5,5,5)));
        list2.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        list2.setFixedCellWidth(100);

        gbc.gridx++;
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbl.setConstraints(pane2, gbc);
    }

    public boolean getAllSelected() {
        // true if all elements have been added to the Selected list
        return allSelected;
    }

    public void actionPerformed(ActionEvent ev) {
        String cmd = ev.getActionCommand();
        // Commands other than the four button commands are ignored.
        if (cmd.equals("add") || cmd.equals("addAll") ||
            cmd.equals("remove") || cmd.equals("removeAll")) {
            Vector v = new Vector();
            if (cmd.equals("add")) {
                int[] selected = list1.getSelectedIndices();
                // With nothing selected, Add returns before rebuilding, so no property change is
                // fired.
                if (selected.length == 0) {
                    return;
                }
                // put the old elements of list2
                for (int i = 0; i < listData2.length; i++) {
                    // Old entries are copied as they are, without checking them for duplicates
                    // among themselves.
                    v.addElement(listData2[i]);
                }
                // put the selected elements of list1
                for (int i = 0; i < selected.length; i++) {
                    // Indices from list1 map straight into listData1 because that array backs
                    // list1 and is never replaced; only these new keys are checked against v.
                    // Example: Selected [B] and Available [A,B,C] with A and B selected gives
                    // [B,A].
                    String key = listData1[selected[i]];
                    if (! v.contains(key)) {
                        v.addElement(key);
                    }
                }
                list1.clearSelection();
            } else if (cmd.equals("addAll")) {
                // set the status of the whole predicate to TRUE
                allSelected = true;
                // put the old elements of list2
                for (int i = 0; i < listData2.length; i++) {
                    v.addElement(listData2[i]);
                }
                // put all elements of list1
                for (int i = 0; i < listData1.length; i++) {
                    String key = listData1[i];
                    if (! v.contains(key)) {
                        v.addElement(key);
                    }
                }
            } else if (cmd.equals("remove")) {
                // set the status of the whole predicate to FALSE
                allSelected = false;
                // put the not-selected elements of list2
                for (int i = 0; i < listData2.length; i++) {
                    // Keeps the unselected rows in order; with Selected [X,Y,Z] and only Y
                    // selected, v becomes [X,Z].
                    if (! list2.isSelectedIndex(i)) {
                        v.addElement(listData2[i]);
                    }
                }
                // Same size means no row was selected, so nothing changes and no event is fired,
                // though allSelected has already been cleared.
                if (v.size() == listData2.length) {
                    return;
                }
                list2.clearSelection();
            } else {
                // set the status of the whole predicate to FALSE
                allSelected = false;
            }
            // put the elements of l2 to the list Selected
            String[] l2 = new String[v.size()];
            // For Remove All, v is still empty here, so Selected becomes an empty array.
            v.copyInto(l2);
            list2.setListData(l2);
            // listData2 is replaced by a new array rather than edited, so old still holds the
            // previous contents for the event.
            String[] old = listData2;
            listData2 = l2;
            // The old and new arrays are different objects, so the event fires even when Add All
            // added nothing new.
            firePropertyChange("listData2", old, l2);
        }
    }

    private JPanel addSelectRemovePanel() {
        JPanel panel = new JPanel();
        GridBagLayout gbl = new GridBagLayout();
        panel.setLayout(gbl);

        panel.add(addButton = new JButton("Add"));
        addButton.setActionCommand("add");
        addButton.addActionListener(this);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weighty = 0;
        gbl.setConstraints(addButton, gbc);

        panel.add(removeButton = new JButton("Remove"));
        removeButton.setActionCommand("remove");
        removeButton.addActionListener(this);

        gbc.gridy++;
        gbl.setConstraints(removeButton, gbc);

        panel.add(addAllButton = new JButton("Add All"));
        addAllButton.setActionCommand("addAll");
        addAllButton.addActionListener(this);

        // The 10-pixel top inset separates Add All from the buttons above it; it is reset before
        // Remove All so only Add All gets the gap.
        gbc.insets.top = 10;
        gbc.gridy++;
        gbl.setConstraints(addAllButton, gbc);

        panel.add(removeAllButton = new JButton("Remove All"));
        removeAllButton.setActionCommand("removeAll");
        removeAllButton.addActionListener(this);

        gbc.insets.top = 0;
        gbc.gridy++;
        gbl.setConstraints(removeAllButton, gbc);

        return panel;
    }

    /**
     * JComponent.setEnabled does not cascade to children, so each list and button is switched
     * here.
     */
    public void setEnabled(boolean v) {
        super.setEnabled(v);
        list1.setEnabled(v);
        list2.setEnabled(v);
        addButton.setEnabled(v);
        addAllButton.setEnabled(v);
        removeButton.setEnabled(v);
        removeAllButton.setEnabled(v);
    }

    public String[] getListData2() {
        return listData2;
    }

    /**
     * Replaces Selected with the given array as is, without firing listData2 and without changing
     * allSelected.
     */
    public void setListData2(String[] data) {
        listData2 = data;
        list2.setListData(data);
    }
}
