package beldetia.alchemist.configbuilder.standardizer.panels;

import beldetia.alchemist.configbuilder.ConfigItem;
import beldetia.alchemist.configbuilder.ConfigItemPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

/**
 * Panel with two exclusive aromatization choices. It reports "basic" or "general" as the
 * AromatizeType property of the related item.
 */
public class AromatizePanel extends ConfigItemPanel {

    private static final long serialVersionUID = -4844980239909040086L;
    
    private JRadioButton optBeldeTia = null;
    private JRadioButton optDaylight = null;
    private ButtonGroup myGroup = new ButtonGroup();
    private JLabel jLabel = null;

    /**
     * Creates the panel.
     * 
     * @param listener listener notified about property changes
     */
    public AromatizePanel(PropertyChangeListener listener) {
        super(listener);
        // The buttons are created lazily inside initialize(), so grouping them must follow it.
        initialize();
        
        myGroup.add(optBeldeTia);
        myGroup.add(optDaylight);
    }
    
    /**
     * Initialization of the component. 
     */
    private void initialize() {
        jLabel = new JLabel();
        jLabel.setBackground(new java.awt.Color(255, 246, 158));
        jLabel.setOpaque(true);
        jLabel.setText("Specify Aromatization Style");
        jLabel.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, 21));
        jLabel.setHorizontalTextPosition(SwingConstants.LEFT);
        jLabel.setHorizontalAlignment(SwingConstants.LEFT);
        jLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.black, 1), BorderFactory.createEmptyBorder(2, 2, 2, 2)));
        jLabel.setFont(new java.awt.Font("MS Sans Serif", Font.BOLD, 11));
        jLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        this.setSize(641, 138);
        this.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        this.add(jLabel, null);
        // optDaylight is created first, and its listener reads optBeldeTia. By the time any event
        // can fire, both buttons exist.
        this.add(getOptDaylight(), null);
        this.add(getOptBeldeTia(), null);
    }

    /**
     * Gets the basic style button for the choose type group.
     * 
     * @return the button representing the basic style option.
     */
    public JRadioButton getOptBeldeTia() {
        if(optBeldeTia == null) {
            optBeldeTia = new JRadioButton();
            optBeldeTia.setAlignmentX(Component.LEFT_ALIGNMENT);
            optBeldeTia.setText("Basic style aromatization");
            
            optBeldeTia.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    if(relatedItem != null) {
                        // Both listeners derive the new value from optBeldeTia alone, so the
                        // deselect and select events of one switch report the same value.
                        firePropertyChange("StandardizerConfigBuilder_AromatizeType", 
                            relatedItem.getProperty("StandardizerConfigBuilder_AromatizeType"),
                            (optBeldeTia.isSelected() ? "basic" : "general"));
                    }
                }
            });
        }
        return optBeldeTia;
    }

    /**
     * Gets the general style button for the choose type group.
     * 
     * @return the button representing the general style option.
     */
    public JRadioButton getOptDaylight() {
        if(optDaylight == null) {
            optDaylight = new JRadioButton();
            optDaylight.setAlignmentX(Component.LEFT_ALIGNMENT);
            optDaylight.setText("General style aromatization");
            // "general" is the initial choice. It is set before the listener is attached, so
            // construction fires no property change.
            optDaylight.setSelected(true);
            optDaylight.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    if(relatedItem != null) {
                        firePropertyChange("StandardizerConfigBuilder_AromatizeType", 
                            relatedItem.getProperty("StandardizerConfigBuilder_AromatizeType"),
                            (optBeldeTia.isSelected() ? "basic" : "general"));
                    }
                }
            });
        }
        return optDaylight;
    }

    /**
     *  Activates the panel for the corresponding standardizer config item.
     *  
     *  @param item needs the panel to be activated with
     */
    public void activateWithItem(ConfigItem item) {
        // Item events fired by the setSelected calls below reach the listeners and report the
        // item's current value.
        super.activateWithItem(item);
        
        // The item must return a non-null value. Only the call that sets true changes the grouped
        // selection, so a value other than "basic" or "general" keeps the previous choice.
        optBeldeTia.setSelected(item.getProperty("StandardizerConfigBuilder_AromatizeType").equals("basic"));
        optDaylight.setSelected(item.getProperty("StandardizerConfigBuilder_AromatizeType").equals("general"));
       
    }
    
}
