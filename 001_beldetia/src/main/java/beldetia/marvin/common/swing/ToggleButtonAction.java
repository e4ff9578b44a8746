package beldetia.marvin.common.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;

/** 
 * Used for generalized toggle buttons, for which an action
 * and corresponding <code>ActionCheckBoxMenuItem</code> is made, so it can occur 
 * in menus and toolbars or other manifestations.
 */

public class ToggleButtonAction extends MAction {
    
    private static final long serialVersionUID = 3577603063753471241L;
    
    public ToggleButtonAction(String cmd, String label, KeyStroke accel){
        super(cmd, label, accel);
    }
    
    public ToggleButtonAction(String cmd, String label){
        super(cmd, label, null);
    }
    
    /** 
     * Returns the selected state of the button.
     */
    public boolean isSelected(){ return selected; }
    
    /**
     * Sets the selected state of the button and stores it as the
     * "selected" property of the action.
     * @param s false (default) means the generated button is non checked
     * (it is released).
     */
    public void setSelected(boolean s){
        // The property is written only on change, and selected is assigned inside the condition.
        if (selected != s) putValue("selected", ((selected = s) ? Boolean.TRUE : Boolean.FALSE));
    }
    
    /** Adds the action to the menu as ActionCheckBoxMenuItem. 
     *  Does not add the component to this action's list of components */
    public Component addTo(Container menu, int flags){
        return addTo(menu, flags, null);
    }
    
    /** 
     * Creates an ActionCheckBoxMenuItem and adds it to the given container.
     * Does not add the component to this action's
     * list of components. If flag contains AUTORM, then the item
     * uses a cleanup in order to remove the action from the menu when
     * the menu is removed.
     */
    public Component addTo(Container menu, int flags, Object t){
        ActionCheckBoxMenuItem mi = new ActionCheckBoxMenuItem(this, t);
        setMenuItem(mi, flags);
        menu.add(mi);
        if ((flags & AUTORM) != 0){
            new ActionMenuItemCleanUp(menu, mi);            
        }
        return mi;
    }
    
    /** Creates an ActionCheckBoxMenuItem and inserts it in menu at position i. */
    public void insertTo(Container menu, int i, int flags){
        ActionCheckBoxMenuItem mi = new ActionCheckBoxMenuItem(this);
        if (menu instanceof JMenu){
            ((JMenu)menu).insert(mi, i);
        }else if (menu instanceof JPopupMenu){
            ((JPopupMenu)menu).insert(mi, i);
        }else throw new ClassCastException(
            "ActionCheckBoxMenuItem cannot be inserted into "+menu);
        if ((flags & AUTORM) != 0){
            new ActionMenuItemCleanUp(menu, mi);            
        }        
    }
    
    /**
     * If the event comes from a plain menu item, the state is set to true;
     * for other buttons the state is taken from the button. Then the
     * listeners are notified.
     */
    public void actionPerformed(ActionEvent ev){
        Object src = ev.getSource();
        if (src instanceof AbstractButton){
            AbstractButton b = (AbstractButton)src;
            // Check box and radio menu items and non-menu buttons report their own state. A plain
            // JMenuItem has none, so it selects. Non-button sources leave the state unchanged.
            if (!(b instanceof JMenuItem) || 
                b instanceof JCheckBoxMenuItem || b instanceof JRadioButtonMenuItem){
                setSelected(b.isSelected());
            }else{
                setSelected(true);
            }
        }
        // The state is updated before listeners are notified, so they can read the new isSelected.
        super.actionPerformed(ev);
    }
    
    /**
     * Starts false, the released state.
     */
    private boolean selected;
}
