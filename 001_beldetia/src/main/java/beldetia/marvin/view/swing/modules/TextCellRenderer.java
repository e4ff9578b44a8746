/*
 * Renders a table cell's value as HTML in a read-only editor pane, with one output line for each
 * newline-separated piece of the value's text. A "key=value" line shows the key in bold. The same
 * pane is returned for every cell and rewritten each time. With line wrap on, which the
 * constructor sets by default, lines are joined by <br>; with it off, each line becomes a NOWRAP
 * table row.
 */
package beldetia.marvin.view.swing.modules;

import java.awt.Component;
import java.util.StringTokenizer;

import javax.swing.JEditorPane;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class TextCellRenderer extends JEditorPane
    implements TableCellRenderer {
    /**
     * Read on each render, so a change takes effect on the next repaint.
     */
    private boolean lineWrap;

    public TextCellRenderer() {
        setEditable(false);
	setContentType("text/html");
        setLineWrap(true);
    }

    public void setLineWrap(boolean w) {
        lineWrap = w;
    }

    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected,
                                                   boolean hasFocus,
                                                   int row, int column) {
	// The colours switch on hasFocus only; isSelected plays no part.
	if (hasFocus) {
	    super.setForeground(table.getSelectionForeground());
	    super.setBackground(table.getSelectionBackground());
	} else {
	    super.setForeground(table.getForeground());
	    super.setBackground(table.getBackground());
	}

        // A null value becomes an empty string, which yields no lines, so the text is empty, or an
        // empty table when wrapping is off.
        String s = (value != null) ? value.toString() : "";
        // StringTokenizer skips empty pieces, so blank lines vanish: "a\n\nb" produces two lines.
        StringTokenizer st = new StringTokenizer(s, "\n");
        StringBuffer sb = new StringBuffer();
        int i, k;


        if (!lineWrap) {
            sb.append("<table CELLSPACING=0 CELLPADDING=0><tr>\n<td NOWRAP>");
        }
        i = 0;
        
        while (st.hasMoreTokens()) {
            // The separator goes before every line except the first, so no trailing break is
            // added.
            if (i != 0) {
                if (lineWrap) {
                    sb.append("<br>\n");
                } else {
                    sb.append("</td></tr>\n<tr><td NOWRAP>");
                }
            }
            s = st.nextToken();
            // Splits at the first '=' only and trims both sides. For example, "name = water"
            // becomes "<b>name</b> = water", and a line without '=' is copied unchanged.
            if ((k = s.indexOf('=')) >= 0) {
                sb.append("<b>");
                sb.append(s.substring(0, k).trim());
                sb.append("</b> = ");
                sb.append(s.substring(k + 1).trim());
            } else {
                sb.append(s);
            }
            i++;
        }
        if (!lineWrap) {
            sb.append("</td></tr></table>");
        }
        this.setText(sb.toString());



        return this;
    }
}
