/*
 * Maps config item classes to panels, stored either as ready instances or as panel classes. get
 * returns a stored instance directly; for a stored class it builds a panel through a public
 * no-argument constructor or one taking a PropertyChangeListener, then caches that instance in
 * place of the class. A listener set after a class's first successful get never reaches that
 * panel.
 */
package beldetia.alchemist.configbuilder;

import java.beans.PropertyChangeListener;
import java.lang.reflect.Constructor;
import java.util.HashMap;

/**
 * This class chooses presentation
 *
 */
public class PresentationChooser {
    /**
     * Values are ConfigItemPanel instances or Class objects; a Class entry becomes an instance
     * after its first successful get.
     */
    private HashMap map = null;

    private PropertyChangeListener propertyChangeListener = null;

    public PresentationChooser() {
        map = new HashMap();
    }

    public void put(Class configItemClass, ConfigItemPanel panelInstance) {
        map.put(configItemClass, panelInstance);
    }

    public void put(Class configItemClass, Class panelClass) {
        map.put(configItemClass, panelClass);
    }

    public ConfigItemPanel get(Class configItemClass) {
        Object obj = map.get(configItemClass);
        if (obj instanceof Class) {
            Constructor[] constr;
            try {
                constr = Class.forName(((Class) obj).getName()).getConstructors();
                // The first constructor in returned order that matches either form wins.
                for (int i = 0; i < constr.length; i++) {
                    Class[] paramtypes = constr[i].getParameterTypes();
                    if (paramtypes.length == 0) {
                        map.put(configItemClass, (ConfigItemPanel)constr[i].newInstance(null));
                        return (ConfigItemPanel)map.get(configItemClass);
                    } else
                    if (paramtypes.length == 1
                        && paramtypes[0] == (propertyChangeListenerClass == null
                            ? (propertyChangeListenerClass = classForName("java.beans.PropertyChangeListener"))
                            : propertyChangeListenerClass)) {
                        // Passes the current listener, which is null if setPropertyChangeListener
                        // was never called.
                        map.put(configItemClass, (ConfigItemPanel)constr[i].newInstance(propertyChangeListener));
                        return (ConfigItemPanel)map.get(configItemClass);
                    }
                }
            } catch (Exception e) {
                // The Class entry stays in the map, so a later get tries construction again.
                return null;
            }
            return null;
        } else {
            return (ConfigItemPanel)obj;
        }
    }

    public void setPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeListener = listener;
    }

	/**
	 * Filled lazily the first time a one-parameter constructor is checked.
	 */
	static Class propertyChangeListenerClass;

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
