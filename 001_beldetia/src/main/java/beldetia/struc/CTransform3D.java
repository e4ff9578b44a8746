package beldetia.struc;

import java.io.IOException;
import java.io.ObjectInput;

/**
 * A 4x4 homogeneous transformation matrix acting on column vectors.
 * <code>mul(t)</code> multiplies from the right, so <code>t</code> is applied first.
 */
public class CTransform3D implements Cloneable, java.io.Serializable {
    public double m00, m01, m02, m03;
    public double m10, m11, m12, m13;
    public double m20, m21, m22, m23;
    public double m30, m31, m32, m33;

    /**
     * Creates an identity transform.
     */
    public CTransform3D() {
        setIdentity();
    }

    public CTransform3D(CTransform3D t) {
        set(t.toArray());
    }

    public void setIdentity() {
        set(new double[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1});
    }

    /**
     * Sets the 3x3 part to a rotation by <code>phi</code> radians about the axis
     * (<code>x</code>, <code>y</code>, <code>z</code>); the translation is kept.
     * A zero axis gives no rotation.
     */
    public void setRotation(double x, double y, double z, double phi) {
        double n = Math.sqrt(x * x + y * y + z * z);
        if (n == 0) {
            m00 = 1; m01 = 0; m02 = 0;
            m10 = 0; m11 = 1; m12 = 0;
            m20 = 0; m21 = 0; m22 = 1;
            return;
        }
        x /= n;
        y /= n;
        z /= n;
        double c = Math.cos(phi), s = Math.sin(phi), t = 1 - c;
        m00 = t * x * x + c;     m01 = t * x * y - s * z; m02 = t * x * z + s * y;
        m10 = t * x * y + s * z; m11 = t * y * y + c;     m12 = t * y * z - s * x;
        m20 = t * x * z - s * y; m21 = t * y * z + s * x; m22 = t * z * z + c;
    }

    /**
     * Makes the linear part act about the point <code>c</code> instead of the origin: the
     * translation is set so that <code>c</code> stays in place (callers reuse one transform for
     * several rotations).
     */
    public void setRotationCenter(DPoint3 c) {
        double tx = m00 * c.x + m01 * c.y + m02 * c.z;
        double ty = m10 * c.x + m11 * c.y + m12 * c.z;
        double tz = m20 * c.x + m21 * c.y + m22 * c.z;
        m03 = c.x - tx;
        m13 = c.y - ty;
        m23 = c.z - tz;
    }

    public void setTranslation(DPoint3 p) {
        setTranslation(p.x, p.y, p.z);
    }

    public void setTranslation(double x, double y, double z) {
        m03 = x;
        m13 = y;
        m23 = z;
    }

    /**
     * The scale factor of the linear part (length of its first column).
     */
    public double getScale() {
        return Math.sqrt(m00 * m00 + m10 * m10 + m20 * m20);
    }

    /**
     * Sets the scale factor of the linear part, keeping its rotation.
     */
    public void setScale(double s) {
        double old = getScale();
        double f = old == 0 ? 0 : s / old;
        if (old == 0) {
            m00 = s; m11 = s; m22 = s;
            return;
        }
        m00 *= f; m01 *= f; m02 *= f;
        m10 *= f; m11 *= f; m12 *= f;
        m20 *= f; m21 *= f; m22 *= f;
    }

    /**
     * this = this * t.
     */
    public void mul(CTransform3D t) {
        double[] a = toArray(), b = t.toArray(), r = new double[16];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                double s = 0;
                for (int k = 0; k < 4; k++) {
                    s += a[i * 4 + k] * b[k * 4 + j];
                }
                r[i * 4 + j] = s;
            }
        }
        set(r);
    }

    /**
     * Inverts the matrix in place (Gauss-Jordan elimination with pivoting).
     */
    public void invert() {
        double[] a = toArray();
        double[] inv = new double[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
        for (int c = 0; c < 4; c++) {
            int p = c;
            for (int r = c + 1; r < 4; r++) {
                if (Math.abs(a[r * 4 + c]) > Math.abs(a[p * 4 + c])) {
                    p = r;
                }
            }
            if (a[p * 4 + c] == 0) {
                throw new ArithmeticException("singular transformation matrix");
            }
            for (int k = 0; k < 4; k++) {
                double t = a[c * 4 + k]; a[c * 4 + k] = a[p * 4 + k]; a[p * 4 + k] = t;
                t = inv[c * 4 + k]; inv[c * 4 + k] = inv[p * 4 + k]; inv[p * 4 + k] = t;
            }
            double d = a[c * 4 + c];
            for (int k = 0; k < 4; k++) {
                a[c * 4 + k] /= d;
                inv[c * 4 + k] /= d;
            }
            for (int r = 0; r < 4; r++) {
                if (r != c) {
                    double f = a[r * 4 + c];
                    for (int k = 0; k < 4; k++) {
                        a[r * 4 + k] -= f * a[c * 4 + k];
                        inv[r * 4 + k] -= f * inv[c * 4 + k];
                    }
                }
            }
        }
        set(inv);
    }

    /**
     * Transforms the point in place.
     */
    public void transform(DPoint3 p) {
        double x = m00 * p.x + m01 * p.y + m02 * p.z + m03;
        double y = m10 * p.x + m11 * p.y + m12 * p.z + m13;
        double z = m20 * p.x + m21 * p.y + m22 * p.z + m23;
        double w = m30 * p.x + m31 * p.y + m32 * p.z + m33;
        if (w != 1 && w != 0) {
            x /= w;
            y /= w;
            z /= w;
        }
        p.x = x;
        p.y = y;
        p.z = z;
    }

    /**
     * Reads the 16 matrix elements, row by row, as doubles.
     */
    public void readExternal(ObjectInput in) throws IOException {
        double[] a = new double[16];
        for (int i = 0; i < 16; i++) {
            a[i] = in.readDouble();
        }
        set(a);
    }

    /**
     * Four lines, one matrix row each, as "[a, b, c, d]".
     */
    public String toString() {
        double[] a = toArray();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            sb.append('[').append(a[i * 4]).append(", ").append(a[i * 4 + 1]).append(", ")
              .append(a[i * 4 + 2]).append(", ").append(a[i * 4 + 3]).append(']');
            if (i < 3) {
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    private double[] toArray() {
        return new double[] {m00, m01, m02, m03, m10, m11, m12, m13,
                             m20, m21, m22, m23, m30, m31, m32, m33};
    }

    private void set(double[] a) {
        m00 = a[0]; m01 = a[1]; m02 = a[2]; m03 = a[3];
        m10 = a[4]; m11 = a[5]; m12 = a[6]; m13 = a[7];
        m20 = a[8]; m21 = a[9]; m22 = a[10]; m23 = a[11];
        m30 = a[12]; m31 = a[13]; m32 = a[14]; m33 = a[15];
    }
}
