/*
 * Holds the settings for a molecule table and lets the user edit them in a modal dialog. The
 * settings cover the subset start and size, the maximum rows and columns, the SMILES and SD-field
 * display flags, the two font sizes and the chosen field names. Field names are collected by the
 * updateFields overloads into a map and list that initFields creates, so initFields must run
 * before any updateFields call. showDialog defers to actionPerformed through a one-shot Timer, and
 * showDialog0 then builds and shows the dialog. OK, or Enter in either number field, commits the
 * widget values through doIt and calls the view back with "showMolecules"; any other close keeps
 * the previous values.
 */
package beldetia.marvin.view.swing;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.view.MDocStorage;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.Timer;

/**
 * A single instance is the listener for the Timer, the buttons, the number fields, the check boxes
 * and the field font combo, so both handlers branch on the event source or the action command.
 */
public class TableOptions implements ActionListener, ItemListener {
	
    /**
     * FONT_SIZES lists the offered sizes 8 to 32. FONT_SIZE_INDEXES maps a size back to its
     * position in that list, for example 20 to 12, and holds -1 for sizes that are not offered; a
     * stored font size must lie in 0..39 when the dialog is built.
     */
    private static int[] FONT_SIZES;
    private static int[] FONT_SIZE_INDEXES = new int[40];
        
    private Frame parentFrame;
    private CallbackIface viewComponent;
    
    private JDialog dialog;
    
    private boolean canceled;
    
    private WholeNumberField startAtTextField;
    private WholeNumberField maxSizeTextField;
    private JComboBox maxColsCombo;
    private JComboBox maxRowsCombo;
    /**
     * Only enables or disables the subset widgets when the dialog is next built; doIt still reads
     * those fields when they are disabled.
     */
    private boolean subsetChangableValue = false;
    private int startAtValue;
    private int maxSizeValue;
    /**
     * Both limits are committed as the combo index plus one, so they come back as 1..99, or 100
     * for the "?" entry.
     */
    private int maxColsValue;
    private int maxRowsValue;
    
    private JCheckBox showSmilesCheckBox;
    private JCheckBox showFieldsCheckBox;
    private boolean showSmilesValue;
    private boolean showFieldsValue;
    private int fieldFontSize;
    private int smilesFontSize;
    private JLabel fieldFontSizeLabel;
    private JComboBox fieldFontSizeCombo;
    private JLabel smilesFontSizeLabel;
    private JComboBox smilesFontSizeCombo;
    
    private TwoLists fieldList;
    /**
     * sdFields holds every field name found so far, and selectedFields holds the chosen subset.
     * While allSelected is true, updateFields keeps selectedFields equal to all the names found.
     */
    private String[] sdFields = new String[0];
    private String[] selectedFields = new String[0];
    private boolean allSelected = true;
    
    /**
     * The map keys are the lower-cased names and only mark a name as seen; the list keeps the
     * spelling of each name as it first appeared, in discovery order.
     */
    private Map tmpFieldMap;
    private List tmpFieldList;
    
    static {
    	// Every size starts as "not offered", so an unlisted stored size later falls back to the
    	// first combo entry.
    	for (int i = 0; i < FONT_SIZE_INDEXES.length; i++) {
    		FONT_SIZE_INDEXES[i] = -1;
    	}
    	FONT_SIZES = new int[25];
    	for (int i = 0; i < FONT_SIZES.length; i++) {
    		// For example, i = 0 gives size 8 and i = 24 gives size 32.
    		int k = 8 + i;
    		FONT_SIZES[i] = k;
    		FONT_SIZE_INDEXES[k] = i;
    	}
    }
    
    /**
     * Creates a new TableOptions object, to handle the table options such as
     * the molecule subset size, visible size, field and smiles settings.
     *
     * @param c the component which options to handle
     * @param f the parent frame which is the dialog parent
     */
    public TableOptions(CallbackIface c, Frame f) {
        this.viewComponent = c;
        this.parentFrame = f;
    }
    
    /**
     * Clears the discovered names but leaves selectedFields and allSelected untouched, so an
     * explicit selection survives a rescan.
     */
    public void initFields() {
    	tmpFieldMap = new HashMap();
    	tmpFieldList = new ArrayList();
    	sdFields = new String[0];
    }
    
    public void updateFields(MDocument doc) {
        if (doc != null) {
        	boolean changed = false;
            Map map = tmpFieldMap;
            List list = tmpFieldList;
            // Assumes the main molecule graph of every document is a Molecule; the cast fails
            // otherwise.
            Molecule m = (Molecule)doc.getMainMoleculeGraph();
            int n = m.getPropertyCount();
            for (int k = 0; k < n; k++) {
                String name = m.getPropertyKey(k);
                String lname = name.toLowerCase();
                // A growing map size shows that the lower-cased key is new. If "logP" is seen
                // after "LOGP", the size stays the same, so the second spelling is dropped.
                int size = map.size();
                map.put(lname, Boolean.TRUE);
                if (map.size() != size) {
                	list.add(name);
                	changed = true;
                }
            }
            if (changed) {
            	// Both arrays are rebuilt only when a new name was added, which spares the copy
            	// for documents that bring nothing new.
            	list.toArray(sdFields = new String[list.size()]);
            	if (allSelected) {
            		list.toArray(selectedFields = new String[list.size()]);
            	}
            }
        }
    }
    
    public void updateFields(MDocStorage ds) {
        // Only the documents the storage reports as cached are scanned; a record that is
        // unavailable, cancelled or fails with an IOException is skipped and adds no names.
        int[] indices = ds.getCachedDocIndices();
        for (int i = 0; i < indices.length; i++) {
            int k = indices[i];
            try {
                MDocument doc = ds.getMainDoc(k, null);
                updateFields(doc);
            } catch (MDocStorage.RecordUnavailableException ex) {
            } catch (MDocStorage.CancellationException ex) {
            } catch (IOException ex) {
            }
        }
    }
    
    /**
     * A null array is ignored, and null elements are skipped by the single-document overload.
     */
    public void updateFields(MDocument[] docarr) {
        if (docarr != null) {
            for (int i = 0; i < docarr.length; i++) {
                updateFields(docarr[i]);
            }
        }
    }
    
    /**
     * Returns the molecule subset selector enabled/disabled state
     *
     * @return true, if the molecule subset is changable, false otherway
     */
    public boolean isSubsetChangable() {
    	return subsetChangableValue;
    }
    
    /**
     * Sets the molecule subset selector enabled/disabled state
     *
     * @param b is the selector enabled during the next show
     */
    public void setSubsetChangable(boolean b) {
    	subsetChangableValue = b;
    }
    
    /**
     * Returns the start index used to select molecules from the molecule list
     *
     * @return the start index
     */
    public int getStartAt() {
    	return startAtValue;
    }
    
    /**
     * Sets the start index used to select molecules from the molecule list
     *
     * @param s the start index
     */
    public void setStartAt(int s) {
    	startAtValue = s;
    }
    
    /**
     * Returns the maximum size of the molecule list to select molecules
     *
     * @return maximum size
     */
    public int getMaxSize() {
    	return maxSizeValue;
    }
    
    /**
     * Sets the maximum size of the molecule list to select molecules
     *
     * @param n maximum size
     */
    public void setMaxSize(int n) {    	
        maxSizeValue = n;
    }
    
    /**
     * Returns the maximum number of columns of the component.
     *
     * @return the maximum number of columns
     */
    public int getMaxCols() {
		return maxColsValue;
	}
	
	/**
  	 * Sets the maximum number of columns of the component.
     *
     * @param v the maximum number of columns
    */    
	public void setMaxCols(int v) {
		maxColsValue = v;
	}
	
	/**
     * Returns the maximum number of rows of the component.
     *
     * @return the maximum number of rows
     */
    public int getMaxRows() {
		return maxRowsValue;
	}
	
	/**
  	 * Sets the maximum number of rows of the component.
     *
     * @param v the maximum number of rows
    */    
	public void setMaxRows(int v) {
		maxRowsValue = v;
	}
	
	/**
	 * Returns the flag of displaying molecules as SMILES strings.
	 *
	 * @return true if molecules are shown as SMILES strings
	 */
	public boolean getShowSmiles() {
	    return showSmilesValue;
	}
	
	/**
	 * Sets the displaying molecules as SMILES strings flag.
	 *
	 * @param v if true molecules are shown as SMILES strings
	 */
	public void setShowSmiles(boolean v) {
	    showSmilesValue = v;
	}
	
	/**
	 * Returns the flag of showing the values of SDF fields.
	 *
	 * @return true if the SDF fields are shown
	 */
	public boolean getShowFields() {
	    return showFieldsValue;
	}

    /**
	 * Sets the showing the values of SDF fields flag.
	 *
	 * @param v if true the SDF fields are to be shown
	 */
	public void setShowFields(boolean v) {
	    showFieldsValue = v;
	}
	
    /**
     * Gets the the SDF field label font size.
     *
     * @return the font size
    */
	public int getFieldFontSize() {
		return fieldFontSize;
	}
	
	/**
     * Sets the the SDF field label font size.
     *
     * @param v the font size
    */
	public void setFieldFontSize(int v) {
		fieldFontSize = v;
	}
	
	/**
     * Gets the the SMILES text font size.
     *
     * @return the font size
    */
	public int getSmilesFontSize() {
		return smilesFontSize;
	}
	
	/**
     * Sets the the SMILES text font size.
     *
     * @param v the font size
    */
	public void setSmilesFontSize(int v) {
		smilesFontSize = v;
	}
	
	/**
	 * Returns the selected fields of the molecule list
	 *
	 * @return selected fields
	 */
	public String[] getSelectedFields() {
		return selectedFields;
	}
	
	/**
	 * Sets the selected fields of the molecule list
	 *
	 * @param fields is the array of the selected fields
	 */
	public void setSelectedFields(String[] fields) {
		// The names are copied one by one, so later writes into the caller's array do not change
		// the selection; fields must not be null.
		selectedFields = new String[fields.length];
		for (int i = 0; i < fields.length; i++) {
			selectedFields[i] = fields[i];
		}
		// Clearing the flag stops updateFields from replacing this selection with all the names
		// found.
		allSelected = false;
	}
    
    /**
     * Shows the table options dialog.
     */
    public void showDialog() {
        // The non-repeating 20 ms timer fires on the event thread. There, actionPerformed sees the
        // Timer source and calls showDialog0, while showDialog itself returns before the modal
        // dialog opens.
        Timer t = new Timer(20, this);
        t.setRepeats(false);
        t.start();
    }

    private void showDialog0() {
                
        // The dialog is modal, so setVisible(true) below blocks until doIt or the cancel branch
        // hides it.
        dialog = new JDialog(parentFrame, "Recreate table", true);        
        dialog.setResizable(false);
        Container contentPane = dialog.getContentPane();
        GridBagLayout gbl;
        contentPane.setLayout(gbl = new GridBagLayout());
        
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;        
        gbc.anchor = GridBagConstraints.NORTHWEST;    
        gbc.insets.left = 10;
        gbc.insets.right = 10;    
		gbc.fill = GridBagConstraints.HORIZONTAL;    
		// Each add*Panel method adds its panel to the content pane and returns it, so constraints
		// can be set here; raising gridy stacks the panels in one column.
		gbl.setConstraints(addMoleculeSubsetPanel(dialog), gbc);
        gbc.gridy++;
        gbl.setConstraints(addVisibleCellsPanel(dialog), gbc);
        gbc.gridy++;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbl.setConstraints(addFieldsPanel(dialog), gbc);
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.insets.top = 20;
        gbc.gridy++;
        // The button row spans two cells and is centered without stretching, while the setting
        // panels above fill horizontally.
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.NONE;
        gbl.setConstraints(addOkCancelPanel(dialog), gbc);
        dialog.pack();
        try {
            // setLocationRelativeTo is looked up by reflection, and the Class objects are cached
            // in the static fields. Any failure is swallowed and leaves the dialog at its default
            // position.
            Method m = (jDialogClass == null ? (jDialogClass = classForName("javax.swing.JDialog")) : jDialogClass).
                getMethod("setLocationRelativeTo", new Class[] {componentClass == null ? (componentClass = classForName("java.awt.Component")) : componentClass});
            m.invoke(dialog, new Object[] {parentFrame});
        } catch (Exception ex) {}
        // Starts as canceled so that closing the window, Cancel and every other exit count as a
        // cancel; only doIt clears the flag.
        canceled = true;
        
        // Snapshot of the committed values, put back if the dialog ends canceled; selectedFields
        // and allSelected are not part of it.
        int prevStartAt = startAtValue;
        int prevMaxSize = maxSizeValue;
        int prevMaxRows = maxRowsValue;
        int prevMaxCols = maxColsValue;
        boolean prevShowSmiles = showSmilesValue;
        boolean prevShowFields = showFieldsValue;
        int prevFieldFontSize = fieldFontSize;
        int prevSmilesFontSize = smilesFontSize;
        
        dialog.setVisible(true);
        if (canceled) {
        	startAtValue = prevStartAt;
        	maxSizeValue = prevMaxSize;
            maxRowsValue = prevMaxRows;
            maxColsValue = prevMaxCols;
            showSmilesValue = prevShowSmiles;
        	showFieldsValue = prevShowFields;
        	fieldFontSize = prevFieldFontSize;
        	smilesFontSize = prevSmilesFontSize;
        } else {
            // Reached only after doIt ran; the view is told to redisplay with a null argument.
            viewComponent.callback("showMolecules", null);
        }
    }

    /**
     * The action commands "ok" and "cancel" are what actionPerformed matches on; the mnemonics
     * give Alt+O and Alt+C.
     */
    private JPanel addOkCancelPanel(JDialog dialog) {
        JPanel panel = new JPanel();
        dialog.getContentPane().add(panel);
        JButton btn;
        panel.add(btn = new JButton("OK"));
        btn.setActionCommand("ok");
        btn.setMnemonic('O');
        btn.addActionListener(this);
        panel.add(btn = new JButton("Cancel"));
        btn.setActionCommand("cancel");
        btn.setMnemonic('C');
        btn.addActionListener(this);
        return panel;
    }

    private JPanel addMoleculeSubsetPanel(JDialog dialog) {
        JPanel panel;
    
        dialog.getContentPane().add(panel = new JPanel());
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Molecule subset to display"), BorderFactory.createEmptyBorder(0, 5, 5, 5)));
        GridBagLayout gbl1;
        panel.setLayout(gbl1 = new GridBagLayout());      
        JLabel label;
        panel.add(label = new JLabel("Starting index:"));
        label.setEnabled(subsetChangableValue);
        GridBagConstraints gbc1 = new GridBagConstraints();
        gbc1.gridx = 0;
        gbc1.gridy = 0;
        gbc1.gridwidth = 1;
        gbc1.weightx = 1.0;
        gbc1.anchor = GridBagConstraints.NORTHWEST;    
        gbc1.insets.right = 10;
        gbl1.setConstraints(label, gbc1);    
        // Enter in this field or the size field sends an action event to this object, which
        // commits and closes the dialog the same way OK does.
        panel.add(startAtTextField = new WholeNumberField(startAtValue, 10, 1));
        startAtTextField.setHorizontalAlignment(SwingConstants.RIGHT);
        startAtTextField.setEnabled(subsetChangableValue);
        startAtTextField.addActionListener(this);   
        gbc1.gridx++;
        gbl1.setConstraints(startAtTextField, gbc1);    
        panel.add(label = new JLabel("Number of molecules or 0:"));
        label.setEnabled(subsetChangableValue);
        gbc1.gridx = 0;
        gbc1.gridy++;
        gbl1.setConstraints(label, gbc1);    
        panel.add(maxSizeTextField = new WholeNumberField(maxSizeValue, 10, 3));
        maxSizeTextField.setHorizontalAlignment(SwingConstants.RIGHT);
        maxSizeTextField.setEnabled(subsetChangableValue);
        maxSizeTextField.addActionListener(this);       
        gbc1.gridx++;
        gbl1.setConstraints(maxSizeTextField, gbc1);    
        return panel;
    }
    
    private JPanel addVisibleCellsPanel(JDialog dialog) {
        JPanel panel;
        
        dialog.getContentPane().add(panel = new JPanel());
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Maximum visible size"), BorderFactory.createEmptyBorder(0, 5, 5, 5)));
        GridBagLayout gbl1;
        panel.setLayout(gbl1 = new GridBagLayout());
        
        JLabel label;
        panel.add(label = new JLabel("Max. Rows:", SwingConstants.RIGHT));
        GridBagConstraints gbc1 = new GridBagConstraints();
        gbc1.gridx = 0;
        gbc1.gridy = 0;
        gbc1.gridwidth = 1;
        gbc1.weightx = 1.0;
        gbc1.fill = GridBagConstraints.HORIZONTAL;
        gbc1.anchor = GridBagConstraints.CENTER;    
        gbc1.insets.right = 10;
        gbl1.setConstraints(label, gbc1);    
        // Entries 0..98 read "1".."99" and entry 99 reads "?", so the combo index i stands for the
        // value i + 1.
        String[] list = new String[100];
        for (int i = 0; i < list.length - 1; i++) {
        	list[i] = String.valueOf(i+1);
        }
        list[list.length - 1] = "?";
        panel.add(maxRowsCombo = new JComboBox(list));
        // The stored value is turned back into an index. For example, 5 selects index 4 ("5"), and
        // 250 is above 100, so it selects "?" and later commits as 100.
        maxRowsCombo.setSelectedIndex(maxRowsValue <= list.length ? maxRowsValue - 1 : list.length - 1);
        gbc1.gridx++;
        gbc1.fill = GridBagConstraints.NONE;
        gbc1.anchor = GridBagConstraints.NORTHWEST;
        gbl1.setConstraints(maxRowsCombo, gbc1);    
        panel.add(label = new JLabel("Max. Columns:", SwingConstants.RIGHT));
        gbc1.gridx++;
        gbc1.fill = GridBagConstraints.HORIZONTAL;
        gbc1.anchor = GridBagConstraints.CENTER;    
        gbl1.setConstraints(label, gbc1);    
        panel.add(maxColsCombo = new JComboBox(list));
        maxColsCombo.setSelectedIndex(maxColsValue <= list.length ? maxColsValue - 1 : list.length - 1);
        gbc1.gridx++;
        gbc1.fill = GridBagConstraints.NONE;
        gbc1.anchor = GridBagConstraints.NORTHWEST;
        gbl1.setConstraints(maxColsCombo, gbc1);    
        return panel;
    }
    
    private JPanel addFieldsPanel(JDialog dialog) {        
        JPanel panel;
        
        dialog.getContentPane().add(panel = new JPanel());
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Fields"), BorderFactory.createEmptyBorder(0, 5, 5, 5)));
        GridBagLayout gbl1;
        panel.setLayout(gbl1 = new GridBagLayout());
        
        panel.add(showFieldsCheckBox = new JCheckBox("Show Fields"));
        showFieldsCheckBox.setActionCommand("showFields");
        showFieldsCheckBox.setSelected(showFieldsValue);
        showFieldsCheckBox.addItemListener(this);
        GridBagConstraints gbc1 = new GridBagConstraints();
        gbc1.gridx = 0;
        gbc1.gridy = 0;
        gbc1.gridwidth = 1;
        gbc1.weightx = 1.0;
        gbc1.weighty = 1.0;
        gbc1.anchor = GridBagConstraints.NORTHWEST;    
        gbc1.insets.right = 10;
        gbl1.setConstraints(showFieldsCheckBox, gbc1);  
       	panel.add(fieldFontSizeLabel = new JLabel("Font Size:", SwingConstants.RIGHT));
       	fieldFontSizeLabel.setEnabled(getShowFields());
        gbc1.gridx++;
        gbc1.fill = GridBagConstraints.HORIZONTAL;
        gbc1.anchor = GridBagConstraints.CENTER;    
        gbl1.setConstraints(fieldFontSizeLabel, gbc1);    
        // Both font combos share this one Integer array, and their start positions come from
        // FONT_SIZE_INDEXES.
        Integer[] list = new Integer[FONT_SIZES.length];
        int fieldfntszi = FONT_SIZE_INDEXES[fieldFontSize];
        int smilesfntszi = FONT_SIZE_INDEXES[smilesFontSize];
        for (int i = 0; i < list.length; i++) {
        	list[i] = new Integer(FONT_SIZES[i]);
        }
       	panel.add(fieldFontSizeCombo = new JComboBox(list));
       	// An unlisted size gives -1 and falls back to index 0, so a stored 40 would show and
       	// commit as 8.
       	fieldFontSizeCombo.setSelectedIndex(fieldfntszi >= 0 ? fieldfntszi : 0);
       	fieldFontSizeCombo.setEnabled(getShowFields());
       	fieldFontSizeCombo.setActionCommand("fieldFontSize");
       	// Only the field font combo gets an item listener and an action command; the SMILES combo
       	// has neither, and it is read only in doIt.
       	fieldFontSizeCombo.addItemListener(this);
       	gbc1.gridx++;
        gbc1.fill = GridBagConstraints.NONE;
        gbc1.anchor = GridBagConstraints.NORTHWEST;
        gbl1.setConstraints(fieldFontSizeCombo, gbc1);    
        panel.add(showSmilesCheckBox = new JCheckBox("Show SMILES"));
        showSmilesCheckBox.setSelected(showSmilesValue);
        showSmilesCheckBox.setActionCommand("showSmiles");
        showSmilesCheckBox.addItemListener(this);
        gbc1.gridx = 0;
        gbc1.gridy++;
        gbc1.anchor = GridBagConstraints.NORTHWEST;
        gbl1.setConstraints(showSmilesCheckBox, gbc1);    
       	panel.add(smilesFontSizeLabel = new JLabel("Font Size:", SwingConstants.RIGHT));
       	smilesFontSizeLabel.setEnabled(getShowSmiles());
        gbc1.gridx++;
        gbc1.fill = GridBagConstraints.HORIZONTAL;
        gbc1.anchor = GridBagConstraints.CENTER;    
        gbl1.setConstraints(smilesFontSizeLabel, gbc1);    
       	panel.add(smilesFontSizeCombo = new JComboBox(list));
       	smilesFontSizeCombo.setSelectedIndex(smilesfntszi >= 0 ? smilesfntszi : 0);
       	smilesFontSizeCombo.setEnabled(getShowSmiles());
       	gbc1.gridx++;
        gbc1.fill = GridBagConstraints.NONE;
        gbc1.anchor = GridBagConstraints.NORTHWEST;
        gbl1.setConstraints(smilesFontSizeCombo, gbc1);    
        gbc1.gridx = 0;
        gbc1.gridy++;
        gbc1.gridwidth = 3;
       	// TwoLists receives all the discovered names, the current selection and the all-selected
       	// flag; doIt reads the result back from it.
       	panel.add(fieldList = new TwoLists(sdFields, selectedFields, allSelected));
       	fieldList.setEnabled(showFieldsValue);
       	gbl1.setConstraints(fieldList, gbc1);    
        return panel;
    }
    
    public void actionPerformed(ActionEvent ev) {
        Object src = ev.getSource();
        if (src instanceof Timer) {
            // deferred display scheduled by showDialog()
            showDialog0();
            return;
        }
        String cmd = ev.getActionCommand();
        // The Timer case has already returned, so these are the number fields and the buttons.
        // Enter in either number field acts like OK.
        if (src == startAtTextField || src == maxSizeTextField || cmd.equals("ok")) {
			doIt();
		} else if (cmd.equals("cancel")) {
			dialog.setVisible(false);
		}
	}
    
    private void doIt() {
    	startAtValue = startAtTextField.getValue();
    	maxSizeValue = maxSizeTextField.getValue();
    	// A combo with no selection gives index -1, so the saved value becomes 0.
    	maxRowsValue = maxRowsCombo.getSelectedIndex()+1;
    	maxColsValue = maxColsCombo.getSelectedIndex()+1;
    	showFieldsValue = showFieldsCheckBox.isSelected();
    	showSmilesValue = showSmilesCheckBox.isSelected();
        // The combo index is turned back into a point size, for example index 6 into 14.
        fieldFontSize = FONT_SIZES[fieldFontSizeCombo.getSelectedIndex()];
        smilesFontSize = FONT_SIZES[smilesFontSizeCombo.getSelectedIndex()];
    	selectedFields = fieldList.getListData2();
    	allSelected = fieldList.getAllSelected();
    	// canceled is cleared in the same event handler, before the blocked setVisible(true) in
    	// showDialog0 returns and tests it.
    	dialog.setVisible(false);
    	canceled = false;
    }
    
    public void itemStateChanged(ItemEvent ev) {
        Object src = ev.getSource();
        // Check boxes switch the matching font label and combo on or off, and for fields also the
        // name lists. This is done directly from the event's new state, because the check box
        // values are stored only in doIt.
        if (src instanceof AbstractButton) {
        	AbstractButton b = (AbstractButton)src;
            String cmd = b.getActionCommand();
            if (cmd.equals("showFields")) {
            	boolean enable = ev.getStateChange() == ItemEvent.SELECTED;
            	fieldList.setEnabled(enable);
            	fieldFontSizeLabel.setEnabled(enable);
            	fieldFontSizeCombo.setEnabled(enable);
            }
            if (cmd.equals("showSmiles")) {
            	boolean enable = ev.getStateChange() == ItemEvent.SELECTED;
            	smilesFontSizeLabel.setEnabled(enable);
            	smilesFontSizeCombo.setEnabled(enable);
            }
        } else if (src instanceof JComboBox) {
        	// Only SELECTED events count, which skips the DESELECTED event that comes before each
        	// change. Picking 14 in the field combo also moves the SMILES combo to 14, and the
        	// SMILES combo can still be changed on its own afterwards.
        	if (ev.getStateChange() == ItemEvent.SELECTED) {
            	JComboBox cb = (JComboBox)src;
        		String cmd  = cb.getActionCommand();
        		if (cmd.equals("fieldFontSize")) {
        			smilesFontSizeCombo.setSelectedIndex(cb.getSelectedIndex());
        		}
            }

        }
	}

    /**
     * A missing class is rethrown as NoClassDefFoundError with the same message, so callers need
     * not handle a checked exception.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Filled lazily by showDialog0 on first use and then reused by every later dialog.
     */
    static Class componentClass;
    static Class jDialogClass;

}
