/*
 * Checks whether a table can be queried by running a select that matches no rows; any exception,
 * including a missing table, yields false.
 */
package beldetia.jchem.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class TableNames {
/**
 * Checks whether the given table can be queried.
 */
public static boolean isTable(Connection con, String table) throws SQLException {
	boolean success = true;
	Statement stmt = con.createStatement();
	try{
		ResultSet rs = stmt.executeQuery("SELECT * FROM "+table+" WHERE 1=2");
		rs.close();
	} catch (Exception e){
		success = false;
	} finally {
		stmt.close();
	}	
	return success;
}
}
