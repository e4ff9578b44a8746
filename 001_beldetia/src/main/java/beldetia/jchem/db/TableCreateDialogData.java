package beldetia.jchem.db;

import java.util.HashMap;
import java.util.Map;

/**
 * Contains data needed to create a new table.
 */
public class TableCreateDialogData {
    public String tableName = "";
    public int numberOfBits = 0;
    public int numberOfOnes = 0;
    public int numberOfEdges = 0;
    public String standardizerConfig = null;
    public boolean absoluteStereo = true;
    public int structuralKeyColumnCount = 0;
    public String structuralKeys = null;
    public boolean structuralKeysSmartsMode = false;
    
    /**
     * Map of the Chemical Terms column settings.
     */
    public Map chemTermColsConfig = new HashMap();
    public int tableType = 0;
}
