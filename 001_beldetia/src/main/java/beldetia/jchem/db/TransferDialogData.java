/*
 * Holds the options of a transfer dialog and stores them in a Properties object under keys
 * prefixed with the name returned by typeToString. getFromSettings builds an instance from stored
 * keys, using the DEFAULT_ constants when a key is absent, and save writes the fields back under
 * the same keys. Only selectedTable is kept for every type; fileName is kept for import and export
 * only, and the line count and boolean options for import only. The remaining public fields are
 * neither read nor written by these two methods.
 */
package beldetia.jchem.db;

import java.util.Properties;
import java.util.Vector;

/**
 * This class holds the data of a transfer dialog.
 * Settings are read and saved here; the transfer type
 * (0 import, 1 export, 2 delete, 3 regenerate) is the key prefix.
 */

public class TransferDialogData {
    static final int DEFAULT_NUMBER_OF_LINES = 500;
    static final boolean DEFAULT_IS_HALT_AT_ERROR = true;
    static final boolean DEFAULT_ARE_DUPLICATE_STRUCTURES_ALLOWED = true;
    static final boolean DEFAULT_SET_CHIRAL_FLAG = false;
    static final boolean DEFAULT_ALLOW_EMPTY = true;
    public Vector tables;
    public String selectedTable = null;
    public String fileName = null;
    public int numberOfLines = DEFAULT_NUMBER_OF_LINES;
    public boolean isHaltAtError = DEFAULT_IS_HALT_AT_ERROR;
    public boolean areDuplicateStructuresAllowed =
                                            DEFAULT_ARE_DUPLICATE_STRUCTURES_ALLOWED;
    public boolean setChiralFlag = DEFAULT_SET_CHIRAL_FLAG;
    public boolean allowEmptyStructures = DEFAULT_ALLOW_EMPTY;
    public boolean isDrop = false;
    public String deleteWhereString = "";
    public boolean regenerateAll = false;
    public String standardizerConfig = null;
    public boolean changeStandardization = false;
    public boolean absoluteStereo = false;

    /**
     * Fixed at construction; save uses it to choose the key prefix and which fields it writes.
     */
    private int type;

    public TransferDialogData(int type) {
        this.type = type;
        tables = new Vector();
    }

    /**
     * Maps 0 to 3 to a key prefix; any other value returns null, and the concatenation then
     * produces keys such as "null.selectedTable".
     */
    static String typeToString(int type) {
        String transfer = null;
        switch (type) {
        case 0:
            transfer = "import";
            break;
        case 1:
            transfer = "export";
            break;
        case 2:
            transfer = "delete";
            break;
        case 3:
            transfer = "regenerate";
            break;
        }
        return transfer;
    }

    public static TransferDialogData getFromSettings
                                        (Properties settings, int type) {
        String transfer = typeToString(type);
        TransferDialogData tdd = new TransferDialogData(type);

        tdd.selectedTable = settings.getProperty(
                transfer + ".selectedTable");

        if (type == 0 || type == 1) {
            tdd.fileName = settings.getProperty(
                transfer + ".fileName");
        }

        if (type == 0) {
            String value = settings.getProperty(
                transfer + ".numberOfLines");
            if (value == null) {
                tdd.numberOfLines = tdd.DEFAULT_NUMBER_OF_LINES;
            } else {
                // Integer.valueOf throws NumberFormatException for a non-numeric stored value, so
                // one bad entry aborts loading the whole record.
                tdd.numberOfLines = Integer.valueOf(value);
            }
            value = settings.getProperty(
                transfer + ".isHaltAtError");
            if (value == null) {
                tdd.isHaltAtError = tdd.DEFAULT_IS_HALT_AT_ERROR;
            } else {
                // Boolean.valueOf yields true only for "true" in any letter case; any other stored
                // text gives false, not the default.
                tdd.isHaltAtError = Boolean.valueOf(value);
            }
            value = settings.getProperty(
                transfer + ".areDuplicateStructuresAllowed");
            if (value == null) {
                tdd.areDuplicateStructuresAllowed =
                                DEFAULT_ARE_DUPLICATE_STRUCTURES_ALLOWED;
            } else {
                tdd.areDuplicateStructuresAllowed = Boolean.valueOf(value);
            }
            value = settings.getProperty(
                transfer + ".setChiralFlag");
            if (value == null) {
                tdd.setChiralFlag = DEFAULT_SET_CHIRAL_FLAG;
            } else {
                tdd.setChiralFlag = Boolean.valueOf(value);
            }
            // The key name differs from the field name allowEmptyStructures; save writes the same
            // key, so both places must change together.
            value = settings.getProperty(
                transfer + ".areEmptyStructuresAllowed");
            if (value == null) {
                tdd.allowEmptyStructures = DEFAULT_ALLOW_EMPTY;
            } else {
                tdd.allowEmptyStructures = Boolean.valueOf(value);
            }
        }
        return tdd;
    }

    /**
     *  Save this record to the settings file
     */
    public void save(Properties settings) {
        String transfer = typeToString(type);

        // A null selectedTable leaves any existing key in place, so an older stored value survives
        // the save.
        if (selectedTable != null) {
            settings.put(transfer + ".selectedTable", selectedTable);
        }
        if ((type == 0 || type == 1) && fileName != null) {
            settings.put(transfer + ".fileName", fileName);
        }
        if (type == 0) {
            // A count of 0 removes the key rather than storing it, so a later getFromSettings
            // loads DEFAULT_NUMBER_OF_LINES; for example, saving 0 reads back as 500.
            if (numberOfLines == 0) {
                settings.remove(transfer + ".numberOfLines");
            } else {
                settings.put(transfer + ".numberOfLines",
                    (new Integer(numberOfLines)).toString());
            }
            // The boolean options are always written for import, so once saved they no longer fall
            // back to the defaults on load.
            settings.put(transfer + ".isHaltAtError",
                (new Boolean(isHaltAtError)).toString());
            settings.put(transfer + ".areDuplicateStructuresAllowed",
                    (new Boolean(areDuplicateStructuresAllowed)).toString());
            settings.put(transfer + ".setChiralFlag",
                (new Boolean(setChiralFlag)).toString());
            settings.put(transfer + ".areEmptyStructuresAllowed",
                (new Boolean(allowEmptyStructures)).toString());
        }

    }
}
