package beldetia.marvin.util;

import java.awt.Window;

/**
 * A program panel that owns the windows its modules open.
 */
public interface ParentPanelIface {

    /**
     * Returns the name of the program.
     */
    String getProgName();

    /**
     * Returns the version of the program.
     */
    String getVersion();

    /**
     * Shows a window of the panel.
     */
    void showWindow(Window w);

    /**
     * Hides a window of the panel.
     */
    void hideWindow(Window w);

    /**
     * Forgets a window that is being disposed.
     */
    void unregWindow(Window w);
}
