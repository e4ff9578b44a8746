package beldetia.marvin.common.swing;

import java.awt.Container;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * Unbinds a menu item from its action when the item is removed from its menu (the AUTORM flag of
 * MAction.addTo), so actions do not keep the items of rebuilt popup menus alive.
 */
public class ActionMenuItemCleanUp implements ContainerListener {

    /** The container that holds the item (the popup menu of a JMenu). */
    private final Container container;
    private final JMenuItem item;

    /**
     * Starts watching the menu.
     * @param menu the menu or popup menu the item was added to
     * @param item an item that is also an MActionComponent
     */
    public ActionMenuItemCleanUp(Container menu, JMenuItem item) {
        // A JMenu keeps its items in its popup menu, so the removal is seen there.
        container = menu instanceof JMenu ? ((JMenu) menu).getPopupMenu() : menu;
        this.item = item;
        container.addContainerListener(this);
    }

    public void componentAdded(ContainerEvent ev) {
    }

    public void componentRemoved(ContainerEvent ev) {
        if (ev.getChild() == item) {
            container.removeContainerListener(this);
            ((MActionComponent) item).removeFromAction();
        }
    }
}
