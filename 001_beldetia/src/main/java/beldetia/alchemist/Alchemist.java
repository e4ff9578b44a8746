/*
 * Builds a wizard window: a page area with an optional banner, a bottom row of Back, Next, Finish
 * and Cancel buttons, and a left navigation column holding progress objects, an optional help link
 * and an expand/collapse toggle. Each panel is created lazily by its getter, and the constructor
 * builds the whole tree through getJContentPane, so the setters can rely on the panels existing.
 * Button behaviour comes from the controller's actions, and closing the window is routed to the
 * controller's cancel action. The collapse toggle resizes the navigation column and passes the
 * collapsed flag to each progress object in it.
 */
package beldetia.alchemist;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;

/**
 * Wizard frame with a collapsible progress navigation panel, a page area
 * and Back / Next / Finish / Cancel buttons.
 */
public class Alchemist extends JFrame implements WindowListener {

    /**
     * String denoting a window closing action. This will be passed as a part
     * of the ActionEvent in case of window closing event.
     */
    public static final String WINDOW_CLOSING_ACTION = "WINDOW_CLOSING";

    /**
     * Widths in pixels of the progress scroll pane when the column is expanded or collapsed; the
     * progress panel is kept 25 pixels narrower when expanded (200) and equal (20) when collapsed.
     */
    private static final int NAVIGATION_PANEL_EXTENDED_WIDTH = 225;
    private static final int NAVIGATION_PANEL_COLLAPSED_WIDTH = 20;

    private static final long serialVersionUID = -8534640475268404709L;

    /**
     * Supplies the four button actions, the help URL and the help popup; it is stored before
     * initialize runs because the button getters read its actions.
     */
    AlchemistController controller;

    private JPanel jContentPane = null; 

    JPanel pnlProgress = null; 	

    private JPanel pnlHolder = null;  

    private JButton buttBack = null; 

    private JButton buttCancel = null; 

    private JButton buttNext = null;

    private JButton buttFinish = null; 
    
    private JPanel pnlNavigation = null; 
    
    private JPanel pnlMain = null;  

    JScrollPane scrpProgress = null;  

    public static final int IMAGE_PROGRESS_ACTIVE = 0;
    public static final int IMAGE_PROGRESS_DONE = 1;
    public static final int IMAGE_PROGRESS_NOTNEED = 2;

    public static final String BUTTON_BACK_DEFAULT   = "< Back";
    public static final String BUTTON_NEXT_DEFAULT   = "Next >";
    public static final String BUTTON_FINISH_DEFAULT = "Finish";
    public static final String BUTTON_CANCEL_DEFAULT = "Cancel";

    JPanel navPanel = null; 
    JLabel helpText = null;   

    private JPanel navBarExtPanel = null;  
    JLabel expColLabel = null; 

    /**
     * False at start, matching the initial collapse icon and the expanded widths; each click on
     * expColLabel flips it.
     */
    protected  boolean navCollapsed;


    /**
     * Tries to switch to the platform look and feel before any component is built, so those built
     * in initialize use it; any failure is swallowed and the default look and feel stays.
     */
    public Alchemist(String title, AlchemistController controller) {
	super();
	this.controller = controller;
	try {
	     UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
	} catch (Exception e) {}
	initialize(title);
    }

    /**
     * This method initializes this frame
     */
    private void initialize(String title) {
	// The frame never closes itself; closing is handed to windowClosing, which acts only when the
	// cancel action is enabled, so with cancel disabled the close button does nothing.
	setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
	addWindowListener(this);
        this.setContentPane(getJContentPane());
        this.setTitle(title);
    }

    /**
     * This method initializes jContentPane
     * 
     * @return javax.swing.JPanel
     */
    public JPanel getJContentPane() {
	// Building the content pane pulls in every other panel through the lazy getters: page holder
	// in the centre, buttons at the bottom, navigation column on the left.
	if (jContentPane == null) {
	    jContentPane = new JPanel();
	    jContentPane.setLayout(new BorderLayout());
	    jContentPane.setMinimumSize(new Dimension(640, 480));
	    jContentPane.setPreferredSize(new Dimension(640, 480));
	    jContentPane.add(getPnlHolder(), BorderLayout.CENTER);
	    jContentPane.add(getPnlNavigation(), BorderLayout.SOUTH);
	    jContentPane.add(getNavPanel(), BorderLayout.WEST);
	}
	return jContentPane;
    }

    /**
     * This method initializes pnlProgress
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getPnlProgress() {
	if (pnlProgress == null) {
	    pnlProgress = new JPanel();
	    // BoxLayout needs its target container; the nested getter call returns the panel already
	    // assigned to the field, so no second panel is created.
	    pnlProgress.setLayout(new BoxLayout(getPnlProgress(),
						BoxLayout.Y_AXIS));
	    // 200 pixels equals the expanded scroll width of 225 minus 25, the same value the collapse
	    // toggle restores on expanding.
	    pnlProgress.setMinimumSize(new Dimension(200, 0));
	    pnlProgress.setPreferredSize(new Dimension(200, 0));
	    pnlProgress.setBackground(new Color(253, 182, 64));
	    pnlProgress.setOpaque(true);
	    pnlProgress.setMaximumSize(new Dimension(200, 0));
	    pnlProgress.setBorder(BorderFactory.createEmptyBorder(5,0,5,0));
	    pnlProgress.setDoubleBuffered(true);
	}
	return pnlProgress;
    }

    /**
     * This method initializes pnlHolder	
     * 	
     * @return javax.swing.JPanel	
     */
    private JPanel getPnlHolder() {
	if (pnlHolder == null) {
	    pnlHolder = new JPanel();
	    pnlHolder.setLayout(new BorderLayout());
	    pnlHolder.setOpaque(false);
	    pnlHolder.add(getPnlMain(), BorderLayout.CENTER);
	}
	return pnlHolder;
    }

    /**
     * This method initializes buttBack	
     * 	
     * @return javax.swing.JButton	
     */
    private JButton getButtBack() {
	if (buttBack == null) {
	    // The button takes its enabled state and handler from the controller's action, while
	    // setText replaces the action's label with the default caption; the other three buttons
	    // follow the same pattern.
	    buttBack = new JButton(controller.BACK_ACTION);
	    buttBack.setText(BUTTON_BACK_DEFAULT);
	}
	return buttBack;
    }

    /**
     * This method initializes buttCancel	
     * 	
     * @return javax.swing.JButton	
     */
    private JButton getButtCancel() {
	if (buttCancel == null) {
	    buttCancel = new JButton(controller.CANCEL_ACTION);
	    buttCancel.setText(BUTTON_CANCEL_DEFAULT);
	}
	return buttCancel;
    }

    /**
     * This method initializes buttNext	
     * 	
     * @return javax.swing.JButton	
     */
    private JButton getButtNext() {
	if (buttNext == null) {
	    buttNext = new JButton(controller.NEXT_ACTION);
	    buttNext.setText(BUTTON_NEXT_DEFAULT);
	}
	return buttNext;
    }

    /**
     * This method initializes buttFinish	
     * 	
     * @return javax.swing.JButton	
     */
    private JButton getButtFinish() {
	if (buttFinish == null) {
	    buttFinish = new JButton(controller.FINISH_ACTION);
	    buttFinish.setText(BUTTON_FINISH_DEFAULT);
	}
	return buttFinish;
    }


    /**
     * This method initializes pnlNavigation	
     * 	
     * @return javax.swing.JPanel	
     */
    private JPanel getPnlNavigation() {
	if (pnlNavigation == null) {
	    pnlNavigation = new JPanel();
	    // As with the progress panel, the nested getter returns the panel just assigned, which
	    // BoxLayout needs as its target.
	    pnlNavigation.setLayout(new BoxLayout(getPnlNavigation(),
						  BoxLayout.LINE_AXIS));
	    pnlNavigation.setBorder(BorderFactory.createCompoundBorder(
		BorderFactory.createEtchedBorder(javax.swing.border.EtchedBorder.LOWERED),
		BorderFactory.createEmptyBorder(0, 0, 0, 10)));
	    pnlNavigation.setMaximumSize(new Dimension(33191, 40));
	    pnlNavigation.setPreferredSize(new Dimension(304, 40));
	    pnlNavigation.setMinimumSize(new Dimension(304, 40));
	    // Right-to-left orientation places the first added button at the right edge, so reading
	    // left to right the row shows Back, Next, Finish, Cancel.
	    pnlNavigation.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
	    pnlNavigation.setAlignmentY(0.47826087F);
	    pnlNavigation.add(getButtCancel(), null);
	    pnlNavigation.add(getButtFinish(), null);
	    pnlNavigation.add(getButtNext(), null);
	    pnlNavigation.add(getButtBack(), null);
	}
	return pnlNavigation;
    }

    /**
     * This method initializes pnlMain	
     * 	
     * @return javax.swing.JPanel	
     */
    private JPanel getPnlMain() {
	if (pnlMain == null) {
	    pnlMain = new JPanel();
	    pnlMain.setOpaque(false);
	}
	return pnlMain;
    }

    /**
     * This method initializes scrpProgress	
     * 	
     * @return javax.swing.JScrollPane	
     */
    private JScrollPane getScrpProgress() {
	if (scrpProgress == null) {
	    scrpProgress = new JScrollPane();
	    scrpProgress.setBorder(null);
	    scrpProgress.setBackground(new Color(253, 182, 64));
	    scrpProgress.setPreferredSize(new Dimension(NAVIGATION_PANEL_EXTENDED_WIDTH, 0));
	    scrpProgress.setMinimumSize(new Dimension(NAVIGATION_PANEL_EXTENDED_WIDTH, 0));
	    scrpProgress.setMaximumSize(new Dimension(NAVIGATION_PANEL_EXTENDED_WIDTH, 0));
	    // Scroll bars are never shown in either direction, even when the progress panel is larger
	    // than the column.
	    scrpProgress.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
	    scrpProgress.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
	    scrpProgress.setViewportView(getPnlProgress());
	}
	return scrpProgress;
    }

    /**
     * Places the banner above the current page in the holder's north region, then re-lays out and
     * refreshes the holder; pnlHolder already exists because the constructor built it.
     */
    public void setBanner(AlchemistBanner banner) {	
	pnlHolder.add(banner, BorderLayout.NORTH);
	pnlHolder.validate();
	pnlHolder.updateUI();
    }

    /**
     * Swaps the centre component: the previous page is removed and the new one becomes pnlMain, so
     * the next call removes it in turn. Assigning the page to pnlMain requires AlchemistPage to be
     * a JPanel.
     */
    public void setPage(AlchemistPage page) {	
	pnlHolder.remove(pnlMain);
	pnlMain = page;
	pnlHolder.add(pnlMain, BorderLayout.CENTER);
	pnlHolder.validate();
	pnlHolder.updateUI();
    }

    /**
     * Appends to the progress column and removes nothing already there. Each element gets a 10 by
     * 5 separator in the column's background colour placed above it, so three objects add six
     * components. Every element must be an AlchemistProgressObject, or the cast throws
     * ClassCastException.
     */
    public void setProgressObjects(ArrayList progessObjects) {
	Iterator iterator = progessObjects.iterator();
	JPanel separator;		
	while (iterator.hasNext()) {
	    separator = new JPanel();
	    separator.setBackground(pnlProgress.getBackground());
	    separator.setMaximumSize(new Dimension(10, 5));
	    pnlProgress.add(separator);
	    pnlProgress.add((AlchemistProgressObject)iterator.next());		    	
	}
    }

    /**
     * The event passed to the cancel action has the frame as source, id 1 and
     * WINDOW_CLOSING_ACTION as its command, so the action can tell a window close from a button
     * press.
     */
    public void windowClosing(WindowEvent e) {
	if (controller.CANCEL_ACTION.isEnabled()) {
	    controller.CANCEL_ACTION.actionPerformed(
		    new ActionEvent(this, 1, WINDOW_CLOSING_ACTION));
	}
    }

    /**
     * The remaining WindowListener callbacks are required by the interface and do nothing.
     */
    public void windowOpened(WindowEvent e) {
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    /**
     * This method initializes navPanel	
     * 	
     * @return javax.swing.JPanel	
     */
    private JPanel getNavPanel() {
	// The progress scroll pane fills the column, the help and toggle bar sits at the bottom, and a
	// 1-pixel grey line on the right separates the column from the page.
	if (navPanel == null) {	
	    navPanel = new JPanel();
	    navPanel.setBackground(new Color(253, 182, 64));
	    navPanel.setLayout(new BorderLayout());
	    navPanel.add(getScrpProgress(), BorderLayout.CENTER);
	    navPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, Color.gray));
	    navPanel.add(getNavBarExtPanel(), BorderLayout.SOUTH);
	}
	return navPanel;
    }

    /**
     * This method initializes navBarExtPanel	
     * 	
     * @return javax.swing.JPanel	
     */
    private JPanel getNavBarExtPanel() {
	if (navBarExtPanel == null) {
	    expColLabel = new JLabel();
	    expColLabel.setText("");
	    expColLabel.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/collapse.gif")));
	    expColLabel.setToolTipText("Expands or Collapses the Navigation Panel");
	    expColLabel.addMouseListener(new MouseAdapter() {
		public void mouseClicked(MouseEvent e) {
		    // The test reads the state before it is flipped below: expanding restores 225 for the
		    // scroll pane and 200 for the progress panel, collapsing sets both to 20.
		    if (navCollapsed) {
			expColLabel.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/collapse.gif")));
			scrpProgress.setPreferredSize(new Dimension(NAVIGATION_PANEL_EXTENDED_WIDTH, 0));
			scrpProgress.setMinimumSize(new Dimension(NAVIGATION_PANEL_EXTENDED_WIDTH, 0));
			scrpProgress.setMaximumSize(new Dimension(NAVIGATION_PANEL_EXTENDED_WIDTH, 0));
			pnlProgress.setMinimumSize(new Dimension(NAVIGATION_PANEL_EXTENDED_WIDTH-25, 0));
			pnlProgress.setPreferredSize(new Dimension(NAVIGATION_PANEL_EXTENDED_WIDTH-25, 0));
		    } else {
			expColLabel.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/expand.gif")));
			scrpProgress.setPreferredSize(new Dimension(NAVIGATION_PANEL_COLLAPSED_WIDTH,0));
			scrpProgress.setMinimumSize(new Dimension(NAVIGATION_PANEL_COLLAPSED_WIDTH,0));
			scrpProgress.setMaximumSize(new Dimension(NAVIGATION_PANEL_COLLAPSED_WIDTH,0));
			pnlProgress.setMinimumSize(new Dimension(NAVIGATION_PANEL_COLLAPSED_WIDTH,0));
			pnlProgress.setPreferredSize(new Dimension(NAVIGATION_PANEL_COLLAPSED_WIDTH,0));
		    }
		    // Because navCollapsed still holds the old state here, the help text is shown when
		    // expanding and hidden when collapsing; without a help URL it is never touched and
		    // stays hidden.
		    if (controller.getHelpURL() != null) {
			helpText.setVisible(navCollapsed);
		    }
		    navCollapsed = !navCollapsed;
		    Component c;
		    // After the flip, each progress object in the column receives the new state; the
		    // separator panels are skipped by the instanceof test.
		    for (int i=0; i<pnlProgress.getComponentCount(); i++) {
			c = pnlProgress.getComponent(i);
			if (c instanceof AlchemistProgressObject) {
			    ((AlchemistProgressObject)c).setCollapsed(navCollapsed);
			}
		    }
		    navPanel.updateUI();
		}	
	    });
	    helpText = new JLabel();
	    helpText.setText("Click here for online help...");
	    helpText.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
	    helpText.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
	    helpText.setOpaque(false);
	    helpText.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	    helpText.addMouseListener(new java.awt.event.MouseAdapter() {
		public void mouseClicked(java.awt.event.MouseEvent e) {
		    controller.popupHelpInBrowser();
		}	
	    });
	    // Without a help URL the link is hidden from the start, and the toggle handler above never
	    // makes it visible.
	    if (controller.getHelpURL() == null) {
		helpText.setVisible(false);
	    }
	    // The help link takes the remaining width and the toggle icon sits at the right edge.
	    navBarExtPanel = new JPanel();
	    navBarExtPanel.setLayout(new BorderLayout());
	    navBarExtPanel.setOpaque(false);
	    navBarExtPanel.add(helpText, BorderLayout.CENTER);
	    navBarExtPanel.add(expColLabel, BorderLayout.EAST);
	}
	return navBarExtPanel;
    }

}
