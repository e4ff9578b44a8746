package beldetia.clustering.gui;

import beldetia.util.StringUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.plaf.ToolTipUI;

/**
 *
 * Simple implementation of a ToolTip manager. Uses a JWindow to provide
 * ToolTips showing a molecule image and text.
 * 
 */
public class ToolTipManager extends MouseAdapter implements MouseMotionListener {

    protected Timer enterTimer;
    protected Timer insideTimer;
    protected Point currentPoint = null;
    protected boolean moved = false;
    protected boolean tipsEnabled = true;
    protected int counter = 0;
    /**
     * The tooltip is built during field initialisation, before parent is assigned. Its preferred
     * size reads manager.parent, so it must not be sized with an image before the constructor sets
     * parent.
     */
    protected MolToolTip tooltip = new MolToolTip(this);
    protected JWindow tooltipWindow;
    protected JComponent parent = null;


    /** Creates new ToolTipManager to enable ToolTips on the given component.
     *
     * @param parent JComponent the ToolTip is added to
     */
    public ToolTipManager(JComponent parent) {

        this.parent = parent;
        parent.addMouseListener(this);
        parent.addMouseMotionListener(this);


        tooltipWindow = new JWindow();
        tooltipWindow.getContentPane().add(tooltip);

        tooltipWindow.setFocusable(false);
        tooltipWindow.pack();

        // Defaults: the tip appears 20 ms after the last mouse move and is dismissed 4000 ms
        // later. Neither timer repeats.
        this.enterTimer = new Timer(20,new InsideTimerAction());
        enterTimer.setRepeats(false);                       //only once
        this.insideTimer = new Timer(4000,new StillInsideTimerAction());
        insideTimer.setRepeats(false);
        
    }

    /** Removes the mouse listeners from the specified JComponent and
     *  removes reference to that component
     * 
     * @param parent the component to unregister
     */
    public void unregisterComponent(JComponent parent) {
        parent.removeMouseListener(this);
        parent.removeMouseMotionListener(this);
        this.parent = null;

        // Timers are stopped before the fields are cleared so that no queued action runs against a
        // null window. InsideTimerAction also checks insideTimer for null.
        if (enterTimer.isRunning()) {
            enterTimer.stop();
        }
        if (insideTimer.isRunning()) {
            insideTimer.stop();
        }
        // This must run before tooltipWindow is set to null, because hideTip dereferences it.
        hideTip(true);

        this.enterTimer = null;
        this.insideTimer = null;
        this.tooltipWindow = null;
        this.tooltip = null;
    }

    /** Retrieve a reference to the MolToolTip in this ToolTip manager
     *
     * @return reference to the MolToolTip (needed to configure the object)
     */
    public MolToolTip getToolTip() {
          return tooltip;
    }

    /** How long the ToolTip will remain visible (milliseconds)
     *
     * @return delay in milliseconds until ToolTip is dismissed
     */
    public int getDismissDelay() {
          return insideTimer.getDelay();
    }

    /** Sets how long the ToolTip will remain once it is shown
     *
     * @param delay in milliseconds until the ToolTip will be hidden
     */
    public void setDismissDelay(int delay) {
        insideTimer.setDelay(delay);
    }

    /** How long until the ToolTip is shown
     *
     * @return delay in milliseconds until the ToolTip is shown
     */
    public int getInitialDelay() {
         return enterTimer.getDelay();
    }

    /** Configure how long before a ToolTip is shown by this manager
     *
     * @param delay in milliseconds until a ToolTip is shown
     */
    public void setInitialDelay(int delay) {
          enterTimer.setDelay(delay);
    }

    /** Shows the tip near the current mouse point if it has an image to show.
     */
    protected void showTip() {

        // tooltipWindow is null after unregisterComponent. With no image the preferred size is
        // 0x0, so nothing is shown.
        if ((tooltipWindow!=null) && !tooltipWindow.isVisible() && (tooltip.ttui.tooltipImage!=null)) {
            Dimension d = tooltip.getPreferredSize();
            // convertPointToScreen changes currentPoint in place, so currentPoint holds screen
            // coordinates until the next mouse event replaces it.
            SwingUtilities.convertPointToScreen(currentPoint,parent);
            tooltip.setBounds(0,0,d.width,d.height);
            tooltipWindow.setBounds(currentPoint.x+15,currentPoint.y+15,d.width,d.height); // leave some space under the mouse
            tooltipWindow.setVisible(true);
        }

    }


    /** Hide the previously shown ToolTip
     *
     */
    public void hideTip() {
        hideTip(true);
    }

    /**
     * Hides the ToolTip if it is visible and the flag is set.
     *
     * @param force whether the tip should be hidden
     */
    protected void hideTip(boolean force) {
        if (tooltipWindow.isVisible() && force) {
            tooltipWindow.setVisible(false);
        }

    }

    /** Are ToolTips currently enabled?
     *
     * @return current status of boolean that indicates whether ToolTips will be popped
     */
    public boolean isTipsEnabled() {
        return tipsEnabled;
    }

    /** If the provided parameter evaluates to false ToolTips will be disabled (e.g. managed components will not show
                       ToolTips anymore)
                    if the provided parameter evaluates to true ToolTips will be enabled and the
                       timer showing the tooltip is started.
     *
     * @param enable boolean indicating whether ToolTips should be enabled
     */
    public void enableTips(boolean enable) {
        tipsEnabled = enable;
        if (!tipsEnabled) {
            hideTip(true);
        } else {
            // Enabling starts the enter timer, so a tip can appear without further mouse movement.
            enterTimer.start();
        }
    }

    // method from MouseAdapter
    public void mouseEntered(MouseEvent e) {
        if (tipsEnabled) {
            enterTimer.start();
        }
    }

    // method from MouseAdapter
    public void mouseExited(MouseEvent e) {
        if (enterTimer.isRunning()) {
            enterTimer.stop();
        }
        if (insideTimer.isRunning()) {
            insideTimer.stop();
        }
        hideTip(true);
    }

    // method from MouseMotionListener
    public void mouseDragged(MouseEvent e) {
        // Dragging only records the position. It neither hides the tip nor restarts the timers.
        currentPoint = e.getPoint();
    }

    // method from MouseMotionListener
    public void mouseMoved(MouseEvent e) {
        if (!tipsEnabled) {
            return;
        }

        moved = true;
        counter = -1;
        currentPoint = e.getPoint();

        // isUpdated is true only if the same non-null image was present at the previous check. The
        // tip therefore stays up while the image is unchanged and is hidden once the image changes
        // or is removed.
        hideTip(!tooltip.isUpdated());

        if (!tooltipWindow.isVisible()) {
            // Restarting makes the delay count from the latest move, so the tip appears only after
            // the mouse rests.
            if (enterTimer.isRunning()) {
                enterTimer.restart();
            } else {
                enterTimer.start();
            }
        }
    }

    /** ToolTip showing a molecule image with optional lines of text below it.
     *
     */
    static public final class MolToolTip extends JToolTip {

        private CToolTipUI ttui; 
        private Image prevImage;
        Color backColor;
        private final ToolTipManager manager;

        public MolToolTip(ToolTipManager manager, Image molImage, String text) {

            this.manager = manager;

            prevImage = null;
            backColor =  new Color(255, 255, 215);

            setBackground(backColor);
            ttui = new CToolTipUI(this, molImage, text);
            setUI(ttui);

        }

        public MolToolTip(ToolTipManager manager) {
            this(manager,null,null);
        }

        public void update(Image molImage, String text) {
            ttui.update(molImage,text);
        }

        public boolean isUpdated() {
            // This check has a side effect because every call records the current image. With
            // image A set, the first call returns false and the second returns true. After an
            // update to B, the next call returns false again.
            boolean updated = (ttui.tooltipImage!=null) && (prevImage==ttui.tooltipImage);
            prevImage = ttui.tooltipImage;
            return updated;
        }

        /** Returns the preferred size of this component.
            This is a bridge to the UI delegate.
        */
        public Dimension getPreferredSize() {
            return ttui.getPreferredSize(this.manager.parent);
        }

        private static final class CToolTipUI extends ToolTipUI {

            private Image tooltipImage;
            private String[] tooltipText;
            private int maxLength;
            private final MolToolTip owner;

            public CToolTipUI(MolToolTip owner, Image tooltipImage, String text) {
                this.owner = owner;
                this.tooltipImage = null;
                this.tooltipText = null;
                this.maxLength = 0;
                update(tooltipImage,text);
            }

            public void update(Image tooltipImage, String text) {
                this.tooltipImage = tooltipImage;
                if (text==null) {
                    tooltipText = null;
                    return;
                }

                // maxLength is the index of the line with the most characters, and ties keep the
                // earlier line. Only that line is measured for the tooltip width.
                this.tooltipText = StringUtil.split(text,"\n");
                maxLength = 0;
                for (int i=1; i<tooltipText.length; i++) {
                    if (tooltipText[i].length()>tooltipText[maxLength].length()) {
                        maxLength = i;
                    }
                }
            }

            public void paint(Graphics g, JComponent c) {

                g.setColor(java.awt.Color.black);

                if (tooltipImage!=null) {
                    // The image is centered horizontally when a text line is wider than the image.
                    int x = (owner.getWidth() - tooltipImage.getWidth(c))/2;
                    g.drawImage(tooltipImage,x,0,c);

                    if (tooltipText!=null) {
                          int fontH = c.getFontMetrics(c.getFont()).getHeight();
                          for (int i=0; i<tooltipText.length; i++) {
                              // text lines below the image, shifted up by 1 pixel
                              g.drawString(tooltipText[i],0,tooltipImage.getHeight(c)+(i+1)*fontH -1 );
                          }
                    }
                }
            }

            public Dimension getPreferredSize(JComponent c) {

                // Text without an image is never shown, since a 0x0 size is returned.
                if (tooltipImage==null) {
                    return new Dimension(0,0);
                } else if (tooltipText==null) {
                    // Image.getWidth and getHeight return -1 while the image size is still
                    // unknown.
                    return new Dimension(tooltipImage.getWidth(c),tooltipImage.getHeight(c));
                } else {
                    FontMetrics metrics = c.getFontMetrics(c.getFont());
                    int width = Math.max(SwingUtilities.computeStringWidth(metrics,tooltipText[maxLength]),tooltipImage.getWidth(c));
                    // Example: 3 text lines with a 16-pixel font height under a 100-pixel image
                    // give a height of 3*16+100 = 148.
                    int height = tooltipText.length*metrics.getHeight() + tooltipImage.getHeight(c);
                    return new Dimension(width,height);
                }
            }
        }
    }

    protected class InsideTimerAction implements ActionListener {
          public void actionPerformed(ActionEvent event) {
              // show the tooltip and start the insideTimer
              showTip();
              if (insideTimer!=null) insideTimer.start();
          }
    }

    protected class StillInsideTimerAction implements ActionListener {
            public void actionPerformed(ActionEvent event) {
                // The tip is dismissed only if its image has not changed since the last isUpdated
                // call. A newly set image keeps it visible.
                hideTip(tooltip.isUpdated());
            }
    }


}
