package beldetia.marvin.common.swing;

import javax.swing.JMenuBar;

/**
 * Told when a panel replaces the menu bar of its root pane, so a frame can adjust the new bar
 * (for example add its own File menu items) again.
 */
public interface MenuBarChangeListener {

    /**
     * Called after the menu bar has been set.
     * @param menubar the new menu bar
     */
    void menuBarChanged(JMenuBar menubar);
}
