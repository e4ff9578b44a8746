/*
 * Renders each cell with the default label renderer, then adds the item's icon and tool tip for
 * ConfigItem values. Any other value keeps the default text label.
 */
package beldetia.alchemist.configbuilder;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * Draws a {@link ConfigItem} with its name, icon and tool tip; other values as text.
 */
public class ConfigBuilderListCellRenderer extends DefaultListCellRenderer {
    private static final long serialVersionUID = 1L;

    public Component getListCellRendererComponent(JList list, Object value, int index,
            boolean isSelected, boolean cellHasFocus) {
        JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (value instanceof ConfigItem) {
            ConfigItem item = (ConfigItem) value;
            label.setIcon(item.getIcon());
            String tip = item.getToolTipText();
            // An empty tip becomes null, so the cell shows no blank tool tip popup.
            label.setToolTipText(tip != null && tip.length() > 0 ? tip : null);
        }
        return label;
    }
}
