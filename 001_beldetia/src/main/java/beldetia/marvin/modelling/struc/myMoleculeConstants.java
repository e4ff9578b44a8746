/*
 * Bit-flag constants for atom, bond and ring properties. Each group uses its own bits, and the
 * hybridization, configuration and atom-type masks are each the OR of their group's bits, so
 * values can share one int and be picked out with &.
 */
package beldetia.marvin.modelling.struc;

public class myMoleculeConstants {
	/*----------our property semantics */
	
	/* atoms */
	/* Hybridization */
	public static final int A_HS_MASK=31;
	public static final int A_HS_UNKNOWN=1;
	public static final int A_HS_S=2;
	public static final int A_HS_SP=4;
	public static final int A_HS_SP2=8;
	public static final int A_HS_SP3=16;
	/* Chirality */
	public static final int	A_PARITY_SPECIFIED=32; //0:unspec, 1=speccon
	/**
	 * 3968 = 128+256+512+1024+2048, the five L bits.
	 */
	public static final int	A_CFG_MASK=3968;
	public static final int	A_CFG_L0=128;
	public static final int	A_CFG_L5=256;
	public static final int	A_CFG_L6=512;
	public static final int	A_CFG_L8=1024;
	public static final int	A_CFG_L12=2048;
	/* Type */
	public static final int	A_T_MASK=12288;
	public static final int	A_T_CHAINA=4096;
	public static final int	A_T_RINGA=8192;
	/**
	 * Equals A_T_MASK, so both type bits are set.
	 */
	public static final int	A_T_IRBBA=12288; //intersection of ringa&bbcha

	/* bonds */
	/* Order */
	public static final int B_O_SINGLE=1;
	public static final int B_O_DOUBLE=2;
	public static final int B_O_TRIPLE=4;
	public static final int B_O_AROMATIC=8;
	public static final int B_O_UNKNOWN=16;
	/* Ring stuff */
	public static int B_R_INRING=32;
	public static int B_R_INSMALLRING=64;
	public static int B_R_INMEDIUMRING=128;

	/* ring  */
	public static int R_AROMATIC=1;
	public static final int R_SMALL=2;

}
