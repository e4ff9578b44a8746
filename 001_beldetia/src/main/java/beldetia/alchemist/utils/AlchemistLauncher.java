/*
 * Lets the user start one of a fixed set of tools, either from the command line or from a small
 * window that lists them. main fills the static launchables array and, when the first argument
 * matches a tool's parameter, launches that tool directly without showing any window. Otherwise it
 * opens this frame, whose list rows are built from launchables in the same order. Because of that,
 * a row index doubles as an array index, and launch(int) relies on it. The array must be assigned
 * before the frame is constructed, since initialize reads it.
 */
package beldetia.alchemist.utils;

import beldetia.alchemist.configbuilder.ConfigBuilderListCellRenderer;
import beldetia.alchemist.configbuilder.standardizer.StandardizerConfigItemGroup;
import beldetia.alchemist.configbuilder.standardizer.configitems.SimpleItem;
import beldetia.alchemist.reactor.ReactorAlchemist;
import beldetia.alchemist.reactor.reactioneditor.ReactionEditorAlchemist;
import beldetia.alchemist.standardizer.StandardizerAlchemist;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * Launcher Frame for Alcemist Utilities
 */
public class AlchemistLauncher extends JFrame {

	private static final long serialVersionUID = 3343421093394560591L;

	private static final String TITLE = "BeldeTia Alchemist - Launcher";
	
	/**
	 * Stays null until main assigns it; creating the frame earlier would throw a
	 * NullPointerException in loadLauncherProperties when it reads the array's length.
	 */
	private static AlchemistLaunchable[] launchables = null;

	private JPanel jPanel = null;

	private JScrollPane jScrollPane = null;

	JList lstLaunchables = null;

	private JPanel pnlMenu = null;

	private JButton buttLaunch = null;

	private JButton buttCancel = null;

	/**
	 * This is the default constructor
	 */
	public AlchemistLauncher() {
		super();
		initialize();
	}



	/**
	 * Adds one SimpleItem per launchable at index i, so row i of the list always stands for
	 * launchables[i], which launch(int) depends on.
	 */
	private void loadLauncherProperties() {

		for (int i = 0; i < launchables.length; i++) {
			((DefaultListModel) lstLaunchables.getModel()).add(i, 
					new SimpleItem(launchables[i].getLauncherName(), "", "", null));
		}
		
		// With an empty array nothing is selected and Launch is disabled; launch would ignore the
		// resulting -1 index anyway.
		if (lstLaunchables.getModel().getSize() > 0) {
			lstLaunchables.setSelectedIndex(0);
		} else {
			buttLaunch.setEnabled(false);
		}
		
	}

	/**
	 * This method initializes this
	 * 
	 */
	private void initialize() {
		this.setSize(new java.awt.Dimension(413,275));
		// Building the content pane runs every lazy getter, so lstLaunchables and buttLaunch exist
		// before loadLauncherProperties uses them on the last line.
		this.setContentPane(getJPanel());
		// Called after setSize so the window is centred on screen using its final size.
		this.setLocationRelativeTo(null);

		this.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);
		this.setTitle(TITLE);
		loadLauncherProperties();
	}

	/**
	 * This method initializes jPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanel() {
		// Each getX method creates its component only on the first call and returns the same
		// instance afterwards.
		if (jPanel == null) {
			jPanel = new JPanel();
			jPanel.setLayout(new BorderLayout());
			jPanel.add(getJScrollPane(), java.awt.BorderLayout.CENTER);
			jPanel.add(getPnlMenu(), java.awt.BorderLayout.SOUTH);
		}
		return jPanel;
	}

	/**
	 * This method initializes jScrollPane	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getJScrollPane() {
		if (jScrollPane == null) {
			jScrollPane = new JScrollPane();
			jScrollPane.setViewportView(getJList());
			jScrollPane.setBorder(new CompoundBorder(
				new EmptyBorder(10, 10, 10, 10), 
				new LineBorder(Color.GRAY)));
		}
		return jScrollPane;
	}



	/**
	 * This method initializes lstLaunchables
	 * 
	 * @return javax.swing.JList
	 */
	private JList getJList() {
		if (lstLaunchables == null) {
			lstLaunchables = new JList();
			lstLaunchables.setModel(new DefaultListModel());
			lstLaunchables.setBorder(new EmptyBorder(5,5,5,5));
			lstLaunchables.setCellRenderer(new ConfigBuilderListCellRenderer());
			lstLaunchables.addMouseListener(new java.awt.event.MouseAdapter() {

				/*
				 * (non-Javadoc)
				 * 
				 * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
				 */
				public void mouseClicked(java.awt.event.MouseEvent e) {
					// Only a left-button double click launches; the first click of the pair has
					// already selected the row whose index is read.
					if (e.getButton() == MouseEvent.BUTTON1) {
						if (e.getClickCount() == 2) {
							launch(lstLaunchables.getSelectedIndex());
						}
					}
				}

			});
			lstLaunchables.addKeyListener(new java.awt.event.KeyAdapter() {

				/*
				 * (non-Javadoc)
				 * 
				 * @see java.awt.event.KeyListener#keyTyped(java.awt.event.KeyEvent)
				 */
				public void keyTyped(java.awt.event.KeyEvent e) {
					// Pressing Enter is delivered to keyTyped as the character '\n', which
					// launches the currently selected row.
					if (e.getKeyChar() == '\n') {
						launch(lstLaunchables.getSelectedIndex());
					}
				}

			});
		}
		return lstLaunchables;
	}

	/**
	 * This method initializes pnlMenu	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getPnlMenu() {
		if (pnlMenu == null) {
			// One row and two columns with a 10 pixel gap, so Launch and Close share the width
			// equally.
			GridLayout gridLayout3 = new GridLayout();
			gridLayout3.setRows(1);
			gridLayout3.setVgap(0);
			gridLayout3.setHgap(10);
			gridLayout3.setColumns(2);
			pnlMenu = new JPanel();
			pnlMenu.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 15, 5, 15));
			pnlMenu.setLayout(gridLayout3);
			pnlMenu.add(getButtLaunch(), null);
			pnlMenu.add(getButtCancel(), null);
		}
		return pnlMenu;
	}

	/**
	 * This method initializes buttLaunch	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getButtLaunch() {
		if (buttLaunch == null) {
			buttLaunch = new JButton();
			buttLaunch.setText("Launch");
			buttLaunch.addActionListener(new java.awt.event.ActionListener() {

				/*
				 * (non-Javadoc)
				 * 
				 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
				 */
				public void actionPerformed(java.awt.event.ActionEvent e) {
					launch(lstLaunchables.getSelectedIndex());
				}

			});
		}
		return buttLaunch;
	}

	/**
	 * This method initializes buttCancel	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getButtCancel() {
		if (buttCancel == null) {
			buttCancel = new JButton();
			buttCancel.setText("Close");
			buttCancel.addActionListener(new java.awt.event.ActionListener() {

				/*
				 * (non-Javadoc)
				 * 
				 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
				 */
				public void actionPerformed(java.awt.event.ActionEvent e) {
					 // Ends the whole JVM, matching the EXIT_ON_CLOSE setting of the window.
					 Runtime.getRuntime().exit(0);
				}

			});
		}
		return buttCancel;
	}


	/**
	 * Method used for creating a new AlchemistLauncher and making it visible
	 */
	private static void createInstance() {
		AlchemistLauncher launcher = new AlchemistLauncher();
		launcher.setVisible(true);
	}
	

	/**
	 * Launches Alchemist
	 */
	public static void main(String[] args) {
		try {
			// If the system look and feel cannot be set, Swing keeps its default one.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			// no need to set the look and feel - catch is just to suprress
		}
		launchables = new AlchemistLaunchable[] { 
				new StandardizerConfigItemGroup(),
				new StandardizerAlchemist(), 
				new ReactorAlchemist(),
				new ReactionEditorAlchemist()
		};
		
		// args[0] is compared case-insensitively with each tool's parameter; the first match is
		// launched and main returns without creating the launcher window.
		if (args.length > 0) {
			for (int i = 0; i < launchables.length; i++) {
				if (args[0].equalsIgnoreCase(launchables[i].getLaucherCommandLineParam())) {
					launchables[i].launch();
					return;
				}
			}
		}
		createInstance();
	}

	
	/**
	 * An index outside the array, such as -1 when nothing is selected, does nothing; otherwise the
	 * tool is started and the launcher is only hidden, not disposed.
	 */
	final void launch(int Index) {

		if ((Index >= 0) && (Index < launchables.length)) {
			launchables[Index].launch();
			setVisible(false);
		}
	}

}
