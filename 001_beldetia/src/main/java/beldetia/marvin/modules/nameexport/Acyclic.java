/*
 * Builds a naming Part (a characteristic group, ether, simple group or chain) for a molecule or
 * for one branch of it, by matching dictionary groups and then choosing a principal chain.
 * findGroups runs first: it fills the parallel lists matches, groupRoots and groupStarts, and it
 * writes the per-instance marker array. Group and ether shortcuts are tried next. Only after them
 * are candidate chains enumerated by a depth-first walk and ranked by compareChains. Branches off
 * the chosen chain are named by new Acyclic instances rooted at a chain atom, each with its own
 * marker array, so recursion shares only m, atomIndexMap and topologyAnalyser. In marker, 0 means
 * untouched, -1 hides an atom from the chain walk, -2 means a named group has claimed it, and
 * positive values count a group root's remaining connections.
 */
package beldetia.marvin.modules.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.IntVector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class Acyclic
{
    Molecule m;
    /**
     * Per-atom state indexed like m. It is cloned before each candidate chain is built, because
     * building writes -2 into it through part.
     */
    int[] marker;
    /**
     * For an atom that starts a substituent list in findSubstituents, this holds the index of its
     * group's first matched atom, and 0 otherwise. It is handed to Chain.create.
     */
    int[] substituentRootGroupRoot;

    /**
     * A one-atom molecule becomes a MonoNuclear part; anything larger is named as a complete
     * fragment and as a parent.
     */
    static Part create(Molecule m) {
        if(m.getAtomCount() == 1) {
            return new MonoNuclear(m);
        }
        return new Acyclic(m).create(true, true);
    }

    /**
     * Both arrays are sized to the atom count of m, so every index returned by m.indexOf is valid
     * for them.
     */
    Acyclic(Molecule m) {
        this.m = m;
        marker = new int[m.getAtomCount()];
        substituentRootGroupRoot = new int[m.getAtomCount()];
    }

    Acyclic(Molecule m, int[] atomIndexMap) {
        this(m);
        this.atomIndexMap = atomIndexMap;
    }
    
    /**
     * Used for branches: root is the atom the branch hangs from and is never walked into, and
     * radical is the branch's attachment atom.
     */
    Acyclic(Molecule m, int[] atomIndexMap, MolAtom root, MolAtom radical, TopologyAnalyser topologyAnalyser) {
        this(m);
        this.atomIndexMap = atomIndexMap;
        this.root = root;
        this.radical = radical;
        this.topologyAnalyser = topologyAnalyser;
    }
    
    /**
     * The IntVector of substituted atom indexes is copied to an array for the Util.indexOf lookups
     * in compareChains, and its size becomes numSubstituents; null gives zero substituents.
     */
    Acyclic(Molecule m, MolAtom radical, MolBond rootBond, int[] atomIndexMap, ArrayList parts, IntVector substituted, TopologyAnalyser topologyAnalyser) {
        this(m, radical, rootBond, atomIndexMap, parts, (substituted == null ? 0 : substituted.size()), topologyAnalyser);
        this.substituted = (substituted == null ? null : substituted.toArray());
    }

    Acyclic(Molecule m, MolAtom radical, MolBond rootBond, int[] atomIndexMap, ArrayList parts, int numSubstituents, TopologyAnalyser topologyAnalyser) {
        this(m);
        this.radical = radical;
        this.rootBond = rootBond;
        this.atomIndexMap = atomIndexMap;
        this.parts = parts;
        this.numSubstituents = numSubstituents;
        this.topologyAnalyser = topologyAnalyser;
    }

    /**
     * Best principal-chain candidates so far; all entries tie under compareChains, and
     * addCandidate clears the list when a strictly better chain appears.
     */
    ArrayList principalChains = new ArrayList();

    // parent
    MolAtom root = null;

    // parent - radical
    MolAtom radical;
    MolBond rootBond;
    
    int[] atomIndexMap;
    ArrayList parts;
    int numSubstituents;

    /**
     * An explicitly given rootBond wins; otherwise the bond between root and radical is looked up,
     * and with no root there is no bond.
     */
    MolBond getRootBond() {
        if(rootBond != null) {
            return rootBond;
        }
        if(root == null) {
            return null;
        }
        return (MolBond)root.getEdgeTo(radical);
    }

    /**
     * Indexes of group roots whose connection count fell to 2 or less in findGroups; create starts
     * extra chain walks from them.
     */
    IntVector additionalEnds = new IntVector();
    /**
     * Indexes of substituted atoms; compareChains counts chain positions found here as
     * substitution points.
     */
    int[] substituted;
    TopologyAnalyser topologyAnalyser;
    /**
     * Set when a match left query atoms of atomic number 112 unmarked; it blocks the
     * whole-molecule single-group shortcut in create.
     */
    boolean incompleteMatch = false;
    
    /**
     * Maps a submolecule atom to its atom in the original molecule; several callers fall back to
     * the local atom or return false when this gives null.
     */
    MolAtom global(MolAtom a) {
        return SubmoleculeBuilder.originalAtom(a);
    }

    /**
     * Default naming: not a complete fragment and not a parent.
     */
    Part create() {
        return create(false, false);
    }
    /**
     * Tries, in order, a group starting on the radical, an ether, one group covering the whole
     * molecule, a parent group with a suffix, and finally principal chains. The order matters
     * because findGroups has already marked group atoms, which the chain walk then skips.
     */
    Part create(boolean completeFragment, boolean asParent) {
        if(radical == null) {
            // With no radical given, the first atom found while scanning down from the highest
            // index whose original atom Chem.isRadical accepts becomes the radical.
            for(int i = m.getAtomCount(); --i >= 0;) {
                MolAtom a = m.getAtom(i);
                if(Chem.isRadical(SubmoleculeBuilder.originalAtom(a))) {
                    radical = a;
                    break;
                }
            }
        }
        findGroups();

        Part res = findGroupOnRadical();
        if(res != null) {
            return res;
        }
        res = findEther(asParent);
        if(res != null) {
            res.originalMolecule = m;
            return res;
        }

        // A single complete match with no radical: if the query has as many atoms as m and does
        // not consume a carbon, the whole molecule is that group.
        if(radical == null && !incompleteMatch && matches.size() == 1) {
            GroupMatch match = match(0);
            GroupDictionary.Structure group = match.group;

            if(group.query.getAtomCount() == m.getAtomCount() && !group.eatCarbon) {
                // When a complete fragment is being named, a group without a suffix name cannot
                // stand alone. Its match is dropped and its atoms reset to 0, so the chain walk
                // below sees them again.
                if(!completeFragment || group.suffixName != null) {
                        MolAtom root = groupRoots.get(0) < 0 ? null : m.getAtom(groupRoots.get(0));
                        MolAtom start = groupStarts.get(0) < 0 ? null : m.getAtom(groupStarts.get(0));
                        CharacteristicGroup g = part(0, root, null, start);
                        match(0).setSpecialLocants(this, g);
                        return g;
                } else {
                    matches.clear();
                    groupStarts.clear();
                    groupRoots.clear();
                    for(int i = match.map.length; --i >= 0;) {
                        marker[match.map[i]] = 0;
                    }
                }
            }
            else if(groupRoots.get(0) == -1) {
                res = group(0, null, m.getAtom(groupStarts.get(0)));
                return res;
            }
        }

        // Here only groups that have a suffix name and the alwaysParent flag are accepted; the
        // relaxed search comes after the chain walk.
        res = getParentGroup(true);
        if(res != null) {
            return res;
        }

        // Chain walks start from every unhidden atom with at most one edge, then from group roots
        // with few connections left, and from the radical as a last resort.
        MolAtom[] ends = findEnds();
        for(int e = ends.length; --e >= 0;) {
            findPrincipalChain(ends[e]);
        }
        for(int i = additionalEnds.size(); --i >= 0;) {
            MolAtom end = m.getAtom(additionalEnds.get(i));
            findPrincipalChain(end);
        }
        if(principalChains.size() == 0 && radical != null) {
            findPrincipalChain(radical);
        }
        if(principalChains.size() == 0) {
            // With no chain at all, any parent group is accepted, even one without a suffix name
            // or the alwaysParent flag.
            return getParentGroup(false);
        }
        Util.removeConsecutiveArrayDuplicates(principalChains);

        Part c;
        if(principalChains.size() == 1) {
            MolAtom[] principalChain = (MolAtom[])principalChains.get(0);
            c = createChain(principalChain, asParent);
        }
        else {
            Part[] chains = new Part[principalChains.size()];

            // createChain writes marker through group and part, so each candidate starts from its
            // own copy of the state left by findGroups.
            int[] originalMarker = marker;
            for(int i = principalChains.size();--i >= 0;) {
                MolAtom[] principalChain = (MolAtom[])principalChains.get(i);
                marker = (int[])originalMarker.clone();
                chains[i] = createChain(principalChain, asParent);
            }
            c = bestChain(chains);
        }
        return c;
    }

    Part branch() { return branch(false, false); }
    /**
     * Names a substituent hanging from root at radical. ether passes no radical and one
     * substituent to Chain.create, and groupSubstituent is handed to Chain.create as given.
     */
    Part branch(boolean ether, boolean groupSubstituent) {
        // Marking the root -1 hides it from findGroups and from the chain walk, so the search
        // never climbs back into the parent.
        if(root != null) {
            int rootIndex = m.indexOf(root);
            if(rootIndex != -1) {
                marker[m.indexOf(root)] = -1;
            }
        }
        findGroups();
        Part res = findGroupOnRadical();
        if(res != null) {
            return res;
        }
        res = findEther(false);
        if(res != null) {
            return res;
        }
        // A turned group is one whose nitrogen radical matched its last query atom; findGroups
        // then cleared radical. If that group's root is a carbon the group consumes, chains are
        // walked from that carbon used as a temporary radical.
        if(turnedGroup >= 0) {
            int rootIndex = (groupRoots.get(turnedGroup));
            if(rootIndex != -1) {
                MolAtom a = m.getAtom(rootIndex);
                if(a.getAtno() == 6 && match(turnedGroup).group.eatCarbon) {
                    radical = a;
                    findPrincipalChain(a);
                    radical = null;
                }
            }
            // With no chain through the root, the branch is just the turned group, started from
            // its match start.
            if(principalChains.size() == 0) {
                return group(turnedGroup, root, m.getAtom(groupStarts.get(turnedGroup)));
            }
        } else {
            // A radical with at most two edges, root plus one other, has a single way out, so one
            // walk from it is enough. radicalFound is true because the walk starts on the radical.
            if(radical.getEdgeCount() <= 2) {
                findPrincipalChain(radical, root, new MolAtom[m.getAtomCount()], 0, true);
            }
            else {
                // Otherwise the leaves on the far side of the radical are collected, and each is
                // walked back; only paths through the radical become candidates.
                MolAtom[] ends = findEnds(root);
                for(int e = ends.length;--e >= 0;) {
                    findPrincipalChain(ends[e]);
                }
            }
        }

        if(principalChains.size() == 0 && radical != null) {
            findPrincipalChain(radical);
        }
        if(principalChains.size() == 1) {
            MolAtom[] principalChain = (MolAtom[])principalChains.get(0);
            // A one-atom chain whose atom is a simple group in its single- or double-bonded form
            // becomes a SimpleGroup instead of a chain.
            if(principalChain.length == 1) {
                MolAtom a = SubmoleculeBuilder.originalAtom(principalChain[0]);
                if(SimpleGroup.isGroup(a) || SimpleGroup.isGroup2(a)) {
                    if(rootBond != null) {
                        return SimpleGroup.create(rootBond, a);
                    }
                    return SimpleGroup.create(root, principalChain[0]);
                }
            }
            if(rootBond != null) {
                res = createChainOrGroup(principalChain, ether);
            }
            else {
                // Without a root bond, the chain is built from root and radical, and atomOwner
                // collects the atom ownership that the branches fill in.
                HashMap atomOwner = new HashMap();
                res = Chain.create(m, atomOwner, atomIndexMap,
                        root, ether ? null : radical, principalChain, branches(principalChain, atomOwner), ether ? 1 : 0, groupSubstituent);
            }
        }
        else {
            Part[] chains = new Part[principalChains.size()];
            int[] originalMarker = marker;
            for(int i = principalChains.size();--i >= 0;) {
                MolAtom[] principalChain = (MolAtom[])principalChains.get(i);
                marker = (int[])originalMarker.clone();
                if(rootBond != null) {
                    res = createChainOrGroup(principalChain, ether);
                }
                else {
                    HashMap atomOwner = new HashMap();
                    res = Chain.create(m, atomOwner, atomIndexMap,
                        root, ether ? null : radical, principalChain, branches(principalChain, atomOwner), ether ? 1 : 0, groupSubstituent);
                }
                chains[i] = res;
            }
            res = bestChain(chains);
        }
        // A chain that kept its original molecule is made owner of each atom of that molecule.
        if(res.originalMolecule != null && res instanceof Chain) {
            for(int i = res.originalMolecule.getAtomCount(); --i >= 0;) {
                res.makeOwner(res.originalMolecule.getAtom(i));
            }
        }
        return res;
    }

    /**
     * Checks, in order, for an ether centred on the chain, a one-atom molecule named as a simple
     * group, and a single carbon consumed by a group, before building a chain or complete group.
     */
    private Part createChain(MolAtom[] principalChain, boolean asParent) {
        Part res = findEther(principalChain);
        if(res != null) {
            return res;
        }
        // A root bond that meets none of the chain's original atoms is dropped and not passed on.
        if(!bondTouchesChain(rootBond, principalChain)) {
            rootBond = null;
        }
        if(asParent && m.getAtomCount() == 1 && (SimpleGroup.isGroup(principalChain[0]) || SimpleGroup.isGroup2(principalChain[0]))) {
            return SimpleGroup.create(rootBond, principalChain[0]);
        }
        // A single carbon consumed by a matched group: if a different group is the parent, that
        // parent group is named instead.
        if(principalChain.length == 1 && principalChain[0].getAtno() == 6) {
            GroupDictionary.Structure g = asGroup(principalChain);
            if(g != null) {
                int main = findParentGroup(false);
                if(main >= 0 && g != match(main).group) {
                    return getParentGroup(false);
                }
                // An unclaimed neighbour that forms a single-atom group with a positive
                // suffixJuniority lower than this group's is more senior. Naming then restarts
                // with that neighbour as the radical and no root.
                MolAtom a = principalChain[0];
                for(int i = a.getBondCount(); --i >= 0;) {
                    MolAtom neighbour = (MolAtom)a.getLigand(i);
                    if(marker[m.indexOf(neighbour)] >= 0 && // not marked already
                        (isSingleAtomGroup(neighbour, a) &&
                            SimpleGroup.create(a, neighbour).suffixJuniority() > 0 &&
                            SimpleGroup.create(a, neighbour).suffixJuniority() < g.suffixJuniority))
                    {
                        return new Acyclic(m, atomIndexMap, null, neighbour, topologyAnalyser).create(false, asParent);
                    }
                }
            }
        }
        return createChainOrGroup(principalChain, false);
    }

    private Part createChainOrGroup(MolAtom[] principalChain, boolean ether) {
        HashMap atomOwner = new HashMap();
        // Branches are taken as prefixes only when there is a radical or the chain is a lone
        // amine-like nitrogen.
        Part[] branches = branches(principalChain, atomOwner, false, (radical != null || isAmine(principalChain)));
        // When parts are given, a one-atom chain carrying exactly one characteristic group may be
        // returned as that group.
        if(parts != null) {
            CharacteristicGroup g = asCompleteGroup(principalChain, branches);
            if(g != null) {
                return g;
            }
        }
        // An ether chain gets no radical and one substituent; otherwise radical, rootBond,
        // numSubstituents and substituentRootGroupRoot are passed through.
        return Chain.create(m, atomOwner, atomIndexMap, ether ? null : radical, rootBond, principalChain, branches, ether ? 1 : numSubstituents, substituentRootGroupRoot);
    }

    /**
     * True only for a one-atom chain of atomic number 7 with a charge of at most +1; negative
     * charges pass too.
     */
    static boolean isAmine(MolAtom[] chain) {
        if(chain.length != 1) {
            return false;
        }
        MolAtom a = chain[0];
        return a.getAtno() == 7 && a.getCharge() <= 1;
    }

    /**
     * Chain atoms are mapped to their original atoms before comparison with the bond's ends; a
     * null bond touches nothing.
     */
    private static boolean bondTouchesChain(MolBond bond, MolAtom[] chain) {
        if(bond == null) {
            return false;
        }
        for(int i = chain.length; --i >= 0;) {
            MolAtom a = chain[i];
            a = SubmoleculeBuilder.originalAtom(a);
            if(bond.getAtom1() == a || bond.getAtom2() == a) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts only a one-atom chain with exactly one branch that is a characteristic group rooted
     * on that atom and not on the radical. A group that consumes the carbon is returned as it is.
     * On a nitrogen, the group instead gets an amino SimpleGroup built from the first match's
     * start atom to the nitrogen.
     */
    private CharacteristicGroup asCompleteGroup(MolAtom[] principalChain, Part[] branches) {
        if(principalChain.length == 1 && branches != null && branches.length == 1) {
            Part p = branches[0];
            if(p.root != radical && p.root == principalChain[0] && p instanceof CharacteristicGroup) {
                CharacteristicGroup g = (CharacteristicGroup)p;
                if(g.eatCarbon) {
                    return g;
                }
                if(principalChain[0].getAtno() == 7 && g.group != null) {
                    Part amino = SimpleGroup.create(m.getAtom(groupStarts.get(0)), principalChain[0]);
                    g.setSubstituents(new Part[] {amino});
                    return g;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Matched atoms, except query atoms of atomic number 112, are set to -2. Each other neighbour
     * of start with marker -1 or higher, apart from root and alternateRoot, is set to -2 and named
     * as a substituent branch rooted at start.
     */
    private CharacteristicGroup part(int groupIndex, MolAtom root, MolAtom alternateRoot, MolAtom start) {
        GroupMatch match = match(groupIndex);
        for(int i = match.map.length; --i >= 0;) {
            if(match.group.query.getAtom(i).getAtno() != 112) {
                marker[match.map[i]] = -2;
            }
        }
        GroupDictionary.Structure group = match.group;
        ArrayList groupSubstituents = null;
        if(start != null && !group.eatCarbon) {
            for(int k = start.getBondCount(); --k >= 0;) {
                MolAtom neighbour = (MolAtom) start.getLigand(k);
                int neighbourIndex = m.indexOf(neighbour);
                int mark = marker[neighbourIndex];
                if(mark >= -1 && neighbour != root && neighbour != alternateRoot) {
                    marker[neighbourIndex] = -2; // done
                    Part subst = new Acyclic(m, atomIndexMap, start, neighbour, topologyAnalyser).branch();
                    if(groupSubstituents == null)  {
                        groupSubstituents = new ArrayList();
                    }
                    groupSubstituents.add(subst);
                }
            }
        }

        // The group becomes a prefix only for a branch with no substituents and no root whose
        // radical is the start of the first match. Example: radical at atom 4 and
        // groupStarts.get(0) equal to 4 give true.
        boolean asPrefix = (numSubstituents == 0 && root == null && radical != null && groupStarts.get(0) == m.indexOf(radical));
        boolean turned = (groupIndex == turnedGroup);
        // For a turned group, the start moves to the last matched atom, where the nitrogen radical
        // matched.
        if(turned) {
            start = m.getAtom(match.map[match.map.length - 1]);
        }
        CharacteristicGroup res = CharacteristicGroup.create(root, alternateRoot, start, group, asPrefix, turned);
        res.setSubstituents(groupSubstituents);
        res.originalMolecule = m;
        res.atoms = match.getAtoms(this);
        return res;
    }

    CharacteristicGroup group(int groupIndex, MolAtom root, MolAtom start) {
        return group(groupIndex, root, null, start);
    }
    /**
     * Adds the substituents recorded by findSubstituents. substituentRoots is a flat list of runs:
     * a group atom, then the neighbours that start its substituents, then null. Example: [A, B, C,
     * null] names two branches, from B and from C, each rooted at A.
     */
    CharacteristicGroup group(int groupIndex, MolAtom root, MolAtom alternateRoot, MolAtom start) {
        CharacteristicGroup g = part(groupIndex, root, alternateRoot, start);

        GroupMatch match = match(groupIndex);
        ArrayList groupSubstituentRoots = match.substituentRoots;

        if(groupSubstituentRoots.size() > 0) {
            ArrayList groupSubstituents = new ArrayList(groupSubstituentRoots.size());
            for(Iterator it = groupSubstituentRoots.iterator(); it.hasNext();) {
                MolAtom substituentRoot = (MolAtom)it.next();
                MolAtom substituentStart;
                while((substituentStart = (MolAtom)it.next()) != null) {
                    groupSubstituents.add(new Acyclic(m, atomIndexMap, substituentRoot, substituentStart, topologyAnalyser).branch(false, true));
                }
            }
            if(groupSubstituents != null) {
                g.setSubstituents(groupSubstituents);
            }
        }
        match.setSpecialLocants(this, g);
        return g;
    }

    /**
     * Leaves of the unhidden graph: atoms not marked -1 with at most one edge. Isolated atoms
     * count too.
     */
    MolAtom[] findEnds() {
        ArrayList res = new ArrayList();
        for(int i = m.getAtomCount(); --i >= 0;) {
            if(marker[i] == -1) {
                continue;
            }
            MolAtom a = m.getAtom(i);
            if(a.getEdgeCount() <= 1) {
                res.add(a);
            }
        }
        return (MolAtom[])res.toArray(new MolAtom[res.size()]);
    }

    /**
     * Starts a fresh walk from a. With no radical any path qualifies; otherwise the path must pass
     * through the radical.
     */
    void findPrincipalChain(MolAtom a) {
        MolAtom[] chain = new MolAtom[m.getAtomCount()];
        findPrincipalChain(a, null, chain, 0, (radical == null));
    }

    /**
     * Depth-first walk over every simple path from atom, skipping from, root and atoms marked -1.
     * chain is one shared buffer: each level writes its atom at index len, so sibling paths
     * overwrite each other, and only a path that cannot be extended is scored. Only the previous
     * atom is excluded, so the walk relies on the reachable atoms forming a tree.
     */
    void findPrincipalChain(MolAtom atom, MolAtom from, MolAtom[] chain, int len, boolean radicalFound) {
        chain[len++] = atom;
        radicalFound |= (atom == radical);
        boolean couldExtend = false;
        int i = atom.getEdgeCount();
        while(--i >= 0) {
            MolAtom neighbour = (MolAtom)atom.getLigand(i);
            if(neighbour != from && neighbour != root && marker[m.indexOf(neighbour)] != -1) {
                couldExtend = true;
                findPrincipalChain(neighbour, atom, chain, len, radicalFound);
            }
        }
        if(couldExtend) {
            return;
        }
        // Paths that never passed the radical are discarded.
        if(!radicalFound) {
            return;
        }

	// Single-atom groups at the ends are trimmed off before scoring.
	MolAtom[] newChain = removeGroups(chain, len);
	if(newChain != chain) {
		chain = newChain;
		len = chain.length;
	}
        // seniorPart may cut the path down to the run around its senior atom or radical. When that
        // happens with no radical and with group matches present, the same-element run from the
        // path's start is also offered. This is skipped when that run is a single consumed carbon,
        // unless the senior part is an ether-analog run of at most two atoms whose first atom has
        // an external connection.
        if(len > 1) {
            MolAtom[] c = new MolAtom[len];
            System.arraycopy(chain, 0, c, 0, len);
            chain = seniorPart(c);
            if(radical == null && chain != c && matches.size() > 0) {
                MolAtom[] fromStart = homogeneousPart(c);
                if(!isGroup(fromStart) ||
                        (Chem.isEtherAnalog(chain[0]) && chain.length <= 2 && hasExternalConnection(chain[0])))
                {
                    addCandidate(fromStart, fromStart.length);
                }
            }
            len = chain.length;
        }
        // addCandidate copies the first len atoms, so the shared buffer can be reused afterwards.
        addCandidate(chain, len);
    }

    private boolean isGroup(MolAtom[] chain) {
        return asGroup(chain) != null;
    }

    /**
     * Only a one-atom chain can be a group: the result is the first eatCarbon group, in match
     * order, whose root is that atom, or null.
     */
    private GroupDictionary.Structure asGroup(MolAtom[] chain) {
        if(chain.length > 1) {
            return null;
        }
        MolAtom a = chain[0];
        int index = m.indexOf(a);
        for(int i = groupRoots.indexOf(index); i != -1; i = groupRoots.indexOf(index, i + 1)) {
            GroupDictionary.Structure g = match(i).group;
            if(g.eatCarbon) {
                return g;
            }
        }
        return null;
    }

    /**
     * compareChains gives a negative value when the new chain is better, 0 for a tie and a
     * positive value when it is worse. A strictly better chain replaces all candidates, and a tie
     * is added beside them.
     */
    private void addCandidate(MolAtom[] chain, int len) {
        int diff = betterPrincipalChain(chain, len);
        if(diff <= 0) {
            if(diff < 0) {
                principalChains.clear();
            }
            MolAtom[] c = new MolAtom[len];
            System.arraycopy(chain, 0, c, 0, len);
            principalChains.add(c);
        }
    }

    /**
     * Feeds into seniority the ion seniority of a charged atom. It also feeds the suffixJuniority
     * of a group that starts at the atom or, failing that, has its root there.
     */
    void addSeniority(MolAtom a, int[] seniority) {
        if(a.getCharge() != 0) {
            updateSeniority(SimpleGroup.ionSeniority(a), seniority);
        }
        int i = groupStarts.indexOf(m.indexOf(a));
        if(i == -1) {
            i = groupRoots.indexOf(m.indexOf(a));
        }
        if(i == -1) {
            return;
        }
        GroupDictionary.Structure match = match(i).group;
        int juniority = match.suffixJuniority;
        updateSeniority(juniority, seniority);
    }

    /**
     * seniority holds the lowest juniority seen and how often it was seen; -1 means no juniority
     * and is ignored. Example: from [MAX_VALUE, 0], juniorities 4, 2, 2 give [4, 1], then [2, 1],
     * then [2, 2].
     */
    private static void updateSeniority(int juniority, int[] seniority) {
        if(juniority == -1 || juniority > seniority[0]) {
            return;
        }
        if(juniority < seniority[0]) {
            seniority[0] = juniority;
            seniority[1] = 1;
        } else {
            seniority[1]++;
        }
    }

    /**
     * An atom counts as a senior heteroatom when Chem.parentSeniority gives it a positive value.
     */
    static boolean isSeniorHeteroAtom(MolAtom a) {
        return (Chem.parentSeniority(a.getAtno()) > 0);
    }

    /**
     * The first stored candidate stands for all of them, since they tie. An empty list makes any
     * chain better.
     */
    int betterPrincipalChain(MolAtom[] chain, int len) {
        if(principalChains.size() == 0) {
            return -1;
        }
        MolAtom[] principalChain = (MolAtom[])principalChains.get(0);
        return compareChains(chain, len, principalChain);
    }

    int compareChains(MolAtom[] chain, int len, MolAtom[] principalChain) {
        return compareChains(chain, len, principalChain, this);
    }

    static int compareChains(MolAtom[] chain1, MolAtom[] chain2) {
        return compareChains(chain1, chain1.length, chain2, null);
    }

    /**
     * Ranks chain against principalChain; a negative result prefers chain. The criteria, in order,
     * are identity, group or ion seniority and its count, senior heteroatoms, length, top atom
     * seniority and its count, bonds of type other than 1, bonds of type 2, heteroatom positions,
     * radical position, bond positions, and substitution points. With a null acyclic, the steps
     * that need instance state are skipped.
     */
    private static int compareChains(MolAtom[] chain, int len, MolAtom[] principalChain, Acyclic acyclic) {
        // Only chains of equal length can be identical. Walking from the end, the loop returns 1
        // only when every position holds the same atom, so a duplicate is never added.
        if(len == principalChain.length) {
            int i = len;
            do {
                if(--i < 0) {
                    return 1;
                }
            } while(chain[i] == principalChain[i]);
        }

        if(acyclic != null) {
            int[] seniorityOld = acyclic.chainSeniority(principalChain, principalChain.length);
            int[] seniorityNew = acyclic.chainSeniority(chain, len);
            // Lower juniority is more senior, so a smaller value in the new chain gives a negative
            // result; after that, more occurrences of that value win.
            int diff = seniorityNew[0] - seniorityOld[0];
            if(diff != 0) {
                return diff;
            }
            diff = seniorityOld[1] - seniorityNew[1];
            if(diff != 0) {
                return diff;
            }
        }

        int heteroOld = 0;
        int heteroNew = 0;
        for(int i = principalChain.length; --i >= 0;) {
            if(isSeniorHeteroAtom(principalChain[i])) {
                heteroOld++;
            }
        }
        for(int i = len; --i >= 0;) {
            if(isSeniorHeteroAtom(chain[i])) {
                heteroNew++;
            }
        }
        // More senior heteroatoms in the new chain give a negative diff, preferring it.
        int diff = heteroOld - heteroNew;
        if(diff != 0) {
            return diff;
        }

        // The longer new chain wins. From here on both chains have length len, so the shared
        // indexes below stay in range.
        diff = principalChain.length - len;
        if(diff != 0) {
            return diff;
        }

        // Here a higher parentSeniority is better: a higher top value, then more atoms at that
        // value, favours the new chain.
        int[] seniorAtomsNew = seniorAtoms(chain, len);
        int[] seniorAtomsOld = seniorAtoms(principalChain, len);
        diff = seniorAtomsOld[0] - seniorAtomsNew[0];
        if(diff != 0) {
            return diff;
        }
        diff = seniorAtomsOld[1] - seniorAtomsNew[1];
        if(diff != 0) {
            return diff;
        }

        // Counts the bonds between consecutive chain atoms whose type is not 1. The walk followed
        // ligands, so consecutive atoms are bonded. More such bonds favour the new chain.
        int unsatBondsNew = 0;
        int unsatBondsOld = 0;
        for(int i = principalChain.length; --i >= 1;) {
            if(((MolBond)principalChain[i - 1].getEdgeTo(principalChain[i])).getType() != 1) {
                unsatBondsOld++;
            }
            if(((MolBond)chain[i - 1].getEdgeTo(chain[i])).getType() != 1) {
                unsatBondsNew++;
            }
        }
        diff = unsatBondsOld - unsatBondsNew;
        if(diff != 0) {
            return diff;
        }

        int doubleBondsNew = 0;
        int doubleBondsOld = 0;
        for(int i = principalChain.length; --i >= 1;) {
            if(((MolBond) principalChain[i - 1].getEdgeTo(principalChain[i])).getType() == 2) {
                doubleBondsOld++;
            }
            if(((MolBond)chain[i - 1].getEdgeTo(chain[i])).getType() == 2) {
                doubleBondsNew++;
            }
        }
        diff = doubleBondsOld - doubleBondsNew;
        if(diff != 0) {
            return diff;
        }

        // Indexes of senior heteroatoms, collected from the end, are compared by
        // Util.setComparison, whose sign decides directly.
        int[] heteroPosOld = new int[heteroOld];
        int[] heteroPosNew = new int[heteroNew];
        int oldHetero = 0;
        int newHetero = 0;
        for(int i = len; --i >= 0;) {
            if(isSeniorHeteroAtom(principalChain[i])) {
                heteroPosOld[oldHetero++] = i;
            }
            if(isSeniorHeteroAtom(chain[i])) {
                heteroPosNew[newHetero++] = i;
            }
        }
        diff = Util.setComparison(heteroPosNew, heteroPosOld);
        if(diff != 0) {
            return diff;
        }

        // With a radical, the chain holding it at the lower index wins. Example: radical at index
        // 0 in the new chain and at 2 in the old gives -2.
        if(acyclic != null && acyclic.radical != null) {
            int radicalOld = Util.indexOf(acyclic.radical, principalChain);
            int radicalNew = Util.indexOf(acyclic.radical, chain);
            diff = radicalNew - radicalOld;
            if(diff != 0) {
                return diff;
            }
        }

        // Each bond of type other than 1 is recorded as the index of its later atom, and the two
        // sets are compared.
        int[] unsatPosOld = new int[unsatBondsOld];
        int[] unsatPosNew = new int[unsatBondsNew];
        int oldUnsat = 0;
        int newUnsat = 0;
        for(int i = principalChain.length; --i >= 1;) {
            if(((MolBond)principalChain[i-1].getEdgeTo(principalChain[i])).getType() != 1) {
                unsatPosOld[oldUnsat++] = i;
            }
            if(((MolBond)chain[i-1].getEdgeTo(chain[i])).getType() != 1) {
                unsatPosNew[newUnsat++] = i;
            }
        }
        diff = Util.setComparison(unsatPosNew, unsatPosOld);
        if(diff != 0) {
            return diff;
        }

        int[] doublePosOld = new int[doubleBondsOld];
        int[] doublePosNew = new int[doubleBondsNew];
        int oldDouble = 0;
        int newDouble = 0;
        for(int i = principalChain.length; --i >= 1;) {
            if(((MolBond)principalChain[i - 1].getEdgeTo(principalChain[i])).getType() == 2) {
                doublePosOld[oldDouble++] = i;
            }
            if(((MolBond)chain[i - 1].getEdgeTo(chain[i])).getType() == 2) {
                doublePosNew[newDouble++] = i;
            }
        }
        diff = Util.setComparison(doublePosNew, doublePosOld);
        if(diff != 0) {
            return diff;
        }

        // Substitution points are atoms listed in substituted, inner atoms with more than two
        // edges, and end atoms with more than one edge. More points favour the new chain; after
        // that their positions decide.
        IntVector positionsNew = new IntVector(len);
        IntVector positionsOld = new IntVector(len);

        if(acyclic != null && acyclic.substituted != null) {
            for(int s = len; --s >= 0;) {
                if(Util.indexOf(acyclic.m.indexOf(principalChain[s]), acyclic.substituted) != -1) {
                    positionsOld.add(s);
                }
                if(Util.indexOf(acyclic.m.indexOf(chain[s]), acyclic.substituted) != -1) {
                    positionsNew.add(s);
                }
            }
        }
        // The loop starts at len - 2 and stops before 0, so it covers inner atoms only. Ends need
        // just one extra edge, because the chain supplies only one.
        for(int mid = len - 1; --mid >= 1;) {
            if(principalChain[mid].getEdgeCount() > 2) {
                positionsOld.add(mid);
            }
            if(chain[mid].getEdgeCount() > 2) {
                positionsNew.add(mid);
            }
        }
        if(principalChain[0].getEdgeCount() > 1) {
            positionsOld.add(0);
        }
        if(principalChain[len - 1].getEdgeCount() > 1) {
            positionsOld.add(len - 1);
        }
        if(chain[0].getEdgeCount() > 1) {
            positionsNew.add(0);
        }
        if(chain[len - 1].getEdgeCount() > 1) {
            positionsNew.add(len - 1);
        }
        diff = positionsOld.size() - positionsNew.size();
        if(diff != 0) {
            return diff;
        }
        diff = Util.setComparison(positionsNew.toArray(), positionsOld.toArray());
        if(diff != 0) {
            return diff;
        }

        // 0 means a full tie, and addCandidate then keeps both chains.
        return 0;
    }

    /**
     * Returns the highest Chem.parentSeniority among the first len atoms and how many atoms reach
     * it. The top starts at 0, so atoms of seniority 0 are counted while nothing higher has been
     * seen. Example: seniorities 3, 5, 5 give [5, 2].
     */
    static int[] seniorAtoms(MolAtom[] chain, int len) {
        int[] seniority = new int[2];
        for(int i = len; --i >= 0;) {
            int s = Chem.parentSeniority(chain[i].getAtno());
            if(s == seniority[0]) {
                seniority[1]++;
            } else if(s > seniority[0]) {
                seniority[0] = s;
                seniority[1] = 1;
            }
        }
        return seniority;
    }

    /**
     * A lone charged atom is ranked by GroupDictionary.Structure.seniority from its charge class
     * (4 for negative, 6 for positive) and its element, with a count of 0. Otherwise the result is
     * the lowest juniority over the chain with its count; a chain with no groups or ions stays
     * [MAX_VALUE, 0].
     */
    int[] chainSeniority(MolAtom[] chain, int len) {
        int[] seniority = new int[2];
        if(len == 1 && chain[0].getCharge() != 0) {
            MolAtom a = chain[0];
            int seniorityClass;
            if(a.getCharge() < 0) {
                seniorityClass = 4;
            } else {
                seniorityClass = 6;
            }
            seniority[0] = GroupDictionary.Structure.seniority(seniorityClass, Chem.seniority(a.getAtno()), 0);
            return seniority;
        }
        seniority[0] = Integer.MAX_VALUE;
        for(int i = len; --i >= 0;) {
            addSeniority(chain[i], seniority);
        }
        return seniority;
    }

    /**
     * Orders chains by comparing their substituent lists alphabetically, point by point; in
     * bestChain a negative result selects c1.
     */
    static int compare(Chain c1, Chain c2) {
        return Util.alphabeticalPointToPointComparison(c1.modifiers.getSubstituents(), c2.modifiers.getSubstituents());
    }

    Part[] branches(MolAtom[] principalChain, HashMap atomOwner) {
        return branches(principalChain, atomOwner, false, (radical != null));
    }

    /**
     * Returns null when the chain covers the whole molecule. A group starting on a chain atom is
     * included when it has a prefix name, or, with no radical, when it carries the best nearby
     * suffix juniority. Each neighbour off the chain, except root and atoms claimed with -2, then
     * becomes a group branch or a recursively named Acyclic branch.
     */
    Part[] branches(MolAtom[] principalChain, HashMap atomOwner, boolean ether, boolean prefixesOnly) {
        if(principalChain.length == m.getAtomCount()) {
            return null;
        }

        int bestJuniority = radical == null ? getBestBranchJuniority(principalChain) : 0;

        ArrayList res = new ArrayList();
        for(int i = principalChain.length; --i >= 0;) {
            MolAtom a = principalChain[i];
            int groupIndex = groupStarts.indexOf(m.indexOf(a));
            if(groupIndex != -1) {
                GroupDictionary.Structure group = match(groupIndex).group;
                if(group.prefixName != null || (radical == null && group.suffixJuniority == bestJuniority)) {
                    // A group on an end atom gets the adjacent chain atom as alternateRoot, so
                    // part does not take that atom as a substituent. Example: on a three-atom
                    // chain, a group at index 2 gets chain atom 1.
                    MolAtom alternateRoot = null;
                    if(i == 0 && principalChain.length > 1) {
                        alternateRoot = principalChain[1];
                    } else
                        if(i > 0 && i == (principalChain.length - 1))
                    {
                        alternateRoot = principalChain[i - 1];
                    }

                    res.add(group(groupIndex, a, alternateRoot, a));
                }
            }
            for(int n = a.getEdgeCount(); --n >= 0;) {
                MolAtom neighbour = (MolAtom)a.getLigand(n);
                // The previous and next chain atoms and the root are skipped; every other
                // neighbour hangs off the chain.
                if((i == 0 || neighbour != principalChain[i - 1]) &&
                   (i == (principalChain.length - 1) || neighbour != principalChain[i + 1]) && neighbour != root)
                {
                    Part branch;
                    int neighbourIndex = m.indexOf(neighbour);
                    groupIndex = groupStarts.indexOf(neighbourIndex);
                    if(marker[neighbourIndex] > -2) {
                        // With prefixesOnly, only groups that have a prefix name are named as
                        // groups here; the rest go through an ordinary branch.
                        if(groupIndex != -1 && (!prefixesOnly || match(groupIndex).group.prefixName != null)) {
                            CharacteristicGroup g = group(groupIndex, a, neighbour);
                            if(atomOwner != null) {
                                match(groupIndex).setOwners(m, atomOwner, g);
                            }
                            // Clearing eatCarbon keeps asCompleteGroup from returning this branch
                            // as a group that consumes the chain atom.
                            g.eatCarbon = false;
                            branch = g;
                        }
                        else {
                            branch = new Acyclic(m, atomIndexMap, a, neighbour, topologyAnalyser).branch(ether, false);
                        }
                        res.add(branch);
                    }
                }
            }
        }
        return (Part[])res.toArray(new Part[res.size()]);
    }

    /**
     * Smallest positive suffixJuniority among groups starting on chain atoms. Chain atoms without
     * a group of their own contribute the groups starting on their unclaimed neighbours off the
     * chain. The result is Integer.MAX_VALUE when no such group exists.
     */
    private int getBestBranchJuniority(MolAtom[] principalChain) {
        int bestJuniority = Integer.MAX_VALUE;
        for(int i = principalChain.length; --i >= 0;) {
            MolAtom a = principalChain[i];
            int groupIndex = groupStarts.indexOf(m.indexOf(a));
            if(groupIndex != -1) {
                GroupDictionary.Structure group = match(groupIndex).group;
                int juniority = group.suffixJuniority;
                if(juniority > 0 && juniority < bestJuniority) {
                    bestJuniority = juniority;
                }
            } else {
                for(int n = a.getEdgeCount(); --n >= 0;) {
                    MolAtom neighbour = (MolAtom)a.getLigand(n);
                    if((i == 0 || neighbour != principalChain[i - 1]) &&
                       (i == (principalChain.length - 1) || neighbour != principalChain[i + 1]) && neighbour != root)
                    {
                        int neighbourIndex = m.indexOf(neighbour);
                        groupIndex = groupStarts.indexOf(neighbourIndex);
                        if(marker[neighbourIndex] > -2 && groupIndex != -1) {
                            GroupDictionary.Structure group = match(groupIndex).group;
                            int juniority = group.suffixJuniority;
                            if(juniority > 0 && juniority < bestJuniority) {
                                bestJuniority = juniority;
                            }
                        }
                    }
                }
            }
        }
        return bestJuniority;
    }

    /**
     * Returns the group whose match starts on the radical, rooted at root, or null.
     */
    Part findGroupOnRadical() {
        if(radical != null && matches.size() != 0) {
            int radicalIndex = m.indexOf(radical);
            int groupIndex = groupStarts.indexOf(radicalIndex);
            if(groupIndex != -1) {
                return group(groupIndex, root, radical);
            }
        }
        return null;
    }

    CharacteristicGroup getParentGroup(boolean alwaysParent) {
        int parent = findParentGroup(alwaysParent);
        if(parent < 0) {
            return null;
        }
        return group(parent, root, m.getAtom(groupStarts.get(parent)));
    }

    /**
     * Picks the match with the lowest suffixJuniority; a negative value counts as
     * Integer.MAX_VALUE - 1, so it still beats no group. With alwaysParent, groups without a
     * suffix name are skipped, and a best group lacking the alwaysParent flag gives -1 while still
     * blocking more junior ones. Example: juniorities 3 (not alwaysParent) and 5 (alwaysParent)
     * give -1.
     */
    int findParentGroup(boolean alwaysParent) {
        if(radical != null) {
            return -1;
        }
        int bestJuniority = Integer.MAX_VALUE;
        int parent = -1;
        for(int i = matches.size(); --i >= 0;) {
            GroupDictionary.Structure match = match(i).group;
            if(alwaysParent && match.suffixName == null) {
                continue;
            }
            int suffixJuniority = (match.suffixJuniority >= 0 ? match.suffixJuniority : Integer.MAX_VALUE - 1);
            if(suffixJuniority < bestJuniority) {
                bestJuniority = suffixJuniority;
                if(alwaysParent && !match.alwaysParent) {
                    parent = -1;
                } else {
                    parent = i;
                }
            }
        }
        return parent;
    }

    /**
     * The ether centre must be unclaimed, have at most two bonds and pass Chem.isEtherAnalog. It
     * is taken from the radical or from a one-atom molecule, and a root bond of a type other than
     * 1 rules it out.
     */
    Part findEther(boolean asParent) {
        if(getRootBond() != null && getRootBond().getType() != 1) {
            return null;
        }
        MolAtom radical;
        if(this.radical != null) {
            radical = this.radical;
        }
        else if(m.getAtomCount() == 1) {
            radical = m.getAtom(0);
        }
        else {
            return null;
        }
        if(marker[m.indexOf(radical)] < 0 || radical.getBondCount() > 2) {
            return null;
        }
        if(!Chem.isEtherAnalog(radical)) {
            return null;
        }
        // The first neighbour other than root becomes the inner branch, and the method returns at
        // once. When root is the only neighbour, or there is none, the ether must link to parts
        // outside m.
        for(int i = radical.getBondCount(); --i >= 0;) {
            MolAtom neighbour = (MolAtom)radical.getLigand(i);
            if(neighbour == root) {
                continue;
            }
            Part inner = new Acyclic(m, atomIndexMap, radical, neighbour, topologyAnalyser).branch();
            return new EtherSubstituent(root, radical, inner);
        }
        return externalEther(radical, asParent);
    }

    /**
     * True when the original atom has exactly two bonds and at least one bond more than the local
     * atom, so some of its connections lie outside m.
     */
    boolean hasExternalConnection(MolAtom a) {
        MolAtom globalAtom = global(a);
        if(globalAtom == null || globalAtom.getBondCount() != 2 || globalAtom.getBondCount() < a.getBondCount() + 1) {
            return false;
        }
        return true;
    }

    /**
     * Asks topologyAnalyser which part owns each original neighbour other than root's original.
     * Two owners make an EtherParent joining them, and a single owner makes an EtherSubstituent
     * unless a parent is required; otherwise the result is null.
     */
    Part externalEther(MolAtom a, boolean asParent) {
        if(!hasExternalConnection(a)) {
            return null;
        }
        MolAtom globalAtom = global(a);
        Part etherPart = null;
        for(int i = globalAtom.getEdgeCount(); --i >= 0;) {
            MolAtom neighbour = (MolAtom)globalAtom.getLigand(i);
            if(neighbour == SubmoleculeBuilder.originalAtom(root)) {
                continue;
            }
            Part neighbourPart = topologyAnalyser.getOwner(neighbour);
            if(neighbourPart == null) {
                continue;
            }
            if(etherPart != null) {
                return new EtherParent(m, root, a.getAtno(), etherPart, neighbourPart, global(a));
            }
            etherPart = neighbourPart;
        }
        return (etherPart != null && !asParent ? new EtherSubstituent(root, a, etherPart) : null);
    }

    /**
     * Only a single atom, or two atoms of the same element, that is an ether analog can centre an
     * ether. Branches are built twice, once as ether parents and once as prefix-only substituents,
     * and marker is restored after each because building writes to it.
     */
    Part findEther(MolAtom[] principalChain) {
        if(!(principalChain.length == 1 ||
            (principalChain.length == 2 && principalChain[0].getAtno() == principalChain[1].getAtno())))
        {
            return null;
        }
        if(!Chem.isEtherAnalog(principalChain[0])) {
            return null;
        }
        int[] originalMarker = (int[])marker.clone();
        Part[] parentBranches = branches(principalChain, null, true, true);

        marker = originalMarker;
        // Exactly two parent branches are needed; any other count gives no ether here.
        if(parentBranches != null && parentBranches.length == 2) {
            originalMarker = (int[])marker.clone();
            Part[] substituentBranches = branches(principalChain, null, false, true);
            marker = originalMarker;
            Part parent, parentAsSubstituent, substituent;
            // The side that ParentFinder.compare ranks higher becomes the parent, and a result of
            // 0 is settled by Util.randomInt(2). The other side, in substituent form, is attached
            // through the ether.
            if(ParentFinder.compare(parentBranches[0], parentBranches[1]) >= Util.randomInt(2)) {
                parent = parentBranches[1];
                parentAsSubstituent = substituentBranches[1];
                substituent = substituentBranches[0];
            }
            else {
                parent = parentBranches[0];
                parentAsSubstituent = substituentBranches[0];
                substituent = substituentBranches[1];
            }
            // If the chosen side cannot be a parent, no ether is named here.
            if(!parent.canBeParent()) {
                return null;
            }
            Ether ether;
            if(principalChain.length == 2) {
                ether = new EtherSubstituent(parent.radical, principalChain[0], principalChain[1], substituent);
            }
            else {
                ether = new EtherSubstituent(parent.radical, principalChain[0], substituent);
            }
            // The attachment index is the radical's position in the parent's substituent form
            // within its original molecule, or -1 when it has no original molecule.
            int etherIndex = parentAsSubstituent.originalMolecule == null ? -1 : parentAsSubstituent.originalMolecule.indexOf(parentAsSubstituent.radical);
            parent.addSubstituent(ether, etherIndex);
            return parent;
        }
        return null;
    }

    /**
     * Index of the atom with the highest Chem.parentSeniority, looking only at charged atoms when
     * any atom is charged. Ties keep the highest index, because the scan runs downward and needs a
     * strictly greater value. An empty chain gives -1.
     */
    static int seniorAtom(MolAtom[] chain) {
        boolean ionic = false;
        for(int i = chain.length; --i >= 0;) {
            if(chain[i].getCharge() != 0) {
                ionic = true;
                break;
            }
        }
        int res = -1;
        for(int k = chain.length; --k >= 0;) {
            MolAtom a = chain[k];
            if(ionic && a.getCharge() == 0) {
                continue;
            }
            if(res == -1 || Chem.parentSeniority(a.getAtno()) > Chem.parentSeniority(chain[res].getAtno())) {
                res = k;
            }
        }
        return res;
    }

    /**
     * The centre is the radical or the senior atom. The whole chain is kept when every atom has
     * the centre's element or there are four or more hetero runs. Otherwise only the run of the
     * centre's element around it is kept, in reversed order.
     */
    MolAtom[] seniorPart(MolAtom[] chain) {
        int centerIndex;
        if(radical == null) {
            centerIndex = seniorAtom(chain);
        }
        else {
            centerIndex = Util.indexOf(radical, chain);
        }
        if(centerIndex == -1) {
            throw new Error("Radical not found in chain");
        }
        MolAtom center = chain[centerIndex];
        boolean homogeneous = true;
        int heteroUnits = 0;
        int lastAtom = -1;
        // A hetero run is counted at each non-carbon atom whose element differs from the atom
        // scanned just before it. Example: C, O, O, C gives one run; C, O, S, C gives two.
        for(int i = chain.length; --i >= 0;) {
            MolAtom a = chain[i];
            int atno = a.getAtno();
            if(atno != 6 && atno != lastAtom) {
                heteroUnits++;
            }
            lastAtom = atno;
            homogeneous &= (a.getAtno() == center.getAtno());
        }
        if(homogeneous || heteroUnits >= 4) {
            return chain;
        }
        int start = centerIndex;
        while(start > 0 && (chain[start - 1].getAtno() == chain[centerIndex].getAtno())) {
            start--;
        }
        int end = centerIndex;
        while((end < (chain.length - 1)) && (chain[end + 1].getAtno() == chain[centerIndex].getAtno())) {
            end++;
        }
        // Example: C, C, O, O, C centred at index 2 gives start 2, end 3 and the result [chain[3],
        // chain[2]].
        MolAtom[] res = new MolAtom[end - start + 1];
        for(int k = res.length; --k >= 0;) {
            res[k] = chain[end - k];
        }
        return res;
    }

    /**
     * Leading run of atoms sharing chain[0]'s element, in the original order and never empty.
     * Example: C, C, O gives the first two atoms.
     */
    MolAtom[] homogeneousPart(MolAtom[] chain) {
        int end = 0;
        while(end < (chain.length - 1) && (chain[end + 1].getAtno() == chain[0].getAtno())) {
            end++;
        }
        MolAtom[] res = new MolAtom[end + 1];
        for(int i = res.length; --i >= 0;) {
            res[i] = chain[i];
        }
        return res;
    }

    /**
     * Collects the leaves reachable from the radical without passing root; branch uses this when
     * the radical has more than two edges.
     */
    MolAtom[] findEnds(MolAtom root) {
        ArrayList ends = new ArrayList();
        findEnds(radical, root, ends);
        return (MolAtom[])ends.toArray(new MolAtom[ends.size()]);
    }

    /**
     * An atom with exactly one edge is a leaf, even the starting one. Recursion skips only the
     * previous atom and ignores marker, so it relies on the atoms forming a tree.
     */
    void findEnds(MolAtom a, MolAtom from, ArrayList ends) {
        if(a.getEdgeCount() == 1) {
            ends.add(a);
            return;
        }
        for(int i = a.getEdgeCount(); --i >= 0;) {
            MolAtom neighbour = (MolAtom)a.getLigand(i);
            if(neighbour == from) {
                continue;
            }
            findEnds(neighbour, a, ends);
        }
    }

    /**
     * A part that is not a Chain wins at once, scanning from the last. Among Chains, the one that
     * compare ranks first is kept, and ties are broken by Util.randomBoolean.
     */
    Part bestChain(Part[] chains) {
        for(int i = chains.length; --i >= 0;) {
            if(!(chains[i] instanceof Chain)) {
                return chains[i];
            }
        }
        Chain best = (Chain)chains[0];
        for(int k = chains.length; --k >= 1;) {
            int diff = compare((Chain)chains[k], best);
            if(diff < 0 || (diff == 0 && Util.randomBoolean())) {
                best = (Chain)chains[k];
            }
        }
        return best;
    }

    /**
     * False for two atoms of the same element. Otherwise the bond between them, which must exist,
     * selects SimpleGroup.isGroup for type 1 or isGroup2 for type 2; any other type gives false.
     */
    boolean isSingleAtomGroup(MolAtom a, MolAtom neighbour) {
        int atno = a.getAtno();
        if(atno == neighbour.getAtno()) {
            return false;
        }
        switch(((MolBond)a.getEdgeTo(neighbour)).getType()) {
            case 1:
                return SimpleGroup.isGroup(a);
            case 2:
                return SimpleGroup.isGroup2(a);
            default:
                return false;
        }
    }

    /**
     * Trims an end atom that is a single-atom group with at most one bond in the original
     * molecule, or with no original. The first atom is kept when it is the radical. If trimming
     * would leave nothing, as with two such atoms, the chain is returned as it is. Example: three
     * atoms trimmed at both ends give the middle atom alone.
     */
    MolAtom[] removeGroups(MolAtom[] chain, int len) {
        if(len == 1) {
            return chain;
        }
        int start = 0;
        int end = len;
        MolAtom a = chain[0];
        if(a != radical) {
            MolAtom globalAtom = global(a);
            if((globalAtom == null || globalAtom .getBondCount() <= 1) && isSingleAtomGroup(a, chain[1])) {
                start++;
            }
        }
        a = chain[len - 1];
        MolAtom globalAtom = global(a);
        if((globalAtom == null || globalAtom .getBondCount() <= 1) && isSingleAtomGroup(a, chain[len - 2])) {
            end--;
        }
        if(start == 0 && end == len) {
            return chain;
        }
        if(start == end) {
            return chain;
        }
        MolAtom[] res = new MolAtom[end - start];
        System.arraycopy(chain, start, res, 0, end - start);
        return res;
    }

    // matched groups
    ArrayList matches = new ArrayList();
    /**
     * matches, groupRoots and groupStarts are parallel, so entry i of each describes the same
     * match; a root of -1 means the group has none.
     */
    IntVector groupRoots = new IntVector();
    IntVector groupStarts = new IntVector();
    GroupMatch match(int index) {
        return (GroupMatch)matches.get(index);
    }
    /**
     * Index of the match whose nitrogen radical matched its last query atom, or -1.
     */
    int turnedGroup = -1;

    private static final boolean dbg = false;

    /**
     * Runs GroupSearch over m and keeps each match whose atoms are all still available and pass
     * the valence, radical and substitution checks. Accepted matches mark their atoms and update
     * the root counters.
     */
    void findGroups() {
        GroupSearch s = new GroupSearch(m);
        search:
        while(s.findNext()) {
            GroupDictionary.Structure match = s.getMatch().cloneIfNeeded(m);
            int root = s.getMatchRoot();
            int[] groupAtoms = s.getMatchedAtoms();
            Molecule query = s.getQuery();
            ArrayList groupSubstituentRoots = new ArrayList();
            boolean startMustBeLinkedToCarbon = false;
            // Atoms are checked from the last query position down to 0, so a flag set on the last
            // atom is seen when the start atom is reached.
            for(int i = groupAtoms.length; --i >= 0;) {
                int atom = groupAtoms[i];
                // An atom hidden by an earlier match rules this match out, so earlier matches take
                // precedence.
                if(marker[atom] == -1) {
                    continue search;
                }
                MolAtom localMatched = m.getAtom(atom);
                MolAtom queryAtom = query.getAtom(i);
                MolAtom matched = global(localMatched);
                if(matched == null) {
                    matched = localMatched;
                }
                int queryValence = queryAtom.getValenceProp();
                if((queryValence > 0 && matched.getValence() != queryValence)

                    || localMatched == radical && !match.checkRadical(matched, queryAtom)
                    || !match.checkMatchedAtom(matched, queryAtom))
                {
                    continue search;
                }
                // After a nitrogen radical at the last position, the start atom passes only with
                // its exact query bond count or with at least one carbon neighbour.
                if(i == 0 && startMustBeLinkedToCarbon) {
                    if(startMustBeLinkedToCarbon) {
                        boolean ok = false;
                        if(matched.getBondCount() == queryAtom.getBondCount()) {
                            ok = true;
                        }
                        else {
                            for(int j = matched.getBondCount(); --j >= 0;) {
                                MolAtom a = (MolAtom)matched.getLigand(j);
                                if(a.getAtno() == 6) {
                                    ok = true;
                                }
                            }
                        }
                        if(!ok) {
                            continue search;
                        }
                    }
                    continue;
                }
                // The start atom, unless the group checks all substitutions, and query atoms of
                // atomic number 112 have no fixed substitution, so extra bonds are allowed on
                // them.
                if((i == 0 && !match.checkAllSubstitutions()) || queryAtom.getAtno() == 112) {
                    continue;   // location not specified
                }
                if(matched.getBondCount() != queryAtom.getBondCount() &&
                   !match.checkSubstitutedAtom(matched, queryAtom, m, groupAtoms))
                {
                    continue search;
                }
                // A nitrogen radical is allowed only at the last query position, and, when there
                // is a root, only with a bond of type 1 to it in the original molecule.
                if(localMatched == radical && localMatched.getAtno() == 7) {
                    if(i != groupAtoms.length - 1) {
                        continue search;
                    }
                    if(this.root != null) {
                        MolBond bondToRoot = (MolBond)global(radical).getEdgeTo(global(this.root));
                        if(bondToRoot == null || bondToRoot.getType() != 1) {
                            continue search;
                        }
                    }
                    startMustBeLinkedToCarbon = true;
                }
            }
            if(!match.isAcceptable()) {
                continue;
            }
            for(int k = groupAtoms.length; --k >= 0;) {
                int atom = groupAtoms[k];

                boolean mark = true;
                // The start atom of a group that consumes a carbon stays unmarked, so chain walks
                // can still pass through it.
                if(k == 0) {
                    if(match.eatCarbon) {
                        mark = false;
                    }
                }
                else {
                    MolAtom localMatched = m.getAtom(atom);
                    MolAtom queryAtom = query.getAtom(k);
                    MolAtom matched = global(localMatched);
                    if(matched == null) {
                        matched = localMatched;
                    }
                    // A nitrogen radical inside the match turns the group: the index this match
                    // will get is saved, and radical is cleared for the rest of the search.
                    if(localMatched == radical && localMatched.getAtno() == 7) {
                        turnedGroup = matches.size();
                        radical = null;
                    }
                    // incomplete match is only allowed for the appropriate query atoms
                    if(queryAtom.getAtno() == 112) {
                        incompleteMatch = true;
                        mark = false;
                    }
                    else if(matched.getBondCount() != queryAtom.getBondCount()) {
                        findSubstituents(groupAtoms, groupSubstituentRoots, atom, localMatched, match.canHaveSubstituents());
                    }
                }
                if(mark) {
                    marker[atom] = -1;
                }
            }
            // The root's marker counts its remaining connections: it starts at bond count + 1 and
            // loses each group's connections. Example: a root with 3 bonds and two
            // single-connection groups goes 4, 3, 2, and becomes an additional end after the
            // second group.
            if(root >= 0 && marker[root] >= 0) {
                if(marker[root] == 0) {
                    marker[root] = m.getAtom(root).getBondCount() + 1;    // extra
                }
                int connections;
                if(match.eatCarbon) {
                    connections = query.getAtom(0).getBondCount();
                }
                else {
                    connections = 1;
                }
                marker[root] -= connections;

                if(marker[root] <= 2) {
                    additionalEnds.add(root);
                }
            }
            GroupMatch groupMatch = new GroupMatch(match, groupAtoms, groupSubstituentRoots);
            matches.add(groupMatch);
            groupRoots.add(root);
            groupStarts.add(s.getMatchStart());
        }
    }

    /**
     * With substituents allowed, records the run of atom, its neighbours outside the group other
     * than root, and then null, which group reads back; it also links atom to the group's first
     * atom. Otherwise the atom, and everything reachable from those neighbours, is marked -1.
     */
    private void findSubstituents(int[] groupAtoms, ArrayList groupSubstituentRoots, int atom, MolAtom localMatched, boolean canHaveSubstituents) {
        if(canHaveSubstituents) {
            groupSubstituentRoots.add(localMatched);
        }
        else {
            marker[m.indexOf(localMatched)] = -1;
        }

        for(int n = localMatched.getBondCount(); --n >= 0;) {
            MolAtom neighbour = (MolAtom)localMatched.getLigand(n);
            if(neighbour == root || Util.indexOf(m.indexOf(neighbour), groupAtoms) != -1) {
                continue;
            }
            if(canHaveSubstituents) {
                groupSubstituentRoots.add(neighbour);
            }
            else {
                markChain(neighbour);
            }
        }
        if(!canHaveSubstituents) {
            return;
        }
        groupSubstituentRoots.add(null);
        substituentRootGroupRoot[atom] = groupAtoms[0];
    }

    /**
     * Marks atom and every atom reachable through non-negative markers as -1. The check on entry
     * stops at hidden atoms and prevents revisiting.
     */
    private void markChain(MolAtom atom) {
        int idx = m.indexOf(atom);
        if(marker[idx] < 0) {
            return;
        }

        marker[idx] = -1;
        for(int i = atom.getBondCount(); --i >= 0;) {
            markChain((MolAtom)atom.getLigand(i));
        }
    }

    /**
     * Formats the SubmoleculeBuilder index of each chain atom, in order, with Util.print.
     */
    private String debugPrintChainIndexes(MolAtom[] chain) {
        IntVector v = new IntVector();
        for(int j = 0; j < chain.length; j++) {
            v.add(SubmoleculeBuilder.indexOf(chain[j]));
        }
        return Util.print(v.toArray());
    }
}
