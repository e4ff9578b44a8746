package beldetia.clustering;

import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.util.ConnectionHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A class for building the ChemicalSpace class using a ResultSet object.
 *
 */
final class SpaceDBLoader implements SpaceLoader {

	private PreparedStatement pstmt = null;
	private float[] weights = null;
	private boolean isDemoMode = true;
	private boolean readid = true;
	private int actid = 0;

	/**
	 * Constructor taking a database connection, and the sql string.
	 *
	 * @param conh database connection handler
	 * @param sql sql string
	 *
	 * @exception SQLException
	 */
	public SpaceDBLoader(ConnectionHandler conh, String sql) throws SQLException{
		pstmt=conh.getConnection().prepareStatement(sql);

		try {
			DatabaseProperties prop = new DatabaseProperties(conh);
			long code = DatabaseOptions.getClusterRegistrationCode(prop);
			if ((code != 0) && DatabaseOptions.isValidClusterRegistrationCode(code)) {
				isDemoMode = false;
			}
		} catch(Throwable t) {}
	}


	/**
	 *Builds a <code>ChemicalSpace</code> by retrieving the data from the ResultSet.
	 *
	 *@param fpsize length of the fingerprint
	 *@param dimensions number of dimensions
	 *@param weights weights for coordinates
	 *@param readid read identifier from ResultSet?
	 *
	 *@return the ChemicalSpace object
	 *@exception SQLException if there was an error during loading, an exception will be thrown
	 */
	public ChemicalSpace loadSpace(int fpsize, int dimensions, float[] weights, boolean readid) throws SQLException, InvalidLicenseKeyException {
		ResultSet rs = null;

		this.readid = readid;
		ChemicalSpace space = new ChemicalSpace(weights, fpsize, dimensions);
		this.weights = weights;

		try {
			rs=pstmt.executeQuery();
			int i = 0;
			int max = 1000;
			while (rs.next()) {
				space.add(loadOne(i, rs, fpsize, dimensions));
				if (isDemoMode && i == max) {
					throw new InvalidLicenseKeyException("Error! Clustering is limited to " + max + " structures in demo mode." + 
						"\nPlease contact sales@vendor.example for a license key.");
				}
				i++;
			}
		}catch(SQLException sqle) {
			space.clear();
			space = null;
			throw sqle;
		}catch(InvalidLicenseKeyException ile) {
			space.clear();
			space = null;
			throw ile;
		}finally {
			if (rs != null) {
				rs.close();
			}
			if (pstmt != null) {
				pstmt.close();
			}
		}
		space.prepareInvertedFile();
		return space;
	}

	private ACompoundInTheSpace loadOne(int index, ResultSet rs, int fpsize, int dimensions) throws SQLException{
		int i = 0;
		int[] fp = new int[fpsize/32];
		float[] coordinates = (dimensions == 0) ? null : new float[dimensions];

		int id;
		if (readid) {
			id = rs.getInt(1);
			i = 2;
		} else {
			id = ++actid;
			i = 1;
		}

		for (int j = 0;j<fp.length;j++) {
			fp[j] = rs.getInt(i);
			i++;
		}
		for (int j = 0;j<dimensions;j++) {
			coordinates[j] = (float)(rs.getFloat(i) * Math.sqrt(weights[j+1]));
			i++;
		}
		return new ACompoundInTheSpace(index, id, fp, fpsize, coordinates);
	}

	/**
	 * This method closes the prepared statement (the database connection does not need to be closed).
	 */
	protected void finalize(){
		try{
			pstmt.close();
		}catch(SQLException exc){
			exc.printStackTrace();
		}
	}
}
