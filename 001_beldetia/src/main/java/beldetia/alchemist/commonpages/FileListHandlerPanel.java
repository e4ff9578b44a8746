/*
 * Lets the user build a list of input files through a multi-select chooser and remove entries from
 * that list, then hands the list and the chooser's last directory to shared page state. The Add
 * and Remove buttons and the Delete key all edit one DefaultListModel behind the JList. Add and
 * Remove announce the change through the page notifier under PROPERTY_KEY_INPUT_FILE_LIST.
 * enterPage restores the chooser directory. leavePage stores that directory persistently and
 * stores the files as an array.
 */
package beldetia.alchemist.commonpages;

import beldetia.alchemist.AlchemistPage;
import beldetia.alchemist.utils.AlchemistFileChooser;
import beldetia.alchemist.utils.AlchemistState;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

public class FileListHandlerPanel extends AlchemistPage{


	private static final long serialVersionUID = -1923661099622302455L;
	/**
	 * Key for the chooser directory; it is read in enterPage and written persistently in
	 * leavePage.
	 */
	public static final String PROPERTY_KEY_LAST_USED_DIR = "FileListHandlerPanel_LastUsedDir";
    /**
     * Key for the file list; notifier events carry an Enumeration of the model's elements, while
     * leavePage stores an Object array.
     */
    public static final String PROPERTY_KEY_INPUT_FILE_LIST = "FileListHandlerPanel_InputFileList";
	private JPanel pnlEast = null;
	private JButton buttAdd = null;
	private JButton buttRemove = null;
	private JScrollPane scrlPane = null;
	private JList lstFile = null;
	/**
	 * Multi-select chooser used by the Add button; resetOpenDialog may replace it with a new
	 * instance after each successful add.
	 */
	private AlchemistFileChooser openDialog = null;

	public FileListHandlerPanel() {
		initialize();
	}

	/**
	 * This method initializes this
	 * 
	 */
	private void initialize() {
		this.setLayout(new BorderLayout());
		this.setSize(380, 380);
		this.setMinimumSize(new Dimension(300,300));
        this.setPreferredSize(new Dimension(380,380));
		// The east panel is built before the scroll pane, so buttRemove already exists when the
		// list's selection listener first runs.
		this.add(getPnlEast(),BorderLayout.EAST);
		this.add(getScrlPane(),BorderLayout.CENTER);
		openDialog = new AlchemistFileChooser(true);
        openDialog.setMultiSelectionEnabled(true);
        openDialog.addDefaultOpenFileFilters();
	}

	/**
	 * This method initializes pnlEast	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getPnlEast() {
		if (pnlEast == null) {
			pnlEast = new JPanel();
			// The recursive call returns the panel just assigned to the field, so BoxLayout
			// receives the same container it lays out.
			pnlEast.setLayout(new BoxLayout(getPnlEast(), BoxLayout.Y_AXIS));
			pnlEast.setPreferredSize(new Dimension(120, 10));
			pnlEast.setBorder(BorderFactory.createEmptyBorder(10, 5, 0, 5));
			pnlEast.add(getButtAdd(), null);
			pnlEast.add(getButtRemove(), null);
		}
		return pnlEast;
	}

	/**
	 * This method initializes buttAdd	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getButtAdd() {
		if (buttAdd == null) {
			buttAdd = new JButton();
            buttAdd.setVerticalAlignment(SwingConstants.CENTER);
            buttAdd.setText("Add File");
            buttAdd.setMaximumSize(new Dimension(120, 23));
            buttAdd.setAlignmentX(0.5f);
            buttAdd.addActionListener(new java.awt.event.ActionListener() {

                public void actionPerformed(java.awt.event.ActionEvent e) {
                    // The chooser is modal with no parent, so this blocks until the user approves
                    // or cancels.
                    if (openDialog.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                        File[] myFileArray = openDialog.getSelectedFiles();
                        if (myFileArray != null) {
                            for (int i = 0; i < myFileArray.length; i++) {
                                ((DefaultListModel) lstFile.getModel()).addElement(myFileArray[i]);
                            }
                        }
                        // Swaps in a fresh chooser that keeps the current directory, so the next
                        // Add starts from the same place.
                        resetOpenDialog();
                        getNotifier().firePropertyChange(PROPERTY_KEY_INPUT_FILE_LIST,null,((DefaultListModel) lstFile.getModel()).elements());
                    }
                    // Runs even when the dialog was cancelled, so a directory the user browsed to
                    // is still reported.
                    getNotifier().firePropertyChange(PROPERTY_KEY_LAST_USED_DIR,null,openDialog.getCurrentDirectory().getAbsolutePath());
                }
            });
		}
		return buttAdd;
	}

	/**
	 * This method initializes buttRemove	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getButtRemove() {
		if (buttRemove == null) {
			buttRemove = new JButton();
            buttRemove.setText("Remove File");
            buttRemove.setMaximumSize(new Dimension(120, 23));
            // Starts disabled; the list's selection listener enables it only while an entry is
            // selected.
            buttRemove.setEnabled(false);
            buttRemove.setAlignmentX(0.5f);
            buttRemove.addActionListener(new java.awt.event.ActionListener() {

                public void actionPerformed(java.awt.event.ActionEvent e) {
                    if (lstFile.getSelectedIndex() != -1) {
                        removeFromList();
                    }
                    // Fires even when nothing was selected or the user declined, so listeners may
                    // see an unchanged list.
                    getNotifier().firePropertyChange(PROPERTY_KEY_INPUT_FILE_LIST,null,((DefaultListModel) lstFile.getModel()).elements());
                }
            });
		}
		return buttRemove;
	}

	/**
	 * This method initializes scrlPane	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getScrlPane() {
		if (scrlPane == null) {
			scrlPane = new JScrollPane();
            scrlPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
            scrlPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 0));
            scrlPane.setViewportView(getLstFile());
		}
		return scrlPane;
	}

	/**
	 * This method initializes lstFile	
	 * 	
	 * @return javax.swing.JList	
	 */
	 public JList getLstFile() {
	        if (lstFile == null) {               
	            lstFile = new JList();
	            lstFile.setModel(new DefaultListModel()); 
	            lstFile.setBorder(BorderFactory.createLineBorder(Color.gray, 1));
	            lstFile.addListSelectionListener(new javax.swing.event.ListSelectionListener() {

	                public void valueChanged(javax.swing.event.ListSelectionEvent e) {
	                    // getSelectedIndex returns -1 when the selection is empty, which disables
	                    // Remove.
	                    buttRemove.setEnabled(lstFile.getSelectedIndex() != -1);
	                }
	            });
	            lstFile.addKeyListener(new java.awt.event.KeyAdapter() {

	                public void keyPressed(java.awt.event.KeyEvent e) {
	                    if (e.getKeyCode() == KeyEvent.VK_DELETE) {
	                        removeFromList();
	                    }
	                }
	            });
	            
	        }
	        return lstFile;
	    }
	 
	 /**
	  * The cast holds because every element added comes from the chooser's File array; an index
	  * outside 0..size-1 makes DefaultListModel throw.
	  */
	 public File getFile(int index){
		 File result = null;
		 result = (File) ((DefaultListModel)lstFile.getModel()).get(index);
		 return result;
	 }
	 
	 public int getFileCount(){
		 return lstFile.getModel().getSize();
	 }
	    
	    /**
	     * The page counts as complete once at least one file is listed.
	     */
	    public boolean isCorrect() {
	        return (((DefaultListModel) getLstFile().getModel()).size() > 0);
	    }
	    
	    public AlchemistFileChooser getFileChooser(){
	    	return openDialog;
	    }
	    
	    public void enterPage(AlchemistState state) {
			String path = (String) state.getProperty(PROPERTY_KEY_LAST_USED_DIR);
			if(path!=null){
				openDialog.setCurrentDirectory(new File(path));
			}
	    }

	    /**
	     * The directory outlives the session as a persistent property, while the file list is
	     * stored as an ordinary property.
	     */
	    public void leavePage(AlchemistState state) {
	    	state.setPersistentProperty(PROPERTY_KEY_LAST_USED_DIR, openDialog.getCurrentDirectory().getAbsolutePath());
	    	state.setProperty(PROPERTY_KEY_INPUT_FILE_LIST, ((DefaultListModel)lstFile.getModel()).toArray());
	    }
	    
	    /**
	     * Asks for confirmation and then removes every selected entry, although the prompt names
	     * only the first selected value.
	     */
	    final void removeFromList() {
	        if (JOptionPane.showConfirmDialog(
	                scrlPane.getParent(),
	                new StringBuffer().append("Do You want to remove the following file from the list\n").append(lstFile.getSelectedValue()).append("?").toString(),
	                "Remove Confirmation",
	                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
	            int[] indices = lstFile.getSelectedIndices();
	            // Removing from the highest index down keeps the remaining indices valid. For a
	            // selection of {1, 3}, index 3 goes first and index 1 still points to the intended
	            // entry; in ascending order, removing index 1 would shift the entry at 3 to 2.
	            for (int i = indices.length - 1; i > -1; i--) {
	                ((DefaultListModel) lstFile.getModel()).remove(indices[i]);
	            }
	        }
	    }
	    
	    private void resetOpenDialog() {
	        try {
	            File currentDirectory = openDialog.getCurrentDirectory();
	            openDialog.closeAccessory();
	            openDialog = new AlchemistFileChooser(true);
	            openDialog.setMultiSelectionEnabled(true);
	            // The old directory is reused only if it still exists as a directory; otherwise
	            // the new chooser keeps its own default.
	            if (currentDirectory.isDirectory() && currentDirectory.exists()) {
	                openDialog.setCurrentDirectory(currentDirectory);
	            }
	        } catch (Exception e) {
	        }
	    }

}
