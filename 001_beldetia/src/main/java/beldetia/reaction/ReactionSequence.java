/*
 * Chains reactions and works out the reactants and products of the whole sequence. Going forward,
 * each reaction contributes the reactants after the first np, where np is the previous reaction's
 * product count. Going backward, each contributes the products after the first nr, where nr is the
 * next reaction's reactant count.
 */
package beldetia.reaction;

import beldetia.struc.Molecule;

import java.util.ArrayList;

public class ReactionSequence {

  private Reaction[] reactions = null;

  private Molecule[] reactants = null;
  private Molecule[] products = null;

  private String id = null;

  /**
   * The ID defaults to the first reaction's ID; an empty array throws
   * ArrayIndexOutOfBoundsException here.
   */
  public ReactionSequence(Reaction[] reactions) {
    this(reactions, reactions[0].getID());
  }

  public ReactionSequence(Reaction[] reactions, String id) {
    this.reactions = reactions;
    this.id = id;
    init();
  }

  private void init() {

    ArrayList rlist = new ArrayList();
    int np = 0;
    for(int i = 0; i < reactions.length; ++i) {

      Reaction reaction = reactions[i];
      int r = reaction.getReactantCount();
      // Example: reaction 0 has 2 reactants and 1 product and reaction 1 has 2 reactants, so the
      // list is both of reaction 0's and reaction 1's second one.
      for(int j = np; j < r; ++j) {
        rlist.add(reaction.getReactant(j));
      }
      np = reaction.getProductCount();
    }
    reactants = new Molecule[rlist.size()];
    rlist.toArray(reactants);

    ArrayList plist = new ArrayList();
    int nr = 0;
    for(int i = reactions.length - 1; i >= 0; --i) {

      Reaction reaction = reactions[i];
      int p = reaction.getProductCount();
      // With reaction 1 having 1 product and needing 2 reactants, its product is taken and
      // reaction 0's single product is skipped, since j starts at 2.
      for(int j = nr; j < p; ++j) {
        plist.add(reaction.getProduct(j));
      }
      nr = reaction.getReactantCount();
    }
    products = new Molecule[plist.size()];
    plist.toArray(products);
  }

  public String getID() {
    return id;
  }

  /**
   * Passes the same FID to every reaction in the sequence.
   */
  public void setFID(String fid) {
    for(int i = 0; i < reactions.length; ++i) {
      reactions[i].setFID(fid);
    }
  }

  public int getReactionCount() {
    return reactions.length;
  }

  public Reaction getReaction(int i) {
    return reactions[i];
  }

  public int getReactantCount() {
    return reactants.length;
  }

  public int getProductCount() {
    return products.length;
  }

  public Molecule[] getReactants() {
    return reactants;
  }

  public Molecule[] getProducts() {
    return products;
  }
}
