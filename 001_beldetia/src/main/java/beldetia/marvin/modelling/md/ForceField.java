/*
 * Public Energy and Force delegate to the CalcEnergy and CalcForce that subclasses implement over
 * flat x,y,z coordinate arrays.
 */
package beldetia.marvin.modelling.md;

public abstract class ForceField {
    
    protected abstract double[] CalcForce(double[] coords) throws MDException;

    public double Energy(double[] coords) throws MDException {
        return CalcEnergy(coords);
    }
    
    protected abstract double CalcEnergy(double[] coords) throws MDException;

    public double[] Force(double[] coords) throws MDException {
        return CalcForce(coords);
    }    
}
