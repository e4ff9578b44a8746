/*
 * Swing page for editing a reaction library. One Vector of ListableMolecule items backs both the
 * reaction list and the combo box through a single DefaultComboBoxModel, and the selected item is
 * spread over a sketch pane, a rule editor, an example editor, a property table and per-reactant
 * standardization builders. When the selection changes, saveCurrentReactionToList first writes the
 * editors back into the item at lastSelected, and refreshPanelInformations then loads the new
 * item; the loading flag holds both off while a file is read. Files are read with MolImporter in
 * two passes (count, then import) behind a progress popup, and written with MolExporter. Embedded
 * mode adds Apply and Cancel buttons; standalone mode adds a banner and starts with a placeholder
 * reaction.
 */
package beldetia.alchemist.reactor.reactioneditor;

import beldetia.alchemist.AlchemistBanner;
import beldetia.alchemist.AlchemistError;
import beldetia.alchemist.AlchemistPage;
import beldetia.alchemist.configbuilder.ConfigBuilder;
import beldetia.alchemist.configbuilder.standardizer.StandardizerConfigItemGroup;
import beldetia.alchemist.utils.AlchemistFileChooser;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.alchemist.utils.ListableMolecule;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.marvin.beans.MSketchPane;
import beldetia.marvin.common.swing.modules.MolFileFilter;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.BasicInternalFrameUI;

import org.dom4j.DocumentException;

/**
 * THIS CLASS IS THE CONTAINER CLASS OF REACTION EDITOR COMPONENTS.
 */
public class ReactionEditorPanel extends AlchemistPage implements
		PropertyChangeListener {
	private static final long serialVersionUID = 3994434556439425010L;
	/**
	 * Values for mode. Embedded mode puts Apply and Cancel at the bottom of the page; standalone
	 * mode shows the banner and starts with a placeholder reaction.
	 */
	public static final int STANDALONE_MODE = 0;
	public static final int EMBEDDED_MODE = 1;
	/**
	 * Used both as the Apply action name and as the Apply button text.
	 */
	public static final String APPLY = "Apply";
	public static final String CANCEL = "Cancel";
	/**
	 * Prefix for reactions created by ADD_REACTION_ACTION, followed by the new item's one-based
	 * position.
	 */
	private static final String DEFAULT_REACTION_NAME = "New reaction ";
	JPopupMenu fileMenuPopup = new JPopupMenu("File Operations");
	/**
	 * Property keys gathered from imported reactions, kept in case-insensitive sorted order with
	 * no case-insensitive duplicates and no reserved names; APPLY_ACTION and the property panel
	 * both use this list.
	 */
	private Vector properties = new Vector();

	/**
	 * Reaction rebuilt from the sketch by saveCurrentReactionToList before it replaces the stored
	 * item.
	 */
	private Molecule lastEdited;
	private MSketchPane schemaSketch = null;
	private JScrollPane scrlpReactions = null;
	JList lstReactions = null;
	private JTabbedPane tbdpMain = null;
	private JPanel pnlSchema = null;
	private ReactorPropertyEditorPanel pnlProperties = null;
	private JPanel pnlList = null;
	private JPanel pnlCommand = null;
	private JButton buttApply = null;
	private JButton buttCancel = null;
	private JPanel pnlButtonHolder = null;
	AlchemistFileChooser openDialog = null;
	AlchemistFileChooser saveDialog = null;
	JComboBox cmbReactions = null;
	private JPanel pnlCombo = null;
	private JPanel pnlComboSwitch = null;
	private JToggleButton jToggleButton = null;
	private JLabel lblInfo = null;
	ReactionExampleEditor exampleEditor = null;
	private JTabbedPane pnlRules = null;
	private ReactionRuleEditor ruleEditor = null;
	private JTextField nameField = null;
	/**
	 * Shared store for the list and the combo box: DefaultComboBoxModel keeps the Vector it is
	 * given as its own element store, so items added to or removed from dataModel directly are
	 * what both views show.
	 */
	Vector dataModel = new Vector();
	private DefaultComboBoxModel comboBoxModel = new DefaultComboBoxModel(
			dataModel);
	/**
	 * Read by initialize and the lazy panel getters, so it must be set before initialize runs.
	 */
	private int mode = STANDALONE_MODE;
	/**
	 * Cancel action supplied by the embedded caller; it is enabled and disabled together with the
	 * panel only in embedded mode.
	 */
	Action leaveAction = null;
	/**
	 * Format of the last file read or of the filter chosen in a save dialog; plain Save writes
	 * with it.
	 */
	String currentFormat = null;
	/**
	 * Current library file; while it is null, Save falls back to Save As.
	 */
	File output = null;
	/**
	 * Index of the reaction currently loaded in the editors, which is where
	 * saveCurrentReactionToList writes back; -1 means there is no loaded slot, so nothing is
	 * written.
	 */
	int lastSelected = -1;
	private JProgressBar loadProgressBar = new JProgressBar();
	private JPanel loadProgressPanel = new JPanel();
	private JLabel loadProgressLabel = new JLabel("Please wait! Loading...");
	/**
	 * Progress popup created and shown in readReactionFile and hidden by its deferred cleanup.
	 */
	private Popup popup;
	/**
	 * Progress counters written by readReactionFile and read by the refresh timer; maxMolNum
	 * starts at 1, so the timer's division never divides by zero.
	 */
	private int currentMolNum, maxMolNum;
	/**
	 * Created in getTestPanel, which runs while the tab pane is built, so clearEditor and
	 * refreshPanelInformations can use it afterwards.
	 */
	JTextPane testPane;
	/**
	 * Runs a ReactionEditorThread on the selected reaction's molecule with testPane as its target;
	 * it does nothing when no reaction is selected.
	 */
	private final Action TEST_CURRENT_REACTION_ACTION = new AbstractAction(
			"Test current reaction") {
		private static final long serialVersionUID = 2957062659701712540L;

		public void actionPerformed(ActionEvent e) {
			if (lstReactions.getSelectedIndex() == -1)
				return;
			// Places the caret after the text already in the pane before the new run starts.
			testPane.setCaretPosition(testPane.getDocument().getLength());
			ReactionEditorThread thread = new ReactionEditorThread(testPane,
					((ListableMolecule) lstReactions.getSelectedValue())
							.getMolecule());
			thread.start();
		}
	};
	/**
	 * Same as the single test, but the thread gets an array snapshot of every item in dataModel.
	 */
	private final Action TEST_LIBRARY_ACTION = new AbstractAction(
			"Test all reactions") {
		private static final long serialVersionUID = 2957062659701712540L;

		public void actionPerformed(ActionEvent e) {
			testPane.setCaretPosition(testPane.getDocument().getLength());
			ReactionEditorThread thread = new ReactionEditorThread(testPane,
					(ListableMolecule[]) dataModel
							.toArray(new ListableMolecule[0]));
			thread.start();
		}
	};
	private JPanel testPanel = null;
	private JButton testCurrentReaction = new JButton(
			TEST_CURRENT_REACTION_ACTION);
	private JButton testLibrary = new JButton(TEST_LIBRARY_ACTION);
	/**
	 * Every 100 ms, sets the bar to the read percentage; for example 2 of maxMolNum 4 gives
	 * (2/4)*100 = 50.
	 */
	private Timer loadProgressBarRefreshTimer = new Timer(100,
			new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							loadProgressBar
									.setValue((int) (((float) currentMolNum / (float) maxMolNum) * 100));
						}
					});
				}

			});;

	/**
	 * Writes the editors back into the library, then fills in every collected property key on each
	 * reaction: a missing value becomes "[none]" and an empty string becomes "[empty]", so that
	 * every reaction carries every key.
	 */
	private final Action APPLY_ACTION = new AbstractAction(APPLY) {
		private static final long serialVersionUID = -119581323016709461L;

		public void actionPerformed(ActionEvent e) {
			int size;

			// save data to list;
			saveCurrentReactionToList();

			dataModel.removeAllElements();
			for (int i = 0; i < lstReactions.getModel().getSize(); i++) {
				dataModel.addElement(lstReactions.getModel().getElementAt(i));
			}
			size = dataModel.size();
			if (size > 0) {
				for (int i = 0; i < size; i++) {
					Molecule mol = ((ListableMolecule) dataModel.get(i))
							.getMolecule();
					for (int j = 0; j < properties.size(); j++) {
						// Example: with properties [A, B], a reaction whose A is unset and whose B
						// is "" ends with A="[none]" and B="[empty]"; non-empty values are left
						// unchanged.
						if (mol.getProperty(properties.get(j).toString()) == null) {
							mol.setProperty(properties.get(j).toString(),
									"[none]");
						} else if (mol.getProperty(properties.get(j).toString())
								.equals("")) {
							mol.setProperty(properties.get(j).toString(),
									"[empty]");
						}
					}
				}
			}
		}

	};
	/**
	 * Adds a reaction with two empty reactants and one empty product at the end of the library;
	 * with three reactions its index is 3 and its name is "New reaction 4". Inside this anonymous
	 * Action, setEnabled is the action's own method, not the panel's.
	 */
	@SuppressWarnings("serial")
	private final Action ADD_REACTION_ACTION = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			setEnabled(false);
			loading = true;
			try {
				lastSelected = lstReactions.getSelectedIndex();
				if (lastSelected != -1)
					saveCurrentReactionToList();
				lastSelected = dataModel.size();
				// Creating and selecting the reaction is deferred to the event queue; the finally
				// block enables the action again as soon as this is queued, not after the runnable
				// runs.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						Molecule[] newMol = new Molecule[1];
						newMol[0] = new RxnMolecule();
						for (int i = 0; i < 2; i++) {
							((RxnMolecule) newMol[0]).addComponent(
									new Molecule(), RxnMolecule.REACTANT);
						}
						((RxnMolecule) newMol[0]).addComponent(new Molecule(),
								RxnMolecule.PRODUCT);
						((RxnMolecule) newMol[0]).setName(DEFAULT_REACTION_NAME
								+ (lastSelected + 1));
						dataModel.addElement(new ListableMolecule(newMol[0]));
						lstReactions.setSelectedIndex(lastSelected);
						// loading is cleared before the refresh, because refreshPanelInformations
						// does nothing while it is set.
						loading = false;
						refreshPanelInformations();
					}
				});
			} finally {
				setEnabled(true);
			}
		}
	};
	/**
	 * When only one reaction is in the library and slot 0 is loaded, the whole editor is cleared.
	 * Otherwise the selected item is removed, the first item is selected, and lastSelected is
	 * moved to 0 before the editors reload.
	 */
	@SuppressWarnings("serial")
	private final Action REMOVE_REACTION_ACTION = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			if ((lastSelected == 0) && (dataModel.size() == 1)) {
				clearEditor();
			} else if (lstReactions.getSelectedIndex() != -1) {
				dataModel.remove(lstReactions.getSelectedIndex());
				lstReactions.setSelectedIndex(0);
				lastSelected = 0;
				refreshPanelInformations();
			}
		}
	};
	/**
	 * Replaces the library with the chosen file: setReactionFile clears the editor and reads with
	 * append set to false. The action does nothing when the file chooser could not be built in
	 * initialize.
	 */
	@SuppressWarnings("serial")
	private final Action OPEN_REACTION_FILE_ACTION = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			if (openDialog != null) {
				openDialog.setDialogTitle("Open Reaction File");
				int rVal = openDialog.showOpenDialog(ReactionEditorPanel.this);
				if (rVal == JFileChooser.APPROVE_OPTION) {
					output = openDialog.getSelectedFile();
					setReactionFile(openDialog.getSelectedFile()
							.getAbsolutePath());
				}
			}
		}
	};
	@SuppressWarnings("serial")
	private final Action SAVE_REACTION_FILE_ACTION = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			saveReactionFile();
		}
	};
	@SuppressWarnings("serial")
	private final Action SAVE_REACTION_FILE_AS_ACTION = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			saveReactionFileAs();
		}
	};

	/**
	 * Appends the file's reactions to the current library; output is not changed, so Save still
	 * targets the previous file.
	 */
	@SuppressWarnings("serial")
	private final Action IMPORT_REACTIONS_FROM_FILE_ACTION = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			if (openDialog != null) {
				openDialog.setDialogTitle("Import reaction from file");
				int rVal = openDialog.showOpenDialog(ReactionEditorPanel.this);
				if (rVal == JFileChooser.APPROVE_OPTION) {
					readReactionFile(openDialog.getSelectedFile(), true);
				}
			}
		}
	};
	@SuppressWarnings("serial")
	private final Action EXPORT_REACTIONS_TO_FILE_ACTION = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			exportReactionToFile();
		}
	};
	@SuppressWarnings("serial")
	private final Action NEW_REACTION_LIBRARY_ACTION = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			clearEditor();
		}
	};
	/**
	 * Example and property actions need a selected reaction; they are also enabled only on their
	 * tabs by setToolBarButtonStates.
	 */
	@SuppressWarnings("serial")
	private final AbstractAction ADD_EXAMPLE_ACTION = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			if (lstReactions.getSelectedIndex() == -1) {
				return;
			}
			exampleEditor.addExample();
		}
	};
	@SuppressWarnings("serial")
	private final AbstractAction REMOVE_EXAMPLE_ACTION = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			if (lstReactions.getSelectedIndex() == -1) {
				return;
			}
			exampleEditor.removeExample();
		}
	};
	@SuppressWarnings("serial")
	private final AbstractAction EDIT_EXAMPLE_ACTION = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			exampleEditor.editExample();
		}
	};
	@SuppressWarnings("serial")
	private final AbstractAction ADD_PROPERTY_ACTION = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			if (lstReactions.getSelectedIndex() == -1) {
				return;
			}
			getPnlProperties().addProperty();
		}
	};
	@SuppressWarnings("serial")
	private final AbstractAction REMOVE_PROPERTY_ACTION = new AbstractAction() {
		public void actionPerformed(ActionEvent e) {
			if (lstReactions.getSelectedIndex() == -1) {
				return;
			}
			getPnlProperties().removeProperty();
		}
	};
	/**
	 * Lazily built toolbar buttons; each wraps one of the actions above, so enabling or disabling
	 * the action also enables or disables its button.
	 */
	private JPanel northPanel = null;
	private JToolBar mainToolBar = null;
	private JButton addReactionToolButton = null;
	private JButton removeReactionToolButton = null;
	private JButton openFileToolButton = null;
	private JButton saveFileToolButton = null;
	private JButton saveFileAsToolButton = null;
	private JButton importReactionsToolButton = null;
	private JButton exportReactionToFileToolButton = null;
	private JButton addExampleToolButton = null;
	private JButton editExampleToolButton = null;
	private JButton removeExampleToolButton = null;
	private JButton addPropertyToolButton = null;
	private JButton removePropertyToolButton = null;
	private JButton newLibraryToolButton = null;
	private JPanel northSectionPanel = null;

	private JPanel reactionStandardizationPanel = null;
	/**
	 * One standardization builder per reactant, or a single shared builder in combined mode; null
	 * when the loaded reaction has no STANDARDIZATION property.
	 */
	private ConfigBuilder[] builders = null;
	/**
	 * Selected means each reactant has its own builder; created in
	 * getReactionStandardizationPanel, before any code reads it.
	 */
	private JCheckBox separatedConfigBuilders = null;
	/**
	 * Replaced by a new pane on every getConfigPane call.
	 */
	private JTabbedPane configPane = new JTabbedPane();
	/**
	 * Prefix of the standardization group names and tab titles: reactant1, reactant2, and so on.
	 */
	private static final String REACTANT = "reactant";
	/**
	 * While set, saveCurrentReactionToList and refreshPanelInformations return at once, so a file
	 * load or a programmatic selection does not save or reload partial state.
	 */
	private boolean loading = false;

	/**
	 * This is the default constructor
	 */
	public ReactionEditorPanel() {
		super();
		initialize();
	}

	/**
	 * Sets mode and leaveAction before the layout is built, because the panel getters read mode.
	 */
	public ReactionEditorPanel(int mode, Action leaveAction) {
		initialize(mode, leaveAction);
	}

	/**
	 * This method initializes this
	 */
	private void initialize() {
		// If the file choosers fail to build, the exception is swallowed and the dialogs stay
		// null; the open, save and export paths check for null and then do nothing.
		try {
			openDialog = new AlchemistFileChooser();
			saveDialog = new AlchemistFileChooser();

			// The save dialog offers only reaction library filters and no accept-all filter; the
			// save paths cast the chosen filter to MolFileFilter.
			saveDialog.addReactionLibraryOpenFileFilters();
			saveDialog.setAcceptAllFileFilterUsed(false);
		} catch (Exception e) {
		}
		// The example and rule editors must exist before getTbdpMain, which takes their panels as
		// tabs.
		exampleEditor = new ReactionExampleEditor(this);
		ruleEditor = new ReactionRuleEditor();

		this.setLayout(new BorderLayout());
		this.setSize(new Dimension(545, 315));
		// Builds the list early so lstReactions exists for the listeners; the list panel is added
		// to the layout only when the toggle button is selected.
		getPnlList();
		// Building the tabs creates schemaSketch (Scheme tab) before the standardization tab asks
		// the sketch for its reaction, and creates testPane.
		this.add(getTbdpMain(), java.awt.BorderLayout.CENTER);
		this.add(getNorthSectionPanel(), java.awt.BorderLayout.NORTH);
		if (mode == EMBEDDED_MODE) {
			this.add(getPnlButtonHolder(), java.awt.BorderLayout.SOUTH);
		} else {
			// Standalone pages start with a placeholder reaction. This runs after the north
			// section, so the combo box and the toggle button exist when setReactionFile calls
			// setEnabled.
			setReactionFile("");
		}
		// Sets a minimum size of 250 x 200 the first time a standalone page is shown; the other
		// events are ignored.
		this.addComponentListener(new ComponentListener() {
			public void componentShown(ComponentEvent e) {
				if (mode == STANDALONE_MODE)
					setMinimumSize(new Dimension(250, 200));
			}

			public void componentResized(ComponentEvent e) {
			}

			public void componentMoved(ComponentEvent e) {
			}

			public void componentHidden(ComponentEvent e) {
			}
		});

		// Progress panel is assembled once here and shown as a popup by readReactionFile.
		loadProgressBar.setStringPainted(true);
		loadProgressPanel.setLayout(new BorderLayout());
		loadProgressPanel.add(loadProgressLabel, BorderLayout.NORTH);
		loadProgressPanel.add(loadProgressBar, BorderLayout.CENTER);
		testCurrentReaction.setText("Test current reaction");
		testLibrary.setText("Test all reactions");

	}

	private void initialize(int mode, Action leaveAction) {
		this.mode = mode;
		this.leaveAction = leaveAction;
		initialize();
	}

	/**
	 * Always reports the page as valid.
	 */
	public boolean isCorrect() {
		return true;
	};

	/**
	 * This method initializes scrlpReactions
	 */
	private JScrollPane getScrlpReactions() {
		if (scrlpReactions == null) {
			scrlpReactions = new JScrollPane();
			// Keeps the list at most 250 pixels wide when it is docked to the west.
			scrlpReactions.setMaximumSize(new Dimension(250, 32767));
			scrlpReactions.setPreferredSize(new Dimension(250, 130));
			scrlpReactions.setViewportView(getLstReactions());
		}
		return scrlpReactions;
	}

	/**
	 * This method initializes lstReactions
	 */
	private JList getLstReactions() {
		if (lstReactions == null) {
			// Shares comboBoxModel with the combo box, so both show the same items. On a selection
			// change the deferred runnable aligns the combo box, writes the editors back into the
			// old slot and loads the new selection. The index check stops the combo box's mirror
			// listener from repeating the work.
			lstReactions = new JList(comboBoxModel);
			lstReactions.addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							if ((cmbReactions.getSelectedIndex() != lstReactions
									.getSelectedIndex())
									&& (lstReactions.getModel().getSize() != 0)) {
								cmbReactions.setSelectedIndex(lstReactions
										.getSelectedIndex());
								saveCurrentReactionToList();
								refreshPanelInformations();
							}
						}
					});
				}
			});
		}
		return lstReactions;
	}

	/**
	 * Test tab: the two test buttons sit under a read-only text pane that receives test output.
	 */
	private JPanel getTestPanel() {
		if (testPanel == null) {
			testPanel = new JPanel(new BorderLayout());
			JPanel buttonHolderPanel = new JPanel();
			buttonHolderPanel.setLayout(new BoxLayout(buttonHolderPanel,
					BoxLayout.X_AXIS));
			buttonHolderPanel.add(testCurrentReaction);
			buttonHolderPanel.add(testLibrary);
			testPane = new JTextPane();
			testPane.setEditable(false);
			JScrollPane scrollPane = new JScrollPane(testPane);
			testPanel.add(buttonHolderPanel, BorderLayout.SOUTH);
			testPanel.add(scrollPane, BorderLayout.CENTER);
		}
		return testPanel;
	}

	/**
	 * Tab indices follow the order of the addTab calls: 2 is Examples and 3 is Properties. Example
	 * actions work only on the Examples tab; removing a property also needs a selected row.
	 */
	private void setToolBarButtonStates() {
		int index = tbdpMain.getSelectedIndex();
		ADD_EXAMPLE_ACTION.setEnabled(index == 2);
		EDIT_EXAMPLE_ACTION.setEnabled(index == 2);
		REMOVE_EXAMPLE_ACTION.setEnabled(index == 2);

		ADD_PROPERTY_ACTION.setEnabled(index == 3);
		REMOVE_PROPERTY_ACTION
				.setEnabled((index == 3) && getPnlProperties().isPropertySelected());
	}

	/**
	 * This method initializes tbdpMain
	 */
	private JTabbedPane getTbdpMain() {
		if (tbdpMain == null) {
			tbdpMain = new JTabbedPane();
			tbdpMain.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					setToolBarButtonStates();
					// Index 4, Reactant standardization, rebuilds its builder tabs because the
					// sketch's reactant count may have changed.
					if (tbdpMain.getSelectedIndex() == 4) {
						refreshStandardizationPanel();
					}
				}
			});
			tbdpMain.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			// Tab order must match the indices tested in setToolBarButtonStates and in this
			// listener.
			tbdpMain.addTab("Scheme", null, getPnlSchema(), null);
			tbdpMain.addTab("Rules", null, getPnlRules(), null);
			tbdpMain.addTab("Examples", null, exampleEditor
					.getExamplePanel(), null);
			tbdpMain.addTab("Properties", null, getPnlProperties(), null);
			tbdpMain.addTab("Reactant standardization", null,
					getReactionStandardizationPanel(), null);
			tbdpMain.addTab("Test", null, getTestPanel(), null);
		}
		return tbdpMain;
	}

	/**
	 * This method initializes pnlSchema
	 */
	private JPanel getPnlSchema() {
		if (pnlSchema == null) {
			pnlSchema = new JPanel();
			pnlSchema.setLayout(new BorderLayout());
			// The sketch sits in a JInternalFrame whose title pane is removed; the frame passes
			// its key events on to the sketch.
			JInternalFrame myIFrame = new JInternalFrame();
			schemaSketch = new MSketchPane();
			schemaSketch.setParams("implicitH=off");
			schemaSketch.setAutoScale(true);
			schemaSketch.setValenceErrorVisible(true);
			schemaSketch.setReactionErrorVisible(false);
			((BasicInternalFrameUI) myIFrame.getUI()).setNorthPane(null);
			myIFrame.setBorder(null);
			myIFrame.getContentPane().setLayout(new BorderLayout());
			myIFrame.getContentPane().add(schemaSketch, BorderLayout.CENTER);
			myIFrame.addKeyListener(schemaSketch);
			pnlSchema.add(myIFrame, BorderLayout.CENTER);
			pnlSchema.add(getPnlCommand(), BorderLayout.SOUTH);
			myIFrame.show();
			pnlSchema.add(getNamePanel(), BorderLayout.NORTH);
			pnlSchema.updateUI();
		}
		return pnlSchema;
	}

	/**
	 * This method initializes namePanel
	 */
	private JPanel getNamePanel() {
		// Builds a new panel on each call but always reuses the one nameField; only getPnlSchema
		// calls it.
		JPanel namePanel = new JPanel();
		namePanel.setLayout(new BoxLayout(namePanel, BoxLayout.X_AXIS));
		JLabel nameLabel = new JLabel("Reaction name: ");
		namePanel.add(nameLabel);
		namePanel.add(getNameField());
		return namePanel;
	}

	/**
	 * This method initializes nameField
	 */
	final JTextField getNameField() {
		// Every edit renames the selected reaction at once. Blank or whitespace-only text is
		// stored as "[empty name]"; other text is stored untrimmed, so " Aldol " keeps its spaces.
		// updateUI repaints the list and the combo box labels.
		if (nameField == null) {
			nameField = new JTextField();
			nameField.getDocument().addDocumentListener(
					new DocumentListener() {
						public void changedUpdate(DocumentEvent e) {
							handleChange();
						}

						public void insertUpdate(DocumentEvent e) {
							handleChange();
						}

						public void removeUpdate(DocumentEvent e) {
							handleChange();
						}

						private void handleChange() {
							JList reactionList = getLstReactions();
							ListableMolecule reaction = (ListableMolecule) reactionList
									.getSelectedValue();
							if (reaction != null) {
								reaction
										.setName(nameField.getText()
												.trim().equalsIgnoreCase("") ? "[empty name]"
												: nameField.getText());
								// Re-render so that the new name shows up
								updateUI();
							}
						}
					});
		}
		return nameField;
	}

	/**
	 * Registers this page on the property panel's notifier, so its selection events reach
	 * propertyChange.
	 */
	final ReactorPropertyEditorPanel getPnlProperties() {
		if (pnlProperties == null) {
			pnlProperties = new ReactorPropertyEditorPanel();
			pnlProperties.notifier.addPropertyChangeListener(this);
		}
		return pnlProperties;
	}

	/**
	 * This method initializes pnlList
	 */
	private JPanel getPnlList() {
		if (pnlList == null) {
			pnlList = new JPanel();
			pnlList.setLayout(new BorderLayout());
			pnlList.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
			pnlList.add(getScrlpReactions(), BorderLayout.CENTER);
		}
		return pnlList;
	}

	/**
	 * This method initializes pnlCommand
	 */
	private JPanel getPnlCommand() {
		if (pnlCommand == null) {
			pnlCommand = new JPanel();
			pnlCommand.setLayout(new BorderLayout());
			pnlCommand.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			pnlCommand.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
			// In standalone mode the button holder goes into the Scheme tab's command area, but
			// only embedded mode puts buttons into it, so there it stays empty.
			if (mode == STANDALONE_MODE) {
				pnlCommand.add(getPnlButtonHolder(), BorderLayout.EAST);
			}
		}
		return pnlCommand;
	}

	/**
	 * This method initializes buttApply
	 */
	private JButton getButtApply() {
		if (buttApply == null) {
			buttApply = new JButton(APPLY_ACTION);
			buttApply.setText(APPLY);
		}
		return buttApply;
	}

	/**
	 * This method initializes buttCancel
	 */
	private JButton getButtCancel() {
		if (buttCancel == null) {
			// Uses the caller's leaveAction; this button is built only in embedded mode, where
			// that action is supplied.
			buttCancel = new JButton(leaveAction);
			buttCancel.setText(CANCEL);
		}
		return buttCancel;
	}

	/**
	 * This method initializes pnlButtonHolder
	 */
	private JPanel getPnlButtonHolder() {
		if (pnlButtonHolder == null) {
			pnlButtonHolder = new JPanel();
			// The nested getter call returns the field assigned just above.
			pnlButtonHolder.setLayout(new BoxLayout(getPnlButtonHolder(),
					BoxLayout.X_AXIS));
			if (mode == EMBEDDED_MODE) {
				pnlButtonHolder.add(getButtApply(), null);
				pnlButtonHolder.add(getButtCancel(), null);
			}
		}
		return pnlButtonHolder;
	}

	/**
	 * Case-insensitive linear search of Properties.BELDETIA_RESERVED_PROPERTIES that stops at the
	 * first match; readReactionFile uses it to keep reserved keys out of the property list.
	 */
	public static boolean isReservedProperty(String propertyName) {
		boolean reserved = false;
		for (int i = 0; i < Properties.BELDETIA_RESERVED_PROPERTIES.length
				&& !reserved; i++) {
			if (propertyName
					.equalsIgnoreCase(Properties.BELDETIA_RESERVED_PROPERTIES[i])) {
				reserved = true;
			}
		}
		return reserved;
	}

	/**
	 * Writes every reaction in dataModel, in list order, to one file in the given format. Any
	 * exception while opening, writing or closing is shown in an error dialog and is not thrown.
	 */
	final void writeReactionFile(File fileToWrite, String format) {
		try {
			FileOutputStream ostream = new FileOutputStream(fileToWrite);
			MolExporter exporter = new MolExporter(ostream, format);

			for (int i = 0; i < dataModel.size(); i++) {
				exporter.write(((ListableMolecule) dataModel.get(i))
						.getMolecule());
			}
			exporter.close();
			ostream.close();
		} catch (Exception e) {
			AlchemistError.showError("Error when writing file", e);
		}
	}

	/**
	 * Writes only the selected reaction; with no selection the cast value is null, and the
	 * resulting exception ends in the same error dialog.
	 */
	private void exportReactionFile(File fileToExport, String format) {
		try {
			FileOutputStream ostream = new FileOutputStream(fileToExport);
			MolExporter exporter = new MolExporter(ostream, format);

			exporter
					.write(((ListableMolecule) lstReactions.getSelectedValue())
							.getMolecule());
			exporter.close();
			ostream.close();
		} catch (Exception e) {
			AlchemistError.showError("Error when writing file", e);
		}
	}

	/**
	 * Loads a library file, replacing the current one unless appendToList is set. Popup display
	 * and cleanup are queued on the event thread in that order, so the popup exists before it is
	 * hidden. Reading itself runs in this call, and counts records first so the timer can show
	 * progress.
	 */
	final void readReactionFile(File fileToRead, boolean appendToList) {

		Molecule mol;
		MolImporter importer = null;

		try {

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					loading = true;
					setEnabled(false);
					loadProgressBar.setValue(0);
					loadProgressBar.setVisible(true);
					loadProgressBar.setPreferredSize(new Dimension(500, 10));
					// Centres the popup on the page's preferred size. For example, a 600x400 page
					// and a 500x30 progress panel give (50, 185), which is then converted to
					// screen coordinates.
					Point point = new Point((ReactionEditorPanel.this
							.getPreferredSize().width - loadProgressPanel
							.getPreferredSize().width) / 2,
							(ReactionEditorPanel.this.getPreferredSize().height - loadProgressPanel
									.getPreferredSize().height) / 2);
					SwingUtilities.convertPointToScreen(point,
							ReactionEditorPanel.this);
					popup = PopupFactory.getSharedInstance().getPopup(
							ReactionEditorPanel.this, loadProgressPanel,
							point.x, point.y);
					popup.show();
					loadProgressBarRefreshTimer.start();
				}
			});

			if (!appendToList) {
				clearEditor();
			}

			// First pass: starting at 1 and adding one per skipped record gives n+1 for n records,
			// which keeps the progress bar below 100% until reading ends.
			maxMolNum = 1;
			importer = new MolImporter(fileToRead, "");
			while (importer.skipRecord()) {
				maxMolNum++;
			}

			currentMolNum = 0;
			importer.close();
			importer = new MolImporter(fileToRead, "");
			// The detected format is kept so that a plain Save writes the library back in the same
			// format.
			this.currentFormat = importer.getFormat();
			mol = importer.read();

			while (mol != null) {
				ListableMolecule item = new ListableMolecule(mol);
				dataModel.addElement(item);
				// Merges each property key of the reaction into the sorted properties list,
				// comparing without regard to case.
				for (int i = 0; i < mol.getPropertyCount(); i++) {
					boolean exists = false, found = false;
					int j = 0;
					// j stops at the matching key or at the sorted insert position
					while ((j < properties.size()) && !exists && !found) {
						if (properties.get(j).toString().equalsIgnoreCase(
								mol.getPropertyKey(i))) {
							exists = true;
						} else if (properties.get(j).toString().compareToIgnoreCase(mol.getPropertyKey(i)) > 0) {
							found = true;
						} else {
							j++;
						}
					}
					// Example: with [ALPHA, GAMMA], the key "beta" stops at j=1 and gives [ALPHA,
					// beta, GAMMA]; "gamma" matches GAMMA and is skipped; a key above all others
					// ends at j=size and is appended. Reserved keys are never added.
					if (!exists && !ReactionEditorPanel.isReservedProperty(mol.getPropertyKey(i))) {
						properties.insertElementAt(mol.getPropertyKey(i), j);
					}
				}
				mol = importer.read();
				// Read by the refresh timer to move the progress bar.
				currentMolNum++;
			}
			currentMolNum = 0;
			importer.close();
			// Passes the merged key list to the property table after all records are read.
			this.getPnlProperties().setPropertyKeys(properties);
		} catch (IOException e) {
			// On a read error the partly loaded library is cleared before the error is shown.
			clearEditor();
			AlchemistError.showError("Error occured while opening file", e);
			if (importer != null) {
				try {
					importer.close();
				} catch (IOException e1) {
					importer = null;
					AlchemistError
							.showError("Error occured while closing file. Resource can be locked");
				}
			}
		} finally {
				// Cleanup is queued after the show runnable, so it hides the popup created there
				// and enables the panel again.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						loading = false;
						setEnabled(true);
						loadProgressBarRefreshTimer.stop();
						popup.hide();
						loadProgressBar.setValue(0);
					}
				});
		}
	}

	/**
	 * Removes all content from the panel.
	 */
	final void clearEditor() {
		// Resets the sketch, the shared item store, the property keys, the name field and the test
		// output, and returns to the Scheme tab; schemaSketch and testPane must already be built.
		schemaSketch.setMol(new Molecule());
		comboBoxModel.removeAllElements();
		dataModel.removeAllElements();
		properties.clear();
		getNameField().setText("");
		getTbdpMain().setSelectedIndex(0);
		testPane.setText("");
	}

	/**
	 * Writes the editors into the item at lastSelected, then sets lastSelected to the current list
	 * selection. Callers change the selection first, so the old slot is saved, and then call
	 * refreshPanelInformations to load the new one. Does nothing while loading.
	 */
	protected void saveCurrentReactionToList() {
		if (!loading) {
			// Uses the sketch's reaction if it has one, otherwise the sketch molecule itself, or a
			// new empty reaction when the sketch has none.
			lastEdited = RxnMolecule.getReaction(schemaSketch.getMol());
			if (lastEdited == null)
				lastEdited = (schemaSketch.getMol() == null ? new RxnMolecule()
						: schemaSketch.getMol());

			if (lastSelected != -1) {
				this.getPnlProperties().setReactionProperties(lastEdited);
				// Empty rule texts are stored as null, so the property is unset rather than empty;
				// explanations and TOLERANCE are stored as given.
				lastEdited
						.setProperty(
								"REACTIVITY",
								!ruleEditor.getReactivity().equalsIgnoreCase("") ? ruleEditor
										.getReactivity()
										: null);
				lastEdited.setProperty("EXPLAIN_REACTIVITY",
						ruleEditor.getReactivityExplanation());
				lastEdited
						.setProperty(
								"EXCLUDE",
								!ruleEditor.getExclude().equalsIgnoreCase("") ? ruleEditor
										.getExclude()
										: null);
				lastEdited.setProperty("EXPLAIN_EXCLUDE",
						ruleEditor.getExcludeExplanation());
				lastEdited
						.setProperty(
								"SELECTIVITY",
								!ruleEditor.getSelectivity().equalsIgnoreCase("") ? ruleEditor
										.getSelectivity()
										: null);
				lastEdited.setProperty("EXPLAIN_SELECTIVITY",
						ruleEditor.getSelectivityExplanation());
				lastEdited.setProperty("TOLERANCE", ruleEditor
						.getTolerance());
				lastEdited.setProperty("EXPLAIN_TOLERANCE",
						ruleEditor.getToleranceExplanation());
				// NAME comes from the combo item at the old slot, so it carries any rename made in
				// the name field or the combo editor.
				lastEdited.setProperty("NAME", getCmbReactions()
						.getItemAt(lastSelected).toString());
				// Separate mode writes one group per reactant (reactant1..N, N taken from the
				// sketch), and only when the sketch holds a reaction and builders exist. Combined
				// mode writes the builders with no group names. With no builders, nothing is
				// written.
				if (separatedConfigBuilders.isSelected() || builders == null) {
					String[][] groupnameArray = getGroupnameArray();
					if ((groupnameArray != null) && (builders != null)
							&& (builders.length > 0)) {
						lastEdited.setProperty("STANDARDIZATION",
								ConfigBuilder.getMergedCongigurationString(
										builders, getGroupnameArray()));
					}
				} else {
					lastEdited.setProperty("STANDARDIZATION",
							ConfigBuilder.getMergedCongigurationString(
									builders, (String[][]) null));
				}

				// store examples as mrv
				ByteArrayOutputStream examples;
				// Examples are stored as one mrv string in the EXAMPLE property; no examples
				// clears the property. An export error is shown, and whatever reached the buffer
				// is still stored.
				MDocument[] exampleMDocuments = exampleEditor.getDocuments();
				if (exampleMDocuments.length == 0) {
					lastEdited.setProperty("EXAMPLE", null);
				} else {
					examples = new ByteArrayOutputStream();
					try {
						MolExporter exporter = new MolExporter(examples,
								"mrv");
						for (int i = 0; i < exampleMDocuments.length; i++) {
							exporter
									.write(exampleMDocuments[i]
											.getPrimaryMolecule());
						}
						exporter.close();
					} catch (Exception e) {
						AlchemistError.showError(e);
					}
					lastEdited.setProperty("EXAMPLE",
							examples.toString());
				}
				// The rebuilt reaction replaces the old item in the shared store, and the combo
				// box is aligned with the list.
				dataModel.setElementAt(new ListableMolecule(lastEdited),
						lastSelected);
				cmbReactions.setSelectedIndex(lstReactions.getSelectedIndex());
			}
			lastSelected = lstReactions.getSelectedIndex();
		}
	}

	/**
	 * Loads the selected reaction's structure, rules, standardization, examples, properties and
	 * name into the editors; with no selection it empties them. Does nothing while loading.
	 */
	final void refreshPanelInformations() {
		if (!loading) {
			if (lstReactions.getSelectedIndex() != -1) {
				Molecule mol = ((ListableMolecule) lstReactions
						.getSelectedValue()).getMolecule();
				schemaSketch.setMol(mol);

				ruleEditor.setExclude(mol.getProperty("EXCLUDE"));
				ruleEditor.setExcludeExplanation(mol
						.getProperty("EXPLAIN_EXCLUDE"));
				ruleEditor.setReactivity(mol.getProperty("REACTIVITY"));
				ruleEditor.setReactivityExplanation(mol
						.getProperty("EXPLAIN_REACTIVITY"));
				ruleEditor.setSelectivity(mol.getProperty("SELECTIVITY"));
				ruleEditor.setSelectivityExplanation(mol
						.getProperty("EXPLAIN_SELECTIVITY"));
				ruleEditor.setTolerance(mol.getProperty("TOLERANCE"));
				ruleEditor.setToleranceExplanation(mol
						.getProperty("EXPLAIN_TOLERANCE"));
				try {
					if (mol.getProperty("STANDARDIZATION") != null) {
						// Builders are regrown only when missing or too short. Example: 3
						// reactants and 2 builders give 3 new builders, and builder i then reads
						// group "reactant(i+1)" from the stored string. A longer existing array is
						// kept.
						RxnMolecule reaction = RxnMolecule.getReaction(mol);
						if (reaction != null) {
							if ((builders == null)
									|| (builders.length < reaction
											.getReactantCount())) {
								builders = new ConfigBuilder[reaction
										.getReactantCount()];
								for (int i = 0; i < builders.length; i++) {
									builders[i] = new ConfigBuilder(
											new StandardizerConfigItemGroup());
								}
							}
							for (int i = 0; i < reaction.getReactantCount(); i++) {
								if (mol.getProperty("STANDARDIZATION") != null) {
									builders[i]
											.readConfiguration(
													mol
															.getProperty("STANDARDIZATION"),
													new String[] { REACTANT
															+ (i + 1) }, 0);
								}
							}
						}

					} else
						builders = null;

				} catch (DocumentException e) {
					AlchemistError.showError(
							"Could not load standardization for reaction", e);
				}
				exampleEditor.refreshInformations(mol);
				// The property table gets the example documents too, so it is refreshed after the
				// example editor.
				this.getPnlProperties().refreshInformations(mol,
						exampleEditor.getDocuments());
				refreshStandardizationPanel();
				if (this.getLstReactions().getSelectedValue() != null) {
					// Setting the text fires the name field's document listener, which writes the
					// same name back to the reaction, or "[empty name]" when it is blank.
					this.getNameField().setText(
							this.getLstReactions().getSelectedValue()
									.toString());
				}
				testPane.setText("");
			} else { // no reactions available
				schemaSketch.setMol(new Molecule());
				exampleEditor.clearInformations();
				this.getPnlProperties().clearTable();
				refreshStandardizationPanel();
			}
		}
	}

	/**
	 * This method initializes cmbReactions
	 */
	private JComboBox getCmbReactions() {
		if (cmbReactions == null) {
			// Shares comboBoxModel with the list. The item listener mirrors the list listener:
			// when the indices differ it aligns the list, saves the old slot and loads the new
			// selection. The index check stops the two from triggering each other.
			cmbReactions = new JComboBox(comboBoxModel);
			cmbReactions.setAlignmentX(JComboBox.LEFT_ALIGNMENT);
			cmbReactions.setPreferredSize(new Dimension(250, 20));
			cmbReactions.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							if ((lstReactions.getSelectedIndex() != cmbReactions
									.getSelectedIndex())
									&& (lstReactions.getModel().getSize() != 0)) {
								lstReactions.setSelectedIndex(cmbReactions
										.getSelectedIndex());
								saveCurrentReactionToList();
								refreshPanelInformations();
							}
						}
					});
				}
			});
			// Pressing Enter, or moving focus away from the combo editor, renames the selected
			// reaction to the editor's text.
			cmbReactions.getEditor().getEditorComponent().addKeyListener(
					new KeyListener() {
						public void keyTyped(KeyEvent e) {
							if (e.getKeyChar() == '\n') {
								ListableMolecule reaction = (ListableMolecule) lstReactions
										.getSelectedValue();
								if (reaction != null) {
									reaction.setName(cmbReactions.getEditor()
											.getItem().toString());
									updateUI();
								}
							}
						}

						public void keyPressed(KeyEvent e) {
						}

						public void keyReleased(KeyEvent e) {
						}
					});
			cmbReactions.getEditor().getEditorComponent().addFocusListener(
					new FocusListener() {

						public void focusGained(FocusEvent e) {
						}

						public void focusLost(FocusEvent e) {
							ListableMolecule reaction = (ListableMolecule) lstReactions
									.getSelectedValue();
							if (reaction != null) {
								reaction.setName(cmbReactions.getEditor()
										.getItem().toString());
								updateUI();
							}
						}

					});
			// Moving the mouse out of the combo box gives focus to its editor component; the other
			// mouse events are ignored.
			cmbReactions.addMouseListener(new MouseListener() {

				public void mouseClicked(MouseEvent e) {
				}

				public void mouseEntered(MouseEvent e) {
				}

				public void mouseExited(MouseEvent e) {
					cmbReactions.getEditor().getEditorComponent()
							.requestFocusInWindow();
				}

				public void mousePressed(MouseEvent e) {
				}

				public void mouseReleased(MouseEvent e) {
				}

			});

		}
		return cmbReactions;
	}

	/**
	 * This method initializes pnlCombo
	 */
	private JPanel getPnlCombo() {
		if (pnlCombo == null) {
			pnlCombo = new JPanel();
			pnlCombo.setLayout(new BorderLayout());
			pnlCombo.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			pnlCombo.add(getCmbReactions(), BorderLayout.WEST);
			pnlCombo.add(getPnlComboSwitch(), BorderLayout.CENTER);
		}
		return pnlCombo;
	}

	/**
	 * This method initializes pnlComboSwitch
	 */
	private JPanel getPnlComboSwitch() {
		// The hint label is shown only while the list is hidden and the combo box is the selector.
		if (pnlComboSwitch == null) {
			lblInfo = new JLabel();
			lblInfo.setText("Select a reaction");
			lblInfo.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
			pnlComboSwitch = new JPanel();
			pnlComboSwitch.setLayout(new BorderLayout());
			pnlComboSwitch.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
			pnlComboSwitch.add(getJToggleButton(), BorderLayout.WEST);
			pnlComboSwitch.add(lblInfo, BorderLayout.CENTER);
		}
		return pnlComboSwitch;
	}

	/**
	 * This method initializes jToggleButton
	 */
	private JToggleButton getJToggleButton() {
		// Selecting the toggle docks the list on the west and disables the combo box; deselecting
		// removes the list and enables the combo box again, so one selector is active at a time.
		if (jToggleButton == null) {
			jToggleButton = new JToggleButton();
			jToggleButton.setIcon(new ImageIcon(getClass().getResource(
					"/beldetia/alchemist/configbuilder/images/down.gif")));
			jToggleButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					if (jToggleButton.isSelected()) {
						ReactionEditorPanel.this.add(getPnlList(),
								java.awt.BorderLayout.WEST);
						jToggleButton.setIcon(new ImageIcon(getClass()
								.getResource(
										"/beldetia/alchemist/configbuilder/images/up.gif")));
					} else {
						ReactionEditorPanel.this.remove(getPnlList());
						jToggleButton
								.setIcon(new ImageIcon(
										getClass()
												.getResource(
														"/beldetia/alchemist/configbuilder/images/down.gif")));
					}
					lblInfo.setVisible(!jToggleButton.isSelected());
					cmbReactions.setEnabled(!jToggleButton.isSelected());
					updateUI();
				}
			});
		}
		return jToggleButton;
	}

	/**
	 * This method returns the panel that contains the rule editors.
	 * 
	 * @return JTabbedPane
	 */
	private JTabbedPane getPnlRules() {
		// The Rules tab is the rule editor's own tabbed pane.
		if (pnlRules == null) {
			pnlRules = ruleEditor.getRuleEditor();
		}
		return pnlRules;
	}

	/**
	 * Entering or leaving the page does nothing.
	 */
	public void enterPage(AlchemistState state) {

	}

	public void leavePage(AlchemistState state) {

	}

	/**
	 * lastSelected is reset first so that no stale slot is written back. A non-empty path replaces
	 * the library with the file's contents. An empty path adds a placeholder named "empty
	 * reaction" and marks slot 0 as loaded.
	 */
	public void setReactionFile(String path) {
		lastSelected = -1;
		if (!path.equalsIgnoreCase("")) {
			this.output = new File(path);
			this.readReactionFile(this.output, false);
		} else {
			setEnabled(false);
			lastSelected = 0;
			ListableMolecule molecule = new ListableMolecule(new Molecule());
			molecule.setName("empty reaction");
			dataModel.add(molecule);
			loading = false;
			setEnabled(true);
		}
	}

	/**
	 * The selection is queued, so it runs after the load cleanup already queued. loading is raised
	 * around setSelectedIndex, then the chosen reaction is loaded into the editors.
	 */
	public void setReactionFile(String path, int selectedIndex) {
		setReactionFile(path);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				loading = true;
				lstReactions.setSelectedIndex(selectedIndex);
				loading = false;
				refreshPanelInformations();
			}
		});
	}

	/**
	 * Same deferred selection and load as setReactionFile(path, selectedIndex), without reading a
	 * file.
	 */
	public void setSelectedReaction(int index) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				loading = true;
				lstReactions.setSelectedIndex(index);
				loading = false;
				refreshPanelInformations();
			}
		});
	}

	/**
	 * This method initializes northPanel
	 * 
	 * @return JPanel
	 */
	private JPanel getNorthPanel() {
		// Toolbar above, reaction selector row below.
		if (northPanel == null) {
			northPanel = new JPanel();
			northPanel.setLayout(new BorderLayout());
			northPanel.add(getPnlCombo(), BorderLayout.CENTER);
			northPanel.add(getMainToolBar(), BorderLayout.NORTH);
		}
		return northPanel;
	}

	/**
	 * This method initializes mainToolBar
	 * 
	 * @return JToolBar
	 */
	private JToolBar getMainToolBar() {
		// Toolbar groups: library file actions, reaction add/remove/import/export, example
		// actions, property actions.
		if (mainToolBar == null) {
			mainToolBar = new JToolBar();
			mainToolBar.setFloatable(false);
			mainToolBar.setRollover(true);
			mainToolBar.add(getNewLibraryToolButton());
			mainToolBar.add(getOpenFileToolButton());
			mainToolBar.add(getSaveFileToolButton());
			mainToolBar.add(getSaveFileAsToolButton());
			mainToolBar.addSeparator();
			mainToolBar.add(getAddReactionToolButton());
			mainToolBar.add(getRemoveReactionToolButton());
			mainToolBar.add(getImportReactionsToolButton());
			mainToolBar.add(getExportReactionToFileToolButton());
			mainToolBar.addSeparator();
			mainToolBar.add(getAddExampleToolButton());
			mainToolBar.add(getEditExampleToolButton());
			mainToolBar.add(getRemoveExampleToolButton());
			mainToolBar.addSeparator();
			mainToolBar.add(getAddPropertyToolButton());
			mainToolBar.add(getRemovePropertyToolButton());
		}
		return mainToolBar;
	}

	/**
	 * This method initializes addReactionToolButton
	 * 
	 * @return JButton
	 */
	private JButton getAddReactionToolButton() {
		// Icons are loaded from classpath resources; the tooltip gives the button's purpose.
		if (addReactionToolButton == null) {
			addReactionToolButton = new JButton(ADD_REACTION_ACTION);
			addReactionToolButton.setToolTipText("Add New Reaction to Library");
			addReactionToolButton.setIcon(new ImageIcon(getClass()
					.getResource(
							"/beldetia/alchemist/images/toolbar/addreaction.gif")));
		}
		return addReactionToolButton;
	}

	/**
	 * This method initializes removeReactionToolButton
	 * 
	 * @return JButton
	 */
	private JButton getRemoveReactionToolButton() {
		if (removeReactionToolButton == null) {
			removeReactionToolButton = new JButton(REMOVE_REACTION_ACTION);
			removeReactionToolButton.setToolTipText("Remove Reaction from "
					+ "Library");
			removeReactionToolButton
					.setIcon(new ImageIcon(
							getClass()
									.getResource(
											"/beldetia/alchemist/images/toolbar/removereaction.gif")));
		}
		return removeReactionToolButton;
	}

	/**
	 * This method initializes openFileToolButton
	 * 
	 * @return JButton
	 */
	private JButton getOpenFileToolButton() {
		if (openFileToolButton == null) {
			openFileToolButton = new JButton(OPEN_REACTION_FILE_ACTION);
			openFileToolButton.setToolTipText("Open Reaction Library");
			openFileToolButton.setIcon(new ImageIcon(getClass().getResource(
					"/beldetia/alchemist/images/toolbar/opendocument.gif")));
		}
		return openFileToolButton;
	}

	/**
	 * This method initializes saveFileToolButton
	 * 
	 * @return JButton
	 */
	private JButton getSaveFileToolButton() {
		if (saveFileToolButton == null) {
			saveFileToolButton = new JButton(SAVE_REACTION_FILE_ACTION);
			saveFileToolButton.setToolTipText("Save Current Library");
			saveFileToolButton.setIcon(new ImageIcon(getClass().getResource(
					"/beldetia/alchemist/images/toolbar/savedocument.gif")));
		}
		return saveFileToolButton;
	}

	/**
	 * This method initializes saveFileAsToolButton
	 * 
	 * @return JButton
	 */
	private JButton getSaveFileAsToolButton() {
		if (saveFileAsToolButton == null) {
			saveFileAsToolButton = new JButton(SAVE_REACTION_FILE_AS_ACTION);
			saveFileAsToolButton.setToolTipText("Save Library As...");
			saveFileAsToolButton.setIcon(new ImageIcon(getClass().getResource(
					"/beldetia/alchemist/images/toolbar/savedocumentas.gif")));
		}
		return saveFileAsToolButton;
	}

	/**
	 * This method initializes importReactionsToolButton
	 * 
	 * @return JButton
	 */
	private JButton getImportReactionsToolButton() {
		if (importReactionsToolButton == null) {
			importReactionsToolButton = new JButton(
					IMPORT_REACTIONS_FROM_FILE_ACTION);
			importReactionsToolButton
					.setToolTipText("Import Reactions from File...");
			importReactionsToolButton
					.setIcon(new ImageIcon(
							getClass()
									.getResource(
											"/beldetia/alchemist/images/toolbar/importreaction.gif")));
		}
		return importReactionsToolButton;
	}

	/**
	 * This method initializes exportReactionToFileToolButton
	 * 
	 * @return JButton
	 */
	private JButton getExportReactionToFileToolButton() {
		if (exportReactionToFileToolButton == null) {
			exportReactionToFileToolButton = new JButton(
					EXPORT_REACTIONS_TO_FILE_ACTION);
			exportReactionToFileToolButton
					.setToolTipText("Export current reaction to File...");
			exportReactionToFileToolButton
					.setIcon(new ImageIcon(
							getClass()
									.getResource(
											"/beldetia/alchemist/images/toolbar/exportreaction.gif")));
		}
		return exportReactionToFileToolButton;
	}

	/**
	 * This method initializes addExampleToolButton
	 * 
	 * @return JButton
	 */
	private JButton getAddExampleToolButton() {
		if (addExampleToolButton == null) {
			addExampleToolButton = new JButton(ADD_EXAMPLE_ACTION);
			addExampleToolButton
					.setToolTipText("Add new Example to current Reaction");
			addExampleToolButton
					.setIcon(new ImageIcon(
							getClass()
									.getResource(
											"/beldetia/alchemist/images/toolbar/addexample.gif")));
		}
		return addExampleToolButton;
	}

	/**
	 * This method initializes editExampleToolButton
	 * 
	 * @return JButton
	 */
	private JButton getEditExampleToolButton() {
		if (editExampleToolButton == null) {
			editExampleToolButton = new JButton(EDIT_EXAMPLE_ACTION);
			editExampleToolButton.setToolTipText("Edit selected Example");
			editExampleToolButton
					.setIcon(new ImageIcon(
							getClass()
									.getResource(
											"/beldetia/alchemist/images/toolbar/editexample.gif")));
		}
		return editExampleToolButton;
	}

	/**
	 * This method initializes removeExampleToolButton
	 * 
	 * @return JButton
	 */
	private JButton getRemoveExampleToolButton() {
		if (removeExampleToolButton == null) {
			removeExampleToolButton = new JButton(REMOVE_EXAMPLE_ACTION);
			removeExampleToolButton
					.setToolTipText("Delete selected Example from current Reaction");
			removeExampleToolButton
					.setIcon(new ImageIcon(
							getClass()
									.getResource(
											"/beldetia/alchemist/images/toolbar/removeexample.gif")));
		}
		return removeExampleToolButton;
	}

	/**
	 * This method initializes newLibraryToolButton
	 * 
	 * @return JButton
	 */
	private JButton getNewLibraryToolButton() {
		if (newLibraryToolButton == null) {
			newLibraryToolButton = new JButton(NEW_REACTION_LIBRARY_ACTION);
			newLibraryToolButton
					.setToolTipText("Create a new Reaction Library");
			newLibraryToolButton
					.setIcon(new ImageIcon(
							getClass()
									.getResource(
											"/beldetia/alchemist/images/toolbar/newdocument.gif")));
		}
		return newLibraryToolButton;
	}

	/**
	 * This method initializes addPropertyToolButton
	 * 
	 * @return JButton
	 */
	private JButton getAddPropertyToolButton() {
		if (addPropertyToolButton == null) {
			addPropertyToolButton = new JButton(ADD_PROPERTY_ACTION);
			addPropertyToolButton.setToolTipText("Add new Property");
			addPropertyToolButton
					.setIcon(new ImageIcon(
							getClass()
									.getResource(
											"/beldetia/alchemist/images/toolbar/addproperty.gif")));
		}
		return addPropertyToolButton;
	}

	/**
	 * This method initializes removePropertyToolButton
	 * 
	 * @return JButton
	 */
	private JButton getRemovePropertyToolButton() {
		if (removePropertyToolButton == null) {
			removePropertyToolButton = new JButton(REMOVE_PROPERTY_ACTION);
			removePropertyToolButton.setToolTipText("Remove selected Property");
			removePropertyToolButton
					.setIcon(new ImageIcon(
							getClass()
									.getResource(
											"/beldetia/alchemist/images/toolbar/removeproperty.gif")));
		}
		return removePropertyToolButton;
	}

	/**
	 * Reacts to events by name. Selection events refresh the tool states. An example edit-mode
	 * change disables the whole page while editing and enables it afterwards. ExampleAdded
	 * refreshes the property table with the new example documents.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getPropertyName().equals(
				"ReactorPropertyEditorPanel_SelectionChanged")) {
			setToolBarButtonStates();
		} else if (evt.getPropertyName().equals(
				"ReactionExampleEditor_EditModeChanged")
				&& evt.getNewValue().equals(Boolean.TRUE)) {
			setEnabled(false);
			tbdpMain.updateUI();
		} else if (evt.getPropertyName().equals(
				"ReactionExampleEditor_EditModeChanged")
				&& evt.getNewValue().equals(Boolean.FALSE)) {
			setEnabled(true);
			tbdpMain.updateUI();
		} else if (evt.getPropertyName().equals(
				"ReactionExampleEditor_ExampleAdded")) {
			Molecule mol = ((ListableMolecule) lstReactions.getSelectedValue())
					.getMolecule();
			getPnlProperties().refreshInformations(mol,
					exampleEditor.getDocuments());
		} else if (evt.getPropertyName().equalsIgnoreCase("selectedIndex")) {
			setToolBarButtonStates();
		}
	}

	/**
	 * This method initializes northSectionPanel
	 * 
	 * @return JPanel
	 */
	private JPanel getNorthSectionPanel() {
		// In standalone mode a banner sits above the toolbar and selector.
		if (northSectionPanel == null) {
			northSectionPanel = new JPanel();
			northSectionPanel.setLayout(new BorderLayout());
			northSectionPanel.add(getNorthPanel(), java.awt.BorderLayout.CENTER);
			if (mode == STANDALONE_MODE) {
				northSectionPanel
						.add(
								new AlchemistBanner(
										"reactor/reactioneditor/images/header_left.jpg",
										"reactor/reactioneditor/images/header_expand.jpg",
										"reactor/reactioneditor/images/header_right.jpg",
										"http://www.vendor.example"),
								java.awt.BorderLayout.NORTH);
			}
		}
		return northSectionPanel;
	}

	/**
	 * Takes format and extension from the chosen filter and appends "." plus the extension when
	 * the path lacks it, so "lib" with "mrv" becomes "lib.mrv". An existing file is written only
	 * after the user confirms.
	 */
	final void saveReactionFileAs() {
		int rVal;
		String path, extension;
		if (saveDialog != null) {
			saveDialog.setDialogTitle("Save Reaction File As");
			rVal = saveDialog.showSaveDialog(ReactionEditorPanel.this);
			if (rVal == JFileChooser.APPROVE_OPTION) {

				currentFormat = ((MolFileFilter) saveDialog.getFileFilter()).getFormat();
				output = saveDialog.getSelectedFile();
				path = output.getAbsolutePath();
				extension = ((MolFileFilter) saveDialog.getFileFilter()).getExtension();
				if (!path.endsWith(extension)) {
					path = path + "." + extension;
					output = new File(path);
				}
				if (output.exists()) {
					if (JOptionPane.showConfirmDialog(
							ReactionEditorPanel.this,
							"File exists. Do You want to Overwrite?",
							"Save Reaction File", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
						writeReactionFile(output, currentFormat);
					}
				} else {
					writeReactionFile(output, currentFormat);
				}
			}
		}
	}

	/**
	 * Same dialog flow as Save As, but writes only the selected reaction; it shares saveDialog,
	 * output and currentFormat with saving.
	 */
	final void exportReactionToFile() {
		int rVal;
		String path, extension;
		if (saveDialog != null) {
			saveDialog.setDialogTitle("Export reaction to file");
			rVal = saveDialog.showSaveDialog(ReactionEditorPanel.this);
			if (rVal == JFileChooser.APPROVE_OPTION) {

				currentFormat = ((MolFileFilter) saveDialog.getFileFilter()).getFormat();
				output = saveDialog.getSelectedFile();
				path = output.getAbsolutePath();
				extension = ((MolFileFilter) saveDialog.getFileFilter()).getExtension();
				if (!path.endsWith(extension)) {
					path = path + "." + extension;
					output = new File(path);
				}
				if (output.exists()) {
					if (JOptionPane.showConfirmDialog(
							ReactionEditorPanel.this,
							"File exists. Do You want to overwrite?",
							"Export Reaction to File", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
						exportReactionFile(output, currentFormat);
					}
				} else {
					exportReactionFile(output, currentFormat);
				}
			}
		}
	}

	/**
	 * Deferred on the event queue. With a known file it writes the whole library in currentFormat;
	 * otherwise it opens Save As.
	 */
	final void saveReactionFile() {
		if (output != null) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					writeReactionFile(output, currentFormat);
				}
			});
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					saveReactionFileAs();
				}
			});
		}
	}

	/**
	 * This method initializes reactionStandardizationPanel
	 * 
	 * @return JPanel
	 */
	private JPanel getReactionStandardizationPanel() {
		// The checkbox starts selected (one builder per reactant) and rebuilds the tabs when
		// toggled. It is created before getConfigPane, which reads it.
		if (reactionStandardizationPanel == null) {
			reactionStandardizationPanel = new JPanel();
			reactionStandardizationPanel.setLayout(new BorderLayout());
			separatedConfigBuilders = new JCheckBox(
					"Different standardization for reactants");
			separatedConfigBuilders.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					refreshStandardizationPanel();
				}
			});
			separatedConfigBuilders.setSelected(true);
			reactionStandardizationPanel.add(separatedConfigBuilders,
					BorderLayout.NORTH);
			reactionStandardizationPanel.add(getConfigPane(),
					BorderLayout.CENTER);
		}
		return reactionStandardizationPanel;
	}

	/**
	 * This method initializes configPane
	 * 
	 * @return JTabbedPane The ConfigBuilder tab pane.
	 */
	private JTabbedPane getConfigPane() {
		// Always assigns a new tab pane to configPane, so callers must remove the old one from the
		// layout first. Without a reaction in the sketch the pane stays empty and builders are
		// unchanged.
		configPane = new JTabbedPane();
		RxnMolecule reaction = RxnMolecule.getReaction(schemaSketch.getMol());

		if (reaction == null) {
			return configPane;
		}

		ConfigBuilder[] newBuilders;
		// Combined mode keeps only builders[0], or makes one builder, and shows it as a single
		// reactant1 tab.
		if (!separatedConfigBuilders.isSelected()) {
			if ((builders == null) || (builders.length <= 0)
					|| (builders[0] == null)) {
				newBuilders = new ConfigBuilder[] { new ConfigBuilder(
						new StandardizerConfigItemGroup()) };
			} else {
				newBuilders = new ConfigBuilder[] { builders[0] };
			}
		} else {
			// Separate mode keeps builders by index and adds defaults for missing or null ones.
			// Example: one builder and three reactants give [old, new, new].
			newBuilders = new ConfigBuilder[reaction.getReactantCount()];
			for (int i = 0; i < newBuilders.length; i++) {
				if ((builders == null) || (i >= builders.length)) {
					newBuilders[i] = new ConfigBuilder(
							new StandardizerConfigItemGroup());
				} else if (builders[i] == null) {
					newBuilders[i] = new ConfigBuilder(
							new StandardizerConfigItemGroup());
				} else {
					newBuilders[i] = builders[i];
				}
			}
		}
		builders = newBuilders;

		for (int i = 0; i < builders.length; i++) {
			configPane.addTab(REACTANT + (i + 1), builders[i]
					.getPanelForAlchemist(false));
		}
		return configPane;
	}

	/**
	 * This method refreshes the reactant standardization information from the
	 * reactor frame.
	 */
	private void refreshStandardizationPanel() {
		// Swaps in a freshly built builder pane; the tab pane is repainted later on the event
		// queue.
		reactionStandardizationPanel.remove(configPane);
		reactionStandardizationPanel.add(getConfigPane(), BorderLayout.CENTER);
		reactionStandardizationPanel.updateUI();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				tbdpMain.updateUI();
			}
		});
	}

	/**
	 * This method generates the configuration group names for the configuration
	 * items. It is used in the cases, when the generated configuration
	 * strings are saved to the RxnMolecule properties.
	 * 
	 * @return String[][]
	 */
	private String[][] getGroupnameArray() {
		// One single-name group per reactant; two reactants give {{"reactant1"}, {"reactant2"}}.
		// Returns null when the sketch holds no reaction.
		RxnMolecule reaction = RxnMolecule.getReaction(schemaSketch.getMol());
		if (reaction == null)
			return (String[][]) null;
		String[][] groupnameArray = new String[reaction.getReactantCount()][];

		for (int i = 0; i < groupnameArray.length; i++) {
			groupnameArray[i] = new String[] { REACTANT + (i + 1) };
		}

		return groupnameArray;
	}

	/**
	 * Hides the sketch and disables every selector and action; in embedded mode it also disables
	 * Apply and the caller's leave action.
	 */
	private void disablePanel() {
		schemaSketch.setVisible(false);
		getCmbReactions().setEnabled(false);
		getLstReactions().setEnabled(false);
		getJToggleButton().setEnabled(false);
		getTbdpMain().setEnabled(false);
		getNameField().setEnabled(false);
		ADD_EXAMPLE_ACTION.setEnabled(false);
		ADD_PROPERTY_ACTION.setEnabled(false);
		ADD_REACTION_ACTION.setEnabled(false);
		EDIT_EXAMPLE_ACTION.setEnabled(false);
		EXPORT_REACTIONS_TO_FILE_ACTION.setEnabled(false);
		IMPORT_REACTIONS_FROM_FILE_ACTION.setEnabled(false);
		SAVE_REACTION_FILE_ACTION.setEnabled(false);
		SAVE_REACTION_FILE_AS_ACTION.setEnabled(false);
		REMOVE_EXAMPLE_ACTION.setEnabled(false);
		REMOVE_PROPERTY_ACTION.setEnabled(false);
		REMOVE_REACTION_ACTION.setEnabled(false);
		NEW_REACTION_LIBRARY_ACTION.setEnabled(false);
		OPEN_REACTION_FILE_ACTION.setEnabled(false);

		if (mode == EMBEDDED_MODE) {
			leaveAction.setEnabled(false);
			APPLY_ACTION.setEnabled(false);
		}
	}

	/**
	 * Enables everything again except the tab-dependent example and property actions;
	 * setToolBarButtonStates sets those from the current tab.
	 */
	private void enablePanel() {
		schemaSketch.setVisible(true);
		getCmbReactions().setEnabled(true);
		getLstReactions().setEnabled(true);
		getJToggleButton().setEnabled(true);
		getTbdpMain().setEnabled(true);
		getNameField().setEnabled(true);
		ADD_PROPERTY_ACTION.setEnabled(true);
		ADD_REACTION_ACTION.setEnabled(true);
		EXPORT_REACTIONS_TO_FILE_ACTION.setEnabled(true);
		IMPORT_REACTIONS_FROM_FILE_ACTION.setEnabled(true);
		SAVE_REACTION_FILE_ACTION.setEnabled(true);
		SAVE_REACTION_FILE_AS_ACTION.setEnabled(true);
		REMOVE_REACTION_ACTION.setEnabled(true);
		NEW_REACTION_LIBRARY_ACTION.setEnabled(true);
		OPEN_REACTION_FILE_ACTION.setEnabled(true);
		setToolBarButtonStates();
		if (mode == EMBEDDED_MODE) {
			leaveAction.setEnabled(true);
			APPLY_ACTION.setEnabled(true);
		}
	}

	/**
	 * Calls <code>{@link #clearEditor()}</code>.
	 */
	public void clear() {
		clearEditor();
	}

	/**
	 * Calls <code>{@link #refreshPanelInformations()}</code>.
	 */
	public void refresh() {
		// Deferred, so it runs after events already queued, such as a selection change.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				refreshPanelInformations();
			}
		});
	}

	/**
	 * Calls {@link JComponent#setEnabled(boolean)} and
	 * <code>{@link #enablePanel()}</code> or
	 * <code>{@link #disablePanel()}</code> depending on the argument's value.
	 */
	public void setEnabled(boolean enabled) {
		// Enables or disables the page's own controls and actions too. Anonymous Action bodies
		// that call setEnabled reach the action's method, not this one.
		super.setEnabled(enabled);
		if (enabled) {
			enablePanel();
		} else {
			disablePanel();
		}

	}

}
