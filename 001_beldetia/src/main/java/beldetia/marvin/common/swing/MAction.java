package beldetia.marvin.common.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

/**
 * A generalized action: it allows to define a labeled action, whose actionCommand
 * is independent of its label, and to add it to a menu or menubar. The action's 
 * label can contain &quot;[DO:]&quot; and &quot;[WHAT:]&quot; tags marking
 * the <i>Do...</i> and <i>What</i> label portions. If both tags are missing,
 * then the label is simply the name of the action. The text before the first
 * tag is the name, the text after &quot;[DO:]&quot; is the <i>Do...</i> label
 * and the text after &quot;[WHAT:]&quot; is the <i>What</i> label, each up to
 * the other tag. A mnemonic character denoted by `c' enclosed 
 * in single quotation marks ('c') at the start of the label is recognized too.
 */
public class MAction extends AbstractAction {      
    
    /**
     * The flag constants are distinct bits, so they can be OR-ed together in the flags argument of
     * addTo and insertTo.
     */
    private static final long serialVersionUID = 7192487516820206101L;
    
    /**
     * addTo which removes the action from the component when it is removed.
     */
    public static final int AUTORM = 4;
    
    /**
     * addTo that designates no mnemonics for the component.
     */
    public static final int NO_MNEMONIC = 8;
    
    /**
     * For use in popup menus: POPUP combines this with AUTORM and NO_MNEMONIC
     * (which is indispensable when using the <i>Do...</i> label).
     */
    public static final int IN_POPUP = 32;
    
    /**
     * When this addTo flag is on, the label of the first part of the
     * action's label is used for the component.
     * @see #USE_WHAT_LABEL
     */
    public static final int USE_DO_LABEL = 16;
    
    /**
     * When this addTo flag is on, the label of the second part of the
     * action's label is used for the component.
     * @see #USE_DO_LABEL
     */
    public static final int USE_WHAT_LABEL = 64;
    
    /**
     * Turn off accelerator even if it is defined.
     */
    public static final int DISABLE_ACCELERATOR = 128;
    
    /**
     * An action to popup a menu: it allows the use of the separate
     * <i>Do...</i> label (containing the '...').
     */
    public static final int POPUP = AUTORM | NO_MNEMONIC | IN_POPUP;
    
    /**
     * Listeners are stored as (ActionListener class, listener) pairs under the lazily resolved
     * actionListenerClass key.
     */
    private EventListenerList listenerList = new EventListenerList();    
    
    private String actionCommand;
    private String labelDo = null, labelWhat = null;
    /**
     * Transient, so the last target is not serialized with the action.
     */
    private transient Object lastTarget = null;
    
    /** 
     * A generalized action constructor.
     * @param cmd      the command recorded in actionPerformed calls.
     * @param label    the label of the action.
     */
    public MAction(String cmd, String label){
        this(cmd, label, null);
    }    
    
    /** 
     * A generalized action constructor.
     * @param cmd      the command recorded in actionPerformed calls.
     * @param label    the label of the action.
     * @param accel    the key stroke of the accelerator if any.
     */
    public MAction(String cmd, String label, KeyStroke accel){
        this.setNameAndMnemonic(label);
        this.setActionCommand(cmd);        
        if (accel != null) putValue(ACCELERATOR_KEY, accel);
        
    }    
    
    /**
     * Sets the actionCommand. This command is broadcast by the action
     * when {@link #actionPerformed actionPerformed(ActionEvent)} is called.
     * This command need not be the same as the label of the action.
     */
    public void setActionCommand(String cmd){
        this.actionCommand = cmd;
        putValue(ACTION_COMMAND_KEY, cmd);
    }
    
    /** Gets the actionCommand. */
    public String getActionCommand(){ return actionCommand; }
    
    /** 
     * Sets the name of the action. 
     * It also sets the mnemonic if the name starts with 'c' (c between single
     * quotes: <code>'c'Label Text</code>).
     */
    public void setNameAndMnemonic(String label){    
        // The mnemonic prefix needs at least one character after the closing quote: "'c'" alone is
        // kept as plain text. The mnemonic is stored in upper case.
        if (label.startsWith("\'") && label.length()>3 && label.charAt(2)=='\''){
            putValue(MNEMONIC_KEY, new Integer(Character.toUpperCase(
                label.charAt(1))));
            label = label.substring(3);
        }else putValue(MNEMONIC_KEY, null); 
        // The tag lengths are 5 ("[DO:]") and 7 ("[WHAT:]"), which the substring offsets below
        // skip.
        int ido = label.indexOf("[DO:]");
        int iwhat = label.indexOf("[WHAT:]");
        // The name is the text before the earlier tag. Each part runs up to the other tag if that
        // tag comes later, and otherwise to the end. Example: "Open[DO:]Open...[WHAT:]File" gives
        // name "Open", Do label "Open..." and What label "File".
        if (ido >= 0 && iwhat >= 0){
            int i = Math.min(ido, iwhat);
            putValue(NAME, label.substring(0, i));
            labelDo = label.substring(ido+5, (iwhat>ido ? iwhat : label.length()));
            labelWhat = label.substring(iwhat+7, (ido>iwhat ? ido : label.length()));            
        }else if (ido >= 0){
            putValue(NAME, label.substring(0, ido));
            labelDo = label.substring(ido + 5);
            labelWhat = null;
        }else if (iwhat >= 0){
            putValue(NAME, label.substring(0, iwhat));
            labelDo = null;
            labelWhat = label.substring(iwhat+7);
        }else{
            putValue(NAME, label);
            labelDo = null;
            labelWhat = null;
        }        
         
    }
    
    /**
     * The Do and What parts may carry their own 'c' mnemonic prefix, parsed the same way as in
     * setNameAndMnemonic.
     */
    private static void setMenuItem(JMenuItem mi, String label){
        if (label.startsWith("\'") && label.length()>3 && label.charAt(2)=='\''){
            mi.setMnemonic(Character.toUpperCase(label.charAt(1)));
            label = label.substring(3);
        }
        mi.setText(label);
    }
    
    /**
     * NO_MNEMONIC is applied first, so a mnemonic prefix inside a chosen Do or What label still
     * sets a mnemonic afterwards. If both label flags are given, the What label wins because it is
     * applied last. A missing part leaves the item's current text unchanged.
     */
    protected void setMenuItem(JMenuItem mi, int flags){
        if ((flags & NO_MNEMONIC) != 0){            
            mi.setMnemonic(0);
        }
        if ((flags & USE_DO_LABEL) != 0 && labelDo != null) setMenuItem(mi, labelDo);
        if ((flags & USE_WHAT_LABEL) != 0 && labelWhat != null) setMenuItem(mi, labelWhat);
        if ((flags & DISABLE_ACCELERATOR) != 0){
            // Dropping the WHEN_IN_FOCUSED_WINDOW input map removes the window-wide key binding,
            // so the accelerator no longer fires through this item.
            SwingUtilities.replaceUIInputMap(mi, JComponent.WHEN_IN_FOCUSED_WINDOW, null);
        }
    }
    
    /** 
     * Returns the mnemonic character if the name/label of the action starts
     * with a character in the form 'c' Label. Returns 0 if no mnemonic is 
     * defined.
     */
    public int getMnemonic(){
        // MNEMONIC_KEY holds null when the label had no mnemonic prefix.
        Integer v = (Integer)getValue(MNEMONIC_KEY);
        return (v != null ? v.intValue() : 0);
    }
    
    /** 
     * Returns the object involved at the last actionPerformed call. This is
     * the target which is asked to execute the action defined here.
     */
    public Object getCurrentTarget(){
        return lastTarget;
    }
    
    /**
     * ActionListeners called from this action's ActionListener must never depend
     * on the source of the ActionEvent, rather, on the actionCommand.
     */
    public void actionPerformed(ActionEvent ev){
        // The listener array holds pairs, so it is walked backwards in steps of two. Later-added
        // listeners are notified first.
        Object[] listeners = listenerList.getListenerList();
        ActionEvent ev2 = null;
        Object src = ev.getSource();
        // Only MActionComponent sources update the target; for other sources the previous target
        // is kept.
        if (src instanceof MActionComponent){
            lastTarget = ((MActionComponent)src).getCurrentTarget();
        }
        for (int i = listeners.length-2; i>=0; i -= 2){
            if (listeners[i] == (actionListenerClass != null ? actionListenerClass :
                (actionListenerClass = classForName("java.awt.event.ActionListener")))){
                // A single event is created lazily and shared by all listeners. Its source is this
                // action and its command is actionCommand, not the clicked component's, which is
                // why listeners must rely on the command.
                if (ev2 == null) ev2 = new ActionEvent(this, ActionEvent.ACTION_FIRST,
                    actionCommand, ev.getModifiers());
                ((ActionListener)listeners[i+1]).actionPerformed(ev2);
            }
        }
    }
    
    /** Adds the action to the menu as ActionMenuItem. */
    public Component addTo(Container menu, int flags){
        return addTo(menu, flags, null);
    }
    
    /** 
     * Creates an ActionMenuItem and adds it to the given container.
     * Does not add the component to this action's
     * list of components. If flag contains AUTORM, then the ActionMenuItem
     * uses a cleanup in order to remove the action from the menu when
     * the menu is removed.
     */
    public Component addTo(Container menu, int flags, Object t){
        // The target t is handed to the item. The cleanup object is not stored here and is only
        // created when AUTORM is set.
        ActionMenuItem mi = new ActionMenuItem(this, t);
        setMenuItem(mi, flags);
        menu.add(mi);
        if ((flags & AUTORM) != 0){
            new ActionMenuItemCleanUp(menu, mi);            
        }
        return mi;
    }
    
    /** Creates an ActionMenuItem and inserts it in menu at position i. */
    public void insertTo(Container menu, int i, int flags){
        // No target is passed here. Only JMenu and JPopupMenu accept an insert position; other
        // containers throw before any cleanup is registered.
        ActionMenuItem mi = new ActionMenuItem(this);
        setMenuItem(mi, flags);
        if (menu instanceof JMenu){
            ((JMenu)menu).insert(mi, i);
        }else if (menu instanceof JPopupMenu){
            ((JPopupMenu)menu).insert(mi, i);
        }else throw new ClassCastException(
            "ActionMenuItem cannot be inserted into "+menu);
        if ((flags & AUTORM) != 0){
            new ActionMenuItemCleanUp(menu, mi);            
        }        
    }    
    
    /** 
     * Adds an actionlistener. ActionListeners called from this action's 
     * ActionListener must never depend on the source of the ActionEvent,
     * rather on the actionCommand.
     */
    public void addActionListener(ActionListener l){
        // The first call resolves and caches the ActionListener class; later calls reuse it.
        listenerList.add(actionListenerClass != null ? actionListenerClass :
            (actionListenerClass = classForName("java.awt.event.ActionListener")), l);        
    }
    
    /** Removes an actionlistener. */
    public void removeActionListener(ActionListener l){    
        listenerList.remove(actionListenerClass != null ? actionListenerClass :
            (actionListenerClass = classForName("java.awt.event.ActionListener")), l);        
    }
    
    /**
     * Converts the checked ClassNotFoundException into an unchecked NoClassDefFoundError.
     */
    static Class classForName(String className){
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
    /**
     * This cache is shared by all instances and is filled on first use by addActionListener,
     * removeActionListener or actionPerformed.
     */
    static Class actionListenerClass;
}
