package beldetia.descriptors;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.MDTableHandler;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;
import beldetia.util.IntVector;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;

public class MDDBReader extends MDReader
{
    private Connection con;
    private ConnectionHandler conh;
    Statement stmt = null;
    private ResultSet rs;
    private String sql;
    private String strucTableName = null;
    private int lastId = -1;
    private String[] mdNames = null;
    private int descriptorCount = 0;
    private boolean initialized = false;

    /** Query on the structure table. */
    private String query = null;

    /** cd_id values returned by the query when subselects are not supported. */
    private IntVector filter = null;

    /** cd_id values to load; other rows are skipped. */
    private int filterIDList[] = null;
    /** Whether filterIDList has already been sorted. */
    private boolean filterIDsSorted = false;

    private int dbms;

    /** cd_id values to read, used for MySQL. */
    private IntVector mysql_id;
    /** Position in mysql_id. */
    private int mysqlPos = 0;
    /** Batch size for iteration. */
    private static final int MYSQL_BATCH_SIZE = 500;

    /** Creates new MDDBReader, generates descriptors.
     * @param ch ConnectionHandler associated with source table
     * @param strucTableName name of the structure table
     * @param mdSet MDSet that stores the descriptors to generate
     * @param sqlCondition SQL condition that filters structure table;
	     e.g. ID < 200 .
     */
    public MDDBReader(ConnectionHandler ch, String strucTableName, MDSet mdSet, String sqlCondition) {
        this(strucTableName, ch, mdSet, (sqlCondition != null && sqlCondition.length() > 0) ?
            "SELECT cd_id from " + strucTableName + " where " + sqlCondition : null);
    }

    /** Creates new MDDBReader, generates descriptors.
     * @param strucTableName name of the structure table
     * @param ch ConnectionHandler associated with source table
     * @param mdSet MDSet that stores the descriptors to generate
     * @param query SQL query that filters structure table.
     */
    public MDDBReader(String strucTableName, ConnectionHandler ch, MDSet mdSet, String query) {
        generateDescriptor = true;
        conh = ch;
        this.strucTableName = strucTableName;
        this.mdSet = mdSet;
        this.query = query;
    }

    /** Creates new MDDBReader, reads stored descriptors
     * @param ch ConnectionHandler associated with source table
     * @param strucTableName name of the structure table
     * @param mdNames names of descriptors
     * @param sqlCondition SQL condition that filters structure table.
     * @see #MDDBReader(String, ConnectionHandler, String[], String)
     */
    public MDDBReader(ConnectionHandler ch,  String strucTableName,
                String[] mdNames, String sqlCondition) {

        this(strucTableName, ch, mdNames,
                (sqlCondition != null && sqlCondition.length() > 0) ?
                "SELECT cd_id from " + strucTableName + " where " + sqlCondition : null);
    }

    /** Creates new MDDBReader, reads stored descriptors
     * @param strucTableName name of the structure table
     * @param ch ConnectionHandler associated with source table
     * @param mdNames names of descriptors to load.
     * @param query SQL query that selects the cd_id values to read
     *        from the structure table.
     */
    public MDDBReader(String strucTableName, ConnectionHandler ch,
            String[] mdNames, String query) {
        this(strucTableName, ch, mdNames, query, null);
    }

    /** Creates new MDDBReader, reads stored descriptors
     * @param strucTableName name of the structure table
     * @param ch ConnectionHandler associated with source table
     * @param mdNames names of descriptors to load.
     * @param query SQL query that selects the cd_id values to read
     *        from the structure table.
     * @param filterIDList cd_id values of molecules to load.
     */
    public MDDBReader(String strucTableName, ConnectionHandler ch,
            String[] mdNames, String query, int filterIDList[]) {
        generateDescriptor = false;
        conh = ch;
        this.strucTableName = strucTableName;
        this.mdNames = mdNames;
        this.query = query;
        this.filterIDList = filterIDList;
    }

    private void initFiltering(StringBuffer sb) throws SQLException {
        if (query == null || query.length() == 0) {
            return;
        }

        boolean subselect = DatabaseOptions.isSubselectSupported(con);

        if (subselect) {
            if (generateDescriptor) {
                sb.append(" where ");
            } else {
                sb.append(" and ");
            }
            sb.append(strucTableName);
            sb.append(".cd_id in (");
            sb.append(query);
            sb.append(")");
        } else {
            fillFilter();
        }
    }

    private void fillFilter() throws SQLException {
        filter = new IntVector();
        Statement stmt = con.createStatement();

        if (DatabaseOptions.isSetFetchSizeSupported(dbms)) {
            stmt.setFetchSize(2000);
        }
        ResultSet rs = stmt.executeQuery(query);

        while (rs.next()) {
            filter.addElement(rs.getInt(1));
        }
        rs.close();
        stmt.close();
    }

    private void init() throws SQLException {
        con = conh.getConnection();
        dbms = DatabaseOptions.getDBMSType(con);

        // 3: MySQL
        if (dbms == 3) {
            initMySQL();
            return;
        }
        StringBuffer select = null;
        select = getSelect(true);
        initFiltering(select);

        if (filterIDList != null && !filterIDsSorted) {
            Arrays.sort(filterIDList);
            filterIDsSorted = true;
        }
        sql = select.toString();
    }

    /* Collects the matching cd_id values up front; rows are then read in batches. */
    private void initMySQL() throws SQLException {
        StringBuffer select = null;
        if (generateDescriptor) {
            descriptorCount = mdSet.size();
            select = new StringBuffer("SELECT cd_id FROM " + strucTableName);
        } else {
            select = getSelect(false);
        }
        initFiltering(select);
        String sql = select.toString();
        Statement stmt = con.createStatement();

        if (DatabaseOptions.isSetFetchSizeSupported(dbms)) {
            stmt.setFetchSize(1000);
        }
        ResultSet rs = stmt.executeQuery(sql);
        mysql_id = new IntVector();
        while (rs.next()) {
            mysql_id.addElement(rs.getInt(1));
        }
        rs.close();
        stmt.close();
    }


    private StringBuffer getSelect(boolean includeData) {
        String tableName;
        StringBuffer select = new StringBuffer(); 

        if (generateDescriptor) {
            descriptorCount = mdSet.size();
            select = new StringBuffer("SELECT cd_id, cd_structure FROM " + strucTableName);
        } else {
            descriptorCount = mdNames.length;
            select.append("select ");
            select.append(strucTableName).append(".CD_ID");
            
            if (includeData) {
                for (int i = 0; i < descriptorCount; i++) {
                    tableName = MDTableHandler.getMDTableName(strucTableName, mdNames[i]);
                    select.append(',').append(tableName).append(".MD_DATA");
                }
            }

            select.append(" from ").append(strucTableName);

            for (int i = 0; i < descriptorCount; i++) {
                tableName = MDTableHandler.getMDTableName(strucTableName, mdNames[i]);
                select.append(',').append(tableName);
            }
            select.append(" where ");

            for (int i = 0; i < descriptorCount; i++) {
                if (i != 0) {
                    select.append(" and ");
                }
                tableName = MDTableHandler.getMDTableName(strucTableName, mdNames[i]);
                select.append(strucTableName).append(".CD_ID=").append(tableName).append(".CD_ID");
            }
        }
        return select;
    }

    public MDSet getMDSet() {
        if (mdSet == null) {
            try {
                createMDSet();
            } catch (SQLException e) {
                mdSet = null;
            }
        }
        return mdSet;
    }

    public void reset() throws MDReaderException {
        super.reset();
        if (rs != null) {
            try {
                rs.close();
                stmt.close();
                rs = null;
            } catch (SQLException e) {
                e.printStackTrace();
                throw new MDReaderException(e.getMessage());
            }
        }
        mysqlPos = 0;
    }

    private void createMDSet() throws SQLException {
        MDTableHandler mdth = new MDTableHandler(conh, strucTableName);
        mdSet = mdth.createMDSet(mdNames);
    }

    /** When reading descriptors, each call to this method will return
     * all descriptors associated with a cd_id.
     * @return MDSet contains all descriptors from DB.
     */
    public MDSet next() throws MDReaderException {
        int currentId;

        try {
            if (!initialized) {
                init();
                initialized = true;
            }
            if (mdSet == null) {
                createMDSet();
            }

            if (rs == null) {
                if (dbms != 3) {
                    stmt = con.createStatement();
                    if (DatabaseOptions.isSetFetchSizeSupported(dbms)) {
                        stmt.setFetchSize(2000);
                    }
                    rs = stmt.executeQuery(sql);
                } else {
                    if (!getNextRSForMySQL()) {
                        return null;
                    }
                }
            }

            currentId = -1;
            do {
                if (!rs.next()) {
                    if (dbms != 3) {
                        return null;
                    } else {
                        if (!getNextRSForMySQL()) {
                            return null;
                        }
                        if (!rs.next()) {
                            return null;
                        }
                    }
                }
                currentId = rs.getInt(1);
            } while ((filter != null && !filter.contains(currentId)) ||
                    (filterIDList != null && Arrays.binarySearch(filterIDList,
                    currentId) < 0));
                
            if (generateId) {
                currentId = id;
                id++;
            }
            mdSet.setId(currentId);
            lastId = currentId;

            if (!generateDescriptor) {

                byte[][] data = new byte[descriptorCount][];
                for (int x = 0; x < descriptorCount; x++) {
                    data[x] = (byte[])rs.getObject(x + 2);
                }
                for (int i = 0; i < descriptorCount; i++) {
                    MolecularDescriptor md = mdSet.getDescriptor(i);
                    md.fromData(data[i]);
                    lastReadMolecule = null;
                }
            } else {
                Molecule mol = new RgMolecule();

                int i;
                try {
                    mol = MolImporter.importMol(DatabaseTools.readBytes(rs, 2));
                    lastReadMolecule = (Molecule) mol.clone();
                } catch (MolFormatException e) {
                    e.printStackTrace();
                    throw new MDReaderException(e.getMessage());
                }
                for (i = 0; i < descriptorCount; i++) {
                    MolecularDescriptor md = mdSet.getDescriptor(i);
                    try {
                        md.generate(mol);
                    } catch (MDGeneratorException e) {
                        e.printStackTrace();
                        throw new MDReaderException(e.getMessage());
                    }
                }
            }
            return cloneResult ? (MDSet) mdSet.clone() : mdSet;
        } catch (SQLException e) {
            e.printStackTrace();
            throw new MDReaderException(e.getMessage());
        }
    }

    private boolean getNextRSForMySQL() throws SQLException {
        StringBuffer select = getSelect(true);

        if (!appendNextBatch(select)) {
            return false;
        }
        if (rs != null) {
            rs.close();
	}

        if (stmt != null) {
            stmt.close();
        }
        stmt = con.createStatement();
        rs = stmt.executeQuery(select.toString());
        return true;
    }

    private boolean appendNextBatch(StringBuffer select) {
        int max = mysql_id.size();
        int end;
        if (mysqlPos == max) {
            return false;
        }
        if (generateDescriptor) {
            select.append(" WHERE ");
        } else {
            select.append(" AND ");
        }
        select.append(strucTableName + ".cd_id IN (");
        end = mysqlPos + MYSQL_BATCH_SIZE;
        if (end > max) {
            end = max;
        }
        while (mysqlPos < end) {
            select.append(mysql_id.elementAt(mysqlPos) + ",");
            ++mysqlPos;
        }
        select.setLength(select.length() - 1); // remove last comma
        select.append(")");
        return true;
    }

    /** Returns the whole molecule read.
     */
    public Molecule getMolecule() throws MDReaderException {
        if (lastReadMolecule != null) {
            return lastReadMolecule;
        }
        if (lastId != -1) {
            return getMolecule(lastId);
        } else {
            return null;
        }
    }

    /** Returns cd_id of last read molecule.
     */
    public int getLastID() throws MDReaderException {
        return lastId;
    }

    private Molecule getMolecule(int id) throws MDReaderException {
        String sql = "SELECT * FROM " + strucTableName
                + " WHERE cd_id=" + id;
        try {
            Statement stmt = con.createStatement();
            ResultSet rs = stmt.executeQuery(sql);
            if (!rs.next()) {
                return null;
            }
            Molecule mol = new RgMolecule();
            try {
                byte[] data = DatabaseTools.readBytes(rs, "cd_structure");
                mol = MolImporter.importMol(data);

                ResultSetMetaData rsmd = rs.getMetaData();
                int columnCount = rsmd.getColumnCount();

                // copy non-binary user columns (and CD_ID) as properties
                for (int x = 0; x < columnCount; x++) {
                    String columnName = rsmd.getColumnName(x + 1);
                    columnName = columnName.toUpperCase();
                    if (!columnName.startsWith("CD_") || (columnName.equals("CD_ID"))) {
                        int cType = rsmd.getColumnType(x + 1);
                        if ((cType != Types.LONGVARBINARY) &&
                            (cType != Types.VARBINARY)
                            && (cType != Types.BINARY) &&
                            (cType != Types.BLOB)) {
                                Object co = rs.getObject(x + 1);
                                if (co != null)
                                    mol.setProperty(columnName, co.toString());
                        }
                    }
                }
                            
                rs.close();
                stmt.close();
                
                return mol;
            } catch (MolFormatException e) {
                e.printStackTrace();
                throw new MDReaderException(e.getMessage());
            }
    	} catch (SQLException e) {
            e.printStackTrace();
            throw new MDReaderException(e.getMessage());
        }
    }

    public void close() throws MDReaderException {
        try {
            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                stmt.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
            throw new MDReaderException(e.getMessage());
        }
        
    }
}
