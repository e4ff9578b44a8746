/*
 * Searches for a canonical tautomer by repeated improvement: a Tautomerization object lists the
 * tautomers of the current structure, and each one is scored through a Charge object. The scores
 * cover aromaticity, functional groups, ring double bonds, closeness and size of delocalized
 * regions, and polarizability. The best tautomer becomes the new current structure whenever it
 * beats the best score so far, for at most 50 rounds. Callers call setMolecule, then
 * calcCanonicalTautomer, then getCanonicalTautomer. Score arrays, sphere buffers and charge data
 * are shared instance state, so the helpers depend on the call order used in setScoreOfTautomers.
 */
package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class CanonicTautomer {

    /**
     * Working structure; it starts as a clone of the input and is replaced by each accepted
     * tautomer.
     */
    Molecule mol;
    /**
     * The caller's own molecule object, which getCanonicalTautomer may overwrite in place.
     */
    Molecule molCopy;
    /**
     * Aromatized clone of the best tautomer accepted so far; it stays null when no tautomer ever
     * wins.
     */
    Molecule canTau;
    int tCount;
    Tautomerization canonicStruc;
    Charge charge;
    int sphere[];
    int usedAtom[];
    int sAtom[];
    double polarScore[];
    double aromScore[];
    int delocRScore[];
    int fgScore[];
    double delocScore[];
    int delocProxyScore[];
    /**
     * Scores of the best tautomer in the current batch, filled by getLargestFitIndex and compared
     * by isMoreFit.
     */
    double actPolarScore;
    double actAromScore;
    int actDRScore;
    int actFGScore;
    double actDelocScore;
    int actDelocProxyScore;

    /**
     * Best scores over all rounds; they only change when a batch winner is accepted.
     */
    double bPolarScore;
    double bAromScore;
    int bDelocRScore;
    int bFGScore;
    double bDelocScore;
    int bDelocProxyScore;

    int sphereSize, atomCount;

    /**
     * Markers stored in charge.delocAble and usedAtom; UNKNOWN also marks atoms without a
     * functional-group code in charge.carboxy.
     */
    final int KNOWN = 1;
    final int UNKNOWN = -1;
    /**
     * Starting value for the delocalization-proximity score, where lower is better, so any real
     * sum beats it.
     */
    final int MAXi = 10000000;
    boolean structureError;
    Molecule taurus[];
    boolean CanonicalParentConserved = true;
    boolean calcDominantCanonic = true;

    public void setParentOfCanonicalStructureConserved(boolean pcsc) {
	CanonicalParentConserved = pcsc;
    }

    public boolean isParentOfCanonicalStructureConserved() {
	return CanonicalParentConserved;
    }

    public void setCanonicType(boolean Ctype) {
	calcDominantCanonic = Ctype;
    }

    /**
     * Without a result, the input is returned dearomatized. With parent conservation on, the input
     * object's atoms are replaced by those of canTau, so the caller's reference now holds the
     * tautomer.
     */
    public Molecule getCanonicalTautomer() {
	if (canTau == null) {
	    molCopy.dearomatize();
	    return molCopy;
	}
	else {
	    canTau.dearomatize();
	    if (CanonicalParentConserved) {
		molCopy.removeAll();
		molCopy.fuse(canTau);
		return molCopy;
	    }
	    else {
		return canTau;
	    }
	}
    }

    public void setMolecule(Molecule m) {
	molCopy = m;
	// All calculation works on the clone, so the input keeps its structure until
	// getCanonicalTautomer.
	mol = m.cloneMoleculeWithDocument();
    }

    public Molecule getMolecule() {
	return molCopy;
    }

    public boolean getCriticalErrorFlag() {
	// canonicStruc is only created by calcCanonicalTautomer, so calling this first throws a
	// NullPointerException.
	return canonicStruc.getCriticalErrorFlag();
    }

    /**
     * Mode for the full search: all tautomers are kept, with the resonance-charge and canonical
     * flags on.
     */
    private void initCalc(Molecule mm) {
	canonicStruc = new Tautomerization();
	canonicStruc.setMolecule(mm);
	canonicStruc.setTakeDominantTautomers(false);
	canonicStruc.setSymmetryFiltering(true);
	canonicStruc.setResChargeCalc(true);
	canonicStruc.setCanTaur(true);
	charge = new Charge();
	charge.setCanTaurFlag(true);
    }

    /**
     * Mode for dominant tautomers only; the resonance-charge flag is left unset and the canonical
     * flag is off.
     */
    private void initDomCalc(Molecule mm) {
	canonicStruc = new Tautomerization();
	canonicStruc.setMolecule(mm);
	canonicStruc.setTakeDominantTautomers(true);
	canonicStruc.setSymmetryFiltering(true);
	canonicStruc.setCanTaur(false);
	charge = new Charge();
	charge.setCanTaurFlag(true);
    }

    /**
     * Clears the flags set by the init methods; it runs on every exit path of
     * calcCanonicalTautomer.
     */
    private void finishCalc() {
	canonicStruc.setResChargeCalc(false);
	canonicStruc.setCanTaur(false);
	charge.setCanTaurFlag(false);
	canonicStruc.setTakeDominantTautomers(false);
    }

    public void calcCanonicalTautomer() {
	bPolarScore = 0;
	bAromScore = 0;
	bDelocRScore = 0;
	bFGScore = 0;
	bDelocScore = 0;
	// The best proximity starts at MAXi, so the first winner's smaller sum counts as an
	// improvement.
	bDelocProxyScore = MAXi;
	boolean find = true;
	int cycle = 0;
	canTau = null;
	// Hydrogen indices are treated as lying at or above this count, and the helpers skip
	// neighbours with index >= atomCount.
	atomCount = mol.getAtomCount() - mol.getExplicitHcount();
	if (calcDominantCanonic) {
	    initDomCalc(mol);
	}
	else {
	    initCalc(mol);
	}
	int maxCycle = 50;
	int tauInd;
	boolean b;
	while (find && cycle < maxCycle) {
	    canonicStruc.createDACouples();
	    if (canonicStruc.getCriticalErrorFlag()) {
		finishCalc();
		return;
	    }
	    tCount = canonicStruc.getTCount();
	    find = false;
	    if (tCount > 1) {
		setScoreOfTautomers();
		if (canonicStruc.getCriticalErrorFlag()) {
		    finishCalc();
		    return;
		}
		tauInd = getLargestFitIndex();
		// Accepting a winner restarts tautomer generation from it; find stays true, so another
		// round runs.
		if (isMoreFit(bAromScore, bPolarScore, bFGScore, bDelocScore, bDelocProxyScore, bDelocRScore, tauInd)) {
		    bPolarScore = actPolarScore;
		    bAromScore = actAromScore;
		    bDelocRScore = actDRScore;
		    bFGScore = actFGScore;
		    bDelocScore = actDelocScore;
		    bDelocProxyScore = actDelocProxyScore;
		    mol = canonicStruc.getTMolecule(tauInd);
		    mol.aromatize(2);
		    canTau = mol.cloneMoleculeWithDocument();
		    find = true;
		    if (!calcDominantCanonic)
			initCalc(mol);
		    else
			initDomCalc(mol);
		}
		else if (!calcDominantCanonic) {
		    // Non-CC tautomers are packed into the first k slots; the remaining slots stay null
		    // and are not visited.
		    taurus = new Molecule[tCount];
		    int k = 0;
		    for (int i = 0; i < taurus.length; i++) {
			if (!isCCStep(i)) {
			    taurus[k] = canonicStruc.getTMolecule(i);
			    k++;
			}
		    }
		    b = false;
		    for (int y = 0; y < k && !b; y++) {
			taurus[y].aromatize(2);
			// The first recyclable candidate ends the search; isRecyclable has already updated
			// mol, canTau and the best scores.
			b = isRecyclable(taurus[y]);
			if (b) {
			    initCalc(mol);
			    find = true;
			}
		    }
		}
	    }
	    cycle++;
	}
	finishCalc();
    }

    /**
     * Generates the tautomers of one candidate and accepts the best of them only if it beats the
     * global best. It always replaces canonicStruc, even when it returns false.
     */
    private boolean isRecyclable(Molecule mmm) {
	initCalc(mmm);
	canonicStruc.createDACouples();
	tCount = canonicStruc.getTCount();
	int tauInd;
	if (tCount > 1) {
	    setScoreOfTautomers();
	    tauInd = getLargestFitIndex();
	    if (isMoreFit(bAromScore, bPolarScore, bFGScore, bDelocScore, bDelocProxyScore, bDelocRScore, tauInd)) {
		bPolarScore = actPolarScore;
		bAromScore = actAromScore;
		bDelocRScore = actDRScore;
		bFGScore = actFGScore;
		bDelocScore = actDelocScore;
		bDelocProxyScore = actDelocProxyScore;
		mol = canonicStruc.getTMolecule(tauInd);
		mol.aromatize(2);
		canTau = mol.cloneMoleculeWithDocument();
		return true;
	    }
	}
	return false;
    }

    /**
     * For every tautomer, delocAble is first computed and trimmed. Then, per heavy atom,
     * setAtomSphere must run right before setDelocProxyScore, which reads its sphere and sAtom
     * buffers.
     */
    private void setScoreOfTautomers() {
	polarScore = new double[tCount];
	fgScore = new int[tCount];
	delocScore = new double[tCount];
	delocProxyScore = new int[tCount];
	aromScore = new double[tCount];
	delocRScore = new int[tCount];
	usedAtom = new int[atomCount];
	for (int i = 0; i < tCount; i++) {
	    Molecule m0 = canonicStruc.getTMolecule(i);
	    charge.setMolecule(m0);
	    charge.calcCharges();
	    excludeHConjAtoms();
	    if (canonicStruc.getCriticalErrorFlag()) {
		finishCalc();
		return;
	    }

	    polarScore[i] = 0;
	    delocScore[i] = 0;
	    delocRScore[i] = 0;
	    fgScore[i] = 0;
	    delocProxyScore[i] = 0;
	    // usedAtom is reset per tautomer, so each delocalized island is scored once per tautomer.
	    for (int j = 0; j < atomCount; j++) usedAtom[j] = -1;
	    for (int j = 0; j < atomCount; j++) {
		if (charge.delocAble[j] == KNOWN) {
		    polarScore[i] += setAtomSphere(j, atomCount, 0.75);
		    delocProxyScore[i] += setDelocProxyScore(j);
		    setDelocScore(j, atomCount, i);
		    if (charge.isInRing[j] && isDBonded(j)) delocRScore[i]++;

		}
		setFGScore(j, i);
	    }
	    setAromCountScore(m0, i);
	}
    }

    /**
     * True if any heavy neighbour is joined to the atom by a double bond (bond type 2).
     */
    private boolean isDBonded(int ai) {
	int nb;
	for (int i = 0; i < charge.cHtab[ai].length; i++) {
	    nb = charge.cHtab[ai][i];
	    if (nb < atomCount && charge.mol.getBond(charge.bHtab[ai][nb]).getType() == 2) return true;
	}
	return false;
    }

    /**
     * Atoms marked with hconj 1 are removed from delocalization scoring. A missing hconj array
     * sets the critical-error flag, which the caller checks right after.
     */
    private void excludeHConjAtoms() {
	for (int i = 0; i < atomCount; i++) {
	    if (charge.hconj == null) {
		canonicStruc.HBDA.charge.criticalError = true;
		return;
	    }
	    if (charge.hconj[i] == 1) charge.delocAble[i] = UNKNOWN; 
	}
    }

    /**
     * Aromatizes the tautomer in place. Each heavy atom with an aromatic bond adds 1, or 0.5 for
     * carboxy code 1 or an exocyclic double bond, or 1.5 for code 200; six plain benzene carbons
     * give 6.
     */
    private void setAromCountScore(Molecule m0, int ti) {
	m0.aromatize(2);
	MolAtom a;
	aromScore[ti] = 0;
	for (int j = 0; j < atomCount; j++) {
	    a = m0.getAtom(j);
	    if (a.hasAromaticBond()) {
		if (charge.carboxy[j] == 1) {
		    aromScore[ti] += 0.5;
		}
		else if (charge.carboxy[j] == 200) {
		    aromScore[ti] += 1.5;
		}
		else if (isRingAliBond(j)) {
		    aromScore[ti] += 0.5;
		}
		else aromScore[ti] += 1;
	    }
	}
    }

    /**
     * Ranks candidates, skipping CC steps, by aromScore, fgScore and delocRScore (higher wins),
     * then delocProxyScore (lower wins), then delocScore and polarScore. For example, arom 6/fg 1
     * loses to arom 6/fg 2. Returns -1 when no candidate is chosen.
     */
    private int getLargestFitIndex() {
	actAromScore = 0; actFGScore = 0;
	actPolarScore = 0; actDelocScore = 0;
	actDelocProxyScore = MAXi;
	int maxIndex = -1;
	for (int i = 0; i < tCount; i++) {
	    if (!isCCStep(i)) {
		if (aromScore[i] > actAromScore) {
		    actAromScore = aromScore[i];
		    actDRScore = delocRScore[i];
		    actFGScore = fgScore[i];
		    actDelocScore = delocScore[i];
		    actDelocProxyScore = delocProxyScore[i];
		    actPolarScore = polarScore[i];
		    maxIndex = i;
		}
		else if (aromScore[i] == actAromScore) {
		    if (fgScore[i] > actFGScore) {
			actFGScore = fgScore[i];
			actDRScore = delocRScore[i];
			actDelocScore = delocScore[i];
			actDelocProxyScore = delocProxyScore[i];
			actPolarScore = polarScore[i];
			maxIndex = i;
		    }
		    else if (fgScore[i] == actFGScore) {
			if (delocRScore[i] > actDRScore) {
			    actDRScore = delocRScore[i];
			    actDelocScore = delocScore[i];
			    actDelocProxyScore = delocProxyScore[i];
			    actPolarScore = polarScore[i];
			    maxIndex = i;
			}
			else if (delocRScore[i] == actDRScore) {
			    if (delocProxyScore[i] < actDelocProxyScore) {
				actDelocScore = delocScore[i];
				actDelocProxyScore = delocProxyScore[i];
				actPolarScore = polarScore[i];
				maxIndex = i;
			    }
			    else if (delocProxyScore[i] == actDelocProxyScore) {
				if (delocScore[i] > actDelocScore) {
				    actDelocScore = delocScore[i];
				    actPolarScore = polarScore[i];
				    maxIndex = i;
				}
				else if (delocScore[i] == actDelocScore) {
				    if (polarScore[i] > actPolarScore) {
					actPolarScore = polarScore[i];
					maxIndex = i;
				    }
				}
			    }
			}
		    }
		}
	    }
	}
	return maxIndex;
    }

    /**
     * Compares the batch winner with the previous best in the same order as getLargestFitIndex;
     * only a strict improvement at some level returns true.
     */
    private boolean isMoreFit(double pAromScore, double pPolarScore, int pFGScore, 
	    		      double pDelocScore, int pDelocProxyScore, int pDelocRScore, int tauInd) {

	if (tauInd == -1) return false;
	if (actAromScore > pAromScore) return true;
	else if (actAromScore == pAromScore) {
	     if (actFGScore > pFGScore) return true;
	     else if (actFGScore == pFGScore) {
		 if (actDRScore > pDelocRScore) return true;
		 else if (actDRScore == pDelocRScore) {
		     if (actDelocProxyScore < pDelocProxyScore) return true;
		     else if (actDelocProxyScore == pDelocProxyScore) {
		         if (actDelocScore > pDelocScore) return true;
		         else if (actDelocScore == pDelocScore) {
		             if (actPolarScore > pPolarScore) return true;
		         }
		     }
		 }
	     }
	}
	return false;
    }

    /**
     * A proton shift between two carbons (proton count 6) counts as a CC step unless both end
     * carbons have a heavy neighbour that is not carbon or carries a functional-group code. Shifts
     * involving a non-carbon end are never CC steps.
     */
    private boolean isCCStep(int ti) {
	int tauInd = canonicStruc.tExist[ti];
	// The last tautomer index is never treated as a CC step and has no path lookup.
	if (tauInd == tCount -1) return false;
	int L =canonicStruc.tPath[tauInd].length;
	// original acceptor and donor C atoms
	int ac = canonicStruc.tPath[tauInd][0];
	int don = canonicStruc.tPath[tauInd][L-1];
	if (!(canonicStruc.protonC[ac] == 6 &&
	       canonicStruc.protonC[don] == 6)) {

	    return false;
	}
	boolean find1 = false;
	boolean find2 = false;
	int i = 0;
	int nb;
        for (L = charge.cHtab[ac].length; !find1 && i < L; i++) {
            nb = charge.cHtab[ac][i];
	    if (nb < atomCount) {
		if (canonicStruc.protonC[nb] != 6 || charge.carboxy[nb] != UNKNOWN) {
		    find1 = true;
		}
	    }
	}

	i = 0;
        for (L = charge.cHtab[don].length; !find2 && i < L; i++) {
            nb = charge.cHtab[don][i];
	    if (nb < atomCount) {
		if (canonicStruc.protonC[nb] != 6 || charge.carboxy[nb] != UNKNOWN) {
		    find2 = true;
		}
	    }
	}

	if (find1 && find2) return false;
	return true;
    }

    /**
     * Breadth-first walk from the atom; sphere serves as the queue, and sAtom holds distances,
     * with 0 meaning unvisited. Hydrogens count toward the denominator and add 0.314 times the
     * distance weight. The result is 4 times the squared weighted polarizability sum, divided by
     * the summed second term plus hCount.
     */
    private double setAtomSphere(int atom, int shellCount, double dFact) {

	final int MAXSPHERE = shellCount;
	int distance;
	boolean sChange; //Sphere change ?
	int actAtom = atom;
	int sphereAtom;
	sphereSize = 0;
	int hCount = 0;
	sAtom = new int[atomCount];
	sphere = new int[atomCount];
	for (int i = 0; i < atomCount; i++) sphere[i] = -1;
	distance = 1;
	sChange = true;
	double hInc = 0;
	int i = 0;
	while (distance < MAXSPHERE + 1 & sChange) {
	    sChange = false;
	    if (actAtom != -1) {
		for (int j = 0, length = charge.cHtab[actAtom].length; j < length; j++) {
		    sphereAtom = charge.cHtab[actAtom][j];
		    if (sphereAtom < charge.MOLATOMS) {
			// The start atom keeps sAtom 0 and is never added to its own sphere.
			if (sAtom[sphereAtom] == 0 && sphereAtom != atom) { //Not denoted vertex
			    sAtom[sphereAtom] = distance;
			    sphere[sphereSize] = sphereAtom;
			    sphereSize++;
			}
		    }
		    else { // h atoms
			hCount++;
			hInc += 0.314 * Math.pow(dFact, distance - 1);
		    }
		}
	    }
	    //Change the sphere
	    if (sphere[i] != -1) {
		actAtom = sphere[i];
		// The next shell is one step beyond the dequeued atom, and the walk ends once this passes
		// shellCount.
		distance = sAtom[actAtom] + 1;
		sChange = true;
	    }
	    else sChange = false;
	    i++;
	    if (i == charge.MOLATOMS) sChange = false;
	}

	//Now we have the involved atoms
	//Calculate the polarizationScore
	double sum1 = 0;
	double sum2 = 0;
	double  res[] = new double[3];
	double apol = 0;
	for (i = 0; i < sphereSize; i++) {
	    int a;
	    a = sphere[i];
	    distance = sAtom[a];
	    res = charge.getAtomPol_CanTaur(a);
	    // Weights fall by dFact per shell: with 0.75, shells 1, 2 and 3 weigh 1, 0.75 and 0.5625.
	    sum1 += Math.pow(dFact, distance - 1) * res[0];
	    sum2 += res[1];
	}
	sum2 = sum2 + hCount;
	sum1 = Math.pow(sum1 + hInc, 2);
	apol = (4 * sum1) / sum2;
	return(apol);
    }

    /**
     * Scores the island containing ai only if no earlier atom has claimed it. Ring atoms score 1.1
     * to 2 by their fusion and bond pattern, and chain atoms score 1, or 0 with three
     * delocalizable neighbours. The tautomer keeps its largest island sum.
     */
    private void setDelocScore(int ai, int maxDist, int ti) {
	double s = 0;
	int a;
	if (usedAtom[ai] == -1) {
	    charge.getDelocalizationIsland(ai, maxDist);
	    int size = charge.getSphereSize();
	    int delocNBCount;
	    for (int i = 0; i < size; i++) {
		a = charge.sAtoms[i];
		delocNBCount = isCrossAtom(a);
		if (charge.isInRing[a]) {
		    if (delocNBCount == 3) s += 1.1;
		    else if (isThreeRingCentered(a)) {
			if (isDoubleThreeCentered(a)) s += 2;
			else if (delocNBCount == 2) s += 1.2;
			else s += 1.5;
		    }
		    else if (isRingAliBond(a)) s += 1.2;
		    else s += 2;
		}
		else {
		    if (delocNBCount == 3) s += 0;
		    else s += 1;
		}
		usedAtom[a] = KNOWN;
	    }
	    if (delocScore[ti] < s) delocScore[ti] = s;
	}
    }

    /**
     * Returns 0 unless the atom has exactly three neighbours; otherwise it returns how many of
     * them are delocalizable heavy atoms.
     */
    private int isCrossAtom(int a) {
	int c = 0, nb, c1, c2;
	if (charge.cHtab[a].length != 3) return 0;
	for (int i = 0; i < charge.cHtab[a].length; i++) {
	    nb = charge.cHtab[a][i];
	    if (nb < atomCount && charge.delocAble[nb] == KNOWN) c++;
	}
	if (c == 3) {
	    c1 = 0; c2 = 0;
	    for (int i = 0; i < charge.cHtab[a].length; i++) {
		nb = charge.cHtab[a][i];
		if (charge.mol.getBond(charge.bHtab[a][nb]).getType() == 1) c1++;
		else if (charge.mol.getBond(charge.bHtab[a][nb]).getType() == 2) c2++;
	    }
	    if (c1 == 2 && c2 == 1) return 3;
	}
	return c;
    }

    /**
     * True when exactly three heavy neighbours are ring atoms, as at a ring fusion carbon.
     */
    private boolean isThreeRingCentered(int a) {
	int c = 0, nb;
	for (int i = 0; i < charge.cHtab[a].length; i++) {
	    nb = charge.cHtab[a][i];
	    if (nb < atomCount && charge.isInRing[nb]) c++;
	}
	if (c == 3) return true;
	else return false;
    }

    /**
     * True when the atom is double-bonded to a delocalizable ring neighbour that is itself
     * three-ring-centered.
     */
    private boolean isDoubleThreeCentered(int a) {
	int nb;
	for (int i = 0; i < charge.cHtab[a].length; i++) {
	    nb = charge.cHtab[a][i];
	    if (nb < atomCount && charge.delocAble[nb] == KNOWN && charge.isInRing[nb] &&
					     charge.mol.getBond(charge.bHtab[a][nb]).getType() == 2 &&
					     isThreeRingCentered(nb))
		return true;
	}
	return false;
    }

    /**
     * True when the atom has an exocyclic double bond to a delocalizable heavy atom outside any
     * ring.
     */
    private boolean isRingAliBond(int a) {
	int nb;
	for (int i = 0; i < charge.cHtab[a].length; i++) {
	    nb = charge.cHtab[a][i];
	    if (nb < atomCount   && charge.delocAble[nb] == KNOWN &&
					   !charge.isInRing[nb] && 
					   charge.mol.getBond(charge.bHtab[a][nb]).getType() == 2)
		return true;
	}
	return false;
    }

    /**
     * Each atom adds at most one point. The first matching branch decides, so type 300 with
     * property 600 adds nothing even though later tests are never reached.
     */
    private void setFGScore(int ai, int ti) {
	
	if (charge.carboxy[ai] == UNKNOWN) return;
	int type = charge.carboxy[ai];
	int prop = charge.groupProperty[ai];
	if (type == 2) fgScore[ti]++;
	else if (type == 100 || type == 1300) fgScore[ti]++;
	else if (type == 300) {
	    if (prop != 600 && prop != 800) fgScore[ti]++;
	}
	else if (type == 1000) fgScore[ti]++;
	else if (type == 400 || type == 800) fgScore[ti]++;
	else if (type == 200 && prop == 409) fgScore[ti]++;
	else if (type == 500 && prop == 409) fgScore[ti]++;
	else if (prop == 700) fgScore[ti]++;
	else if (type == 1 && prop != 1100) fgScore[ti]++;
	else if (prop == 422) fgScore[ti]++;
	else if (type == 1600) fgScore[ti]++;
	else if (type == 1500) fgScore[ti]++;
    }

    /**
     * Sums the shell distances from ai to the other delocalizable atoms found by the preceding
     * setAtomSphere call. Neighbours at distances 1, 1 and 2 give 4, and lower sums rank better.
     */
    private int setDelocProxyScore(int ai) {
	int sumDist = 0;
	int a;
	for (int i = 0; i < sphereSize; i++) {
	    a = sphere[i];
	    if (charge.delocAble[a] == KNOWN && a != ai) sumDist += sAtom[a];
	}
	return sumDist;
    }



}
