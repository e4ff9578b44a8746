package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.struc.myMolecule;
import beldetia.marvin.modelling.util.IntVector;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;

/**
 *
 * This builder fuses two fragments that share outer anchor (OA) atoms. Both fragments are built
 * in an extended molecule where each OA is replaced by a hydrogen on both sides, and the OA is
 * then placed between the best matching hydrogen pair.
 */
public class OABuildCommand extends BuildCommand
{
  BuildSequence.Build cmd = null;
  BuildCommand fusec = null;
  int[] oa1InExtMol = null;
  int[] oa1BaseInExt = null;
  int[] oa2InExtMol = null;
  int[] oa2BaseInExt = null;
  IntVector[] oa1set = null; // Which pairs to match in OA1 indexed in extmol
  IntVector[] oa2set = null; // Which pairs to match in OA2 indexed in extmol
  int[] extmolToFused = null;
  boolean hasOA = false; // Is there an OA actually

  /**
   * Failure state comes from the inner fuse command, which does the actual building. fusec is only
   * set at the end of the constructor, so this must not be called before construction finishes.
   */
  boolean hasDirectBuildChildFailed()
  {
    return fusec.hasDirectFragmentBuildChildFailed_0();
  }

  /**
   *
   * Parenthood delegated to given parent
   *
   * @param parent
   * @param cmd
   */
  public OABuildCommand(BuildCommand parent, BuildSequence.BuildFuse cmd)
  {
    int[] oa = null;

    debugPrintout debug = CleanArgs.getDebug();

    oa = cmd.getResolvedOA();
    int[][] ghosts = cmd.getGhostBonds();

    // hasOA is true only for a non-empty list. A null list is treated as empty, so every OA loop
    // below runs zero times.
    if (oa != null && oa.length > 0)
      hasOA = true;
    // Go on even without an OA
    if (oa == null)
      oa = new int[0];

    // Remove the OAs from the anchors and add them to the non-anchor atoms
    if (debug != null)
    {
      debug.println("OA fuse command init");
      debug.print("<UL>");
      debug.print("<LI>Construct extended fragment molecule<BR>");
    }
    // The OAs move from the anchor list to the non-anchor list, so this command places them itself
    // instead of taking them as fixed anchors.
    this.cmd = new BuildSequence.SimpleBuild( cmd.getAtoms(), U.remove(cmd.getAnchAtoms(), oa), U.appendUnique(cmd.getNonAnchAtoms(), oa), cmd.getMol());
    BuildSequence.Build frag1 = cmd.getFrag1();
    BuildSequence.Build frag2 = cmd.getFrag2();
    setParentCommand(parent);

    // Make a molecule (temporarily)
    Molecule mol = cmd.getFragMol();
    myMolecule basemol = frag1.getMol();

    Molecule extmol = new Molecule();
    mol.clonecopy(extmol);

    // A mismatch is only reported and construction continues.
    if (mol.getAtomCount() != cmd.getAtoms().length)
      System.err.println("Error! Atom count mismatch in OABuildCommand");

    cmd.getAtoms();

    // Locate the OAs and their bases in the extended molecule
    oa1InExtMol = new int[oa.length];
    oa1BaseInExt = new int[oa.length];
    oa2InExtMol = new int[oa.length];
    oa2BaseInExt = new int[oa.length];
    int[] cmdAtomsInv = cmd.getAtomsInv();
    for (int i = 0; i < oa.length; i++)
    {
      // oa holds indices in the original molecule. cmdAtomsInv turns them, and each side's anchor
      // base, into extended-molecule indices.
      oa1InExtMol[i] = cmdAtomsInv[ oa[i] ];
      oa1BaseInExt[i] = cmdAtomsInv[ frag1.getAnchorBase(oa[i]) ];
      oa2BaseInExt[i] = cmdAtomsInv[ frag2.getAnchorBase(oa[i]) ];
    }
    // Remove ghost bonds
    if (ghosts != null)
    for (int i = 0; i < ghosts.length; i++)
      extmol.removeEdge( extmol.getBtab()[cmdAtomsInv[ghosts[i][0]]][cmdAtomsInv[ghosts[i][1]]] );
    // Attach indicator H atoms to the second base and cut its bond to the OA
    for (int i = 0; i < oa.length; i++)
    {
      // The indicator H for side 2 is appended last, so its index is the atom count minus one. It
      // bonds to the second base, and that base's bond to the OA is cut, so side 2 sees an H where
      // the OA was.
      MolAtom na = new MolAtom(1);
      extmol.add(na);
      oa2InExtMol[i] = extmol.getAtomCount() - 1;
      extmol.add(new MolBond( extmol.getAtom(oa2BaseInExt[i]), na));
      extmol.removeEdge(extmol.getBtab()[oa2BaseInExt[i]][oa1InExtMol[i]]);
    }
    // Turn the first outer atom into H and remove its bonds other than to its base
    for (int i = 0; i < oa.length; i++)
    {
      // On side 1 the OA itself becomes an H bonded only to its first base.
      MolAtom aa = extmol.getAtom( oa1InExtMol[i] );
      aa.setAtno(1);
      int[] neighs = extmol.getCtab()[oa1InExtMol[i]];
      for (int j = 0; j < neighs.length; j++)
       if (neighs[j] != oa1BaseInExt[i])
        extmol.removeEdge( extmol.getBtab()[neighs[j]][oa1InExtMol[i]] );
    }
    SelectionMolecule sextm = new SelectionMolecule();
    extmol.clonecopy(sextm);
    myMolecule extm = new myMolecule( sextm, debug );
    if (debug != null)
      extm.placeApplet("Extended molecule");

    // Permutations from the fragment atoms to the extended molecule; the second side
    // maps each OA to its indicator H atom
    int[] perm1 = new int[basemol.a];
    int[] perm2 = new int[basemol.a];
    for (int i = 0; i < perm1.length; i++)
    {
      perm1[ i] = -1;
      perm2[ i] = -1;
    }
    System.arraycopy(cmdAtomsInv, 0, perm1, 0, perm1.length);
    System.arraycopy(cmdAtomsInv, 0, perm2, 0, perm2.length);
    for (int i = 0; i < oa.length; i++)
      perm2[ oa[i] ] = oa2InExtMol[i];

    // Now Find the local structure of OAs, and fill in OAset indexed in extmol
    if (debug != null)
      debug.printBC("Fill anchor sets");
    oa1set = new IntVector[oa.length];
    oa2set = new IntVector[oa.length];
    for (int i = 0; i < oa.length; i++)
    {
      if (debug != null)
        debug.printB("OA nchor #" + i);
      oa1set[i] = new IntVector();
      oa2set[i] = new IntVector();

      // Each set collects terminal H atoms on the base (one neighbour, atomic number 1) whose bond
      // descriptor equals that of the base-to-OA bond. These are the hydrogens that could stand in
      // for the OA. The OA turned into H and the indicator H meet the same tests.
      int bondDesc = extm.bdesc[ extm.bonds[ oa1BaseInExt[i] ][ oa1InExtMol[i]]];
      if (debug != null)
      {
        debug.println("Fill set 1");
        debug.println("1 In extmol: " + oa1InExtMol[i] );
        debug.println("bdesc=" + bondDesc );
      }
      for (int j = 0; j < extm.ctab[oa1BaseInExt[i]].length; j++)
      {
        int neighbor = extm.ctab[oa1BaseInExt[i]][j];
        if ((extm.ctab[neighbor].length == 1) && (extm.anum[neighbor] == 1))
        {
          if (bondDesc == extm.bdesc[extm.bonds[ neighbor ][oa1BaseInExt[i]]])
          {
            if (debug != null)
              debug.println("Add " + neighbor );
            oa1set[i].add( neighbor );
          }
        }
      }

      bondDesc = extm.bdesc[ extm.bonds[ oa2BaseInExt[i] ][ oa2InExtMol[i]]];
      if (debug != null)
      {
        debug.println("Fill set 2");
        debug.println("2 In extmol: " + oa2InExtMol[i] );
        debug.println("bdesc=" + bondDesc );
      }
      for (int j = 0; j < extm.ctab[oa2BaseInExt[i]].length; j++)
      {
        int neighbor = extm.ctab[oa2BaseInExt[i]][j];
        if ((extm.ctab[neighbor].length == 1) && (extm.anum[neighbor] == 1))
        {
          if (bondDesc == extm.bdesc[extm.bonds[ neighbor ][oa2BaseInExt[i]]])
          {
            if (debug != null)
              debug.println("Add " + neighbor );
            oa2set[i].add( neighbor );
          }
        }
      }
    }

    if (debug != null)
    {
      getFragment().getFragMol().placeApplet("Fragment");
      debug.print("<LI>Create build command for left fragment<BR>");
      debug.println("Create base build command");
    }
    // Both fragments are built separately, relabelled into extm and fused there. The OAs are
    // merged afterwards, in invokeBuild.
    BuildCommand builder = FragClean.createBuildCommand( this, frag1, cmd.getMol(), null, debug);
    if (debug != null)
      debug.println("Create permutate command");
    PermutateBuildCommand p1 = new PermutateBuildCommand(builder, extm, perm1);

    if (debug != null)
    {
      debug.print("</LI><LI>Create build command for right fragment<BR>");
      debug.println("Create base build command");
    }
    builder = FragClean.createBuildCommand( this, frag2, cmd.getMol(), null, debug);
    if (debug != null)
      debug.println("Create permutate command");
    PermutateBuildCommand p2 = new PermutateBuildCommand(builder, extm, perm2);
    if (debug != null)
      debug.print("</LI><LI>Construct fuse<BR>");
    BuildSequence.BuildFuse fcmd = new BuildSequence.BuildFuse( p1.getCommand(), p2.getCommand() );
    fusec = new FragClean.FragFragFuseBuildCommand( null, fcmd, extm, null, debug);

    // Maps an extm index to its row in the fused command's coordinates.
    extmolToFused = fusec.getCommand().getAtomsInv();
    if (debug != null)
      debug.printB("Constructing OABuildCommand");

    if (debug != null)
      debug.print("</LI></UL>");
  }

  void initProgressMonitor()
  {
    throw new UnsupportedOperationException();
  }

  myMolecule getOrigMol()
  {
    return getCommand().getMol();
  }

  BuildSequence.Build getCommand()
  {
    return cmd;
  }

  /**
   *
   * Builds the fused extended molecule and places each OA midway between the closest pair
   * of hydrogens from the two sides.
   *
   * @param expectedConformerCount
   */
  int invokeBuild(int expectedConformerCount)
  {
    debugPrintout debug = CleanArgs.getDebug();

    if (debug != null)
    {
      debug.printBC("InvokeBuild in OA");
      debug.println("Invoke underlying");
    }
    // Any result other than 1 is returned unchanged, and no coordinates are registered.
    int ret = fusec.build( expectedConformerCount );
    if (ret != 1)
      return ret;
    else
    {
      // Calculate match option and rehash coordinates
      double[][][] newCoords = U.clone(fusec.getMoreCoordinates());
      double[][][] coords = new double[ newCoords.length ][][];
      int atct = getAtomList().length;
      if (debug != null)
        debug.println("Generated: " + newCoords.length + " new conformers");
      for (int i = 0; i < coords.length; i++)
      {
        if (debug != null)
          debug.printB("Match in conformer " + i);

        for (int j = 0; j < oa1BaseInExt.length; j++)
        {
          if (debug != null)
          {
            debug.println("Match oa " + j);
            debug.println("anchor 1 group size: " + oa1set[j].size());
            debug.println("anchor 2 group size: " + oa2set[j].size());
          }
          double[] best = null;
           double mind = -1.0;
           int best1index = -1;
           int best2index = -1;


          // extmolToFused is Atoms index in fused molecule
          double[] base1 = newCoords[i][extmolToFused[ oa1BaseInExt[j] ]];
          double[] base2 = newCoords[i][extmolToFused[ oa2BaseInExt[j] ]];
            for (int idx1 = 0; idx1 < oa1set[j].size(); idx1++)
            {
              // Each candidate H is pushed along the base-to-H direction to 1.5 from its base, so
              // all candidates compare at a common bond length. For example, base (0,0,0) and H
              // (1.1,0,0) give (1.5,0,0).
              double[] h1 = newCoords[i][extmolToFused[ oa1set[j].get(idx1) ]];
              double[] h1v = V.minus(h1, base1);
              V.normalize(h1v);
              h1v = V.dot(1.5, h1v);
              h1 = V.plus(h1v, base1);
              for (int idx2 = 0; idx2 < oa2set[j].size(); idx2++)
              {
                double[] h2 = newCoords[i][extmolToFused[ oa2set[j].get(idx2) ]];
                double[] h2v = V.minus(h2, base2);
                V.normalize(h2v);
                h2v = V.dot(1.5, h2v);
                h2 = V.plus(h2v, base2);
                double d = V.dot( V.minus( h1, h2 ));
                // The first pair is always taken. Later pairs replace it only when strictly
                // closer, so ties keep the earlier pair.
                if (( mind < 0.0) || (d < mind)  )
                {
                  mind = d;
                  // The OA goes to the midpoint of the two projected points. For example,
                  // (1.5,0,0) and (2.5,0,0) give (2.0,0,0).
                  best = V.dot(0.5, V.plus( h1, h2 ));
                  best1index = oa1set[j].get(idx1);
                  best2index = oa2set[j].get(idx2);
                }
              }
           }

          // Take care about moving H atoms along for continued arithmetic
          if (debug != null)
          {
            debug.println("Best1 in ext: " + best1index );
            debug.println("Best2 in ext: " + best2index );
          }
          // The swap gives the chosen H's coordinates to the OA or indicator slot and moves the H
          // that sat there into the chosen H's place. This way hydrogens stay on the positions not
          // used for the OA.
          if (best1index != oa1InExtMol[j])
          {
            double[] tmp = newCoords[i][extmolToFused[best1index]];
            newCoords[i][extmolToFused[best1index]] = newCoords[i][extmolToFused[oa1InExtMol[j]]];
            newCoords[i][extmolToFused[oa1InExtMol[j]]] = tmp;
          }
          if (best2index != oa2InExtMol[j])
          {
            double[] tmp = newCoords[i][extmolToFused[best2index]];
            newCoords[i][extmolToFused[best2index]] = newCoords[i][extmolToFused[oa2InExtMol[j]]];
            newCoords[i][extmolToFused[oa2InExtMol[j]]] = tmp;
          }

          // This overwrites the OA slot after the swap above, so the two steps must stay in this
          // order.
          newCoords[i][extmolToFused[oa1InExtMol[j]]] = best; // Place N atom where best is
        }
        // Output rows follow extended-molecule order for the first atct atoms. The indicator H
        // atoms were appended after the cloned atoms, so they lie beyond the fragment atoms.
        coords[i] = new double[atct][];
        for (int j = 0; j < atct; j++)
          coords[i][j] = U.clone(newCoords[i][extmolToFused[j]]);
      }
      registerCoordinates( coords );
    }

    return 1;
  }

}
