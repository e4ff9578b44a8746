/*
 * Checks LicenseManager's gatekeeping through LicenseManager.get(). call() on a registered index
 * throws with the standard message, while a negative index passes. Storing a value with setLicense
 * does not make checkLicense true or let call() through.
 */
package beldetia.marvin.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class LicenseManagerTest {

    @Test
    void callRefusesARegisteredNameAndPassesANegativeIndex() {
        LicenseManager lm = LicenseManager.get();
        int index = lm.register("beldetia.test.Licensed", "key", 1);
        LicenseException e = assertThrows(LicenseException.class, () -> lm.call(index));
        assertEquals(LicenseManager.getLicenseExceptionMessage("beldetia.test.Licensed"), e.getMessage());
        // -1 is not a registered index, and call returns without throwing.
        lm.call(-1);
    }

    @Test
    void aStoredValueLicensesNothing() {
        LicenseManager lm = LicenseManager.get();
        // The stored value is not a valid key, so the check must still fail.
        lm.setLicense("IUPACNaming", "LICENSE_KEY_PLACEHOLDER");
        try {
            assertFalse(lm.checkLicense("IUPACNaming"));
            int index = lm.register("IUPACNaming", "key", 0);
            assertThrows(LicenseException.class, () -> lm.call(index));
        } finally {
            // Removed in finally so that later tests using the manager do not see this value.
            lm.removeLicense("IUPACNaming");
        }
    }
}
