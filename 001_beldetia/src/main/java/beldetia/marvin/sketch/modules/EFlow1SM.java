/*
 * Specializes EFlowSM by passing 1 to its constructor, returning 0.6 as the minimum distance ratio
 * for a pointed atom pair, and giving both atom-pair locations an equal weight of 0.5.
 */
package beldetia.marvin.sketch.modules;

public class EFlow1SM extends EFlowSM {
    
    private static final long serialVersionUID = 1470167400244882010L;

    public EFlow1SM() {
        super(1);        
    }

    public EFlow1SM(EFlow1SM sm) {
        super(sm);
    }

    @Override
    public double getPointedAtomPairMinDstRatio2() {
        return 0.6d;
    }

    @Override
    public double[] getAtomPairLocationWeights() {
        return new double[] {0.5d, 0.5d};
    }

    @Override
    public Object clone() {
        return new EFlow1SM(this);
    }
    
}
