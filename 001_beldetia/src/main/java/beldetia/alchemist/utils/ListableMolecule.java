package beldetia.alchemist.utils;

import beldetia.struc.Molecule;

/**
 * Helper class that wraps a Molecule and displays its name
 * when its toString method is called.
 */
public class ListableMolecule {
    /**
	 * Default serial version id.
	 */
	private static final long serialVersionUID = -941137332420023590L;

	/**
	 * The molecule that is wrapped by the class 
	 */
	private Molecule mol = null;
	
	/**
	 * Constructor for the ListableMolecule class that sets the parameter molecule.
	 * @param p the molecule to be set
	 */
	public ListableMolecule(Molecule p) {
		this.mol = p;
	}
	
	/**
	 * Getter for the molecule stored
	 * @return the molecule that is stored.
	 */
	public Molecule getMolecule() {
		return mol;
	}
	
	/**
	 * Returns the name property of the molecule, or "Unnamed" if it has none.
	 */
	public String toString() {    
        String name = mol.getProperty("NAME");
        return name != null ? name : "Unnamed";
    }
	
	/**
	 * Sets the name property of the molecule.
	 * 
	 * @param name the value to set for the name property.
	 */
	public void setName(String name) {
		mol.setProperty("NAME", name);
	}
}
