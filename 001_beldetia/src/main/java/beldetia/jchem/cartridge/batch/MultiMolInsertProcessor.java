/*
 * Reuses its parent's chunk splitting and property parsing. It inserts each parsed molecule
 * through JCartDml.insertSingleMol, passing the settings held in its fields: jcpTableName,
 * absoluteStereo, stdrConfig, dupChk, hod and haltOnBadFormat. The returned cd_ids go into the
 * same 4096-slot blocks, so the inherited getCdIdArray returns them in insertion order.
 */
package beldetia.jchem.cartridge.batch;

import beldetia.jchem.cartridge.JCartDml;

public class MultiMolInsertProcessor extends BatchInsertProcessor {
    protected String jcpTableName;
    protected String absoluteStereo;
    protected String stdrConfig;
    protected String dupChk;
    protected String hod;
    protected boolean haltOnBadFormat;

    public MultiMolInsertProcessor(String tblSchema, String tblName, int fpCount, String flags,
                             String jcpTableName, String absoluteStereo,
                             String stdrConfig, String dupChk, String hod, boolean haltOnBadFormat) {
        super(tblSchema, tblName, fpCount, flags);
        this.jcpTableName = jcpTableName;
        this.absoluteStereo = absoluteStereo;
        this.stdrConfig = stdrConfig;
        this.dupChk = dupChk;
        this.hod = hod;
        this.haltOnBadFormat = haltOnBadFormat;
    }

    protected void processJCEntry(String[] molProps) throws Exception {
        int cdId = JCartDml.insertSingleMol(molProps, tblSchema, tblName, jcpTableName,
                                         absoluteStereo, stdrConfig, fpCount, dupChk, hod, flags, haltOnBadFormat);
        // This uses the same block rollover as the parent: a full block moves to arrayList only
        // when the next id arrives. That keeps the length arithmetic in getCdIdArray valid.
        if (arrayIx == ARRAY_SIZE) {
            arrayList.add(intArray);
            intArray = new int[ARRAY_SIZE];
            arrayIx = 0;
        }
        intArray[arrayIx++] = cdId;
    }
}
