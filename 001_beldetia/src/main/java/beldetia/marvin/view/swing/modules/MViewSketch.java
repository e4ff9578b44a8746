/*
 * Opens, tracks and closes sketch windows that edit a copy of a view cell's document, driven by
 * string commands passed to callback. "init" has to come first: it stores the ViewPanel and
 * creates the map from cell index to SketchPanel that every other command reads. "show" reuses or
 * builds the panel for a cell and reloads it. "remove" drops the map entry, and "setStopped" calls
 * startstop on each open panel. "destroy" exits them all and nulls the map, so "init" has to run
 * again before any other command. The map is guarded by synchronizing on it.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/****************** class MViewSketch *******************/
public class MViewSketch implements CallbackIface {
    /**
     * Set only by "init"; the other commands use it without a null check.
     */
    private ViewPanel mvpan = null;
    /**
     * Keys are Integer cell indexes and values are SketchPanels, with at most one panel per cell.
     */
    private HashMap mspanels = null;

    public MViewSketch() {}

    public Object callback(String what, Object arg) {
        if (what.equals("init")) {
            mvpan = (ViewPanel)arg;
            mspanels = new HashMap();
        } else if (what.equals("show")) {
            int i = ((Integer)arg).intValue();
            // The cell index is passed as -i-1, so cell 0 becomes "-1" and cell 3 becomes "-4",
            // and the value is negative even for cell 0.
            if (mvpan.isAnimated(i)) mvpan.animate(String.valueOf(-i-1));
            mvpan.setWinmode(0,i);
            SketchPanel mspan;
            synchronized(mspanels) {
                mspan = (SketchPanel)mspanels.get(new Integer(i));
                // A panel is created only on the first "show" for a cell. Its properties must be
                // set before makeMyFrame and init run.
                if (mspan == null) {
                    mspan = new SketchPanel(mvpan, 2, i, null, null);
                    mspanels.put(new Integer(i),mspan);
                    Properties p = mvpan.getProperties();
                    mspan.setProperties(p);
                    mspan.makeMyFrame();
                    mspan.init();
                }
                MDocument doc0 = mvpan.getDocument(i);
                // The sketch gets the result of cloneDocument, not the view's own document. A cell
                // with no document yields a new document holding a fresh Molecule.
                MDocument doc1 = (doc0!=null ? doc0.cloneDocument() : 
                                  new MDocument(new Molecule()));
                mspan.molLoaded(doc1.getPrimaryMolecules(), 0L);
                // History is cleared after every load, including when an existing panel is reused
                // for the same cell.
                mspan.clearHistory();
                mspan.updateControls();
                mspan.setCleanDim(mvpan.getCleanDim());
                mspan.setScrollbars();
                mspan.startstop(false);
            }
            // The event value is "sketchInView" plus the cell index, for example "sketchInView2".
            // "remove" fires the same string with "windowClosing", so listeners can pair the two
            // events.
            mvpan.firePropertyChangeEvent("windowOpened",null,
                                          "sketchInView"+Integer.toString(i));
        } else if (what.equals("remove")) {
            Integer ii = (Integer)arg;
            SketchPanel mspan = null;
            mspan = (SketchPanel)mspanels.get(ii);
            synchronized(mspanels) {
                mspanels.remove(ii);
            }
            mvpan.firePropertyChangeEvent("windowClosing",null,
                                          "sketchInView"+ii.toString());
        } else if (what.equals("setStopped")) {
            // The argument must be a Boolean, or the cast throws.
            boolean stopped = ((Boolean)arg).booleanValue();
            synchronized(mspanels) {
                Iterator it = mspanels.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry)it.next();
                    SketchPanel mspan = (SketchPanel)entry.getValue();
                    mspan.startstop(stopped);
                }
            }
        } else if (what.equals("destroy")) {
            synchronized(mspanels) {
                Iterator it = mspanels.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry entry = (Map.Entry)it.next();
                    SketchPanel mspan = (SketchPanel)entry.getValue();
                    mspan.exit();
                }
                mspanels.clear();
                // After this the map is null, so a later "show", "remove" or "setStopped" cannot
                // run until "init" builds a new one.
                mspanels = null;
            }
        }
        return null;
    }

}
