package beldetia.jchem.db;

import beldetia.formats.MdlCompressor;
import beldetia.formats.MolInputStream;
import beldetia.util.DatabaseTools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class TableReader {
	
	/**
	 * Returns the structure of the molecule identified by <code>cd_id</code>
	 *
	 * @param con connection to the database
	 * @param tableName name of the structure table
	 * @param cd_id cd_id of the molecule
	 * @return The molecule\'s structure, or null if cd_id is not in the table
	 *
	 * @throws SQLException if an error occurs during the operation.
	 */
	public static String getStructureSource(Connection con, String tableName, int cd_id) 
		throws SQLException {
		String source = null;
		String sql = "SELECT cd_structure FROM "+tableName+
			" WHERE cd_id = "+cd_id;
		Statement stmt = con.createStatement();
		ResultSet rs = stmt.executeQuery(sql);
		if(rs.next()){
			byte[] bytes = DatabaseTools.readBytes(rs,1);
			try{
				bytes = decompressIfNeeded(bytes);
			}catch(IOException e){
				e.printStackTrace();
			}
			source = new String(bytes);
		}
		rs.close();
		stmt.close();
		return source;
	}

	private static byte[] decompressIfNeeded(byte[] bytes) throws IOException{
		String formatString = new MolInputStream(new ByteArrayInputStream(bytes)).getFormat();
		if(formatString.startsWith("csmol") || formatString.startsWith("cssdf") 
			|| formatString.startsWith("csrdf") || formatString.startsWith("csrxn")
		){
			bytes = MdlCompressor.convert(bytes, MdlCompressor.DECOMPRESS);
		}
		return bytes;
	}
}
