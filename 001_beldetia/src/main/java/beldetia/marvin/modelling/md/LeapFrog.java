/*
 * Leap-frog molecular dynamics on the coordinate and velocity arrays inherited from MDTools. Each
 * next() on the iterator from Update gets the gradient and energy at the current coordinates and
 * turns the gradient into accelerations. It then advances the half-step velocities in v_prev,
 * stores the on-step velocity as their average, and moves the coordinates. setTemperature should
 * run first, since it seeds v_prev with nonzero velocities. Steps change only the internal arrays;
 * the Molecule's atoms follow only through setCoordinates or storeCoordinates.
 */
package beldetia.marvin.modelling.md;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Iterator;

/*
 * Leap Frog integration: the half-step velocity is updated from the
 * forces, then the positions are advanced with it.
 */

public class LeapFrog extends MDTools implements Integrator {
   
    /**
     * Half-step velocity from the previous step, one x,y,z triple per atom.
     */
    double[] v_prev;
    double[] a;
    double[] grad;
    double potenergy = 0.0;
    double dt        = 1.0;
    ForceField ff    = null;
    
    /**
     * Endless iterator: hasNext is always true, so the caller decides how many steps to take.
     */
    class UpdateData implements Iterator {
        public boolean hasNext() {return true;}
        public Object next() {
            if ((Debug.debuglevel & 1) > 0) {
                Debug.debugstream.println("NEXT MD step...");
                Debug.debugstream.println("Next atomcount:"+atomcount);
                Debug.debugstream.println("Next length:"+coords.length);
                Debug.debugstream.println("Step time: "+dt+" fs");
                Debug.debugstream.println("Coordinates (x y z) Angstrom");
                for (int i=0; i<atomcount; i++) {
                    MolAtom matom = mdmol.getAtom(i);
                    final double matommass = matom.getMass();
                    Debug.debugstream.println(i+".\t"+
                                              matommass+"\t"+
                                              coords[i*3]+"\t"+
                                              coords[i*3+1]+"\t"+
                                              coords[i*3+2]);
                    
                }
                Debug.debugstream.println();
                Debug.debugstream.println("Next coordinates (x y z) Angstrom");
                Debug.debugstream.println("Velocities (x y z) Angstrom/femtosecond");

                for (int i=0; i<atomcount; i++) {
                    Debug.debugstream.println(i+".\t"+
                                              velocities[i*3]+"\t"+
                                              velocities[i*3+1]+"\t"+
                                              velocities[i*3+2]);
                }
                Debug.debugstream.println();
            }
            // Both calls use the pre-step coordinates, so potenergy describes the configuration
            // the step starts from. On failure the exception is returned rather than thrown, and
            // no coordinate or velocity has changed yet.
            try {
                grad=ff.Force(coords);
                potenergy=ff.Energy(coords);   
            }
            catch (MDException E) {
                return E;
            }
            
            for (int i=0; i<atomcount; i++) {
                MolAtom matom = mdmol.getAtom(i);
                double matommass = matom.getMass();
                for (int j=0; j<3; j++) {
                    int idx=i*3+j;                     
                    // The constant turns gradient over mass into the Angstrom/femtosecond^2 units
                    // the debug output prints, and the minus sign points the acceleration
                    // downhill.
                    a[idx]=-4.1868e-4*grad[idx]/matommass;
                    // Example with dt=1: v_prev=0.010 and a=0.002 give v=0.012, a stored velocity
                    // of 0.011 and a move of 0.012.
                    double v = v_prev[idx] + a[idx]*dt;
                    velocities[idx] = (v+v_prev[idx])/2.0;
                    coords[idx]=coords[idx] + v*dt;
                    v_prev[idx]=v;                    
                }
            }
            if ((Debug.debuglevel & 1) > 0) {
                Debug.debugstream.println("Accelerations (x y z) Angstrom/femtosecond^2");
                for (int i=0; i<atomcount; i++) {
                    Debug.debugstream.println(i+".\t"+
                                              a[i*3]+"\t"+
                                              a[i*3+1]+"\t"+
                                              a[i*3+2]);
                }
                Debug.debugstream.println();
            }
            if ((Debug.debuglevel & 2) > 0) {
                Debug.debugstream.println("After MD step...");
                Debug.debugstream.println("Coordinates (x y z) Angstrom");
                for (int i=0; i<atomcount; i++) {
                    Debug.debugstream.println(i+".\t"+
                                              coords[i*3]+"\t"+
                                              coords[i*3+1]+"\t"+
                                              coords[i*3+2]);
                }
                Debug.debugstream.println("Velocities (x y z) Angstrom/femtosecond");
                for (int i=0; i<atomcount; i++) {
                    Debug.debugstream.println(i+".\t"+
                                              velocities[i*3]+"\t"+
                                              velocities[i*3+1]+"\t"+
                                              velocities[i*3+2]);
                }

            }
            return null;
    }
    public void remove() {throw new UnsupportedOperationException();}
}

    public LeapFrog(Molecule mol,ForceField forcefield) throws MDException {
        super(mol);
        if (forcefield==null) {
            throw new MDException("Force field must be initialized before intergrator called.");
        }
        // Sized three per atom to match coords; grad is later replaced by the array the force
        // field returns.
        a = new double[atomcount*3];
        grad = new double[atomcount*3];
        v_prev = new double[atomcount*3];        
        ff=forcefield;
        for (int i=0; i<atomcount*3; i++) {
            grad[i]=0.0;
            v_prev[i]=0.0;
            a[i]=0.0;
        }
    }    
    
    public void setStepTime(double femtosectimestep) throws MDException {
        if (femtosectimestep <= 0.0) {
            throw new MDException("Time step should be positive.");
        }
        dt=femtosectimestep;
    }

    
    /**
     * Copies the fresh random velocities into v_prev so the first step starts from them rather
     * than from rest.
     */
    public void setTemperature(double temperature) throws MDException {
        super.setTemperature(temperature);
        System.arraycopy(velocities,0,v_prev,0,velocities.length);
        if ((Debug.debuglevel & 4) > 0) 
            Debug.debugstream.println("Temperature position update");
    }
    
    /**
     * Value from the last successful step, or 0 before any step.
     */
    public double getPotentialEnergy() {
        return potenergy;
    }
    
    public Iterator Update() {
        return new UpdateData();
    }

          
};
