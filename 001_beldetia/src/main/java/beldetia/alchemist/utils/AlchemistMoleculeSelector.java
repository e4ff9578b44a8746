package beldetia.alchemist.utils;

import beldetia.alchemist.AlchemistError;
import beldetia.marvin.beans.MViewPane;
import beldetia.marvin.view.MDocStorage;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.HashMap;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;

/**
 * Shows one page of molecules, each cell with a checkbox. Unticked cells are recorded in
 * excludedmap by their absolute molecule index, so exclusions survive paging.
 */
public class AlchemistMoleculeSelector extends AlchemistMoleculeView implements ItemListener {

	//The value of the param of the MViewPane
	private static final String LAYOUT = "layout=:2:2:L:0:0:1:2:c:n:0:1:M:1:1:1:1:c:b:1:1:C:1:0:1:1:c:n:0:0\nparam=:L:10b:M:100:100:C:10\n"
	+"cell0=|||||0|-|-\ncell1=|||||0|-|-\ncell2=|||||0|-|-\ncell3=|||||0|-|-\ncell4=|||||0|-|-\n";
	private static final long serialVersionUID = 1093453823294420892L;
	//Excluded molecules' indexes
	private HashMap excludedmap = new HashMap();
	//Flag value to avoid excess activation of events
	private boolean isrefreshing = false;

	/**
	 * Sets the layout, the params, the MViewPane. The layout is an implicit 
	 * algebra that describes how the cells and their headers are set. The param is 
	 * for the cells, it determines that the cells have column's header, isn't empty, 
	 * and shows the checkbutton. @see MViewPane
	 */
	protected void setViewParams() {
		getView().setParams(new StringBuffer().append("rows=").append(rowNum).append("\n")
			.append("cols=").append(colNum).append("\n")
			.append(AlchemistMoleculeSelector.LAYOUT).toString());
	}
	
	/**
	 * Constructor
	 * @param defaultRowNum The default number of rows
	 * @param defaultColNum The default number of columns
	 * @param isToolbarVisible If it is true the toolbar is visible
	 */
	public AlchemistMoleculeSelector(int defaultRowNum, int defaultColNum, boolean isToolbarVisible) {
		super(defaultRowNum, defaultColNum, isToolbarVisible);
	}

	/**
	 * Constructor
	 * @param defaultRowNum The default number of rows
     * @param defaultColNum The default number of columns
	 * @param maxRowNum The maximum number of rows
     * @param maxColNum The maximum number of columns
     * @param isToolbarVisible If it is true the toolbar is visible
	 */
	public AlchemistMoleculeSelector(int defaultRowNum, int defaultColNum, int maxRowNum, int maxColNum,
			boolean isToolbarVisible) {
		super(defaultRowNum, defaultColNum, maxRowNum, maxColNum, isToolbarVisible);
	}

	/**
	 * Refreshes the displayed molecule
	 * @param storage The storage where the molecules are
	 */
	protected void refreshView(MDocStorage storage) {
		view.setVisible(false);
		// Every cell on the page is filled. Cells past maxMolecules get an empty molecule and
		// label so that the previous page's content does not linger.
		for (int offset = 0; offset < rowNum * colNum; offset++) {
			if (currentRowNum * colNum + offset < maxMolecules) {
				try {
					// The absolute index is currentRowNum * colNum + offset. For example, with 3
					// columns and currentRowNum 2, cell 4 shows molecule 10, labelled "[11]"
					// because labels are 1-based.
					view.setM(offset, storage.getMainDoc(currentRowNum * colNum + offset, null).getAllMolecules());
					view.setL(offset, "["
							+ String.valueOf(currentRowNum * colNum + offset + 1) + "]");
				} catch (Exception e) {
					AlchemistError.showError(e);
				}
			} else {
				view.setM(offset, new Molecule());
				view.setL(offset, "");
			}
		}
		// Set while the checkboxes are changed from code, so itemStateChanged does not record
		// those changes as user exclusions.
		isrefreshing = true;
		int viscellnum = view.getVisibleCellCount();
		AbstractButton checkbox = null;
		for (int i = 0; i < viscellnum; i++) {
			checkbox = view.getVisibleButtonC(i);
			checkbox.setSelected(!excludedmap.containsKey(new Integer(currentRowNum * colNum + i)));
			checkbox.setEnabled(true);
			// Cells beyond the last stored molecule get a cleared, disabled checkbox.
			if (currentRowNum * colNum + i > storage.getSize() - 1) {
				checkbox.setSelected(false);
				checkbox.setEnabled(false);
			}
		}
		isrefreshing = false;
		view.setVisible(true);
	}

	/**
	 * Returns the MviewPane
	 * @return The MviewPane
	 */
	protected MViewPane getView() {
		if (view == null) {
			view = new MViewPane();
			view.setBorderWidth(borderWidth);
			view.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 1, Color.GRAY));
			view.setDetachable(false);
			view.setEditable(1);
			view.setPopupMenusEnabled(false);
			view.setSelectable(false);
			view.addMouseWheelListener(new MouseWheelListener() {
				public void mouseWheelMoved(MouseWheelEvent e) {
					// Wheel down pages forward and wheel up pages back; a zero rotation is
					// ignored.
					if (e.getWheelRotation() > 0) {
						increaseView();
					} else if (e.getWheelRotation() < 0) {
						decreaseView();
					}					
				}

			});
			setViewParams();
			//Add new listeners to the checkboxes
			isrefreshing = true;
			int viscellnum = view.getVisibleCellCount();
			AbstractButton checkbox = null;
			for (int i = 0; i < viscellnum; i++) {
				checkbox = view.getVisibleButtonC(i);
				// The listener is attached once at creation; refreshView reuses these same
				// checkboxes for every page.
				checkbox.addItemListener(this);
				checkbox.setSelected(false);
				checkbox.setEnabled(false);
			}
			isrefreshing = false;
		}
		return view;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * The checkboxes receive this event when their value changes
	 * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
	 */
	public void itemStateChanged(ItemEvent e) {
		if ((e.getSource() instanceof AbstractButton) && !isrefreshing){
			AbstractButton checkbox = (AbstractButton)e.getSource(); 
			// Converts the cell position to the absolute molecule index, with the same formula
			// refreshView uses.
			int index = view.indexOfButtonC(checkbox) + currentRowNum*colNum; 
			if (e.getStateChange() == ItemEvent.SELECTED) {
				excludedmap.remove(new Integer(index));
			} else {
				// The map serves as a set: only the keys matter and every value is null.
				excludedmap.put(new Integer(index), null);
			}
		}
	}
	
	/**
	 * Resets the excludedmap, no excludion is set, every molecule is to be processed.
	 *
	 */
	public void resetExcludedMap() {
		// A new map replaces the old one rather than clearing it, so a map obtained earlier from
		// getExcludeMap keeps its old entries.
		excludedmap = new HashMap();
	}
	
	/**
	 * Gives the HashMap of the excluded molecules
	 * @return Returns the HashMap
	 */
	public HashMap getExcludeMap() {
		return excludedmap;
	}

}
