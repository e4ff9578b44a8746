/*
 * Draws a two-thumb range slider and turns mouse drags into range changes. On a press the Dragger
 * picks the min thumb, the max thumb or the band. Each drag maps the position to a value and hands
 * a new range to setValues, which clamps, stores, notifies and repaints. Vertical mode flips the
 * axis so values grow upwards.
 */
package beldetia.clustering.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * A slider with two thumbs selecting a range (minValue..maxValue) of min..max. Orientation 0 is
 * horizontal, 1 vertical (values grow upwards). Dragging a thumb moves that end, dragging the
 * band between them moves the whole range; listeners hear of every change.
 */
public class JDTSlider extends JComponent {
    /**
     * THUMB is the thumb size in pixels along the slider and also its margin at each end; WIDTH is
     * the preferred size across.
     */
    private static final int THUMB = 8, WIDTH = 14;

    private final int orientation;
    private int minimum, maximum, minValue, maxValue;
    private final EventListenerList listeners = new EventListenerList();

    public JDTSlider(int orientation, int min, int max, int minVal, int maxVal) {
        this.orientation = orientation;
        minimum = min;
        maximum = max;
        minValue = minVal;
        maxValue = maxVal;
        MouseAdapter m = new Dragger();
        addMouseListener(m);
        addMouseMotionListener(m);
    }

    public int getMinValue() {
        return minValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public int getMinimum() {
        return minimum;
    }

    public int getMaximum() {
        return maximum;
    }

    public void setMaximum(int max) {
        // Keeps the range at least one wide, then clamps the selected values to it again.
        maximum = Math.max(max, minimum + 1);
        setValues(minValue, maxValue);
    }

    /** Sets the selected range, kept within min..max. */
    public void setValues(int minVal, int maxVal) {
        minVal = Math.max(minimum, Math.min(minVal, maximum));
        // The upper end is clamped no lower than the clamped lower end; for example, with 0..100,
        // setValues(120, 50) gives 100..100.
        maxVal = Math.max(minVal, Math.min(maxVal, maximum));
        if (minVal != minValue || maxVal != maxValue) {
            minValue = minVal;
            maxValue = maxVal;
            // Listeners hear only of a real change, but the slider repaints anyway.
            fireStateChanged();
        }
        repaint();
    }

    public void addChangeListener(ChangeListener l) {
        listeners.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l) {
        listeners.remove(ChangeListener.class, l);
    }

    private void fireStateChanged() {
        ChangeEvent e = new ChangeEvent(this);
        for (ChangeListener l : listeners.getListeners(ChangeListener.class)) {
            l.stateChanged(e);
        }
    }

    public Dimension getPreferredSize() {
        return orientation == 0 ? new Dimension(100, WIDTH) : new Dimension(WIDTH, 100);
    }

    private int length() {
        return (orientation == 0 ? getWidth() : getHeight()) - 2 * THUMB;
    }

    /** Pixel position (along the slider) of a value. */
    private int toPixel(int v) {
        // Long arithmetic keeps the product from overflowing, and max(1, ...) avoids dividing by
        // zero. For example, a width of 116 gives a length of 100, and with 0..50 the value 25
        // lands at 8 + 2500 / 50 = 58.
        int p = THUMB + (int) ((long) (v - minimum) * length() / Math.max(1, maximum - minimum));
        return orientation == 0 ? p : getHeight() - p;
    }

    private int toValue(int pixel) {
        int p = orientation == 0 ? pixel : getHeight() - pixel;
        // This is the inverse of toPixel, truncated and not clamped, so drags past the ends give
        // out-of-range values that setValues then clamps.
        return minimum + (int) ((long) (p - THUMB) * (maximum - minimum) / Math.max(1, length()));
    }

    protected void paintComponent(Graphics g) {
        int w = getWidth(), h = getHeight();
        g.setColor(getBackground() != null ? getBackground() : Color.lightGray);
        g.fillRect(0, 0, w, h);
        int a = toPixel(minValue), b = toPixel(maxValue);
        int lo = Math.min(a, b), hi = Math.max(a, b);
        g.setColor(new Color(160, 180, 220));
        if (orientation == 0) {
            g.fillRect(lo, 3, hi - lo, h - 6);
            g.setColor(Color.darkGray);
            g.fill3DRect(a - THUMB, 1, THUMB, h - 2, true);
            g.fill3DRect(b, 1, THUMB, h - 2, true);
        } else {
            g.fillRect(3, lo, w - 6, hi - lo);
            g.setColor(Color.darkGray);
            g.fill3DRect(1, a, w - 2, THUMB, true);
            g.fill3DRect(1, b - THUMB, w - 2, THUMB, true);
        }
    }

    private class Dragger extends MouseAdapter {
        private int grab = -1; // 0 min thumb, 1 max thumb, 2 band
        private int startValue, startMin, startMax;

        public void mousePressed(MouseEvent e) {
            int p = orientation == 0 ? e.getX() : e.getY();
            int a = toPixel(minValue), b = toPixel(maxValue);
            // The min thumb is tested first, so it wins when both thumbs are within THUMB pixels
            // of the press.
            if (Math.abs(p - a) <= THUMB) {
                grab = 0;
            } else if (Math.abs(p - b) <= THUMB) {
                grab = 1;
            } else {
                grab = 2;
            }
            startValue = toValue(p);
            startMin = minValue;
            startMax = maxValue;
        }

        public void mouseDragged(MouseEvent e) {
            int v = toValue(orientation == 0 ? e.getX() : e.getY());
            if (grab == 0) {
                // A thumb cannot pass the other end.
                setValues(Math.min(v, maxValue), maxValue);
            } else if (grab == 1) {
                setValues(minValue, Math.max(v, minValue));
            } else if (grab == 2) {
                int d = v - startValue;
                // The shift is clamped so both ends stay within min..max and the width is kept;
                // for example, 80..90 in 0..100 dragged by 30 moves to 90..100.
                d = Math.max(minimum - startMin, Math.min(d, maximum - startMax));
                setValues(startMin + d, startMax + d);
            }
        }

        public void mouseReleased(MouseEvent e) {
            // With -1, later drags change nothing until the next press.
            grab = -1;
        }
    }
}
