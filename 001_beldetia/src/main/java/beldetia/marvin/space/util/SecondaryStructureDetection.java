package beldetia.marvin.space.util;

import beldetia.marvin.modules.MacroMolecule;
import beldetia.marvin.modules.MoleculeIterators;
import beldetia.marvin.modules.PDBResidues;
import beldetia.marvin.util.GeomCalc;

public class SecondaryStructureDetection {
    private static int comparedCount = 0;
	private static int mismatchCount = 0;
	MacroMolecule.Protein protein;
	
	public static final int HELIX = 2;
	public static final int SHEET  = 3;
	public static final int TURN = 1;
	public static final int NONE = 0;
	
	int compared = 0;
	int mismatch = 0;
		
	int backboneAtomTypes[];
	
    private int glycineType = PDBResidues.getResidueTypeId("GLY");
    
    /**
     * Classifies the backbone atoms of the protein into one of the 4 categories:
     * NONE, TURN, HELIX and SHEET and returns the types of the protein's CA atoms
     * @param protein the protein object whose secondary structure has to be detected
     * @return the secondary structure types of the backbone atoms
     */
	public int[] detectSecondaryStructure(MacroMolecule.Protein protein) {
        MoleculeIterators.AtomPropertyInterface props = protein.getAtomProperty();
        MacroMolecule.Protein.CAlphaAtomIterator catoms = protein.getCAlphaAtomIterator();
        int backboneAtomCount = catoms.getCaCoCount();
        backboneAtomTypes = new int[backboneAtomCount];
        int[][] backbone = new int[backboneAtomCount][3];
        
        int i = 0;
        catoms.reset();
        while (catoms.hasNext()) {
            if (catoms.getX() != Float.POSITIVE_INFINITY && catoms.getCarbonylOxygen()!=-1) { //skip CAs without coordinates or carbonyl oxygen
                int ca = catoms.current();
                int c = catoms.getCarbon();
                int n = catoms.getNitrogen();
                backbone[i][0] = GeomCalc.newVector(props.getX(ca), props.getY(ca), props.getZ(ca));
                backbone[i][1] = GeomCalc.newVector(props.getX(c), props.getY(c), props.getZ(c));
                backbone[i][2] = GeomCalc.newVector(props.getX(n), props.getY(n), props.getZ(n));
                i++;
            }
            catoms.next();
        }
        
        i = 0;
        catoms.reset();
        while (catoms.hasNext()) {
            // This must match the filter of the first loop, or i would no longer point at the same
            // atom's backbone vectors.
            if (catoms.getX() != Float.POSITIVE_INFINITY && catoms.getCarbonylOxygen()!=-1) {
                 // No phi exists for the first atom and no psi for the last, so these keep the
                 // stored annotation.
                 if (i==0 || i==backboneAtomCount-1) {
                    // first and last amino acids bear the same annotation
                    // as in the original file
                    backboneAtomTypes[i] = catoms.getSecondaryStructureType();
                    if (i==0) i++;
               } else {
                    double phi = GeomCalc.dihedral(backbone[i-1][1],backbone[i][2],backbone[i][0],backbone[i][1]);
                    double psi = GeomCalc.dihedral(backbone[i][2],backbone[i][0],backbone[i][1],backbone[i+1][2]);
                    // The previous atom's final type feeds classify, so atoms must be typed
                    // strictly in chain order.
                    int type = classify(phi,psi,backboneAtomTypes[i-1]);
                    // Glycine gets a second try with both angles negated, but only when the first
                    // try gave NONE; a HELIX or SHEET result is kept as is.
                    if (type==NONE && catoms.getResidueType() == glycineType ) type = classify(-phi,-psi, backboneAtomTypes[i-1]);
                    backboneAtomTypes[i] = type;
                    i++;
               }
            }
            catoms.next();
        }
        // Singles are cleared before holes are filled, so an isolated atom cannot anchor a fill;
        // turns are found last, so the earlier passes never see TURN.
        removeSingles();
        fillHoles();
        findReverseTurns();
		return backboneAtomTypes;
	}
    
    /**
     * Fills the holes (i.e. NONE areas) that are inside helix or sheet regions.
     * Marginal values are not calculated
     */
    private void fillHoles() {
        // Only one-atom gaps between two helix atoms or two sheet atoms are filled.
        for (int i=1; i<backboneAtomTypes.length-1; i++) {
            if (backboneAtomTypes[i] == NONE) {
                if (backboneAtomTypes[i-1] == HELIX && backboneAtomTypes[i+1] == HELIX) {
                    backboneAtomTypes[i] = HELIX;
                } else if (backboneAtomTypes[i-1] == SHEET && backboneAtomTypes[i+1] == SHEET) {
                    backboneAtomTypes[i] = SHEET;
                }
            }
        }
    }
    
    /**
     * Removes the non-NONE type atoms that aren't adjacent to any atoms
     * of the same type
     */
    private void removeSingles() {
        for (int i=1; i<backboneAtomTypes.length-1; i++) {
    		// The update is in place, so an atom cleared here counts as NONE for its right
    		// neighbour; the two end atoms are never changed.
    		if (backboneAtomTypes[i] != NONE && backboneAtomTypes[i] != backboneAtomTypes[i-1] && backboneAtomTypes[i] != backboneAtomTypes[i+1] ) {
                backboneAtomTypes[i] = NONE;
    		}
    	}
    }
    
    /**
     * Looks for reverse turns made of two helix and two sheet atoms in a row and 
     * sets the corresponding atoms to TURN type
     */
    private void findReverseTurns() {
        int hCount = 0;
        int sCount = 0;
        for (int i=0; i<backboneAtomTypes.length; i++) {
            switch (backboneAtomTypes[i]){
                case HELIX:
                    hCount++;
                    // The counts reset only on a non-helix, non-sheet atom, so this fires when a
                    // run holds exactly two of each in any order (e.g. HHSS or HSHS); the four
                    // atoms rewritten are that whole run, so i-j never goes below zero.
                    if (sCount == 2 && hCount == 2) {
                        for (int j = 0; j < 4; j++) {
                            backboneAtomTypes[i - j] = TURN;
                            hCount = 0;
                            sCount = 0;
                        }
                    }
                    break;
                case SHEET:
                    sCount++;
                    if (sCount == 2 && hCount == 2) {
                        //set our atoms to turn
                        for (int j = 0; j < 4; j++) {
                            backboneAtomTypes[i - j] = TURN;
                            hCount = 0;
                            sCount = 0;
                        }
                    }
                    break;
                default:
                    hCount = sCount = 0;
            }
        }
    }
    
    /**
     * Determines the secondary structure status of an amino acid from it's
     * backbone dihedrals and the previous atom's status
     * @param phi the phi backbone dihedral
     * @param psi the psi backbone dihedral
     * @param prevType the backbone type of the previous atom
     * @return the secondary structure type of the amino acid
     */
    private int classify(double phi, double psi, int prevType) {
		if (phi >= -100 && phi <= -40 && psi >= -65 && psi <= -40) {
			return HELIX;
		} else if (prevType != SHEET && phi <= 90 && phi >= 60 && psi <= -130 && psi >= -160) {
			return NONE;
		} else if (phi <= 170 && phi >= 60  && psi <= -100 && psi >= -173) {
			return SHEET;
		} else if (phi <= 90 && phi >= 38 && psi >= 20 && psi <= 70) {
			return HELIX;
		}
    	return 0;
    }
    
	private void compare(int type, MacroMolecule.Protein.CAlphaAtomIterator batoms) {
		compared++;
		// TURN against NONE counts as a match.
		if (batoms.getSecondaryStructureType() == TURN && type == NONE) return;
		if (batoms.getSecondaryStructureType() == NONE && type == TURN) return;
		if (batoms.getSecondaryStructureType() != type) mismatch++;
	}
}
