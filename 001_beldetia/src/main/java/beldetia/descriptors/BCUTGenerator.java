package beldetia.descriptors;

import beldetia.calculations.Charge;
import beldetia.calculations.Interaction;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.SymEigenValues;

/**
 * <p>
 * 
 * Generates BCUT eigenvalues for a molecular structure. A BCUT descriptor is obtained as an 
 * eigenvalue of an adjecency-like matrix of the structure diagram.
 * Let <b>M</b> be a square matrix with dimension to be the number of atoms. <b>M<sub>ii</sub></b> 
 * represents a selected <font color="red">property</font>
 * of atom <b>i</b> and <b>M<sub>ij</sub></b> represents the <font color="green">burden</font> of the 
 * bond connecting atom <b>i</b> and <b>j</b>. Then we obtain the eigenvalues of <b>M</b>.
 * Let us denote 
 * the <em>k</em>-th eigenvalue by <b>&#955;<sub>k</sub></b>. Then <b>&#955;<sub>1</sub></b>, <b>&#955;<sub>2</sub></b>, ... ,
 * <b>&#955;<sub>L</sub></b> and <b>&#955;<sub>n</sub></b>, <b>&#955;<sub>n-1</sub></b>, ... ,
 * <b>&#955;<sub>n-U+1</sub></b> are calculated, where <em>n</em> is the number of atoms, <em>L</em>&gt;0 and
 * <em>U</em>&gt;0.
 * 
 * This class is heavily rely on <a href="{@docRoot}/beldetia/util/SymEigenValues.html">SymEigenValues</a> class.
 * 
 * <p><strong>Remarks</strong>
 * 
 * <p>In the current implementation BCUTGenerator is the only available implementation.
 * 
 * <p>The descriptor type is taken from the BCUTParameters. The possible
 * values are:
 * 
 * <ul>
 * <li>"Burden"
 * <li>"Charge"
 * <li>"Polarizability"
 * <li>"HBond"
 * </ul>
 *
 *
 * @see beldetia.descriptors.BCUTParameters
 */
 public class BCUTGenerator extends MDGenerator {
    /**
	 * The utility class for calculating eigenvalues. 
	 */
	private SymEigenValues ev = null;

    /**
	 * The utility class for charge calculations.
	 */
	private Charge chargeCalculator = null;

    /**
	 * The utility class for hydrogen bond donor and acceptor counts.
	 */
	private Interaction hBondCalculator = null;

    /**
	 * The default constructor initializing some required fields.
	 */
	public BCUTGenerator() {
		ev = new SymEigenValues();
		chargeCalculator = new Charge();
		hBondCalculator = new Interaction();
	}

    /**
	 * Calculates the eigenvalues of the given molecule using the
	 * following parameters:
	 *    <ul>
	 *    <li> BCUT type this must be one of the above mentioned types
	 *    <li> <em>L</em> and <em>U</em> these values specify the number of
	 *		   eigenvalues to be calculated, <B>&#955;<sub>1</sub></B> ... <B>&#955;<sub>L</sub></B>
	 *		   and <B>&#955;<sub>n</sub></B>, ..., <B>&#955;<sub>n-U+1</sub></B>
	 *    </ul>
	 *
	 * The methos throws exception, if the type filed of the BCUT
	 * parameter is not set to one of the above in the description.
	 * The <em>L</em> and <em>U</em> default values are 1 and 0.
	 *
	 * @param  m The molecule whose BCUT eigenvalues are to be calculated. This molecule
	 *            need not be standardized, since the method applies the standardizer
     *            of the parameters.
	 *
	 * @throws  MDGeneratorException In case the type filed of the BCUTParameters
	 *							      is not set properly.
     * @return null
	 */
    public String[] generate(Molecule m, MolecularDescriptor d) throws MDGeneratorException {
		BCUTParameters params = (BCUTParameters)d.getParameters();
		
        BCUT b = (BCUT)d;
        // Everything below works on the standardized result, so atom indexes refer to stdMol, not
        // m.
        Molecule stdMol = params.standardize(m);
        int atomCount = stdMol.getAtomCount();
        // An empty molecule yields all-zero values instead of building a matrix of size 0.
        if (atomCount == 0) {
            generateEmpty(d);
            return null;
        }

        // Atom-by-atom matrix. Off-diagonal entries hold bond burdens, and the diagonal holds the
        // per-atom property chosen by type.
        double[][] burden = new double[atomCount][atomCount];

        int[][] conn = stdMol.getBtab();
        for (int i = 0; i < atomCount; i++) {
            // Only the lower triangle is computed, and each entry is mirrored so the matrix handed
            // to setSymMatr is symmetric.
            for (int j = 0; j < i; j++) {
                // -1 in the bond table means the atoms are not bonded. Such pairs still get a
                // small nonzero burden.
                if (conn[i][j] == -1) {
                    burden[i][j] = 0.001;
                } else {
                    MolBond bond = stdMol.getBond(conn[i][j]);
                    // flag value 4 marks an aromatic bond
                    if ((bond.getFlags() & 4) != 0) {
                        burden[i][j] = 0.15;
                    } else {
                        // Non-aromatic bonds get a tenth of the flags value. For example, flags 2
                        // gives 0.2.
                        burden[i][j] = bond.getFlags() * 0.1;
                    }
                    // A bond with flags 1 to a terminal atom ends at 0.11; an aromatic one ends at
                    // 0.16.
                    if (bond.getAtom1().getBondCount() == 1 ||
                        bond.getAtom2().getBondCount() == 1) {
                        // extra burden on bonds to terminal atoms
                        burden[i][j] += 0.01;
                    }
                }
                burden[j][i] = burden[i][j];
            }
        }

        // Type matching is exact and case-sensitive, and any unmatched value throws below.
        if (params.getType().equals("Burden")) {
		    for (int i = 0; i < atomCount; i++) {
                burden[i][i] = stdMol.getAtom(i).getAtno();
            }
        } else if (params.getType().equals("Charge")) {
            chargeCalculator.setMolecule(stdMol);
            chargeCalculator.calcCharges();
            for (int i = 0; i < atomCount; i++) {
                burden[i][i] = chargeCalculator.getAccumulatedCharge(i);
            }
        } else if (params.getType().equals("Polarizability")) {
            chargeCalculator.setMolecule(stdMol);
            chargeCalculator.calcCharges();
            for (int i = 0; i < atomCount; i++) {
                burden[i][i] = chargeCalculator.getAtomPol(i)[2];
            }
        } else if (params.getType().equals("HBond")) {
            hBondCalculator.setMolecule(stdMol);
            hBondCalculator.calcAcceptorDonorCount();
            for (int i = 0; i < atomCount; i++) {
                burden[i][i] = hBondCalculator.getDonorSiteCountListOfMacroState()[i] +
                               hBondCalculator.getAcceptorSiteCountListOfMacroState()[i];
            }
        } else {
            throw new MDGeneratorException("Unknown BCUT descriptor type: " + params.getType());
        }
        
        ev.setSymMatr(burden);

        // The indexing treats eva as ascending: lowest value i is eva[i], and highest value i is
        // eva[size-1-i]. Neither count may exceed the atom count, or the index runs out of range.
        double[] eva = ev.getRealEigenvalues();
        for (int i = 0; i < params.getLowestEigenvaluesCount(); i++) {
            b.setLowestEigenvalue(i, (float)eva[i]);
        }

        for (int i = 0; i < params.getHighestEigenvaluesCount(); i++) {
            b.setHighestEigenvalue(i, (float)eva[ev.size()-1-i]);
        }

        return null;
	}
	

    /**
     * Zeros exactly the configured counts. Used for molecules with no atoms.
     */
    private void generateEmpty(MolecularDescriptor d) {
        BCUTParameters params = (BCUTParameters)d.getParameters();
        BCUT b = (BCUT)d;

        for (int i = 0; i < params.getLowestEigenvaluesCount(); i++) {
            b.setLowestEigenvalue(i, 0);
        }

        for (int i = 0; i < params.getHighestEigenvaluesCount(); i++) {
            b.setHighestEigenvalue(i, 0);
        }
    }
}
