package beldetia.alchemist;

import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * This class is a simple JPanel to draw the error icon.
 */

class ErrorIconPanel extends JPanel {

	/**
	 * UID for serialization.
	 */
	private static final long serialVersionUID = -7272715283502135747L;
	private final AlchemistError error;

	ErrorIconPanel(AlchemistError error) {
		this.error = error;
	}

	public void paintComponent(Graphics g) {
		// Drawn before super.paintComponent. The panel is non-opaque, so the icon is not painted
		// over.
		g.drawImage(AlchemistError.errorIcon, 5, 5, null);
		super.paintComponent(g);
	}
}
