/*
 * Draws one step of a step sequence as a fixed-size panel holding a read-only text pane with the
 * step label and, on the right, an icon label whose icon, background color and cursor follow the
 * step's state. The first instance loads three default images for the active, done and not-needed
 * states, which all instances share. Each instance keeps its own colors and icons, which setColor
 * and setImage can replace before the next setState applies them. Clicks on any part go to
 * itemClicked, which hands the step's id to the supplied jump action unless the step is active or
 * not needed. setCollapsed narrows the panel to a bare colored strip.
 */
package beldetia.alchemist;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;

/*******************************************************************************
 * 
 * This class represents a step in a sequence. A step can be in 4 states:
 * normal, active, done, not needed to perform.
 * 
 ******************************************************************************/

public class AlchemistProgressObject extends javax.swing.JPanel
{
	
	/**
	 * Receives an ActionEvent from itemClicked whose source is this panel, whose id is the step id
	 * and whose command is JUMP_TO_STEP.
	 */
	private final Action jumpaction;
	
	/**
	 * State codes used by setState, setColor and setImage; they are also the MediaTracker ids of
	 * the default images, so a failed load can be checked for each state on its own.
	 */
	public static final int STATE_NORMAL = 0;
	public static final int STATE_ACTIVE = 1;
	public static final int STATE_DONE = 2;
	public static final int STATE_NOTNEEDED = 3;
	public static final String JUMP_TO_STEP = "JumpToStep";
	public static final int WIDTH = 200;
	public static final int HEIGHT = 38;
	public static final int COLLAPSED_WIDTH = 15;
	private static final long serialVersionUID = -3011618698897966506L;
	/**
	 * Class-wide default colors; each instance copies them into its own fields below, so setColor
	 * changes only one step.
	 */
	private static Color COLOR_NORMAL = new Color(254, 219, 160);
	private static Color COLOR_ACTIVE = new Color(242, 248, 248);
	private static Color COLOR_DONE = new Color(255, 153, 52);
	private static Color COLOR_NOTNEEDED = new Color(192, 192, 192);
	/**
	 * Default images shared by all instances and loaded once under syncObj; each stays null when
	 * its resource is not found. STATE_NORMAL has no default image, so a normal step shows no icon
	 * unless setImage supplies one.
	 */
	private static Image IMAGE_ACTIVE = null;
	private static Image IMAGE_DONE = null;
	private static Image IMAGE_NOTNEEDED = null;
	/**
	 * Null until the first instance loads the images; once set, it tells later instances the
	 * loading is already done.
	 */
	private static MediaTracker mediaTracker = null;
	private static Object syncObj = new Object();
	private Color colorNormal = COLOR_NORMAL;
	private Color colorActive = COLOR_ACTIVE;
	private Color colorDone = COLOR_DONE;
	private Color colorNotneeded = COLOR_NOTNEEDED;
	private ImageIcon imageIconNormal = null;
	private ImageIcon imageIconActive = null;
	private ImageIcon imageIconDone = null;
	private ImageIcon imageIconNotneeded = null;
	private String label;
	private int state = STATE_NORMAL;
	private JTextPane txtMessage = null;
	private JLabel lblIcon = null;
	private int id;
	
	private boolean collapsed = false;

    /**
     * Builds the whole panel at once; the step starts in STATE_NORMAL and not collapsed.
     */
    public AlchemistProgressObject(String itemText, int id, Action jumpaction) {
        label = itemText;
        this.id = id;
        this.jumpaction = jumpaction;
        initialize();
    }

    /**
     * Sets one of the colors for a particular state
     * 
     * @see beldetia.alchemist.AlchemistProgressObject#STATE_ACTIVE.
     * @param color
     * @param state
     */
    public void setColor(Color color, int state) {
        // Only stores the color, which shows once setState is called for that state. Codes outside
        // the four states are ignored.
        switch (state) {
        case STATE_NORMAL:
            colorNormal = color;
            break;
        case STATE_ACTIVE:
            colorActive = color;
            break;
        case STATE_DONE:
            colorDone = color;
            break;
        case STATE_NOTNEEDED:
            colorNotneeded = color;
            break;
        default:
            break;
        }
    }

    /**
     * Sets one of the images for a particular state, when the object is fully
     * displayed.
     * 
     * @see beldetia.alchemist.AlchemistProgressObject#STATE_ACTIVE.
     * @param image
     * @param state
     */
    public void setImage(Image image, int state) {
        // Wraps the image in a new ImageIcon for that state, shown at the next setState; unknown
        // codes are ignored.
        switch (state) {
        case STATE_NORMAL:
            imageIconNormal = new ImageIcon(image);
            break;
        case STATE_ACTIVE:
            imageIconActive = new ImageIcon(image);
            break;
        case STATE_DONE:
            imageIconDone = new ImageIcon(image);
            break;
        case STATE_NOTNEEDED:
            imageIconNotneeded = new ImageIcon(image);
            break;
        default:
            break;
        }
    }

    /**
     * The first caller, holding syncObj, creates the tracker, queues each image found on the class
     * path under its state id and blocks in waitForAll until each has loaded or failed. Later
     * callers find the tracker set and return at once.
     */
    private void loadDefaultImages() throws InterruptedException {
        synchronized (syncObj) {
            if (mediaTracker == null) {
                mediaTracker = new MediaTracker(this);
                URL activeImageURL     = getClass().getResource("images/active.jpg");
                URL doneImageUrl       = getClass().getResource("images/done.jpg");
                URL notneededImageUrl  = getClass().getResource("images/notneed.jpg");
                IMAGE_ACTIVE    = (activeImageURL    != null) ? this.getToolkit().getImage(activeImageURL) : null;
                IMAGE_DONE      = (doneImageUrl      != null) ? this.getToolkit().getImage(doneImageUrl) : null;
                IMAGE_NOTNEEDED = (notneededImageUrl != null) ? this.getToolkit().getImage(notneededImageUrl) : null;
                if (IMAGE_ACTIVE != null) {
                    mediaTracker.addImage(IMAGE_ACTIVE, STATE_ACTIVE);
                }
                if (IMAGE_DONE != null) {
                    mediaTracker.addImage(IMAGE_DONE, STATE_DONE);
                }
                if (IMAGE_NOTNEEDED != null) {
                    mediaTracker.addImage(IMAGE_NOTNEEDED, STATE_NOTNEEDED);
                }
               
                mediaTracker.waitForAll();
            }
        }
    }

    /**
     * If waiting for the images is interrupted, construction goes on and the isErrorID checks
     * decide which default icons are used; an image that failed to load leaves its icon null.
     */
    private void initialize() {
        try {
            loadDefaultImages();
        } catch (InterruptedException e) {
        }
        if (IMAGE_ACTIVE != null && !mediaTracker.isErrorID(STATE_ACTIVE))
            imageIconActive = new ImageIcon(IMAGE_ACTIVE);
        if (IMAGE_DONE != null && !mediaTracker.isErrorID(STATE_DONE))
            imageIconDone = new ImageIcon(IMAGE_DONE);
        if (IMAGE_NOTNEEDED != null && !mediaTracker.isErrorID(STATE_NOTNEEDED))
            imageIconNotneeded = new ImageIcon(IMAGE_NOTNEEDED);
        // Equal minimum, preferred and maximum sizes pin the icon area at 34 by 34 pixels until
        // setIconSize changes it.
        lblIcon = new JLabel();
        lblIcon.setText("");
        lblIcon.setMinimumSize(new Dimension(34, 34));
        lblIcon.setPreferredSize(new Dimension(34, 34));
        lblIcon.setOpaque(false);
        lblIcon.setHorizontalAlignment(SwingConstants.CENTER);
        lblIcon.setHorizontalTextPosition(SwingConstants.CENTER);
        lblIcon.setIconTextGap(0);
        lblIcon.setMaximumSize(new Dimension(34, 34));
		
		// Clicks on the icon label or the text pane reach those components rather than the panel,
		// so each gets its own listener forwarding to itemClicked.
		lblIcon.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				itemClicked();
			}
		});

		setLayout(new BorderLayout());
		// The panel is pinned to WIDTH by HEIGHT (200 by 38) so a layout keeps every step the same
		// size.
		setSize(WIDTH, HEIGHT);
		setOpaque(true);
		setBackground(new Color(0xfe, 0xe6, 0xbf));
		setBorder(BorderFactory.createLineBorder(Color.gray, 1));
		setMaximumSize(new Dimension(WIDTH, HEIGHT));
		setMinimumSize(new Dimension(WIDTH, HEIGHT));
		// getJTextPane creates txtMessage here, which must happen before setText is called on it
		// two lines below.
		add(getJTextPane(), java.awt.BorderLayout.CENTER);
		add(lblIcon, java.awt.BorderLayout.EAST);
		txtMessage.setText(label);
		// Applies the starting state's icon, color and cursor, so the background set above is
		// replaced by the normal-state color.
		setState(state);

		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				itemClicked();
			}
		});
    }

    /**
     * Returns the label.
     * @see beldetia.alchemist.AlchemistProgressObject#setLabel(String)
     * 
     * @return
     */
    public String getLabel() {
        return label;
    }

    /**
     * This method can be used to change the label after is loaded.
     * 
     * @param label
     */
    public void setLabel(String label) {
        this.label = label;
        // Writes straight into the text pane, so a new label shows at once even after
        // construction.
        txtMessage.setText(label);
    }

    /**
     * This method initializes jTextPane
     * 
     * @return javax.swing.JTextPane
     */
    private JTextPane getJTextPane() {
        // Created once and then reused; disabled and not editable so the text cannot be selected
        // or changed, with a black disabled text color so it stays readable.
        if (txtMessage == null) {
            txtMessage = new JTextPane();
            txtMessage.setText("");
            txtMessage.setDisabledTextColor(java.awt.Color.black);
            txtMessage.setEditable(false);
            txtMessage.setEnabled(false);
            txtMessage.setFont(new Font("MS Sans Serif", Font.BOLD, 12));
            txtMessage.setOpaque(false);
            txtMessage.setBorder(javax.swing.BorderFactory.createEmptyBorder(
                    2, 2, 2, 2));
            txtMessage.setContentType("text/plain");
            txtMessage.setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
            txtMessage.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    itemClicked();
                }
            });
        }
        return txtMessage;
    }

    /**
     * @see beldetia.alchemist.AlchemistProgressObject#STATE_ACTIVE
     * @return
     */
    public int getState() {
        return state;
    }

    /**
     * @see beldetia.alchemist.AlchemistProgressObject#STATE_ACTIVE 
     * @param state
     */
    public void setState(int state) {
        // The code is stored even when it is unknown, but then nothing visible changes. Normal and
        // done steps get a hand cursor because itemClicked acts on them; active and not-needed
        // steps get the default cursor because clicks on them are ignored.
        this.state = state;
        switch (state) {
        case STATE_NORMAL:
            lblIcon.setIcon(imageIconNormal);
            setBackground(colorNormal);
            this.setCursor(new Cursor(Cursor.HAND_CURSOR));
            break;
        case STATE_ACTIVE:
            lblIcon.setIcon(imageIconActive);
            setBackground(colorActive);
            this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            break;
        case STATE_DONE:
            lblIcon.setIcon(imageIconDone);
            setBackground(colorDone);
            this.setCursor(new Cursor(Cursor.HAND_CURSOR));
            break;
        case STATE_NOTNEEDED:
            lblIcon.setIcon(imageIconNotneeded);
            setBackground(colorNotneeded);
            this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            break;
        default:
            break;
        }
        // Lays the panel out again, since the new icon may differ in size from the old one.
        this.validate();
    }

    /**
     * The icon size can be changed here. Normally only useful when the object
     * is fully expanded.
     * 
     * @param size
     */
    public void setIconSize(Dimension size) {
        // All three size hints and the current size are set, so the layout keeps the icon area at
        // exactly this size.
        lblIcon.setMinimumSize(size);
        lblIcon.setMaximumSize(size);
        lblIcon.setPreferredSize(size);
        lblIcon.setSize(size);
    }

    /**
     * Read the size of the icon area.
     * 
     * @return
     */
    public Dimension getIconSize() {
        return lblIcon.getSize();
    }

    /**
     * @return
     */
    public int getId() {
        return id;
    }

    /**
     * Example: clicking a done step with id 3 sends an ActionEvent with id 3 and command
     * JUMP_TO_STEP to the jump action; the same click on an active step does nothing.
     */
    final void itemClicked() {
        if (state == STATE_NOTNEEDED || state == STATE_ACTIVE)
            return;
        jumpaction.actionPerformed(new ActionEvent(AlchemistProgressObject.this,
                id, JUMP_TO_STEP));
    }

    /**
     * You can collapse a component to remove the display of the image and the
     * label. Initial state is not collapsed.
     * 
     * @param collapse
     */
    public void setCollapsed(boolean collapse) {
        // Calling with the current value does nothing. Collapsing shrinks the panel to
        // COLLAPSED_WIDTH (15) by HEIGHT and hides icon and text, leaving only the state's
        // background and border as a thin strip; expanding restores 200 by 38 and shows both
        // again.
        if (collapse == collapsed) return;
        if (collapse) {
            setSize(COLLAPSED_WIDTH, HEIGHT);
            setMaximumSize(new Dimension(COLLAPSED_WIDTH, HEIGHT));
            setMinimumSize(new Dimension(COLLAPSED_WIDTH, HEIGHT));
        } else {
            setSize(WIDTH, HEIGHT);
            setMaximumSize(new Dimension(WIDTH, HEIGHT));
            setMinimumSize(new Dimension(WIDTH, HEIGHT));
        }
        lblIcon.setVisible(!collapse);
        txtMessage.setVisible(!collapse);
        collapsed = collapse;
    }
}
