/*
 * Stores a molecule for a clustering node as a SMILES string plus a separate property container,
 * and rebuilds a Molecule by parsing that string on demand. The string and the properties are kept
 * apart: the constructors take the properties from a clone of the source molecule's container, and
 * getMoleculeWithProperty joins them again onto each parsed molecule. The property accessors need
 * propertyContainer to be non-null, and the no-argument constructor leaves it unset until
 * loadNodeData or copy fills it. Saving writes the base data, then the string, then the container,
 * and loading reads them back in that order.
 */
package beldetia.clustering;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**
 * Implementation of MNode representing the molecular structures in form of 
 * smiles strings.
 *
 * @see MNode
 * @see MTreeNode
 * @see SimpleMoleculeNode
 */
public class SmilesNode extends MBaseNode {


	///////////////////////////////////////////////////////////////////////
	/////   members   /////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////

	protected String smilesRepresent = null;
	protected MPropertyContainer propertyContainer;


	///////////////////////////////////////////////////////////////////////
	/////   constructors   ////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////

	public SmilesNode() {
	}


	public SmilesNode (Molecule m) {
		createRepresentation (m);
	}


	public SmilesNode (Molecule m, MGraph g) {
		super (g);
		createRepresentation (m);
	}


	///////////////////////////////////////////////////////////////////////
	/////   private methods   /////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////

	private void createRepresentation (Molecule m) {
		smilesRepresent = m.toFormat ("smiles");
		// Cloning keeps the node's property container apart from m's, so setProperty on the node
		// does not write into m's container.
		propertyContainer = (MPropertyContainer)m.properties().clone();
	}


	///////////////////////////////////////////////////////////////////////
	/////   public methods for defining object structure   ////////////////
	///////////////////////////////////////////////////////////////////////

	public Object getContent() {
		return smilesRepresent;
	}


	public Molecule getMolecule() {
		try {
			// Each call parses the string anew; when the importer throws MolFormatException, the
			// method returns null instead of passing the exception on.
			return MolImporter.importMol (smilesRepresent);
		}
		catch (MolFormatException e) {
			return null;
		}
	}


	public Molecule getMoleculeWithProperty() {
		Molecule tmpmol=getMolecule();
		// Every stored property is set, as its object value, on the newly parsed molecule.
		for( int i=0 ; i<getPropertyCount() ; i++ ) {
			tmpmol.setPropertyObject(getPropertyKey(i), getPropertyObject(getPropertyKey(i)));
		}
		return tmpmol;
	}


	public int getPropertyCount() {
		return propertyContainer.size();
	}


	public String getPropertyKey(int i) {
		return propertyContainer.getKey(i);
	}


	public String getProperty(String key) {
		return propertyContainer.getString(key);
	}


	public Object getPropertyObject(String key) {
		return propertyContainer.getObject(key);
	}


	public void setProperty(String key, String value) {
		propertyContainer.setString(key, value);
	}


	public void setPropertyObject(String key, Object value) {
		propertyContainer.setObject(key, value);
	}


	/**
	 * Forces this node to store the molecular properties as String data; i.e.
	 * invokes <code>toString()</code> method on all Objects M has to store.
	 */
	public void convertPropertiesToStringProperties() {
		for (int j = 0; j < propertyContainer.size(); j++) {
			String propKey = propertyContainer.getKey(j);
			// Values that are already Strings are skipped; any other value is replaced under the
			// same key by its toString() text.
			if (!(propertyContainer.getObject(propKey) instanceof String)) {
				propertyContainer.setString(propKey, propertyContainer.getObject(propKey).toString());
			}
		}
	}


	///////////////////////////////////////////////////////////////////////
	/////   serialization   ///////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////

	protected void loadNodeData (ObjectInputStream in, Vector multiNodes) throws IOException, ClassNotFoundException {
		super.loadNodeData (in, multiNodes);
		smilesRepresent = (String)in.readObject();
		propertyContainer = (MPropertyContainer)in.readObject();
	}


	public void saveNodeData (ObjectOutputStream out, Vector multiNodes, Integer actualSerialForMultiNodes) throws IOException {
		super.saveNodeData (out, multiNodes, actualSerialForMultiNodes);
		// Null fields are written as an empty String and an empty container, so the two readObject
		// calls in loadNodeData always find matching objects.
		out.writeObject (smilesRepresent == null ? new String() : smilesRepresent);
		out.writeObject (propertyContainer == null ? new MPropertyContainer() : propertyContainer);
	}
	
	
	
	public MBaseNode copy() {
		SmilesNode copy = new SmilesNode();
		// The copy gets its own clone of the container but shares the SMILES string, which is
		// immutable.
		copy.propertyContainer = (MPropertyContainer)propertyContainer.clone();
		copy.smilesRepresent = smilesRepresent;
		return copy;
    }
}
