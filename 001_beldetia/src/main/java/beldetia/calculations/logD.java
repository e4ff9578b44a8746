package beldetia.calculations;

import beldetia.struc.Molecule;

/**
 *A class to calculate logD(pH-dependent lipophilicity).
 */
public class logD
{
    private Molecule mol;
    /**
     * The ionizer only ever gets this clone, never the molecule passed in by the caller.
     */
    private Molecule molCopy = null;
    private logP atomiclogP;

    /** The lower endpoint of the pH range.<br>Default: 0.0
     */
    public double pHLower = 0.0;

    /** The upper endpoint of the pH range.<br>Default: 14.0
     */
    public double pHUpper = 14.0;

    /** The step size of the pH range.<br>Default: 1.0
     */
    public double pHStepSize = 1.0;

    private double[] pHPoints = null;
    /**
     * Cached so that log10(x) can be computed as Math.log(x) / ln10.
     */
    private double ln10 = Math.log(10.00);

    /**
     * an array for the calculated pH-dependent ionic logD(pH)
     */
    public double[] pHlogD = null;

    /**
     * the number of pH calculations(the pH range divided by step size)
     * <pre>pHStepCount = (pHUpper-pHLower)/pHStepSize</pre>
     */
    public int pHStepCount;

    /**
     * Set by the constructor and by setMolecule. The first calculation then builds a new
     * logP/Ionizer pair and microspecies and clears it. Later calls reuse that state, including
     * ionCount.
     */
    private boolean newCalc;
    /** counter variable for ionizable atoms in the molecule */
    private int ionCount;

    /**
     * The ion concentrations reach logP only while newCalc is set. Changing them afterwards has no
     * effect until setMolecule is called again.
     */
    private double cAnion = 0.1;
    private double cKation = 0.1;
    boolean hValenceError;
    boolean aromaticAzaError;
    boolean tautomerError;
    boolean covalentHydrationError;

    int io[];
    /**
     * Filled only when isNewpKaCalc is called at exactly pHLower. Entries left as NaN are ignored
     * there.
     */
    double bpKa[] = null;
    double apKa[] = null;

    /**  Default constructor.
     */
    public logD() {}

    /** Creates an object of the class logD for a given molecule.
     *@param m Molecule for which logD will be calculated.
    */
    public logD(Molecule m)
    {
        this.mol = m;
        newCalc = true;
        hValenceError = false;
    }

    /** Sets the molecule for lipophilicity calculation.
     */
    public void setMolecule(Molecule m)
    {
        this.mol = m;
        newCalc = true;
        hValenceError = false;
    }
    /** Returns the critical error flag alerting critical error during the calculation.
     */
    public boolean getCriticalErrorFlag()
    {
        // atomiclogP exists only after calclogD or calclogDatFixpH has run.
        return atomiclogP.ionizer.pkalc.criticalError;
    }

    /** Sets the chloride ion concentration for the calculation.<br>Default: 0.1 M
     *@param anion Concentration of Cl ions in mol/l
     */
    public void setCloridIonConcentration(double anion)
    {
        this.cAnion = anion;
    }

    /** Sets the sodium/potassium ion concentration for the calculation.<br>Default: 0.1 M
     *@param kation Concentration of Na/K ions in mol/l
     */
    public void setNaKIonConcentration(double kation)
    {
        this.cKation = kation;
    }

    /** Returns the molecule for which the logD will be calculated.*/
    public Molecule getMolecule()
    {
        return this.mol;
    }

    /**  Sets the lower endpoint of the pH range for the calculation.
     *@param pHL The lower endpoint of the pH range.
     */
    public void setpHLowerLimit(double pHL)
    {
        this.pHLower = pHL;
    }

    /**  Sets the upper endpoint of the pH range for the calculation.
     *@param pHU The upper endpoint of the pH range.
     */
    public void setpHUpperLimit(double pHU)
    {
        this.pHUpper = pHU;
    }

    /**  Sets the step size of the pH range for the calculation.<br>
     * By default the step size is 1.0 pH unit.
     *@param Step The step size of the pH range.
     */
    public void setpHStepSize(double Step)
    {
        this.pHStepSize = Step;
    }

    /**  Returns the lower endpoint of the pH range for the calculation.
     */
    public double getpHLowerLimit()
    {
        return this.pHLower;
    }

    /**  Returns the upper endpoint of the pH range for the calculation.
     */
    public double getpHUpperLimit()
    {
        return this.pHUpper;
    }

    /**  Returns the step size of the pH range for the calculation.
     */
    public double getpHStepSize()
    {
        return this.pHStepSize;
    }

    /** Returns the number of calculation points in the pH range.
     */
    public int getpHStepCount()
    {
        return this.pHStepCount;
    }

    /**  Returns the pH values at which the calculation was made.
     */
    public double[] getpH()
    {
        return this.pHPoints;
    }

    /**
     * Builds pHStepCount + 1 points starting at pHLower. For 0..14 with step 1 there are 15
     * points. A zero step, a step wider than the range, or a reversed range gives a single point
     * at pHLower.
     */
    private void setpH()
    {
        double dpH = pHUpper - pHLower;
        // Rounding, not truncation, keeps a quotient just under a whole number from losing a step.
        // For a range of 1.0 and a step of 0.3, 3.33 rounds to 3, giving points 0, 0.3, 0.6 and
        // 0.9, so the last point need not equal pHUpper.
        if (pHStepSize > dpH || pHStepSize == 0.0) {
            pHStepCount = 0;
        } else
            pHStepCount = (int)(Math.round(dpH / pHStepSize));
        this.pHPoints = new double[pHStepCount + 1];
        for (int i = 0; i <= pHStepCount; i++) {
            // Each point is computed from pHLower rather than accumulated, so rounding error does
            // not build up.
            this.pHPoints[i] = pHLower + i * pHStepSize;
        }
    }
    /**
    * Returns the calculated logD(pH) results.
    */
    public double[] getlogD()
    {
        return this.pHlogD;
    }
    /**
    * gives an aromatic nitrogen error when calculating lipophilicity
    */
    public boolean getAromaticAzaError()
    {
        return aromaticAzaError;
    }
    /**
    * gives the tautomer error flag of the logD microspecies calculation
    */
    public boolean getTautomerError()
    {
        return tautomerError;
    }
    /**
    * gives the covalent hydration error flag of the logD microspecies calculation
    */
    public boolean getCovalentHydrationError()
    {
        return covalentHydrationError;
    }

    /**
    * Calculates the logD(pH) values over the pH range.
    */
    public void calclogD()
    {
        // setpH must run first because pHlogD is sized from pHStepCount.
        this.setpH();
        this.pHlogD = new double[pHStepCount + 1];
        if (newCalc) {
            this.atomiclogP = new logP();
            this.atomiclogP.ionizer = new Ionizer();
            atomiclogP.ionizer.setpKaPrefixType(1);
            this.molCopy = this.mol.cloneMoleculeWithDocument();
            this.atomiclogP.ionizer.setMolecule(molCopy);
            this.atomiclogP.ionizer.calcMicroSpecies();
            this.ionCount = atomiclogP.ionizer.getIonizableAtomCount();
            aromaticAzaError = atomiclogP.ionizer.getAromaticAzaError();
            tautomerError = atomiclogP.ionizer.getTautomerFlag();
            covalentHydrationError = atomiclogP.ionizer.getCovalentHydrationFlag();
            this.newCalc = false;
            atomiclogP.setCloridIonConcentration(cAnion);
            atomiclogP.setNaKIonConcentration(cKation);
            atomiclogP.setHBondCounter(atomiclogP.ionizer.getlogPHBondCount());
            atomiclogP.structureInfoAvailable = true;
        }
        if (this.ionCount != 0) {
            atomiclogP.ionizer.setlogDFlag(true);
            // The first point must be at pHLower. Only that call makes isNewpKaCalc read the pKa
            // arrays that every later point depends on.
            atomiclogP.ionizer.calcMsDistribution(pHLower);
            calcNewMicroSpecSet(pHLower);
            setpHlogDPoint(0);
            for (int j = 1; j <= pHStepCount; j++) {
                // For later points the microspecies set is renewed first, then reordered and
                // redistributed at this pH.
                calcNewMicroSpecSet(this.pHPoints[j]);
                atomiclogP.ionizer.recalcSpeciesOrder(this.pHPoints[j]);
                atomiclogP.ionizer.calcMsDistribution(this.pHPoints[j]);
                setpHlogDPoint(j);
            }
            // Resets ionizer state changed here, including the major pH that isNewpKaCalc may have
            // moved.
            atomiclogP.ionizer.setDefaultMajpH();
            atomiclogP.ionizer.setlogDFlag(false);
        } else if (this.ionCount == 0) {
            // With no ionizable atoms, logD equals logP at every pH, so logP is computed once on
            // the clone.
            atomiclogP.mol = this.molCopy;
            double logP = atomiclogP.calclogPMicro();
            for (int j = 0; j <= pHStepCount; j++) {
                this.pHlogD[j] = logP;
            }
            if (atomiclogP.getHValenceError()) {
                this.hValenceError = true;
            }
        }
    }

    /**
    *additional method for the logD(pH) calculation at user defined pH
    */
    public double calclogDatFixpH(double pH)
    {
        double logD = 0.0;
        if (newCalc) {
            this.atomiclogP = new logP();
            this.atomiclogP.ionizer = new Ionizer();
            atomiclogP.ionizer.setpKaPrefixType(1);
            this.molCopy = this.mol.cloneMoleculeWithDocument();
            this.atomiclogP.ionizer.setMolecule(molCopy);
            this.atomiclogP.ionizer.calcMicroSpecies();
            this.ionCount = atomiclogP.ionizer.getIonizableAtomCount();
            aromaticAzaError = atomiclogP.ionizer.getAromaticAzaError();
            tautomerError = atomiclogP.ionizer.getTautomerFlag();
            covalentHydrationError = atomiclogP.ionizer.getCovalentHydrationFlag();
            this.newCalc = false;

            atomiclogP.setCloridIonConcentration(cAnion);
            atomiclogP.setNaKIonConcentration(cKation);
            atomiclogP.setHBondCounter(atomiclogP.ionizer.getlogPHBondCount());
            atomiclogP.structureInfoAvailable = true;
        } else {
            // Held true only for this call and cleared before returning.
            atomiclogP.structureInfoAvailable = true;
        }

        if (this.ionCount != 0) {
            atomiclogP.ionizer.setlogDFlag(true);

            // If no distribution exists yet, it is computed before the microspecies check.
            // Otherwise the order matches the later points in calclogD.
            if (atomiclogP.ionizer.speciesDistribution == false) {
                atomiclogP.ionizer.calcMsDistribution(pH);
                calcNewMicroSpecSet(pH);
            } else {
                calcNewMicroSpecSet(pH);
                atomiclogP.ionizer.recalcSpeciesOrder(pH);
                atomiclogP.ionizer.calcMsDistribution(pH);
            }
            logD = this.computelogD();
            atomiclogP.ionizer.setlogDFlag(false);
        } else if (this.ionCount == 0) {
            atomiclogP.mol = this.molCopy;
            logD = atomiclogP.calclogPMicro();
            if (atomiclogP.getHValenceError()) {
                this.hValenceError = true;
            }
        }
        atomiclogP.structureInfoAvailable = false;
        return logD;
    }

    private void setpHlogDPoint(int count)
    {
        this.pHlogD[count] = computelogD();
    }

    /**
     * Returns log10(N / D), where N sums 10^logP weighted by each species' distribution and D sums
     * the distributions. For two species with logP 2 and -1 at 0.5 each, N = 50.05, D = 1, giving
     * logD ≈ 1.70. With no microspecies the result is NaN (0/0).
     */
    private double computelogD()
    {
        int msCount = atomiclogP.ionizer.getMicroSpeciesCount();
        double N = 0.0;
        double D = 0.0;
        for (int i = 0; i < msCount; i++) {
            Molecule microSpecies = atomiclogP.ionizer.getSortedMicroSpecies(i);
            atomiclogP.mol = microSpecies;
            double logP = atomiclogP.calclogPMicro();
            double P = Math.pow(10, logP);
            double msdist = atomiclogP.ionizer.getSortedMsDistribution(i);
            N += P * msdist;
            D += msdist;
        }
        double lD = Math.log(N / D);
        lD = lD / ln10;

        // The flag only ever gets set here. Only the constructor and setMolecule clear it.
        if (atomiclogP.getHValenceError()) {
            this.hValenceError = true;
        }
        return lD;
    }

    /**
    * gives back an H-valence error when calculating lipophilicity
    */
    public boolean getHValenceError()
    {
        return hValenceError;
    }

    /**
     * Returns true when the pH has crossed the midpoint of an atom's bpKa/apKa pair since the
     * current major pH, and moves the major pH there. For bpKa 9 and apKa 4 (midpoint 6.5), going
     * from 6 to 7 gives d1 = 1 and d2 = -1, so the check fires.
     */
    private boolean isNewpKaCalc(double actpH)
    {
        if (actpH == pHLower) {
            this.io = new int[ionCount];
            io = atomiclogP.ionizer.getIonizableAtoms();

            // At pHLower the pKa values are recalculated and stored again.
            atomiclogP.ionizer.calcpKa(0.0);
            atomiclogP.ionizer.recalcSpeciesOrder(actpH);
            atomiclogP.ionizer.calcMsDistribution(actpH);

            this.bpKa = new double[ionCount];
            this.apKa = new double[ionCount];

            for (int i = 0; i < ionCount; i++) {
                bpKa[i] = Double.NaN;
                apKa[i] = Double.NaN;
                bpKa[i] = atomiclogP.ionizer.getpKa(io[i], 1);
                apKa[i] = atomiclogP.ionizer.getpKa(io[i], -1);
            }
        }

        double d1, d2;
        for (int i = 0; i < ionCount; i++) {
            if (Double.isNaN(bpKa[i]) || Double.isNaN(apKa[i]))
                continue;
            // d1 and d2 are twice the signed distances of the current pH and the major pH from the
            // midpoint. A pH exactly on the midpoint does not count as a crossing, and pairs 12 or
            // more units apart are never checked.
            d1 = 2.00 * actpH - (bpKa[i] + apKa[i]);
            d2 = 2.00 * atomiclogP.ionizer.majpH - (bpKa[i] + apKa[i]);
            // the pH crossed the midpoint of the basic/acidic pKa pair
            if (d1 * d2 < 0.00 && Math.abs(bpKa[i] - apKa[i]) < 12.00) {
                atomiclogP.ionizer.setMajorpH(actpH);
                return true;
            }
        }
        return false;
    }

    /**
     * After a crossing, a fresh clone of the caller's molecule is taken, so species generation
     * starts from the original structure.
     */
    private void calcNewMicroSpecSet(double pH)
    {
        if (isNewpKaCalc(pH)) {
            this.molCopy = this.mol.cloneMoleculeWithDocument();
            atomiclogP.ionizer.setMolecule(molCopy);
            atomiclogP.ionizer.calcMicroSpecies();
            atomiclogP.ionizer.calcMsDistribution(pH);
        }
    }

}
