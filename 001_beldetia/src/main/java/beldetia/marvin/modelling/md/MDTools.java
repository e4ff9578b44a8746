/*
 * Shared dynamics state: a single-fragment molecule, its atom count, and flat x,y,z arrays of
 * coordinates and velocities with three entries per atom in atom order. The constructor fills the
 * coordinates from the atoms and starts every velocity at zero. setTemperature draws random
 * velocities and rescales them to a target, and getTemperature reads the temperature back from the
 * kinetic energy. The getters return the internal arrays themselves, so writes through them change
 * this state.
 */
package beldetia.marvin.modelling.md;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class MDTools {

    Molecule mdmol;
    int atomcount;
    final double[] coords;
    final double[] velocities;
    double temperature;
    
    /**
     * Zero-mass atoms are rejected because masses later divide velocities and gradients.
     */
    public MDTools(Molecule mol) throws MDException {
        if (mol == null || mol.isEmpty()) 
            throw new MDException("Mulecule is empty.");
        if (mol.getFragCount() > 1)  
            throw new MDException("Can't handle multifragment molecules.");
        mdmol=mol;
        atomcount=mol.getAtomCount();
        coords=new double[atomcount*3];
        velocities=new double[atomcount*3];
        for (int i=0; i<atomcount; i++) {
            MolAtom matom = mdmol.getAtom(i);
            if (matom.getMass()==0.0)
                throw new MDException("Molecule is not valid. "+
                                      "Atommass can't be zero!");
            coords[3*i]=matom.getX();
            coords[3*i+1]=matom.getY();
            coords[3*i+2]=matom.getZ();                
        }        
        for (int i=0; i<velocities.length; i++)
            velocities[i]=0.0;
    }
    
    
    public void setCoordinates(double[] newcoords) throws MDException {
        if (newcoords==null) 
            throw new MDException("New coordinate array is null.");
        if ((coords.length) != newcoords.length) 
            throw new MDException("New coordinate array dimension is "+
                                  "incompatible with the current molecule.");
        // Updates both the internal array and the molecule's atoms, keeping the two in step.
        System.arraycopy(newcoords,0,coords,0,newcoords.length);
        
        for (int i=0; i<atomcount; i++) {
            final MolAtom matom=mdmol.getAtom(i);
            matom.setXYZ(newcoords[i*3],newcoords[i*3+1],newcoords[i*3+2]);
        }
    }
    
    /**
     * Writes d into any molecule with a matching atom count; the internal arrays are not touched.
     */
    public void storeCoordinates(Molecule m, double[] d) throws MDException {
        if (d==null) 
            throw new MDException("New coordinate array is null.");
        if (m==null)
            throw new MDException("Molecule parameter is null.");
        if (m.getAtomCount()*3!=d.length) 
            throw new MDException("New coordinate array dimension is "+
                                  "incompatible with the parameter molecule.");
        final int ac = m.getAtomCount();
        for (int i=0; i<ac; i++)
            m.getAtom(i).setXYZ(d[3*i],d[3*i+1],d[3*i+2]);
        
    }
    
    public void setVelocities(double[] newvelocities) throws MDException {
        if (newvelocities==null) 
            throw new MDException("Velocity array is null."); 
        if (velocities.length != newvelocities.length) 
            throw new MDException("New velocity array dimension is incompatible.");
        
        System.arraycopy(newvelocities,0,velocities,0,newvelocities.length);
    }
    
    public void setTemperature(double temp) throws MDException {
        if (temperature<0.0) 
            throw new MDException("Temperature can't be negative.");
        temperature=temp;
        if ((Debug.debuglevel & 4) > 0) 
                Debug.debugstream.println("Desired temperature: "+temp);

        for (int i=0; i<atomcount; i++) {
            final MolAtom matom=mdmol.getAtom(i);
            for (int j=0; j<3; j++) {
                double rsum=0.0;
                // Each component is a sum of twelve uniform draws minus 6, which has mean 0 and
                // variance 1, then divided by the atom's mass.
                for (int k=0; k<12; k++)
                    rsum+=Math.random();
                rsum-=6.0;
                velocities[i*3+j]=rsum/matom.getMass();
            }
        }
        final double temptemp = getTemperature();
        // Kinetic energy grows with the square of velocity, so scaling by the square root of the
        // ratio reaches the target. Example: a draw at 150 K with a 300 K target scales by about
        // 1.414. A target of 0 gives all-zero velocities.
        final double scale    = Math.sqrt(temp/temptemp);
        if ((Debug.debuglevel & 4) > 0) {
                Debug.debugstream.println("Temporary Temperature set to: "+temptemp);
                Debug.debugstream.println("Scaling: "+scale);
        }
        for (int i=0; i<atomcount*3; i++)
            velocities[i]*=scale;
        if ((Debug.debuglevel & 4) > 0) 
                Debug.debugstream.println("Temperature set to: "+getTemperature());
    }
    
    
    public double getTemperature() {
        // Equipartition over three degrees of freedom per atom: the kcal/mol energy becomes joules
        // per molecule through 4186.8 and Avogadro's number, then kelvin through Boltzmann's
        // constant.
        final double temp = 2.0*getKineticEnergy()*4186.8/6.02214199E23/1.3806505e-23/(mdmol.getAtomCount()*3);
        return temp;
    }

    
    public double[] getCoordinates() {
        return coords;
    }

    
    public double[] getVelocities() {
        return velocities;
    }

    
    public double getKineticEnergy() {
        double kinenergy = 0.0;
        for (int i=0; i<atomcount; i++) {
            MolAtom matom = mdmol.getAtom(i);
            double v2 = 0.0;
            for (int j=0; j<3; j++)
                v2+=velocities[i*3+j]*velocities[i*3+j];
            kinenergy+=matom.getMass()*v2/2.0;
        }
        // Divides by the same factor LeapFrog uses for accelerations, turning mass times squared
        // Angstrom/femtosecond velocity into kcal/mol.
        kinenergy /= 4.1868e-4;
        return kinenergy;
    }

    
}
