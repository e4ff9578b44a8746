/*
 * Static vector arithmetic on plain double arrays, used for coordinates, velocities and gradients.
 * When two inputs differ in length, most methods treat the shorter one as padded with zeros. Sums
 * and differences therefore take the longer length, and dot products stop at the shorter. The
 * WriteBackToa methods, normalize, setZero and copyV change an argument in place. The rest return
 * arrays, and plus and scale fill a caller-supplied array when it is long enough.
 */
package beldetia.marvin.modelling.linalg;

public class V {
	

    /**
     * Squared Euclidean norm of a; an empty array gives 0.
     */
    public static double dot (double[] a){
        double dot=0.0;
        for (int i=0; i<a.length; i++)
            dot+=a[i]*a[i];
        return dot;
    }
    
    /**
     * Squared distance through minus, so a missing tail counts against zero.
     */
    public static double vectLenSquare(double[] a, double[] b) {
        return dot(minus(a,b));
    }

    /**
     * Sums only over the shorter length.
     */
    public static double dot (double[] a, double[] b){
        final int l1=a.length;
        final int l2=b.length;
        double dot=0.0;
        int l  = l1<l2 ? l1 : l2;
        for (int i=0; i<l; i++)
            dot+=a[i]*b[i];
        return dot;
    }
    
    
    public static double[] dot (double s, double[] v) {
        final int l = v.length;
        double[] result = new double[l];
        for (int i=0; i<l; i++) {
            result[i]=s*v[i];
        }
        return result;
    }
    
    
    /**
     * Three-dimensional cross product. A null argument acts as the zero vector, a shorter one is
     * zero-padded in a new array, and only the first three entries of a longer one are used.
     * Example: (1,0,0) x (0,1,0) gives (0,0,1).
     */
    public static double[] vectProd(double[] a, double[] b){
        final double[] c=new double[3];
        double[] aa,bb;
        if (a==null) aa=new double[3];
        else if (a.length<3) {
            aa=new double[3];
            for (int i=0; i<a.length; i++)
                aa[i]=a[i];
        }
        else {
            aa=a;
        }
        if (b==null) bb=new double[3];
        else if (b.length<3) {
            bb=new double[3];
            for (int i=0; i<b.length; i++)
                bb[i]=b[i];
        }
        else bb=b;
        
        
        c[0]=aa[1]*bb[2] - aa[2]*bb[1];
        c[1]=aa[2]*bb[0] - aa[0]*bb[2];
        c[2]=aa[0]*bb[1] - aa[1]*bb[0];
        return c;
    }
    

    public static double[] plus(double[] a, double[] b) {
        return plus(a,b,null);
    }
    
    /**
     * Reuses result only if it is at least as long as the longer input; otherwise it allocates.
     * Example: a=[1,2] and b=[10,20,30] give [11,22,30].
     */
    public static double[] plus(final double[] a,final double[] b,
                                double[] result){
        final int l1=a.length;
        final int l2=b.length;
        final double vmin[] = l1<l2 ?a:b;
        final double vmax[] = vmin==a ? b:a;
        if (result==null || 
            result.length<vmax.length) {            
            result = new double[vmax.length];
        }
        for (int i=0; i<vmin.length; i++)
            result[i]=a[i]+b[i];
        for (int i=vmin.length;  i<vmax.length; i++)
            result[i]=vmax[i];        
        return result;
    }

    /**
     * Adds over the shorter length only, so a keeps its length and extra entries of b are ignored.
     */
    public static void plusWriteBackToa(double[] a, double[] b) {
        final int l1=a.length;
        final int l2=b.length;
        final double[] vmin = l1<l2 ?a:b;
        for (int i=0; i<vmin.length; i++)
            a[i]+=b[i];
    }

        
    
    /**
     * With equal lengths vmin is b and vmax is a, so the tail loops run zero times.
     */
    public static double[] minus(double[] a, double[] b){
        final int l1=a.length;
        final int l2=b.length;
        double[] vmin = l1<l2 ?a:b;
        double[] vmax = vmin==a ? b:a;
        final double[] result=new double[vmax.length];
        for (int i=0; i<vmin.length; i++)
            result[i]=a[i]-b[i];
        // The tail is copied from a when a is longer, or negated from b when b is longer. Example:
        // a=[5] and b=[1,2] give [4,-2].
        if (vmax==a) {
            for (int i=vmin.length;  i<vmax.length; i++)
                result[i]=vmax[i];
        }
        else {
            for (int i=vmin.length;  i<vmax.length; i++)
                result[i]=-vmax[i];
        }
        
        return result;
    }
    
    public static double[] minus(double[] a) {
        final double[] result = new double[a.length];
        for (int i=0; i<a.length; i++) 
            result[i]=-a[i];
        return result;
    }
    

    public static void minusWriteBackToa(double[] a, double[] b) {
        final int l1=a.length;
        final int l2=b.length;
        final double[] vmin = l1<l2 ?a:b;
        for (int i=0; i<vmin.length; i++)
            a[i]-=b[i];
    }

    /**
     * Each term is weighted by m[i], over the shortest of the three lengths.
     */
    public static double dotUsingMetric(double[] x, double[] y, double[] m) {
        double sum = 0;
        for (int i=0; i<Math.min(Math.min(x.length,y.length),m.length); i++)
            sum+= x[i]*y[i]*m[i];        
        return sum;
    }

    
    public static double dotUsingMetric(double[] x, double[] m) {
        return dotUsingMetric(x,x,m);
    }
    
    /**
     * Runs over m's length, so a and b must be at least that long or an index exception follows.
     */
    public static double dot(double[] a, double[] b, double[] m){
        double sum=0.0;
        for (int i=0; i<m.length; i++)
            sum+=a[i]*b[i]*m[i];
        return sum;
    }
    
    /**
     * When l is zero the divisor is 1, which leaves v unchanged.
     */
    public static void normalize(double[] v, double l) {
        for (int i=0; i<v.length; i++) 
            v[i]/= l==0.0 ? 1.0 : l;
    }
    
    public static void normalize(double[] v) {
        normalize(v,Math.sqrt(dot(v)));
    }    

    
    public static void setZero(double[] v) {
        for (int i=0; i<v.length; i++) 
            v[i]=0.0;        
    }
    
    
    /**
     * Copies the overlap, then zero-fills dest past src's length.
     */
    public static void copyV(double[] dest, double[] src) {
        for (int i=0; i<dest.length && i<src.length; i++) 
            dest[i]=src[i];
        for (int i=src.length;  i<dest.length; i++) 
            dest[i]=0.0;
        
        
    }
    
    
    /**
     * Allocates when b is null; only min(a.length,b.length) entries are written, and the rest of b
     * is kept.
     */
    public static double[] scale(double[] a, double sc, double[] b) {
        if (b==null) b=new double[a.length];
        int len = Math.min(a.length,b.length);
        for (int i=0; i<len; i++)
            b[i]=sc*a[i];
        return b;        
    }
    
    
    public static double[] scale(double[] a, double sc) {
        return scale(a,sc,null);
    }
    
}
