/*
 * Stand-in for com.objectplanet.chart.BarChart (the bar chart component of a commercial AWT
 * charting library that no registry serves). Only the members the clustering window calls:
 * one series of bars with per-bar colours, a value range, value lines and bar labels.
 */
package com.objectplanet.chart;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;

public class BarChart extends Component {
    private final int sampleCount;
    private final Color[] sampleColors;
    private double[][] values = new double[1][];
    private double rangeMax = 1, rangeMin = 0;
    private boolean valueLinesOn, barLabelsOn, multiColorOn;
    private double barWidth = 0.8;
    private String[] barLabels;

    public BarChart(int sampleCount) {
        this.sampleCount = sampleCount;
        sampleColors = new Color[sampleCount];
        for (int i = 0; i < sampleCount; i++) {
            sampleColors[i] = Color.gray;
        }
        values[0] = new double[sampleCount];
    }

    public void setValueLinesOn(boolean b) {
        valueLinesOn = b;
        repaint();
    }

    /** Bar width as a fraction (0..1) of the room of one bar. */
    public void setBarWidth(double w) {
        barWidth = Math.max(0.05, Math.min(1, w));
        repaint();
    }

    public void setSampleColor(int i, Color c) {
        if (i >= 0 && i < sampleCount) {
            sampleColors[i] = c;
            repaint();
        }
    }

    public Color getSampleColor(int i) {
        return sampleColors[i];
    }

    /** Sets the upper end of the value range of an axis (0: the value axis). */
    public void setRange(int axis, double max) {
        rangeMax = max;
        repaint();
    }

    public void setSampleValues(int series, double[] v) {
        if (series == 0) {
            values[0] = v.clone();
            repaint();
        }
    }

    public void setBarLabelsOn(boolean b) {
        barLabelsOn = b;
        repaint();
    }

    /** With multi colour on, each bar takes its own sample colour; otherwise all take colour 0. */
    public void setMultiColorOn(boolean b) {
        multiColorOn = b;
        repaint();
    }

    public void setBarLabels(String[] labels) {
        barLabels = labels.clone();
        repaint();
    }

    public Dimension getPreferredSize() {
        return new Dimension(120, 60);
    }

    public void paint(Graphics g) {
        int w = getWidth(), h = getHeight();
        if (getBackground() != null) {
            g.setColor(getBackground());
            g.fillRect(0, 0, w, h);
        }
        FontMetrics fm = g.getFontMetrics();
        int labelH = barLabelsOn ? fm.getHeight() : 0;
        int top = 2, bottom = h - 2 - labelH, plotH = Math.max(1, bottom - top);
        double span = rangeMax - rangeMin <= 0 ? 1 : rangeMax - rangeMin;
        if (valueLinesOn) {
            g.setColor(Color.lightGray);
            for (int k = 1; k < 4; k++) {
                int y = bottom - plotH * k / 4;
                g.drawLine(0, y, w, y);
            }
        }
        double slot = (double) w / sampleCount;
        for (int i = 0; i < sampleCount && i < values[0].length; i++) {
            int bh = (int) Math.round((values[0][i] - rangeMin) / span * plotH);
            int bw = Math.max(1, (int) (slot * barWidth));
            int x = (int) (i * slot + (slot - bw) / 2);
            g.setColor(multiColorOn ? sampleColors[i] : sampleColors[0]);
            g.fillRect(x, bottom - bh, bw, bh);
            if (barLabelsOn && barLabels != null && i < barLabels.length && barLabels[i] != null) {
                g.setColor(Color.black);
                String s = barLabels[i];
                int sx = Math.max(0, Math.min(w - fm.stringWidth(s), (int) (i * slot)));
                g.drawString(s, sx, h - 2 - fm.getDescent());
            }
        }
        g.setColor(Color.darkGray);
        g.drawLine(0, bottom, w, bottom);
    }
}
