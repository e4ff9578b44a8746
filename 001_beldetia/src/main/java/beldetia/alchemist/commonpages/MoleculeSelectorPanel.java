/*
 * Lets the user pick a molecule file and choose which of its molecules to exclude, then passes the
 * file path and the exclusion map to shared page state. The panel registers itself on its own
 * notifier. When the file text box reports PROPERTY_KEY_FILE_CHANGED, propertyChange clears the
 * selector's exclusions and reloads molecules from the new path. The chooser's directory is
 * restored in enterPage and saved persistently in leavePage.
 */
package beldetia.alchemist.commonpages;

import beldetia.alchemist.AlchemistPage;
import beldetia.alchemist.utils.AlchemistFileChooser;
import beldetia.alchemist.utils.AlchemistFileTextBox;
import beldetia.alchemist.utils.AlchemistMoleculeSelector;
import beldetia.alchemist.utils.AlchemistState;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class MoleculeSelectorPanel extends AlchemistPage implements
		PropertyChangeListener {
	
	private static final long serialVersionUID = 5699907978954197259L;
	public static final String PROPERTY_KEY_FILE_CHANGED = "MoleculeSelectorPanel_FileChanged";
	public static final String PROPERTY_KEY_EXCLUDE_HASHMAP = "MoleculeSelectorPanel_ExcludeHashmap";
	public static final String PROPERTY_KEY_MOLECULE_FILE_NAME = "MoleculeSelectorPanel_MoleculeFile";
	public static final String PROPERTY_KEY_LAST_USED_DIR = "MoleculeSelectorPanel_LastUsedDir";
	private JPanel contentPanel = null;
	private AlchemistMoleculeSelector moleculeSelector = null;
	private AlchemistFileTextBox fileTextBox = null;
	private AlchemistFileChooser openDialog = null;

	public MoleculeSelectorPanel() {
		// Registration comes before initialize, so a change event that the text box fires on this
		// notifier reaches propertyChange.
		getNotifier().addPropertyChangeListener(this);
		initialize();
	}

	private void initialize() {
		// Errors while building the chooser are swallowed, so openDialog stays null if
		// construction fails.
		try{
			openDialog = new AlchemistFileChooser(true);
	    	openDialog.addDefaultOpenFileFilters();
		}catch (Exception e) {
		}
        this.setLayout(new BorderLayout());
        this.setSize(new Dimension(399, 232));
        this.add(getContentPanel(), java.awt.BorderLayout.CENTER);
	}

	public boolean isCorrect() {
		// The page is complete only when the typed path names a readable file; an empty or missing
		// path fails canRead.
		File sourceFile = new File(fileTextBox.getFilePath());
		return sourceFile.canRead();
	}

	public void enterPage(AlchemistState state) {
		String path = (String) state.getProperty(PROPERTY_KEY_LAST_USED_DIR);
		if(path!=null){
			openDialog.setCurrentDirectory(new File(path));
		}
	}

	public void leavePage(AlchemistState state) {
		// Stores the exclusion map and the chosen path for later pages; only the directory is made
		// persistent.
		state.setProperty(PROPERTY_KEY_EXCLUDE_HASHMAP,getMoleculeSelector().getExcludeMap());
		state.setProperty(PROPERTY_KEY_MOLECULE_FILE_NAME, getFileTextBox().getFilePath());
		state.setPersistentProperty(PROPERTY_KEY_LAST_USED_DIR, openDialog.getCurrentDirectory().getAbsolutePath());
	}

	/**
	 * This method initializes contentPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getContentPanel() {
		if (contentPanel == null) {
			contentPanel = new JPanel();
			contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
			contentPanel.setLayout(new BorderLayout());
			contentPanel.add(getMoleculeSelector(), BorderLayout.CENTER);
			contentPanel.add(getFileTextBox(), BorderLayout.NORTH);
		}
		return contentPanel;
	}

	private AlchemistFileTextBox getFileTextBox() {
		if (fileTextBox == null) {
			// The text box takes the chooser and the notifier, so it must be built after
			// initialize creates openDialog; it reports edits under PROPERTY_KEY_FILE_CHANGED.
			fileTextBox = new AlchemistFileTextBox(openDialog,
					getNotifier(), "Molecule file:",
					false, PROPERTY_KEY_FILE_CHANGED);
			fileTextBox.setClearButtonVisible(false);
		}
		return fileTextBox;
	}
	
	/**
     * This method initializes moleculeSelector	
     * 	
     * @return beldetia.alchemist.utils.AlchemistMoleculeSelector	
     */
    private AlchemistMoleculeSelector getMoleculeSelector() {
        if (moleculeSelector == null) {
            moleculeSelector = new AlchemistMoleculeSelector(5,1, false);
            moleculeSelector.addMouseListener(new java.awt.event.MouseAdapter() {

                @Override
				public void mouseClicked(java.awt.event.MouseEvent e) {
                    super.mouseClicked(e);
                }

                @Override
				public void mouseExited(java.awt.event.MouseEvent e) {
                    super.mouseExited(e);
                }
            });
        }
        return moleculeSelector;
    }
    
    public void propertyChange(PropertyChangeEvent e) {
        if (e.getPropertyName().equals(PROPERTY_KEY_FILE_CHANGED)) {
            // Exclusions are cleared on every file change, even when the new path is empty and
            // nothing is imported.
            getMoleculeSelector().resetExcludedMap();
            if (!(getFileTextBox().getFilePath().equalsIgnoreCase(""))) {
                getMoleculeSelector().importMolecules(getFileTextBox().getFilePath());
            }
        }
    }

}
