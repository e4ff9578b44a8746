package beldetia.marvin.modelling.md;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Iterator;

/**
* Position Verlet nagyon egyszeru molekuladinamika. Nehezen "elromlik",
* konnyen instabillla valik.
<br>
* The PositionVerlet class implements these methods and members:
<LI>public PositionVerlet(Molecule mol, ForceField ff) throws MDException;
<LI>public void setStepTime(double dt) throws MDException;
<LI>public void setTemperature(double temperature) throws MDException;
<LI>public Iterator Update();
<LI>class UpdateData implements Iterator;
<LI>public double getPotentialEnergy();
<LI>double dt;  	// Timestep
<LI>ForceField ff;		// Force field
<br>
* @see Molecule
* @see MDException
* @see ForceField
* @see MolecularDynamics
* @see VelocityVerlet
* @see StabilizedVelocityVerlet
* @see LeapFrog */

public class PositionVerlet extends MDTools implements Integrator {
	double[] c_next, c_prev;	// koordinatatektorok
	double[] a, grad;			// gyorsulasvektor, gradiens vektor
	double potenergy = 0;			// Potencial energia
	double dt = 1;
	ForceField ff = null;

	/**
	* PositionVerlet(Molecule mol, ForceField ff)<br>
	* Konstruktora
	@param mol
	@param ff
	@throws MDException MD erreur
	*/
	
	public PositionVerlet(Molecule mol, ForceField forcefield) throws MDException {
		super(mol);
	
		// Forces come only from ff, so a null one is rejected up front.
		if (forcefield == null) {
			throw new MDException("Force field must be initialized before intergrator called.");
		}
		
		// All four arrays follow the interleaved x, y, z layout of coords, with 3 entries per
		// atom.
		a = new double[(int) (atomcount * 3)];	// Koordinatahoz format igazitom, 3D-ben van rendesen 
		c_next = new double[(int) (atomcount  * 3)];		
		c_prev = new double[(int) (atomcount  * 3)];
		grad =  new double[(int) (atomcount  * 3)];
		ff = forcefield;

		// c_prev starts equal to coords, which means zero velocity until setTemperature rebuilds
		// c_prev from the velocities.
		for (int i = 0; i < atomcount * 3; i++) {
			c_prev[i] = coords[i];
			c_next[i] = coords[i];		// masolom a kezdeti koordinatakat
			grad[i] = 0;
			a[i] = 0;
		}
	}

	/**
	* public void setStepTime(double dt)<br>
	* Idolepes beallitasa. Mindig FEMTOSZEKUNDUM (1 fs (1E-15 sec))
	@param dt
	*/
	
	public void setStepTime(double femtosectimestep) throws MDException {
		if (femtosectimestep <= 0)
			throw new MDException("Time step should be positive.");
		
		dt = femtosectimestep;
	}

	/**
	* public void setTemperature(double temperature)<br>
	* Homerseklet beallitasa Kelvinben; az elozo koordinatakat a sebessegekbol ujraszamolja.
	@param temperature
	*/
	
	public void setTemperature(double temperature) throws MDException {
		super.setTemperature(temperature);

		if ((Debug.debuglevel & 4) > 0)		
			Debug.debugstream.println("Temperature position update");
		
		// This computes x(t-dt) = x(t) - v*dt; e.g. x 1.0, v 0.01 and dt 0.5 give 0.995. It uses
		// the dt in force at call time, so setStepTime must come first.
		for (int i = 0; i < atomcount * 3; i++)
			c_prev[i] = coords[i] - (velocities[i] * dt); 
	}

	/**
	* double getPotentialEnergy()
	* Potencialis energia
	*/
	
	public double getPotentialEnergy() {
		return potenergy;
	}
	
	class UpdateData implements Iterator {

		/**
		 * The iterator never ends. Each next() is one step, returning the MDException it hit or
		 * null on success.
		 */
		public boolean hasNext() {
			return true;
		}

		public Object next() {
			MolAtom matom;		// atom objektum
			int atom, ctmp;
			double matommass;  // Egy atom tomegt szedem ki ezzel

			if ((Debug.debuglevel & 1) > 0) {
				Debug.debugstream.println("NEXT MD step...");
				Debug.debugstream.println("Next atomcount:" + atomcount);
				Debug.debugstream.println("Next length:" + coords.length);				
				Debug.debugstream.println("Step time: " + dt + " fs");
				Debug.debugstream.println("Previous coordinates (x y z) Angstrom");
				for (int k=0; k < atomcount; k++)
					Debug.debugstream.println(k + ".\t" + "\t" + c_prev[k*3] + "\t" + c_prev[k*3 + 1] + "\t" + c_prev[k*3 + 2]);
				Debug.debugstream.println();

				Debug.debugstream.println("Coordinates (x y z) Angstrom");
				for (int k=0; k < atomcount; k++) {
					matom = mdmol.getAtom(k);
					matommass = matom.getMass();
					Debug.debugstream.println(k + ".\t" + matommass + "\t" + coords[k*3] + "\t" + coords[k*3 + 1] + "\t" + coords[k*3 + 2]);
				}
				Debug.debugstream.println();

				Debug.debugstream.println("Next coordinates (x y z) Angstrom");
				for (int k=0; k < atomcount; k++)
					Debug.debugstream.println(k + ".\t" + "\t" + c_next[k*3] + "\t" + c_next[k*3 + 1] + "\t" + c_next[k*3 + 2]);
				Debug.debugstream.println();			
				Debug.debugstream.println("Velocities (x y z) Angstrom/femtosecond");
				for (int k=0; k < atomcount; k++)
					Debug.debugstream.println(k + ".\t" + velocities[k*3] + "\t" + velocities[k*3 + 1] + "\t" + velocities[k*3 + 2]);
				Debug.debugstream.println();
			}

			// Force field szerint kert gradiens, potencialis energia szamolas
			try {
			 	// A force field failure is returned rather than thrown, before coords or c_prev
			 	// are touched in this step.
			 	grad = ff.Force(coords);
				potenergy = ff.Energy(coords);
			} catch (MDException e) {
					return e;
			}
			
			// Acceleration is -0.00041868 * gradient / mass; e.g. gradient 10 and mass 12 give
			// about -0.000349.
			for (atom = 0; atom < atomcount; atom++ ) {
				matom = mdmol.getAtom(atom);
				matommass = matom.getMass();

				// Gyorsulas a gradiensbol es az atomtomegbol (Angstrom/fs^2)
				for (int j = 0; j < 3; j++)
					a[atom * 3 + j] =  ((-0.00041868 * grad[atom * 3 + j]) / matommass);
			}

			if ((Debug.debuglevel & 1) > 0)  {
				Debug.debugstream.println("Accelerations (x y z) Angstrom/femtosecond^2");
				for (int k=0; k < atomcount; k++)
					Debug.debugstream.println(k + ".\t" + a[k*3] + "\t" + a[k*3 + 1] + "\t" + a[k*3 + 2]);
				Debug.debugstream.println();
			}

			// Verlet szerint uj koordinata vektor szamolasa a kovetkezo idolepesre
			// x(t+dt) = 2*x(t) - x(t-dt) + a * dt^2
			for (atom = 0; atom < atomcount; atom++ ) {
				for (int j = 0; j < 3; j++)	{
					ctmp = 3 * atom + j;
					// For example, x 1.0, previous 0.9 and a 0 give 1.1. Velocity is the central
					// difference over two steps: (1.1 - 0.9) / (2*dt).
					c_next[ctmp] =  (2*coords[ctmp]) - c_prev[ctmp] + (a[ctmp] * dt * dt);
					velocities[ctmp] = (c_next[ctmp] - c_prev[ctmp]) / (2 * dt);
				}
			}

			// koordinatak beallitasa
			System.arraycopy(coords, 0, c_prev, 0, coords.length);

			// The copy into c_prev just above must precede this call, so the next step has x(t) as
			// its previous positions.
			try {					
				setCoordinates(c_next);
			} catch (MDException e) {
				return e;
			}
			if ((Debug.debuglevel & 2) > 0) {
				Debug.debugstream.println("After MD step...");				
				Debug.debugstream.println("Coordinates (x y z) Angstrom");
				for (int k=0; k < atomcount; k++)
					Debug.debugstream.println(k + ".\t" + coords[k*3] + "\t" + coords[k*3 + 1] + "\t" + coords[k*3 + 2]);

				Debug.debugstream.println("Velocities (x y z) Angstrom/femtosecond");
				for (int k=0; k < atomcount; k++)
					Debug.debugstream.println(k + ".\t" + velocities[k*3] + "\t" + velocities[k*3 + 1] + "\t" + velocities[k*3 + 2]);
			}

			return null;
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
	
	/**
	* Returns a new UpdateData instance
	* (its next() performs one Position-Verlet step) */

	public Iterator Update() {
		return new UpdateData();
	}
}
