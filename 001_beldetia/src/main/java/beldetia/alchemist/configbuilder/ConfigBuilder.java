package beldetia.alchemist.configbuilder;

import beldetia.alchemist.AlchemistBanner;
import beldetia.alchemist.AlchemistError;
import beldetia.alchemist.AlchemistPage;
import beldetia.alchemist.utils.AlchemistFileChooser;
import beldetia.alchemist.utils.AlchemistUtilities;
import beldetia.jchem.VersionInfo;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.ExceptionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

@SuppressWarnings("rawtypes")
public class ConfigBuilder implements PropertyChangeListener {
	
	public static final String PROPERTY_KEY_CONFIGURATION_ROOT_ELEMENT = "ConfigBuilder_ConfigurationRootElement";
	public static final String PROPERTY_KEY_CONFIGURATION_CHANGED = "ConfigBuilder_ConfigurationChanged";
	public static final String PROPERTY_KEY_CORRECT_CONFIGURATION = "ConfigBuilder_CorrectConfiguration";
	public static final int GROUP_MODE_MEMBER_OF_ONE = 0;
	public static final int GROUP_MODE_MEMBER_OF_ALL = 1;
	/**
	 * These groups are always offered in the group menu, whether or not the group file lists them.
	 */
	public static final String[] DEFAULT_GROUPS = { "reactant0","reactant1","reactant2","reactant3","query","target" };
	public static final String PROPERTY_KEY_LAST_USED_OPEN_CONFIGURATION_DIR = "ConfigBuilder_LastUsedOpenConfigurationDir";
	public static final String PROPERTY_KEY_LAST_USED_SAVE_CONFIGURATION_DIR = "ConfigBuilder_LastUsedSaveConfigurationDir";

	private class StateExceptionListener implements ExceptionListener {
		public void exceptionThrown(Exception e) {
			// Exceptions while decoding are ignored
		}
	}
	private StateExceptionListener dummyExceptionListener = new StateExceptionListener();
	
	private static final long serialVersionUID = 9111264490852850392L;

	/** The title of the ConfigBuilder <code>{@link javax.swing.JFrame}</code>. */
	private static final String title = "BeldeTia Configuration Builder";
	
	/** The version of the ConfigBuilder. */
	private static final String version = "version " +VersionInfo.JCHEM_VERSION;
	
	/** The name of the default help panel. */
	private static final String CARDLAYOUT_HELP_PANEL_NAME
								= "ConfigBuilder_DefaultHelpPanel";

	private JPanel jContentPane = null;

	private AlchemistBanner banner = null;

	private JPanel pnlMenu = null;
	private JButton buttClose = null;
	private JSplitPane pnlCenter = null;
	private JPanel pnlConfigHolder = null;
	private JPanel pnlMain = null;
	private ImageIcon upArrow = null;
	private ImageIcon downArrow = null;

	private static final String DEFAULT_HELP_TEXT = "Select a command from the list on the left, and press 'Add command' to insert it into the configuration queue.\n" +
				"In some cases, You will be asked for additional informations in order to set the correct parameters of the corresponding command.";

	private static final String DEFAULT_HELP_TITLE = "Build Your Configuration";

	private ConfigItem[] configItems = null;

	private JPanel pnlConfigControl = null;

	private JPanel defaultPanel = null;

	private JPanel pnlAvailable = null;

	private JPanel pnlControl = null;

	private JPanel pnlSelected = null;

	private JScrollPane scrlAvailable = null;

	private JScrollPane scrlSelected = null;

	private JList lstAvailable = null;
	JList lstSelected = null;
	
	JButton buttAdd = null;
	JButton buttRemove = null;

	private JTextPane txtHelp = null;
	private JLabel lblHelp = null;
	
	private JButton buttSave = null;
	ConfigItemGroup configType = null;


	private JPanel pnlOrder = null;

	private JButton buttUp = null;

	private JButton buttDown = null;

	private JButton buttLoad = null;
	
	/**
	 * Set by edits and cleared by a successful save or load and by clearConfiguration; it decides
	 * whether unsaved-change prompts appear.
	 */
	private boolean modified = false;

	private JScrollPane scrlpHelp = null;

	private JButton buttLastUsed = null;
	
	AlchemistFileChooser openDialog = null;
	AlchemistFileChooser saveDialog = null;
	
	JFrame configBuilderFrame = null;
	
	private AlchemistPage panelForAlchemist = null;
	
	boolean lastNotification = false;
	
	private ConfigItemTransferHandler transferHandler = null;
	
	private JPanel configItemPanelCards = null;

	private String output = "";
	
    /**
     * A one-shot flag for placing the split pane divider once its height is known.
     */
    private boolean initializingLayout = true;
    
    private LinkedList validConfigItemGroups = new LinkedList();
    
    Popup toolTip = null;
    
    private JTextArea toolTipText = null;
    
    boolean groupEditorEnabled = true;
    
    /**
     * Holds the last mouse position in list coordinates, for use by the tooltip timer.
     */
    Point mousePosition = new Point(0,0);
    
   	private boolean isParentInitialized = false;
	
	/**
	 * <code>{@link javax.swing.Timer}</code> used for displaying the
	 * ToolTipText after the mouse has been standing for 1 sec on a command ({@link ConfigItem})
	 * in the Command Queue.
	 */
	Timer toolTipTimer = new Timer(1000, new ActionListener(){
		// Fires once: the timer stops itself, so a new tooltip needs a new mouse move to restart
		// it. Any exception is swallowed, so a failed lookup just shows nothing.
		public void actionPerformed(ActionEvent e) {
			toolTipTimer.stop();
			try {
				int index = getLstSelected().getUI().locationToIndex(getLstSelected(), mousePosition);
				// locationToIndex returns -1 only for an empty list; otherwise it returns the
				// nearest cell, even below the last one.
				if (index == -1) {
					return;
				} else {
					// Shows the tooltip only when the mouse is at most 50 pixels below the top of
					// the nearest cell. For example, with the cell top at y=100, y=140 shows it
					// and y=160 does not. This keeps it from appearing over the empty area below
					// the last item.
					if (mousePosition.y - 50 <= getLstSelected().getUI().indexToLocation(getLstSelected(), index).y) {
						toolTipText.setText(((ConfigItem)getLstSelected().getModel().getElementAt(index)).getToolTipText());
						Point coord = new Point(mousePosition.x, mousePosition.y);
						SwingUtilities.convertPointToScreen(coord, getLstSelected());
						// The point is converted from list coordinates to screen coordinates and
						// offset 20 pixels right and down, so the popup does not sit under the
						// cursor.
						createToolTip(getLstSelected(), coord.x + 20, coord.y + 20);
					}
				}
			} catch (Exception ex) {
			}
		}
	});

	AbstractAction EXIT_ACTION = new AbstractAction("Exit") {
		private static final long serialVersionUID = 1122236825414493561L;

		public void actionPerformed(ActionEvent e) {
			// Unsaved changes need confirmation before the frame is disposed; otherwise it closes
			// at once.
			if (modified) {
				int suggestion = JOptionPane.showConfirmDialog(null, "All unsaved changes will be lost!\n" +
					"Do you really want to quit?", "Cancel All Changes", JOptionPane.YES_NO_OPTION);
				if (suggestion == JOptionPane.YES_OPTION) {
					getConfigBuilderFrame().setVisible(false);
					getConfigBuilderFrame().dispose();
				}
			} else {
				getConfigBuilderFrame().setVisible(false);
				getConfigBuilderFrame().dispose();
			}
		}
	};
	
	private boolean configIsLoading;

	private boolean configIsReadOnly = false;
	
	/**
	 * Creates a ConfigBuilder for the given configuration type.
	 */
	public ConfigBuilder(ConfigItemGroup configType) {
		super();
		this.configType = configType;
		// Registers this builder so that changes reported by the configuration type reach
		// notifyAlchemist.
		this.configType.notifier.addPropertyChangeListener(this);
		this.banner = configType.getAlchemistBanner();
		initialize();
	}
	
	/**
	 * <p>Creates a tooltip popup for the given component causing it to display on a given position.</p>
	 * 
	 * @param owner
	 * 			- the component the tooltip created for.
	 * @param xPos
	 * 			- The x-coordinate of the position the tooltip needs to be displayed.
	 * @param yPos
	 * 			- The y-coordinate of the position the tooltip needs to be displayed.
	 */
	private void createToolTip(Component owner, int xPos, int yPos) {
		// Only one tooltip popup exists at a time; the previous one is hidden before a new one is
		// requested from the shared factory.
		if(toolTip != null) {
			toolTip.hide();
			toolTip = null;
		}
		toolTip = PopupFactory.getSharedInstance().getPopup(owner, toolTipText, xPos, yPos);
		toolTip.show();
	}	
	
	/**
	 * This method creates a {@link JPanel} containing all the {@link ConfigItemPanel}s.
	 * These {@link ConfigItemPanel}s will eventually appear in the lower part of the
	 * ConfigBuilder.
	 * It has the {@link CardLayout} as LayoutManager.
	 * 
	 * @return	a <code>{@link javax.swing.JPanel}</code>
	 * 			with the {@link CardLayout} as LayoutManager.
	 */
	private JPanel getConfigItemPanelCards() {
		// The help card is the only card at first; item panels are added later by the selection
		// handler, named by item class.
		if (configItemPanelCards == null) {
			configItemPanelCards = new JPanel();
			configItemPanelCards.setLayout(new CardLayout());
			configItemPanelCards.add(getDefaultPanel(), CARDLAYOUT_HELP_PANEL_NAME);
			CardLayout cl = (CardLayout)configItemPanelCards.getLayout();
			cl.show(configItemPanelCards, CARDLAYOUT_HELP_PANEL_NAME);
		}
		return configItemPanelCards;
	}
	
	/**
	 * This method initializes jFrame	
	 * 	
	 * @return javax.swing.JFrame	
	 */
	public JFrame getConfigBuilderFrame() {
		if (configBuilderFrame == null) {
			configBuilderFrame = new JFrame();
			configBuilderFrame.setSize(640, 480);
			configBuilderFrame.setLocationRelativeTo(null);
			// The window's close button does nothing because windowClosing is empty; only
			// EXIT_ACTION hides and disposes the frame.
			configBuilderFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			configBuilderFrame.setContentPane(getJContentPane());
			configBuilderFrame.setTitle(title + " " + version);
			configBuilderFrame.addComponentListener(new ComponentListener() {

				public void componentHidden(ComponentEvent e) {
				}

				public void componentMoved(ComponentEvent e) {
					// Keeps the frame on screen and refreshes the list cell heights
					if (e.getComponent().getX() < 0 || e.getComponent().getY() < 0) {
						e.getComponent().setLocation(e.getComponent().getX() < 0 ? 0
								: e.getComponent().getX(), e.getComponent().getY() < 0 ? 0
								: e.getComponent().getY());
					}
					getLstAvailable().setFixedCellHeight(lstAvailable.getFixedCellHeight());
					getLstSelected().setFixedCellHeight(lstSelected.getFixedCellHeight());
				}

				public void componentResized(ComponentEvent e) {
				}

				public void componentShown(ComponentEvent e) {
				}
			});
			configBuilderFrame.addWindowListener(new WindowListener() {

				public void windowActivated(WindowEvent e) {
					// Refreshes the list cell heights
					getLstAvailable().setFixedCellHeight(lstAvailable.getFixedCellHeight());
					getLstSelected().setFixedCellHeight(lstSelected.getFixedCellHeight());
				}

				public void windowClosed(WindowEvent e) {
				}

				public void windowClosing(WindowEvent e) {
				}

				public void windowDeactivated(WindowEvent e) {
				}

				public void windowDeiconified(WindowEvent e) {
				}

				public void windowIconified(WindowEvent e) {
				}

				public void windowOpened(WindowEvent e) {
				}
			});
		}
		return configBuilderFrame;
	}
	
	private void loadImages() {
		upArrow = new ImageIcon(getClass().getResource("images/up.gif"));
		downArrow = new ImageIcon(getClass().getResource("images/down.gif"));
	}
	/**
	 * This method initializes this
	 */
	private void initialize() {
		// If setting up a chooser throws, that dialog and any created after it stay null, and
		// opening or saving then does nothing.
		try {
			   openDialog = new AlchemistFileChooser(false);
			   openDialog.setMultiSelectionEnabled(false);
			   FileFilter[] openFileFilters = configType.getOpenFileFilters();
			   for (int i = 0; i < openFileFilters.length; i++) {
				   openDialog.addChoosableFileFilter(openFileFilters[i]);
			   }
			   saveDialog = new AlchemistFileChooser(false);
			   saveDialog.setMultiSelectionEnabled(false);
			   FileFilter[] saveFileFilters = configType.getSaveFileFilters();
			   for (int i = 0; i < saveFileFilters.length; i++) {
				   saveDialog.addChoosableFileFilter(saveFileFilters[i]);
			   }
		} catch (Exception e) {

		}
		// One transfer handler is shared by both lists for dragging commands between them.
		transferHandler = new ConfigItemTransferHandler(getLstAvailable(), getLstSelected(),this);
		getLstSelected().setTransferHandler(transferHandler);
		getLstAvailable().setTransferHandler(transferHandler);
		
		loadImages();
		if (upArrow != null) getButtUp().setIcon(upArrow);
		if (downArrow != null) getButtDown().setIcon(downArrow);
		
		// The available list is filled from this same array, so a selected index in lstAvailable
		// is also an index into configItems.
		configItems = configType.getItemArray();
		getLstAvailable().setListData(configItems);
		getLstAvailable().setCellRenderer(new ConfigBuilderListCellRenderer());
		getLstSelected().setCellRenderer(new ConfigBuilderListCellRenderer());

		toolTipText = new JTextArea();
		toolTipText.setBorder(new CompoundBorder(new LineBorder(Color.BLACK), new EmptyBorder(3,3,3,3)));
		toolTipText.setEditable(false);
		toolTipText.setBackground(AlchemistUtilities.ALCHEMIST_YELLOW);
	}

	/**
	 * This method initializes jContentPane	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJContentPane() {
		if (jContentPane == null) {
			jContentPane = new JPanel();
			jContentPane.setLayout(new BorderLayout());
			if (banner != null) jContentPane.add(banner, BorderLayout.NORTH);
			jContentPane.add(getPnlMenu(), BorderLayout.SOUTH);
			jContentPane.add(getPnlCenter(), BorderLayout.CENTER);
		}
		return jContentPane;
	}

	/**
	 * This method initializes jPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getPnlMenu() {
		if (pnlMenu == null) {
			pnlMenu = new JPanel();
			// pnlMenu is already assigned, so the getter returns it instead of recursing.
			pnlMenu.setLayout(new BoxLayout(getPnlMenu(), BoxLayout.X_AXIS));
			pnlMenu.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
			pnlMenu.setAlignmentY(0.47826087F);
			pnlMenu.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 10));
			pnlMenu.add(getButtClose(), null);
			pnlMenu.add(getButtSave(), null);
			pnlMenu.add(getButtLoad(), null);
			pnlMenu.add(getButtLastUsed(), null);
		}
		return pnlMenu;
	}

	/**
	 * This method initializes jButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getButtClose() {
		if (buttClose == null) {
			buttClose = new JButton(EXIT_ACTION);
			buttClose.setText("Close");
		}
		return buttClose;
	}

	/**
	 * This method initializes jSplitPane	
	 * 	
	 * @return javax.swing.JSplitPane	
	 */
	public JSplitPane getPnlCenter() {
		if (pnlCenter == null) {
			pnlCenter = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			pnlCenter.setTopComponent(getPnlMain());
			pnlCenter.setBottomComponent(getPnlConfigHolder());
			pnlCenter.addAncestorListener(new AncestorListener() {

				public void ancestorAdded(AncestorEvent event) {
				}

				public void ancestorRemoved(AncestorEvent event) {
				}

				public void ancestorMoved(AncestorEvent event) {
					if (initializingLayout) {
						initializingLayout = false;
						// Runs once, on the first move, when the split pane has a real height. It
						// places the divider 130 pixels above the bottom, matching the 130 pixel
						// preferred height of the holder; for example, a height of 400 gives 270.
						pnlCenter.setDividerLocation(pnlCenter.getHeight() - 130);
					}
				}
			});
		}
		return pnlCenter;
	}

	/**
	 * This method initializes pnlConfigHolder	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getPnlConfigHolder() {
		if (pnlConfigHolder == null) {
			pnlConfigHolder = new ConfigBuilderItemPanelHolder(this);
			pnlConfigHolder.setLayout(new BorderLayout());
			// This 130 pixel height has to stay in step with the 130 pixel divider offsets used in
			// getPnlCenter and getPanelForAlchemist.
			pnlConfigHolder.setPreferredSize(new java.awt.Dimension(0,130));
			pnlConfigHolder.add(getPnlConfigControl(), BorderLayout.EAST);
			pnlConfigHolder.add(getConfigItemPanelCards(), BorderLayout.CENTER);
		}
		return pnlConfigHolder;
	}

	/**
	 * This method initializes pnlMain	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getPnlMain() {
		if (pnlMain == null) {
			pnlMain = new JPanel();
			pnlMain.setLayout(new BoxLayout(pnlMain, BoxLayout.X_AXIS));
			pnlMain.add(getPnlAvailable(), null);
			pnlMain.add(getPnlControl(), null);
			pnlMain.add(getPnlSelected(), null);
		}
		return pnlMain;
	}

	/**
	 * This method initializes pnlConfigControl
	 * @return javax.swing.JPanel
	 */
	private JPanel getPnlConfigControl() {
		if (pnlConfigControl == null) {
			pnlConfigControl = new JPanel();
			pnlConfigControl.setMinimumSize(new java.awt.Dimension(25,20));
			pnlConfigControl.setPreferredSize(new java.awt.Dimension(25,20));
			pnlConfigControl.setMaximumSize(new java.awt.Dimension(25,20));
		}
		return pnlConfigControl;
	}
	
	/**
	 * This method creates the JPanel which shows first, when the ConfigBuilder
	 * starts.
	 * It shows a short description about the ConfigBuilder and the description readable
	 * in the {@link ConfigItemGroup} and {@link ConfigItem}s.
	 * 
	 * @return	a <code>{@link javax.swing.JPanel}</code>
	 * 			to show some information about the ConfigBuilder.
	 */
	private JPanel getDefaultPanel() {
		if (defaultPanel == null) {
			lblHelp = new JLabel();
			lblHelp.setText(DEFAULT_HELP_TITLE);
			lblHelp.setBackground(new Color(255,246,158));
			lblHelp.setOpaque(true);
			lblHelp.setFont(new java.awt.Font("MS Sans Serif",java.awt.Font.BOLD,11));
			lblHelp.setBorder(BorderFactory.createCompoundBorder(
								BorderFactory.createMatteBorder(1, 1, 0, 1, Color.black),
								BorderFactory.createEmptyBorder(0, 5, 0, 5)));
			
			defaultPanel = new JPanel();
			defaultPanel.setLayout(new BorderLayout());
			defaultPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 0));
			defaultPanel.add(lblHelp, BorderLayout.NORTH);
			defaultPanel.add(getScrlpHelp(), BorderLayout.CENTER);
		}
		return defaultPanel;
	}

	/**
	 * This method initializes jPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getPnlAvailable() {
		if (pnlAvailable == null) {
			pnlAvailable = new JPanel();
			pnlAvailable.setLayout(new BorderLayout());
			pnlAvailable.setMinimumSize(new java.awt.Dimension(200,80));
			pnlAvailable.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
			pnlAvailable.setPreferredSize(new java.awt.Dimension(200,80));
			pnlAvailable.add(getScrlAvailable(), BorderLayout.CENTER);
		}
		return pnlAvailable;
	}

	/**
	 * This method initializes jPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getPnlControl() {
		if (pnlControl == null) {
			pnlControl = new JPanel();
			pnlControl.setLayout(new BoxLayout(getPnlControl(), BoxLayout.Y_AXIS));
			pnlControl.setMinimumSize(new java.awt.Dimension(100,80));
			pnlControl.setBorder(BorderFactory.createEmptyBorder(10,0,10,0));
			pnlControl.setPreferredSize(new java.awt.Dimension(100,80));
			pnlControl.setMaximumSize(new java.awt.Dimension(100,Integer.MAX_VALUE));
			pnlControl.add(getButtAdd(), null);
			pnlControl.add(getButtRemove(), null);
		}
		return pnlControl;
	}

	/**
	 * This method initializes jPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getPnlSelected() {
		if (pnlSelected == null) {
			pnlSelected = new JPanel();
			pnlSelected.setLayout(new BorderLayout());
			pnlSelected.setMinimumSize(new java.awt.Dimension(228,80));
			pnlSelected.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
			pnlSelected.setPreferredSize(new java.awt.Dimension(228,80));
			pnlSelected.add(getScrlSelected(), BorderLayout.CENTER);
			pnlSelected.add(getPnlOrder(), BorderLayout.EAST);
		}
		return pnlSelected;
	}

	/**
	 * This method initializes jScrollPane	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getScrlAvailable() {
		if (scrlAvailable == null) {
			scrlAvailable = new JScrollPane();
			scrlAvailable.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			scrlAvailable.setViewportView(getLstAvailable());
		}
		return scrlAvailable;
	}

	/**
	 * This method initializes jScrollPane1	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getScrlSelected() {
		if (scrlSelected == null) {
			scrlSelected = new JScrollPane();
			scrlSelected.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			scrlSelected.setMinimumSize(new java.awt.Dimension(200,23));
			
			scrlSelected.setViewportView(getLstSelected());
		}
		return scrlSelected;
	}

	/**
	 * This method initializes jList	
	 * 	
	 * @return javax.swing.JList	
	 */
	private JList getLstAvailable() {
		if (lstAvailable == null) {
			lstAvailable = new JList();
			lstAvailable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			lstAvailable.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			lstAvailable.setDragEnabled(true);
			lstAvailable.addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					// Selecting in one list clears the other, so the help text and item panel
					// always describe a single source.
					buttAdd.setEnabled(!configIsReadOnly && lstAvailable.getSelectedIndex() != -1);
					if (lstAvailable.getSelectedIndex() != -1) {
						lstSelected.clearSelection();
						lblHelp.setText(configItems[lstAvailable.getSelectedIndex()].getItemName());
						txtHelp.setText(configItems[lstAvailable.getSelectedIndex()].getHelp());
						CardLayout cl = (CardLayout)getConfigItemPanelCards().getLayout();
						cl.show(getConfigItemPanelCards(), CARDLAYOUT_HELP_PANEL_NAME);
					}
				}			
			});
			lstAvailable.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e)
				{
					// A double click, like Enter or the Add button, queues a new instance of the
					// selected command.
					if (!lstAvailable.isSelectionEmpty() && e.getClickCount() > 1) {
						addCommand(configItems[lstAvailable.getSelectedIndex()]);
					}
				}

			});
			lstAvailable.addKeyListener(new KeyListener() {
				public void keyPressed(KeyEvent e) {
					if (!lstAvailable.isSelectionEmpty() && e.getKeyCode() == KeyEvent.VK_ENTER) {
						addCommand(configItems[lstAvailable.getSelectedIndex()]);
					}
				}
				public void keyReleased(KeyEvent e) {
				}
				public void keyTyped(KeyEvent e) {
				}				
			});
		}
		return lstAvailable;
	}

	/**
	 * This method initializes jList1	
	 * 	
	 * @return javax.swing.JList	
	 */
	public JList getLstSelected() {
		if (lstSelected == null) {
			lstSelected = new JList();
			lstSelected.setModel(new DefaultListModel());
			lstSelected.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			lstSelected.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			lstSelected.addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					// Marks the handler as loading, so any notifyAlchemist call made while the
					// item panel is being activated only refreshes correctness. It does not report
					// a configuration change.
					configIsLoading = true;
					// Intermediate selection events are skipped; the buttons and panel follow only
					// the final selection.
					if (!e.getValueIsAdjusting()) {
						buttRemove.setEnabled(!configIsReadOnly && lstSelected.getSelectedIndex() != -1);
						buttUp.setEnabled(!configIsReadOnly && lstSelected.getSelectedIndex() > 0);
						buttDown.setEnabled(!configIsReadOnly && lstSelected.getSelectedIndex() != -1 && lstSelected.getSelectedIndex() < ((DefaultListModel)lstSelected.getModel()).getSize() - 1);
						if (lstSelected.getSelectedIndex() != -1) {
							lstAvailable.clearSelection();
							CardLayout cl = (CardLayout)getConfigItemPanelCards().getLayout();
							ConfigItem item = (ConfigItem)((DefaultListModel)lstSelected.getModel()).get(lstSelected.getSelectedIndex());
							// There is one panel per item class, taken from presentationChooser.
							// It is added to the cards the first time, keyed by the item class
							// name, and the identity scan keeps it from being added twice.
							Component panel = configType.presentationChooser.get(item.getClass());
							Component[] comps = getConfigItemPanelCards().getComponents();
							boolean found = false;
							for (int i = 0; i < comps.length; i++) {
								if (comps[i] == panel) {
									found = true;
								}
							}
							if (!found) {
								getConfigItemPanelCards().add(panel, item.getClass().getName());
							}
							ConfigItemPanel itempanel = (ConfigItemPanel)configType.presentationChooser.get(item.getClass());
							itempanel.activateWithItem(item);
							// Read-only is only ever switched on here, never off. A panel shown
							// earlier in read-only mode is not reset by this call.
							if(configIsReadOnly) itempanel.setReadOnly(configIsReadOnly);
							cl.show(getConfigItemPanelCards(), item.getClass().getName());
						}
					}
					configIsLoading = false;
				}			
			});
			lstSelected.addMouseListener(new MouseAdapter() {

				public void mousePressed(MouseEvent e) {
					toolTipTimer.stop();
					if (toolTip != null) {
						toolTip.hide();
						toolTip = null;
					}
				}

				public void mouseReleased(MouseEvent e) {
					toolTipTimer.stop();
					getLstSelected().setToolTipText(null);
					if (toolTip != null) {
						toolTip.hide();
						toolTip = null;
					}
				}

				public void mouseClicked(MouseEvent e)
				{
					if (!lstSelected.isSelectionEmpty() && e.getClickCount() > 1) {
						// Items still at their defaults are removed without asking; changed ones
						// need confirmation. JOptionPane.YES_OPTION and OK_OPTION are both 0, so
						// comparing with OK_OPTION accepts "Yes".
						if (((ConfigItem)((DefaultListModel)lstSelected.getModel()).get(lstSelected.getSelectedIndex())).isDefault()) {
							removeCommand((ConfigItem)((DefaultListModel)lstSelected.getModel()).get(lstSelected.getSelectedIndex()));
						} else {
							if (JOptionPane.showConfirmDialog(null,
								"The settings of this component have been changed!\n" +
								"Do you want to remove it anyway?", "Remove Command", JOptionPane.YES_NO_OPTION) == JOptionPane.OK_OPTION) {
								removeCommand((ConfigItem)((DefaultListModel)lstSelected.getModel()).get(lstSelected.getSelectedIndex()));
							}
						}
					} else if ((e.getModifiers() & MouseEvent.BUTTON3_MASK) == MouseEvent.BUTTON3_MASK) {
						popUpGroupMenu(e);
					}
				}
			});
			lstSelected.addMouseMotionListener(new MouseMotionListener() {

				public void mouseDragged(MouseEvent e) {
				}

				// Every move hides the current tooltip and restarts the 1 second delay. The
				// tooltip therefore appears only after the mouse has rested on the list.
				public void mouseMoved(MouseEvent e) {
					toolTipTimer.stop();
					if (toolTip != null) {
						toolTip.hide();
						toolTip = null;
					}
					mousePosition.setLocation(e.getX(), e.getY());
					toolTipTimer.restart();
				}
			});
			lstSelected.addKeyListener(new KeyListener() {
				public void keyPressed(KeyEvent e) {
					if (!lstSelected.isSelectionEmpty() && e.getKeyCode() == KeyEvent.VK_DELETE) {
						if (((ConfigItem)((DefaultListModel)lstSelected.getModel()).get(lstSelected.getSelectedIndex())).isDefault()) {
							removeCommand((ConfigItem)((DefaultListModel)lstSelected.getModel()).get(lstSelected.getSelectedIndex()));
						} else {
							if (JOptionPane.showConfirmDialog(null,
								"The settings of this component have been changed!\n" +
								"Do you want to remove it anyway?", "Remove Command", JOptionPane.YES_NO_OPTION) == JOptionPane.OK_OPTION) {
								removeCommand((ConfigItem)((DefaultListModel)lstSelected.getModel()).get(lstSelected.getSelectedIndex()));
							}
						}
					}
				}
				public void keyReleased(KeyEvent e) {
				}
				public void keyTyped(KeyEvent e) {
				}				
			});
		}
		return lstSelected;
	}
	
	/**
	 * This method creates a bound <code>{@link javax.swing.JPopupMenu}</code> populated with
	 * the correct {@link ConfigItemGroup} names for the selected {@link ConfigItem}.
	 * 
	 * @param e - the {@link MouseEvent} used for the bound pop-up menu.
	 */
	final void popUpGroupMenu(MouseEvent e) {
		if(!isGroupEditorEnabled()) return;
		
		final AbstractAction clickAction = new AbstractAction() {

			private static final long serialVersionUID = 1379390121386046302L;

			public void actionPerformed(ActionEvent ex) {
				JCheckBoxMenuItem cbMenuItem = (JCheckBoxMenuItem)ex.getSource();
				// Only check boxes that sit in a popup menu change membership, and nothing changes
				// in read-only mode. Errors are printed and do not close the menu.
				if (!configIsReadOnly && cbMenuItem.getParent() instanceof JPopupMenu) {
					try {
					ConfigItem item = (ConfigItem)getLstSelected().getSelectedValue();
					if(item != null) {
						if(cbMenuItem.isSelected()) {
							item.setMemberOfGroup(cbMenuItem.getText(), true);
						} else {
							item.setMemberOfGroup(cbMenuItem.getText(), false);
						}
					}
					} catch(Exception exc) {exc.printStackTrace();}
				}
			}
			
		};
		
		AbstractAction editorAction = new AbstractAction() {

			private static final long serialVersionUID = 1612049256094221687L;

			public void actionPerformed(ActionEvent ev) {
				// The builder is held read-only while the group name editor is shown and is made
				// editable again afterwards.
				setReadOnly(true);
				ConfigItemGroupNameEditor cibge = new ConfigItemGroupNameEditor((Frame)getConfigBuilderFrame(),ConfigBuilder.this);
				cibge.setVisible(true);
				ConfigItem item = (ConfigItem)getLstSelected().getSelectedValue();
				for (int i = 0; i < validConfigItemGroups.size(); i++) {
					if(item.isMemberOfGroup(validConfigItemGroups.get(i).toString())) {
						item.setMemberOfGroup(validConfigItemGroups.get(i).toString(), true);
					} else {
						item.setMemberOfGroup(validConfigItemGroups.get(i).toString(), false);
					}
				}
				setReadOnly(false);
			}
			
		};
		
		JMenuItem editor = new JMenuItem(editorAction);
		editor.setText("Group editor...");
		
		// Group names are reloaded every time the menu opens, so entries added by the group editor
		// or by loaded items show up.
		loadConfigItemGroupNames();
		ConfigItem configItem = (ConfigItem)lstSelected.getSelectedValue();
		JCheckBoxMenuItem checkBox;
		JPopupMenu menu = new JPopupMenu("Item Groups");
		for (int i = 0; i < validConfigItemGroups.size(); i++) {
			checkBox = new JCheckBoxMenuItem(clickAction);
			checkBox.setText(validConfigItemGroups.get(i).toString());
			checkBox.setState(configItem.isMemberOfGroup(validConfigItemGroups.get(i).toString()));
			menu.add(checkBox);
		}
		menu.add(new JSeparator());
		menu.add(editor);
		menu.show(e.getComponent(), e.getX(), e.getY());
	}

	/**
	 * This method initializes jButton1	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getButtAdd() {
		if (buttAdd == null) {
			buttAdd = new JButton();
			buttAdd.setAlignmentX(0.5F);
			buttAdd.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE,23));
			buttAdd.setEnabled(false);
			buttAdd.setText("Add >");
			buttAdd.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					if (lstAvailable.getSelectedIndex() != -1) {
						addCommand(configItems[lstAvailable.getSelectedIndex()]);
					}
				}
			});
		}
		return buttAdd;
	}

	/**
	 * This method initializes jButton2	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getButtRemove() {
		if (buttRemove == null) {
			buttRemove = new JButton();
			buttRemove.setAlignmentX(0.5F);
			buttRemove.setEnabled(false);
			buttRemove.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE,23));
			buttRemove.setText("< Remove");
			buttRemove.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					if (lstSelected.getSelectedIndex() != -1) {
						if (((ConfigItem)((DefaultListModel)lstSelected.getModel()).get(lstSelected.getSelectedIndex())).isDefault()) {
							removeCommand((ConfigItem)((DefaultListModel)lstSelected.getModel()).get(lstSelected.getSelectedIndex()));
						} else {
							if (JOptionPane.showConfirmDialog(null,
								"The settings of this component have been changed!\n" +
								"Do you want to remove it anyway?", "Remove Command", JOptionPane.YES_NO_OPTION) == JOptionPane.OK_OPTION) {
								removeCommand((ConfigItem)((DefaultListModel)lstSelected.getModel()).get(lstSelected.getSelectedIndex()));
							}
						}
					}
				}
			});
		}
		return buttRemove;
	}

	/**
	 * This method initializes jTextPane	
	 * 	
	 * @return javax.swing.JTextPane	
	 */
	private JTextPane getTxtHelp() {
		if (txtHelp == null) {
			txtHelp = new JTextPane();
			txtHelp.setBackground(new Color(255,246,158));
			txtHelp.setText(DEFAULT_HELP_TEXT);
			txtHelp.setEditable(false);
		}
		return txtHelp;
	}
	
	/**
	 * This method notifies the Alchemist with the current configuration.
	 * Is called, when there happened some change in the listSelected.
	 */
	protected void notifyAlchemist() {
		if (panelForAlchemist != null) {
			// While a load or a selection change is in progress, the configuration is not pushed
			// and no configuration-changed event is sent. The correctness event below is still
			// fired.
			if(!configIsLoading) {
				configType.notifyAlchemist(panelForAlchemist.getNotifier(), ((DefaultListModel)lstSelected.getModel()).toArray());
				panelForAlchemist.firePropertyChange(PROPERTY_KEY_CONFIGURATION_CHANGED, false, true);
			}
			// Component.firePropertyChange sends no event when the old and new values are equal.
			// This event therefore fires only when correctness flips. Correct means every item is
			// correct and the list holds at least one item.
			panelForAlchemist.firePropertyChange(PROPERTY_KEY_CORRECT_CONFIGURATION, lastNotification, (isConfigCorrect() && !(isConfigEmpty())));
			// Kept as the old value for the next correctness event, so it must always match what
			// was last sent.
			lastNotification = isConfigCorrect() && !(isConfigEmpty());
		}
	}

	/**
	 * Adds a new command to the list selected. The new item added to the list
	 * will be the item specified by the parameter <b><i>itemToAdd</i></b>
	 * 
	 * @param itemToAdd The item which needs to be set into the <i><b>lstSelected</i></b>
	 */
	protected void addCommand(ConfigItem itemToAdd) {
		// The queue receives the object from getNewInstance, not the template held in configItems.
		itemToAdd = itemToAdd.getNewInstance();
		((DefaultListModel)lstSelected.getModel()).addElement(itemToAdd);
		((ConfigBuilderItemPanelHolder)pnlConfigHolder).validateList(itemToAdd);
		modified = true;
	}
	
	/**
	 * Removes a command from the list selected.  The item specified by the
	 * parameter <b><i>itemToRemove</i></b> will be deleted  
	 * 
	 * @param itemToRemove The selected item which needs to be removed from
	 * 					the <i><b>lstSelected</i></b>
	 */
	private void removeCommand(ConfigItem itemToRemove) {
		// After removal the same index stays selected, or the previous one if the last item was
		// removed. For example, removing index 2 of 3 selects index 1. An emptied list goes back
		// to the default help card.
		int selectedIndex = lstSelected.getSelectedIndex();
		((DefaultListModel)lstSelected.getModel()).removeElement(itemToRemove);
		if (((DefaultListModel)lstSelected.getModel()).getSize() > 0) {
			if (selectedIndex < ((DefaultListModel)lstSelected.getModel()).getSize()) {
				lstSelected.setSelectedIndex(selectedIndex);
			} else {
				lstSelected.setSelectedIndex(selectedIndex-1);
			}
		} else {
			txtHelp.setText(DEFAULT_HELP_TEXT);
			lblHelp.setText(DEFAULT_HELP_TITLE);
			CardLayout cl = (CardLayout)getConfigItemPanelCards().getLayout();
			cl.show(getConfigItemPanelCards(), CARDLAYOUT_HELP_PANEL_NAME);
		}
		modified = true;
		// Unlike addCommand, removal notifies the Alchemist page directly.
		notifyAlchemist();
	}

	/**
	 * This method initializes jButton3	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getButtSave() {
		if (buttSave == null) {
			buttSave = new JButton();
			buttSave.setText("Save configuration");
			buttSave.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					saveConfiguration();
			    }
			});
		}
		return buttSave;
	}

	/**
	 * This method initializes jPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getPnlOrder() {
		if (pnlOrder == null) {
			pnlOrder = new JPanel();
			pnlOrder.setLayout(new BoxLayout(getPnlOrder(), BoxLayout.Y_AXIS));
			pnlOrder.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 0));
			pnlOrder.add(getButtUp(), null);
			pnlOrder.add(getButtDown(), null);
		}
		return pnlOrder;
	}

	/**
	 * This method initializes jButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getButtUp() {
		if (buttUp == null) {
			buttUp = new JButton();
			buttUp.setMinimumSize(new java.awt.Dimension(23,23));
			buttUp.setPreferredSize(new java.awt.Dimension(23,23));
			buttUp.setEnabled(false);
			buttUp.setMaximumSize(new java.awt.Dimension(23,23));
			buttUp.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Enabled only for indexes above 0, so selectedID - 1 is never negative. For
					// example, the item at 3 moves to 2 and stays selected.
					int selectedID = lstSelected.getSelectedIndex();
					ConfigItem movingItem = (ConfigItem)((DefaultListModel)lstSelected.getModel()).get(selectedID);
					((DefaultListModel)lstSelected.getModel()).remove(selectedID);
					((DefaultListModel)lstSelected.getModel()).add(selectedID - 1, movingItem);
					lstSelected.setSelectedIndex(selectedID - 1);
					modified = true;
					notifyAlchemist();
			    }
			});
		}
		return buttUp;
	}

	/**
	 * This method initializes jButton1	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getButtDown() {
		if (buttDown == null) {
			buttDown = new JButton();
			buttDown.setMaximumSize(new java.awt.Dimension(23,23));
			buttDown.setPreferredSize(new java.awt.Dimension(23,23));
			buttDown.setEnabled(false);
			buttDown.setMinimumSize(new java.awt.Dimension(23,23));
			buttDown.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Enabled only when the selected item is not the last, so selectedID + 1 stays
					// within the list.
					int selectedID = lstSelected.getSelectedIndex();
					ConfigItem movingItem = (ConfigItem)((DefaultListModel)lstSelected.getModel()).get(lstSelected.getSelectedIndex());
					((DefaultListModel)lstSelected.getModel()).remove(selectedID);
					((DefaultListModel)lstSelected.getModel()).add(selectedID + 1, movingItem);
					lstSelected.setSelectedIndex(selectedID + 1);
					modified = true;
					notifyAlchemist();
			    }
			});
		}
		return buttDown;
	}

	/**
	 * This method initializes jButton2	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getButtLoad() {
		if (buttLoad == null) {
			buttLoad = new JButton();
			buttLoad.setText("Open configuration");
			buttLoad.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					openConfiguration();
			    }
			});
		}
		return buttLoad;
	}

	/**
	 * Creates a SAX reader that does not resolve external entities or DTDs.
	 */
	private static SAXReader createReader() {
		// External general entities, external parameter entities and external DTD loading are
		// switched off for every reader created here. If the parser rejects one feature, the ones
		// after it in this block are not set either.
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			// the parser does not support these features; its defaults are kept
		}
		return reader;
	}

	/**
	 * <p>Writes the current configuration into the file specified
	 * by the parameter <b><i>myFile</i></b>.</p> 
	 * 
	 * <p><u>Remarks</u>: If there is a file with the same name in the
	 * given folder, you will be asked
	 * for it if you may overwrite or not.</p>
	 * 
	 * @param myFile - The file to save the configuration, as a <code>{@link java.io.File}</code>.
	 * @param overwrite - flag to indicate overwriting.
	 * @param silent - don't present GUI elements (use this for automatic saves)
	 * @return true if written, false if the user cancels the operation on last modify dialog
	 * @throws IOException
	 */
	private boolean writeConfiguration(File myFile, boolean overwrite, boolean silent) throws IOException {
	    // Returns false only when the user declines to overwrite an existing file. It returns true
	    // whenever writing was attempted, including when the file turns out not to be writable.
	    // The output path is recorded in both of those cases.
	    if (myFile.exists() && !overwrite) {
	    	overwrite = JOptionPane.showConfirmDialog(null, "Do you want to overwite existing file?", "File Exists", JOptionPane.YES_NO_OPTION) == JOptionPane.OK_OPTION;
	   	} else {
	   		overwrite = true;
	   	}
	   	if (overwrite) {
	   		// File.canWrite() is false for a file that does not exist, so the file is created
	   		// first. Without this, a new file would always be reported as unwritable.
	   		myFile.createNewFile();
	   		if (myFile.canWrite()) {
	   		   FileOutputStream fOut =  new FileOutputStream(myFile);
	   		   PrintStream myStream = new PrintStream(fOut);
	   		   ConfigItem myConfigItem = null;
	   		   myStream.print(configType.getHeader());
	   		   for (int i = 0; i < ((DefaultListModel)lstSelected.getModel()).size(); i++) {
	   		   		myConfigItem = (ConfigItem)((DefaultListModel)lstSelected.getModel()).get(i);
	   		   		myStream.println("\t\t" + myConfigItem.getXMLOutput());
	   		   }
	   		   myStream.print(configType.getFooter());
	   		   // PrintStream does not throw on write errors, so only opening the stream and
	   		   // closing it can raise IOException here. Closing fOut also closes the file.
	   		   fOut.close();
	   		   if(!silent) JOptionPane.showMessageDialog(null, "Configuration has been saved.", "Save Configuration", JOptionPane.INFORMATION_MESSAGE);
			   modified = false;
	   		} else {
	   			if (overwrite && !silent) JOptionPane.showMessageDialog(null, "Can't write file.", "Save Configuration", JOptionPane.ERROR_MESSAGE);
	   		}
	   		output = myFile.getAbsolutePath();
	   	}
	   	return overwrite;
	}

	/**
	 * Initiates the process of saving the current configuration to a file.
	 */
	public void saveConfiguration() {
		boolean overwrite = false;
		if (saveDialog == null) {
			return;
		}
		int rVal = saveDialog.showSaveDialog(getPnlCenter());
		if (rVal == JFileChooser.APPROVE_OPTION) {
			try { 
				File myFile = saveDialog.getSelectedFile().getAbsoluteFile();
				// With no dot in the path, lastIndexOf gives -1 and the whole path becomes the
				// "extension", which never matches. The first valid extension is then appended.
				// For example, "run" becomes "run." plus validExtensions[0], while "run.XML" is
				// kept if "xml" is valid, since case is ignored. The extension list must not be
				// empty.
				int lastDotPosition = myFile.getCanonicalPath().lastIndexOf(".");
				String extension = "." + myFile.getCanonicalPath().substring(lastDotPosition + 1);
				String[] validExtensions = configType.getValidSaveFileExtensions();
				boolean found = false;
				for (int i = 0; i < validExtensions.length && !found; i++) {
					if (extension.equalsIgnoreCase("." + validExtensions[i])) {
						found = true;
					}
				}
				if (!found) {
					// The extension is appended to the absolute path, not the canonical one used
					// for the check.
					myFile = new File(saveDialog.getSelectedFile().getAbsolutePath() + "." + validExtensions[0]);
				}
				overwrite = writeConfiguration(myFile, false, false);
			} catch (IOException e1) {
				if (overwrite) {
					JOptionPane.showMessageDialog(null, "Exception occurred during save.", "Save Configuration", JOptionPane.ERROR_MESSAGE);
				}
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Saves the current configuration silently to the given file path.
	 */
	public void saveConfiguration(String filePath) {
		try {
			File myFile = new File(filePath);
			// Missing parent directories are created, the existing file is overwritten without
			// asking and no dialogs are shown; an IOException is dropped.
			if(myFile.getParentFile() != null) myFile.getParentFile().mkdirs();
			writeConfiguration(myFile, true, true);
		} catch (IOException e1) {
		}
	}	
	
	/**
	 * Returns the current configuration as an <code>{@link org.dom4j.Document}</code> object.
	 * 
	 * @return The current configuration setting as <code>{@link org.dom4j.Document}</code>.
	 * 
	 * @see Document 
	 * @see #readConfiguration(Document)
	 * @see org.dom4j
	 */
	public Document getConfiguration() {
		Document myDocument = null;
		// Returns null for an empty queue or when the concatenated XML does not parse. Items are
		// joined with no separator, unlike the file and string outputs.
		if (!isConfigEmpty()) {
			String myStringDoc = configType.getHeader();
			ConfigItem myConfigItem = null;
			for (int i = 0; i < ((DefaultListModel)lstSelected.getModel()).size(); i++) {
				myConfigItem = (ConfigItem)((DefaultListModel)lstSelected.getModel()).get(i);
				myStringDoc +=  myConfigItem.getXMLOutput();
			}
			myStringDoc += configType.getFooter();
			try {
				myDocument = DocumentHelper.parseText(myStringDoc);
			} catch (DocumentException e) {
				myDocument = null;
			}
		}
		return myDocument;
	}
	
	/**
	 * Initiates the process of opening a new configuration. The method opens
	 * a dialog where the user is asked to specify an accepted configuration file.
	 */
	private void openConfiguration() {
		

		// A declined prompt leaves the current queue untouched.
		if (modified) {
			if (JOptionPane.showConfirmDialog(null,
			"All unsaved modifications will be lost!\n" +
			"Do you want to continue?", "Open Configuration", JOptionPane.YES_NO_OPTION) != JOptionPane.OK_OPTION) return;
		}
	
		if (openDialog == null) {
			return;
		}
		int rVal = openDialog.showOpenDialog(getPnlCenter());
		if (rVal == JFileChooser.APPROVE_OPTION) {
			File myFile = openDialog.getSelectedFile();
			readConfiguration(myFile);
		}
		lstSelected.repaint();
	}
	
	public void readConfiguration(String configuration) throws DocumentException {
		// The string is encoded with the platform default charset before parsing.
		ByteArrayInputStream stream = new ByteArrayInputStream(configuration.getBytes());
		SAXReader reader = createReader();
		readConfiguration(reader.read(stream));
	}
	
	public void readConfiguration(String configuration,String[] groups, int groupMode) throws DocumentException {
		ByteArrayInputStream stream = new ByteArrayInputStream(configuration.getBytes());
		SAXReader reader = createReader();
		readConfiguration(reader.read(stream),groups, groupMode);
	}
	
	/** 
	 * Reads the given configuration.
	 * 
	 * @param doc - <code>{@link org.dom4j.Document}</code> containing a configuration to be loaded.
	 * 
	 * @see Document
	 * @see #getConfiguration()
	 * @see org.dom4j
	 */
	public void readConfiguration(Document doc) {
		readConfiguration(doc,null,GROUP_MODE_MEMBER_OF_ONE);
	}

	/** 
	 * Reads the given configuration and adds the items to the <code>{@link javax.swing.JList}</code>.
	 * 
	 * @param doc - <code>{@link org.dom4j.Document}</code> containing a configuration to be loaded.
	 * @param groups - An array containing the groups from which items needed to be loaded.
	 * @param groupMode - loading mode of the items (compatibility mode or needs to be within all groups)
	 * 
	 * @see Document
	 * @see #getConfiguration()
	 * @see org.dom4j
	 */
	public void readConfiguration(Document doc, String[] groups, int groupMode) {
		// The whole load runs with configIsLoading set, so adding items does not report
		// configuration changes. The list is cleared only once items were parsed. Any exception,
		// including a null document, ends in the "Invalid configuration file" message, and the
		// list is left as it was if the failure came before the clear.
		configIsLoading = true;
		Vector openedConfig = null;
		try {
			Element myRootElement = doc.getRootElement();
			if (myRootElement != null) {
				openedConfig = configType.getItemsFromXML(myRootElement);
			}
			// A non-null result replaces the whole list and clears the modified flag, even when
			// the group filter keeps none of the items.
			if (openedConfig != null) {
				((DefaultListModel)lstSelected.getModel()).clear();
				for (int i = 0; i < openedConfig.size(); i++) {
					if(groups == null ||
					   isItemNeeded(((ConfigItem)openedConfig.get(i)).getGroupNames(),groups,groupMode))
					{
						((DefaultListModel)lstSelected.getModel()).addElement(openedConfig.get(i));
						((ConfigBuilderItemPanelHolder)getPnlConfigHolder()).validateList((ConfigItem)openedConfig.get(i));
					}
				}
				lstSelected.repaint();
				modified = false;
			}
		} catch (Exception e) {
			openedConfig = null;
		}
		if (openedConfig == null) {
			JOptionPane.showMessageDialog(null, "Invalid configuration file.", "Open Configuration", JOptionPane.ERROR_MESSAGE);
		}
		configIsLoading = false;
	}
	
	/**
	 * <p>Checks whether the {@link ConfigItem} with the following
	 * groups are needed by the specified parameters.</p>
	 * 
	 * @param itemGroups - the groups of the {@link ConfigItem}.
	 * @param neededGroups - the groups of the needed {@link ConfigItem}s.
	 * @param groupMode - the mode the group membership needed to be satisfied by.
	 * @return true if the item is needed by the specified condition<br>false otherwise.
	 */
	private boolean isItemNeeded(String[] itemGroups, String[] neededGroups, int groupMode) {
		// MEMBER_OF_ALL: the item must carry every needed group, ignoring case. For example,
		// needed {query,target} with item {Query} is rejected, and an empty needed array accepts
		// every item. MEMBER_OF_ONE: an item with no groups is always accepted; otherwise one
		// shared name is enough. Any other mode value accepts nothing.
		switch (groupMode) {
		case GROUP_MODE_MEMBER_OF_ALL:
			for (int i = 0; i < neededGroups.length; i++) {
				boolean found = false;
				for (int j = 0; j < itemGroups.length; j++) {
					if(itemGroups[j].equalsIgnoreCase(neededGroups[i])) {
						found = true;
					}
				}
				if(!found) return false;
			}
			return true;
		case GROUP_MODE_MEMBER_OF_ONE:
			if(itemGroups.length == 0) return true;
			for (int i = 0; i < itemGroups.length; i++) {
				for (int j = 0; j < neededGroups.length; j++) {
					if(itemGroups[i].equalsIgnoreCase(neededGroups[j]))
						return true;
				}
			}
			return false;
		default:
			return false;
		}
	}
	
	/**
	 * This method reads a configuration from the given file.
	 * 
	 * @param myFile - The configuration file as <code>{@link java.io.File}</code>.
	 * @param groups - An array containing the groups from which items needed to be loaded.
	 * @param groupMode - loading mode of the items (compatibility mode or needs to be within all groups)
	 */
	public void readConfiguration(File myFile, String[] groups, int groupMode) {
		// Same loading rules as the Document variant, but parse errors are also reported through
		// AlchemistError before the "Invalid configuration file" message. The output path changes
		// only when the load succeeds.
		configIsLoading = true;
		if (myFile.canRead()) {
			Vector openedConfig = null;
			SAXReader myReader = createReader();
			try {
				Document myDocument = myReader.read(myFile);
				Element myRootElement = myDocument.getRootElement();
				if (myRootElement != null) {
					openedConfig = configType.getItemsFromXML(myRootElement);
				}
				if (openedConfig != null) {
					((DefaultListModel)lstSelected.getModel()).clear();
					for (int i = 0; i < openedConfig.size(); i++) {
						if(groups == null ||
						isItemNeeded(((ConfigItem)openedConfig.get(i)).getGroupNames(),groups,groupMode))
						{
							((DefaultListModel)lstSelected.getModel()).addElement(openedConfig.get(i));
							((ConfigBuilderItemPanelHolder)pnlConfigHolder).validateList((ConfigItem)openedConfig.get(i));
						}
					}
					lstSelected.repaint();
					modified = false;
				}
			} catch (Exception e) {
				AlchemistError.showError(e);
				openedConfig = null;
			}
			if (openedConfig == null) {
				JOptionPane.showMessageDialog(null, "Invalid configuration file.", "Open Configuration", JOptionPane.ERROR_MESSAGE);
			}
			else {
				output = myFile.getAbsolutePath();
			}
		} else {
			JOptionPane.showMessageDialog(null, "Can't open file.", "Open Configuration", JOptionPane.ERROR_MESSAGE);
		}
		configIsLoading = false;
	}
	
	/**
	 * <p>This method opens the specified configuration file and loads it.</p>
	 * 
	 * @param myFile - The configuration file as <code>{@link java.io.File}</code>.
	 */
	public void readConfiguration(File myFile) {
		readConfiguration(myFile,null,GROUP_MODE_MEMBER_OF_ONE);
	}
	
	/**
	 * Clears the list of selected commands/queue.
	 */
	public void clearConfiguration() {
		((DefaultListModel)lstSelected.getModel()).clear();
		lstSelected.repaint();
		modified = false;
	}
	
	/**
	 * Creates the output XML for the selected commands.
	 * 
	 * @return XML String containing all selected items in the command queue.
	 */
	public String getConfigurationString() {
		return getConfigurationString(null);
	}
	
	/**
	 * Creates the output XML for the selected commands.
	 * 
	 * @param forceToGroup An array containing all groups that will be forced
	 * 				for all ConfigItems. For example if you want to write a
	 * 				configuration for the mapper (Reaction Analizer) runners the 
	 * 				runner(s) need to be put in the query group.
	 * @return XML String containing all selected items in the command queue.
	 */
	public String getConfigurationString(String[] forceToGroup) {
		StringBuffer buffer = new StringBuffer();
		ConfigItem configItem = null;
		// Each item is written on its own line after two tabs; forceToGroup, when given, is passed
		// on to every item.
		buffer.append(configType.getHeader());
		ListModel model = getLstSelected().getModel();
		for (int i = 0; i < model.getSize(); i++) {
			configItem = (ConfigItem)model.getElementAt(i);
			if(forceToGroup == null) {
				buffer.append("\t\t" + configItem.getXMLOutput() + "\n");
			} else {
				buffer.append("\t\t" + configItem.getXMLOutput(forceToGroup) + "\n");
			}
		}
		buffer.append(configType.getFooter());
		return buffer.toString();
	}
	
	/**
	 * builders must be non-empty. The header comes from the first builder and the footer from the
	 * last, with all tab characters stripped. Items follow in builder order, and forceToGroups[i]
	 * is applied to builders[i], so a non-null forceToGroups needs at least builders.length rows.
	 */
	public static String getMergedCongigurationString(ConfigBuilder[] builders, String[][] forceToGroups) {
		StringBuffer buffer = new StringBuffer();
		ConfigItem configItem = null;
		String header = builders[0].configType.getHeader();
		buffer.append(header.replaceAll("\t",""));
		for (int i = 0; i < builders.length; i++) {
			ListModel model = builders[i].lstSelected.getModel();
			for (int j = 0; j < model.getSize(); j++) {
				configItem = (ConfigItem)model.getElementAt(j);
				if(forceToGroups == null) {
					buffer.append(configItem.getXMLOutput() + "\n");
				} else {
					buffer.append(configItem.getXMLOutput(forceToGroups[i]) + "\n");
				}
			}
		}
		String footer = builders[builders.length -1].configType.getFooter();
		buffer.append(footer.replaceAll("\t",""));
		return buffer.toString();
	}
	
	/**
	 * Returns the configuration explorer as an {@link beldetia.alchemist.AlchemistPage}.
	 * This is used when the user wants to put the Configuration Builder in the Model Browser.
	 * 
	 * @param showLoadSave Should the load and save buttons be visible
	 * @return the configuration explorer as an {@link beldetia.alchemist.AlchemistPage}
	 */
	public AlchemistPage getPanelForAlchemist(boolean showLoadSave) {
		// Built once; showLoadSave matters only on the first call. A Swing component has a single
		// parent, so adding pnlCenter and pnlMenu here takes them out of the frame's content pane
		// if they were already placed there.
		if (panelForAlchemist == null) {
			panelForAlchemist = new ConfigPage(ConfigBuilder.this) {
				
				private static final long serialVersionUID = -4508224245098630218L;

				/**
				 * Gives back the amount of height the {@link ConfigBuilder} needs.
				 */
				public int getPreferredTabHeight() {
					// The divider location equals the height of the upper part, the two lists.
					return (pnlCenter.getDividerLocation());
				}
				
				/**
				 * Determines whether the parent is initialized
				 * (so the JSplitPane is initialized also).
				 */
				public void setParent(Component parent) {
					if (parent == null) return;
					// The parent counts as initialized only when it is itself inside a container.
					setParentInitialized(parent.getParent() != null);
				}
			};
			panelForAlchemist.setLayout(new BorderLayout());
			panelForAlchemist.addAncestorListener(new AncestorListener() {

				public void ancestorAdded(AncestorEvent event) {
					if (initializingLayout) {
						// On ancestorAdded the flag stays set until the parent chain is
						// initialized, so the divider is placed again on the next ancestorMoved.
						initializingLayout = !isParentInitialized;
						pnlCenter.setDividerLocation(pnlCenter.getHeight() - 130);
					}
				}

				public void ancestorMoved(AncestorEvent event) {
					if (initializingLayout) {
						initializingLayout = false;
						pnlCenter.setDividerLocation(pnlCenter.getHeight() - 130);
					}
				}

				public void ancestorRemoved(AncestorEvent event) {
				}
			});
			JPanel contentPanel = new JPanel();
			contentPanel.setLayout(new BorderLayout());
			contentPanel.add(getPnlCenter(), BorderLayout.CENTER);
			if (showLoadSave) {
				contentPanel.add(getPnlMenu(), BorderLayout.SOUTH);
				buttClose.setVisible(false);
			}
			panelForAlchemist.add(contentPanel, BorderLayout.CENTER);
			
		}
		return panelForAlchemist;
	}
	
	/**
	 * Checks whether the configuration list is filled with correct commands.
	 * @return true if all commands are correct, false otherwise. The check is 
	 * based on the correctedness of the individual commands.
	 * 
	 * @see ConfigItem#isCorrect()
	 */
	public boolean isConfigCorrect() {
		// Side effect: refreshes the "Last configuration" button from whether the last
		// configuration file is readable. notifyAlchemist calls this on every notification.
		getButtLastUsed().setEnabled(canReadLastConfig());
		for (int i = 0; i < ((DefaultListModel)getLstSelected().getModel()).getSize(); i++) {
			ConfigItem myItem = (ConfigItem)((DefaultListModel)getLstSelected().getModel()).get(i);
			if (!myItem.isCorrect()) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Checks the configuration list whether is empty or not.
	 * @return true if the configuration list is empty, false otherwise.
	 */
	public boolean isConfigEmpty() {
		return (getLstSelected().getModel().getSize() == 0);
	}
	
	/**
	 * Sets the horizontal splitpane to full screen.
	 * @param fullscreen false : adapt to the default divider location,<br>
	 * 					 true : set the divider location to 0, display the config explorer.
	 */
	public void setConfigFullscreen(boolean fullscreen) {
		if (fullscreen) {
			// A proportional location of 0 collapses the upper part so the lower panel fills the
			// pane. Disabling the split pane stops the user from dragging the divider, and turning
			// fullscreen off restores the last divider location.
			getPnlCenter().setDividerLocation(0D);
			getPnlCenter().setEnabled(false);
		} else {
			getPnlCenter().setEnabled(true);
			getPnlCenter().setDividerLocation(getPnlCenter().getLastDividerLocation());
		}
	}

	/**
	 * This method initializes jScrollPane	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getScrlpHelp() {
		if (scrlpHelp == null) {
			scrlpHelp = new JScrollPane();
			scrlpHelp.setBackground(new Color(255,246,158));
			scrlpHelp.setBorder(BorderFactory.createCompoundBorder(
								BorderFactory.createMatteBorder(0, 1, 1, 1, Color.black),
								BorderFactory.createEmptyBorder(0, 5, 0, 0)));
			scrlpHelp.setViewportView(getTxtHelp());
		}
		return scrlpHelp;
	}

	/**
	 * This method initializes buttLastUsed
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getButtLastUsed() {
		if (buttLastUsed == null) {
			buttLastUsed = new JButton();
			buttLastUsed.setText("Last configuration");
			buttLastUsed.addActionListener(new java.awt.event.ActionListener() {

				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Loads without asking about unsaved changes. An unreadable file shows "Can't
					// open file." The button is kept enabled only while the file is readable.
					readConfiguration(new File(configType.getLastConfigPath()));
				}
			});
		}
		return buttLastUsed;
	}
	
	/**
	 * Saves the current configuration as the last configuration used.
	 */
	public void saveConfigAsLastConfig() {
		// Silent save that overwrites the last-configuration file.
		saveConfiguration(configType.getLastConfigPath());
	}

	/**
	 * Checks whether the file containing the last configuration used, 
	 * is able to be read.
	 * @return true if the file is able to be read, false otherwise.
	 * @see java.io.File#canRead()
	 */
	private boolean canReadLastConfig() {
		String path = configType.getLastConfigPath();
		if(path != null) {
			File file = new File(path);
			return file.canRead();
		}
		return false;
	}
	
	/**
	 * Every event from the configuration type's notifier triggers a notification, whatever the
	 * property name.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		notifyAlchemist();
	}

	/**
	 * The path of the last file saved or successfully opened, or an empty string before either has
	 * happened.
	 */
	public String getOutput() {
		return output;
	}
	
	/**
	 * Checks whether a ConfigItemGroup name is already registered.
	 * 
	 * @param groupName - the <code>{@link java.lang.String}</code> name of the ConfigItemGroup
	 * 		to be checked.
	 * @return true if the group's name already exists, false otherwise.
	 */
	private boolean isGroupNameExists(String groupName) {
		for (int i = 0; i < validConfigItemGroups.size(); i++) {	
			// The candidate is trimmed and compared ignoring case, while stored names are compared
			// as they are. For example, " Query " matches "query".
			if(groupName.trim().equalsIgnoreCase(validConfigItemGroups.get(i).toString())) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * This method loads the ConfigItemGroup names from a file, if there are.
	 * <i><b>Remark</b>: This method also adds the default group names and the
	 * group names of the selected items that are not registered yet.</i>
	 */
	private void loadConfigItemGroupNames() {
		try {
			// The group names from the file replace the list. When the file is missing or
			// unreadable the list stays empty. The default groups are then appended, followed by
			// names from the queued items, and each is added only if not already present.
			validConfigItemGroups.clear();
			FileInputStream in = new FileInputStream(configType.getItemGroupConfigurationFilePath());
			try {
				validConfigItemGroups = readConfigItemGroupNames(in);
			} finally {
				in.close();
			}
		} catch(Exception ex) {
		}
		for (int i = 0; i < DEFAULT_GROUPS.length; i++) {
			if(!isGroupNameExists(DEFAULT_GROUPS[i]))
				validConfigItemGroups.add(DEFAULT_GROUPS[i]);
		}
		for (int i = 0; i < getLstSelected().getModel().getSize(); i++) {
			ConfigItem item = ((ConfigItem)getLstSelected().getModel().getElementAt(i));
			for (int j = 0; j < item.getGroupNames().length; j++) {
				if(!isGroupNameExists(item.getGroupNames()[j]))
					validConfigItemGroups.add(item.getGroupNames()[j]);
			}
		}
	}
	
	/**
	 * Reads the group names stored as a list of strings in the XML bean format.
	 */
	private static LinkedList readConfigItemGroupNames(InputStream in) throws DocumentException {
		// Accepts the java.beans XMLEncoder form of a LinkedList of strings under any root
		// element: an object element with class java.util.LinkedList whose void children have
		// method="add" and a string child. Any other layout yields an empty list, and duplicates
		// are kept.
		LinkedList names = new LinkedList();
		Element root = createReader().read(in).getRootElement();
		Element list = root.element("object");
		if (list != null && LinkedList.class.getName().equals(list.attributeValue("class"))) {
			for (Iterator it = list.elementIterator("void"); it.hasNext();) {
				Element call = (Element)it.next();
				Element value = call.element("string");
				if ("add".equals(call.attributeValue("method")) && value != null) {
					names.add(value.getText());
				}
			}
		}
		return names;
	}
	
	/**
	 * Returns whether the group membership editor is enabled as is provided by a
	 * <code>{@link javax.swing.JPopupMenu}</code>.
	 * 
	 * @return true if enabled, false otherwise.
	 */
	public boolean isGroupEditorEnabled() {
		return groupEditorEnabled;
	}
	/**
	 * Enables/disables the group membership editor as it is provided by a
	 * <code>{@link javax.swing.JPopupMenu}</code>.
	 * 
	 * @param groupEditorEnabled - true if enabled, false otherwise.
	 */
	public void setGroupEditorEnabled(boolean groupEditorEnabled) {
		this.groupEditorEnabled = groupEditorEnabled;
	}
	
	/**
	 * Used to set if the parent {@link javax.swing.JSplitPane} is already initialized or not.
	 * This method is necessary to do some tasks by only one if more than one AncestorListeners
	 * listens to the same component's parents changes.
	 * 
	 * @param isParentInitialized - the parent's initialization state
	 */
	public void setParentInitialized(boolean isParentInitialized) {
		this.isParentInitialized = isParentInitialized;
	}

	/**
	 * Sets the ConfigBuilder's editing mode whether it is enabled or not.
	 * 
	 * @param value - editor's state
	 */
	public void setReadOnly(boolean value) {
		// Leaving read-only mode always re-enables the group editor, even if
		// setGroupEditorEnabled(false) was called earlier. Only the available list has its drag
		// switched here.
		configIsReadOnly = value;
		lstAvailable.setDragEnabled(!value);
		setGroupEditorEnabled(!value);
		if (configIsReadOnly) {
			buttAdd.setEnabled(false);
			buttRemove.setEnabled(false);
			buttUp.setEnabled(false);
			buttDown.setEnabled(false);
		} else {
			// The same enabling rules as the selection listeners: Up needs an index above 0, and
			// Down needs a selected item that is not the last.
			buttAdd.setEnabled(lstAvailable.getSelectedIndex() != -1);
			buttRemove.setEnabled(lstSelected.getSelectedIndex() != -1);
			buttUp.setEnabled(lstSelected.getSelectedIndex() > 0);
			buttDown.setEnabled(lstSelected.getSelectedIndex() != -1 && (lstSelected.getSelectedIndex()+ 1) < lstSelected.getModel().getSize());
		}
	}
	
	/**
	 * Checks whether the current editing mode of the ConfigBuilder is read-only or not.
	 * 
	 * @return true, if read-only, false otherwise.
	 */
	public boolean isReadOnly() {
		return configIsReadOnly;
	}
}
