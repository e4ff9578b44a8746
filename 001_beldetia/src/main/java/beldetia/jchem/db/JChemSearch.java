package beldetia.jchem.db;

import beldetia.formats.MdlCompressor;
import beldetia.reaction.Standardizer;
import beldetia.sss.search.MolSearch;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;
import beldetia.util.MolHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Searches a structure table for a query structure.
 * <p>
 * The search made here is the duplicate search (type 5) that the table updates run before
 * storing a structure: the rows whose hash code equals the query's are candidates, a candidate
 * whose stored SMILES equals the query's is a hit at once, and the others are compared atom by
 * atom with a perfect search after the table's standardization. The query is expected in the
 * standardized form in which the table stores its structures, with its hash code (and SMILES,
 * if it has one) calculated by the caller.
 */
public class JChemSearch {

    /** The duplicate search type. */
    private static final int DUPLICATE = 5;

    private ConnectionHandler conh;
    private String tableName;
    private int searchType = DUPLICATE;
    private int maxResultCount = 0;
    private boolean standardizationDisabled = false;
    private boolean usePreparedStatements = false;

    private Molecule query;
    private Integer hashCode;
    private String smiles;

    private PreparedStatement candidateStatement;
    private Standardizer standardizer;
    private boolean standardizerRead = false;
    private final List results = new ArrayList();

    /** Creates a search. */
    public JChemSearch() {
    }

    /** Sets the database connection. */
    public void setConnectionHandler(ConnectionHandler conh) {
        this.conh = conh;
        closeStatement();
    }

    /** Sets the structure table to search. */
    public void setStructureTable(String tableName) {
        this.tableName = tableName;
        standardizerRead = false;
        closeStatement();
    }

    /**
     * Sets the search type. Only the duplicate search (5) is made by this class.
     */
    public void setSearchType(int type) {
        this.searchType = type;
    }

    /**
     * Asks {@link #run()} to return only when the search is over. This search always runs in
     * the calling thread, so it always does.
     */
    public void setWaitingForResult(boolean waiting) {
    }

    /** Sets the largest number of hits collected; 0 or less means no limit. */
    public void setMaxResultCount(int count) {
        this.maxResultCount = count;
    }

    /**
     * If true, the stored structures are compared as they are read, without the table's
     * standardization (the query is never standardized here).
     */
    public void setStandardizationDisabled(boolean disabled) {
        this.standardizationDisabled = disabled;
    }

    /** If true, the candidate query is prepared once and reused for later runs. */
    public void setUsePreparedStatements(boolean use) {
        this.usePreparedStatements = use;
        if (!use) {
            closeStatement();
        }
    }

    /** Sets the query structure. */
    public void setQueryStructure(Molecule mol) {
        this.query = mol;
    }

    /** Sets the hash code of the query, as the table stores it in <code>cd_hash</code>. */
    public void setPreCalculatedHashCode(int hash) {
        this.hashCode = Integer.valueOf(hash);
    }

    /**
     * Sets the SMILES of the query, as the table stores it in <code>cd_smiles</code>; null if
     * the query has none.
     */
    public void setPreCalculatedSmiles(String smiles) {
        this.smiles = smiles;
    }

    /**
     * Runs the search; the hits are then read with {@link #getResultCount()} and
     * {@link #getResult(int)}, in increasing <code>cd_id</code> order.
     */
    public void run() throws Exception {
        results.clear();
        if (searchType != DUPLICATE) {
            throw new DatabaseSearchException("Search type " + searchType
                    + " is not made by this search");
        }
        if (conh == null || tableName == null || query == null) {
            throw new DatabaseSearchException("Connection, table and query must be set");
        }
        if (hashCode == null) {
            throw new DatabaseSearchException("The hash code of the query is not set");
        }
        Connection con = conh.getConnection();
        String sql = "SELECT cd_id, cd_smiles, cd_structure FROM " + tableName
                + " WHERE cd_hash = ? ORDER BY cd_id";
        PreparedStatement ps = candidateStatement;
        if (ps == null) {
            ps = con.prepareStatement(sql);
        }
        try {
            ps.setInt(1, hashCode.intValue());
            ResultSet rs = ps.executeQuery();
            try {
                MolSearch ms = null;
                while (rs.next()
                        && (maxResultCount <= 0 || results.size() < maxResultCount)) {
                    int id = rs.getInt(1);
                    String storedSmiles = rs.getString(2);
                    if (smiles != null && storedSmiles != null && smiles.equals(storedSmiles)) {
                        results.add(Integer.valueOf(id));
                        continue;
                    }
                    byte[] bytes = DatabaseTools.readBytes(rs, 3);
                    if (bytes == null || bytes.length == 0) {
                        continue;
                    }
                    Molecule target =
                            new MolHandler(MdlCompressor.convert(bytes, MdlCompressor.DECOMPRESS))
                                    .getMolecule();
                    if (!standardizationDisabled) {
                        TableInfo.standardize(target, getStandardizer(), true);
                    }
                    if (ms == null) {
                        ms = new MolSearch();
                        ms.setSearchType(DUPLICATE);
                        ms.setQuery(query);
                    }
                    ms.setTarget(target);
                    if (ms.isMatching()) {
                        results.add(Integer.valueOf(id));
                    }
                }
            } finally {
                rs.close();
            }
        } finally {
            if (usePreparedStatements) {
                candidateStatement = ps;
            } else {
                ps.close();
            }
        }
    }

    /** Gives the number of hits of the last run. */
    public int getResultCount() {
        return results.size();
    }

    /** Gives the <code>cd_id</code> of a hit of the last run. */
    public int getResult(int index) {
        return ((Integer)results.get(index)).intValue();
    }

    /** Releases the statement kept for later runs. */
    public void close() {
        closeStatement();
    }

    private Standardizer getStandardizer() throws Exception {
        if (!standardizerRead) {
            standardizer = TableInfo.getStandardizer(conh, tableName);
            standardizerRead = true;
        }
        return standardizer;
    }

    private void closeStatement() {
        if (candidateStatement != null) {
            try {
                candidateStatement.close();
            } catch (SQLException e) {
                // the statement is dropped either way
            }
            candidateStatement = null;
        }
    }
}
