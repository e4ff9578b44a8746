package beldetia.marvin.modelling.geom;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modules.Clean3D;
import beldetia.struc.Molecule;

import java.util.BitSet;
import java.util.Vector;

/**
 * Functions for comparing structures not minding their orientation, position,
 * relative weight of the classes of atoms and similar differences which are irrelevant.
 *
 */
public class Equivalences {

	/**
	 * Returns true if the distances in two fragments are (almost) equal.
	 * @param useShortClip whether only pairs where at least one of the distances is shorter than 4.0
	 * should be checked (longer pairs are accepted without comparison).
	 */
	public static boolean isDistancesOK(double[] a1, double[] a2,
										double[] b1, double[] b2,
										boolean useShortClip, StringBuffer s) {
		double d0,d1,d2,da,e0,e1,e2,db;
		d0=a1[0]-a2[0]; d1=a1[1]-a2[1]; d2=a1[2]-a2[2];
		da=Math.sqrt(d0*d0+d1*d1+d2*d2);
		e0=b1[0]-b2[0]; e1=b1[1]-b2[1]; e2=b1[2]-b2[2];
		db=Math.sqrt(e0*e0+e1*e1+e2*e2);
		// When both distances are at least 4.0 the pair is accepted unchecked; one short distance
		// still forces the comparison.
		if (useShortClip) if (da>=4.0 && db>=4.0) return true;
		// Deviation in thousandths of the longer distance. For 1.50 vs 1.54 it is about 26 and
		// fails; for 1.50 vs 1.52 it is about 13 and passes. Two zero distances give NaN, which is
		// not above 20, so the pair passes.
		double dev=1000*Math.abs(da-db)/Math.max(da,db);
		if (dev>20.0) { if (s!=null) s.append("da:"+debugPrintout.formatNumber(da)+" db:"+debugPrintout.formatNumber(db)+" dev: "+
											   debugPrintout.formatNumber(dev));
						return false; }
		return true;
	}

	static boolean same(double[][] c1, double[][] c2) {
		int cf, j;
		// Compares every point pair of c1 with the same index pair in c2, so c2 needs at least as
		// many points as c1.
		for( cf=0;cf<c1.length;cf++ ) {
			for( j=cf+1;j<c1.length;j++ ) {
				if (!isDistancesOK(c1[cf],c1[j],c2[cf],c2[j],false,null)) return false;
			}
		}
		return true;
	}

    /**
	 * Returns indicies of unique elements of set2, or null if there are none.
	 * @param set1 fragments to compare
	 */
    public static int[] findDuplicates_0(double[][][] set1, Vector set1ext, double[][][] set2, debugPrintout debug) {
		int i,j;

		if (debug!=null) debug.printB("Fill tetrahedrons");
		// Extra set1 entries are appended after set1 and must each be a double[][].
		if (set1ext!=null && set1ext.size()>0) { // Handle extended list of set1 here
			double[][][] newset1=new double[(set1!=null?set1.length:0)+set1ext.size()][][];
			j=0;
			if (set1!=null) for(i=0; i<set1.length; i++) newset1[j++]=set1[i];
			for(i=0; i<set1ext.size(); i++) newset1[j++]=(double[][])set1ext.get(i);
			set1=newset1;
		}
		Tetrahedron[] tet=new Tetrahedron[set2.length];
		BitSet ok=new BitSet(set2.length);
		for(i=0;i<set2.length;i++) { tet[i]=new Tetrahedron(set2[i]); ok.set(i); }
		if (debug!=null) debug.printB("Check");
		for(i=0;i<set2.length;i++) {
			boolean mightChiral=tet[i].getType()==Tetrahedron.TYPE_3D;
			double genp2=tet[i].getGenP(); // Does not matter what T. the molecule of set2 has -> the molecule in set1 will match it if it can
			if (debug!=null) debug.println("i="+i);
			if (set1!=null) for(j=0;j<set1.length;j++) {    // Check against set1
				// For a 3D tetrahedron, a candidate whose genP has the opposite sign is skipped,
				// so mirror images are not counted as duplicates.
				if (mightChiral && (tet[i].getGenP(set1[j])*genp2<0.0)) continue;
				if (same(set2[i],set1[j])) { ok.clear(i); if (debug!=null) debug.println("Same "+i+" "+j); break; }
			}
			// Only earlier set2 items are checked, so the first member of a duplicate group is
			// kept.
			if (ok.get(i)) for(j=0;j<i;j++) { // Check against already added set2 items
				if (mightChiral && (tet[i].getGenP(set2[j])*genp2<0.0)) continue;
				if (same(set2[i],set2[j])) { ok.clear(i); if (debug!=null) debug.println("Same in set2 "+i+" "+j); break; }
			}
		}
		int oks=0; for(i=0;i<set2.length;i++) if (ok.get(i)) oks++; if (oks==0) return null;
		int[] ret=new int[oks]; oks=0;
		for(i=0;i<set2.length;i++) if (ok.get(i)) ret[oks++]=i;
		return ret;
    }

    public static int[] findDuplicates(double[][][] set1, Vector set1ext, double[][][] set2) {
		debugPrintout debug=CleanArgs.getDebug();
		if (debug!=null) debug.incLevel("findDuplicates()");
		if (Clean3D.OPT_stopper_equivalences!=null) Clean3D.OPT_stopper_equivalences.start();
		int[] ret=findDuplicates_0(set1,set1ext,set2,debug);
		if (Clean3D.OPT_stopper_equivalences!=null) Clean3D.OPT_stopper_equivalences.stop();
		if (debug!=null) debug.decLevel();
		return ret;
	}


	/**
	 * Returns for each atom a graph invariant number of the
	 * original molecule copy.
	 * @return array of the same number of atoms as m
	 */
	public static int[] getMorganLabels(myMolecule m) {
		Molecule cm=m.getOriginalMolCopy();
		int[] ret=new int[cm.getAtomCount()];
		// Labels are indexed by the atoms of the original molecule copy.
		cm.getGrinv(ret);
		return ret;
	}

}
