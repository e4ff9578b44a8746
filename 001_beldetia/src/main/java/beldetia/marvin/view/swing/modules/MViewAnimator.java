package beldetia.marvin.view.swing.modules;

import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;

import javax.swing.Timer;

/**
 * Animates the molecule cells of a viewer panel: a cell holding a molecule movie plays its frames
 * in a loop, any other cell spins about an axis. One timer, running at the panel's animation
 * frame rate, drives every animated cell.
 * <p>
 * Commands (modfunc): the ViewPanel itself (sets the panel), "init", "destroy",
 * "animate i" (start cell i) and "animate -i-1" (stop cell i), {Integer i, double[] spin} (spin
 * of cell i, -1 for every cell), {Integer i, "quantSpin"} (one step), {Integer i, "stopSpin"},
 * "cloneForSaving"+i (an animator of cell i alone, for writing its frames), "next" (one step of
 * every animated cell).
 * Values (getSomething): Integer i (whether cell i is animated), "getAnimated" (the animated cells
 * as a comma-separated list), "spinAnimLength"+i (frames of one full turn of cell i).
 */
public class MViewAnimator extends MarvinModule implements ActionListener {

    /**
     * Spin used when none was given: 10 degrees a frame about the y axis.
     */
    private static final double[] DEFAULT_SPIN = {Math.PI / 18, 0, 1, 0};

    private ViewPanel viewPanel;
    private final TreeSet animatedCells = new TreeSet();
    private final Hashtable spins = new Hashtable();
    private double[] panelSpin = null;
    private Timer timer = null;
    /**
     * Canvas animated by an animator made for saving; null for the panel's animator.
     */
    private ViewCanvas savedCanvas = null;
    private double[] savedSpin = null;

    public Object modfunc(Object arg) {
        if (arg instanceof ViewPanel) {
            viewPanel = (ViewPanel)arg;
        } else if (arg instanceof Object[]) {
            Object[] args = (Object[])arg;
            int icell = ((Integer)args[0]).intValue();
            if (args[1] instanceof double[]) {
                double[] spin = (double[])args[1];
                if (icell < 0)
                    panelSpin = spin;
                else if (spin == null)
                    spins.remove(args[0]);
                else
                    spins.put(args[0], spin);
            } else if ("quantSpin".equals(args[1])) {
                step(icell);
            } else if ("stopSpin".equals(args[1])) {
                setAnimated(icell, false);
            }
        } else if (arg instanceof String) {
            String s = (String)arg;
            if (s.equals("init")) {
                stopAll();
            } else if (s.equals("destroy")) {
                stopAll();
                viewPanel = null;
            } else if (s.equals("next")) {
                if (savedCanvas != null)
                    step(savedCanvas, savedSpin);
                else
                    for (Iterator it = animatedCells.iterator(); it.hasNext();)
                        step(((Integer)it.next()).intValue());
            } else if (s.startsWith("animate ")) {
                int i = Integer.parseInt(s.substring(8).trim());
                if (i >= 0)
                    setAnimated(i, true);
                else
                    setAnimated(-i - 1, false);
            } else if (s.startsWith("cloneForSaving")) {
                int i = Integer.parseInt(s.substring(14));
                MViewAnimator a = new MViewAnimator();
                a.viewPanel = viewPanel;
                a.savedCanvas = viewPanel != null ? viewPanel.getCanvas(i) : null;
                a.savedSpin = getSpin(i);
                return a;
            }
        }
        return null;
    }

    public Object getSomething(Object key) {
        if (key instanceof Integer) {
            return Boolean.valueOf(animatedCells.contains(key));
        }
        String s = String.valueOf(key);
        if (s.equals("getAnimated")) {
            StringBuffer sb = new StringBuffer();
            for (Iterator it = animatedCells.iterator(); it.hasNext();) {
                if (sb.length() != 0)
                    sb.append(',');
                sb.append(it.next());
            }
            return sb.toString();
        }
        if (s.startsWith("spinAnimLength")) {
            double[] spin = getSpin(Integer.parseInt(s.substring(14)));
            int n = (int)Math.round(2 * Math.PI / Math.abs(spin[0]));
            return new Integer(Math.max(n, 1));
        }
        return null;
    }

    /**
     * Timer tick: one step of every animated cell.
     */
    public void actionPerformed(ActionEvent ev) {
        Integer[] cells = (Integer[])animatedCells.toArray(new Integer[0]);
        for (int i = 0; i < cells.length; i++)
            step(cells[i].intValue());
    }

    private double[] getSpin(int icell) {
        double[] spin = (double[])spins.get(new Integer(icell));
        if (spin == null)
            spin = panelSpin;
        if (spin == null || spin[0] == 0)
            spin = DEFAULT_SPIN;
        return spin;
    }

    private void setAnimated(int icell, boolean v) {
        if (v)
            animatedCells.add(new Integer(icell));
        else
            animatedCells.remove(new Integer(icell));
        if (viewPanel != null && viewPanel.getViewHandler() != null)
            viewPanel.getViewHandler().setAnimated(icell, v);
        if (animatedCells.isEmpty()) {
            if (timer != null) {
                timer.stop();
                timer = null;
            }
        } else if (timer == null) {
            double fps = viewPanel != null ? viewPanel.getAnimFPS() : 10.0;
            timer = new Timer((int)Math.max(10, Math.round(1000.0 / (fps > 0 ? fps : 10.0))), this);
            timer.start();
        }
    }

    private void stopAll() {
        Integer[] cells = (Integer[])animatedCells.toArray(new Integer[0]);
        for (int i = 0; i < cells.length; i++)
            setAnimated(cells[i].intValue(), false);
    }

    private void step(int icell) {
        if (viewPanel == null)
            return;
        ViewCanvas canv = viewPanel.getCanvas(icell);
        if (canv != null)
            step(canv, getSpin(icell));
    }

    /**
     * Shows the next movie frame, or turns a single structure by one spin step about its centre.
     */
    private static void step(ViewCanvas canv, double[] spin) {
        if (canv.getDocument() == null)
            return;
        int n = canv.getAnimLength();
        if (n > 1) {
            canv.setAnimIndex((canv.getAnimIndex() + 1) % n);
            return;
        }
        DPoint3 c = new DPoint3();
        canv.calcTransformedCenter(c);
        CTransform3D u = new CTransform3D();
        u.setIdentity();
        u.setRotation(spin[1], spin[2], spin[3], spin[0]);
        u.setRotationCenter(c);
        canv.transform(u);
        canv.repaint();
    }
}
