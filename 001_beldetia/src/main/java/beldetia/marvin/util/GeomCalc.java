package beldetia.marvin.util;

/**
 * 3D vector geometry. Besides plain functions on coordinate arrays it keeps a pool of float
 * vectors addressed by int handles: {@link #newVector()} and the operations that produce a vector
 * return a new handle, which the caller frees with {@link #deleteVector(int)}. Angles are in
 * degrees.
 */
public class GeomCalc {

    private static float[][] pool = new float[64][];
    private static int[] free = new int[64];
    private static int freeCount = 0;
    private static int poolSize = 0;

    private GeomCalc() {
    }

    // ---- handle pool ----

    /**
     * Allocates a zero vector.
     */
    public static synchronized int newVector() {
        int h;
        if (freeCount > 0) {
            h = free[--freeCount];
        } else {
            if (poolSize == pool.length) {
                float[][] p = new float[2 * pool.length][];
                System.arraycopy(pool, 0, p, 0, poolSize);
                pool = p;
            }
            h = poolSize++;
        }
        pool[h] = new float[3];
        return h;
    }

    /**
     * Allocates a copy of a vector.
     */
    public static int newVector(int v) {
        float[] a = vec(v);
        return newVector(a[0], a[1], a[2]);
    }

    /**
     * Allocates a vector with the given coordinates.
     */
    public static int newVector(float x, float y, float z) {
        int h = newVector();
        float[] a = vec(h);
        a[0] = x;
        a[1] = y;
        a[2] = z;
        return h;
    }

    /**
     * Frees a vector; its handle may be given out again.
     */
    public static synchronized void deleteVector(int v) {
        if (v < 0 || v >= poolSize || pool[v] == null) {
            throw new IllegalArgumentException("No such vector: " + v);
        }
        pool[v] = null;
        if (freeCount == free.length) {
            int[] f = new int[2 * free.length];
            System.arraycopy(free, 0, f, 0, freeCount);
            free = f;
        }
        free[freeCount++] = v;
    }

    private static synchronized float[] vec(int v) {
        float[] a = (v >= 0 && v < poolSize) ? pool[v] : null;
        if (a == null) {
            throw new IllegalArgumentException("No such vector: " + v);
        }
        return a;
    }

    public static float getX(int v) {
        return vec(v)[0];
    }

    public static float getY(int v) {
        return vec(v)[1];
    }

    public static float getZ(int v) {
        return vec(v)[2];
    }

    /**
     * Returns a copy of the coordinates.
     */
    public static float[] getFloatVector(int v) {
        return (float[]) vec(v).clone();
    }

    /**
     * Sets the coordinates from an array of (at least) 3 values.
     */
    public static void setVector(int v, float[] xyz) {
        float[] a = vec(v);
        a[0] = xyz[0];
        a[1] = xyz[1];
        a[2] = xyz[2];
    }

    /**
     * Sets vector v to the value of vector w.
     */
    public static void setVector(int v, int w) {
        setVector(v, vec(w));
    }

    /**
     * Returns a new vector a - b.
     */
    public static int sub(int a, int b) {
        float[] u = vec(a);
        float[] w = vec(b);
        return newVector(u[0] - w[0], u[1] - w[1], u[2] - w[2]);
    }

    /**
     * Returns a new vector, the cross product a x b.
     */
    public static int cross(int a, int b) {
        float[] u = vec(a);
        float[] w = vec(b);
        return newVector(u[1] * w[2] - u[2] * w[1],
                         u[2] * w[0] - u[0] * w[2],
                         u[0] * w[1] - u[1] * w[0]);
    }

    /**
     * Returns the dot product.
     */
    public static double dot(int a, int b) {
        float[] u = vec(a);
        float[] w = vec(b);
        return (double) u[0] * w[0] + (double) u[1] * w[1] + (double) u[2] * w[2];
    }

    /**
     * Scales the vector to unit length (a zero vector is left unchanged).
     */
    public static void normalize(int v) {
        float[] a = vec(v);
        double len = Math.sqrt((double) a[0] * a[0] + (double) a[1] * a[1] + (double) a[2] * a[2]);
        if (len > 0) {
            a[0] /= len;
            a[1] /= len;
            a[2] /= len;
        }
    }

    /**
     * Multiplies the vector by a number.
     */
    public static void scale(int v, float f) {
        float[] a = vec(v);
        a[0] *= f;
        a[1] *= f;
        a[2] *= f;
    }

    /**
     * Transforms the vector, as a point, by a 4x4 matrix stored column by column (the OpenGL
     * layout): v = M (x, y, z, 1), divided by the resulting w when it is not 1.
     */
    public static void multVectorWithMatrix(int v, float[] m) {
        float[] a = vec(v);
        float x = a[0], y = a[1], z = a[2];
        float w = m[3] * x + m[7] * y + m[11] * z + m[15];
        a[0] = m[0] * x + m[4] * y + m[8] * z + m[12];
        a[1] = m[1] * x + m[5] * y + m[9] * z + m[13];
        a[2] = m[2] * x + m[6] * y + m[10] * z + m[14];
        if (w != 0 && w != 1) {
            a[0] /= w;
            a[1] /= w;
            a[2] /= w;
        }
    }

    /**
     * Returns the distance of two vectors.
     */
    public static double distance(int a, int b) {
        return distance(vec(a), vec(b));
    }

    /**
     * Returns the dihedral angle of four points given as vectors; see
     * {@link #dihedral(double[], double[], double[], double[])}.
     */
    public static double dihedral(int a, int b, int c, int d) {
        return dihedral(toDouble(vec(a)), toDouble(vec(b)), toDouble(vec(c)), toDouble(vec(d)));
    }

    // ---- functions on arrays ----

    /**
     * Returns the distance of two points.
     */
    public static double distance(float[] p, float[] q) {
        double dx = p[0] - q[0];
        double dy = p[1] - q[1];
        double dz = p[2] - q[2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Returns the distance of two points.
     */
    public static double distance(double[] p, double[] q) {
        double dx = p[0] - q[0];
        double dy = p[1] - q[1];
        double dz = p[2] - q[2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Returns the angle p1-p2-p3 at p2, in degrees (0 to 180); 0 if two points coincide.
     */
    public static double angle(double[] p1, double[] p2, double[] p3) {
        double[] u = diff(p1, p2);
        double[] v = diff(p3, p2);
        double lu = norm(u);
        double lv = norm(v);
        if (lu == 0 || lv == 0) {
            return 0;
        }
        double c = dot(u, v) / (lu * lv);
        c = Math.max(-1, Math.min(1, c));
        return Math.toDegrees(Math.acos(c));
    }

    /**
     * Returns the dihedral (torsion) angle p1-p2-p3-p4 in degrees, from -180 to 180: the angle
     * between the planes p1-p2-p3 and p2-p3-p4, positive when, looking along p2 to p3, the bond
     * p3-p4 is turned clockwise from p2-p1.
     */
    public static double dihedral(double[] p1, double[] p2, double[] p3, double[] p4) {
        double[] b1 = diff(p2, p1);
        double[] b2 = diff(p3, p2);
        double[] b3 = diff(p4, p3);
        double[] n1 = cross(b1, b2);
        double[] n2 = cross(b2, b3);
        double lb2 = norm(b2);
        if (lb2 == 0) {
            return 0;
        }
        double[] m1 = cross(n1, b2);
        double x = dot(n1, n2);
        double y = dot(m1, n2) / lb2;
        return Math.toDegrees(Math.atan2(-y, x));
    }

    private static double[] toDouble(float[] a) {
        return new double[] {a[0], a[1], a[2]};
    }

    private static double[] diff(double[] a, double[] b) {
        return new double[] {a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    private static double[] cross(double[] u, double[] w) {
        return new double[] {u[1] * w[2] - u[2] * w[1],
                             u[2] * w[0] - u[0] * w[2],
                             u[0] * w[1] - u[1] * w[0]};
    }

    private static double dot(double[] u, double[] w) {
        return u[0] * w[0] + u[1] * w[1] + u[2] * w[2];
    }

    private static double norm(double[] u) {
        return Math.sqrt(dot(u, u));
    }
}
