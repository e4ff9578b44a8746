/*
 * Holds a mutable 3D point or vector as public x, y, z fields, with copying, Euclidean distance,
 * exact value equality and a matching hash.
 */
package beldetia.struc;

/**
 * A point or vector in three dimensions.
 */
public class DPoint3 implements Cloneable, java.io.Serializable {
    public double x;
    public double y;
    public double z;

    public DPoint3() {
    }

    public DPoint3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public DPoint3(DPoint3 p) {
        this(p.x, p.y, p.z);
    }

    /**
     * Euclidean distance from another point.
     */
    public double distance(DPoint3 p) {
        double dx = x - p.x, dy = y - p.y, dz = z - p.z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public DPoint3 clone() {
        return new DPoint3(x, y, z);
    }

    public boolean equals(Object o) {
        if (!(o instanceof DPoint3)) {
            return false;
        }
        DPoint3 p = (DPoint3) o;
        // Coordinates are compared exactly, with no tolerance, so points that differ only by
        // rounding are unequal.
        return x == p.x && y == p.y && z == p.z;
    }

    public int hashCode() {
        // Combines the three coordinate hashes as a base-31 polynomial, so x is weighted 961, y 31
        // and z 1.
        return Double.hashCode(x) * 31 * 31 + Double.hashCode(y) * 31 + Double.hashCode(z);
    }

    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
