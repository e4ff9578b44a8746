/*
 * Gathers a script, a cell index and a panel over separate modfunc calls and keeps them between
 * calls, then runs the script when a painter arrives. Rotate, translate, zoom and reset change the
 * painter's transform or scale directly. Centre, zap and refresh go to the panel as callbacks with
 * Object[]{index, payload}. The script and index must be passed before the painter: without a
 * script nothing runs, and without a panel the callbacks are skipped.
 */
package beldetia.marvin.view.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolPainter;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Runs a RasMol-style script on the painter of a viewer cell. The inputs come one per modfunc
 * call: the script (a Vector of command strings), the cell index (Integer), the panel
 * (CallbackIface), then the painter, which runs the script and returns null or the Throwable of
 * the first bad command.
 * <p>
 * Commands, separated by new lines or semicolons, case-insensitive: <code>rotate x|y|z
 * degrees</code>, <code>translate x|y|z amount</code> (amount in hundredths of the cell),
 * <code>zoom percent</code>, <code>reset</code>, <code>centre|center</code> (rotate about the
 * molecule centre again), <code>zap</code> (clear the cell), <code>refresh</code>; "#" starts a
 * comment.
 */
public class RasMolScripter extends MarvinModule {

    private Vector script = null;
    private int index = -1;
    private CallbackIface panel = null;

    public Object modfunc(Object arg) {
        if (arg instanceof Vector) {
            script = (Vector)arg;
        } else if (arg instanceof Integer) {
            index = ((Integer)arg).intValue();
        } else if (arg instanceof MolPainter) {
            try {
                // Commands before a failing one stay applied, and the exception skips the final
                // repaint in run.
                run((MolPainter)arg);
            } catch (Throwable ex) {
                return ex;
            }
        } else if (arg instanceof CallbackIface) {
            panel = (CallbackIface)arg;
        }
        return null;
    }

    private void run(MolPainter p) {
        if (script == null)
            return;
        boolean changed = false;
        for (int i = 0; i < script.size(); i++) {
            // A null element becomes "null" here and then fails as an unknown command.
            StringTokenizer lines = new StringTokenizer(String.valueOf(script.elementAt(i)), "\n;");
            while (lines.hasMoreTokens()) {
                String line = lines.nextToken();
                // Lines are split at ";" before the "#" is cut, so in "zoom 50 # note; reset" the
                // reset still runs.
                int k = line.indexOf('#');
                if (k >= 0)
                    line = line.substring(0, k);
                line = line.trim();
                if (line.length() != 0) {
                    command(p, line);
                    changed = true;
                }
            }
        }
        // One repaint covers the whole script instead of one per command.
        if (changed)
            panelCall("rasmol_repaint", null);
    }

    private void command(MolPainter p, String line) {
        // The lower-cased copy is parsed, but messages quote the line as written. Commas separate
        // tokens too, so "rotate x,90" works. A line of only commas throws NoSuchElementException,
        // which modfunc returns.
        StringTokenizer st = new StringTokenizer(line.toLowerCase(), " \t,");
        String cmd = st.nextToken();
        if (cmd.equals("rotate") || cmd.equals("rot")) {
            double[] axis = axis(st.nextToken(), line);
            double phi = Math.toRadians(number(st, line));
            CTransform3D u = new CTransform3D();
            u.setIdentity();
            // "rotate y 90" turns by pi/2 about the unit y axis.
            u.setRotation(axis[0], axis[1], axis[2], phi);
            DPoint3 c = transformedCenter(p);
            // Without a panel no centre is set, and the rotation keeps CTransform3D's own default.
            if (c != null)
                u.setRotationCenter(c);
            p.transform(u, false);
        } else if (cmd.equals("translate") || cmd.equals("trans")) {
            double[] axis = axis(st.nextToken(), line);
            // The amount is in hundredths of the cell's larger side in model units. With bounds
            // 400x300 and scale 20, w is 20, so "translate x 50" shifts by 10.
            double d = number(st, line) / 100.0;
            java.awt.Rectangle r = p.getBounds();
            // A non-positive scale is taken as 1, so the division neither fails nor flips sign.
            double scale = p.getScale() > 0 ? p.getScale() : 1;
            double w = r != null ? Math.max(r.width, r.height) / scale : 1;
            CTransform3D u = new CTransform3D();
            u.setIdentity();
            u.setTranslation(axis[0] * d * w, axis[1] * d * w, axis[2] * d * w);
            p.transform(u, false);
        } else if (cmd.equals("zoom")) {
            double z = number(st, line);
            if (z <= 0)
                throw new IllegalArgumentException("zoom needs a positive percentage: " + line);
            // The zoom is relative: "zoom 200" doubles the current scale, and "zoom 50" twice
            // leaves a quarter.
            p.setScale(p.getScale() * z / 100.0);
        } else if (cmd.equals("reset")) {
            p.setIdentityTransform();
        } else if (cmd.equals("centre") || cmd.equals("center")) {
            DPoint3 c = new DPoint3();
            // The same point is filled by the get call and handed back to the set call.
            panelCall("rasmol_getCenter", c);
            panelCall("rasmol_setCenter", c);
        } else if (cmd.equals("zap")) {
            panelCall("rasmol_zap", null);
        } else if (cmd.equals("refresh")) {
            panelCall("rasmol_repaint", null);
        } else {
            throw new IllegalArgumentException("unknown command: " + line);
        }
    }

    private DPoint3 transformedCenter(MolPainter p) {
        if (panel == null)
            return null;
        DPoint3 c = new DPoint3();
        panelCall("rasmol_getCenter", c);
        // The centre is moved by the painter's current rotation, so the turn pivots about the
        // molecule as shown.
        p.getRTransform().transform(c);
        return c;
    }

    private void panelCall(String method, Object payload) {
        if (panel != null)
            panel.callback(method, new Object[] {new Integer(index), payload});
    }

    private static double[] axis(String s, String line) {
        if (s.equals("x"))
            return new double[] {1, 0, 0};
        if (s.equals("y"))
            return new double[] {0, 1, 0};
        if (s.equals("z"))
            return new double[] {0, 0, 1};
        throw new IllegalArgumentException("axis must be x, y or z: " + line);
    }

    private static double number(StringTokenizer st, String line) {
        if (!st.hasMoreTokens())
            throw new IllegalArgumentException("missing number: " + line);
        // Non-numeric text throws NumberFormatException, which reaches modfunc's caller as the
        // returned Throwable.
        return Double.parseDouble(st.nextToken());
    }
}
