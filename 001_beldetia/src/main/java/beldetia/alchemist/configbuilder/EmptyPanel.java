/*
 * Displays a fixed notice label for configuration items that need no further settings, stacked in
 * a vertical box layout with a small empty border. Both the listener handed to the superclass and
 * this panel's own change handler do nothing, so edits made here never reach a related item or any
 * outside listener.
 */
package beldetia.alchemist.configbuilder;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Panel for configuration items that need no further configuration. It shows
 * a label saying so.
 */
public class EmptyPanel extends ConfigItemPanel {
	
	private static final long serialVersionUID = -2143324406554850952L;

	/**
     * Label telling that no further configuration is needed.
     */
    private JLabel jLabel = null;

    /**
     * This is the default constructor
     */
    public EmptyPanel() {
        // The anonymous listener ignores every event, so the superclass's change support forwards
        // to nothing.
        super(new PropertyChangeListener() { public void propertyChange(PropertyChangeEvent evt) { }});
        initialize();
    }

    /**
     * Builds the label and the layout of the panel.
     */
    private void initialize() {
        jLabel = new JLabel();
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        jLabel.setBackground(new Color(255, 246, 158));
        jLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.black, 1), BorderFactory.createEmptyBorder(2, 2, 2, 2)));
        // A maximum height of 21 stops the vertical box layout from stretching the label taller,
        // while it can still span the full width.
        jLabel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 21));
        jLabel.setOpaque(true);
        jLabel.setHorizontalAlignment(SwingConstants.LEFT);
        jLabel.setHorizontalTextPosition(SwingConstants.LEFT);
        jLabel.setText("No further configuration needed.");
        jLabel.setFont(new Font("MS Sans Serif", Font.BOLD, 11));
        jLabel.setAlignmentX(LEFT_ALIGNMENT);
        this.add(jLabel, null);
        this.setSize(new Dimension(294, 205));
        this.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    }

    /**
     * Fixed answers: no XML tag, always correct and default, no new instance.
     */
    public String getXMLTag() {
        return null;
    }

    public boolean isCorrect() {
        return true;
    }

    public ConfigItemPanel getNewInstance() {
        return null;
    }

    public boolean isDefault() {
        return true;
    }
    
    /**
     * Overriding the superclass handler skips setProperty on the related item and skips forwarding
     * the event.
     */
    public void propertyChange(PropertyChangeEvent evt) {

    }
    
}
