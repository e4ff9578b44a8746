/*
 * Shows JCheckBox elements as their own cell components, recoloured for the selected row, and
 * toggles a box when its row is pressed. The checked state lives in the box objects held by the
 * model, not in the list selection, so callers read each box's isSelected.
 */
package beldetia.alchemist.utils;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;

/**
 * A list of check boxes: the elements are <code>JCheckBox</code>-es, drawn as they are, and a
 * click on a row toggles its box.
 */
public class CheckBoxList extends JList {
    private static final long serialVersionUID = 1L;

    public CheckBoxList() {
        setCellRenderer(new ListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                // Every model element must be a JCheckBox; any other value throws
                // ClassCastException here.
                JCheckBox box = (JCheckBox) value;
                box.setBackground(isSelected ? getSelectionBackground() : getBackground());
                box.setForeground(isSelected ? getSelectionForeground() : getForeground());
                box.setEnabled(isEnabled());
                box.setFont(getFont());
                return box;
            }
        });
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                int index = locationToIndex(e.getPoint());
                // locationToIndex gives the nearest row even for a press below the last one, so
                // the bounds check stops clicks in empty space from toggling that row.
                if (index != -1 && getCellBounds(index, index).contains(e.getPoint())) {
                    JCheckBox box = (JCheckBox) getModel().getElementAt(index);
                    box.setSelected(!box.isSelected());
                    repaint();
                }
            }
        });
    }
}
