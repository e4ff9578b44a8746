/*
 * Sketch mode that holds a template molecule and places it into the editor's molecule in response
 * to mouse events. getMol returns a 2D or 3D variant of the template, cached in the template's
 * properties and built once from a command string. When the template is floating, releasing the
 * button joins the current fragment into the edited molecule. When nothing floats and a symmetric
 * ring is pointed at an atom or bond, a copy of the ring is aligned there, turned to the pose with
 * the lowest badness score, and joined through MolJoin. The edits in buttonUp run under the edited
 * molecule's lock, and history is recorded afterwards.
 */
package beldetia.marvin.sketch;

import beldetia.marvin.util.CleanUtil;
import beldetia.marvin.util.MolPainter;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MPropertyContainer;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.awt.Graphics;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * SketchMode corresponding to MoleculePO.
 */
public class MoleculeSM extends SketchMode
{
    private static final long serialVersionUID = 879978814934682047L;

    /**
     * The template molecule. It is transient because writeObject and readObject write it by hand
     * after a version byte.
     */
    protected transient Molecule molecule;
    // reference to parent sketch mode. Needed to return to it when the
    // modifier key is released; may remain null.
    private SketchMode parentSketchMode = null;

    public MoleculeSM(MolEditor e, Molecule m)
    {
        super(e);
        molecule = m;
    }

    /**
     * Used for a temporary mode entered from another mode, so that modkeyChange can hand control
     * back to that parent.
     */
    MoleculeSM(SketchMode parent, Molecule m)
    {
        this(parent.getEditor(), m);
        parentSketchMode = parent;
    }

    public MoleculeSM(MoleculeSM so)
    {
        super(so);
        // Deep copy, so the new mode does not share the template with the source. Because
        // containedObjectEquals compares by identity, a copy never matches its source.
        molecule = cloneMol(so.molecule);
    }

    protected MoleculeSM(MolEditor e)
    {
        super(e);
    }

    public boolean containedObjectEquals(SketchMode o)
    {
        // Identity comparison: two modes match only when they hold the very same Molecule
        // instance.
        return (o != null) && (o instanceof MoleculeSM)
               && (((MoleculeSM) o).molecule == molecule);
    }

    @Override
    public Object clone()
    {
        return new MoleculeSM(this);
    }

    /**
     * A variant cached under "mol3d" or "mol2d", chosen by the editor's dimension, is returned
     * first. Otherwise the matching "mol3dcmd" or "mol2dcmd" string says how to derive one from a
     * clone of the template, and the result is cached so the work runs once. With neither a cached
     * object nor a command, the template itself is returned.
     */
    public Molecule getMol()
    {
        Molecule mdef = molecule;
        int dim = getEditor().getMolDim();
        MPropertyContainer mprops = mdef.properties();
        Molecule m =
                (Molecule) mprops.getObject(dim == 3 ? "mol3d" : "mol2d");

        if (m != null)
        {
            return m;
        }

        String cmd = mprops.getString(dim == 3 ? "mol3dcmd" : "mol2dcmd");

        if (cmd != null)
        {
            cmd = cmd.trim();
            // The clone is cached even for an unrecognised command. For example, a 3D command
            // other than "clean" caches an unmodified copy.
            m = mdef.cloneMolecule();

            if (dim == 3)
            {
                if (cmd.equals("clean"))
                {
                    m.clean(3, null);
                }

                mprops.setObject("mol3d", m);
            }
            else
            {
                // "z=0" flattens the copy by zeroing every atom's z and marking it as 2D, without
                // recomputing any coordinates.
                if (cmd.equals("z=0"))
                {
                    for (int i = 0; i < m.getAtomCount(); i++)
                    {
                        m.getAtom(i).setZ(0);
                    }

                    m.setDim(2);
                }
                else if (cmd.equals("clean"))
                {
                    m.clean(2, null);
                }

                mprops.setObject("mol2d", m);
            }
        }

        // m is still null only when no command was stored, in which case the template itself is
        // used.
        return (m != null) ? m : mdef;
    }

    public void setMol(Molecule m)
    {
        molecule = m;
    }

    @Override
    public void moveTo(DPoint3 o)
    {
        moveTo(o, molecule);
    }

    /**
     * When the molecule belongs to a document, the whole document is cloned and the clone's main
     * molecule graph is returned. A molecule without a document is cloned on its own.
     */
    public static Molecule cloneMol(Molecule m)
    {
        MDocument d = m.getDocument();

        if (d != null)
        {
            return (Molecule) ((MDocument) d.clone()).getMainMoleculeGraph();
        }
        else
        {
            return (Molecule) m.clone();
        }
    }

    /**
     * Translates so that the location of m lands on o. For example, location (1,2,0) and o (4,6,0)
     * give the translation (3,4,0). If m belongs to a document, the whole document is moved;
     * otherwise only m moves.
     */
    public static void moveTo(DPoint3 o, Molecule m)
    {
        MDocument d = m.getDocument();
        CTransform3D t = new CTransform3D();
        DPoint3 origin = m.getLocation();

        t.setTranslation(o.x - origin.x, o.y - origin.y, o.z - origin.z);

        if (d == null)
        {
            m.transform(t);
        }
        else
        {
            d.transform(t);
        }
    }

    @Override
    public boolean isFloatingObjectPainted()
    {
        // Only a single-bond template counts as a bond here, and it floats only while the editor
        // drags bonds along.
        MolBond bond = molecule.isBond() ? molecule.getBond(0) : null;

        if (super.isFloatingObjectPainted()
            && ((bond == null) || getEditor().isBondDraggedAlong()))
        {
            // A symmetric ring stops floating while it is over an atom or bond, so that buttonUp
            // can merge it there instead.
            if (molecule.isRing() && molecule.isSymmetric())
            {
                return !isAtomOrBondPointed(getEditor().getPiece());
            }
            else
            {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean canPointToAtom()
    {
        // Atoms and bonds can be pointed at exactly when nothing floats, which keeps the
        // floating-join path and the ring-merge path exclusive.
        return !isFloatingObjectPainted();
    }

    @Override
    public boolean canPointToBond()
    {
        return !isFloatingObjectPainted();
    }

    @Override
    public void hilitJoins(MolJoin j, MolPainter p, MoleculeGraph m,
                           MoleculeGraph frag, double sr, Graphics g)
    {
        if (isFloatingObjectPainted())
        {
            j.hilitJoins(p, m, frag, sr, g);
        }
    }

    @Override
    public int buttonDown(boolean dblClick, int modifiers)
    {
        MolEditor medit = getEditor();

        medit.edit0(14);

        if (isFloatingObjectPainted())
        {
            // The piece is put down here only while it floats; the other case is handled in
            // buttonUp.
            medit.putPiece();
        }

        return 1; // status changed
    }

    @Override
    public int buttonUp(int modifiers, boolean doHist)
    {
        MolEditor med = getEditor();

        // A persistent move mode keeps the fragment in hand, so nothing is placed, 0 is returned,
        // and the dragged flag is left as it is.
        if (med.isMoveModePersistent())
        {
            return 0;
        }

        Object molLock = med.getMol().getLock();
        int ret = 0;

        // Joining and merging change the edited molecule, so both run under its lock.
        synchronized (molLock)
        {
            if (isFloatingObjectPainted())
            {
                if (med.isDragged())
                {
                    // An empty current fragment is not joined, but the fragment state is still
                    // cleared below.
                    if (!med.getCurfrag().isEmpty())
                    {
                        med.join(med.getCurfragJoin(), med.getCurfrag(), true,
                                 false);
                        med.restoreNonReactionIfPossible();
                    }
                }

                med.clearCurfrag();
                med.setMoveMode(0, false);
                med.jointAtom = null;
                // 2 reports that the molecule changed, and it also enables the history step after
                // the lock is released.
                ret = 2;
            }
            else
            {
                // A symmetric ring is cloned and merged with the pointed
                // atom (AtomPO) or the pointed bond (BondPO).
                PointedObject po;

                if (((po = med.getPointedObject()) != null)
                    && molecule.isRing() && molecule.isSymmetric())
                {
                    Molecule mol = med.getMol();
                    // Merging a copy leaves the template unchanged for the next click.
                    Molecule ring = molecule.cloneMolecule();
                    CTransform3D trot = med.getPainter().getRTransformRef();

                    if (po instanceof AtomPO)
                    {
                        MolAtom a = ((AtomPO) po).getAtom();

                        mergeRingWithAtom(mol, ring, a, trot);
                        ret = 2;
                    }
                    else if (po instanceof BondPO)
                    {
                        MolBond b = ((BondPO) po).getBond();

                        mergeRingWithBond(mol, ring, b, trot);
                        ret = 2;
                    }
                }
            }
        }

        // History is recorded outside the lock, and only when the caller asks for it and something
        // changed.
        if (doHist && (ret != 0))
        {
            med.historize();
        }

        med.dragged = false;

        return ret;
    }

    @Override
    public boolean pointerMove(int modifiers)
    {
        MolEditor med = getEditor();

        // Clearing the pointed object while the fragment floats keeps any atom or bond from
        // staying pointed.
        if (isFloatingObjectPainted())
        {
            med.setPointedObject(null);
        }
        else
        {
            med.pntAB(false);
        }

        return true;
    }

    @Override
    public boolean pointerDrag(int modifiers)
    {
        MolEditor med = getEditor();

        if (med.moveOrRotateCurfrag(true))
        {
            return true;
        }

        return false;
    }

    @Override
    public boolean pointerCopyDrag(int modifiers)
    {
        return true;
    }

    @Override
    public int modkeyChange(int mod)
    {
        MolEditor med = getEditor();
        int oldmod = med.getModifiers();

        // modifier bit 1 released: return to the parent sketch mode
        if (((mod & 1) == 0)
            && ((oldmod & 1) != 0)
            && (parentSketchMode != null))
        {
            // The parent mode takes over the position the template has reached, so the fragment
            // does not jump when the mode switches back.
            parentSketchMode.moveTo(molecule.getLocation());
            med.setSketchMode(parentSketchMode, false);

            return 1;
        }

        return 0;
    }

    // Checks if any atom or bond is near the pointer.
    private boolean isAtomOrBondPointed(MoleculeGraph piece)
    {
        MolEditor med = getEditor();
        Molecule mol = med.getMol();
        // The search radius scales with the stick distance. For example, a stick distance of 10
        // gives 15.4.
        double sr = med.getStickdst() * 1.54;
        MolAtom[] pa = mol.getAtomArray();
        CTransform3D trot = med.getPainter().getRTransformRef();
        DPoint3 p = med.getScreenPointerPos();
        double ptrX = p.x;
        double ptrY = p.y;

        // Atoms are searched twice, first with the flag true and then false, before bonds are
        // searched; the first hit ends the search.
        if (MolJoin.findNearAtom(pa, ptrX, ptrY, sr, true, trot) != null)
        {
            return true;
        }

        if (MolJoin.findNearAtom(pa, ptrX, ptrY, sr, false, trot) != null)
        {
            return true;
        }

        MolBond[] pb = mol.getBondArray();

        if (MolJoin.findNearBond(pb, ptrX, ptrY, sr, trot) != null)
        {
            return true;
        }

        return false;
    }

    /**
     * Moves the ring so its first atom sits on a, then rotates it about a by the initial angle,
     * with the translation and rotation combined into one transform. It then tries further turns
     * and joins the ring into mol.
     */
    private void mergeRingWithAtom(Molecule mol, MoleculeGraph ring,
                                   MolAtom a, CTransform3D trot)
    {
        MolAtom ringAtom = ring.getAtom(0);
        DPoint3 pa = a.getLocation();
        DPoint3 ringAtomPos = ringAtom.getLocation();
        double dx = pa.x - ringAtomPos.x;
        double dy = pa.y - ringAtomPos.y;
        double dz = pa.z - ringAtomPos.z;
        CTransform3D translation = new CTransform3D();

        translation.setTranslation(dx, dy, dz);

        double phi = getInitialRotationAngle(a, ringAtom);
        CTransform3D rotation = new CTransform3D();

        rotation.setRotation(0, 0, 1, phi);
        rotation.setRotationCenter(pa);
        rotation.mul(translation);
        ring.transform(rotation);

        // A one-element array, so that tryRotations can lower the best score in place.
        double[] badness = new double[1];

        badness[0] = CleanUtil.calcBadness(mol, ring, null, null);

        // The pose after the initial placement is saved, so each trial rotation starts from the
        // same coordinates.
        double[] savedCoords = CleanUtil.createSavedCoordsArray(ring);

        CleanUtil.saveCoords(ring, savedCoords);

        // 72 steps means trying every 5 degrees around a.
        tryRotations(badness, mol, ring, pa, 72, savedCoords);

        MolEditor med = getEditor();
        MolJoin j = new MolJoin(mol, ring, med.getStickdst(),
                                med.getMergedst(), null, trot);

        // The placed ring is joined into mol using the editor's stick and merge distances and the
        // painter's rotation.
        j.join(ring, true, true);
    }

    /**
     * Tries the n-1 rotations of i*2π/n about p around the z axis, restoring the coordinates after
     * each one. For n=72 that is 5°, 10°, …, 355°. Only a strictly lower score replaces the best,
     * so ties keep the earlier angle and the starting pose wins if nothing beats it. The return
     * value says whether a rotation was applied.
     */
    private static boolean
            tryRotations(double[] badness, MoleculeGraph mol,
                         MoleculeGraph ring, DPoint3 p, int n, double[] savedCoords)
    {
        CTransform3D t = new CTransform3D();
        double bestphi = 0;

        for (int i = 1; i < n; i++)
        {
            double phi = ((2.0 * Math.PI) * i) / n;

            t.setRotation(0, 0, 1, phi);
            t.setRotationCenter(p);
            ring.transform(t);

            double newBadness = CleanUtil.calcBadness(mol, ring, null, null);

            if (newBadness < badness[0])
            {
                badness[0] = newBadness;
                bestphi = phi;
            }

            CleanUtil.restoreCoords(ring, savedCoords);
        }

        // bestphi stays 0 when no trial beat the starting score, and the ring is then left in its
        // saved pose.
        if (bestphi != 0)
        {
            t.setRotation(0, 0, 1, bestphi);
            t.setRotationCenter(p);
            ring.transform(t);

            return true;
        }

        return false;
    }

    /**
     * Each beta is element 0 plus half of element 1 of that atom's largest 2D bond-angle result.
     * For example, {0.2, 1.0} gives beta0 = 0.7 and {1.0, 2.0} gives beta1 = 2.0, so the result is
     * π + 0.7 − 2.0 ≈ 1.84.
     */
    private static double getInitialRotationAngle(MolAtom first,
                                                  MolAtom second)
    {
        double[] largest0 = MolPainter.getLargestBondAngle2D(first);
        double beta0 = largest0[0] + (largest0[1] / 2);
        double[] largest1 = MolPainter.getLargestBondAngle2D(second);
        double beta1 = largest1[0] + (largest1[1] / 2);

        return Math.PI + beta0 - beta1;
    }

    /**
     * Orders the ring's atoms and bonds, aligns the first ring bond onto b with BondMerger, tries
     * a half-turn about b, and joins the ring into mol.
     */
    private void mergeRingWithBond(Molecule mol, MoleculeGraph ring,
                                   MolBond b, CTransform3D trot)
    {
        MolAtom[] ratoms = sortRingAtoms(ring);
        MolBond[] rbonds = sortRingBonds(ring, ratoms);
        double c = b.getLength() / rbonds[0].getLength();
        MolBond rb = rbonds[0];

        // When the two bonds point in opposite directions, a new bond with its atoms swapped and
        // the same flags is used for the alignment. That bond is not added to the ring.
        if (BondMerger.areInOppositeDirection(b, rb, trot))
        {
            rb = new MolBond(rb.getAtom2(), rb.getAtom1(), rb.getFlags());
        }

        BondMerger bm = new BondMerger(b, rb, trot);
        CTransform3D t = bm.getTransform();

        ring.transform(t);

        double[] badness = new double[1];

        badness[0] = CleanUtil.calcBadness(mol, ring, null, null);

        double[] savedCoords = CleanUtil.createSavedCoordsArray(ring);

        CleanUtil.saveCoords(ring, savedCoords);

        // Only one alternative is tried: the ring turned by π about b.
        tryMirror(badness, mol, ring, b, savedCoords);

        MolEditor med = getEditor();
        MolJoin j = new MolJoin(mol, ring, med.getStickdst(),
                                med.getMergedst(), null, trot);

        j.join(ring, true, true);
    }

    /**
     * Keeps the half-turn only if its badness is strictly lower. Otherwise the saved coordinates
     * are restored, so the ring returns to its aligned pose.
     */
    private static boolean tryMirror(double[] badness, MoleculeGraph mol,
                                     MoleculeGraph ring, MolBond b, double[] savedCoords)
    {
        CTransform3D mirror =
                CleanUtil.createRotationAboutBond(b, Math.PI);

        ring.transform(mirror);

        double newBadness = CleanUtil.calcBadness(mol, ring, null, null);

        if (newBadness < badness[0])
        {
            badness[0] = newBadness;

            return true;
        }

        CleanUtil.restoreCoords(ring, savedCoords);

        return false;
    }

    /**
     * Constructs and returns an atom array which contains the atoms of the
     * input ring in order (an atom is followed by its neighbor).
     */
    private static MolAtom[] sortRingAtoms(MoleculeGraph ring)
    {
        // Walks from atom 0, moving each step to an unvisited neighbour. If fewer than n atoms are
        // reached, a RuntimeException is thrown.
        int n = ring.getAtomCount();

        MolAtom a = ring.getAtom(0);
        boolean[] visited = new boolean[n];
        int k = 0;
        int[][] ctab = ring.getCtab();
        MolAtom[] sorted = new MolAtom[n];
        int count = 0;

        sorted[count++] = a;

        visited[0] = true;

        for (int i = 1; i < n; i++)
        {
            for (int j = 0; j < ctab[i].length; j++)
            {
                int nextIndex = ctab[k][j];

                if (visited[nextIndex])
                {
                    continue;
                }

                k = nextIndex;
                visited[nextIndex] = true;

                a = ring.getAtom(nextIndex);
                sorted[count++] = a;

                break;
            }
        }

        if (count != n)
        {
            throw new RuntimeException("sortRingAtoms called for non-ring");
        }

        return sorted;
    }

    /**
     * Returns the bonds of the ring in the order of the sorted atoms:
     * element i connects sorted atoms i and i + 1.
     */
    private static MolBond[] sortRingBonds(MoleculeGraph ring,
                                           MolAtom[] sortedatoms)
    {
        int n = sortedatoms.length;
        MolBond[] sortedbonds = new MolBond[n];
        int[][] btab = ring.getBtab();

        for (int i = 0; i < n; i++)
        {
            int indexA = ring.indexOf(sortedatoms[i]);
            // (i + 1) % n wraps the last atom back to the first. A 6-ring therefore yields 6
            // bonds, the last of which closes sorted atom 5 to atom 0.
            int indexB = ring.indexOf(sortedatoms[(i + 1) % n]);
            int k = btab[indexA][indexB];

            if (k < 0)
            {
                System.err.println("sortedRingBonds: i1=" + indexA + " i2="
                                           + indexB + " k=" + k);
            }

            sortedbonds[i] = ring.getBond(k);
        }

        return sortedbonds;
    }

    private void writeObject(ObjectOutputStream oos) throws IOException
    {
        // readObject checks this byte to reject streams written in a newer format.
        oos.writeByte(0); // version number
        oos.writeObject(molecule);
    }

    private void readObject(ObjectInputStream ois)
        throws ClassNotFoundException, IOException
    {
        int version = ois.readByte();

        // Only version 0 is read; any higher version fails with an IOException.
        if (version > 0)
        {
            throw new IOException(
                                 "Cannot deserialize sketcher object with future version ("
                                    + version + ")");
        }

        this.molecule = (Molecule) ois.readObject();
    }
}
