/*
 * Represents one stereo requirement and tests it against atom coordinates: either a cis/trans
 * condition on four atoms, judged by the size of their dihedral angle, or an even/odd parity on a
 * center and four neighbours, judged by the sign of a triple product. Atom indices sit in a fixed
 * array where -1 marks an absent atom. canCheck decides whether check can run. For a parity center
 * missing one neighbour, addPhantomAtomDescriptors records a descriptor whose position
 * refreshPhantomAtom later computes from the current coordinates.
 */
package beldetia.marvin.modelling.struc;

import beldetia.marvin.modelling.build.WishListItem;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.util.myList;

public class StereoCriteriaItem {
	public static final int T_CT_CIS=1;
	public static final int T_CT_TRANS=2;
	public static final int T_P_EVEN=3;
	public static final int T_P_ODD=4;
	int type=-1;
	int[] atoms=null;	//	Cis/trans: 4 atom indices
				//	Parity: 5 atom indices (1st is the center)

	public StereoCriteriaItem cloneWithPermutation(int[] pt,debugPrintout debug){
		// Index a becomes pt[a], or -1 when a is outside pt. The copy survives only if canCheck
		// accepts it with every atom counted as placed, so only -1 slots matter. One lost atom
		// rejects a cis/trans item, but a parity item keeps it: e.g. center 7 with a pt of length
		// 5 becomes -1, while its four mapped neighbours remain.
		StereoCriteriaItem ret=new StereoCriteriaItem();
		ret.type=type;
		ret.atoms=new int[atoms.length];
		for(int i=0;i<atoms.length;i++){
			int a=atoms[i];
			ret.atoms[i]=((a<pt.length)&&(a>=0)) ? pt[a] : -1;
		}
		/* checkable if every mapped atom were placed? */
		boolean canC=ret.canCheck(new StereoCriteriaList.coordinateQuery(){
			public double[] get(int i){ return null; }
			public boolean isPlaced(int i){ return true; }
		},null);
		if(debug!=null){
			debug.printB("Clone item with permutation");
			debug.println("This:");
			printout(debug);
			debug.println("Return candidate:");
			ret.printout(debug);
			debug.println("Can be checked: "+canC);
		}
		if(!canC) return null;
		return ret;
	}

	public int getCenterAtom(){ /* center atom of parity criteria;
		cis/trans criteria have none. */
		if((type==T_P_EVEN)||(type==T_P_ODD)) return atoms[0];
		return -1;
	}

	public int[] getInvolvedAtoms(){
		int n=0;
		for(int i=0;i<atoms.length;i++) if(atoms[i]>=0) n++;
		int[] ret=new int[n];
		n=0;
		for(int i=0;i<atoms.length;i++) if(atoms[i]>=0) ret[n++]=atoms[i];
		return ret;
	}

	public StereoCriteriaItem(){}

	public StereoCriteriaItem(int a0,int a1,int a2,int a3,int t){
		atoms=new int[4];
		atoms[0]=a0;
		atoms[1]=a1;
		atoms[2]=a2;
		atoms[3]=a3;
		type=t;
	}

	/**
	 * Parity form: up to four nlis entries fill slots 1-4, with -1 for missing ones, and isH[i]
	 * flags nlis[i] as hydrogen. A bubble sort then puts non-hydrogens first, ascending index
	 * within a flag, and -1 after real indices of the same flag; e.g. nlis {7,2,3} with isH
	 * {F,T,F} ends as 3,7,-1,2.
	 */
	public StereoCriteriaItem(int a0,int[] nlis,boolean[] isH,int t){
		atoms=new int[5];
		atoms[0]=a0;
		atoms[1]=nlis.length>0 ? nlis[0] : -1;
		atoms[2]=nlis.length>1 ? nlis[1] : -1;
		atoms[3]=nlis.length>2 ? nlis[2] : -1;
		atoms[4]=nlis.length>3 ? nlis[3] : -1;
		/* sort the non-first atoms, hydrogens last */
		boolean[] isH2=new boolean[5];
		for(int i=0;(i<4)&&(i<isH.length);i++)
			isH2[i+1]=isH[i];
		// Each pass settles the last element of its range, so e shrinks; sorting stops after a
		// pass with no swaps.
		int e=4;
		boolean swap=true;
		while(swap){
			swap=false;
			for(int i=1;i<e;i++){
				if(		(isH2[i]&&(!isH2[i+1]))
					||(	(isH2[i]==isH2[i+1])
						&&(atoms[i]!=-1)&&(atoms[i+1]!=-1)
						&&(atoms[i]>atoms[i+1]))
					||(	(isH2[i]==isH2[i+1])
						&&(atoms[i]==-1)&&(atoms[i+1]!=-1))){
					swap=true;
					int j=atoms[i];
					atoms[i]=atoms[i+1];
					atoms[i+1]=j;
					boolean b=isH2[i];
					isH2[i]=isH2[i+1];
					isH2[i+1]=b;
				}
			}
			e--;
		}
		type=t;
	}

	public boolean isInvolved(int n){
		for(int i=0;i<atoms.length;i++) if(atoms[i]==n) return true;
		return false;
	}

	/**
	 * Cis/trans needs all four atoms present and placed; parity needs four of its five, since
	 * check can rebuild one missing position. Fewer falls through to false.
	 */
	public boolean canCheck(StereoCriteriaList.coordinateQuery q,debugPrintout debug){
		switch(type){ 
			case T_CT_CIS: case T_CT_TRANS: //4 atom
				if(debug!=null) debug.println("can check?: Cis/Trans");
				for(int i=0;i<4;i++)
					if((atoms[i]==-1)||(!q.isPlaced(atoms[i]))) return false;
				return true;
			case T_P_EVEN: case T_P_ODD: //5 atom
				if(debug!=null) debug.println("can check?: Parity");
				int n=0;
				for(int i=0;i<5;i++)
					if((atoms[i]!=-1)&&q.isPlaced(atoms[i])) n++;
				if(n>=4) return true; //at least 4 of the 5 atoms placed
			default:
		}//switch type
		return false;
	}

	/**
	 * Only a parity item with a placed center and exactly three placed neighbours appends a
	 * descriptor, with m being the missing slot. Returns 0 when a known type adds nothing and -1
	 * otherwise; createPhantomAtomList ignores the value.
	 */
	public int addPhantomAtomDescriptors(StereoCriteriaList.coordinateQuery q,
						myList pal,
						debugPrintout debug){
		if(debug!=null) debug.println("Add phantom atom for this criterion");
		switch(type){ 
			case T_CT_CIS: case T_CT_TRANS: //4 atom
				if(debug!=null) debug.println("Cis/Trans criterion, no phantom");
				return 0;
			case T_P_EVEN: case T_P_ODD: //parity
				if(debug!=null) debug.println("Parity");
				if((atoms[0]==-1)||(!q.isPlaced(atoms[0]))){
					if(debug!=null) debug.println("Central atom implicit or nonplaced");
					return 0;
				}
				int n=0;
				int m=-1;
				for(int i=1;i<5;i++){
					if((atoms[i]!=-1)&&q.isPlaced(atoms[i])) n++;
					else m=i;
				}
				if(n!=3){
					if(debug!=null) debug.println("No 3 missing");
					return 0;
				}
				StereoCriteriaList.
					PhantomAtomDescriptor pad=
					new StereoCriteriaList.PhantomAtomDescriptor(new double[3],atoms[0]);
				pad.type=type;
				pad.il=new int[3];
				// Neighbours are ordered so that for ODD the normal built by refreshPhantomAtom
				// points where check expects the missing one: m=4 gives il=(a1,a2,a3), and the
				// phantom lies along (c2-c1)x(c3-c1), which check dots with c4-c0 to get a
				// positive product.
				switch(m){ /* set up the 3 neighbours from given neighbours &
				type */
					case 1: pad.il[0]=atoms[2]; pad.il[1]=atoms[4]; pad.il[2]=atoms[3]; break;
					case 2: pad.il[0]=atoms[1]; pad.il[1]=atoms[3]; pad.il[2]=atoms[4]; break;
					case 3: pad.il[0]=atoms[1]; pad.il[1]=atoms[4]; pad.il[2]=atoms[2]; break;
					case 4: pad.il[0]=atoms[1]; pad.il[1]=atoms[2]; pad.il[2]=atoms[3]; break;
					default:
				}
				// Swapping two entries reverses that cross product, putting the phantom on the
				// side that makes check's product negative.
				if(type==T_P_EVEN){
					int tmp=pad.il[1];
					pad.il[1]=pad.il[2];
					pad.il[2]=tmp;
				}
				pal.add(pad);
				if(debug!=null){
					debug.println("Added item:");
					pad.printout(debug);
					debug.println("Bonded atom: "+atoms[0]);
				}
				break;
			default:
				return -1; //unknown
		}//switch
		return -1;
	}//add phantom atom

	public static void refreshPhantomAtom(StereoCriteriaList.coordinateQuery q,
					StereoCriteriaList.PhantomAtomDescriptor pad,
					debugPrintout debug){

		if(debug!=null) debug.println("Update phantom atom coordinates");
		switch(pad.type){
			case T_CT_CIS : case T_CT_TRANS: //4 atom
				if(debug!=null) debug.println("Cis/Trans criterion, no phantom");
				return;
			
			case T_P_EVEN: case T_P_ODD: //parity
				if(debug!=null) debug.println("Parity");
				double cc[]=q.get(pad.ba);
				double c1[]=q.get(pad.il[0]);
				double c2[]=q.get(pad.il[1]);
				double c3[]=q.get(pad.il[2]);
				double l4v[]=V.vectProd(V.minus(c2,c1),V.minus(c3,c1));
				double l=V.dot(l4v);
				// Dividing by sqrt(l) treats l as the squared length, giving an offset 1.09 long.
				// For nearly collinear neighbours l is set to 1, so the short unnormalised vector
				// is used instead of dividing by almost zero.
				if(l<0.0001){
					System.err.println("Error in phantom atoms: 0 l4v ");
					l=1;
				}
				pad.coord=V.plus(cc,V.dot(1.09/Math.sqrt(l),l4v));
				return;
			default:
		}//switch
	}//refresh


	public boolean check(StereoCriteriaList.coordinateQuery getc,debugPrintout debug){
		if(debug!=null){ debug.println("Check criteria:"); printout(debug); }
		switch(type){
			case T_CT_CIS: case T_CT_TRANS:
			{ if(debug!=null) debug.println("Cis/Trans");
				double c0[]=getc.get(atoms[0]);
				double c1[]=getc.get(atoms[1]);
				double c2[]=getc.get(atoms[2]);
				double c3[]=getc.get(atoms[3]);
				double f=WishListItem.calcDihedralAngle(c0,c1,c2,c3);
				if(debug!=null) debug.println("Angle: "+f);
				// Cis means |dihedral| under 90; trans means within 90 of 180, e.g. -150 gives
				// |180-150|=30. Exactly 90 meets neither.
				if(type==T_CT_CIS) return(Math.abs(f)<90.0);
				if(type==T_CT_TRANS) return(Math.abs(180.0-Math.abs(f))<90.0);
			}
			break;
			case T_P_EVEN: case T_P_ODD:
			{
				double c[][]=new double[5][]; //one of them may be virtual
				int m=-1;
				for(int i=0;i<5;i++){
					c[i]=(atoms[i]==-1 ? null : getc.get(atoms[i]));
					if(c[i]==null){ if(m!=-1) System.err.println("Parity check consystency error!");
						m=i;
					}
				}
				if(m==0){ //center missing: use the centroid of the neighbours
					c[0]=new double[3];
					for(int i=0;i<3;i++){
						for(int j=1;j<5;j++) c[0][i]+=c[j][i];
						c[0][i]/=4;
					}
				}
				// The missing neighbour is the centroid of the other three reflected through the
				// center, 2*c0 - sum/3; a center at the origin and a centroid at (0,0,1) give
				// (0,0,-1).
				if(m>0){ //central exists: count 4th from counterpart!
					c[m]=new double[3];
					for(int i=0;i<3;i++){
						for(int j=1;j<5;j++) if(j!=m)
							c[m][i]+=c[j][i];
						c[m][i]=2.0*c[0][i]-c[m][i]/3.0;
					}
				}
				double[] v12=V.minus(c[2],c[1]);
				double[] v13=V.minus(c[3],c[1]);
				double[] v04=V.minus(c[4],c[0]);
				// s is (c4-c0)·((c2-c1)x(c3-c1)), positive when c4 lies along the normal of
				// neighbours 1-3 as seen from the center; a zero s fails both parities.
				double s=V.dot(v04,V.vectProd(v12,v13));
				if(debug!=null) 
					debug.println("Actual parity: "+
							(((s>0)?"ODD":((s<0)?"EVEN":"zero!"))));
				if(type==T_P_ODD) return(s>0);
				if(type==T_P_EVEN) return(s<0);
			}
			default:
		}
		return false; //not specified
	}//check

	private String getTypeString(){
		String typestring="?";
		switch(type){
			case T_CT_CIS: typestring="CIS"; break;
			case T_CT_TRANS: typestring="TRANS"; break;
			case T_P_EVEN: typestring="EVEN"; break;
			case T_P_ODD: typestring="ODD"; break;
			default:
		}//switch type
		return typestring;
	}//typestring

	public void printout(debugPrintout debug){
		debug.Tstart();
		debug.Trow(); debug.TprintBC("Type:"); debug.Tprint(atoms.length,getTypeString());
		debug.Trow(); debug.TprintBC("Atoms:");
			for(int i=0;i<atoms.length;i++)
				debug.Tprint(""+atoms[i]);
		debug.Tstop();
	}

	/**
	 * Gives, e.g., "ODD (5,1,2,3,-1)".
	 */
	public String toString(){
		/* for lists */
		String ret=getTypeString()+" (";
		for(int i=0;i<atoms.length;i++) ret+=(i!=0?",":"")+atoms[i];
		ret+=")";
		return ret;
	}//tostring
} //class def
