/*
 * Shows a panel for choosing whether the absolute stereo flag is set or cleared, with a header
 * label above two mutually exclusive radio buttons. Each button's listener turns the current
 * choice into "Set" or "Clear" and fires it as the "StandardizerConfigBuilder_AbsoluteStereoType"
 * property change, giving the related item's stored value as the old value. activateWithItem works
 * the other way, copying the item's stored value into the button selection.
 */
package beldetia.alchemist.configbuilder.standardizer.panels;

import beldetia.alchemist.configbuilder.ConfigItem;
import beldetia.alchemist.configbuilder.ConfigItemPanel;
import beldetia.alchemist.configbuilder.standardizer.configitems.AbsoluteStereoItem;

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

public class AbsolutestereoPanel extends ConfigItemPanel {

    private static final long serialVersionUID = -4844980239909040086L;
    
    private JRadioButton optSet = null;
    private JRadioButton optClear = null;
    /**
     * Keeps the two buttons mutually exclusive; the constructor fills it once both buttons exist.
     */
    private ButtonGroup myGroup = new ButtonGroup();
    private JLabel jLabel = null;

    /**
     * Creates the panel.
     * 
     * @param listener listener notified about property changes
     */
    public AbsolutestereoPanel(PropertyChangeListener listener) {
        super(listener);
        // Must run before the group is filled, because the buttons are only created lazily by the
        // getters that initialize calls; adding them earlier would pass null fields to the group.
        initialize();
        
        myGroup.add(optSet);
        myGroup.add(optClear);
    }
    
    /**
     * Initialization of the component. 
     */
    private void initialize() {
        jLabel = new JLabel();
        jLabel.setBackground(new java.awt.Color(255, 246, 158));
        jLabel.setOpaque(true);
        jLabel.setText("Specify Absolute Stereo Flag");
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
        // optSet is created first, and the optClear listener reads optSet, so both buttons exist
        // before either listener can fire.
        this.add(getOptSet(), null);
        this.add(getOptClear(), null);
    }

    /**
     * Gets the set button for the choose type group.
     * 
     * @return the button representing the set option.
     */
    public JRadioButton getOptSet() {
        if(optSet == null) {
            optSet = new JRadioButton();
            optSet.setAlignmentX(Component.LEFT_ALIGNMENT);
            optSet.setText("Set the absolute stereo flag if relevant (chiral atom(s) with no enhanced stereo), clear otherwise");
            // "Set" is the selection shown before any item activates the panel.
            optSet.setSelected(true);
            
            optSet.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    if(relatedItem != null) {
                        // The new value depends only on optSet, so both events of one switch
                        // report the same value. For example, moving from Set to Clear fires
                        // optSet's deselect ("Clear") and then optClear's select ("Clear").
                        firePropertyChange("StandardizerConfigBuilder_AbsoluteStereoType", 
                            ((AbsoluteStereoItem)relatedItem).getProperty("StandardizerConfigBuilder_AbsoluteStereoType"),
                            (optSet.isSelected() ? "Set" : "Clear"));
                    }
                }
            });
        }
        return optSet;
    }

    /**
     * Gets the clear button for the choose type group.
     * 
     * @return the button representing the clear option.
     */
    public JRadioButton getOptClear() {
        if(optClear == null) {
            optClear = new JRadioButton();
            optClear.setAlignmentX(Component.LEFT_ALIGNMENT);
            optClear.setText("Remove");
            
            optClear.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    if(relatedItem != null) {
                        // Reads optSet rather than optClear, keeping this listener's value
                        // identical to that of the optSet listener.
                        firePropertyChange("StandardizerConfigBuilder_AbsoluteStereoType", 
                            ((AbsoluteStereoItem)relatedItem).getProperty("StandardizerConfigBuilder_AbsoluteStereoType"),
                            (optSet.isSelected() ? "Set" : "Clear"));
                    }
                }
            });
        }
        return optClear;
    }

    /**
     *  Activates the panel for the corresponding standardizer config item.
     *  
     *  @param item needs the panel to be activated with
     */
    public void activateWithItem(ConfigItem item) {
        super.activateWithItem(item);
        
        // These selection changes can fire the listeners above, which report the item's own stored
        // value back as the new value.
        optSet.setSelected(item.getProperty("StandardizerConfigBuilder_AbsoluteStereoType").equals("Set"));
        optClear.setSelected(item.getProperty("StandardizerConfigBuilder_AbsoluteStereoType").equals("Clear"));
       
    }
}
