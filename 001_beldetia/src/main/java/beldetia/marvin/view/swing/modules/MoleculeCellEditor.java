package beldetia.marvin.view.swing.modules;

import beldetia.marvin.util.MolPainter;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewHandler;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;

import java.awt.Component;
import java.util.EventObject;

import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.table.TableCellEditor;

/**
 * Live molecule canvas of the table cell being edited: it takes mouse input (rotation, selection,
 * popup menu) for the cell, and hands back the cell's document unchanged when editing stops.
 */
public class MoleculeCellEditor extends ViewCanvas implements TableCellEditor {

    private static final long serialVersionUID = 1L;

    private final EventListenerList editorListeners = new EventListenerList();

    public MoleculeCellEditor(ViewPanel vp) {
        super(vp);
    }

    /**
     * Shows the document of the given table cell. The table position is turned into a row-major
     * index and mapped to the molecule cell, as the renderer does.
     */
    public Component getTableCellEditorComponent(JTable table, Object value,
                                                 boolean isSelected, int row, int col) {
        int ncols = table.getModel().getColumnCount();
        ViewHandler h = viewPanel.getViewHandler();
        int icell = h.molCellIndexFromCellIndex(row * ncols + col);
        MolPainter painter = h.getMolPainter(icell);
        if (painter == null)
            painter = new MolPainter(viewPanel.painterCommon);
        initCellRendering();
        setCenter(h.getMolCenter(icell));
        setDocument(value instanceof MDocument ? (MDocument)value : null, painter, icell);
        getWindowAction().setEnabled(viewPanel.isDetachable());
        return this;
    }

    public Object getCellEditorValue() {
        return getDocument();
    }

    public boolean isCellEditable(EventObject ev) {
        return true;
    }

    public boolean shouldSelectCell(EventObject ev) {
        return true;
    }

    public boolean stopCellEditing() {
        fireEditingEvent(true);
        return true;
    }

    public void cancelCellEditing() {
        fireEditingEvent(false);
    }

    public void addCellEditorListener(CellEditorListener l) {
        editorListeners.add(CellEditorListener.class, l);
    }

    public void removeCellEditorListener(CellEditorListener l) {
        editorListeners.remove(CellEditorListener.class, l);
    }

    private void fireEditingEvent(boolean stopped) {
        ChangeEvent ev = new ChangeEvent(this);
        CellEditorListener[] ls = (CellEditorListener[])editorListeners.getListeners(CellEditorListener.class);
        for (int i = ls.length - 1; i >= 0; i--) {
            if (stopped)
                ls[i].editingStopped(ev);
            else
                ls[i].editingCanceled(ev);
        }
    }
}
