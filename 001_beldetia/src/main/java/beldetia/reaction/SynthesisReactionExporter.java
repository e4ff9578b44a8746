package beldetia.reaction;

import beldetia.formats.MolExporter;
import beldetia.jchem.db.SynthesisHandler;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.ConnectionHandler;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * Writes the reactions of a stored synthesis to a file: one reaction per record of the synthesis
 * tree, built from the stored reactants and products and the agents of the generic reaction.
 */
public class SynthesisReactionExporter {

    private final ConnectionHandler conh;
    private final String synthesisName;
    private final String fileName;
    private final String format;

    /**
     * @param conh connection to the database holding the synthesis
     * @param synthesisName name of the synthesis
     * @param fileName output file
     * @param format output format (e.g. "smiles")
     */
    public SynthesisReactionExporter(ConnectionHandler conh, String synthesisName, String fileName, String format) {
        this.conh = conh;
        this.synthesisName = synthesisName;
        this.fileName = fileName;
        this.format = format;
    }

    /**
     * @return the number of reactions written
     */
    public int export() throws SQLException, ReactionException, IOException {
        Synthesizer synthesizer = new Synthesizer(conh, synthesisName, false);
        SynthesisHandler handler = new SynthesisHandler(conh);
        // reaction rows in order; the components of a reaction are read before it is written
        ArrayList<Object[]> rows = new ArrayList<Object[]>();
        Statement st = conh.getConnection().createStatement();
        try {
            ResultSet rs = st.executeQuery("SELECT reaction_id, compound_id, generic_reaction_id, component_type,"
                    + " component_index FROM " + SynthesisHandler.getTreeTableName(synthesisName)
                    + " ORDER BY reaction_id, component_type DESC, component_index");
            while (rs.next()) {
                rows.add(new Object[] {Integer.valueOf(rs.getInt(1)), Integer.valueOf(rs.getInt(2)), rs.getString(3),
                        rs.getString(4), Integer.valueOf(rs.getInt(5))});
            }
        } finally {
            st.close();
        }
        OutputStream os = new BufferedOutputStream(new FileOutputStream(fileName));
        MolExporter exporter = new MolExporter(os, format);
        int count = 0;
        try {
            for (int i = 0; i < rows.size();) {
                int rid = ((Integer) rows.get(i)[0]).intValue();
                String genRID = (String) rows.get(i)[2];
                ArrayList<Molecule> reactants = new ArrayList<Molecule>();
                ArrayList<Molecule> products = new ArrayList<Molecule>();
                for (; i < rows.size() && ((Integer) rows.get(i)[0]).intValue() == rid; i++) {
                    Object[] row = rows.get(i);
                    Molecule mol = handler.getStructure(((Integer) row[1]).intValue(), synthesisName, synthesizer);
                    if (mol == null) {
                        throw new ReactionException("No structure with compound ID " + row[1]);
                    }
                    ("R".equalsIgnoreCase((String) row[3]) ? reactants : products).add(mol);
                }
                RxnMolecule generic = synthesizer.getReactionMolecule(genRID);
                Molecule[] agents = new Molecule[generic.getAgentCount()];
                for (int k = 0; k < agents.length; k++) {
                    agents[k] = generic.getAgent(k);
                }
                RxnMolecule rxn = ReactionUtil.createReactionMolecule(reactants.toArray(new Molecule[0]),
                        products.toArray(new Molecule[0]), agents);
                rxn.setName(genRID + ":" + rid);
                exporter.write(rxn);
                count++;
            }
        } finally {
            exporter.close();
            os.close();
        }
        return count;
    }
}
