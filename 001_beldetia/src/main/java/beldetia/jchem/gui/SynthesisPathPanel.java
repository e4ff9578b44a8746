/*
 * Shows the chain of reactions that led to one compound, one reaction per row in a scrolling
 * MViewPane. setSynthesis must be called before displayStructure, which resets the grouping lists
 * and calls getReactions on the requested id. getReactions looks up the reaction producing that
 * compound in the synthesis tree table and recurses into each reactant. Only then does it append
 * the rebuilt reaction and its label, so precursor steps come before the steps that use them.
 * displayStructure flattens the groups in creation order and fills the view, or shows a text label
 * when the compound has no producing reaction.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.SynthesisHandler;
import beldetia.marvin.beans.MViewPane;
import beldetia.reaction.ReactionUtil;
import beldetia.reaction.Synthesizer;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.ConnectionHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * GUI panel class designed to display the reaction path of one product in the
 * result of the Synthesizer tool.
 */
public class SynthesisPathPanel extends JPanel {

	/**
	 * Pairs a reaction molecule with the label shown beside it in one row.
	 */
	private class Reaction {
		public Molecule mol = null;
		public String label = null;

		Reaction(Molecule mol, String label) {
			this.mol = mol;
			this.label = label;
		}
	}

	private ConnectionHandler conh;
	private Connection con;

	private JPanel pathPanel = null;

	private String synthesisName = null;
	private String treeTableName = null;

	private SynthesisHandler synthesisHandler = null;

	private Synthesizer synthesizer = null;

	private JScrollPane scrollPane = null;

	public SynthesisPathPanel(ConnectionHandler conh) throws SQLException {
		super();

		this.conh = conh;
		con = conh.getConnection();

		synthesisHandler = new SynthesisHandler(conh);

		try {
			init();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setSynthesis(String synthesisName, Synthesizer synthesizer)
			throws Exception {
		this.synthesisName = synthesisName;
		treeTableName = SynthesisHandler.getTreeTableName(synthesisName);
		this.synthesizer = synthesizer;
	}

	/**
	 * State for one displayStructure call: reactions holds groups of Reaction rows, list is the
	 * group being appended to, and processedProducts holds ids already expanded.
	 */
	private ArrayList list = null;
	private ArrayList reactions = null;
	private ArrayList processedProducts = null;

	private void getReactions(int id, boolean newList) throws Exception {
		// Ids already expanded are skipped, so a compound reached from several branches adds its
		// reactions once.
		if (processedProducts.contains(new Integer(id)))
			return;
		Statement stmt = con.createStatement();
		String sql = "SELECT reaction_id";
		sql += " FROM " + treeTableName + " WHERE "
				+ "compound_id = "
				+ id + " AND component_type='P'";

		ResultSet rs = stmt.executeQuery(sql);
		// No row means the compound is not a product in the tree, so nothing is added and the id
		// is not recorded.
		if (!rs.next()) {
			rs.close();
			stmt.close();
			return;
		}

		if (newList) {
			list = new ArrayList();
			reactions.add(list);
		}

		// Only the first producing reaction is used; the same Statement serves the component query
		// after this ResultSet is closed.
		int rID = rs.getInt(1);
		rs.close();

		sql = "SELECT compound_id, generic_reaction_id, component_type,component_index";
		sql += " FROM " + treeTableName + " WHERE "
				+ "reaction_id = "
				+ rID;
		rs = stmt.executeQuery(sql);
		// Components go into slot component_index - 1, so indices are 1-based and must lie between
		// 1 and 10.
		Molecule[] reactants = new Molecule[10];
		Molecule[] products = new Molecule[10];
		int reactantIDs[] = new int[10];
		int productIDs[] = new int[10];
		String genRID = null;
		boolean firstRecursion = true;
		while (rs.next()) {
			int compound_id = rs.getInt(1);
			genRID = rs.getString(2);
			String type = rs.getString(3);
			int compIdx = rs.getInt(4);
			Molecule structure = synthesisHandler.getStructure(compound_id,
					synthesisName, synthesizer);
			if (type.equalsIgnoreCase("R")) {
				reactants[compIdx - 1] = structure;
				reactantIDs[compIdx - 1] = compound_id;
				// The first reactant keeps adding to the current group, and each later reactant
				// opens a new group if the current one has rows; since list is a field, rows
				// appended after that recursion go into the newest group.
				boolean newL = false;
				if (!firstRecursion && list.size() > 0)
					newL = true;
				firstRecursion = false;
				getReactions(compound_id, newL);
			} else {
				products[compIdx - 1] = structure;
				productIDs[compIdx - 1] = compound_id;
			}
		}

		// build the RxnMolecule
		if (genRID != null) {
			// genRID stays null when the reaction has no component rows; otherwise the agents are
			// copied from the generic reaction.
			RxnMolecule genericReaction = synthesizer
					.getReactionMolecule(genRID);

			int agentCount = genericReaction.getAgentCount();
			Molecule[] agents = new Molecule[agentCount];
			for (int x = 0; x < agentCount; x++)
				agents[x] = genericReaction.getAgent(x);

			RxnMolecule reaction = ReactionUtil.createReactionMolecule(
					reactants, products, agents);

			// Lists reactant, then product ids, up to the first slot left at 0; e.g. generic id R1
			// with reactants 12 and 7 and product 30 gives "R1 :           12 + 7   >>   30".
			String label = genRID + " :           ";
			for (int x = 0; x < reactantIDs.length; x++) {
				if (reactantIDs[x] == 0)
					break;
				if (x > 0)
					label += " + ";
				label += reactantIDs[x];
			}
			label += "   >>   ";
			for (int x = 0; x < productIDs.length; x++) {
				if (productIDs[x] == 0)
					break;
				if (x > 0)
					label += " + ";
				label += productIDs[x];
			}

			list.add(new Reaction(reaction, label));
		}
		rs.close();
		stmt.close();

		// The id is recorded only after its whole sub-path has been built.
		processedProducts.add(new Integer(id));
	}

	public void displayStructure(int id) throws Exception {
		reactions = new ArrayList();
		list = new ArrayList();
		reactions.add(list);
		processedProducts = new ArrayList();

		getReactions(id, false);

		pathPanel.removeAll();

		GridBagConstraints gc = new GridBagConstraints();
		gc.fill = GridBagConstraints.BOTH;
		gc.weightx = 1;
		gc.weighty = 1;
		gc.gridx = 0;
		gc.gridy = 0;

		// Groups are flattened in creation order; the requested id's reaction is appended last to
		// the newest group, so it becomes the last row.
		ArrayList allReactions = new ArrayList();
		for (int x = 0; x < reactions.size(); x++)
			allReactions.addAll((ArrayList) reactions.get(x));

		if (allReactions.size() > 0) {
			// One row per reaction in a single column; MViewPane parses these layout and parameter
			// strings.
			String marvinLayout = "rows=" + allReactions.size() + "\n"
					+ "cols=1\n" + "border=1\n" + "layout0=:2:1:"
					+ "M:1:0:1:1:c:b:1:1:" + "L:0:0:1:1:c:n:0:1\n"
					+ "param0=:M:100:100:L:12b\n";
			MViewPane mpan = new MViewPane();
			mpan.setParams(marvinLayout);
			pathPanel.add(mpan, gc);

			// set the colors...
			Color[] setColors = synthesizer.getAtomSetColors();
			// Atom set colors from the synthesizer are applied by index before any molecule is
			// set.
			for (int y = 0; y < setColors.length; y++)
				mpan.setAtomSetColor(y, setColors[y]);

			Reaction reaction;
			for (int y = 0; y < allReactions.size(); y++) {
				reaction = (Reaction) allReactions.get(y);
				reaction.mol.aromatize(false);

				mpan.setM(y, reaction.mol);
				mpan.setL(y, reaction.label);
			}
		} else {
			gc.fill = GridBagConstraints.NONE;
			pathPanel.add(new JLabel("Structure " + id + " is not a reaction product (input structure)"), gc);
		}

		// Requests the largest y position so the view opens at the end of the path, where the last
		// row is.
		scrollPane.getViewport().setViewPosition(
				new Point(0, Integer.MAX_VALUE));
	}

	private JPanel getPathPanel() {
		if (pathPanel == null) {
			pathPanel = new JPanel();
			pathPanel.setLayout(new GridBagLayout());
		}
		return pathPanel;
	}

	private void init() {
		setLayout(new BorderLayout());
		add(scrollPane = new JScrollPane(getPathPanel()));
	}
}
