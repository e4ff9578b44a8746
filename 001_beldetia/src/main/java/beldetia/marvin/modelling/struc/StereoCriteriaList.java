/*
 * Holds an ordered collection of StereoCriteriaItem objects and runs them together. The add
 * methods build and append cis/trans or parity items. checkStereo evaluates the checkable items
 * against a coordinate query, and cloneWithProjection renumbers atoms and drops items that no
 * longer fit. createPhantomAtomList gathers descriptors for parity centers with one unplaced
 * neighbour; their coordinates stay zero until StereoCriteriaItem.refreshPhantomAtom is called on
 * each.
 */
package beldetia.marvin.modelling.struc;

import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.util.myList;

public class StereoCriteriaList {
	myList items=null;
	public StereoCriteriaList(int n){ items=new myList(n); }

	public int getSize(){ return items.size(); }
	public StereoCriteriaItem get(int i){ return (StereoCriteriaItem)items.get(i); }

	public StereoCriteriaItem addCIS(int a0,int a1,int a2,int a3){
		StereoCriteriaItem ret=new StereoCriteriaItem(a0,a1,a2,a3,StereoCriteriaItem.T_CT_CIS);
		items.add(ret);
		return ret;
	}

	public StereoCriteriaItem addTRANS(int a0,int a1,int a2,int a3){
		StereoCriteriaItem ret=new StereoCriteriaItem(a0,a1,a2,a3,StereoCriteriaItem.T_CT_TRANS);
		items.add(ret);
		return ret;
	}

	public StereoCriteriaItem addEVEN(int a0,int[] nlis,boolean[] isH){
		StereoCriteriaItem ret=new StereoCriteriaItem(a0,nlis,isH,StereoCriteriaItem.T_P_EVEN);
		items.add(ret);
		return ret;
	}

	public StereoCriteriaItem addODD(int a0,int[] nlis,boolean[] isH){
		StereoCriteriaItem ret=new StereoCriteriaItem(a0,nlis,isH,StereoCriteriaItem.T_P_ODD);
		items.add(ret);
		return ret;
	}

	/**
	 * isPlaced is what canCheck and addPhantomAtomDescriptors test; get is read only by check and
	 * refreshPhantomAtom.
	 */
	public interface coordinateQuery {
		/* null means not yet placed */
		public double[] get(int i);
		public boolean isPlaced(int i);
	}

	/**
	 * ANDs the results of the items canCheck accepts and, when mustinvolve is 0 or more, that
	 * contain that atom. Skipped items count as met, so an empty list yields true. There is no
	 * early exit, so every eligible item is checked and appears in debug output.
	 */
	public boolean checkStereo(coordinateQuery getc,
			int mustinvolve,
			debugPrintout debug){
		if(debug!=null) debug.printBC("Stereo check");
		boolean ret=true;
		for(int i=0;i<getSize();i++){
			StereoCriteriaItem req=get(i);
			if(debug!=null) debug.printB("See criterion #"+i);
			if((mustinvolve<0)||req.isInvolved(mustinvolve)){ //no requirement or involved
				if(req.canCheck(getc,debug)){
					if(debug!=null) debug.println(" Checking criterion #"+i);
					boolean res=req.check(getc,debug);
					ret&=res;
				}//can chk
				else if(debug!=null) debug.println("not involved or cannot check.");
			}
			else if(debug!=null) debug.println("not involved or cannot check.");
		}//for i
	return ret;
	}//checkstereo

	public boolean checkStereo(coordinateQuery getc,
		debugPrintout debug){
		return checkStereo(getc,-1,debug);
	}//checkstereo


	/**
	 * Returns null rather than an empty set when no item has a center atom of 0 or more.
	 */
	public java.util.BitSet getParityCenters(){ 
		java.util.BitSet ret=null;
		for(int i=0;i<getSize();i++){
			int c=get(i).getCenterAtom();
			if(c>=0){
				if(ret==null) ret=new java.util.BitSet();
				ret.set(c);
			}
		}
		return ret;
	}

	/**
	 * pt maps old atom indices to new ones; items that cloneWithPermutation rejects are left out,
	 * so the result may be shorter.
	 */
	public StereoCriteriaList cloneWithProjection(int pt[],
					debugPrintout debug){
		if(debug!=null){
			debug.printBC("Clone criteria list with projection");
			debug.println("Permutation table (orig)->(new)");
			debug.printVector(pt);
		}
		StereoCriteriaList ret=new StereoCriteriaList(getSize());
		for(int i=0;i<getSize();i++){
			StereoCriteriaItem it=get(i).cloneWithPermutation(pt,debug);
			if(it!=null) ret.items.add(it);
		}//for criteria
		return ret;
	}//clone with projec

	/**
	 * Makes one pass over the items; only parity items with a placed center and exactly three
	 * placed neighbours add a descriptor.
	 */
	public myList createPhantomAtomList(coordinateQuery q,debugPrintout debug){
		if(debug!=null) debug.printB("Create phantom atom list");
		myList pal=new myList(getSize());
		for(int i=0;i<getSize();i++){ get(i).addPhantomAtomDescriptors(q,pal,debug); }
		return pal;
	}

	/**
	 * ba is the center atom, il holds its three placed neighbours in the order set by
	 * addPhantomAtomDescriptors, and type is the criterion type that refreshPhantomAtom switches
	 * on.
	 */
	public static class PhantomAtomDescriptor {
		double[] coord=null;
		int ba=-1;
		int type=-1;
		int[] il=null;
		public double[] getCoord(){ return coord; }
		public int getBIndex(){ return ba; }
		public PhantomAtomDescriptor(double c[], int ba){
			this.coord=c;
			this.ba=ba;
		}
		public void printout(debugPrintout debug){
			debug.Tstart();
			debug.Trow();
			debug.TprintBC(2,"Phantom atom descriptor ");
			debug.Trow(); debug.TprintBC("Coordinates:");
			debug.Tprint(	(debugPrintout.formatNumber(coord[0])+" "+ 
					 debugPrintout.formatNumber(coord[1])+" "+ 
					 debugPrintout.formatNumber(coord[2])));
			debug.Trow(); debug.TprintBC("Bonded atom:");
			debug.Tprint(""+ba);
			debug.Trow(); debug.TprintBC("Type:"); 
			debug.Tprint(""+type);
			debug.Trow(); debug.TprintBC("Index list:");
			String ils="";
			for(int i=0;i<il.length;i++) ils+=il[i]+" ";
			debug.Tprint(ils);
			debug.Tstop();
		}
	}
}
