package beldetia.alchemist.utils;

import beldetia.alchemist.AlchemistError;
import beldetia.formats.MolImporter;
import beldetia.marvin.beans.MViewPane;
import beldetia.marvin.view.MDocStorage;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

/**
 * Component for viewing a list of molecules contained in any document type
 * handled by MolImporter. This class uses MViewPane for viewing molecules
 * and MDocStorage for loading molecules from documents.
 */
public class AlchemistMoleculeView extends JPanel {
	/**
	 * Default serial version id.
	 */
	private static final long serialVersionUID = -7071325616152351849L;
	
	/**
	 * MViewPane that displays the molecules
	 */
	protected MViewPane view = null;
	
	/**
	 * Width of the border
	 */
	protected int borderWidth = 1;
	
	/**
	 * Number of rows that are currently visible
	 */
	protected int rowNum;
	
	/**
	 * Number of columns that are currently visible
	 */
	protected int colNum;
	
	/**
	 * The current row number 
	 */
	protected int currentRowNum;
	
	/**
	 * Number of molecules in the document
	 */
	protected int maxMolecules;
	
	/**
	 * Scroll bar that controls the vertical range for the view
	 */
	private JScrollBar scrollBar = null;	
	
	/**
	 * Top panel that holds the row and column selectors.
	 */
	private JPanel topPanel = null;
	
	/**
	 * The "row number" label
	 */
	private JLabel rowLabel = null;
	
	/**
	 * The combo box for row selection
	 */
	private JComboBox rowComboBox = null;
	
	/**
	 * The "column number" label
	 */
	private JLabel columnLabel = null;
	
	/**
	 * The combo box for column selection
	 */
	private JComboBox columnComboBox = null;
	
	/**
	 * Document storage that is used for molecule retrieval 
	 */
	private MDocStorage storage;
	
	/**
	 * Maximum row number
	 */
	private int maxRowNum = 15;
	
	/**
	 * Maximum column number
	 */
	private int maxColNum = 15;
	
	/**
	 * Determines whether the toolbar is visible
	 */
	private boolean isToolbarVisible;
	
	/**
	 * Source MolImporter that is used for molecule retrieval
	 */
	private MolImporter source;
	
	/**
	 * Definition for viewing molecules, labels, markers etc.
	 */
	private static final String LAYOUT = 
		  "layout=:3:1:L:0:0:1:1:c:n:0:1:M:1:0:1:1:c:b:1:1\n"
		+ "param=:L:10b:M:100:100\n";
		
	public static String getLayoutData() {
		return LAYOUT;
	}
	
	
	/**
	 * Constructor for the class that sets the number of rows and columns for
	 * the component and initializes it.
	 * 
	 * @param defaultRowNum the default number of rows to display
	 * @param defaultColNum the default number of columns to display
	 */
	public AlchemistMoleculeView(int defaultRowNum, int defaultColNum, boolean isToolbarVisible) {
		this.rowNum = maxRowNum < defaultRowNum ? maxRowNum : defaultRowNum;
		this.colNum = maxColNum < defaultColNum ? maxColNum : defaultColNum;
		this.isToolbarVisible = isToolbarVisible;
		initialize();
	}
	
	/**
	 * Constructor for the class that sets both the default and maximum number of rows 
	 * and columns for the component and initializes it. 
	 * 
	 * @param defaultRowNum the default number of rows to display
	 * @param defaultColNum the default number of columns to display
	 * @param maxRowNum the maximum number of rows to display
	 * @param maxColNum the maximum number of columns to display
	 */
	public AlchemistMoleculeView(int defaultRowNum, int defaultColNum, int maxRowNum, int maxColNum, boolean isToolbarVisible) {
		this.rowNum = maxRowNum < defaultRowNum ? maxRowNum : defaultRowNum;
		this.colNum = maxColNum < defaultColNum ? maxColNum : defaultColNum;
		this.maxColNum = maxColNum;
		this.maxRowNum = maxRowNum;
		this.isToolbarVisible = isToolbarVisible;
		initialize();
	}
	
	/**
	 * Imports molecules from a given file and displays them.
	 * 
	 * @param path the path of the source file from where 
	 * we should import the molecules
	 */
	public void importMolecules(String path) {
		try {
			source = new MolImporter(path);
		} catch (Exception e1) {
			AlchemistError.showError("Some error has occured while trying to read input file!", e1);
		} 
		
		//skip records and calculate molecule number
		try {
			while (source.skipRecord()) {}
		} catch (IOException e) {}
		maxMolecules = source.getRecordCountMax();
		
		storage = new MDocStorage();
		storage.setDocSource(source, 0, 0);
		currentRowNum = 0;
		
		scrollBar.setValues(0, rowNum, 0, (int) Math.round((double) maxMolecules / (double) colNum));
		scrollBar.setBlockIncrement(rowNum);
		
		refreshView(storage);
	}
	
	
	/**
	 * Refreshes the contents of the MViewPane common to all subclasses 
	 * by setting molecules for every cell 
	 * 
	 * @param storage the molecular storage where the molecules for every cell are contained
	 */
	protected void refreshView(MDocStorage storage) {
		view.setVisible(false);
		for (int offset = 0; offset < rowNum * colNum; offset++) {
			if (currentRowNum * colNum + offset < maxMolecules) {
				try {
					view.setM(offset, storage.getMainDoc(currentRowNum * colNum + offset, null).getAllMolecules());
					view.setL(offset, new StringBuffer().append("[").append(String.valueOf(currentRowNum * colNum + offset + 1)).append("]").toString());
				} catch (Exception e) {
					AlchemistError.showError(e);
				}
			} else {
				view.setM(offset, new Molecule());
				view.setL(offset, "");
			}
		}
		view.setVisible(true);
	}
	
	/**
	 * This method initializes this
	 */
	private void initialize() {
		this.setLayout(new BorderLayout());
		this.setSize(new Dimension(442,259));
        this.add(getScrollBar(), BorderLayout.EAST);
        this.setOpaque(false);
        
        if(isToolbarVisible) {
		    this.add(getTopPanel(), BorderLayout.NORTH);
			this.getTopPanel().setOpaque(false);
        }

		this.add(getView(), BorderLayout.CENTER);
        
        for(int i = 0; i < view.getVisibleCellCount(); i++) {
        	JComponent component = view.getVisibleCellComponent(i);
        	component.removeMouseMotionListener((MouseMotionListener) component);
        }
	}
	
	
	/**
	 * Sets the default parameters for the MView pane component 
	 */
	protected void setViewParams() {
		getView().setParams(new StringBuffer().append("rows=").append(rowNum).append("\n")
        .append("cols=").append(colNum).append("\n").append(LAYOUT).toString());
	}

	/**
	 * This method initializes scrollBar	
	 * 	
	 * @return javax.swing.JScrollBar	
	 */
	private JScrollBar getScrollBar() {
		if (scrollBar == null) {
			scrollBar = new JScrollBar();
			scrollBar.addAdjustmentListener(new AdjustmentListener() {
				public void adjustmentValueChanged(AdjustmentEvent e) {
					currentRowNum = scrollBar.getValue();
					if (!scrollBar.getValueIsAdjusting()) {
						refreshView(storage);
					}
				}
			});
		}
		return scrollBar;
	}
	
	/**
	 * This method initializes topPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getTopPanel() {
		if (topPanel == null) {
			columnLabel = new JLabel();
			columnLabel.setText("Number of Columns");
			columnLabel.setBorder(BorderFactory.createEmptyBorder(0, 30, 0, 3));
			rowLabel = new JLabel();
			rowLabel.setText("Number of Rows");
			rowLabel.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
			topPanel = new JPanel();
			topPanel.setLayout(new BoxLayout(getTopPanel(), BoxLayout.X_AXIS));
			topPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			topPanel.add(rowLabel, null);
			topPanel.add(getRowComboBox(), null);
			topPanel.add(columnLabel, null);
			topPanel.add(getColumnComboBox(), null);
		}
		return topPanel;
	}

	/**
	 * This method initializes rowComboBox	
	 * 	
	 * @return javax.swing.JComboBox	
	 */
	@SuppressWarnings("unchecked")
	private JComboBox getRowComboBox() {
		if (rowComboBox == null) {
			rowComboBox = new JComboBox();
			for (int i = 0; i < maxRowNum; i++) {
				rowComboBox.addItem(String.valueOf(i + 1));					
			}
			rowComboBox.setSelectedIndex(rowNum - 1);
			rowComboBox.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						refreshGridLayout();
					}
				}
			});
		}
		return rowComboBox;
	}
	
	/**
	 * Change or set the default parameters for displaying the 
	 * molecules.
	 */
	private void refreshGridLayout() {
		rowNum = rowComboBox.getSelectedIndex() + 1;
		colNum = columnComboBox.getSelectedIndex() + 1;
		
        scrollBar.setMaximum((int) Math.round((double) maxMolecules / (double) colNum));
        scrollBar.setMinimum(0);
        scrollBar.setVisibleAmount(rowNum);
        scrollBar.setBlockIncrement(rowNum);
        scrollBar.setValue(scrollBar.getValue() > scrollBar.getMaximum() ? scrollBar.getMaximum() : scrollBar.getValue());

        remove(view);
        view = null;
        add(getView(), BorderLayout.CENTER);
        for(int i = 0; i < view.getVisibleCellCount(); i++) {
        	JComponent component = view.getVisibleCellComponent(i);
        	component.removeMouseMotionListener((MouseMotionListener) component);
        }
        refreshView(storage);
        updateUI();
	}
	
	/**
	 * This method initializes view	
	 * 	
	 * @return beldetia.marvin.beans.MViewPane	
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
					if (e.getWheelRotation() > 0) {
						increaseView();
					} else if (e.getWheelRotation() < 0) {
						decreaseView();
					}
				}				
			});
			setViewParams();
		}
		return view;
	}

	/**
	 * This method initializes columnComboBox	
	 * 	
	 * @return javax.swing.JComboBox	
	 */
	@SuppressWarnings("unchecked")
	private JComboBox getColumnComboBox() {
		if (columnComboBox == null) {
			columnComboBox = new JComboBox();
			for (int i = 0; i < maxColNum; i++) {
				columnComboBox.addItem(String.valueOf(i + 1));
			}
			columnComboBox.setSelectedIndex(colNum - 1);
			columnComboBox.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					if (e.getStateChange() == ItemEvent.SELECTED) {
						refreshGridLayout();
					}
				}
			});
		}
		return columnComboBox;
	}
	
	/**
	 * Moves the scrollbar that way, that the first visible row is the 
	 * one that was after the last visible row.
	 */
	protected void increaseView() {
		scrollBar.setValue(scrollBar.getValue() + rowNum > scrollBar.getMaximum() ? scrollBar.getMaximum() : scrollBar.getValue() + rowNum);
	}
	
	/**
	 * Moves the scrollbar that way, that the last visible row is the 
	 * one that was before the first visible row.
	 */
	protected void decreaseView() {
		scrollBar.setValue(scrollBar.getValue() - rowNum < scrollBar.getMinimum() ? scrollBar.getMinimum() : scrollBar.getValue() - rowNum);
	}
	
	/**
	 * Close the molecule source that was used for retrieving molecules.
	 */
	public void close() {
		try {
			if (source != null) {
				source.close();
			}
		} catch (IOException e) {
			AlchemistError.showError("Could not close input file!", e);
		}
	}
	
	/**
	 * Sets the number of columns displayed.
	 * 
	 * @param colNum the number of columns to set. 
	 */
	public void setColNum(int colNum) {
		this.colNum =  maxColNum < colNum ? maxColNum : colNum;
		getColumnComboBox().setSelectedIndex(this.colNum - 1);
		refreshGridLayout();
	}
	
	/**
	 * Sets the number of rows displayed.
	 * 
	 * @param rowNum the number of rows to set.
	 */
	public void setRowNum(int rowNum) {
		this.rowNum =  maxRowNum < rowNum ?  maxRowNum: rowNum;
		getRowComboBox().setSelectedIndex(this.rowNum - 1);
		refreshGridLayout();
	}
	
}
