/*
 * Classifies a point set by how many dimensions it spans and, when four spanning points are found,
 * stores their indices and a signed orientation value. The constructor picks the farthest pair,
 * then the point farthest from their line, then the point whose direction is most aligned with
 * that plane's normal, stopping with a type code when a measure falls below APPROX_CCLEN.
 * getGenP(ca) recomputes the orientation on another coordinate set from the stored indices, and
 * Equivalences compares its sign to tell mirror images apart.
 */
package beldetia.marvin.modelling.geom;

import beldetia.marvin.modelling.linalg.M;
import beldetia.marvin.modelling.linalg.V;

/**
 * Class to find a tetrahedron that spans 3D-wise the given set of points.
 * Describes the resulting tetrahedron.
 */

public class Tetrahedron {
	public static final int TYPE_DIMENSIONLESS=1,
							TYPE_LINEAR=2,
							TYPE_PLANAR=3,
							TYPE_3D=4;
	/**
	 * If distance between two input coords is less than this value
	 * then they are considered to be the same
	 */
	public final static double APPROX_CCLEN=1.5;

	private int type=0;

	public int getType() { return type; }

	/**
	 * These stay -1 until the constructor reaches the step that picks that point, and getGenP(ca)
	 * needs all four set.
	 */
	private int a1=-1,a2=-1,a3=-1,a4=-1;
	private double genP=0;

	/**
	 * Returns the cosine between the normal of plane (ca1,ca2,ca3) and the direction from ca1 to
	 * ca4. For example, (0,0,0), (1,0,0), (0,1,0), (0,0,1) gives 1, and mirroring ca4 to (0,0,-1)
	 * gives -1.
	 */
	public static double calcGenP(double[] ca1, double[] ca2, double[] ca3, double[] ca4) {
		double[] a=V.minus(ca2,ca1);
		double dota=V.dot(a);
		double lenRec=1/Math.sqrt(dota);
		V.dot(lenRec,a);
		double[] mb=V.minus(ca3,ca1);
		double[] vp=V.vectProd(a,mb);
		double dotvp=V.dot(vp);
		double sqdotvp=Math.sqrt(dotvp);
		double recsqdotvp=1/sqdotvp;
		double[] vpnorm=V.dot(recsqdotvp,vp);
		double[] c=V.minus(ca4,ca1);
		double dotc=V.dot(c);
		double sqdotc=Math.sqrt(dotc);
		double recsqdotc=1/sqdotc;
		double[] cnorm=V.dot(recsqdotc,c);
		return V.dot(vpnorm,cnorm);
	}

	public double getGenP(double[][] ca) {
		return calcGenP(ca[a1],ca[a2],ca[a3],ca[a4]);
	}

	public Tetrahedron(double[][] ca) {
		double[] a;
		double maxm=-1,m;
		int a1,a2,ma1=-1,ma2=-1;
		for(a1=0;a1<ca.length;a1++) for(a2=a1+1;a2<ca.length;a2++) {
			m=V.dot(V.minus(ca[a1],ca[a2]));
			if (m>maxm) { maxm=m; ma1=a1; ma2=a2; }
		}
		// maxm is a squared length, so 1.5 is compared with the square of the largest pairwise
		// distance.
		if (maxm<APPROX_CCLEN) { type=TYPE_DIMENSIONLESS; return; };
		this.a1=ma1; this.a2=ma2;
		a=V.minus(ca[ma2],ca[ma1]);
		double dota=V.dot(a);
		double lenRec=1/Math.sqrt(dota);
		double[] anorm=V.dot(lenRec,a);
		int k,ma3=-1;
		double[] b,c,mb=null,cnorm,vpnorm,vp;
		double bd,maxbd=-1;
		double svp,maxsvp;
		for(k=0;k<ca.length;k++) {
			if (k==ma1 || k==ma2) continue;
			b=V.minus(ca[k],ca[ma1]);
			// Squared distance of point k from the a1–a2 line: |b|² minus the square of its
			// projection on the unit axis.
			bd=V.dot(b)-M.sqr(V.dot(anorm,b));
			if (bd>maxbd) { maxbd=bd; ma3=k; mb=b; }
		}
		if (maxbd<APPROX_CCLEN) { type=TYPE_LINEAR; return; };
		a3=ma3;
		vp=V.vectProd(a,mb);
		double dotvp=V.dot(vp);
		double sqdotvp=Math.sqrt(dotvp);
		double recsqdotvp=1/sqdotvp;
		vpnorm=V.dot(recsqdotvp,vp);
		svp=maxsvp=0.0;
		int ma4=-1;
		for(k=0;k<ca.length;k++) {
			if (k==ma1 || k==ma2 || k==ma3) continue;
			c=V.minus(ca[k],ca[ma1]);
			double dotc=V.dot(c);
			double sqdotc=Math.sqrt(dotc);
			double recsqdotc=1/sqdotc;
			cnorm=V.dot(recsqdotc,c);
			double sp=V.dot(vpnorm,cnorm);
			if (Math.abs(sp)>maxsvp) { maxsvp=Math.abs(sp); svp=sp; ma4=k; };
		}
		if (maxsvp<APPROX_CCLEN) { type=TYPE_PLANAR; return; };
		a4=ma4;
		genP=svp;
		type=TYPE_3D;
	}

	public int getA1() { return a1; }
	public int getA2() { return a2; }
	public int getA3() { return a3; }
	public int getA4() { return a4; }
	public double getGenP() { return genP; }
}
