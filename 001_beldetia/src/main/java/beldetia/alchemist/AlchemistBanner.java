package beldetia.alchemist;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;

import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import beldetia.alchemist.utils.AlchemistBrowserLauncher;

/**
 * Panel to display banner on top of alchemist window.
 */
public class AlchemistBanner extends JPanel {

	private static final long serialVersionUID = 6880633873706063894L;

	Image leftImage = null;
	Image expandableImage = null;
	Image rightImage = null;

	private JPanel leftPanel = null;
	private JPanel expandablePanel = null;
	private JPanel rightPanel = null;

	/**
	 * Creates a new instance of AlchemistBanner.
	 * 
	 * @param left the image file on the left.
	 * @param exp the image file for the expandable part.
	 * @param right the image file on the right.
	 * @param urlToBrowse the URL opened in a browser when the banner is clicked, or null.
	 */
	public AlchemistBanner(String left, String exp, String right, final String urlToBrowse) {
		super();

		// Must run before createPanels, which builds a panel only for an image that is not null.
		loadImages(left, exp, right);

		setLayout(new BorderLayout());
		// An outer 5-pixel margin on the top, left and right, with none at the bottom, around a
		// 1-pixel gray line.
		setBorder(new CompoundBorder(new EmptyBorder(5, 5, 0, 5), new MatteBorder(1, 1, 1, 1, Color.GRAY)));
		setOpaque(false);

		if(urlToBrowse != null) {

			setCursor(new Cursor(Cursor.HAND_CURSOR));
			
			addMouseListener(new MouseAdapter() {

				public void mouseClicked(MouseEvent e) {
					AlchemistBrowserLauncher.launchBrowser(urlToBrowse);
				}

			});

		}

		createPanels();

		if (leftPanel != null) {
			add(leftPanel, BorderLayout.WEST);
		}

		if (expandablePanel != null) {
			add(expandablePanel, BorderLayout.CENTER);
		}

		if (rightPanel != null) {
			add(rightPanel, BorderLayout.EAST);
		}

	}

	/**
	 * Loads left, expandable and right image.
	 * 
	 * @param left the image file on the left.
	 * @param exp the image file for the expandable part.
	 * @param right the image file on the right.
	 */
	private void loadImages(String left, String exp, String right) {
		MediaTracker mediaTracker = new MediaTracker(this);

		// Resolved relative to this class's package unless the name starts with "/". A missing
		// resource gives null, and that part of the banner is left out.
		URL urlLeft = getClass().getResource(left);
		URL urlExpand = getClass().getResource(exp);
		URL urlRight = getClass().getResource(right);

		if (urlLeft != null) {
			leftImage = getToolkit().getImage(urlLeft);
			mediaTracker.addImage(leftImage, 0);
		}

		if (urlExpand != null) {

			expandableImage = getToolkit().getImage(urlExpand);
			mediaTracker.addImage(expandableImage, 1);
		}

		if (urlRight != null) {
			rightImage = getToolkit().getImage(urlRight);
			mediaTracker.addImage(rightImage, 2);
		}

		try {
			// Blocks until every added image has loaded, so createPanels can read real widths and
			// heights. An interrupt is ignored, and an image still loading then reports -1 for its
			// size.
			mediaTracker.waitForAll();
		} catch (InterruptedException e) {
		}

	}

	/**
	 * Creates left, expandable and right panels drawing pictures on them.
	 * A panel is only created if its image was loaded.
	 */
	private void createPanels() {

		if (leftImage != null) {

			leftPanel = new JPanel() {

				private static final long serialVersionUID = 3587696449122557203L;

				public void paintComponent(Graphics g) {
					g.drawImage(leftImage, 0, 0, null);
					// The panel is non-opaque, so the super call does not fill the background over
					// the image that was just drawn.
					super.paintComponent(g);
				}
			};
			leftPanel.setPreferredSize(new Dimension(leftImage.getWidth(null), leftImage.getHeight(null)));
			leftPanel.setOpaque(false);
		}

		if (expandableImage != null) {
			expandablePanel = new JPanel() {

				private static final long serialVersionUID = 7734228625207475209L;

				public void paintComponent(Graphics g) {
					Dimension d = getSize();
					// The image is stretched to the panel's current size. In CENTER the panel
					// takes all the width left between the fixed side panels.
					g.drawImage(expandableImage, 0, 0, d.width, d.height, null);
					setOpaque(false);
					super.paintComponent(g);
				}
			};

		}

		if (rightImage != null) {
			rightPanel = new JPanel() {

				private static final long serialVersionUID = 3767710601809239111L;

				public void paintComponent(Graphics g) {
					g.drawImage(rightImage, 0, 0, null);
					super.paintComponent(g);
				}
			};
			rightPanel.setPreferredSize(new Dimension(rightImage.getWidth(null), rightImage.getHeight(null)));
			rightPanel.setOpaque(false);
		}
	}
}
