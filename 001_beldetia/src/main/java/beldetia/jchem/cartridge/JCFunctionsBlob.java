/*
 * Adapts BLOB-typed database entry points to the string-based functions in JFunctions,
 * JcSimilarity and JCartDml. Incoming BLOBs are read whole and decoded into strings. String
 * results are written back into a temporary BLOB, or into one the caller supplies. It also
 * compares two BLOBs byte by byte, and writes structure bytes into the cd_structure column of a
 * row locked with SELECT ... FOR UPDATE. Table names are first checked by dbms_assert. Statements
 * and the connection for new temporary BLOBs come from the shared JFunctions.jcSession, while
 * molconvertb uses the SQLJ runtime's default connection.
 */
package beldetia.jchem.cartridge;

import beldetia.jchem.cartridge.dbsession.DbContext;
import beldetia.util.HTMLTools;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import oracle.sql.ARRAY;
import oracle.sql.BLOB;

import sqlj.runtime.RuntimeContext;

public class JCFunctionsBlob {

    /**
     * Only static methods are offered, so no instances are made.
     */
    private JCFunctionsBlob() {
    }

    public static String doSearch(BLOB query, String target, String options,
                                   String filter, String rid,
                                   String method,
                                   String idxSchema, String idxName, String idxPartition,
                                   String tblSchema, String tblName) throws Exception {
    	// Only the query is decoded from its BLOB; the target is passed on as a string, and the
    	// trailing true is forwarded unchanged.
    	return JFunctions.doSearch(blobToString(query), target, options, filter, rid, method,
    			idxSchema, idxName, idxPartition, tblSchema, tblName, true);
    }

    public static String doSearch(BLOB query, BLOB target, String options,
                                   String filter, String rid,
                                   String method,
                                   String idxSchema, String idxName, String idxPartition,
                                   String tblSchema, String tblName) throws Exception {
    	// Same as the overload above, except that the target is also decoded from a BLOB.
    	return JFunctions.doSearch(blobToString(query), blobToString(target), options, filter, rid, method,
    			idxSchema, idxName, idxPartition, tblSchema, tblName, true);
    }

    public static BLOB evaluate(BLOB target, String options, BLOB tempBlob, String rid,
    		String idxSchema, String idxName, String idxPartition,
    		String tblSchema, String tblName) throws Exception {
        String products = JFunctions.evaluate(blobToString(target), options,
        		rid, idxSchema, idxName, idxPartition, tblSchema, tblName,
        		2004);
        // The products string is written into tempBlob, or into a new temporary BLOB when tempBlob
        // is null; a null result returns null instead of a BLOB.
        return stringToTmpBlob(products, tempBlob);
    }

    public static ARRAY evaluateArr(BLOB target, String options,
       		String rid, String idxSchema, String idxName, String idxPartition,
    		String tblSchema, String tblName) throws Exception {
        Object[] objArray = JFunctions.evaluateObjArr(blobToString(target), options,
        		rid, idxSchema, idxName, idxPartition, tblSchema, tblName,
        		2004);
        String installSchema = DbContext.getCartOwnerSchema();
        // The collection type name is qualified with the cartridge owner's schema, so BLOB_ARRAY
        // must exist in that schema for the conversion to succeed.
        return JFunctions.convertToARRAY(objArray, installSchema + ".BLOB_ARRAY");
    }

    public static String calcValue(BLOB query, String rid,
    		String method, String userFunc, String idxSchema, String idxName, String idxPartition,
    		String tblSchema, String tblName) throws Exception {
    	return JFunctions.calcValue(blobToString(query), rid, method, userFunc,
    			idxSchema, idxName, idxPartition, tblSchema, tblName);
    }

    public static void sendBatch(String method, BLOB query,
            String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName, String other_table,
            String params, long scannum) throws Exception {
    	JFunctions.sendBatch(method, blobToString(query),
                idxSchema, idxName, idxPartition,
                tblSchema, tblName, other_table, params, scannum);
    }

    public static void sendBatch(String method, BLOB query,
            String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName, String other_table,
            String params, BLOB blob, long scannum) throws Exception {
    	// The second BLOB's content is appended to params after a semicolon, so params "a" and a
    	// BLOB holding "b" reach JFunctions as "a;b".
    	JFunctions.sendBatch(method, blobToString(query),
                idxSchema, idxName, idxPartition,
                tblSchema, tblName, other_table,
                params + ";" + blobToString(blob), scannum);
    }

    public static void getSimilarity(String measure, BLOB query,
    		String options, String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName, String columnName,
            long scannum) throws Exception {
    	// Only the query is decoded; the rest of the arguments are forwarded as they are.
    	JcSimilarity.getSimilarity(measure, blobToString(query), options,
    			idxSchema, idxName, idxPartition,
    			tblSchema, tblName, columnName, scannum);
    }

    public static String getSimilarityValue(String measure, BLOB query, BLOB target,
    		String rid, String idxSchema, String idxName, String idxPartition,
    		String tblSchema, String tblName, String userFunc) throws Exception {
    	// Both the query and the target are decoded before the similarity value is computed.
    	return JcSimilarity.getSimilarityValue(measure, blobToString(query), blobToString(target),
    			rid, idxSchema, idxName, idxPartition, tblSchema, tblName, userFunc);
    }

    public static void insertMolIntoIndexTable(BLOB mol,
            String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName, String rid) throws Exception {
    	JCartDml.insertMolIntoIndexTable(blobToString(mol),
    			idxSchema, idxName, idxPartition, tblSchema, tblName, rid);
    }

    public static void updateMolIndexTable(BLOB mol,
            String idxSchema, String idxName, String idxPartition,
            String tblSchema, String tblName, String rid) throws Exception {
    	JCartDml.updateMolIndexTable(blobToString(mol),
    			idxSchema, idxName, idxPartition, tblSchema, tblName, rid);
    }

    public static ARRAY insertMol(BLOB mol, String tblName, String duplChck,
    		String invalidAction, String hydrogenLayout, String coord) throws Exception {
    	// The returned ARRAY is whatever JCartDml.insertMol builds; this wrapper adds nothing to
    	// it.
    	return JCartDml.insertMol(blobToString(mol),
    		    tblName, duplChck, invalidAction, hydrogenLayout, coord);
    }

    public static int updateMol(BLOB newStr, String tblName, int id,
    		String invalAct, String options) throws Exception {
    	return JCartDml.updateMol(blobToString(newStr), tblName, id, invalAct, options);
    }

    public static BLOB calcMolProp(BLOB query, String prop, String invAct,
    		String idxSchema, String idxName, String idxPartition,
    		String tblSchema, String tblName) throws Exception {
    	String propStr = JFunctions.calcMolProp(blobToString(query), prop, invAct,
    			idxSchema, idxName, idxPartition, tblSchema, tblName);
    	// Passing null makes stringToTmpBlob create a new temporary BLOB for every non-null
    	// property string.
    	return stringToTmpBlob(propStr, null);
    }

    public static BLOB calcMolPropFromRowid(String prop, String rid,
    		String idxSchema, String idxName, String idxPartition,
    		String tblSchema, String tblName) throws Exception {
        String propStr = JFunctions.calcMolPropFromRowid(prop, rid,
        		idxSchema, idxName, idxPartition, tblSchema, tblName);
        return stringToTmpBlob(propStr, null);
    }

    public static String getMolweight(BLOB query, String invAct,
    		String idxSchema, String idxName, String idxPartition,
    		String tblSchema, String tblName) throws Exception {
    	// A fixed property name turns the general calcMolProp call into a molecular weight lookup,
    	// returned as a string rather than a BLOB.
    	return JFunctions.calcMolProp(blobToString(query), "molweight", invAct,
    			idxSchema, idxName, idxPartition, tblSchema, tblName);
    }

    public static String getMolformula(BLOB query, String invAct,
    		String idxSchema, String idxName, String idxPartition,
    		String tblSchema, String tblName) throws Exception {
    	// Same shortcut as getMolweight, for the "molformula" property.
    	return JFunctions.calcMolProp(blobToString(query), "molformula", invAct,
    			idxSchema, idxName, idxPartition, tblSchema, tblName);
    }

    public static String getMolsByField(String field, String idxSchema, String idxName, String idxPartition,
    		String tblSchema, String tblName, BLOB query, int matchCount) throws Exception {
    	return JFunctions.getMolsByField(field, idxSchema, idxName, idxPartition,
    			tblSchema, tblName, blobToString(query), matchCount);
    }

    public static BLOB molconvertb(BLOB strmol, String format, String invAct,
    		String idxSchema, String idxName, String idxPartition,
    		String tblSchema, String tblName, BLOB tmpBlob) throws Exception {
        // This method takes its connection from the SQLJ runtime, whereas stringToTmpBlob uses
        // jcSession.
        Connection conn = RuntimeContext.getRuntime().getDefaultConnection();
        if (tmpBlob == null) {
            // A new temporary BLOB is created with caching off, unlike the cached one in
            // stringToTmpBlob.
            tmpBlob = BLOB.createTemporary(conn, false, 1);
        }
        OutputStream os = tmpBlob.getBinaryOutputStream();
        try {
            // The source and the converted result stay raw bytes and are never decoded to a
            // string, so binary output formats are written unchanged.
            byte[] bytes = JFunctions.molconvertToBytes(blobToByteArray(strmol), format);
            // The stream is closed in the finally block even when conversion throws; in that case
            // nothing is written and the exception propagates.
            os.write(bytes);
        } finally {
            os.close();
        }
        return tmpBlob;
    }

    public static BLOB react(BLOB reaction, BLOB reactant1, BLOB reactant2,
            BLOB reactant3, BLOB reactant4, String options, BLOB tempBlob,
            String oldJcReact) throws Exception {
    	// Null reactant BLOBs decode to null strings, so unused reactant slots reach
    	// JFunctions.react as null.
    	String products = JFunctions.react(blobToString(reaction), blobToString(reactant1), blobToString(reactant2),
                blobToString(reactant3), blobToString(reactant4), options, oldJcReact, false);
        return stringToTmpBlob(products, tempBlob);
    }
    
    public static ARRAY reactArr(BLOB reaction, BLOB reactant1, BLOB reactant2,
            BLOB reactant3, BLOB reactant4, String options, BLOB tempBlob) throws Exception {
        Object[] objArray = JFunctions.reactObjArr(blobToString(reaction), blobToString(reactant1), blobToString(reactant2),
                blobToString(reactant3), blobToString(reactant4), options, "f", true);
        String installSchema = DbContext.getCartOwnerSchema();
        // Products are packed into the owner schema's BLOB_PRODUCT_ARRAY type.
        return JFunctions.convertToARRAY(objArray, installSchema + ".BLOB_PRODUCT_ARRAY");
    }

    public static BLOB standardize(BLOB structure, String options, BLOB tempBlob) throws Exception {
    	// The standardized structure replaces the content of tempBlob, or goes into a new
    	// temporary BLOB when tempBlob is null.
    	String result = JFunctions.standardize(blobToString(structure), options);
        return stringToTmpBlob(result, tempBlob);
    }

    public static String sendUserFunc(String method, String userFunc, BLOB query) throws Exception {
        return JFunctions.sendUserFunc(method, userFunc, blobToString(query));
    }

    public static void sendUserFuncBatch(String method, String userFunc, String query, BLOB params,
            String idxSchema, String idxName, String tableSchema, String tableName, long scannum) throws Exception {
    	// The parameters are spliced between the query and a literal marker: query "q" with params
    	// "p" becomes "q;p{PARAM}".
    	JFunctions.sendUserFuncBatch(method, userFunc, query + ";" + blobToString(params)
    			+ "{PARAM}", idxSchema, idxName, tableSchema, tableName, scannum);
    }

    public static BLOB convertForJavaScript(BLOB blob) throws Exception {
        // Delegates with a null buffer, so a new temporary BLOB is created for the converted text.
        return convertForJavaScript(blob, null);
    }

    public static BLOB convertForJavaScript(BLOB blob, BLOB tempBlob) throws Exception {
    	String js = HTMLTools.convertForJavaScript(blobToString(blob));
        return stringToTmpBlob(js, tempBlob);
    }

    public static String convertForJavaScriptToStr(BLOB blob) throws Exception {
        // Returns the converted text directly, so no temporary BLOB is made.
        return HTMLTools.convertForJavaScript(blobToString(blob));
    }

    // helper functions
    public static String blobToString(BLOB blob) throws Exception {
        // A null BLOB yields null rather than an empty string; the wrappers above rely on this to
        // forward missing arguments as null.
        if (blob == null) {
            return null;
        }
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        // The read buffer uses the BLOB's own buffer size, and each read appends only readCount
        // bytes, so the last, partly filled read adds no stale bytes.
        int bufferSize = blob.getBufferSize();
        byte[] buffer =  new byte[bufferSize];
        InputStream instream = blob.getBinaryStream();
        try {
            int readCount = instream.read(buffer);
            while (readCount != -1) {
                bout.write(buffer, 0, readCount);
                readCount = instream.read(buffer);
            }
            // The bytes are decoded with the platform default charset, the same one
            // stringToTmpBlob uses to encode, so the two round-trip on one JVM.
            return new String(bout.toByteArray());
        } finally {
            instream.close();
        }
    }

    /**
     * Works like blobToString, but returns the raw bytes without decoding them.
     */
    public static byte[] blobToByteArray(BLOB blob) throws Exception {
        if (blob == null) {
            return null;
        }
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        int bufferSize = blob.getBufferSize();
        byte[] buffer =  new byte[bufferSize];
        InputStream instream = blob.getBinaryStream();
        try {
            int readCount = instream.read(buffer);
            while (readCount != -1) {
                bout.write(buffer, 0, readCount);
                readCount = instream.read(buffer);
            }
            return bout.toByteArray();
        } finally {
            instream.close();
        }
        
    }

    public static BLOB stringToTmpBlob(String string, BLOB tempBlob) throws Exception {
        if (string == null) {
            // A null string gives a null BLOB, so a null result from a JFunctions call reaches SQL
            // as NULL.
            return null;
        }
        if (tempBlob == null) {
            // New temporary BLOBs are made on the jcSession connection, so jcSession must be open
            // before any wrapper that returns a BLOB is called.
            Connection conn = JFunctions.jcSession.getConnection();
            // create a temporary blob
            tempBlob = BLOB.createTemporary(conn, true, 1);
        }
        // stream string into blob
        OutputStream os = tempBlob.getBinaryOutputStream();
        try {
            // The string is encoded with the platform default charset and written from the start
            // of the BLOB.
            os.write(string.getBytes());
        } finally {
            os.close();
        }
        return tempBlob;
    }

    /**
     * Compares two blobs.
     * @param b1 the first blob for comparison.
     * @param b2 the second blob for comparison.
     * @return one if they are identical, zero otherwise.
     */
    public static int equals(BLOB b1, BLOB b2) throws Exception {
        // null blobs are not equal
        if (b1 == null || b2 == null) {
            return 0;
        }
        // When b1.equals(b2) holds, the result is 1 and neither stream is read.
        if (b1.equals(b2)) {
            return 1;
        }
        InputStream instream1 = b1.getBinaryStream();
        try {
            InputStream instream2 = b2.getBinaryStream();
            try {
                // Both buffers take the larger of the two buffer sizes, so each read asks both
                // streams for the same number of bytes.
                int bufferSize = Math.max(b1.getBufferSize(), b2.getBufferSize());
                byte[] buffer1 =  new byte[bufferSize];
                byte[] buffer2 =  new byte[bufferSize];
                for (;;) {
                    int readCount1 = instream1.read(buffer1);
                    int readCount2 = instream2.read(buffer2);
                    // Unequal read counts are treated as a difference, which also covers one
                    // stream ending while the other still has data (-1 against a positive count).
                    if (readCount1 != readCount2) {
                        return 0;
                    }
                    // Both streams returned -1 together, so all content matched; two empty BLOBs
                    // reach here on the first read and compare equal.
                    if (readCount1 == -1) {
                        return 1;
                    }
                    // Only the first readCount1 bytes are compared, since bytes beyond that are
                    // left over from earlier reads.
                    if (compare(buffer1, buffer2, readCount1) == false) {
                        return 0;
                    }
                }
            } finally {
                instream2.close();
            }
        } finally {
            instream1.close();
        }
    }

    /**
     * Writes the structure into a row of the structure table.
     * 
     * @param tableName Name of the table.
     * @param structure Structure in MOL format.
     * @param id Row for the structure.
     * @throws Exception When an error occure.
     */
    public static void insert(String tableName, byte[] structure, int id) throws Exception {
        // The table name is checked by checkTableName before it is concatenated, and FOR UPDATE
        // locks the row so its LOB can be written.
        String sql = "select cd_structure from " + checkTableName(tableName) + " where cd_id = ? for update";
        PreparedStatement psSelect =
                JFunctions.jcSession.prepareStatement(sql);
        try {
            psSelect.setInt(1, id);
            ResultSet rs = psSelect.executeQuery();
            rs.next();
            // Writes into the locked row's existing cd_structure LOB through the result set.
            writeStructureToBlob(rs, structure);
        } finally {
            // The statement is handed back to jcSession rather than closed here.
            JFunctions.jcSession.releaseStatement(psSelect);
        }
    }
    
    /**
     * Updates the structure of a record.
     * 
     * @param tableName Table to update.
     * @param newStruct New structure in molfile format.
     * @param id Record id to update.
     * 
     * @return true when update succeded.
     */
    public static boolean update(String tableName, byte[] newStruct, int id) throws Exception
    {
        StringBuffer sqlBuffer = new StringBuffer("SELECT cd_structure FROM ")
                .append(checkTableName(tableName)).append(" WHERE cd_id = ? FOR UPDATE");
        PreparedStatement ps1 = JFunctions.jcSession.prepareStatement(sqlBuffer.toString());
        try {
            ps1.setInt(1, id);
            ResultSet rs = ps1.executeQuery();
            // For an unknown id, a trace line is written and false is returned without writing
            // anything.
            if (!rs.next()) {
                JFunctions.trace("No such cd_id: " + id);
                return false;
            }
            writeStructureToBlob(rs, newStruct);
            return true;
        } finally {
            JFunctions.jcSession.releaseStatement(ps1);
        }
    }

    private static String checkTableName(String tableName) throws Exception {
        // dbms_assert.sql_object_name returns its argument only if it names an existing SQL object
        // and raises an error otherwise, so a bad name fails here before any SQL is built from it.
        PreparedStatement ps = JFunctions.jcSession.prepareStatement(
                "select sys.dbms_assert.sql_object_name(?) from dual");
        try {
            ps.setString(1, tableName);
            ResultSet rs = ps.executeQuery();
            rs.next();
            return rs.getString(1);
        } finally {
            JFunctions.jcSession.releaseStatement(ps);
        }
    }

    protected static void writeStructureToBlob(ResultSet rs, byte[] structure) throws Exception {
        // The column is cast to Oracle's BLOB to get a binary output stream; this needs an Oracle
        // driver result set.
        Blob blob = rs.getBlob("cd_structure");
        // convert blob to oracle BLOB to stream out data
        BLOB oraBlob = (BLOB) blob;
        OutputStream outstream = oraBlob.getBinaryOutputStream();
        try {
            outstream.write(structure);
        } finally {
            outstream.close();
        }
    }

    /**
     * Compares only indices 0 to length-1, so length must not exceed either array; a length of 0
     * returns true.
     */
    public static boolean compare(byte[] b1, byte[] b2, int length) {
        for (int ix = 0; ix < length; ++ix) {
            if (b1[ix] != b2[ix]) {
                return false;
            }
        }
        return true;
    }

    public static void freeTemporary(BLOB blob) throws Exception {
        // Frees a temporary BLOB, such as those created by stringToTmpBlob or molconvertb, once
        // the caller is done with it.
        BLOB.freeTemporary(blob);
    }

    public static void trace(String msg) {
    	// Delegates to JFunctions so cartridge tracing goes through one place.
    	JFunctions.trace(msg);
    }

}
