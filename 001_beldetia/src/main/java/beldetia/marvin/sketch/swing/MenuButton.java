/*
 * Adds a popup menu to a sketch button. With behavior 0 the popup opens on every plain left press;
 * with any other behavior, a one-shot 250 ms Swing timer started on the press opens it only if the
 * button has not yet been released. The button listens to its own timer and to its popup, and
 * while the menu is enabled it paints a small triangle in its lower right corner. Subclasses
 * supply the menu through getPopup and can switch it off through isMenuEnabled.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.util.MolPainterCommon;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.Timer;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/** Sketch button with a popup menu.
 */
public abstract class MenuButton extends SketchButton
        implements ActionListener, PopupMenuListener {

    /**
     * Press duration in milliseconds after which a held button opens its popup.
     */
    private static final int LONGCLICKTIME = 250;
    private long whenPressed;
    /**
     * Set only between a long-click press and the next left release, so mouseReleased can tell a
     * short click from a long one.
     */
    private Timer timer = null;
    
    //serial id
    private static final long serialVersionUID = 5527161552100790466L;

    public MenuButton(String label, int behavior, SketchMode so) {
        super(label, behavior, so);
    }

    public void mousePressed(MouseEvent ev) {
        if (!isEnabled()) {
            return;
        }
        int mod = ev.getModifiers();
        // The modifiers must equal BUTTON1_MASK exactly, so a left press combined with Shift, Ctrl
        // or another button is ignored entirely, including the superclass press handling.
        if (mod == InputEvent.BUTTON1_MASK && isMenuEnabled()) {
            whenPressed = ev.getWhen();
            super.mousePressed(ev);
            if (getBehavior() == 0) {
                showPopup();
            } else {
                // show the popup only after a long click
                timer = new Timer(LONGCLICKTIME, this);
                timer.setRepeats(false);
                timer.start();
            }
        }
    }

    public void mouseReleased(MouseEvent ev) {
        if (!isEnabled()) {
            return;
        }
        int mod = ev.getModifiers();
        if (mod == InputEvent.BUTTON1_MASK) {
            // No timer means behavior 0, so the release is handled normally. A running timer means
            // a short click, so the timer is cancelled and the release is handled normally. A
            // timer that has already fired means the popup was opened, so the release is
            // swallowed.
            if (timer == null) {
                super.mouseReleased(ev);
            } else if (timer.isRunning()) {
                timer.stop();
                super.mouseReleased(ev);
            }
            // Cleared after every left release so the next press starts again from no timer.
            timer = null;
        }
    }

    public void actionPerformed(ActionEvent ev) {
        if (ev.getSource() == timer) {
            showPopup();
        }
    }

    private void showPopup() {
        JPopupMenu popup = getPopup();
        popup.addPopupMenuListener(this);
        // Opens the menu at the button's top-left corner.
        popup.show(this, 0, 0);
    }

    /**
     * Draws a right triangle whose legs are d long, in the corner just inside the border depth,
     * where d is one sixth of the smaller side minus both borders. For example, a 40x30 button
     * with depth 3 gives d=(30-6)/6=4, a corner at (36,26) and vertices (32,26), (36,26) and
     * (36,22). The colour is a darker or brighter shade of the background, depending on isLight.
     */
    private void paintMenuSign(Graphics g, int width, int height, int depth) {
        int size = width < height ? width : height;
        int d = (size - 2 * depth) / 6;
        int x0 = width - depth - 1;
        int y0 = height - depth - 1;
        Color bg = getBackground();
        Color fg = MolPainterCommon.isLight(bg) ? bg.darker() : bg.brighter();
        g.setColor(fg);
        int X[] = new int[3];
        int Y[] = new int[3];
        X[0] = x0 - d;
        Y[1] = y0;
        Y[0] = y0;
        X[2] = x0;
        X[1] = x0;
        Y[2] = y0 - d;
        g.fillPolygon(X, Y, X.length);
        g.drawPolygon(X, Y, X.length);
    }

    protected void paint(Graphics g, int width, int height, int depth) {
        super.paint(g, width, height, depth);
        if (isMenuEnabled()) {
            paintMenuSign(g, width, height, depth);
        }
    }

    // by default enabled
    protected boolean isMenuEnabled() {
        return true;
    }

    /** Returns the popup menu connected to the button.
     */
    protected abstract JPopupMenu getPopup();

    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
    }

    /** If the behavior is push button then resets the selection state.
     */
    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        if (getBehavior() == 0) {
            setSelected(false);
        }
    }

    public void popupMenuCanceled(PopupMenuEvent e) {
    }
}
