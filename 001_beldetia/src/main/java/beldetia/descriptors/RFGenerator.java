/*
 * Builds a reaction fingerprint by writing sub-fingerprints into fixed slices of one byte array.
 * The first slices hold the OR of all reactant fingerprints and the OR of all product
 * fingerprints. The later slices hold fingerprints of the atoms and bonds that change in the
 * reaction, and of those regions grown by one and then two bond shells, kept separately for the
 * reactant and product sides. The reaction is aromatized and atom-mapped first, and the Reaction
 * built from rxnmol supplies the changing atoms and bond data. The finished bytes are loaded into
 * the ReactionFingerprint with fromData, and calcFreqCount later counts its set bits for
 * statistics.
 */
package beldetia.descriptors;

import beldetia.marvin.modules.Aromata;
import beldetia.marvin.modules.AutoMapper;
import beldetia.marvin.modules.AutoMapperException;
import beldetia.reaction.Reaction;
import beldetia.reaction.ReactionException;
import beldetia.struc.CEdge;
import beldetia.struc.CNode;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;

import java.util.HashSet;
import java.util.Iterator;

/** Generator for the {@link ReactionFingerprint} chemical descriptor class.
 * This is an internal class, directly you should not use it.
 */

public class RFGenerator extends MDGenerator {

    static int count = 0;


    /**
     * Fills md in place and returns null on both normal exits. For a length of L bits the array
     * has B = L/8 bytes. With L = 2048, B = 256 and the slices are bytes 0-63 for reactants and
     * 64-127 for products. Bytes 128-143 and 144-159 hold the reactant and product change regions,
     * 160-175 and 176-191 the first shells, and 192-223 and 224-255 the second shells, so together
     * they cover the whole array.
     */
    public String[] generate(Molecule m, MolecularDescriptor md) throws MDGeneratorException {
        RFParameters    params  = (RFParameters) md.getParameters();
        ReactionFingerprint md1 = (ReactionFingerprint) md;
        byte[] fingerprint = new byte[params.getLength() / 8];
        md1.clear();
        CFParameters cfparams = new CFParameters();
        // The whole-molecule sub-fingerprints use L/4 bits, one quarter of the reaction
        // fingerprint, matching the B/4 bytes each side block takes.
        cfparams.setLength(params.getLength() / 4);
        cfparams.setBondCount(params.getBondCount());
        cfparams.setBitCount(params.getBitCount());
        ChemicalFingerprint cfp = new ChemicalFingerprint(cfparams);
        // Non-reaction input is rejected before any bit is set; md has already been cleared above.
        if ( ! m.isReaction()) throw new MDGeneratorException("Not a reaction: " + m.toFormat("smiles"));
        RxnMolecule rxnmol = RxnMolecule.getReaction(m);
        Aromata ar = new Aromata();
        ar.setMol(rxnmol);
        // Aromatization changes rxnmol in place, so the mapping, the changing-atom analysis and
        // every later fingerprint see the aromatized form.
        ar.aromatize(true, true, 0, 0, 2, false);
        Molecule mol = null;
        byte[] cfingerprint = null;
        // Each reactant is ORed into bytes 0 to B/4-1, so the block is the union of all reactants
        // whatever their order; with no reactants it stays zero.
        for (int r = 0; r < rxnmol.getReactantCount(); r++) {
            mol = rxnmol.getReactant(r);
            cfp.generate(mol);
            cfingerprint = cfp.toData();
            for (int i = 0; i < fingerprint.length / 4; i++) {
                fingerprint[i] = (byte) (fingerprint[i] | cfingerprint[i]);
            }
        }
        // Same union for the products, shifted by B/4 bytes into the second quarter.
        for (int p = 0; p < rxnmol.getProductCount(); p++) {
            mol = rxnmol.getProduct(p);
            cfp.generate(mol);
            cfingerprint = cfp.toData();
            for (int i = 0; i < fingerprint.length / 4; i++) {
                fingerprint[i + fingerprint.length / 4] = (byte) (fingerprint[i + fingerprint.length / 4] | cfingerprint[i]);
            }
        }
        // determine changing bond data
        AutoMapper mapper = new AutoMapper();
        mapper.setStepCountLimit(100000);
        mapper.setMappingMode(2);
        mapper.setIgnoreH(true);
        // If mapping fails, md still receives the two whole-molecule quarters with the change
        // slices left zero. Statistics are updated and null is returned instead of an exception.
        try {
            mapper.map(rxnmol);
        } catch (AutoMapperException amex) {
            md1.fromData(fingerprint);
            if (createStatistics) updateStatistics(md);
            System.err.println("Unable to map reaction:: " + rxnmol.toFormat("smiles"));
            return null;
        }
        Reaction reaction = new Reaction();
        // A ReactionException clears md and is rethrown as MDGeneratorException, unlike the
        // mapping failure above.
        try {
            reaction.setReaction(rxnmol);
        } catch (ReactionException e) {
            md1.clear();
            throw new MDGeneratorException("Not a reaction: " + rxnmol.toFormat("smiles"));
        }

        int[] changingReactantAtoms = reaction.getChangingAtoms(false, 1);
        int[] changingProductAtoms = reaction.getChangingAtoms(false, 2);
        reaction.getChangingAtoms(false, 0);
        int[][] changingBondData = reaction.getChangingBondData(false);
        HashSet raset = new HashSet();
        HashSet rbset = new HashSet();
        SelectionMolecule rselmol = new SelectionMolecule();
        for (int i = 0; i < changingReactantAtoms.length; i++) {
            rselmol.add(rxnmol.getAtom(changingReactantAtoms[i]));
            raset.add(rxnmol.getAtom(changingReactantAtoms[i]));
        }
        // Rows whose column 0 is -1 have no reactant-side bond and are skipped; column 3 plays the
        // same role for the product side below. raset and rbset track which atoms and bonds are
        // already in rselmol for the shell growth later.
        for (int i = 0; i < changingBondData.length; i++) {
            if (changingBondData[i][0] == -1) continue;
            CEdge edge = rxnmol.getEdge(changingBondData[i][0]);
            rselmol.add(edge);
            rbset.add(edge);
        }
        Molecule smol = new Molecule();
        // Fusing into a fresh Molecule makes the fingerprint cover only the selected atoms and
        // bonds, while rselmol stays available to be grown by the shell loops.
        smol.fuse((SelectionMolecule) rselmol.clone());
        // The reactant change region uses an L/16-bit fingerprint, which is B/16 bytes, copied to
        // offset B/2.
        cfparams.setLength(params.getLength() / 16);
        cfp = new ChemicalFingerprint(cfparams);
        cfp.generate(smol);
        cfingerprint = cfp.toData();
        // changing atoms fingerprint
        for (int i = 0; i < fingerprint.length / 16; i++) {
            fingerprint[i + fingerprint.length / 2] = (byte) (cfingerprint[i]);
        }
        HashSet paset = new HashSet();
        HashSet pbset = new HashSet();
        SelectionMolecule pselmol = new SelectionMolecule();
        for (int i = 0; i < changingProductAtoms.length; i++) {
            pselmol.add(rxnmol.getAtom(changingProductAtoms[i]));
            paset.add(rxnmol.getAtom(changingProductAtoms[i]));
        }
        for (int i = 0; i < changingBondData.length; i++) {
            if (changingBondData[i][3] == -1) continue;
            CEdge edge = rxnmol.getEdge(changingBondData[i][3]);
            pselmol.add(edge);
            pbset.add(edge);
        }
        smol = new Molecule();
        smol.fuse((SelectionMolecule) pselmol.clone());
        // This generator has L/8 bits and is reused for the remaining five sub-fingerprints. The
        // product change region and both first shells copy only its first B/16 bytes, while the
        // second shells copy B/8.
        cfparams.setLength(params.getLength() / 8);
        cfp = new ChemicalFingerprint(cfparams);
        cfp.generate(smol);
        cfingerprint = cfp.toData();
        // changing atoms fingerprint
        for (int i = 0; i < fingerprint.length / 16; i++) {
            fingerprint[i + 9 * fingerprint.length / 16] = (byte) (cfingerprint[i]);
        }
        // Iterating over a copy of raset lets the loop add neighbours to raset without disturbing
        // the iterator. It also limits this pass to one bond beyond the atoms present at its
        // start. A new neighbour is added together with its connecting bond, and a bond between
        // two atoms already in the set is added if rbset lacks it.
        HashSet rnodes = (HashSet) raset.clone();
        Iterator rit = rnodes.iterator();
        // first shell around the changing reactant atoms
        while (rit.hasNext()) {
            CNode atom = (CNode) rit.next();
            for (int ligandIndex = 0; ligandIndex < atom.getEdgeCount(); ligandIndex++) {
                CNode rcnode = atom.getLigand(ligandIndex);
                if ( ! raset.contains(rcnode)) {
                    rselmol.add(rcnode);
                    raset.add(rcnode);
                    rselmol.add(atom.getEdge(ligandIndex));
                    rbset.add(atom.getEdge(ligandIndex));
                } else if (raset.contains(rcnode) && ! rbset.contains(atom.getEdgeTo(rcnode))) {
                    rselmol.add(atom.getEdge(ligandIndex));
                    rbset.add(atom.getEdge(ligandIndex));
                }
            }
        }
        smol = new Molecule();
        smol.fuse((SelectionMolecule) rselmol.clone());
        cfp.generate(smol);
        cfingerprint = cfp.toData();
        for (int i = 0; i < fingerprint.length / 16; i++) {
            fingerprint[i + 10 * fingerprint.length / 16] = (byte) (cfingerprint[i]);
        }
        HashSet pnodes = (HashSet) paset.clone();
        Iterator pit = pnodes.iterator();
        // first shell around the changing product atoms
        while (pit.hasNext()) {
            CNode atom = (CNode) pit.next();
            for (int ligandIndex = 0; ligandIndex < atom.getEdgeCount(); ligandIndex++) {
                CNode pcnode = atom.getLigand(ligandIndex);
                if ( ! paset.contains(pcnode)) {
                    pselmol.add(pcnode);
                    paset.add(pcnode);
                    pselmol.add(atom.getEdge(ligandIndex));
                    pbset.add(atom.getEdge(ligandIndex));
                } else if (paset.contains(pcnode) && ! pbset.contains(atom.getEdgeTo(pcnode))) {
                    pselmol.add(atom.getEdge(ligandIndex));
                    pbset.add(atom.getEdge(ligandIndex));
                }
            }
        }
        smol = new Molecule();
        smol.fuse((SelectionMolecule) pselmol.clone());
        cfp.generate(smol);
        cfingerprint = cfp.toData();
        for (int i = 0; i < fingerprint.length / 16; i++) {
            fingerprint[i + 11 * fingerprint.length / 16] = (byte) (cfingerprint[i]);
        }
        // A fresh copy of raset, now including the first shell, grows the cumulative selection by
        // one more bond, so this fingerprint covers the change region plus two shells.
        rnodes = (HashSet) raset.clone();
        rit = rnodes.iterator();
        // second shell around the changing reactant atoms
        while (rit.hasNext()) {
            CNode atom = (CNode) rit.next();
            for (int ligandIndex = 0; ligandIndex < atom.getEdgeCount(); ligandIndex++) {
                CNode rcnode = atom.getLigand(ligandIndex);
                if ( ! raset.contains(rcnode)) {
                    rselmol.add(rcnode);
                    raset.add(rcnode);
                    rselmol.add(atom.getEdge(ligandIndex));
                    rbset.add(atom.getEdge(ligandIndex));
                } else if (raset.contains(rcnode) && ! rbset.contains(atom.getEdgeTo(rcnode))) {
                    rselmol.add(atom.getEdge(ligandIndex));
                    rbset.add(atom.getEdge(ligandIndex));
                }
            }
        }
        smol = new Molecule();
        smol.fuse((SelectionMolecule) rselmol.clone());
        cfp.generate(smol);
        cfingerprint = cfp.toData();
        // The second-shell fingerprints get twice the room of the first-shell ones: B/8 bytes at
        // offsets 6B/8 and 7B/8.
        for (int i = 0; i < fingerprint.length / 8; i++) {
            fingerprint[i + 6 * fingerprint.length / 8] = (byte) (cfingerprint[i]);
        }
        pnodes = (HashSet) paset.clone();
        pit = pnodes.iterator();
        // second shell around the changing product atoms
        while (pit.hasNext()) {
            CNode atom = (CNode) pit.next();
            for (int ligandIndex = 0; ligandIndex < atom.getEdgeCount(); ligandIndex++) {
                CNode pcnode = atom.getLigand(ligandIndex);
                if ( ! paset.contains(pcnode)) {
                    pselmol.add(pcnode);
                    paset.add(pcnode);
                    pselmol.add(atom.getEdge(ligandIndex));
                    pbset.add(atom.getEdge(ligandIndex));
                } else if (paset.contains(pcnode) && ! pbset.contains(atom.getEdgeTo(pcnode))) {
                    pselmol.add(atom.getEdge(ligandIndex));
                    pbset.add(atom.getEdge(ligandIndex));
                }
            }
        }
        smol = new Molecule();
        smol.fuse((SelectionMolecule) pselmol.clone());
        cfp.generate(smol);
        cfingerprint = cfp.toData();
        for (int i = 0; i < fingerprint.length / 8; i++) {
            fingerprint[i + 7 * fingerprint.length / 8] = (byte) (cfingerprint[i]);
        }
        md1.fromData(fingerprint);
        if (createStatistics) updateStatistics(md);
        return null;
    }


    /**
     * Scans the low 32 bits of each fp element with a mask that starts at bit 0 while b counts
     * down from 31. Bit k of element i is therefore counted in freqCount[32*i + 31 - k]; for
     * example fp[0] = 1 increments freqCount[31]. Returns the brightness from getBrightness.
     */
    protected int calcFreqCount(MolecularDescriptor md) {
        ReactionFingerprint rfp = (ReactionFingerprint) md;
        for (int i = 0; i < rfp.fp.length; i++) {
            int bi = 1;
            for (int b = 31; b >= 0; b--) {
                if ((rfp.fp[i] & bi) != 0) {
                    freqCount[32 * i + b]++;
                }
                bi = bi << 1;
            }
        }
        return rfp.getBrightness();
    }

}
