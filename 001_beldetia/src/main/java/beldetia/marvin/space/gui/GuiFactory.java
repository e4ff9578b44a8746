package beldetia.marvin.space.gui;

import beldetia.util.StringUtil;

import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * Factory class for creating swing components:
 * e.g. menus, buttons, etc.
 */

public class GuiFactory {

    /**
     * The names of ligand drawing modes.
     */
    public static String[] ligandDrawTypes = {"Wire","Ball","Stick",
        "Ball and Wire","Ball and Stick","Spacefill"};

    /**
     * The names of protein drawing modes.
     */
    public static String[] proteinDrawTypes = {"Wire","Ball","Stick",
        "Ball and Wire","Ball and Stick","Spacefill"};

    /**
     * The names of water drawing modes.
     */
    public static String[] waterDrawTypes = {"Wire","Ball","Stick",
        "Ball and Wire","Ball and Stick","Spacefill"};

    /**
     * The names of ion drawing modes.
     */
    public static String[] ionDrawTypes = {"Dotted","Wire","Ball","Spacefill"};

    /**
     * The names of secondary structure drawing modes for proteins.
     */
    public static String[] secondaryDrawTypes = {"Wire","Trace","Tube",
        "Pipe and Plank","Ribbon Lines","Ribbon","Cartoon Square","Cartoon"};

    /**
     * Returns a public menu with radiobuttons.
     * The items and the corresponding commands are based on the second parameter.
     * If the fourth parameter is null, the items are disabled.
     * The new buttons are put to the container parameter.
     *
     * @param title the name of the menu
     * @param rbItems the name of the radio button menu items
     * @param rbs the container of the menu items
     * @param action the action listener of the menu items
     */
    public JMenu getRadioButtonMenu(String title, String[] rbItems, 
            ArrayList rbs, ActionListener action ) {

        // The menu is built from rbItems; items are added to the menu, the button group and rbs in
        // the same order.
        JMenu menu = new JMenu( title );
        // A heavyweight popup, so the menu shows above heavyweight components in the same window.
        menu.getPopupMenu().setLightWeightPopupEnabled( false );
        // One group for all items, so at most one of them is selected at a time.
        ButtonGroup bg = new ButtonGroup();
        JRadioButtonMenuItem rb;

        // A null container gets a local list, so the new buttons are then reachable only through
        // the menu.
        if ( rbs == null ) {
            rbs = new ArrayList();
        }

        for ( int i=0 ; i<rbItems.length ; i++ ) {
            rb = new JRadioButtonMenuItem( rbItems[i] );
            // The command is derived from the label, e.g. "Ball and Stick" gives "BallAndStick"
            // and "Wire" stays "Wire".
            rb.setActionCommand( getActionCommand( rbItems[i] ) );
            if ( action != null ) {
                rb.addActionListener( action );
            }
            else {
                // Without a listener the items are still shown, but cannot be chosen.
                rb.setEnabled( false );
            }
            menu.add( rb );
            bg.add( rb );
            // Appended after any existing contents of rbs.
            rbs.add( rb );
        }
        return menu;

    }


    /**
     * If a given menu item does not contain spaces, returns 
     * this menu item. Otherwise returns a concatenation of the
     * words with capitalized first letters.
     *
     * @param str command string
     */
    private static String getActionCommand( String str ) {

        char c;

        // A single word is returned unchanged; str must not be null.
        if ( str.indexOf( " " ) == -1 ) {
            return str;
        }

        String ac = "";
        // Spaces are dropped and each word gets an upper-case first letter, e.g. "Pipe and Plank"
        // gives "PipeAndPlank".
        String[] ss = StringUtil.split( str, " " );
        for ( int i=0 ; i<ss.length ; i++ ) {
            c = Character.toUpperCase( ss[i].charAt(0) );
            ac = ac + c + ss[i].substring(1);
        }

        return ac;

    }


}
