package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;

/**
 * Module loaded by name, so that the GUI reaches the license manager only through callbacks.
 * Callbacks:
 * <ul>
 * <li>"checkLicense", license name: a Boolean, true if the name is licensed</li>
 * <li>"currentLicenseManager", null: the process-wide license manager</li>
 * <li>"setLicense", {manager, name, value}: stores a user license value</li>
 * <li>"removeLicense", {manager, name}: removes a user license value</li>
 * </ul>
 * Other method names return null.
 */
public class LicenseManagerLoader implements CallbackIface {

    public LicenseManagerLoader() {
    }

    public Object callback(String method, Object arg) {
        if ("checkLicense".equals(method)) {
            return Boolean.valueOf(LicenseManager.get().checkLicense((String) arg));
        } else if ("currentLicenseManager".equals(method)) {
            return LicenseManager.get();
        } else if ("setLicense".equals(method)) {
            Object[] args = (Object[]) arg;
            ((LicenseManager) args[0]).setLicense((String) args[1], (String) args[2]);
        } else if ("removeLicense".equals(method)) {
            Object[] args = (Object[]) arg;
            ((LicenseManager) args[0]).removeLicense((String) args[1]);
        }
        return null;
    }
}
