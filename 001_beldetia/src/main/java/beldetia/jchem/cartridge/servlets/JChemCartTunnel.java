/*
 * Reads one serialized request object per call and dispatches on its runtime type to user
 * switching, configuration, hit formatting, index building, updating and statistics, chemical-term
 * evaluation, structure table operations or molecular descriptor operations, writing any reply
 * bytes to the output stream. Database work goes through a ConnectionHandler from JChemCached that
 * is also registered with JChemCached.setConnectionStatic and is closed in a finally block once
 * the work is done. Chemical-term evaluation scans an index table and streams matching cd_id
 * values to the client in batches of 100 through JChemCached.pumpHits.
 */
package beldetia.jchem.cartridge.servlets;

import beldetia.jchem.cartridge.servlets.indexing.JChemCartIndex;
import beldetia.jchem.cartridge.tunnel.ConfigInfo;
import beldetia.jchem.cartridge.tunnel.EvalChemTermInfo;
import beldetia.jchem.cartridge.tunnel.FetchIndexStats;
import beldetia.jchem.cartridge.tunnel.FormatHits;
import beldetia.jchem.cartridge.tunnel.IndexCreateInfo;
import beldetia.jchem.cartridge.tunnel.IndexUpdateInfo;
import beldetia.jchem.cartridge.tunnel.JcTableInfo;
import beldetia.jchem.cartridge.tunnel.MolDescInfo;
import beldetia.jchem.cartridge.tunnel.TableOpInfo;
import beldetia.jchem.cartridge.tunnel.UserInfo;
import beldetia.jchem.cartridge.util.JcOptions;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.UpdateHandler;
import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.reaction.Standardizer;
import beldetia.sss.search.MolSearch;
import beldetia.struc.MDocument;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;
import beldetia.util.MolHandler;
import beldetia.util.cache.StandardizerCache;

import java.awt.Color;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Servlet for delivering cartridge commands.
 */
public class JChemCartTunnel extends JChemServletBase{
    
    /**
     * Reads exactly one object from the stream. An object matching none of the branches falls
     * through all the checks, so nothing is written and no error is raised.
     */
    public void process (InputStream in, OutputStream out) throws Exception {
        ObjectInputStream objIn = new ObjectInputStream(in);
        Object obj = objIn.readObject();

        if (obj instanceof UserInfo) {
            UserInfo userInfo = (UserInfo) obj;
            // The reply is the decimal text of the int returned by setUserInfo, for example the
            // bytes "1" for a result of 1.
            out.write(("" + setUserInfo(userInfo)).getBytes());
        } else if (obj instanceof ConfigInfo) {
            JCartConfig.process(getServletContext(), (ConfigInfo) obj);
        } else if (obj instanceof FormatHits) {
            out.write(formatHits((FormatHits) obj));
        } else if (obj instanceof IndexCreateInfo) {
            IndexCreateInfo indexCreateInfo = (IndexCreateInfo) obj;
            // The single byte 'E' is written only after buildIndex returns normally, so the client
            // receives it only when the build did not throw.
            byte[] b = {'E'};
            JChemCartIndex.buildIndex(indexCreateInfo, sdf);
            out.write(b);
        } else if (obj instanceof IndexUpdateInfo) {
            IndexUpdateInfo indexUpdateInfo = (IndexUpdateInfo) obj;
            // Index updates write no reply bytes.
            JChemCartIndex.updateIndex(indexUpdateInfo);
        } else if (obj instanceof FetchIndexStats) {
            String stats = JChemCartIndex.getIndexStatistics((FetchIndexStats) obj);
            // The statistics text is sent encoded as US-ASCII.
            out.write(stats.getBytes("US-ASCII"));
        } else if (obj instanceof EvalChemTermInfo) {
            EvalChemTermInfo evalInfo = (EvalChemTermInfo) obj;
            evalChemTerm(evalInfo, out);
        } else if (obj instanceof JcTableInfo) {
            JcTableInfo jcTableInfo = (JcTableInfo) obj;
            // Operation codes 1 to 4 select create, regenerate, drop and list. Any other code
            // throws before a connection is opened.
            switch (jcTableInfo.operation) {
            case 1:
                createJcTable(jcTableInfo);
                break;
            case 2:
                regenerateJcTable(jcTableInfo);
                break;
            case 3:
                dropJcTable(jcTableInfo);
                break;
            case 4:
                listJcTable(jcTableInfo, out);
                break;
            default:
                throw new IllegalArgumentException("Invalid op code: " + jcTableInfo.operation);
            }
        } else if (obj instanceof MolDescInfo) {
            MolDescInfo molDescInfo = (MolDescInfo) obj;
            // Descriptor operations 0 to 2 select add, delete and delete all. Any other code
            // throws IllegalArgumentException.
            switch (molDescInfo.getOperation()) {
            case(0) : JChemCartIndex.addMdDesc(molDescInfo);break;
            case(1) : JChemCartIndex.delMdDesc(molDescInfo);break;
            case(2) : JChemCartIndex.delAllMdDesc(molDescInfo);break;
            default: throw new IllegalArgumentException("Invalid op code: " + molDescInfo.getOperation());
            }
        }
    }
    
    /**
     * Sets the change user connection handler.
     * @param userInfo user ID and encripted password
     * @return the value returned by JChemCached.changeUserInfo
     * @throws Exception if something goes wrong
     */
    public static int setUserInfo(UserInfo userInfo) throws Exception {
        return JChemCached.changeUserInfo(userInfo);
    }
    
    /**
     * When the request carries a password, the user info is pushed through setUserInfo before the
     * handler is created for that user and jcprop table. The caller owns the returned handler and
     * must close it.
     */
    public static ConnectionHandler getConnectionHandler(TableOpInfo tableOpInfo) throws Exception {
        UserInfo userInfo = tableOpInfo.getUserInfo();
        String userName = userInfo.getUserName();
        if (userInfo.getPassword() != null) {
            setUserInfo(userInfo);
        }
        ConnectionHandler ch = JChemCached.createConnectionHandler(userName, tableOpInfo.getJcpropTableName());
        JChemCached.setConnectionStatic(ch);
        return ch;
    }
    /**
     * Same sequence as the TableOpInfo overload, but it reads the user info and jcprop table name
     * directly from the JcTableInfo fields.
     */
    public static ConnectionHandler getConnectionHandler(JcTableInfo ji) throws Exception {
        UserInfo userInfo = ji.userInfo;
        String userName = userInfo.getUserName();
        if (userInfo.getPassword() != null) {
            setUserInfo(userInfo);
        }
        ConnectionHandler ch = JChemCached.createConnectionHandler(userName, ji.jcPropTableName);
        JChemCached.setConnectionStatic(ch);
        return ch;
    }
    
    /**
     * Compiles the chemical term against MolContext and builds a CardinalPredicat from the
     * operator string. It then loads every cd_id and cd_smiles row of the index table and
     * evaluates the term on each molecule. Numeric results are compared by the predicate, and
     * matching ids are buffered and pumped to the output.
     */
    private void evalChemTerm(EvalChemTermInfo evalInfo, OutputStream out) throws Exception {
        ConnectionHandler ch = JChemCached.createConnectionHandler(evalInfo.getUserInfo().getUserName(), evalInfo.getJcpropTableName());
        JChemCached.setConnectionStatic(ch);
        try {
            Connection conn = ch.getConnection();
            conn.setAutoCommit(false);
            // prepare Evaluator
            Evaluator evaluator = new Evaluator();
            ChemJEP jep = evaluator.compile(evalInfo.getChemterm(), MolContext.class);
            MolContext context = new MolContext();
            JChemCached.CardinalPredicat cardinalPredicat = new JChemCached.CardinalPredicat(evalInfo.getOpstring());
            // prepare CdSmiles Loader
            String stmt = "select cd_id, cd_smiles from " + evalInfo.getIndexTableName();
            PreparedStatement psCdSmilesLoader = conn.prepareStatement(stmt);
            // Prepared lazily on the first row whose SMILES is null, so scans without such rows
            // never prepare it.
            PreparedStatement psReadOrigStruct = null;

            try {
                int hitBufferSize = 100;
                int[] hitBuffer = new int[hitBufferSize];
                int nrHitsInBuffer = 0;
                        
                ResultSet rs = psCdSmilesLoader.executeQuery();
                while (rs.next()) {             
                    int cdId = rs.getInt(1);
                    String smiles = rs.getString(2);
                    MolHandler mh = null;
                    if (smiles == null) {
                        if (psReadOrigStruct == null) {
                            String baseTblQName = evalInfo.getBaseSchemaName() + "." + evalInfo.getBaseTableName();
                            psReadOrigStruct = createPsReadOrigStruct(conn, baseTblQName,
                                                    evalInfo.getIndexTableName(), evalInfo.isJchemTable(), evalInfo.getColName());
                        }
                        mh = readStandarOrigStruct(psReadOrigStruct, cdId);
                    } else {
                        // A SMILES of a single space marks a row that is skipped without
                        // evaluation.
                        if (smiles.equals(" ")) {
                            continue;
                        }
                        mh = new MolHandler();
                        mh.setMolecule(smiles);
                    } 
                    // readStandarOrigStruct returns null when the stored structure is null or
                    // empty, and such rows are skipped.
                    if (mh == null) {
                        continue;
                    }
                    context.setMolecule(mh.getMolecule());
                    Object result = jep.evaluate(context);
                    // Only Double, Float, Integer and Long results are accepted. Any other result
                    // type aborts the whole evaluation with an exception, and hits already pumped
                    // stay sent.
                    if (result instanceof Double || result instanceof Float || result instanceof Integer || result instanceof Long) {
                        // Numbers are converted through their string form, for example Integer 7
                        // becomes "7" and then 7.0.
                        String strValue = String.valueOf(result);
                        double dbl = Double.parseDouble(strValue);
                        if (cardinalPredicat.isMatching(dbl)) {
                            hitBuffer[nrHitsInBuffer++] = cdId;
                            // When all 100 slots are filled, the whole array is pumped and the
                            // counter is reset, so later hits overwrite the old entries. With 250
                            // hits, two full batches of 100 go out during the scan and the last 50
                            // go out after the loop.
                            if (nrHitsInBuffer == hitBufferSize) {
                                JChemCached.pumpHits(out, hitBuffer);
                                nrHitsInBuffer = 0;
                            }
                        }
                    } else {
                        throw new Exception("Expression " + evalInfo.getChemterm() + 
                            " yields " + result.getClass().getName() + ". " +
                            "Expressions must yield one single number!");
                    }
                }
                // The trailing partial batch is copied into an exactly sized array so that no
                // stale ids from an earlier batch are pumped.
                if (nrHitsInBuffer > 0) {
                    int[] remainingHits = new int[nrHitsInBuffer];
                    System.arraycopy(hitBuffer, 0, remainingHits, 0, nrHitsInBuffer);
                    JChemCached.pumpHits(out, remainingHits);
                }
            } finally {
                // The nested finally closes psCdSmilesLoader even if closing psReadOrigStruct
                // throws.
                try {
                    if (psReadOrigStruct != null) {
                        psReadOrigStruct.close();
                    }
                } finally {
                    psCdSmilesLoader.close();
                }
            }
            
        } finally {
            ch.close();
        }
    }
    
    /**
     * For JChem tables the structure is read from cd_structure by cd_id. For other tables the
     * cd_id is mapped to a ROWID through the rid column of the index table, and the user column
     * colName is read from that row. Both statements bind cd_id as their only parameter.
     */
    private PreparedStatement createPsReadOrigStruct(Connection conn, String baseTableName, 
                String idxTblQName, boolean isJChemTable, String colName) throws Exception {
        String stmt = null;
        if (isJChemTable) {
            stmt = "SELECT cd_structure FROM " + baseTableName + " WHERE cd_id = ?";
        } else {
            stmt = "SELECT " + colName + " FROM " + baseTableName + " WHERE ROWID = (SELECT rid FROM " + idxTblQName + 
                 " WHERE cd_id = ?)";
        }
        return conn.prepareStatement(stmt);
    }
    /**
     * Binds cdId and decodes column 1 of the first result row as ASCII text. It then parses that
     * text into a MolHandler and standardizes the molecule in place with TableInfo.standardize
     * before returning it.
     */
    private MolHandler readStandarOrigStruct(PreparedStatement ps, int cdId) 
                                                throws Exception {
        String origSturct = null;
        ResultSet rset  = null;
        ps.setInt(1, cdId);
        rset  = ps.executeQuery();
        rset.next();
        byte[] bytes = DatabaseTools.readBytes(rset, 1);
        if (bytes == null || bytes.length == 0) {
            return null;
        } else {
            origSturct = new String(bytes, "ASCII");
            MolHandler mh = new MolHandler();
            mh.setMolecule(origSturct);
            TableInfo.standardize(mh.getMolecule(), null, true);
            return mh;
        }
    }
    
    /**
     * Only the ctColCfg and tableType options are accepted. The property table is created first if
     * it does not exist. Fingerprint defaults come from the UpdateHandler arrays indexed by table
     * type unless fpProps overrides all three values.
     */
    private void createJcTable(JcTableInfo jcTableInfo) throws Exception {
        String[] allowedOptions = new String[] {"ctColCfg", "tableType"};
        JcOptions opts = new JcOptions(allowedOptions, jcTableInfo.options);
        Map ctColConfig = getChemTermColsCfg(opts);
        int tableType = getTableType(opts);
        
        ConnectionHandler ch = getConnectionHandler(jcTableInfo);
        
        try {
            if (!DatabaseProperties.propertyTableExists(ch)) {
                DatabaseProperties.createPropertyTable(ch);
            }

            int numberOfInts = UpdateHandler.FP_DEFAULT_LENGTH_IN_INTS[tableType];
            int numberOfOnes = UpdateHandler.FP_DEFAULT_BITS_PER_PATTERN[tableType];
            int numberOfEdges = UpdateHandler.FP_DEFAULT_PATTERN_LENGTH[tableType];
            if (jcTableInfo.fpProps != null) {
                // fpProps[0] is a length in bits and is turned into 32-bit ints by integer
                // division, for example 512 gives 16 and 500 gives 15.
                numberOfInts = jcTableInfo.fpProps[0] / 32;
                numberOfOnes = jcTableInfo.fpProps[1];
                numberOfEdges = jcTableInfo.fpProps[2];
            }

            UpdateHandler.createStructureTable(ch, jcTableInfo.tableName, 
                            numberOfInts, numberOfOnes, numberOfEdges, jcTableInfo.colDefs, 
                            jcTableInfo.standardizerConfig, jcTableInfo.absoluteStereo, ctColConfig, tableType);
            // The commit makes the table creation permanent before the handler is closed.
            ch.getConnection().commit();
        } finally {
            ch.close();
        }
    }
    
    /**
     * A missing option maps to 0 through tableTypeStringToInt(null). An unrecognised name is
     * passed to throwBadOptionValueException, and the -1 below is returned only if that call
     * returns normally.
     */
    private static int getTableType(JcOptions opts) {
        String optionName="tableType";
        String ttString = opts.getStringValue(optionName);
        int tt = tableTypeStringToInt(ttString);
        if(tt != Integer.MAX_VALUE) {
            return tt;
        }
        
        JcOptions.throwBadOptionValueException(ttString.toCharArray(), optionName);
        return -1;
    }

    /**
     * Maps a table type name to its numeric code; unknown names yield Integer.MAX_VALUE.
     */
    public static int tableTypeStringToInt(String ttString) {
        // Names are matched case-insensitively, so "REACTIONS" gives 1 and "anystructures" gives
        // 2. Both null and "molecules" give 0.
        if (ttString == null) {
            return 0;
        } else if (ttString.equalsIgnoreCase("anyStructures")) {
            return 2;
        } else if (ttString.equalsIgnoreCase("molecules")) {
            return 0;
        } else if (ttString.equalsIgnoreCase("reactions")) {
            return 1;
        } else {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Parses a value such as "logp=logp();Mass=mass()" into {LOGP=logp(), MASS=mass()}. Keys are
     * upper-cased and values are split at the first '=' only, so a value may itself contain '='. A
     * later duplicate key replaces the earlier one, and empty segments between consecutive ';' are
     * skipped by StringTokenizer. An entry without '=' throws IllegalArgumentException.
     */
    private static Map getChemTermColsCfg(JcOptions opts) {
            String optionName = "ctColCfg";
            String ctColCfgString = opts.getStringValue(optionName);
            if (ctColCfgString == null) {
                    return null;
            }
                
            Map map = new HashMap();

            StringTokenizer tokenizer = new StringTokenizer(ctColCfgString, ";");
            while (tokenizer.hasMoreTokens()) {
                    String entry = tokenizer.nextToken();
                    int eqsPos = entry.indexOf('=');
                    if (eqsPos == -1) {
                            throw new IllegalArgumentException("Invalid format for " + optionName + ": " + entry);
                    }
                    map.put(entry.substring(0, eqsPos).toUpperCase(), entry.substring(eqsPos+1));
            }
                
            return map;
    }


    /**
     * Regenerates the named structure table through UpdateHandler, passing null as its third
     * argument, and closes the handler afterwards.
     */
    private void regenerateJcTable(JcTableInfo jcTableInfo) throws Exception {
        ConnectionHandler ch = getConnectionHandler(jcTableInfo);
        try {
            UpdateHandler.regenerateTable(ch, jcTableInfo.tableName, null);
        } finally {
            ch.close();
        }
    }
    
    /**
     * Drops the named structure table through UpdateHandler and closes the handler afterwards.
     */
    private void dropJcTable(JcTableInfo jcTableInfo) throws Exception {
        ConnectionHandler ch = getConnectionHandler(jcTableInfo);
        try {
            UpdateHandler.dropStructureTable(ch, jcTableInfo.tableName);
        } finally {
            ch.close();
        }
    }
    
    /**
     * Each structure table name is written followed by the literal text "{sep}", for example
     * "T1{sep}T2{sep}". An empty list writes nothing.
     */
    private void listJcTable(JcTableInfo jcTableInfo, OutputStream out) throws Exception {
        ConnectionHandler ch = getConnectionHandler(jcTableInfo);
        try {
            DatabaseProperties dbProps = new DatabaseProperties(ch);
            Vector v = dbProps.getStructureTableNames(false);
            Iterator iter = v.iterator();
            while (iter.hasNext()) {
                String tableName = (String) iter.next();
                out.write((tableName + "{sep}").getBytes("US-ASCII"));
            }
        } finally {
            ch.close();
        }
    }
    
    /**
     * Parses the target and query structures and, if a standardizer configuration is given,
     * standardizes both with a cached Standardizer that is then handed back to the cache. It finds
     * the first substructure match with R-nodes included and optionally colors and aligns the
     * target by that match. The target is then cleaned in its own dimension and returned as MRV
     * text in US-ASCII. When there is no match, an empty array is returned.
     */
    private byte[] formatHits(FormatHits formatHits) throws Exception {

        Molecule target = getMol(formatHits.getTarget());
        Molecule query = getMol(formatHits.getQuery());
        
        Standardizer standardizer = null;
        String stdConfigOpt = formatHits.getStandardizerConfig();
        if (stdConfigOpt != null) {
            standardizer = StandardizerCache.getCreateStandardizer(stdConfigOpt);
            standardizer.standardize(target);
            standardizer.standardize(query);
            StandardizerCache.recycleStandardizer(stdConfigOpt, standardizer);
        }
        int nonHitRgb = getRgb(formatHits.getNonHitRgb(), Color.BLACK.getRGB());
        int hitRgb = getRgb(formatHits.getHitRgb(), Color.BLUE.getRGB());
        MolSearch ms = new MolSearch();
        ms.setHitIncludesRNodes(true);
        ms.setQuery(query);
        ms.setTarget(target);
        int[] hit = ms.findFirst();
        if (hit == null) {
            System.err.println("Substructure not found");
            return new byte[0];
        }
        if (formatHits.isHitColoring()) {
            MDocument doc = new MDocument(target);
            // Atom set 0 gets the non-hit color and set 1 the hit color. Bond set 1 also gets the
            // non-hit color, so the bonds moved into it below are drawn in the non-hit color.
            doc.setAtomSetRGB(0, nonHitRgb);
            doc.setAtomSetRGB(1, hitRgb);
            doc.setBondSetRGB(1, nonHitRgb);

            for (int i=0; i<hit.length; i++) {
                // Only non-negative hit entries are used as target atom indexes when moving atoms
                // into the hit set.
                if (hit[i] >= 0) {
                    target.getAtom(hit[i]).setSetSeq(1);
                }
            }
            ArrayList nonHitBonds = MolHandler.getNonHitBonds(query, target, hit);
            for (int i=0; i<nonHitBonds.size(); i++) {
                MolBond bond = (MolBond) nonHitBonds.get(i);
                bond.setSetSeq(1);
            }
        }
        if (formatHits.isHitAlignment()) {
            MolHandler mh = new MolHandler(query);
            // A query with fewer than 2 dimensions is promoted to 2D. The target is set to the
            // same dimension so the alignment on the hit atoms works in matching coordinates.
            int dim = query.getDim();
            if (dim < 2) {
                dim = 2;
                query.setDim(2);
            }
            target.setDim(dim);
            mh.align(target, hit);
        }
        target.clean(target.getDim(), null);
        String mrv = target.toFormat("mrv");
            log("mrv: " + mrv);
        return mrv.getBytes("US-ASCII");
    }
    
    private Molecule getMol(String struct) throws Exception {
        MolHandler mh = new MolHandler(struct);
        return mh.getMolecule();
    }
    
    /**
     * Parses "r,g,b" such as "255,0,0" into a packed ARGB int with full alpha, and returns the
     * default when the list is null. A token count other than 3, a non-integer token such as " 0"
     * with a space, or a component outside 0 to 255 (rejected by Color) ends in
     * IllegalArgumentException.
     */
    private int getRgb(String rgbList, int dfltRgb) {
        if (rgbList == null) {
            return dfltRgb;
        }
        StringTokenizer stringTokenizer = new StringTokenizer(rgbList, ",");
        if (stringTokenizer.countTokens() != 3) {
            throw new IllegalArgumentException("Invalid RGB list: " + rgbList);
        }
        try {
            int r = getNextColorElement(stringTokenizer);
            int g = getNextColorElement(stringTokenizer);
            int b = getNextColorElement(stringTokenizer);
            Color c = new Color(r, g, b);
            return c.getRGB();
        } catch (NumberFormatException nfe) {
            nfe.printStackTrace();
            throw new IllegalArgumentException("Invalid RGB list: " + rgbList);
        }
    }

    /**
     * Integer.parseInt throws NumberFormatException on a bad token, and getRgb turns that into
     * IllegalArgumentException.
     */
    private int getNextColorElement(StringTokenizer stringTokenizer) {
        String s = stringTokenizer.nextToken();
        return Integer.parseInt(s);
    }
    

}
