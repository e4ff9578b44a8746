package beldetia.descriptors;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a hypothesis descriptor set from descriptor sets of the same kind: each component of
 * the result combines, position by position, the values of that component in the added sets.
 * Subclasses give the combination (minimum, average, median).
 */
public abstract class MDHypothesisGenerator {
    /** Copies of the added sets. */
    private final List sets = new ArrayList();

    /**
     * Adds a copy of the descriptor set, so the caller may refill the same set afterwards.
     */
    public void add(MDSet ms) {
        MDSet copy = new MDSet(ms.size());
        copy.setParameters(ms.getParameters());
        for (int i = 0; i < ms.size(); i++)
            copy.setDescriptor(i, (MolecularDescriptor) ms.getDescriptor(i).clone());
        sets.add(copy);
    }

    /**
     * Returns the hypothesis of the sets added so far, null if none was added.
     */
    public MDSet generate() {
        if (sets.isEmpty())
            return null;
        MDSet first = (MDSet) sets.get(0);
        MDSet result = new MDSet(first.size());
        result.setParameters(first.getParameters());
        for (int c = 0; c < first.size(); c++) {
            float[][] values = new float[sets.size()][];
            for (int s = 0; s < values.length; s++)
                values[s] = ((MDSet) sets.get(s)).getDescriptor(c).toFloatArray();
            float[] h = new float[values[0].length];
            float[] column = new float[values.length];
            for (int i = 0; i < h.length; i++) {
                for (int s = 0; s < values.length; s++)
                    column[s] = values[s][i];
                h[i] = combine(column);
            }
            MolecularDescriptor md = (MolecularDescriptor) first.getDescriptor(c).clone();
            md.fromFloatArray(h);
            result.setDescriptor(c, md);
        }
        return result;
    }

    /**
     * Combines the values of one descriptor position over all added sets.
     */
    protected abstract float combine(float[] values);
}
