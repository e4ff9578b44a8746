/*
 * Writes each reaction product as one structure row through an UpdateHandler bound to a connection
 * opened for the jcpTableName table. The constructor stores that name and then calls turnOn, which
 * opens the connection and builds the handler. insertProduct fills the structure and, when a
 * product ID column is set, additional column 1, then executes one insert. cleanup closes the
 * handler, then commits and closes the connection, in that order.
 */
package beldetia.jchem.cartridge.servlets.react.prod_consumer;

import beldetia.jchem.cartridge.servlets.JcUtil;
import beldetia.jchem.cartridge.servlets.react.SynthCodeInfo;
import beldetia.jchem.db.UpdateHandler;
import beldetia.struc.Molecule;

public class JChemTableProductInserter extends DbInsertConsumer {
    private String jcpTableName;
    private UpdateHandler uh;

    public JChemTableProductInserter(String userId, String tableName, String outFormat,
                                     String jcpTableName, String productIdColName,
                                     SynthCodeInfo synthCodeInfo) throws Exception {
        super(userId, tableName, outFormat, productIdColName, synthCodeInfo);

        // Must be assigned before turnOn runs, because turnOn reads it to open the connection.
        this.jcpTableName = jcpTableName;

        turnOn();
    }

    public void cleanup() throws Exception {
        // Holds the last failure seen while closing, so every close step still runs and the
        // failure is rethrown wrapped at the end.
        Throwable error = null;
        try {
            try {
                if (uh != null) {
                    uh.close();
                }
            } catch (Throwable tbl) {
                error = tbl;
                tbl.printStackTrace();
            }

            try {
                if (ch != null) {
                    ch.getConnection().commit();
                }
            } catch (Throwable tbl) {
                error = tbl;
                tbl.printStackTrace();
            }

            if (ch != null) {
                ch.close();
            }
        } finally {
            if (error != null) {
                throw new RuntimeException(error);
            }
        }
    }

    protected void turnOn() throws Exception {
        ch = JcUtil.createConnectionHandler(userId, jcpTableName);
        createUpdateHandler();
    }

    private void createUpdateHandler() throws Exception {
        // A null column name becomes empty, which insertProduct treats as having no ID column.
        if (productIdColName == null) {
            productIdColName = "";
        }
        uh = new UpdateHandler(ch, 1, tableName, productIdColName);
    }

    public void insertProduct(Molecule product, String productId) throws Exception {
        uh.setStructure(product.toFormat(outFormat));
       
        if (productIdColName != null && productIdColName.length()>0) {
            uh.setValueForAdditionalColumn(1, productId);
        }
        
        uh.execute();
    }

}
