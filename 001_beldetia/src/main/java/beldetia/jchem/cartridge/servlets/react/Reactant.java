/*
 * Pairs a reactant molecule with its optional id; reactant set producers supply these, and
 * JCartReactor tags each molecule with its id before reacting.
 */
package beldetia.jchem.cartridge.servlets.react;

import beldetia.struc.Molecule;

/**
 * Class representing a reactant (molecule and molecule id).
 */
public class Reactant implements Cloneable
{
   private Molecule molecule;
   private String reactantId;

   public Reactant(Molecule molecule, String reactantId)
   {
      this.molecule = molecule;
      this.reactantId = reactantId;
   }

   public Molecule getMolecule()
   {
      return molecule;
   }

   public void setMolecule(Molecule molecule)
   {
      this.molecule = molecule;
   }

   public String getReactantId()
   {
      return reactantId;
   }

   public void setReactantId(String reactantId)
   {
      this.reactantId = reactantId;
   }

   /**
    * Copies the molecule with cloneMolecule but shares the id string; requires a non-null
    * molecule.
    */
   public Object clone()
   {
      return new Reactant(molecule.cloneMolecule(), reactantId);
   }
}
