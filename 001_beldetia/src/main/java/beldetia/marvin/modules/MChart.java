/*
 * Keeps chart settings changed by string commands and draws them in a Swing panel that repaints
 * after each command. Fields written by modfunc are read directly by the panel's paint method.
 * Each row of values becomes a coloured polyline, scaled into a framed plot box by a range from
 * setRange or from the values.
 */
package beldetia.marvin.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.text.DecimalFormat;

import javax.swing.JPanel;

/**
 * A small line chart module: one line per row of sample values over the sample labels.
 * Commands ({name, argument} arrays to {@link #modfunc}): setTitle (String), setSampleLabels
 * (String[]), setSampleValues (double[][]), setRange (double[] {min, max}; infinite bounds are
 * taken from the values), setLegendLabels (String[]), setLegendImages (Molecule[], named by
 * their formulas), setSampleHighlightOn (Boolean, marks the samples), setRangeDecimalCount
 * (Integer), getComponent (returns the chart panel).
 */
public class MChart extends MarvinModule {

    /**
     * Rows take colours by index, wrapping: row 8 is blue again.
     */
    private static final Color[] COLORS = {Color.blue, Color.red, new Color(0, 128, 0),
        Color.magenta, Color.orange, Color.cyan.darker(), Color.gray, Color.black};

    private String title = "";
    private String[] labels = new String[0];
    private double[][] values = new double[0][];
    /**
     * Both bounds infinite by default, so painting takes both from the values.
     */
    private double[] range = {Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY};
    private String[] legend = null;
    private boolean highlight = true;
    private int decimals = 2;
    private final JPanel panel = new ChartPanel();

    @Override
    public Object modfunc(Object arg) {
        // The argument must be an Object array with the command name first; any other shape fails
        // with a ClassCastException.
        Object[] a = (Object[]) arg;
        String cmd = (String) a[0];
        if (cmd.equals("getComponent")) {
            return panel;
        } else if (cmd.equals("setTitle")) {
            title = (String) a[1];
        } else if (cmd.equals("setSampleLabels")) {
            labels = (String[]) a[1];
        } else if (cmd.equals("setSampleValues")) {
            values = (double[][]) a[1];
        } else if (cmd.equals("setRange")) {
            // The caller's array itself is kept, so later changes to it show at the next repaint.
            range = (double[]) a[1];
        } else if (cmd.equals("setLegendLabels")) {
            legend = (String[]) a[1];
        } else if (cmd.equals("setLegendImages")) {
            Molecule[] mols = (Molecule[]) a[1];
            legend = new String[mols.length];
            for (int i = 0; i < mols.length; i++) {
                // A null molecule gives an empty legend entry, which keeps legend positions
                // aligned with rows.
                legend[i] = (mols[i] == null) ? "" : mols[i].getFormula();
            }
        } else if (cmd.equals("setSampleHighlightOn")) {
            highlight = ((Boolean) a[1]).booleanValue();
        } else if (cmd.equals("setRangeDecimalCount")) {
            decimals = ((Integer) a[1]).intValue();
        } else {
            // Thrown before the repaint, with no setting changed.
            throw new IllegalArgumentException("Unknown chart command: " + cmd);
        }
        panel.repaint();
        return null;
    }

    private class ChartPanel extends JPanel {

        ChartPanel() {
            setBackground(Color.white);
            setPreferredSize(new Dimension(400, 250));
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            double min = range[0], max = range[1];
            for (double[] row : values) {
                for (double v : row) {
                    if (!Double.isNaN(v)) {
                        // Only an infinite configured bound is replaced by the data extreme; NaN
                        // samples are skipped.
                        min = Double.isInfinite(range[0]) ? Math.min(min, v) : min;
                        max = Double.isInfinite(range[1]) ? Math.max(max, v) : max;
                    }
                }
            }
            // Also catches equal or NaN bounds. With no values, min stays +infinity and max
            // -infinity, giving 0 to 2; all values 5 gives 4 to 6.
            if (!(max > min)) {
                min = Double.isInfinite(min) ? 0 : min - 1;
                max = min + 2;
            }
            FontMetrics fm = g.getFontMetrics();
            // The right margin grows by the widest legend entry.
            int left = 50, top = 25, right = 20 + legendWidth(fm), bottom = 35;
            int w = getWidth() - left - right, h = getHeight() - top - bottom;
            g.setColor(Color.black);
            g.drawString(title, left, 15);
            g.drawRect(left, top, w, h);
            // Builds the number pattern: decimals 2 appends ".0" then "0", giving "0.00"; decimals
            // 0 leaves "0".
            StringBuffer zeros = new StringBuffer("0");
            for (int i = 0; i < decimals; i++) {
                zeros.append(i == 0 ? ".0" : "0");
            }
            DecimalFormat f = new DecimalFormat(zeros.toString());
            g.drawString(f.format(max), 5, top + fm.getAscent());
            g.drawString(f.format(min), 5, top + h);
            int n = labels.length;
            // Labels are thinned to about ten: 25 labels step by 2, fewer than 20 show all.
            for (int i = 0; i < n; i += Math.max(1, n / 10)) {
                g.drawString(labels[i], left + x(i, n, w) - fm.stringWidth(labels[i]) / 2,
                        top + h + fm.getHeight());
            }
            for (int k = 0; k < values.length; k++) {
                g.setColor(COLORS[k % COLORS.length]);
                int px = -1, py = -1;
                // A row is cut to the number of labels, so extra values are not drawn.
                for (int i = 0; i < values[k].length && i < n; i++) {
                    int cx = left + x(i, n, w);
                    // Larger values sit higher: min 0, max 10, h 100, value 2.5 lands 75 pixels
                    // below top.
                    int cy = top + (int) Math.round((max - values[k][i]) / (max - min) * h);
                    // px stays -1 only before the first point, since cx is at least left, so no
                    // line leads into it.
                    if (px >= 0) {
                        g.drawLine(px, py, cx, cy);
                    }
                    if (highlight) {
                        g.fillRect(cx - 2, cy - 2, 4, 4);
                    }
                    px = cx;
                    py = cy;
                }
                if (legend != null && k < legend.length) {
                    // Legend entries stack one font height apart, right of the plot, in their
                    // row's colour.
                    g.drawString(legend[k], left + w + 10, top + (k + 1) * fm.getHeight());
                }
            }
        }

        private int x(int i, int n, int w) {
            // Samples spread from 0 to w; n 5, w 400 puts sample 1 at 100, and a single sample is
            // centred.
            return (n <= 1) ? w / 2 : (int) Math.round((double) i * w / (n - 1));
        }

        private int legendWidth(FontMetrics fm) {
            int m = 0;
            for (int i = 0; legend != null && i < legend.length; i++) {
                // Ten pixels of gap per entry; no legend gives width 0.
                m = Math.max(m, fm.stringWidth(legend[i]) + 10);
            }
            return m;
        }
    }
}
