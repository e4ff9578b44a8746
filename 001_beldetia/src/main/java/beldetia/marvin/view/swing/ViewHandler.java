/*
 * Defines the operations a Swing viewer panel hands to its cell layout: record and molecule
 * document access, per-record painters and centers, selection, scaling, window modes, visible
 * cells and scrolling. Every subclass must supply the abstract methods. The concrete ones do
 * nothing or return fixed neutral values (-1, null, false, 0 or two-element arrays of -1), so a
 * subclass overrides only the features it has. Document access goes through MDocStorage and may
 * fail with its RecordUnavailableException or CancellationException.
 */
package beldetia.marvin.view.swing;

import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.marvin.view.MDocStorage;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;

import java.io.Serializable;

import javax.swing.AbstractButton;
import javax.swing.JFrame;

public abstract class ViewHandler implements Serializable {

    protected abstract void destruct();

    protected abstract void init(ViewPanel viewPanel, JFrame jframeElement);

    protected abstract void setDebug();

    protected abstract void setMarvinCursor();

    protected abstract void initTransientC();

    public abstract boolean isIncrementable();

    public abstract MDocStorage getStorage();

    public abstract int getNumRecords();

    protected abstract void setNumRecords(int numRecords);

    public abstract int getNumMoleculesInRecord();

    protected abstract void setMainDocumentInRecord(int recordIndex, MDocument mainDocument);

    protected abstract void initMainDocumentInRecord(int recordIndex, boolean fromStorage);

    /**
     * Declares RecordUnavailableException, so callers must handle records the storage cannot
     * supply.
     */
    protected abstract MDocument getMainDocumentInRecord(int recordIndex)
            throws MDocStorage.RecordUnavailableException;

    protected abstract void setDocument(int recordIndex, int moleculeIndex, MDocument mol);

    /**
     * Takes a progress monitor and may throw CancellationException as well, so callers must handle
     * both unavailable records and cancellation.
     */
    protected abstract MDocument getDocument(
            int recordIndex, int moleculeIndex, MProgressMonitor progressMonitor)
            throws MDocStorage.RecordUnavailableException, 
                   MDocStorage.CancellationException;

    protected abstract void setMolPainter(int molIndex, int recordIndex, MolPainter painter);

    public abstract MolPainter getMolPainter(int recordIndex);

    public abstract void setMolCenter(int recordIndex, DPoint3 mcenter);

    public abstract DPoint3 getMolCenter(int recordIndex);

    protected abstract void molLoaded(MDocument document, int moleculeIndex);

    public abstract void setAtomSetSeq(int recordIndex, int atomSetSeq, int selType);

    public abstract void setBondSetSeq(int recordIndex, int atomSetSeq1,
                                       int atomSetSeq2, int selType);

    public abstract void setBondSetSeqAll(int recordIndex, int selType);

    protected abstract void setWinScale(double winScale);

    protected abstract void setWinScale(int cellIndex, double winScale);

    protected abstract void setDetachable(boolean detachable);

    protected abstract void setWinmode(int cellIndex, int winMode);

    public abstract JFrame getFrame(int cellIndex);

    /**
     * Does nothing here, so a subclass without per-record updates can leave it alone.
     */
    protected void updateRecord(int recordIndex) {}

    protected abstract void repaintMolComponent(int recordIndex);

    protected abstract void repaintMols();

    protected abstract void setVisibleSize(int x, int y);

    public abstract void setAnimated(int recordIndex, boolean animated);

    public abstract ViewCanvas getCanvas(int cellIndex);

    protected void setTableContentsEnabled(boolean enabled) {}

    protected abstract void removeCellFromPanel(int cellIndex);

    protected abstract void addCanvasAgain(int cellIndex, int recordIndex);

    public abstract int getVisibleRows();

    public abstract int getVisibleCols();

    // Returns the visible cell index.
    // It is not equal to the absolute cell index if scrolling is done.
    public int getVisibleCellIndex(int absindex) {
        // The base keeps no scroll offset and returns -1 for any index, as getAbsoluteCellIndex
        // does for the reverse mapping.
        return -1;
    }

    public int getAbsoluteCellIndex(int visindex) {
        return -1;
    }

    public void setBorderWidth(int w) {}

    public String getL(int cellIndex) {
        // These per-cell accessors store nothing in the base: the getters return null or false and
        // the setters discard their arguments.
        return null;
    }

    public void setL(int cellIndex, String l) {}

    public void setActionB(int cellIndex, String s) {}

    public void setActionC(int cellIndex, String s) {}

    public boolean getC(int cellIndex) {
        return false;
    }

    public void setC(int cellIndex, boolean c) {}

    public String getT(int cellIndex) {
        return null;
    }

    public void setT(int cellIndex, String t) {}

    public AbstractButton getVisibleButtonB(int visibleCellIndex) {
        // Returns null for any visible cell, so callers must check before using the button.
        return null;
    }

    public AbstractButton getVisibleButtonC(int visibleCellIndex) {
        return null;
    }

    public int indexOfButtonC(javax.swing.AbstractButton b) {
        // -1 means the button was not found, and it is the only answer the base gives.
        return -1;
    }

    public int indexOfButtonB(javax.swing.AbstractButton b) {
        return -1;
    }

    public void unsetWinmode(int cellIndex, MolPainter painter, double tabScale) {}

    /**
     * Empty, but declares the storage exceptions so overriding versions may throw them to callers.
     */
    protected void setVisibleCell(int cellIndex)
            throws MDocStorage.RecordUnavailableException, 
                   MDocStorage.CancellationException {}

    public void setVisibleCanvas(MolPainterCommon viewPanel,
                                 int prevRecord, int cellIndex)
            throws MDocStorage.RecordUnavailableException, 
                   MDocStorage.CancellationException {
        // Calls getNumRecords and discards the result, so the base only runs the subclass's record
        // count.
        getNumRecords();
    }

    protected abstract void visibleCells(boolean makeVisible)
            throws MDocStorage.CancellationException;

    protected void mouseReleasedOver(MolButton mb) {}

    protected void keyPressed(int keyCode) {}

    public abstract int getTopLeft();

    public abstract void setTopLeft(int recordIndex);

    public void setVerticalScrollBarMaximum(int maximum) {}

    public void setScrollBarsValue(int h, int v) {}

    public int[] getScrollBarsMax() {
        // Each call returns a new two-element array with -1 in both slots, so callers may change
        // it freely.
        return new int[]{-1, -1};
    }

    public int[] getScrollBarsMin() {
        return new int[]{-1, -1};
    }

    public int[] getScrollBarsValue() {
        return new int[]{-1, -1};
    }

    public abstract boolean setSelectedCellIndex(int recordIndex);

    public abstract void unselectMoleculeCell(int recordIndexToRemove);

    public abstract int molCellIndexFromCellIndex(int cellIndex);

    public abstract int recordIndexFromMolCellIndex(int moleculeIndex);

    public abstract String fieldKeyFromMolCellIndex(int cellIndex);

    public int getCellCount() {
        // With zero cells, loops bounded by this count run no times in the base.
        return 0;
    }

    public void waitForUpdate() {}

    public double getBestTabScale(int recordIndex, int molType) {
        // Returns -1 for every record and molecule type; a usable scale only comes from an
        // override.
        return -1;
    }

    protected static void destroyViewCanvas(ViewCanvas canvas) {
        // Static, so subclasses can detach any canvas they drop; a null canvas throws
        // NullPointerException.
        canvas.removeFromListeners();
    }
}
