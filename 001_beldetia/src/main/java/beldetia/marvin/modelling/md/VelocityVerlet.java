/*
 * Advances a molecular dynamics run one velocity Verlet step per call to next() on the iterator
 * from Update(), with no change to velocities beyond the integration itself. A step does a
 * half-kick with the stored accelerations, moves the coordinates, gets the gradient and energy
 * from the force field at the new positions, and does a second half-kick with the new
 * accelerations. The inherited coordinates and velocities, together with the accelerations,
 * persist between steps, and accelerations start at zero.
 */
package beldetia.marvin.modelling.md;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Iterator;

/**
 * Velocity Verlet integrator.
 */
public class VelocityVerlet extends MDTools implements Integrator {

    double potenergy = 0;
    /**
     * Flat per-atom x,y,z arrays indexed atom*3+axis; acceleration links one step to the next.
     */
    double[] acceleration, grad;
    double dt = 1.0;
    ForceField ff = null;

    /**
     * Creates a Verlet object.
     */
    public VelocityVerlet(Molecule mol, ForceField forcefield) throws MDException {
        super(mol);
        if( forcefield==null ) throw new MDException("Force field must be initialized before intergrator called.");
        acceleration = new double[atomcount * 3];
        grad = new double[atomcount * 3];
        ff = forcefield;
        for (int i = 0; i < 3 * atomcount; i++) {
            grad[i] = 0;
            acceleration[i] = 0;
        }
    }

    public void setStepTime(double femtosectimestep) throws MDException {
        // Rejects zero and negative steps, leaving the previous dt in place.
        if( femtosectimestep<=0 ) throw new MDException("Time step should be positive.");
        dt = femtosectimestep;
    }

    public double getPotentialEnergy() {
        return potenergy;
    }

    class UpdateData implements Iterator {

        public boolean hasNext() {
            // Unbounded: the caller stops stepping when it chooses.
            return true;
        }

        public Object next() {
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

            // Uses the previous step's accelerations: with v=1, a=0.4 and dt=0.5, v becomes 1.1
            // and the coordinate moves by 0.55.
            for (int i = 0; i < atomcount * 3; i++) {
                velocities[i] = velocities[i] + acceleration[i] * dt / 2.0;
                coords[i] = coords[i] + velocities[i] * dt;
            }

            // Calculate the new accelerations
            try {
                // Must follow the drift, so the forces belong to the moved coordinates.
                grad = ff.Force(coords);
                potenergy = ff.Energy(coords);
            } catch (MDException e) {
                // Returned rather than thrown; coordinates and the first half-kick are already
                // applied, while accelerations keep their old values.
                return e;
            }
            for (int i = 0; i < atomcount; i++) {
                MolAtom matom = mdmol.getAtom(i);
                double matommass = matom.getMass();
                for (int j = 0; j < 3; j++) {
                    // Negative gradient times a fixed factor over the mass; heavier atoms get
                    // smaller accelerations from the same gradient.
                    acceleration[i * 3 + j] = -0.00041868 * grad[i * 3 + j] / matommass;
                    // The second half-kick completes the velocity update to the step's end, so
                    // velocities and accelerations match the new positions.
                    velocities[i * 3 + j] = velocities[i * 3 + j] + acceleration[i * 3 + j] * dt / 2.0;
                }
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
             // Null signals that the step finished without a force field error.
             return null;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    public Iterator Update() {
        // A fresh iterator each time, yet all of them step the same shared state.
        return (new UpdateData());
    }
}
