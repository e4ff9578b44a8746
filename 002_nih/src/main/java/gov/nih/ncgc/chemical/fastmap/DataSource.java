/*
 * Points keep insertion order in a list, so a point's index is its position among the add calls,
 * starting at zero.
 */
package gov.nih.ncgc.chemical.fastmap;

import java.util.ArrayList;
import java.util.List;

/**
 * A growable sequence of points (coordinate vectors).
 */
public class DataSource implements DataSeq<double[]> {
    private final List<double[]> points = new ArrayList<double[]>();

    public void add(double[] x) {
        points.add(x);
    }

    public int size() {
        return points.size();
    }

    public double[] get(int index) {
        return points.get(index);
    }
}
