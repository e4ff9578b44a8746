/*
 * Builds a help box: a bold title above a wrapping, read-only text area, both laid over a white
 * rounded rectangle with a grey outline. The label, text area and panel are all non-opaque, so the
 * painted rectangle shows through behind the text. The class only offers a static factory method.
 */
package beldetia.alchemist.utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

public class HelpTextPanelFactory {
	/**
	 * A private constructor, so the class is only used through its static method.
	 */
	private HelpTextPanelFactory() {}
	
	public static JPanel getNewHelpTextPanel(String title, String helpText) {
		JLabel titleLabel = new JLabel(title);
		titleLabel.setFont(new Font("Arial", Font.BOLD, 12));
		titleLabel.setBackground(Color.WHITE);
		titleLabel.setForeground(Color.BLACK);
		titleLabel.setOpaque(false);
		
		JTextArea helpTextArea = new JTextArea();
		helpTextArea.setEditable(false);
		helpTextArea.setFont(new Font("Arial", Font.PLAIN, 12));
		helpTextArea.setBackground(Color.WHITE);
		helpTextArea.setForeground(Color.BLACK);
		helpTextArea.setLineWrap(true);
		helpTextArea.setOpaque(false);
		helpTextArea.setMargin(new Insets(0, 0, 0, 0));
		helpTextArea.setWrapStyleWord(true);
		helpTextArea.setText(helpText);
		
		JPanel panel = new JPanel() {
			/**
			 * Default serial version id.
			 */
			private static final long serialVersionUID = -8078557627373844282L;

			@Override
			public void paintComponent(Graphics g) {
				Graphics2D g2d = (Graphics2D) g;
				g2d.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON));
				g2d.setColor(new Color(255, 255, 255));
				// Inset by 5 pixels on the left, top and right and by 1 at the bottom, with
				// 16-pixel corner arcs; a 200×100 panel gets a 190×94 box starting at (5,5).
				g2d.fillRoundRect(5, 5, this.getWidth() - 10, this.getHeight() - 6, 16, 16);
				g2d.setColor(Color.GRAY);
				g2d.drawRoundRect(5, 5, this.getWidth() - 10, this.getHeight() - 6, 16, 16);
				// Antialiasing is switched back off before the superclass paints, so it stays on
				// only for the rounded shape.
				g2d.setRenderingHints(new RenderingHints(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_OFF));
				super.paintComponent(g2d);
			}
		};
		panel.setLayout(new BorderLayout());
		// The 10-pixel border keeps the title and text inside the box, which begins 5 pixels in
		// from the panel edges.
		panel.setBorder(new EmptyBorder(10, 10, 10, 10));
		panel.setOpaque(false);
		panel.add(titleLabel, BorderLayout.NORTH);
		panel.add(helpTextArea, BorderLayout.CENTER);
		
		return panel;		
	}
}
