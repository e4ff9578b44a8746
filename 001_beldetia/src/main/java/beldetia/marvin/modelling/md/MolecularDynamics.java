package beldetia.marvin.modelling.md;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
* A molekuladinamika alap osztalya
*<BR>
* A MolecularDynamics class ezt a metodusokat tartalmazza:
*<LI> public MolecularDynamics();
*<LI> public MolecularDynamics(Molecule mol);
*<LI> public MolecularDynamics(Molecule mol, int stepno);
*<LI> public void setForceField(String forcefield);
*<LI> public void setIntegrator(String integrator);
*<LI> public void setStepNo(int stepno);
*<LI> public void setTimeStep(String timestep);
*<LI> public void setTemperature(double temperature);
*<LI> public void setTrajectory(String mol, String filename);
*<LI> public void setDebugLevel(int debuglevel, String debugfile);
*<LI> public void setInputMolecule(Molecule mol);
*<LI> public Molecule RunMD();
*<LI> public void InitMD() throws MDException;
*<LI> public Molecule NextStep() throws MDException;
*<LI> public int getStepNo();
*<LI> public double getTimeStep();
*<LI> public double getCurrentStepNo();
*<LI> public double getElapsedTime();
*
* @see Molecule
* @see MDException
* @see beldetia.formats.MolExporter
* @see DreidingFF
* @see Integrator
* @see XtcExport
*
*/

public class MolecularDynamics {
	private Molecule mol = null;						// Template molekula
	
	private double steptime = 0.1;						// MD ido lepes, fs (1E-15 sec)
	private int stepno = 1000;							// MD ido lepesek szama
	
	private int forcefieldtype = 1;						// A Force field tipusa, 0-not 1-dreiding 2-mmff f.code
	private int integratortype = 1;						// MD integrator tipusa, 0-not 1-VelocityVerlet 2-PositionVerlet 3-Leapfrog 4-StabilizedVelocityVerlet

	private double temperature = 300;					// Szobahomerseklet, 300 kelvin
	
	private int elapsedstep = 0;
	private double elapsedtime = 0;
	
	final static int FF_NOTKNOWN = 0;					// Nem ismert force field
	final static int FF_DREIDING = 1;					// Dreiding force field	
	final static int FF_MMFF = 2;						// MMFF force field
	
	final static int INT_NOTKNOWN = 0;					// Nem ismert inntegralo
	final static int INT_VELOCITYVERLET = 1;			//Velocity Verlet integralo
	final static int INT_POSITIONVERLET = 2;			//Position Verlet integralo
	final static int INT_LEAPFROG = 3;					//Leapfrog integralo
	final static int INT_STABILIZEDVELOCITYVERLET = 4; 	// Stabilized Velocity Verlet integrator

	private ForceField ff = null;
	private Integrator integrator = null;
	
	
	public static final int TRAJ_NONE = 0;
	public static final int TRAJ_XTC = 1;
	public static final int TRAJ_MOL = 2;
	public static final int TRAJ_SDF = 2;
	
	private int trajectorytype = TRAJ_NONE;				// Trajektoria filba toltes tipusa
	private String trajectoryfile = "-";				// Trajektoria fileba toltes helye
	OutputStream trajectorystream = null;
	MolExporter trajectorymolexporter;					// Trajektoria molexporter
	XtcExport trajectoryxtcexport;
	
	/**
	* MolecularDynamics() Default kontruktor
	*/
	
	public MolecularDynamics() {
	}

	/**
	* MolecularDynamics(Molecule mol)<BR>
	* Initializing constructor
	* @see Molecule
	*/
	
	public MolecularDynamics(Molecule inputmol) throws MDException {
		setInputMolecule(inputmol);
	}
	
	/**
	* MolecularDynamics(Molecule mol, int stepno) Initializing constructor
	* @see Molecule
	*/
	
	public MolecularDynamics(Molecule inputmol, int steps) throws MDException {
		setInputMolecule(inputmol);
		setStepNo(steps);
	}
	
	/**
	* void setForceField(String forcefieldstr)<br>
	* Forcefield beallitasa
	* possible forcefields:
	* <li>DREIDING
	*/
	
	public void setForceField(String ffstr) {
		if (ffstr != null) {			
			// A non-null name other than dreiding leaves the current force field unchanged. Only
			// null restores the default.
			if (ffstr.equalsIgnoreCase("dreiding"))
				forcefieldtype = FF_DREIDING;
		} else {
			forcefieldtype = FF_DREIDING;		// Default forcefield
		}
	}
	
	/**
	* void setIntegrator(String inegratorstr)<br>
	* Integrator beallitasa
	* possible integrators:
	* <li> VELOCITYVERLET
	* <li> POSITIONVERLET
	* <li> LEAPFROG
	* <li> STABILIZEDVELOCITYVERLET
	*/
	
	public void setIntegrator(String intstr) {
		// Unrecognized non-null names, including "velocityverlet" itself, keep the previous
		// integrator. Only null resets to INT_VELOCITYVERLET.
		if (intstr != null) {
			if (intstr.equalsIgnoreCase("positionverlet"))
				integratortype = INT_POSITIONVERLET;
			if (intstr.equalsIgnoreCase("leapfrog"))
				integratortype = INT_LEAPFROG;
			if (intstr.equalsIgnoreCase("stabilizedvelocityverlet"))
				integratortype = INT_STABILIZEDVELOCITYVERLET;
		} else {
			integratortype = INT_VELOCITYVERLET;
		}
	}
	
	/**
	* void setStepNo(int stepno)<br>
	* Molekuladinamikai lepesszam beallitasa
	* @param stepno
	*/
	
	public void setStepNo(int stepnumber) {
		// Zero or negative counts become 1, so RunMD always runs at least one step.
		if (stepnumber > 0 ) {
			stepno = stepnumber;
		} else {
			stepno = 1;
		}
	}
	
	/**
	* void setTimeStep(String timestepstr)<br>
	* Molekuladinamika idolepes ido beallitasa (femtoszekundum 1E-15 sec)
	* @param steptimestr
	*/
	
	public void setTimeStep(String steptimestr) {
		if (steptimestr != null && steptimestr.length() > 0) {
			// Double.valueOf throws NumberFormatException for unparsable text. The value is not
			// range-checked here.
			steptime = Double.valueOf(steptimestr).doubleValue();
		} else {
			steptime = 0.1;		// 0.1 femtoseconds default time step 
		}
	}

	/**
	* void setTemperature(double temperatureK)<br>
	* Temperature beallitasa (Kelvinben)
	* @param temperatureK
	*/

	public void setTemperature(double temperatureK) {
		// Zero kelvin is accepted. Only negative values fall back to 300 K.
		if (temperatureK >= 0) {
			temperature = temperatureK;
		} else {
			temperature = 300;	// 300 Kelvin default temperature
		}
	}

	/**
	* void setTrajectory(String trajectorytype, String trajectoryfile)<br>
	* MD trajektoria file tipusanak valasztasa<br>
	* possible trajectory file types:
	* <li> MOL file
	* <li> SDF file
	* if file equals "" (in parameter) a trajectory data are placed to default (UNIX) stdout 
	* @param trajectorytype
	* @param trajectoryfile
	*/
	
	public void setTrajectory(String trajtype, String trajfile) {		
		trajectoryfile = trajfile;;
		
		// Null, empty or "-" selects standard output. A file that cannot be opened also falls back
		// to standard output, with no error reported.
		if (trajectoryfile != null && trajectoryfile.length() > 0 && !trajectoryfile.equals("-")) {
			try {
				trajectorystream = new FileOutputStream(trajectoryfile);
			} catch (IOException e) {
				trajectoryfile = "-";
				trajectorystream = System.out;
			}
		} else {
			trajectoryfile = "-";
			trajectorystream = System.out;
		}
		
		// Any type other than mol or sdf, and any exporter creation failure, leaves TRAJ_NONE, so
		// saveTrajectory writes nothing.
		trajectorytype = TRAJ_NONE; 
		if (trajtype != null && trajtype.length() > 0) {
			
			if (trajtype.equalsIgnoreCase("mol")) {
				trajectorytype = TRAJ_MOL;
				
				try {
					trajectorymolexporter = new MolExporter(trajectorystream, "mol");
				} catch (MolFormatException ex2) {
					trajectorytype = TRAJ_NONE;
				} catch (IllegalArgumentException ex3) {
					trajectorytype = TRAJ_NONE;				
				} catch (IOException ex4) {
					trajectorytype = TRAJ_NONE;
				}
			}
			
			if (trajtype.equalsIgnoreCase("sdf")) {
				trajectorytype = TRAJ_SDF;
				
				try {
					trajectorymolexporter = new MolExporter(trajectorystream, "sdf");
				} catch (MolFormatException ex2) {
					trajectorytype = TRAJ_NONE;
				} catch (IllegalArgumentException ex3) {
					trajectorytype = TRAJ_NONE;					
				} catch (IOException ex4) {
					trajectorytype = TRAJ_NONE;
				}
			}
		}
	}
	
	/**
	* void setDebugLevel(int debuglevel, String debugfile)<br>
	* Debug eredmeny fajl lehetosegek beallitasa
	* @param debuglevel
	* @param outputfile
	*/
	
	public void setDebugLevel(int level, String debugoutputstr) {
		// Debug is shared through static fields, so this level and stream apply to every instance
		// and integrator.
		Debug.debuglevel = level;
		
		// Levels are bit flags: 1 integrator internals, 2 state after each step, 4 per-step
		// energies and coordinates, 8 parameters and input atoms.
		if (Debug.debuglevel > 0) {
			FileOutputStream debugfile; 

			if (debugoutputstr != null && debugoutputstr.length() > 0 && !debugoutputstr.equals("-")) {
				try {
					debugfile = new FileOutputStream(debugoutputstr);
					Debug.debugstream = new PrintStream(debugfile);
				} catch (IOException e) {
					Debug.debugstream = System.err;
				}
			}
			else 					// Nincs fajlnev, stderr-re irjuk
				Debug.debugstream = System.err; 
			
			// This lists the parameters as set at this moment, so setters called afterwards are
			// not reflected.
			if ((Debug.debuglevel & 8) > 0) {
				Debug.debugstream.println("Calculation parameters:");
				Debug.debugstream.println("Forcefield code: " + forcefieldtype);
				Debug.debugstream.println("Integrator code: " + integratortype);
				Debug.debugstream.println("Steptime: " + steptime + " fs");
				Debug.debugstream.println("Stepno: " + stepno);
				Debug.debugstream.println("Debuglevel: " + Debug.debuglevel);
				Debug.debugstream.println("Debugoutput: " + debugoutputstr + "\n\n");
			}				
		} else {
			// Negative levels are normalized to 0.
			Debug.debuglevel = 0;
			Debug.debugstream = System.err;
		}		 
	}
	
	/**
	* void setInputMolecule(Molecule mol)<br>
	* A MolecularDynamics sablonmolekulajanak beallitasa
	* MD utan a mol vegallapotat tartalmazza
	* @param mol a molekula, amibol felepul az MD
	* @see Molecule
	*/
	
	public void setInputMolecule(Molecule inputmol) throws MDException {
		int atoms, i;
		MolAtom a;
		
		// The field is assigned before the check, so after an MDException the instance still holds
		// the rejected null or empty molecule.
		mol = inputmol;
		
		if (!(mol == null || mol.isEmpty())) {
			if ((Debug.debuglevel & 8) > 0) {
				atoms = mol.getAtomCount();
				Debug.debugstream.println("Atom number: " + atoms);
				Debug.debugstream.println("No.\tRendszam\tTomeg\tX\tY\tZ\n");	
				for (i = 0; i < atoms; i++) {
					a = mol.getAtom(i);
					Debug.debugstream.println(i + "\t" + a.getAtno() + "\t" + a.getMass() + "\t" +
								a.getX() + "\t" + a.getY() + "\t" + a.getZ());
				}
				Debug.debugstream.println();
			}
		} else {
			throw new MDException("Molecule is empty");		// Nullaval vagy empty molekulaval nem lehet MDt csinalni 
		}	
	}		
	
	/**
	* int getStepNo()<br>
	* Az utoljara beallitott lepesszam
	*/
	
	public int getStepNo() {
		return stepno;
	}
		
	/**
	* double getTimeStep()<br>
	* Az utoljara beallitott ido lepes (fs)
	*/
	
	public double getTimeStep() {
		return steptime;
	}	
	
	/**
	* double getCurrentStepNo()<br>
	* Az aktualis szimulacio lepesszam, amikben az MD jar
	*/
	
	public double getCurrentStepNo() {
		// Returns the int step counter as a double. InitMD resets it to zero, and NextStep keeps
		// adding to it.
		return elapsedstep;
	}
	
	/**
	* double getElapsedTime()<br>
	* Az eddig eltelt szimulacios ido (fs)
	*/
	
	public double getElapsedTime() {
		return elapsedtime;
	}	
	/**
	* void InitMD()<br>
	* Molekuladinamikak alal kell hogy integrato, force field inicializalasa
	* @throws MDException
	*/
	
	public void InitMD() throws MDException {
				// Every force field code, unknown ones included, ends up as DreidingFF.
				switch (forcefieldtype) {
				case FF_DREIDING:
				default:
					ff = new DreidingFF(mol);
					if ((Debug.debuglevel & 1) > 0)
						Debug.debugstream.println("Dreiding Force field selected");					
				}				
				
				// Any code not matched below, INT_VELOCITYVERLET included, selects VelocityVerlet.
				switch(integratortype) {
				case INT_POSITIONVERLET:
					integrator = new PositionVerlet(mol, ff);
					break;
				case INT_LEAPFROG:
					integrator = new LeapFrog(mol, ff);
					break;
				case INT_STABILIZEDVELOCITYVERLET:
					integrator = new StabilizedVelocityVerlet(mol, ff);
					break;
				default:
					integrator = new VelocityVerlet(mol, ff);
					break;
			}
		
			// The step time is set before the temperature because PositionVerlet uses dt when it
			// rebuilds its previous positions from the velocities. PositionVerlet also rejects a
			// non-positive step here with an MDException.
			integrator.setStepTime(steptime);
			integrator.setTemperature(temperature);
					
			// Lepes- es idoszamlalok nullazasa
			elapsedstep = 0;
			elapsedtime = 0;		
	}
	
	/**
	* Molecule RunMD()<br>
	* Az MD futtatasa a parameterben kapott mol molekulara
	*/

	public Molecule RunMD() throws MDException {
		int s;					// Lelepes szamlalo
		MDException mde;
		double pot, kin, sum;		// Energiakat tarolom, hogy ne szamoljam ket helyen (pl. debug-nal)
		// x, y and z of each atom are interleaved, so atom i sits at 3i, 3i+1 and 3i+2.
		double[] c = new double[(int) (mol.getAtomCount() * 3)];		// Koordinatak vektora

		// This builds a new force field and integrator and zeroes the counters, so every RunMD
		// starts over from the coordinates currently in mol.
		InitMD();

		if ((Debug.debuglevel & 4) > 0) {
			Debug.debugstream.println("Step time: " + steptime + " fs");
			Debug.debugstream.println("Step number: " + stepno);					
		}

		for(s=0; s < stepno; s++) {
			// Update() makes a fresh iterator each call. Its next() runs one step and hands back
			// an MDException as a value, or null on success, so the exception is rethrown here.
			mde = (MDException) integrator.Update().next();			
			if (mde != null)
				throw mde;
			
			elapsedstep++;
			elapsedtime=elapsedtime+steptime;
			
			// TRAJ_SDF has the same value as TRAJ_MOL, so an sdf trajectory also passes this test.
			// Without debug bit 4 or a trajectory, coordinates reach mol only after the loop.
			if ((Debug.debuglevel & 4) > 0 || 
				trajectorytype == TRAJ_MOL ||
				trajectorytype == TRAJ_XTC) {
				
				c = integrator.getCoordinates();
				
				// Energiak es vektorok kiiratasa, ha kell
				if ((Debug.debuglevel & 4) > 0) {
					pot = integrator.getPotentialEnergy();
					kin = integrator.getKineticEnergy();
					sum = kin + pot;

					Debug.debugstream.println("Stepno: " + elapsedstep);
					Debug.debugstream.println("Steptime: " + steptime);
					Debug.debugstream.println("Time: " + elapsedtime);				
					Debug.debugstream.println("Pot. energy: " + pot + " kcal/mol");
					Debug.debugstream.println("Kin. energy: " + kin + " kcal/mol");
					Debug.debugstream.println("Sum. energy: " + sum + " kcal/mol");
					Debug.debugstream.println("Temperature: " + integrator.getTemperature() + " K");
					
					Debug.debugstream.println("\t\tx\ty\tz");
					for (int i = 0; i < mol.getAtomCount(); i++) {				
						Debug.debugstream.println(i + ".\t" + c[i * 3] + "\t" +
												c[i * 3 + 1] + "\t" + 
												c[i * 3 + 2]);					
					}
					Debug.debugstream.println();
				}
				
				// Lepes ebresztett atomkoordinatainak elmentese a molekula objektumba				
				integrator.storeCoordinates(mol, c);
				// A lepes mentese a trajektoria fajlba
				saveTrajectory(mol);				
			}			
		}
				
		// A vegen minden esetben letarolja a dinamikaban levo molekula koordinatait :-}
		pot = integrator.getPotentialEnergy();
		kin = integrator.getKineticEnergy();
		sum = kin + pot;
		// This always runs, so mol holds the final coordinates even when no step stored them
		// inside the loop.
		integrator.storeCoordinates(mol, integrator.getCoordinates());
		
		// For example, 1000 steps of 0.1 fs add up to about 100 fs. Repeated addition can leave a
		// rounding tail in this text.
		mol.setComment("Time " + Double.toString(elapsedtime) + " fs");
		mol.setProperty("Energy", Double.toString(sum));
		
		return mol;
	}

	/**
	* Molecule NextStep()<br>
	* MD futtatasa az elozo lepesek utan
	*/

	public Molecule NextStep() throws MDException {
		double[] c;					// ideiglenes koordinata vektor
		double pot, kin, sum;		// Energiakat tarolom, hogy ne szamoljam ket helyen (pl. debug-nal)
		MDException mde;
			
		// NextStep needs InitMD or RunMD to have run first, since integrator stays null until
		// then. The step counters advance before the integrator runs, so they stay advanced if the
		// step fails.
		stepno++;
		elapsedstep++;
		elapsedtime=elapsedtime+steptime;
		c = new double[(int) (mol.getAtomCount() * 3)];	
			
		mde = (MDException) integrator.Update().next();			
		if (mde != null)
			throw mde;
			
		// Energia szamolas
		pot = integrator.getPotentialEnergy();
		kin = integrator.getKineticEnergy();
		sum = kin + pot;
			
		// Vektorok kiiratasa, ha kell
		if ((Debug.debuglevel & 4) > 0) {
			Debug.debugstream.println("Stepno: " + elapsedstep);			
			Debug.debugstream.println("Steptime: " + steptime);
			Debug.debugstream.println("Time: " + elapsedtime);				
			Debug.debugstream.println("Pot. energy: " + pot + " kcal/mol");
			Debug.debugstream.println("Kin. energy: " + kin + " kcal/mol");
			Debug.debugstream.println("Sum. energy: " + sum + " kcal/mol");
			Debug.debugstream.println("Temperature: " + integrator.getTemperature() + " K");
			c = integrator.getCoordinates();
			for (int i = 0; i < c.length; i += 3) {
				Debug.debugstream.println("\t\tx\ty\tz");				
				Debug.debugstream.println(i + ".\t" + c[i] + "\t" + c[i + 1] + "\t" + c[i + 2]);
			}
		}

		// Lepes ebresztett atomkoordinatainak elmentese a molekula objektumba
		c = integrator.getCoordinates();
		integrator.storeCoordinates(mol, c);
		saveTrajectory(mol);				

		// Lepesszam es energia a molekula megjegyzesebe es tulajdonsagai koze
		mol.setComment("MD Step " + Double.toString(elapsedstep));
		// The comment above shows elapsedstep widened to double, e.g. "MD Step 5.0". Energy holds
		// kinetic plus potential energy as text.
		mol.setProperty("Energy", Double.toString(sum));
		
		return mol;
	}	
    
    private void saveTrajectory(Molecule mol) {
    	// Only mol and sdf exports are written. A write failure is printed and the run continues.
    	if (trajectorytype == TRAJ_MOL || trajectorytype == TRAJ_SDF) {
			try {
				trajectorymolexporter.write(mol);
			} catch (IOException ex0) {
				ex0.printStackTrace();
			}
		}
    }
}
