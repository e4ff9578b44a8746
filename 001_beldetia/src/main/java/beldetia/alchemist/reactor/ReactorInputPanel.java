/*
 * Wizard page that lets the user pick a reaction file, lists each molecule read from it, and
 * previews the selected one. readReactionFile fills the list model with ListableMolecule wrappers
 * and selects the first entry; every selection change refreshes the preview and fires
 * PROPERTY_KEY_REACTION_LIST. SET_STATE_ACTION is shared by the Edit and New buttons and by the
 * editor. It swaps the split pane for the reaction editor and back, keeping the editing flag and
 * PROPERTY_KEY_EDITING in step, and isCorrect stays false while editing. enterPage restores the
 * last directory and file from the state; leavePage saves them and publishes the selected reaction
 * and its name.
 */
package beldetia.alchemist.reactor;

import beldetia.alchemist.AlchemistError;
import beldetia.alchemist.AlchemistPage;
import beldetia.alchemist.reactor.reactioneditor.ReactionEditorPanel;
import beldetia.alchemist.utils.AlchemistFileChooser;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.alchemist.utils.ListableMolecule;
import beldetia.formats.MolImporter;
import beldetia.marvin.beans.MViewPane;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Panel to collect all necessary input 
 * for running the reactor based commands.
 * E.g. collect reactions for generating library products.
 */
public class ReactorInputPanel extends AlchemistPage{

	/**
	 * key for state property access.
	 * List the {@link Molecule} reactions in the list.
	 */
	public static final String PROPERTY_KEY_REACTION_LIST = "ReactorInputPanel_ReactionList";

	/**
	 * key for persistent state property access.
	 * {@link String} path of last used directory.
	 */
	public static final String PROPERTY_KEY_REACTION_LAST_USESD_DIR = "ReactorInputPanel_LastUsedDir";

	/**
	 * key for persistent state property access.
	 */
	public static final String PROPERTY_KEY_REACTION_LAST_USESD_REACTION_FILE = "ReactorInputPanel_LastUsedReactionFile";

	/**
	 * key for state property access.
	 * {@link Molecule} representing selected reaction in the list.
	 */
	public static final String PROPERTY_KEY_SELECTED_REACTION = "ReactorInputPanel_SelectedReaction";

	/**
	 * key for state property access.
	 * {@link String} representing selected reaction name in the list.
	 */
	public static final String PROPERTY_KEY_SELECTED_REACTION_NAME = "ReactorInputPanel_SelectedReactionName";

	/**
	 * key for state property access.
	 * true: we are editing a reaction - false: we are not editing at the moment
	 */
	public static final String PROPERTY_KEY_EDITING = "ReactorInputPanel_Editing";

	/**
	 * Molecule property whose text, when present, is parsed as a molecule and previewed instead of
	 * the reaction itself.
	 */
	private static final String PROPERTY_EXAMPLE = "EXAMPLE";

	/**
	 * Action commands that switch to the editor, compared case-insensitively. "Edit" loads the
	 * current file and selection; "New" passes an empty path and index 0.
	 */
	private static final String STATE_SHOW_EDITOR_EDIT = "Edit";
	private static final String STATE_SHOW_EDITOR_NEW = "New";

	private static final long serialVersionUID = -264880069432070545L;
	private JPanel pnlContent = null;
	private JScrollPane scrlpReactions = null;
	/**
	 * Stores the reactions {@link Molecule} in {@link ListableMolecule} items.
	 * Contains the items as {@link DefaultListModel} .
	 */
	protected JList lstReactions = null;
	/**
	 * Disabled, so only code sets it; its text is the file reloaded on a plain "Apply" and the
	 * path persisted by leavePage.
	 */
	protected JTextField txtReactionFile = null;
	private JPanel pnlFile = null;
	private JLabel jLabel = null;
	private JButton buttOpenFile = null;
	/**
	 * Stays null if its construction in initialize throws; the Open button then does nothing.
	 */
	protected AlchemistFileChooser openDialog = null; 

	private JPanel pnlInfo = null;
	private MViewPane mview = null;

	/**
	 * Built once in the constructor and reused; it is swapped into the CENTER slot in place of the
	 * split pane while editing.
	 */
	ReactionEditorPanel editor = null;
	private JButton buttEdit = null;

	private JButton buttNew = null;
	
	/**
	 * Set by an Edit or New command and cleared by any other command; while true, isCorrect
	 * returns false.
	 */
	boolean editing = false;

    /**
     * Dispatches on the action command. Edit and New enter edit mode. Any other command leaves it,
     * and "Apply" or "Apply" followed by a path also reloads a reaction file.
     */
    private final Action SET_STATE_ACTION = new AbstractAction() {

		private static final long serialVersionUID = -5052201959456212554L;

		public void actionPerformed(final ActionEvent event) {
			
            // The buttons' action commands are their labels, "Edit" and "New", because the Action
            // supplies no command of its own.
            if (event.getActionCommand().equalsIgnoreCase(STATE_SHOW_EDITOR_EDIT) || 
            	event.getActionCommand().equalsIgnoreCase(STATE_SHOW_EDITOR_NEW)) {

                // Copied into a final local so the background loader below can read it.
                final String actionCommand = event.getActionCommand();

                // The layout swap is queued on the event thread; the editor is sized to this panel
                // and shown disabled.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        setTopTextVisible(false);
                        getPnlContent().setVisible(false);
                        remove(getSplitPane());
                        add(editor, BorderLayout.CENTER);
                        editor.setPreferredSize(getSize());
                        editor.setVisible(true);
                        editor.setEnabled(false);
                    }
                });

                // Loading runs on its own lower-priority thread so reading the file does not block
                // the event thread; it can run before or after the queued layout swap.
                Thread loadThread = new Thread( new Runnable() {

					@Override
					public void run() {
						// Edit hands over the current path and list index; New hands over an empty
						// path and index 0.
						editor.setReactionFile(
								actionCommand.equalsIgnoreCase(STATE_SHOW_EDITOR_EDIT) ? txtReactionFile.getText() : "");

						editor.setSelectedReaction(
								actionCommand.equalsIgnoreCase(STATE_SHOW_EDITOR_EDIT) ?  lstReactions.getSelectedIndex() : 0 );

						editor.refresh();						
					}
                	
                });
                loadThread.setPriority(Thread.NORM_PRIORITY - 1);
                loadThread.start();
                
                // The flag and the event are set at once on the calling thread, before the queued
                // swap and the load have necessarily finished.
                editing = true;
                getNotifier().firePropertyChange(PROPERTY_KEY_EDITING, false, true);

            } else {
                // Restores the split pane and clears the editor after it is removed.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        setTopTextVisible(true);
                        getPnlContent().setVisible(false);
                        editor.setVisible(false);
                        remove(editor);
                        editor.clear();
                        add(getSplitPane(), BorderLayout.CENTER);
                        getPnlContent().setVisible(true);
                    }
                });
                // Example: the command "Apply/tmp/r.rdf" splits into "" and "/tmp/r.rdf", so
                // element 1 is the path that is read and shown. An exact "Apply" rereads the path
                // already in the field; any other command just leaves edit mode.
                if (event.getActionCommand().equalsIgnoreCase("Apply")) {
                    readReactionFile(new File(txtReactionFile.getText()), true);
                } else if (event.getActionCommand().startsWith("Apply")) {
                    readReactionFile(new File(event.getActionCommand().split("Apply")[1]), true);
                    txtReactionFile.setText( event.getActionCommand().split("Apply")[1] );
                }
                
                // Cleared on the calling thread, so isCorrect turns true again as soon as a
                // selection exists.
                editing = false;
                getNotifier().firePropertyChange(PROPERTY_KEY_EDITING, true, false);
            } 

        }
    };
    private JSplitPane splitPane = null;

    /**
     * Constructor.
     */
    public ReactorInputPanel() {
        super();
        
        // The editor gets the shared action so that its own commands route back here to leave edit
        // mode.
        editor = new ReactionEditorPanel(1, SET_STATE_ACTION);
        editor.setVisible(false);

        initialize();
    }

    /**
     * Called from constructor.
     * Initialize components.
     */
    private void initialize() {
        this.setLayout(new BorderLayout());
        this.setSize(new Dimension(351, 338));
        // The split pane starts in CENTER; SET_STATE_ACTION later replaces it with the editor and
        // back.
        this.add(getSplitPane(), BorderLayout.CENTER);
         
        // Failure here is swallowed and openDialog stays null.
        try {
            openDialog = new AlchemistFileChooser();
            openDialog.addReactionOpenFileFilters();
            openDialog.setDialogTitle( "Open reaction library"  );
        } catch (Exception ex) {

        }
    }

    /* implements AlchemistPage 
     */
    public boolean isCorrect() {
        
        // return if there is any item selected.
        return lstReactions.getSelectedIndex() != -1 && !editing;
    }

    /**
     * This method initializes pnlContent	
     * 	
     * @return javax.swing.JPanel	
     */    
    final JPanel getPnlContent() {
        if (pnlContent == null) {

            GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
            gridBagConstraints1.gridx = 1;
            gridBagConstraints1.fill = GridBagConstraints.BOTH;
            gridBagConstraints1.anchor = GridBagConstraints.WEST;
            gridBagConstraints1.gridy = 1;
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.gridy = 0;
            gridBagConstraints.weightx = 1.0;
            gridBagConstraints.weighty = 1.0;
            gridBagConstraints.gridheight = 1;
            gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
            gridBagConstraints.gridx = 1;
            pnlContent = new JPanel();
            pnlContent.setLayout(new BorderLayout());
            pnlContent.setBorder(
            		BorderFactory.createEmptyBorder(5, 5, 5, 5) );
            // The reaction list fills the center, with the file row above it.
            pnlContent.add(getScrlpReactions(), BorderLayout.CENTER);
            pnlContent.add(getPnlFile(), BorderLayout.NORTH);
        }
        return pnlContent;
    }

    /**
     * This method initializes scrlpReactions	
     * 	
     * @return javax.swing.JScrollPane	
     */    
    private JScrollPane getScrlpReactions() {
        if (scrlpReactions == null) {
            scrlpReactions = new JScrollPane();
            scrlpReactions.setViewportView(getLstReactions());
        }
        return scrlpReactions;
    }

    /**
     * This method initializes lstReactions	
     * 	
     * @return javax.swing.JList	
     */    
    private JList getLstReactions() {
        if (lstReactions == null) {
            lstReactions = new JList<>();
            // The casts to DefaultListModel elsewhere in this class rely on this model.
            lstReactions.setModel(new DefaultListModel<>());
            lstReactions.setSelectionMode(
            		ListSelectionModel.SINGLE_SELECTION);	            
            lstReactions.setBorder(
            		new EmptyBorder(3,3,3,3) );
            lstReactions.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    // Runs on every selection change, including the clear and the select-first
                    // done by readReactionFile.
                    updateReactionView();
                    
                    // Edit is enabled only while the list holds at least one reaction.
                    getButtEdit().setEnabled(lstReactions.getModel().getSize() != 0);
                    
                    
                    // Publishes an enumeration over the current list items; the old value is
                    // passed as null.
                    getNotifier().firePropertyChange(PROPERTY_KEY_REACTION_LIST, null, 
                            ((DefaultListModel)lstReactions.getModel()).elements() );        
                }	
            });        
        }
        return lstReactions;
    }

    /**
     * This method initializes txtReactionFile	
     * 	
     * @return javax.swing.JTextField	
     */    
    private JTextField getTxtReactionFile() {
        if (txtReactionFile == null) {
            txtReactionFile = new JTextField();
            txtReactionFile.setEnabled(false);
        }
        return txtReactionFile;
    }

    /**
     * This method initializes pnlFile	
     * 	
     * @return javax.swing.JPanel	
     */    
    private JPanel getPnlFile() {
        if (pnlFile == null) {
            jLabel = new JLabel();
            jLabel.setText("Reaction File:");
            pnlFile = new JPanel();
            pnlFile.setLayout(new BoxLayout(pnlFile, BoxLayout.X_AXIS));
            pnlFile.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
            pnlFile.add(jLabel);
            // Row order is the label, the path field, then the Open, New and Edit buttons.
            pnlFile.add(getTxtReactionFile(), null);
            pnlFile.add(getButtOpenFile(), null);
            pnlFile.add(getButtNew());
            pnlFile.add(getButtEdit());
        }
        return pnlFile;
    }

    /**
     * This method initializes buttOpenFile	
     * 	
     * @return javax.swing.JButton	
     */    
    private JButton getButtOpenFile() {
        if (buttOpenFile == null) {
            buttOpenFile = new JButton();
            buttOpenFile.setText("Open");
            buttOpenFile.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if(openDialog != null) {
                        
                        // Passing null gives the dialog no owner window. On approve, the file is
                        // read with errors silenced and its absolute path is shown.
                        int rVal = openDialog.showOpenDialog(null);
                        if(rVal == JFileChooser.APPROVE_OPTION) {
                            readReactionFile( openDialog.getSelectedFile(), true);
                            txtReactionFile.setText(openDialog.getSelectedFile().getAbsolutePath());
                            
                            getButtEdit().setEnabled(lstReactions.getModel().getSize() != 0);
                        }
                    }
                }
            });
        }
        return buttOpenFile;
    }

    /**
     * This method initializes buttEdit	
     * 	
     * @return javax.swing.JButton	
     */    
    private JButton getButtEdit() {
        if (buttEdit == null) {
            // Built from the shared action; the label set afterwards overrides the action's name
            // and becomes the action command.
            buttEdit = new JButton(SET_STATE_ACTION);
            buttEdit.setText("Edit");
            buttEdit.setMnemonic(KeyEvent.VK_E);
        }
        return buttEdit;
    }

    /**
     * This method initializes buttNew	
     * 	
     * @return javax.swing.JButton	
     */    
    private JButton getButtNew() {
        if (buttNew == null) {
            buttNew = new JButton(SET_STATE_ACTION);
            buttNew.setText("New");
        }
        return buttNew;
    }

    /**
     * Empties the list, then wraps each molecule the importer returns until read gives null. If a
     * read fails, the molecules added before the error stay listed. isClean true suppresses the
     * error dialog, and every call in this class passes true.
     */
    final void readReactionFile(File fileToRead, boolean isClean) {
        try {

            ((DefaultListModel)lstReactions.getModel()).clear();

            MolImporter importer = new MolImporter(fileToRead, "");
            Molecule mol = importer.read();

            while(mol != null) {
                ListableMolecule item =  new ListableMolecule(mol);
                
                ((DefaultListModel)lstReactions.getModel()).addElement(item);

                mol = importer.read();
            }
            importer.close();
            
            // Selecting the first entry fires the selection listener, which updates the preview
            // and the Edit button.
            if(lstReactions.getModel().getSize() != 0) {
                lstReactions.setSelectedIndex(0);
            }

            // The chooser reopens in the folder of the last file read.
            openDialog.setCurrentDirectory(fileToRead.getParentFile());
        } catch (IOException ex) {
            if(!isClean) {
                AlchemistError.showError("Error occured while opening file", ex);
            }
        }	
    }


    /**
     * This method initializes pnlInfo	
     * 	
     * @return javax.swing.JPanel	
     */    
    private JPanel getPnlInfo() {
        if (pnlInfo == null) {
            pnlInfo = new JPanel();
            // Preferred height of 100 pixels; the width is left to the split pane.
            pnlInfo.setPreferredSize(new Dimension(0,100) );
            pnlInfo.setLayout(new BorderLayout());
            pnlInfo.setBorder(BorderFactory.createEmptyBorder(5,0,5,0));
 
            mview = new MViewPane();
            mview.setDetachable(false);
            mview.setEditable(1);
            mview.setPopupMenusEnabled(false);
            mview.setSelectable(false);

            pnlInfo.add(mview, BorderLayout.CENTER);
        }
        return pnlInfo;
    }


    /**
     * Previews the selected reaction, or the first molecule parsed from its EXAMPLE property when
     * that property is set. With no selection, or when parsing or display throws, an empty
     * molecule is shown.
     */
    private void updateReactionView() {
        if(lstReactions.getSelectedIndex() != -1) {
            Molecule selectedmolecule = 
                ((ListableMolecule)lstReactions.getSelectedValue()).getMolecule();

            if(selectedmolecule.getProperty(PROPERTY_EXAMPLE) != null) {
                String examples = 
                    (String)selectedmolecule.getProperty(PROPERTY_EXAMPLE);
                if(examples != null) {
                    // getBytes uses the platform default charset to turn the example text into
                    // bytes for the importer.
                    ByteArrayInputStream bis = 
                        new ByteArrayInputStream(examples.getBytes());
                    try {
                        MolImporter imp = new MolImporter(bis);
                        // Only the first molecule in the example text is shown.
                        Molecule xmol = imp.read();
                        imp.close();
                        mview.setM(0,xmol);
                    } catch(Exception e) {
                        mview.setM(0, new Molecule());
                    }
                } else {
                    try {
                        mview.setM(0, selectedmolecule);
                    } catch(Exception e) {
                        mview.setM(0, new Molecule());
                    }
                }
            } else {
                try {				
                    mview.setM(0, selectedmolecule);
                } catch(Exception e) {
                    mview.setM(0, new Molecule());
                }
            }
        } else {
            mview.setM(0, new Molecule());
        }
    }

    /* (non-Javadoc)
     * @see beldetia.alchemist.AlchemistPage#enterPage(beldetia.alchemist.utils.AlchemistState)
     */
    public void enterPage(AlchemistState state) {
        // Restores the chooser folder saved by leavePage, if any.
        String path = (String)state.getProperty(PROPERTY_KEY_REACTION_LAST_USESD_DIR);
        if(path != null) {
            openDialog.setCurrentDirectory(new File(path));
        }
        String lastfile = 
            (String)state.getProperty(PROPERTY_KEY_REACTION_LAST_USESD_REACTION_FILE);
        if( lastfile != null  ) {

            txtReactionFile.setText(lastfile);
            // Reloads the file only when the list is empty, so coming back to the page keeps the
            // current list and selection.
            if(((DefaultListModel)lstReactions.getModel()).getSize() == 0) {
                readReactionFile(new File(lastfile), true);
            }
        }	
        
        // Edit is enabled only when the list is not empty after the restore.
        getButtEdit().setEnabled(lstReactions.getModel().getSize() != 0);
        
    }

    /* (non-Javadoc)
     * @see beldetia.alchemist.AlchemistPage#leavePage(beldetia.alchemist.utils.AlchemistState)
     */
    public void leavePage(AlchemistState state) {
        // Persists the chooser folder and the path field so that enterPage can restore them next
        // time.
        state.setPersistentProperty(PROPERTY_KEY_REACTION_LAST_USESD_DIR, 
                openDialog.getCurrentDirectory().getAbsolutePath() );
        state.setPersistentProperty(PROPERTY_KEY_REACTION_LAST_USESD_REACTION_FILE, 
                txtReactionFile.getText() );

        // The selected reaction and its display name are stored only when something is selected;
        // otherwise the state keeps its earlier values.
        ListableMolecule reaction = (ListableMolecule)lstReactions.getSelectedValue();
        if(reaction != null) {
            state.setProperty(PROPERTY_KEY_SELECTED_REACTION, reaction.getMolecule() );
            state.setProperty(PROPERTY_KEY_SELECTED_REACTION_NAME, reaction.toString() );
        }
    }
    /**
     * This method initializes splitPane	
     * 	
     * @return javax.swing.JSplitPane	
     */    
    final JSplitPane getSplitPane() {
        // Vertical split with the file row and list on top and the preview below; a resize weight
        // of 1.0 gives all extra height to the top.
        if (splitPane == null) {
            splitPane = new JSplitPane();
            splitPane.setBorder(null);
            splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
            splitPane.setBottomComponent(getPnlInfo());
            splitPane.setTopComponent(getPnlContent());
            splitPane.setResizeWeight(1.0D);
        }
        return splitPane;
    }

  }
