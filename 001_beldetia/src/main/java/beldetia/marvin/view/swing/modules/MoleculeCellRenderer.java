/*
 * Renders molecule cells of a JTable by reconfiguring a ViewCanvas for each cell and returning it.
 * One shared default canvas serves every cell that is not animated. Each animated cell keeps its
 * own canvas in an array kept by setAnimated, so that canvas's state carries over between paints.
 * Each render maps the table position to a molecule cell index through the ViewHandler, picks the
 * canvas, and loads the cell's center, painter and document into it before Swing paints it.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.util.MolPainter;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewHandler;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/****************** class MoleculeCellRenderer *******************/
public class MoleculeCellRenderer implements TableCellRenderer {
  /**
   * Reused for every non-animated cell, so the component returned is only valid until the next
   * render call.
   */
  private ViewCanvas defaultCanvas = null;
    /**
     * Holds at most one canvas per cell index and starts empty. The array is replaced, not
     * resized, on each change.
     */
    private ViewCanvas [] animatedCanvases;
    private ViewPanel viewPanel;

   public MoleculeCellRenderer(ViewPanel vp) {
       defaultCanvas = new ViewCanvas(vp);
       viewPanel = vp;
       animatedCanvases = new ViewCanvas [0];
   }

    /**
     * A repeated call with animated=true finds the existing canvas and returns, which prevents
     * duplicates. A call with false removes the match, or does nothing if there is none.
     */
    public void setAnimated(int icell, boolean animated) {
        int n = animatedCanvases.length;
        for (int i=0;i<n;++i) {
            if (animatedCanvases[i].getCellIndex() == icell) {
                if (animated) return;
                // For example, with canvases for cells [2,5,7], setAnimated(5,false) copies index
                // 0, then index 2 into slot 1, which gives [2,7].
                ViewCanvas [] arr = new ViewCanvas [n-1];
                System.arraycopy(animatedCanvases,0,arr,0,i);
                System.arraycopy(animatedCanvases,i+1,arr,i,n-i-1);
                animatedCanvases = arr;
                break;
            }
        }
        // This is reached with animated=true only when no canvas matched. The new canvas starts
        // with no document and its own MolPainter built on the panel's painterCommon.
        if (animated) {
            ViewCanvas [] arr = new ViewCanvas [n+1];
            System.arraycopy(animatedCanvases,0,arr,0,n);
            arr[n] = new ViewCanvas(viewPanel);
            arr[n].setDocument(null, new MolPainter(viewPanel.painterCommon), icell);
            animatedCanvases = arr;
        }
    }

    public ViewCanvas getAnimatedCanvas(int icell) {
        for (int i=0;i<animatedCanvases.length;++i) {
            ViewCanvas c = animatedCanvases[i];
            if (c.getCellIndex() == icell) return c;
        }
        return null;
    }

    /**
     * Flattens the table position row-major. With 3 columns, row 2 and column 1 give 7, and the
     * ViewHandler then converts that to the molecule cell index.
     */
    ViewCanvas update(JTable table, Object value, int row, int col) {
        int ncols = table.getModel().getColumnCount();
        int i = row*ncols + col;
        ViewHandler h = viewPanel.getViewHandler();
        int icell = h.molCellIndexFromCellIndex(i);
        ViewCanvas canv = getAnimatedCanvas(icell);
        if (canv == null) canv = defaultCanvas;
        canv.initCellRendering();
        canv.setCenter(h.getMolCenter(icell));
        MolPainter painter = h.getMolPainter(icell);
        // A value that is neither null nor an MDocument leaves the canvas with whatever document
        // it last held.
        if (value == null) canv.setDocument(null,painter,icell);
        else if (value instanceof MDocument) {
            MDocument doc = (MDocument)value;
            canv.setDocument(doc,painter,icell);
        }
// the window menu is enabled only if the views are detachable
        canv.getWindowAction().setEnabled(viewPanel.isDetachable());
        return canv;
    }

    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected,
                                                   boolean hasFocus,
                                                   int row, int col) {
        return update(table,value,row,col);
    }
}
