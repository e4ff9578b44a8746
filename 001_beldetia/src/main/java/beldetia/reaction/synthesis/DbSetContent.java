package beldetia.reaction.synthesis;

import beldetia.jchem.db.PropertyNotSetException;
import beldetia.jchem.db.SynthesisHandler;
import beldetia.jchem.db.UpdateHandler;
import beldetia.reaction.OriginCodeHandler;
import beldetia.reaction.ReactionException;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.DatabaseTools;
import beldetia.util.MolHandler;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Random;

/**
 * This class is an implementation of the SetHandler interface, storing molecules in the tables of
 * a synthesis (see <CODE>SynthesisHandler.createSynthesis</CODE>): each distinct structure once in
 * the structure table, and one row per set member in the data table with the set ID and the
 * origin codes.
 *
 * @see SetHandler
 */
public class DbSetContent implements SetHandler {

    /**
     * Most draws <CODE>getRandom</CODE> makes before it gives up finding a molecule that
     * contains the screening structure.
     */
    private static final int MAX_RANDOM_TRY = 100;

    private ConnectionHandler conh = null;
    private String strucTable = null;
    private String dataTable = null;
    private String setId = null;

    /**
     * Reads the molecules of the set stored when it was created, in the order of storage.
     */
    public class DbMolIterator implements MolIterator {
        private final int[] compoundIds;
        private final int[] cdIds;
        private final String[] codes;
        private final Molecule[] screenMols;
        private final Random random = new Random();
        private int index = -1;
        private int lastIndex = -1;

        DbMolIterator(Molecule[] screenMols) throws ReactionException {
            this.screenMols = screenMols;
            String sql = "SELECT compound_id, cd_id, origin_code FROM " + dataTable
                    + (setId == null ? "" : " WHERE set_id = ?") + " ORDER BY compound_id";
            ArrayList<Object[]> rows = new ArrayList<Object[]>();
            try {
                PreparedStatement ps = getConnection().prepareStatement(sql);
                try {
                    if (setId != null) {
                        ps.setString(1, setId);
                    }
                    ResultSet rs = ps.executeQuery();
                    while (rs.next()) {
                        rows.add(new Object[] {Integer.valueOf(rs.getInt(1)), Integer.valueOf(rs.getInt(2)),
                                new String(DatabaseTools.readBytes(rs, 3), "ASCII")});
                    }
                } finally {
                    ps.close();
                }
            } catch (SQLException e) {
                throw new ReactionException(e);
            } catch (UnsupportedEncodingException e) {
                throw new ReactionException(e);
            }
            compoundIds = new int[rows.size()];
            cdIds = new int[rows.size()];
            codes = new String[rows.size()];
            for (int i = 0; i < compoundIds.length; i++) {
                Object[] row = rows.get(i);
                compoundIds[i] = ((Integer) row[0]).intValue();
                cdIds[i] = ((Integer) row[1]).intValue();
                codes[i] = (String) row[2];
            }
        }

        public int size() throws ReactionException {
            return compoundIds.length;
        }

        public Molecule get(int i) throws ReactionException {
            index = i - 1;
            return next();
        }

        public Molecule next() throws ReactionException {
            if (index >= compoundIds.length - 1) {
                return null;
            }
            ++index;
            lastIndex = index;
            return readStructure(cdIds[index]);
        }

        public int getID() {
            return (lastIndex < 0) ? 0 : compoundIds[lastIndex];
        }

        public int[] getOriginCodes() {
            try {
                return OriginCodeHandler.getOriginCodes(codes[lastIndex]);
            } catch (ReactionException e) {
                throw new IllegalStateException(e.getMessage());
            }
        }

        /**
         * @return the position of the molecule last read
         */
        public int getLastIndex() {
            return lastIndex;
        }

        public void reset() throws ReactionException {
            index = -1;
        }

        public void close() throws ReactionException {
        }

        /**
         * Draws molecules at random until one contains the screening structure of the index (the
         * molecules given when the iterator was made; none given: any molecule).
         * @return the molecule, null if the set is empty or no draw matched
         */
        public Molecule getRandom(int screenMolIndex) throws ReactionException {
            if (compoundIds.length == 0) {
                return null;
            }
            Molecule screen = (screenMols != null && screenMolIndex >= 0 && screenMolIndex < screenMols.length)
                    ? screenMols[screenMolIndex] : null;
            for (int t = 0; t < MAX_RANDOM_TRY; t++) {
                int i = random.nextInt(compoundIds.length);
                Molecule mol = readStructure(cdIds[i]);
                if (screen == null || contains(mol, screen)) {
                    index = i;
                    lastIndex = i;
                    return mol;
                }
            }
            return null;
        }
    }

    /**
     * @param conh connection to the database holding the synthesis tables
     * @param synthesisName name of the synthesis
     * @param setId ID of the set; null reads the molecules of every set (and stores none)
     */
    public DbSetContent(ConnectionHandler conh, String synthesisName, String setId) {
        this.conh = conh;
        this.strucTable = SynthesisHandler.getStructureTableName(synthesisName);
        this.dataTable = SynthesisHandler.getDataTableName(synthesisName);
        this.setId = setId;
    }

    private Connection getConnection() {
        return conh.getConnection();
    }

    public MolIterator iterator() throws ReactionException {
        return new DbMolIterator(null);
    }

    public MolIterator iterator(Molecule[] screenMols) throws ReactionException {
        return new DbMolIterator(screenMols);
    }

    public int add(Molecule mol) throws ReactionException {
        return add(mol, new int[mol.getAtomCount()], 0, false);
    }

    /**
     * Stores the structure (once per distinct structure) and a data row for the set.
     *
     * @return the compound ID of the new row; -1 if a duplicate was asked to be skipped and the
     * set holds the structure already
     */
    public int add(Molecule mol, int[] originCodes, int defcode, boolean doNotStoreDuplicates)
            throws ReactionException {
        if (setId == null) {
            throw new ReactionException("No set to store the molecule in.");
        }
        if (originCodes.length != mol.getAtomCount()) {
            throw new ReactionException("Origin code length and atom size mismatch");
        }
        try {
            // the molfile keeps the atom order, so the origin codes stay in step with the atoms
            UpdateHandler uh = new UpdateHandler(conh, UpdateHandler.INSERT, strucTable, null);
            int cdId;
            try {
                uh.setDuplicateFiltering(true);
                uh.setStructure(mol.toFormat("mol"));
                cdId = uh.execute(true);
            } finally {
                uh.close();
            }
            // a negative value is the ID of the structure already stored
            if (cdId < 0) {
                cdId = -cdId;
                if (doNotStoreDuplicates && isStored(cdId)) {
                    return -1;
                }
            }
            Connection con = getConnection();
            int compoundId = 1;
            PreparedStatement ps = con.prepareStatement("SELECT MAX(compound_id) FROM " + dataTable);
            try {
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    compoundId = rs.getInt(1) + 1;
                }
            } finally {
                ps.close();
            }
            ps = con.prepareStatement("INSERT INTO " + dataTable
                    + " (compound_id, cd_id, set_id, origin_code) VALUES (?, ?, ?, ?)");
            try {
                ps.setInt(1, compoundId);
                ps.setInt(2, cdId);
                ps.setString(3, setId);
                ps.setBytes(4, OriginCodeHandler.getOriginCodes(originCodes).getBytes("ASCII"));
                ps.executeUpdate();
            } finally {
                ps.close();
            }
            return compoundId;
        } catch (SQLException e) {
            throw new ReactionException(e);
        } catch (PropertyNotSetException e) {
            throw new ReactionException(e);
        } catch (UnsupportedEncodingException e) {
            throw new ReactionException(e);
        }
    }

    private boolean isStored(int cdId) throws SQLException {
        PreparedStatement ps = getConnection().prepareStatement(
                "SELECT compound_id FROM " + dataTable + " WHERE cd_id = ? AND set_id = ?");
        try {
            ps.setInt(1, cdId);
            ps.setString(2, setId);
            return ps.executeQuery().next();
        } finally {
            ps.close();
        }
    }

    private Molecule readStructure(int cdId) throws ReactionException {
        try {
            PreparedStatement ps = getConnection().prepareStatement(
                    "SELECT cd_structure FROM " + strucTable + " WHERE cd_id = ?");
            try {
                ps.setInt(1, cdId);
                ResultSet rs = ps.executeQuery();
                if (!rs.next()) {
                    throw new ReactionException("No structure with cd_id " + cdId + " in " + strucTable);
                }
                return new MolHandler(new String(DatabaseTools.readBytes(rs, 1), "ASCII")).getMolecule();
            } finally {
                ps.close();
            }
        } catch (ReactionException e) {
            throw e;
        } catch (Exception e) {
            throw new ReactionException(e);
        }
    }

    private static boolean contains(Molecule mol, Molecule screen) throws ReactionException {
        MolSearch search = new MolSearch();
        search.setQuery(screen);
        search.setTarget(mol);
        try {
            return search.isMatching();
        } catch (SearchException e) {
            throw new ReactionException(e);
        }
    }

    /**
     * Nothing is buffered: every molecule is stored when added.
     */
    public void close() throws ReactionException {
    }
}
