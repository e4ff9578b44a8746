package beldetia.reaction;

import beldetia.sss.search.MolSearch;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.SearchAttributes;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Random;
import java.util.TreeMap;

/**
 * <p>A set of utility methods.</p>
 *
 */
public class ReactionUtil
{

    public static RxnMolecule createReactionMolecule(Molecule[] reactants, Molecule[] products, Molecule[] agents) {
        RxnMolecule rxn = new RxnMolecule();
        rxn.setDim(0);
        // Null arrays and null elements are skipped. Types 0, 1 and 2 are reactant, product and
        // agent.
        if (reactants != null) {
            for (int i = 0; i < reactants.length; i++) {
                Molecule mol = reactants[i];
                if (mol != null) {
                    rxn.addComponent(mol, 0);
                }
            }
        }
        if (products != null) {
            for (int i = 0; i < products.length; i++) {
                Molecule mol = products[i];
                if (mol != null) {
                    rxn.addComponent(products[i], 1);
                }
            }
        }
        if (agents != null) {
            for (int i = 0; i < agents.length; i++) {
                Molecule mol = agents[i];
                if (mol != null) {
                    rxn.addComponent(agents[i], 2);
                }
            } 
        } 
        // The whole reaction is cleaned once, after every component has been added.
        rxn.clean(2, null);
        return rxn;
    }

    public static RxnMolecule fuseReactionMolecule(RxnMolecule rxn) {
        // With at most one reactant and one product, the same instance is returned without
        // copying.
        if (rxn.getReactantCount() <= 1 && rxn.getProductCount() <= 1) {
            return rxn;
        }

        // Components are read from a clone, and a new reaction is built from them.
        rxn = (RxnMolecule)rxn.clone();

        RxnMolecule fusedrxn = (RxnMolecule)rxn.newInstance();

        Molecule reactant = fuseStructures(rxn, 0);
        Molecule product = fuseStructures(rxn, 1);
        if (reactant != null) {
            fusedrxn.addComponent(reactant, 0);
        }
        if (product != null) {
            fusedrxn.addComponent(product, 1);
        }

        int n = rxn.getAgentCount();
        // Agents are copied one by one and are not fused.
        for (int i = 0; i < n; i++) {
            fusedrxn.addComponent(rxn.getAgent(i), 2);
        }

        return fusedrxn;
    }

    public static Molecule fuseStructures(RxnMolecule rxn, int type) {
        Molecule m = null;
        int n = rxn.getComponentCount(type);
        // The count is taken before flag 4 is added. Only getComponent sees it.
        type |= 4;
        for (int i = 0; i < n; i++) {
            Molecule structure = rxn.getComponent(type, i);
            // The result is an empty instance of the first structure's class. With no components,
            // null is returned.
            if (m == null) {
                m = (Molecule)structure.newInstance();
            }
            m.fuse(structure);
        }
        return m;
    }

    public static Molecule fuseStructures(Molecule[] mols) {
        // mols must hold at least one molecule, since the first is used as the template.
        Molecule m = (Molecule)mols[0].newInstance();
        for (int i = 0; i < mols.length; i++) {
            m.fuse(mols[i]);
        }
        return m;
    }

	private static Molecule[] getStructures(RxnMolecule rxn, int type, int flags) {
        int size = rxn.getComponentCount(type);
        Molecule[] res = new Molecule[size];
        for (int i = 0; i < size; i++) {
            res[i] = rxn.getComponent(flags, i);
        }
		return res;
	}
	
	/**
     * <p>Returns the agent or product or reactant structures ordered by their
     * distance along the reaction arrow if the reaction has coordinates and
     * more than one such structure, otherwise in <code>getComponent()</code>
     * order.</p>
     *
     * @param      rxn reaction
     * @param      type0 component type: 0 for reactants, 1 for products,
     *      2 for agents
     * @param      flags additional flags combined with the component type
     * 
     * @return     array of the structures of the given kind
     */
    public static Molecule[] getStructuresInVisualOrder(RxnMolecule rxn, int type0, int flags) {
    	int type = flags | type0;      
	    // The count uses the plain type, while the structures are read with the flags added.
	    int size = rxn.getComponentCount(type0);
	    
        if (rxn.getDim() == 0 || size <= 1) {
	    	return getStructures(rxn, type0, type);
        }
        
        final double epsilon = 0.0001;
        DPoint3[] arw = rxn.getReactionArrow();
        TreeMap tm = new TreeMap();
        for (int i = 0; i < size; i++) {
            Molecule struc = rxn.getComponent(type, i);
            DPoint3 p = struc.calcOutRectCenter();
            double u = RxnMolecule.determineArrowDistance(p.x, p.y, p.z, arw);
            Double key = new Double(u);
            // Equal distances are pushed up by epsilon until the key is unique, so the TreeMap
            // keeps every structure. Ties follow getComponent order.
            while (tm.containsKey(key)) {
                key = new Double(key.doubleValue() + epsilon);
            }
            tm.put(key, struc);
        }

        Molecule[] res = new Molecule[size];
        // TreeMap values come out in ascending distance along the arrow.
        tm.values().toArray(res);
        return res;
	}

    /**
     * <p>Makes the atom maps on the reactant side unique, giving repeated
     * maps a new free map and renumbering a product atom with the old map
     * accordingly.</p>
     *
     * @param      rxn a reaction
     * @param      map2map storage for the map-to-map links, indexed by atom
     *          maps; <code>-1</code> marks an unused map, and the new maps
     *          given to a repeated map are linked in a cycle with the
     *          original map
     * @throws     ReactionException if there are not enough free maps
     */
    public static void makeUniqueMaps(RxnMolecule rxn, int[] map2map)
        throws ReactionException
    {
        // Only product atoms with a nonzero map are collected, since these are the only ones
        // renumbering can touch.
        ArrayList plist = new ArrayList(rxn.getAtomCount());

        for (int i = rxn.getProductCount()-1; i >= 0; i--) {
            Molecule product = rxn.getProduct(i);

            for (int j = product.getAtomCount()-1; j >= 0; j--) {
                MolAtom atom = product.getAtom(j);
                if (atom.getAtomMap() != 0)
                    plist.add(atom);
            }
        }

        // After this pass, 0 marks a map used on the reactant side and -1 marks a free map.
        Arrays.fill(map2map, -1);
        for (int i = rxn.getReactantCount()-1; i >= 0; i--) {
            Molecule reactant = rxn.getReactant(i); 

            for (int j = reactant.getAtomCount()-1; j >= 0; j--) {
                int map = reactant.getAtom(j).getAtomMap();
                if (map != 0)
                    map2map[map] = 0;
            }
        }

        for (int i = rxn.getReactantCount()-1; i >= 0; i--) {
            Molecule reactant = rxn.getReactant(i);

        // Reactants and their atoms are walked in reverse, so the last occurrence of a map keeps
        // it and earlier occurrences are renumbered.
        nextatom:
            
            for (int j = reactant.getAtomCount()-1; j >= 0; j--) {
                int map = reactant.getAtom(j).getAtomMap();
                if (map != 0) {
                    // A repeated map finds the end of its cycle, takes the lowest free map above
                    // it and closes the cycle again. For example, map 3 seen twice with 4 unused
                    // gives 3->4->3.
                    if (map2map[map] != 0) {
                        int pmap = map;
                        while (map2map[pmap] != map)
                            pmap = map2map[pmap];

                        int m = map;
                        // Only maps above the repeated one and below 1024 are tried, so map2map
                        // needs at least 1024 entries and must be longer than every map in use.
                        while (++m < 1024) {
                            if (map2map[m] == -1) {
                                map2map[pmap] = m;
                                map2map[m] = map;

                                break;
                            }
                        }
                        if (m == 1024) {
                            throw new ReactionException("There is not enough free maps.");
                        }

                        reactant.getAtom(j).setAtomMap(m);

                        // plist holds products in reverse, so scanning from its end renames the
                        // first product atom that still has the old map. Only one atom is renamed
                        // per repeat, so the next repeat finds a different one. If none matches,
                        // only the reactant atom changes.
                        for (int k = plist.size()-1; k >= 0; k--) {
                            MolAtom atom = (MolAtom)plist.get(k);
                            if (atom.getAtomMap() == map) {
                                atom.setAtomMap(m);
                                
                                continue nextatom;
                            }
                        }
                    }
                    else
                        map2map[map] = map;
                }
            }
        }
    }

    /**
     * <p>Find duplicate atom mappings on the product side.</p>
     *
     * @param      rxn a reaction
     * @return     true if a nonzero atom map occurs more than once among
     *          the products
     */
    static boolean hasIdenticalMapsOnProductSide(RxnMolecule rxn) {
        HashSet mapset = new HashSet();

        for (int i = rxn.getProductCount()-1; i >= 0; i--) {
            Molecule product = rxn.getProduct(i);

            for (int j = product.getAtomCount()-1; j >= 0; j--) {
                int map = product.getAtom(j).getAtomMap();
                // Map 0 counts as unmapped and is ignored.
                if (map != 0) {
                    if (mapset.contains(new Integer(map)))
                        return true;
                    else
                        mapset.add(new Integer(map));
                }
            }
        }

        return false;
    }

    /**
     * <p>Stores the fragment data in the specified molecules to the provided
     * storage.</p>
     *
     * @param      fdata storage for the fragment data
     * @param      mols molecules
     * @param      ftag the tag under which the fragment data is stored
     */
    public static void storeFragmentData(Hashtable fdata, Molecule[] mols,
        String ftag)
    {
        for (int i = 0; i < mols.length; i++) {
            String data = mols[i].getProperty(ftag);
            if (data != null) {
                int t = 0; // index of the current atom
                int j = 0; // start of the current entry
                // Atoms are separated by ';' and entries by ','. For example, "a1,b2;;c3" gives
                // atom 0 the list [a1, b2], atom 1 nothing and atom 2 [c3]. There must be no more
                // segments than atoms.
                data = data + ";"; // terminates the last atom's entries
                int len = data.length();
                MolAtom atom = null;
                ArrayList list = null;

                for (int k = 0; k < len; k++) {
                    char c = data.charAt(k);

                    if (c == ',' || c == ';') {
                        // Empty and one-character entries are dropped.
                        if (k-j > 1) {
                            if (atom == null) {
                                atom = mols[i].getAtom(t);
                                list = new ArrayList(4);
                            }
                            list.add(data.substring(j, k));
                        }
                        j = k+1;
                    }

                    if (c == ';') {
                        if (atom != null) {
                            // An atom's list in fdata is replaced, not merged. Atoms with no kept
                            // entries get no key.
                            if (!list.isEmpty())
                                fdata.put(atom, list);

                            atom = null;
                        }
                        t++;
                    }
                }

                if (atom != null && !list.isEmpty()) {
                    fdata.put(atom, list);
                }
            }
        }
    }

    /**
     * <p>Remove a specified fragment report from the fragment data.</p>
     *
     * @param      fdata storage for the fragment data
     * @param      atom an atom
     * @param      rid the identifier part of the fragment entry
     * @param      map the atom mapping of the atom
     */
    public static void removeFragmentData(Hashtable fdata, MolAtom atom,
        String rid, int map)
    {
        ArrayList list = (ArrayList)fdata.get(atom);
        if (list == null)
            return;

        // Only the first entry equal to "rid:map" is removed.
        int index = list.indexOf(rid + ":" + map);
        if (index >= 0)
            list.remove(index);
    }

    /**
     * <p>Outputs the fragment data from the provided storage to the specified
     * molecules.</p>
     *
     * @param      fdata storage for the fragment data
     * @param      mols molecules
     * @param      ftag the tag under which the fragment data is stored
     */
    public static void setFragmentData(Hashtable fdata, Molecule[] mols,
        String ftag)
    {
        for (int i = 0; i < mols.length; i++) {
            StringBuffer data = new StringBuffer();
            int count = mols[i].getAtomCount();

            // Every atom writes a segment, even an empty one, so the segment position still
            // matches the atom index when read back.
            for (int j = 0; j < count; j++) {
                if (j > 0)
                    data.append(";");

                MolAtom atom = mols[i].getAtom(j);
                ArrayList list = (ArrayList)fdata.get(atom);

                if (list != null) {
                    int size = list.size();

                    for (int k = 0; k < size; k++) {
                        if (k > 0)
                            data.append(",");
                        data.append((String)list.get(k));
                    }
                }
            }

            // The property is always set, even to an empty string.
            mols[i].setProperty(ftag, new String(data));
        }
    }

    /**
     * <p>Sets the search attributes of the specified structure searcher.</p>
     *
     * @param searcher the structure searcher
     * @param attributes the search attributes
     */
    public static void setSearchAttributes(MolSearch searcher,
        SearchAttributes attributes)
    {
        // With null attributes the searcher is left unchanged.
        if (attributes != null) {
            searcher.setStereoSearch(attributes.isStereoSearch());
            searcher.setDoubleBondStereoMatchingMode(
                attributes.getDoubleBondStereoMatchingMode()
            );
            searcher.setSubgraphSearch(attributes.isSubgraphSearch());

            boolean exact = attributes.isExactAtomMatching();
            // Options 7, 5 and 4 are switched together: 1 when exact, 0 otherwise.
            if (exact) {
                searcher.setOption(7, 1);
                searcher.setOption(5, 1);
                searcher.setOption(4, 1);
            }
            else {
                searcher.setOption(7, 0);
                searcher.setOption(5, 0);
                searcher.setOption(4, 0);
            }

            searcher.setExactQueryAtomMatching(exact);
            searcher.setExactStereoMatching(attributes.isExactStereoMatching());
        }
    }

	/**
	 * <p>Returns true if the molecule has an atom with parity 16 or 32
	 * whose stereo group type is 0.</p>
	 *
	 * @param mol a molecule
	 * @return	true if such an atom exists
	 */
	public static boolean isAbsoluteStereoRelevant(Molecule mol) {
		for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
			int parity = mol.getParity(i);
			if ((parity == 16 || parity == 32) && mol.getAtom(i).getStereoGroupType() == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * <p>Returns true if each atom of the molecule is unmapped.</p> 
	 * 
	 * @param mol a molecule
	 * @return	true if each atom is unmapped
	 */
	public static boolean isUnmapped(Molecule mol) {
		for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
            // A molecule with no atoms counts as unmapped.
            if (mol.getAtom(i).getAtomMap() != 0) {
            	return false;
            }
        }
		return true;
	}

    /**
     * <p>Creates a directory for temporary files in the file system.</p>
     *
     * @param    dirname
     * 		directory name
     * @param temporary
     * 		indicates that the directory is temporary, the JVM will automatically delete
     *     	the directory when it terminates (provided the directory was
     *     	successfully created by the JVM)
     * @return	the name of the created directory
     * @throws ReactionException
     * 		if the directory could not be created
     */
    public static String createWorkDir(String dirname, boolean temporary)
	    throws ReactionException {
    	Random random = null;
    	String basedirname = dirname;
    	boolean created = false;
    	// At most three tries are made: the given name, then the base name plus a random int, for
    	// example "work" then "work-1234567".
    	for (int i = 0;i < 3;i++) {
    		try {
		    	File dir = new File(dirname);
		        // mkdir returns false if the name exists or the parent is missing, and that leads
		        // to another try.
		        created = dir.mkdir();
		        if (created) {
		        	if (temporary) {
		        		// deleteOnExit removes the directory only if it is empty when the JVM
		        		// exits.
		        		dir.deleteOnExit();
		        	}
		        	return dirname;
		        }
    		} catch (SecurityException e) {
    			// SecurityException stops the attempts at once.
    			throw new ReactionException(e);
    		}
    		if (random == null) {
    			random = new Random();
    		}
    		dirname = basedirname + random.nextInt();
    	}
    	throw new ReactionException("could not create directory: " + basedirname);
    }

    
    /**
     * Is H problematic atomic number or not (N and P).
     * 
     * @param atno atomic number
     * @return is H problematic atomic number or not
     */
	public static boolean isHProblematicAtno(int atno) {
		return atno == 7 || atno == 15;
	}
}
