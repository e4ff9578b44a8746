/*
 * A molecule set that keeps nothing: every add variant returns -2 without calling the base class,
 * and print writes no output. Both constructors only pass the handler, and the optional ID, on to
 * MoleculeSet.
 */
package beldetia.reaction.synthesis;

import beldetia.reaction.ReactionException;
import beldetia.reaction.Standardizer;
import beldetia.struc.Molecule;

import java.io.PrintStream;

public class TrashSet extends MoleculeSet {
	public TrashSet(SetHandler sh) {
		super(sh);
	}//TrashSet(SetHandler)

	public TrashSet(SetHandler sh, String id) {
		super(sh, id);
	}//TrashSet(SetHandler,String)

	public int add(Molecule mol) throws ReactionException {
		return -2;
	}//add(Molecule)

	public int add(Molecule mol, int[] codes, int defcode, boolean doNotStoreDuplicates) throws ReactionException {
		return -2;
	}//add(Molecule,int[],int,boolean)

	public int add(Molecule mol, Standardizer standardizer) throws ReactionException {
		return -2;
	}//add(Molecule,Standardizer)

	public void print(PrintStream out, String fmt, String stag) throws ReactionException {
	}//print(PrintStream,String,String)
}//TrashSet
