package beldetia.marvin.modelling.md;

import beldetia.struc.Molecule;

import java.util.Iterator;

/**
 * Molecular dynamics integrator.
 */


public interface Integrator {

    /**
     * Set Integrator internal coordinate array.
     * @param coordinates new coordinates, sorted by atoms.
     * @throws MDException when inconsitency is found in <code>coordinates</code> parameter.
     */
    void setCoordinates(double[] coordinates) throws MDException;
    
    /**
     *
     * @param mol molecule receiving the coordinates.
     * @param coordinates coordinates sorted by atoms.
     * @throws MDException when atomcount or coordinate dimension is inconsistent.
     */
    
    void storeCoordinates(Molecule mol, double[] coordinates) throws MDException;
    
    /**
     * 
     * @return the internal coordinate array, coordinates sorted by atoms.
     */
    double[] getCoordinates();
        
    /**
     * 
     * @param femtosec simulation time step in femtoseconds.
     * @throws MDException if parameter inconsistency is found.
     */
    
    void setStepTime(double femtosec) throws MDException;

    /**
     * Integrator calculates potential energy using internal members.
     * @return kcal/mol potential energy
     * @throws MDException whenever model has failed for some reason. 
     */
    double getPotentialEnergy() throws MDException;
    
    /**
     * Integrator has its internally stored structure for calculating kinetic energy.
     * @return kcal/mol kinetic energy 
     */
    double getKineticEnergy();
    
    /**
     *  Before first update, the temperature must be set. 
     * @param Kelvin temperature of simulation.
     * @throws MDException on failure, value is negative or cant set.
     */
    
    void setTemperature(double Kelvin) throws MDException;
    
    
    /**
     * 
     * @return temperature in Kelvin.
     */
    
    double getTemperature();
    
    /**
     * Each call of <code>next()</code> on the returned iterator performs
     * one integration step.
     *      
     * @return Iterator whose <code>next()</code> returns null on success,
     * or the MDException if the force field failed.
     */
    
    Iterator Update();
    
}
