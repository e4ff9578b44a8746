package beldetia.alchemist.configbuilder;

import java.awt.Component;
import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.JPanel;

/**
 * Abstract class for <code>ConfigItemPanel</code>-s. A <code>ConfigItemPanel</code>
 * is the GUI representation of <code>ConfigItem</code>-s.
 */
public abstract class ConfigItemPanel extends JPanel implements PropertyChangeListener {
    /**
     * Member variable that contains a reference for the represented configuration
     * item.
     */
    protected ConfigItem relatedItem = null;
    /**
     * This is the read only property of the Config Item panel.
     */
    protected boolean readOnly = false;
    /**
     * Member variable for handling property change events.
     */
    private PropertyChangeSupport propertyChangeSupport = null;
    
    /**
     * Default constructor for the <code>ConfigItemPanel</code> class.
     * 
     * @param propertyChangeListener The listener that has to be notified
     * for property changes.
     */
    public ConfigItemPanel(PropertyChangeListener propertyChangeListener) {
        super();
        propertyChangeSupport = new PropertyChangeSupport(this);
        // The given listener receives every event this panel forwards from propertyChange.
        propertyChangeSupport.addPropertyChangeListener(propertyChangeListener);
        // The panel listens to its own bound properties. Every change fired on it, including ones
        // Swing fires itself, is stored in the related item and then forwarded.
        this.addPropertyChangeListener(this);
    }
    
    /**
     * Activates the <code>ConfigItemPanel</code> with the given
     * <code>ConfigItem</code> item.
     * 
     * @param relatedItem The related <code>ConfigItem</code> instance
     * of the panel.
     */
    public void activateWithItem(ConfigItem relatedItem) {
        // The reference is just replaced; nothing is done with any item held before.
        this.relatedItem = relatedItem;
    }
    
    /**
     * Deactivates the <code>ConfigItemPanel</code> instance by dropping
     * the reference to the related item.
     */
    public void deactivate() {
        relatedItem = null;
    }
    
    /**
     * Toggles the fullscreen property of the panel through the holder
     * of the panel, if there is one.
     * 
     * @param isFullscreen Is the panel set to be set to fullscreen mode?
     */
    public void toggleFullscreen(boolean isFullscreen) {
        // The panel must sit in a container that itself has a parent; otherwise getParent returns
        // null here.
        if(getParent().getParent() instanceof ConfigBuilderItemPanelHolder) {
            ((ConfigBuilderItemPanelHolder)getParent().getParent()).toggleConfigFulscreen(isFullscreen);
        }
    }
    
    /**
     * Forces validation of the related item.
     */
    protected void forceValidation() {
        // Without a related item, nothing is validated.
        if(relatedItem != null && getParent().getParent() instanceof ConfigBuilderItemPanelHolder) {
            ((ConfigBuilderItemPanelHolder)getParent().getParent()).validateList(relatedItem);
        }
    }

    /**
     * Stores the changed property in the related item and forwards the
     * property change event to the listener.
     * 
     * @param evt The property change event to be transmitted.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        if(relatedItem != null) {
            // The property name becomes the key, and the item is updated before listeners are
            // told, so they see the new value on the item.
            relatedItem.setProperty(evt.getPropertyName(), evt.getNewValue());
        }
        propertyChangeSupport.firePropertyChange(evt);
    }
    
    //------------------------------------------------------
    // Read Only implementation
    //------------------------------------------------------
    
    /**
     * Recursively sets the whole component to be enabled or disabled.
     * 
     * @param component The <code>Component</code> variable where the
     * recursive steps started.
     * @param isEnabled Is the component set to be enabled?
     */
    void recursiveSetEnabled(Component component, boolean isEnabled) {
        // Swing does not pass setEnabled on to children, so every descendant is set explicitly.
        component.setEnabled(isEnabled);
        if(component instanceof Container) {
            Container container = (Container) component;
            Component[] comps = container.getComponents();
            for(int i = 0; i < comps.length; ++i) {
                recursiveSetEnabled(comps[i], isEnabled);
            }
        }
    }
    
    /**
     * Sets the <code>ConfigItemPanel</code> to be read only or not.
     * 
     * @param isReadOnly Is the <code>ConfigItemPanel</code> set to be read only?
     */
    public void setReadOnly(boolean isReadOnly) {
        readOnly = isReadOnly;
        // Leaving read-only mode enables every descendant, including ones a subclass had disabled.
        recursiveSetEnabled(this, !isReadOnly);
    }
    
    /**
     * Returns true, if the panel is in read only state.
     * 
     * @return true, if the panel is in read only state.
     */
    public boolean isReadOnly() {
        return readOnly;
    }

}
