/*
 * Holds one molecule for a clustering node as a StaticMolecule, either built from a Molecule or
 * kept as given, and hands it back as a cleaned Molecule. Every property accessor reads or writes
 * the properties of that one StaticMolecule, so sm must be non-null. The no-argument constructor
 * leaves it null until loadNodeData or copy sets it. Serialization writes the base node data first
 * and then the molecule, and loading reads them back in that same order.
 */
package beldetia.clustering;

import beldetia.struc.Molecule;
import beldetia.struc.StaticMolecule;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**
 * Implementation of MNode representing the molecular structures in form of 
 * <code>StaticMolecule</code> objects.
 *
 * @see MNode
 * @see MTreeNode
 * @see SmilesNode
 */
public class SimpleMoleculeNode extends MBaseNode {


	///////////////////////////////////////////////////////////////////////
	/////   members   /////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////

	protected StaticMolecule sm = null;


	///////////////////////////////////////////////////////////////////////
	/////   constructors   ////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////

	public SimpleMoleculeNode() {
	}


	public SimpleMoleculeNode (Molecule m) {
		createRepresentation (m);
	}


	/**
	 * Keeps the given object itself rather than building a new one, so property changes made later
	 * through m also show in this node.
	 */
	public SimpleMoleculeNode (StaticMolecule m) {
		sm = m;
	}

	
	public SimpleMoleculeNode (Molecule m, MGraph g) {
		super (g);
		createRepresentation (m);
	}


	protected void finalize() throws Throwable {
		super.finalize();
		sm = null;
	}


	///////////////////////////////////////////////////////////////////////
	/////   private methods   /////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////

	private void createRepresentation(Molecule m) {
		sm = new StaticMolecule(m);
	}


	///////////////////////////////////////////////////////////////////////
	/////   public methods for defining object structure   ////////////////
	///////////////////////////////////////////////////////////////////////

	public Object getContent() {
		return sm;
	}


	public Molecule getMolecule() {
		// Builds a new Molecule from the stored structure on every call and cleans it before
		// returning it.
		Molecule m = sm.toMolecule();
		m.clean(2, null);
		return m;
	}


	public Molecule getMoleculeWithProperty() {
		Molecule tmpmol=getMolecule();
		// Sets each key's object value from sm onto the newly built molecule; with no properties,
		// the molecule comes back exactly as getMolecule made it.
		for( int i=0 ; i<getPropertyCount() ; i++ ) {
			tmpmol.setPropertyObject(getPropertyKey(i), getPropertyObject(getPropertyKey(i)));
		}
		return tmpmol;
	}


	public int getPropertyCount() {
		return sm.properties().size();
	}


	public String getPropertyKey(int i) {
		return sm.properties().getKey(i);
	}


	public String getProperty(String key) {
		return sm.properties().getString(key);
	}


	public Object getPropertyObject(String key) {
		return sm.properties().getObject(key);
	}


	public void setProperty(String key, String value) {
		sm.properties().setString(key, value);
	}


	public void setPropertyObject(String key, Object value) {
		sm.properties().setObject(key, value);
	}


	/**
	 * Forces this node to store the molecular properties as String data; i.e.
	 * invokes <code>toString()</code> method on all Objects M has to store.
	 */
	public void convertPropertiesToStringProperties() {
		for (int j = 0; j < sm.properties().size(); j++) {
			String propKey = sm.properties().getKey(j);
			// Only non-String values are replaced, each by its toString() text under the same key,
			// so values that are already Strings stay as they are.
			if (!(sm.properties().getObject(propKey) instanceof String)) {
				sm.properties().setString(propKey, sm.properties().getObject(propKey).toString());
			}
		}
	}


	///////////////////////////////////////////////////////////////////////
	/////   serialization   ///////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////

	protected void loadNodeData (ObjectInputStream in, Vector multiNodes) throws IOException, ClassNotFoundException {
		super.loadNodeData (in, multiNodes);
		sm = (StaticMolecule)in.readObject();
	}


	public void saveNodeData(ObjectOutputStream out, Vector multiNodes, Integer actualSerialForMultiNodes) throws IOException {
		super.saveNodeData(out, multiNodes, actualSerialForMultiNodes);
		// A null molecule is written as an empty StaticMolecule, so loadNodeData always finds an
		// object to read and a reloaded node has a non-null sm.
		out.writeObject(sm == null ? new StaticMolecule() : sm);
	}


	public MBaseNode copy() {
		SimpleMoleculeNode copy = new SimpleMoleculeNode();
		// The copy shares this node's StaticMolecule reference, so property changes made through
		// either node show in both.
		copy.sm = sm;
		return copy;
    }

}
