/*
 * Serves as a JFileChooser accessory that previews the molecules of the currently selected file,
 * one at a time. It listens for selected-file changes on the chooser; for each new path it opens a
 * fresh MolImporter, replaces the MViewPane and shows the first molecule. Molecules are read
 * lazily, one ahead of the shown one, and cached in myMoleculeList, so Prev steps back through the
 * cache while Next reads further from the importer. Unchecking the checkbox hides the preview;
 * checking it again replays the last event to reload. close() releases the importer.
 */
package beldetia.alchemist.utils;

import beldetia.alchemist.AlchemistError;
import beldetia.formats.MolImporter;
import beldetia.marvin.beans.MViewPane;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * The <code>AlchemistMViewAccessory</code> is an accessory for JFileChooser.
 * It shows a preview of the molecules in the selected file, with buttons 
 * for stepping between them and a checkbox for switching the preview on or off.     
 */
public class AlchemistMViewAccessory extends JPanel implements PropertyChangeListener {
	
	private static final long serialVersionUID = -5123713451624419144L;

	private JCheckBox chkPreview = null;

	private JPanel pnlMain = null;

	private MViewPane myMView = null;
	
	/**
	 * Index into myMoleculeList of the molecule on screen; it is set to -1 for a new file so that
	 * the first showView(false) moves it to 0.
	 */
	private int molPos;
	
	/**
	 * Molecules read so far, in file order; the list is cleared whenever a different file is
	 * selected.
	 */
	private LinkedList myMoleculeList = new LinkedList();
	
	/**
	 * Set once the importer returns null or cannot skip past an unreadable record; after that,
	 * Next no longer reads from the importer.
	 */
	private boolean noMoreMolecules;
	
	private MolImporter myImporter = new MolImporter();

	/**
	 * Absolute path of the previewed file, compared case-insensitively so that reselecting the
	 * same file does not reload it; setting it to "" forces a reload.
	 */
	private String lastFileName = new String("");

	private JPanel pnlContainer = null;  

	private JLabel lblError = null;
	
	/**
	 * Kept so the checkbox can redisplay the current file without a new chooser event.
	 */
	private PropertyChangeEvent lastEvent = null;

	private JPanel pnlButtons = null;

	private JButton buttPrev = null;

	private JButton buttNext = null;

	/**
	 * This is the default constructor
	 */
	public AlchemistMViewAccessory(JFileChooser chooser) {
		super();
		chooser.addPropertyChangeListener(this);
		// Must run before initialize, because getPnlContainer adds myMView to the container and
		// adding a null component would throw.
		initMView();
		initialize();
	}

	/**
	 * A new MViewPane is created.  
	 */
	private void initMView() {
		
		myMView = new MViewPane();
		// A single one-by-one cell with selection switched off.
		myMView.setParams("rows=1\ncols=1\nvisibleRows=1\nselectable=false");
		myMView.setPopupMenusEnabled(false);
		myMView.setDetachable(false);
		
	}

	/**
	 * This method initializes this
	 * 
	 */
	private void initialize() {
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		this.setSize(new java.awt.Dimension(120,160));
		this.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		this.setMaximumSize(new java.awt.Dimension(110,130));
		this.setMinimumSize(new java.awt.Dimension(110,130));
		this.setPreferredSize(new java.awt.Dimension(120,160));
		this.add(getPnlMain(), null);
	}

	/**
	 * This method initializes chkPreview	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	private JCheckBox getChkPreview() {
		if (chkPreview == null) {
			chkPreview = new JCheckBox();
			chkPreview.setText("Show preview");
			chkPreview.setMinimumSize(new java.awt.Dimension(100,20));
			chkPreview.setPreferredSize(new java.awt.Dimension(100,20));
			chkPreview.setSelected(true);
			chkPreview.setMaximumSize(new java.awt.Dimension(120,20));
			chkPreview.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Unchecking hides the view, the error label and the buttons. Rechecking
					// clears lastFileName so that propertyChange does not skip the unchanged path,
					// then reloads the file from its first molecule.
					if (!chkPreview.isSelected()) {
						myMView.setVisible(false);
						lblError.setVisible(false);
						pnlButtons.setVisible(false);
					} else if (lastEvent != null) {
						lastFileName = "";
						propertyChange(lastEvent);
					}
				}

			});
		}
		return chkPreview;
	}

	/**
	 * This method initializes pnlMain	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getPnlMain() {
		if (pnlMain == null) {
			pnlMain = new JPanel();
			pnlMain.setLayout(new BorderLayout());
			pnlMain.setMaximumSize(new java.awt.Dimension(110,150));
			pnlMain.setMinimumSize(new java.awt.Dimension(110,150));
			pnlMain.setPreferredSize(new java.awt.Dimension(110,150));
			pnlMain.add(getChkPreview(), java.awt.BorderLayout.SOUTH);
			pnlMain.setAlignmentY(1.0f);
			pnlMain.setAlignmentX(1.0f);
			pnlMain.add(getPnlContainer(), BorderLayout.CENTER);
		}
		return pnlMain;
	}
	
	
	/**
	 * Shows the next (by <b>prevPressed</b> is false) or the previous 
	 * (by <b>prevPressed</b> is true) molecule of the selected file in the MView preview. 
	 * @param prevPressed indicates to show the next or the previous molecule. 
	 */
	private void showView(boolean prevPressed) {
		// Trace for a new file: the cache is empty, so m0 is read and cached; molPos goes from -1
		// to 0; m1 is read ahead, giving cache [m0, m1]; m0 is shown with Prev disabled and Next
		// enabled. Pressing Next moves molPos to 1, the next read returns null, so noMoreMolecules
		// is set and Next becomes disabled.
		Molecule myMolecule = null;
		if (myMoleculeList.isEmpty()) { 
			try {
				myMolecule = myImporter.read();
				myMoleculeList.addLast(myMolecule);
			} catch (Exception e) {
				// If even the first molecule cannot be read, only the "Can't show" label stays
				// visible.
				myMView.setVisible(false);
				pnlButtons.setVisible(false);
				lblError.setVisible(true);
				return;
			}
		} 
		if (prevPressed) {
			molPos--;
		} else {
			molPos++;

			if (!noMoreMolecules) {
				try {
					myMolecule = myImporter.read();
					if (myMolecule == null) {
						noMoreMolecules = true;
					} else {
						myMoleculeList.addLast(myMolecule);
					}
				} catch (Exception e) {
					// The bad record adds nothing to the cache in this step; reading stops for
					// good only when the importer cannot skip past it.
					if (!myImporter.skipToNext()) {
						noMoreMolecules = true;
					}
				}
			}
		}
		myMView.setVisible(true);
		lblError.setVisible(false);
		pnlButtons.setVisible(true);
		myMView.setM(0, (Molecule) myMoleculeList.get(molPos));
		
		// Prev is enabled except at the first molecule, and Next is enabled except at the last
		// cached one. This is why the read-ahead above is needed to know whether Next can be
		// offered.
		buttPrev.setEnabled(molPos != 0);
		buttNext.setEnabled(molPos != myMoleculeList.size() - 1);
		
		pnlContainer.updateUI();
	}

	/**
	 * A listener for the FileChooser. If a new file is selected, 
	 * the MView panel is updated and the first molecule of the file
	 * is painted in it.
	 * @param evt the event fired by the FileChooser 
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		String propertyName = evt.getPropertyName();
		// Other chooser properties are ignored; a null selection only triggers a repaint.
		if (propertyName.equals(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY)) {
			lastEvent = evt;
			File selection = (File) evt.getNewValue();
			if (selection != null) {				
				String name = (String) selection.getAbsolutePath();
				if (!name.equalsIgnoreCase(lastFileName)) { 
					lastFileName = name;
					// State is reset even when the preview is off, so that rechecking through the
					// replayed event starts from the first molecule.
					myMoleculeList.clear();
					noMoreMolecules = false;
					molPos = -1;
					if (name != null && chkPreview.isSelected()) {
						try {
							// Each file gets a new importer and a freshly configured MViewPane in
							// the container's centre. If setting the file name fails, the error
							// label is shown instead.
							myImporter = new MolImporter();
							myImporter.setFileName(name);
							pnlContainer.remove(myMView);
							initMView();
							pnlContainer.add(myMView ,BorderLayout.CENTER);
							showView(false);
						} catch (Exception e) {
							myMView.setVisible(false);
							lblError.setVisible(true);
							pnlButtons.setVisible(false);
						}
					}
				}
			}
			repaint();
		} 
	}

	/**
	 * This method initializes pnlContainer	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getPnlContainer() {
		if (pnlContainer == null) {
			// Hidden at start and shown at the top of the container whenever a file cannot be
			// previewed.
			lblError = new JLabel();
			lblError.setText("Can't show");
			lblError.setHorizontalTextPosition(SwingConstants.CENTER);
			lblError.setHorizontalAlignment(SwingConstants.CENTER);
			lblError.setFont(new java.awt.Font("MS Sans Serif",java.awt.Font.BOLD,11));
			lblError.setOpaque(false);
			lblError.setVisible(false);
			pnlContainer = new JPanel();
			pnlContainer.setLayout(new BorderLayout());
			pnlContainer.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.gray, 1), BorderFactory.createEmptyBorder(2, 2, 2, 2)));
			pnlContainer.setBackground(Color.white);
			pnlContainer.setPreferredSize(new java.awt.Dimension(106,126));
			pnlContainer.add(myMView, BorderLayout.CENTER);
			pnlContainer.add(lblError, BorderLayout.NORTH);
			pnlContainer.add(getPnlButtons(), BorderLayout.SOUTH);
		}
		return pnlContainer;
	}

	/**
	 * This method initializes pnlButtons	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getPnlButtons() {
		if (pnlButtons == null) {
			pnlButtons = new JPanel();
			pnlButtons.setLayout(new BorderLayout());
			pnlButtons.setOpaque(false);
			// Hidden until showView has displayed a molecule.
			pnlButtons.setVisible(false);
			pnlButtons.add(getButtPrev(), java.awt.BorderLayout.WEST);
			pnlButtons.add(getButtNext(), java.awt.BorderLayout.EAST);
		}
		return pnlButtons;
	}

	/**
	 * This method initializes buttPrev	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getButtPrev() {
		if (buttPrev == null) {
			buttPrev = new JButton();
			buttPrev.setText("<");
			buttPrev.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					showView(true);				
				}

			});
		}
		return buttPrev;
	}

	/**
	 * This method initializes buttNext	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getButtNext() {
		if (buttNext == null) {
			buttNext = new JButton();
			buttNext.setText(">");
			buttNext.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					showView(false);					
				}

			});
		}
		return buttNext;
	}

	/**
	 * Closes the molecule importer
	 */
	public void close() {
		// Closes the importer of the most recently previewed file; an IOException is reported
		// through AlchemistError instead of being thrown.
		try {
			myImporter.close();
		} catch (IOException e) {
			AlchemistError.showError(e);
		}
	}
}
