/*
 * Groups AWT components so their enabled and visible flags can be switched together. The set keeps
 * the current flags and applies them to each component when it is added and whenever they change.
 * Because the components are held in a HashSet, adding the same component twice keeps one entry.
 */
package beldetia.alchemist.utils;

import java.awt.Component;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

public class AlchemistComponentSet
{
    private Collection components = new HashSet();
    private boolean visible;
    private boolean enabled;

    public AlchemistComponentSet()
    {
        visible=true;
        enabled=true;
    }

    public AlchemistComponentSet(boolean enabled)
    {
        this.visible=true;
        this.enabled=enabled;
    }

    public AlchemistComponentSet(boolean enabled,boolean visible)
    {
        this.visible=visible;
        this.enabled=enabled;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * The flag is stored first, so components added later follow it too.
     */
    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
        for (Iterator it = components.iterator();it.hasNext();) {
            ((Component)it.next()).setEnabled(enabled);
        }
    }

    public boolean isVisible()
    {
        return this.visible;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
        for (Iterator it = components.iterator();it.hasNext();) {
            ((Component)it.next()).setVisible(visible);
        }
    }

    /**
     * A new member is synced to the set's current flags before it is stored.
     */
    public void addComponent(Component component)
    {
        component.setEnabled(enabled);
        component.setVisible(visible);
        components.add(component);
    }

    /**
     * Leaves the removed component's enabled and visible state as it was; returns false if it was
     * not a member.
     */
    public boolean removeComponent(Component component)
    {
        return components.remove(component);
    }

    /**
     * Read-only view that still reflects later adds and removes.
     */
    public Collection getComponents()
    {
        return Collections.unmodifiableCollection(components);
    }

}
