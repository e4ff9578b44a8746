/*
 * Displays the results of one synthesis run in a frame with a compound tab, a tree tab and
 * closable path tabs added on demand. The constructor connects its own copy of the given
 * ConnectionHandler and builds the menu, button row and tabs through init. Then open or the File
 * menu asks for a synthesis name and hands that name and a Synthesizer to the result and tree
 * panels. Picking an entry in the set list starts a HitReaderThread, which reads matching compound
 * ids into a vector the result panel already holds, after first stopping any earlier reader. The
 * View Synthesis Path and Show in tree buttons read the selected id from the result panel and open
 * or switch tabs.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.SynthesisHandler;
import beldetia.marvin.beans.MViewPane;
import beldetia.reaction.Synthesizer;
import beldetia.util.ConnectionHandler;
import beldetia.util.IntVector;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.BevelBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * GUI class designed to browse the result of the Synthesizer tool.
 */
public class SynthesisBrowserFrame extends JFrame {

	/**
	 * Reads compound ids for one query on a background thread; the frame stops it by clearing
	 * canRun and polls running to wait for it to finish.
	 */
	class HitReaderThread extends Thread {
		/**
		 * Set to false to stop the thread
		 */
		public volatile boolean canRun;

		/**
		 * True if the thread is running
		 */
		public volatile boolean running;

		private String sql;

		private ResultBrowserPanel resultBrowserPanel;

		private Statement stmt;

		private ResultSet rs;

		private Connection c;

		HitReaderThread(String sql, ResultBrowserPanel resultBrowserPanel) {
			super("HitReaderThread");

			canRun = true;
			running = false;
			this.sql = null;
			this.resultBrowserPanel = null;
			stmt = null;
			rs = null;
			c = null;

			this.sql = sql;
			this.resultBrowserPanel = resultBrowserPanel;
		}

		public synchronized void run() {
			running = true;

			resultBrowserPanel.setStatus("Loading ...");

			// The empty vector is handed to the panel before the query runs, so the panel shares
			// it while ids are appended.
			IntVector hits = new IntVector();
			resultBrowserPanel.setHits(hits);

			try {
				// Opens its own connection from a fresh ConnectionHandler copy, separate from the
				// frame's con.
				ConnectionHandler ch = new ConnectionHandler(conh);
				ch.connect();
				c = ch.getConnection();

				stmt = c.createStatement();

				rs = stmt.executeQuery(sql);
				rs.setFetchSize(1000);

				// canRun is checked before each row, so clearing it stops reading at the next row
				// and keeps the ids already appended.
				while (canRun && rs.next()) {
					int id = rs.getInt(1);
					hits.addElement(id);
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (resultBrowserPanel != null)
					resultBrowserPanel.setStatus("");
				try {
					rs.close();
					stmt.close();
					c.close();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Cleared last, after the result set, statement and connection are closed, so
					// a caller polling running waits until this reader has released them.
					running = false;
				}
			}
		}
	}

	/**
	 * Frame-level copy of the handler; exitForm closes its connection con, while each
	 * HitReaderThread opens and closes its own.
	 */
	private ConnectionHandler conh;
	private Connection con = null;

	private MViewPane mpan = null;

	private JButton nextPageButton = null;
	private JButton prevPageButton = null;
	private JButton firstPageButton = null;
	private JButton lastPageButton = null;
	private JButton goToButton = null;

	private JMenuBar menuBar = null;
	private JMenu fileMenu = null;
	private JMenu viewMenu = null;

	private JMenuItem openMenuItem = null;
	private JMenuItem exitMenuItem = null;

	private JMenuItem layoutMenuItem = null;

	private JTabbedPane tabbedPane = null;

	private JList setList = null;

	private String synthesisName = null;
	private String dataTableName = null;

	private ResultBrowserPanel resultBrowserPanel = null;

	private JPanel buttonPanel = null;

	private SynthesisTreePanel treeViewPanel = null;

	/**
	 * The current reader, replaced on each set selection.
	 */
	private HitReaderThread hrt = null;

	private Synthesizer synthesizer = null;

	public SynthesisBrowserFrame(ConnectionHandler conh) throws SQLException {
		super();
		// A connection failure is rethrown as SQLException with the original message, while
		// failures in init are only printed.
		this.conh = new ConnectionHandler(conh);
		try {
			this.conh.connect();
		} catch (Exception e) {
			e.printStackTrace();
			throw new SQLException(e.getMessage());
		}
		con = this.conh.getConnection();
		try {
			init();
		} catch (Exception e) {
			e.printStackTrace();
		}
		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent evt) {
				exitForm(evt);
			}
		});
	}

	/**
	 * Stops a running reader, then closes the result panel and the frame's connection.
	 */
	public void exitForm(WindowEvent e) {
		if (hrt != null)
			hrt.canRun = false;
		if (resultBrowserPanel != null) {
			resultBrowserPanel.close();
		}
		if (con != null) {
			try {
				con.close();
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
		}
	}

	private JPanel getButtonPanel() {
		if (buttonPanel == null) {
			buttonPanel = new JPanel();
			buttonPanel.setLayout(new GridBagLayout());
			GridBagConstraints gc = new GridBagConstraints();

			gc.fill = GridBagConstraints.BOTH;
			gc.gridx = 0;
			gc.gridy = 0;
			// The navigation buttons are stored in fields here, and getSetViewPanel passes them to
			// the result panel after calling this method.
			buttonPanel.add(firstPageButton = getButtonFirstPage(), gc);
			gc.gridx++;
			buttonPanel.add(prevPageButton = getButtonPrevPage(), gc);
			gc.gridx++;
			buttonPanel.add(goToButton = getButtonGoTo(), gc);
			gc.gridx++;
			buttonPanel.add(nextPageButton = getButtonNextPage(), gc);
			gc.gridx++;
			buttonPanel.add(lastPageButton = getButtonLastPage(), gc);
			gc.gridx++;
			// This empty box takes all extra width, so the navigation buttons stay at the left and
			// the two action buttons sit at the right edge.
			gc.weightx = 1;
			buttonPanel.add(Box.createHorizontalBox(), gc);
			gc.gridx++;
			gc.weightx = 0;
			buttonPanel.add(getButtonShowInTree(), gc);
			gc.gridx++;
			gc.weightx = 0;
			buttonPanel.add(getButtonShowPath(), gc);

			buttonPanel.setBorder(new BevelBorder(BevelBorder.RAISED));
		}
		return buttonPanel;
	}

	private void openMenuItemActionPerformed() {
		SynthesisChooserDialog dialog = new SynthesisChooserDialog(conh);
		dialog.setModal(true);
		dialog.setLocationRelativeTo(this);
		// The dialog is modal, so show blocks until it closes; a null name means nothing was
		// chosen, and the title is reset before that check.
		dialog.show();

		synthesisName = dialog.getSynthesisName();
		setTitle();
		if (synthesisName != null) {
			Cursor prevCursor = getCursor();
			setCursor(new Cursor(Cursor.WAIT_CURSOR));
			// Walks tabs from the last down to index 2, keeping Compound view and Tree view; going
			// backward keeps indices stable, e.g. with 4 tabs it removes index 3, then 2.
			try {
				// close tabs
				for (int x = tabbedPane.getTabCount() - 1; x > 1; x--)
					tabbedPane.remove(x);

				dataTableName = SynthesisHandler
						.getDataTableName(synthesisName);

				// The data table name and Synthesizer are set before the panels and the set list
				// use them; updateSetList reads its set ids from this synthesizer.
				synthesizer = new Synthesizer(conh, synthesisName, false);

				resultBrowserPanel.setSynthesis(synthesisName, synthesizer);
				updateSetList();
				treeViewPanel.setSynthesis(synthesisName, synthesizer);

				tabbedPane.setVisible(true);
			} catch (Exception e) {
				e.printStackTrace();
				// On any failure the tabs are hidden, and the finally block still restores the
				// previous cursor.
				tabbedPane.setVisible(false);
			} finally {
				setCursor(prevCursor);
			}
		}
	}

	private void exitMenuItemActionPerformed() {
		exitForm(null);
		dispose();
		// processWindowEvent delivers WINDOW_CLOSING to the listener added in the constructor,
		// which calls exitForm a second time and informs any other window listeners.
		processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
	}

	private void layoutMenuItemActionPerformed() {
		try {
			resultBrowserPanel.layoutPressed();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Overload of JFrame.setTitle(String) that builds the title from synthesisName, e.g.
	 * "Synthesis Browser : abc", or the bare prefix when no synthesis is open.
	 */
	private void setTitle() {
		String title = "Synthesis Browser";
		if (synthesisName != null)
			title += " : " + synthesisName;
		setTitle(title);
	}

	private JMenuBar getMenu() {
		if (menuBar == null) {
			menuBar = new JMenuBar();

			fileMenu = new JMenu("File");
			menuBar.add(fileMenu);

			openMenuItem = new JMenuItem("Open Synthesis");
			openMenuItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					openMenuItemActionPerformed();
				}
			});
			fileMenu.add(openMenuItem);
			fileMenu.addSeparator();
			exitMenuItem = new JMenuItem("Exit");
			exitMenuItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					exitMenuItemActionPerformed();
				}
			});
			fileMenu.add(exitMenuItem);

			viewMenu = new JMenu("View");
			menuBar.add(viewMenu);

			layoutMenuItem = new JMenuItem("Layout");
			layoutMenuItem.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(ActionEvent e) {
					layoutMenuItemActionPerformed();
				}
			});
			viewMenu.add(layoutMenuItem);
		}
		return menuBar;
	}

	private void updateSetList() throws Exception {
		Vector listData = new Vector();
		// Index 0 is the "<ALL>" entry, followed by the synthesizer's set ids in order;
		// setListSelectionChanged treats index 0 as no filter.
		listData.add("<ALL>");

		String[] sets = synthesizer.getSetIds();
		for (int x = 0; x < sets.length; x++)
			listData.add(sets[x]);

		setList.setListData(listData);
	}

	/**
	 * Builds the id query for the selected set and replaces the reader thread; synchronized on the
	 * frame, and index -1 disables the result panel.
	 */
	private synchronized void setListSelectionChanged() throws Exception {
		int selection = setList.getSelectedIndex();

		if (hrt != null)
			hrt.canRun = false;

		if (selection == -1)
			resultBrowserPanel.setEnabled(false);
		else
			resultBrowserPanel.setEnabled(true);

		// Index 0 reads every row; other entries filter by set_id with single quotes doubled, so a
		// set named a'b yields WHERE set_id='a''b'.
		String sqlCond = "";
		if (selection != 0)
			sqlCond = " WHERE set_id='"
					+ String.valueOf(setList.getSelectedValue()).replace("'", "''")
					+ "'";

		String sql = "SELECT compound_id"
				+ " FROM " + dataTableName + sqlCond;

		// Polls every 10 ms on the calling thread until the old reader's running flag clears, then
		// creates the new reader.
		if (hrt != null) {
			hrt.canRun = false;
			// wait until the thread has stopped
			while (hrt.running)
				Thread.sleep(10);
		}

		hrt = new HitReaderThread(sql, resultBrowserPanel);
		hrt.setPriority(Thread.MIN_PRIORITY);
		hrt.start();
	}

	private JList getSetList() {
		setList = new JList();
		setList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				try {
					// Events sent while the selection is still adjusting are ignored, so one
					// selection gesture starts one query.
					if (!e.getValueIsAdjusting())
						setListSelectionChanged();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		setList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		return setList;
	}

	private JPanel getSetListPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());

		JScrollPane scp = new JScrollPane(getSetList());
		panel.add(scp);

		panel.setPreferredSize(new Dimension(80, 200));

		return panel;
	}

	private JPanel getSetViewPanel() throws Exception {
		JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		GridBagConstraints gc = new GridBagConstraints();

		gc.fill = GridBagConstraints.BOTH;
		gc.gridx = 0;
		gc.gridy = 0;
		gc.weightx = 1;
		gc.weighty = 0;

		panel.add(getButtonPanel(), gc);

		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

		splitPane.add(getSetListPanel());
		// The result panel is created and initialised here, and the buttons stored by
		// getButtonPanel above are registered with it, so getButtonPanel must run first in this
		// method.
		splitPane.add(resultBrowserPanel = new ResultBrowserPanel(conh, true));
		resultBrowserPanel.setButtonPanelEnabled(false);
		resultBrowserPanel.init();

		resultBrowserPanel.addNextPageButton(nextPageButton);
		resultBrowserPanel.addPrevPageButton(prevPageButton);
		resultBrowserPanel.addFirstPageButton(firstPageButton);
		resultBrowserPanel.addLastPageButton(lastPageButton);
		resultBrowserPanel.addGoToButton(goToButton);

		gc.gridy++;
		gc.weighty = 1;
		panel.add(splitPane, gc);

		return panel;
	}

	private JPanel getTreeViewPanel() {
		if (treeViewPanel == null) {
			try {
				treeViewPanel = new SynthesisTreePanel(conh, this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return treeViewPanel;
	}

	private JTabbedPane getTabbedPane() throws Exception {
		if (tabbedPane == null) {
			tabbedPane = new JTabbedPane();
			// Compound view becomes tab 0 and Tree view tab 1; openMenuItemActionPerformed keeps
			// these two when it closes the others.
			tabbedPane.setUI(new ClosableTabbedPaneUI(2));
			tabbedPane.add("Compound view", getSetViewPanel());
			tabbedPane.add("Tree view", getTreeViewPanel());
		}
		return tabbedPane;
	}

	/**
	 * Shows the chooser at once; if no synthesis is chosen, the frame takes the Exit path and is
	 * disposed.
	 */
	public void open() {
		try {
			openMenuItemActionPerformed();
			if (synthesisName == null) {
				exitMenuItemActionPerformed();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void init() throws Exception {
		setJMenuBar(getMenu());
		Container cp = getContentPane();
		cp.setLayout(new BorderLayout());
		cp.add(getTabbedPane());
		setTitle();
		pack();
	}

	private JButton getButtonNextPage() {
		JButton button = new JButton(">>");
		button.setEnabled(false);
		return button;
	}

	private JButton getButtonPrevPage() {
		JButton button = new JButton("<<");
		button.setEnabled(false);
		return button;
	}

	private JButton getButtonFirstPage() {
		JButton button = new JButton("|<<");
		button.setEnabled(false);
		return button;
	}

	private JButton getButtonLastPage() {
		JButton button = new JButton(">>|");
		button.setEnabled(false);
		return button;
	}

	private JButton getButtonGoTo() {
		JButton button = new JButton("...");
		button.setEnabled(false);
		return button;
	}

	/**
	 * An id of -1 shows a message instead; otherwise each call adds a new tab with its own
	 * SynthesisPathPanel and selects it before loading, and the cursor is restored even if loading
	 * throws.
	 */
	public void showPath(int id) throws Exception {
		if (id == -1)
			MessageDialog.showMessage(mpan, "No structure is selected");
		else {
			SynthesisPathPanel sp = new SynthesisPathPanel(conh);
			tabbedPane.add("Path for ID: " + id, sp);
			tabbedPane.setSelectedComponent(sp);
			Cursor prevCursor = getCursor();
			setCursor(new Cursor(Cursor.WAIT_CURSOR));
			try {
				sp.setSynthesis(synthesisName, synthesizer);
				sp.displayStructure(id);
			} finally {
				setCursor(prevCursor);
			}
		}

	}

	/**
	 * Switches to the shared tree tab and asks it to show the structure, restoring the cursor even
	 * if that throws.
	 */
	public void showInTree(int id) throws Exception {
		if (id == -1)
			MessageDialog.showMessage(mpan, "No structure is selected");
		else {
			tabbedPane.setSelectedComponent(treeViewPanel);
			Cursor prevCursor = getCursor();
			setCursor(new Cursor(Cursor.WAIT_CURSOR));
			try {
				treeViewPanel.showStructure(id);
			} finally {
				setCursor(prevCursor);
			}
		}
	}

	private JButton getButtonShowPath() {
		JButton button = new JButton("View Synthesis Path");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				try {
					int id = resultBrowserPanel.getSelectedID();
					showPath(id);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		return button;
	}

	private JButton getButtonShowInTree() {
		JButton button = new JButton("Show in tree");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				try {
					int id = resultBrowserPanel.getSelectedID();
					showInTree(id);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		return button;
	}
}
