/*
 * Advances a molecular dynamics run one velocity Verlet step per call to next() on the iterator
 * from Update(), then damps velocities if the run gets too hot. Each step does a half-kick with
 * the stored accelerations, moves the coordinates, asks the force field for gradient and energy at
 * the new positions, and does a second half-kick with the new accelerations. Two temperature
 * checks follow: the hottest single atom against 100 times the target, then the overall
 * temperature against the target. Coordinates, velocities and accelerations carry over between
 * steps, so each step depends on the one before it.
 */
package beldetia.marvin.modelling.md;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Iterator;

/**
 * Velocity Verlet integrator that rescales velocities when the temperature
 * gets too high.
 */
public class StabilizedVelocityVerlet extends MDTools implements Integrator {

    /**
     * Energy from the last successful force field call; stays 0 until the first step.
     */
    double potenergy = 0;
    /**
     * Flat arrays of length 3*atomcount indexed atom*3+axis; acceleration is read by the next
     * step's first half-kick, while grad is replaced by the force field's array each step.
     */
    double[] acceleration, grad;
    /**
     * Step length in femtoseconds, read afresh on every step.
     */
    double dt = 1.0;
    ForceField ff = null;

    /**
     * Creates a Verlet object.
     */
    public StabilizedVelocityVerlet(Molecule mol, ForceField forcefield) throws MDException {
        super(mol);
        if( forcefield==null ) throw new MDException("Force field must be initialized before intergrator called.");
        // Accelerations start at zero, so the first step's first half-kick leaves velocities
        // unchanged.
        acceleration = new double[atomcount * 3];
        grad = new double[atomcount * 3];
        ff = forcefield;
        for (int i = 0; i < 3 * atomcount; i++) {
            grad[i] = 0;
            acceleration[i] = 0;
        }
    }

    /**
     * Takes effect from the next call to next(), since dt is read inside each step.
     */
    public void setStepTime(double femtosectimestep) {
        dt = femtosectimestep;
    }

    public double getPotentialEnergy() {
        return potenergy;
    }

    class UpdateData implements Iterator {

        public boolean hasNext() {
            // The iterator never ends on its own; the caller decides how many steps to run.
            return true;
        }

        public Object next() {
            // Limits are taken from the inherited target temperature at each step, so a target of
            // 300 gives 300 for the total and 30000 for the hottest atom.
            double tLimit = temperature;
            double tMaxLimit = 100*temperature;
            if ((Debug.debuglevel & 1) > 0) {
                Debug.debugstream.println("NEXT MD step...");
                Debug.debugstream.println("Next atomcount:" + atomcount);
                Debug.debugstream.println("Next length:" + coords.length);
                Debug.debugstream.println("Step time: " + dt + " fs");
                Debug.debugstream.println();
                Debug.debugstream.println("Coordinates (x y z) Angstrom");
                for (int i = 0; i < atomcount; i++) {
                    MolAtom matom = mdmol.getAtom(i);
                    double matommass = matom.getMass();
                    Debug.debugstream.println(i + ".\t" + matommass + "\t" + coords[i * 3] + "\t" + coords[i * 3 + 1] + "\t" + coords[i * 3 + 2]);
                }
                Debug.debugstream.println();
                Debug.debugstream.println("Velocities (x y z) Angstrom/femtosecond");
                for (int i = 0; i < atomcount; i++) {
                    Debug.debugstream.println(i + ".\t" + velocities[i * 3] + "\t" + velocities[i * 3 + 1] + "\t" + velocities[i * 3 + 2]);
                }
                Debug.debugstream.println();
            }

            // First half-kick, then drift: with v=0, a=0.2 and dt=1, v becomes 0.1 and the
            // coordinate moves by 0.1.
            for (int i = 0; i < atomcount * 3; i++) {
                velocities[i] = velocities[i] + acceleration[i] * dt / 2.0;
                coords[i] = coords[i] + velocities[i] * dt;
            }

            // Calculate the new accelerations
            try {
                // Forces must come after the drift, because the new accelerations belong to the
                // updated positions.
                grad = ff.Force(coords);
                potenergy = ff.Energy(coords);
            } catch (MDException e) {
                // The failure is handed back as the iterator element; by then the coordinates have
                // moved and velocities have had one half-kick, while accelerations keep their old
                // values.
                return e;
            }
            // Tracks the largest m*|v|^2 of any single atom after the second half-kick.
            double maxMV2 = 0; // maximum over atoms of m*v^2
            for (int i = 0; i < atomcount; i++) {
                MolAtom matom = mdmol.getAtom(i);
                double matommass = matom.getMass();
                double atMV2 = 0;
                for (int j = 0; j < 3; j++) {
                    int idx = i * 3 + j;
                    // Acceleration is the negative gradient times a fixed factor divided by the
                    // atom's mass, so atoms move downhill in energy.
                    acceleration[idx] = -0.00041868 * grad[idx] / matommass;
                    velocities[idx] = velocities[idx] + acceleration[idx] * dt / 2.0;
                    atMV2 += velocities[idx] * velocities[idx];
                }
                atMV2 *= matommass;
                if( atMV2 > maxMV2 ) maxMV2 = atMV2;
            }

            // Turns the hottest atom's m*v^2 into a temperature value with fixed factors, dividing
            // by 3 for its three velocity components.
            double maxtemp = maxMV2*4186.8/6.02214199e+23/1.3806505e-23/3/0.00041868;
            double temp = getTemperature();
            if( maxtemp > tMaxLimit ){
                // Because kinetic energy goes with v^2, scaling by sqrt(limit/actual) cuts it by
                // exactly that ratio: 40000 against 30000 gives about 0.866, applied to every
                // atom.
                double scale = Math.sqrt( (tMaxLimit)/(maxtemp) );
                if ((Debug.debuglevel & 4) > 0) {
                    Debug.debugstream.println("Max temperature getting too high: " + maxtemp + "(" + temperature + ")");
                    Debug.debugstream.println("Scaling velocities by: " + scale);
                }
                for( int i=0; i<3*atomcount; i++ ){
                    velocities[i] *= scale;
                    // Accelerations shrink by the same factor, which also shrinks the next step's
                    // first half-kick.
                    acceleration[i] *= scale;
                }
                if ((Debug.debuglevel & 4) > 0)
                    Debug.debugstream.println("New temperature is: " + getTemperature());
                // Recomputed so the second check sees the velocities after the first rescale.
                temp = getTemperature();
            }
            if( temp > tLimit ){
                // With a temperature of 450 and a limit of 300, every velocity is multiplied by
                // sqrt(2/3), about 0.816.
                double scale = Math.sqrt( (tLimit)/temp );
                if ((Debug.debuglevel & 4) > 0) {
                    Debug.debugstream.println("Temperature getting too high: " + temp + "(" + temperature + ")");
                    Debug.debugstream.println("Scaling velocities by: " + scale);
                }
                for (int i = 0; i < 3 * atomcount; i++) {
                    velocities[i] *= scale;
                    acceleration[i] *= scale;
                }
                if ((Debug.debuglevel & 4) > 0)
                    Debug.debugstream.println("New temperature is: " + getTemperature());
            }
            if ((Debug.debuglevel & 2) > 0) {
                Debug.debugstream.println("After MD step...");

                Debug.debugstream.println("Accelerations (x y z) Angstrom/femtosecond^2");
                for (int i = 0; i < atomcount; i++) {
                    Debug.debugstream.println(i + ".\t" + acceleration[i * 3] + "\t" + acceleration[i * 3 + 1] + "\t" + acceleration[i * 3 + 2]);
                }
                Debug.debugstream.println();

                Debug.debugstream.println("Coordinates (x y z) Angstrom");
                for (int i = 0; i < atomcount; i++) {
                    Debug.debugstream.println(i + ".\t" + coords[i * 3] + "\t" + coords[i * 3 + 1] + "\t" + coords[i * 3 + 2]);
                }
                Debug.debugstream.println();

                Debug.debugstream.println("Velocities (x y z) Angstrom/femtosecond");
                for (int i = 0; i < atomcount; i++) {
                    Debug.debugstream.println(i + ".\t" + velocities[i * 3] + "\t" + velocities[i * 3 + 1] + "\t" + velocities[i * 3 + 2]);
                }
            }
             // Null marks a completed step.
             return null;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    public Iterator Update() {
        // Each call makes a new iterator, but all of them act on the same shared arrays, so they
        // advance one and the same run.
        return (new UpdateData());
    }
}
