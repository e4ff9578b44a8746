/*
 * Inserts reaction products into an arbitrary table with plain JDBC, putting the structure text
 * into productColName and, if given, the product ID into productIdColName. turnOn reads both
 * column types from an empty query, then builds one INSERT prepared statement whose shape depends
 * on them; insertProduct reuses that statement for each product. For BLOB or CLOB structure
 * columns, the row is first inserted with an empty LOB. It is then reselected by ID with a row
 * lock so the structure can be streamed into it. cleanup commits, closes the statement and closes
 * the connection.
 */
package beldetia.jchem.cartridge.servlets.react.prod_consumer;

import beldetia.jchem.cartridge.servlets.JcUtil;
import beldetia.jchem.cartridge.servlets.react.SynthCodeInfo;
import beldetia.struc.Molecule;

import java.io.OutputStream;
import java.io.Writer;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;

import oracle.sql.BLOB;
import oracle.sql.CLOB;

public class PlainTableProductInserter extends DbInsertConsumer {
    protected String productColName;
    /**
     * java.sql.Types codes read from the result metadata; they drive the setObject conversion and
     * the choice of LOB handling.
     */
    protected int productColType;
    protected int productIdColType;
    /**
     * Built once in turnOn and reused for every insertProduct call until cleanup closes it.
     */
    protected PreparedStatement ps;

    public PlainTableProductInserter(String userId, String tableName, String outFormat,
                                  String productColName, String productIdColName,
                                  SynthCodeInfo synthCodeInfo) throws Exception {
        super(userId, tableName, outFormat, productIdColName, synthCodeInfo);

        if (productColName == null) {
            throw new NullPointerException("The name of the product column must not be null");
        }
        this.productColName = productColName;

        turnOn();
    }


    public void turnOn() throws Exception {
        ch = JcUtil.createConnectionHandler(userId, null);
        getColTypes();
        createPreparedStatement();
    }

    protected void getColTypes() throws Exception {
        // the query returns no rows, only the column metadata is needed
        StringBuffer sqlBuffer = new StringBuffer();
        sqlBuffer.append("SELECT ").append(productColName);
        if (productIdColName != null ) {
            sqlBuffer.append(", ").append(productIdColName);
        }
        sqlBuffer.append(" FROM ").append(tableName).append(" WHERE 1 = 2");

        ResultSet rs = null;
        Statement stmt = ch.getConnection().createStatement();
        try {
            rs = stmt.executeQuery(sqlBuffer.toString());
            ResultSetMetaData rsMetaData = rs.getMetaData();
            // Metadata columns follow the SELECT list, so 1 is the product column and 2 is the ID
            // column when it was selected.
            productColType = rsMetaData.getColumnType(1);
            if (productIdColName != null ) {
                productIdColType = rsMetaData.getColumnType(2);
            }
        } finally {
            Throwable error = null;
            try {
                if (rs != null) {
                    rs.close();
                }
            } catch (Throwable tbl) {
                error = tbl;
                tbl.printStackTrace();
            }
            stmt.close();
            if (error != null) {
                throw new RuntimeException(error);
            }
        }

    }

    protected void createPreparedStatement() throws Exception {
        StringBuffer sqlBuffer = new StringBuffer();
        sqlBuffer.append("INSERT INTO ").append(tableName).append(" (").append(productColName);
        if (productIdColName != null ) {
            sqlBuffer.append(", ");
            sqlBuffer.append(productIdColName);
        }
        sqlBuffer.append(") VALUES(");
        // LOB columns get Oracle's empty_blob() or empty_clob() instead of a parameter, so the
        // value is written afterwards; for example, a CLOB column MOL with ID column ID gives
        // INSERT INTO T (MOL, ID) VALUES(empty_clob(), ?).
        switch (productColType) {
        case Types.BLOB:
            sqlBuffer.append("empty_blob()");
            break;
        case Types.CLOB:
                sqlBuffer.append("empty_clob()");
            break;
        default:
            sqlBuffer.append("?");
        }
        if (productIdColName != null ) {
            sqlBuffer.append(", ?");
        }
        sqlBuffer.append(")");

        System.err.println(sqlBuffer.toString());

        ps = ch.getConnection().prepareStatement(sqlBuffer.toString());
    }

    public void cleanup() throws Exception {
        Throwable error = null;

        // The commit comes before the statement and connection are closed so the inserted rows are
        // kept; failures of the commit or the statement close are remembered and rethrown wrapped
        // after the connection is closed.
        try {
            if (ch != null) {
                ch.getConnection().commit();
            }
        } catch (Throwable tbl) {
            error = tbl;
            tbl.printStackTrace();
        }

        try {
            if (ps != null) {
                ps.close();
            }
        } catch (Throwable tbl) {
            error = tbl;
            tbl.printStackTrace();
        }

        if (ch != null) {
            ch.getConnection().close();
        }

        if (error != null) {
            throw new RuntimeException(error);
        }
     }

    public void insertProduct(Molecule product,String productId) throws Exception {
        String struct = product.toFormat(outFormat);

        boolean isLob = productColType == Types.BLOB || productColType == Types.CLOB;
        // Parameter positions shift with the LOB case: without a LOB the structure is parameter 1
        // and the ID parameter 2; with a LOB the ID is parameter 1.
        int paramIdx = 1;

        if (!isLob) {
            ps.setObject(paramIdx++, struct, productColType);
        }
        if (productIdColName != null ) {
             ps.setObject(paramIdx++, productId, productIdColType);
        }
        ps.execute();
        if (isLob) {
            // the row was inserted with an empty LOB, now lock it and write the structure
            String pkColName = productIdColName;
            int pkColType = productIdColType;

            String sql = new StringBuffer()
                               .append("SELECT ").append(productColName)
                                .append(" FROM ").append(tableName)
                                .append(" WHERE ").append(pkColName).append(" = ? FOR UPDATE").toString();
            PreparedStatement psSelect = ch.getConnection().prepareStatement(sql);
            try {

                psSelect.setObject(1, productId, pkColType);
                ResultSet rs = psSelect.executeQuery();
                // Moves the cursor onto the locked row before the LOB is fetched from it.
                rs.next();

                if (productColType == Types.BLOB) {
                     writeStructureToBlob(rs,struct);

                } else {
                     writeStructureToClob(rs,struct);
                }

            } finally {
                psSelect.close();
            }

        }
    }


    protected void writeStructureToBlob(ResultSet rs,String structure) throws Exception {
        Blob blob = rs.getBlob(productColName);

        // The JDBC Blob is cast to the Oracle class so it can be opened read-write and give its
        // binary stream.
        BLOB oraBlob = (BLOB)blob;

        oraBlob.open(oracle.sql.BLOB.MODE_READWRITE);
        try {
            OutputStream outstream = oraBlob.getBinaryOutputStream();
            try {
                // A null structure writes zero bytes and leaves the LOB empty; otherwise the
                // string is encoded with the platform default charset.
                byte[] buffer = new byte[0];
                if (structure != null) { 
                	buffer = structure.getBytes();
                }
                outstream.write(buffer);
            } finally {
                outstream.close();
            }
        } finally {
            oraBlob.close();
        }
    }

    protected void writeStructureToClob(ResultSet rs,String structure) throws Exception {
        Clob clob = rs.getClob(productColName);

        CLOB oraClob = (CLOB)clob;

        // Follows the same open, write and close sequence as the BLOB case, but writes characters
        // through the CLOB's writer.
        oraClob.open(CLOB.MODE_READWRITE);
        try {
            Writer writer = oraClob.getCharacterOutputStream();
            try {
                 writer.write(structure);
            } finally {
                writer.close();
            }
        } finally {
            oraClob.close();
        }
    }

}
