/*
 * Wraps another build command so that its fragment is described in the index space of another
 * molecule, topmol. The constructor translates the base command's atom, anchor and non-anchor
 * lists through baseperm and stores them in a new SimpleBuild over topmol. Building is delegated
 * to the base command, whose coordinates are passed on as they are.
 */
package beldetia.marvin.modelling.build;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.struc.myMolecule;

/**
 *
 * Wraps a build command and maps its atom indices into another molecule through a permutation.
 *
 */
public class PermutateBuildCommand extends BuildCommand
{
  BuildCommand baseCommand = null;
  BuildSequence.SimpleBuild cmd = null;
  /**
   * Maps each atom index of the base command's molecule to an index in topmol; every index the
   * base command lists must lie within its length.
   */
  int[] baseperm = null;

  boolean hasDirectBuildChildFailed()
  {
    return baseCommand.hasDirectFragmentBuildChildFailed_0();
  }

  public PermutateBuildCommand(BuildCommand base, myMolecule topmol, int[] baseperm)
  {
    debugPrintout debug = CleanArgs.getDebug();
    if (debug != null)
    {
      debug.printB("PermutateBuildCommand constructor");
      debug.println("baseperm");
      debug.printVector(baseperm);
      topmol.placeApplet("topmol");
    }
    baseCommand = base;
    this.baseperm = baseperm;
    int[] baseAtoms = base.getCommand().getAtoms();
    int[] baseAnchs = base.getCommand().getAnchAtoms();
    int[] baseNAnch = base.getCommand().getNonAnchAtoms();
    base.getCommand().getAtomsInv();

    int[] atoms = new int[ baseAtoms.length ];
    int[] anchs = new int[ baseAnchs.length ];
    int[] nanch = new int[ baseNAnch.length ];

    // Positions are kept, e.g. baseAtoms {0,2} with baseperm {5,7,9} gives atoms {5,9}, so entry i
    // still names the same atom as in the base list.
    for (int i = 0; i < atoms.length; i++)
      atoms[i] = baseperm[ baseAtoms[i] ];
    for (int i = 0; i < anchs.length; i++)
      anchs[i] = baseperm[ baseAnchs[i] ];

    for (int i = 0; i < nanch.length; i++)
      nanch[i] = baseperm[ baseNAnch[i] ];

    cmd = new BuildSequence.SimpleBuild( atoms, anchs, nanch, topmol);
    cmd.setOtherCommand(this);

    if (debug != null)
    {
      getFragment().getFragMol().placeApplet("Fragment mol");
    }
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
   * Builds the base command and registers its coordinates.
   *
   * @param expectedConformerCount
   */
  int invokeBuild(int expectedConformerCount)
  {
    int ret = baseCommand.build(expectedConformerCount);
    // Only a result of 1 counts as success; any other code is returned without registering
    // coordinates.
    if (ret == 1)
    {
      registerCoordinates(baseCommand.getMoreCoordinates());
    }
    return ret;

  }

}
