/*
 * Computes each configured descriptor for a molecule and stores its serialized bytes as one row
 * per molecule in a per-descriptor table keyed by cd_id, either inserting new rows or updating
 * existing ones. The connection handler, structure table and descriptor names must be set before
 * put is called. Descriptors are built lazily from the type and settings the table handler reports
 * for each name. Prepared statements are created on first use and reused for each descriptor
 * index, and close commits when auto-commit is off, then closes them.
 */
package beldetia.descriptors;

import beldetia.jchem.db.MDTableHandler;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class MDDBWriter extends MDWriter
{
	private String strucTableName = null;
	private Connection con = null;
	private ConnectionHandler conh = null;
	/**
	 * One cached statement per descriptor index, matching the order of mdNames; the array holds at
	 * most 20.
	 */
	private PreparedStatement[] psmt = new PreparedStatement[20];

	/**
	 * When true, put writes with UPDATE on existing rows instead of INSERT.
	 */
	private boolean updateMode = false;

	MolecularDescriptor[] descriptors = null;

	public void setConnectionHandler(ConnectionHandler ch) {
		conh = ch;
		con = conh.getConnection();
	}

	public ConnectionHandler getConnectionHandler() {
		return conh;
	}

	public void setStructureTable(String strucTableName) {
		this.strucTableName = strucTableName;
	}

	public String getStructureTable() {
		return strucTableName;
	}

	public void setMDNames(String[] mdNames) {
		this.mdNames = mdNames;
	}

	public String[] getMDNames() {
		return mdNames;
	}

	/**
	 * The id here is an index into mdNames, not a cd_id; returns null if loading the descriptor
	 * definitions fails.
	 */
	public MDParameters getMDParameters(int id) {
		if(descriptors == null) {
			try {
				initDescriptors();
			} catch (SQLException e) {
				e.printStackTrace();
				return null;
			}
		}
		return descriptors[id].getParameters();
	}

	public void setUpdateMode(boolean updateMode) {
		this.updateMode = updateMode;
	}

	private PreparedStatement createPreparedStatementForInsert(
			String tableName) throws SQLException {
		final String sql = "INSERT INTO " + tableName + " ( CD_ID, MD_DATA )" +
		" VALUES ( ?, ? )";
		return con.prepareStatement(sql);
	}

	private PreparedStatement createPreparedStatementForUpdate(
			String tableName) throws SQLException {
		final String sql = "UPDATE " + tableName + " SET MD_DATA=? WHERE CD_ID=?";
		return con.prepareStatement(sql);
	}

	public void put(Molecule mol, int id) throws MDWriterException {
		try {
			if(descriptors == null) {
				initDescriptors();
			}
			// Every descriptor is generated before anything is written, so a generation failure
			// leaves no rows for this id.
			for(int x = 0; x < descriptors.length; x++) {
				descriptors[x].generate(mol);
			}

			if(updateMode) {
				update(id);
				return;
			}

			for(int i = 0; i < descriptors.length; i++) {
				if(psmt[i] == null)
					psmt[i] = createPreparedStatementForInsert(
					MDTableHandler.getMDTableName(strucTableName, mdNames[i])
					);

				// Parameters follow the INSERT column order: cd_id first, then the serialized
				// descriptor bytes.
				psmt[i].setInt(1, id);
				final byte[] data = descriptors[i].toData();
				psmt[i].setObject(2, data);
				psmt[i].execute();
			}
		} catch (MDGeneratorException e) {
			System.err.println("Descriptor generation error at cd_id: " + id);
			e.printStackTrace();
			throw new MDWriterException(e.getMessage());
		} catch (SQLException e) {
			e.printStackTrace();
			throw new MDWriterException(e.getMessage());
		}
	}

	/**
	 * Builds descriptors in mdNames order, so index i lines up with psmt[i] and the table for
	 * mdNames[i].
	 */
	private void initDescriptors() throws SQLException {
		if(descriptors != null) {
			return;
		}
		MDTableHandler mdth = new MDTableHandler(conh, strucTableName);
		descriptors = new MolecularDescriptor[mdNames.length];
		for(int x = 0; x < descriptors.length; x++) {
			final String type = mdth.getMDType(mdNames[x]);
			final String settings = mdth.getMDSettings(mdNames[x]);
			MolecularDescriptor descriptor = MolecularDescriptor.newInstance(type);
			descriptor.setParameters(settings);
			descriptors[x] = descriptor;
		}
	}



	private void update(int id) throws MDWriterException {
		try {
			for(int i = 0; i < descriptors.length; i++) {
				if(psmt[i] == null) {
					psmt[i] = createPreparedStatementForUpdate(
							MDTableHandler.getMDTableName(strucTableName, mdNames[i]));
				}
				final byte[] data = descriptors[i].toData();
				// The UPDATE names MD_DATA before the WHERE clause, so the parameter order is the
				// reverse of the insert.
				psmt[i].setObject(1, data);
				psmt[i].setInt(2, id);
				psmt[i].execute();
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw new MDWriterException(e.getMessage());
		}
	}

	public void close() throws MDWriterException {
		try {
			// With auto-commit on, each execute has already committed, so an explicit commit is
			// needed only when it is off.
			if(!con.getAutoCommit())
				con.commit();
			
			for(int x = 0; x < psmt.length; x++) {
				if(psmt[x] != null) {
					psmt[x].close();
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw new MDWriterException(e.getMessage());
		}
	}

}
