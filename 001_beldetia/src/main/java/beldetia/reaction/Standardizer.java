package beldetia.reaction;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.jchem.VersionInfo;
import beldetia.marvin.calculations.ResonancePlugin;
import beldetia.marvin.calculations.TautomerizationPlugin;
import beldetia.marvin.modules.AutoMapper;
import beldetia.marvin.modules.AutoMapperException;
import beldetia.marvin.modules.LicenseException;
import beldetia.marvin.modules.LicenseManager;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.util.CleanUtil;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.TemplateBasedClean;
import beldetia.struc.CGraph;
import beldetia.struc.CNode;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.util.CLQ;
import beldetia.util.ConfigTools;
import beldetia.util.MolHandler;
import beldetia.util.NumberUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.StringTokenizer;

import org.dom4j.Element;

/**
 * This class provides functions for standardizing molecules as defined
 * by a standardization configuration (XML or action string).
 */
public class Standardizer {


	public static final String GROUP_QUERY = "query";
	public static final String GROUP_TARGET = "target";
    public static HashSet SET_TARGET;
    
    
/* Static and constant data members */

	static
	{
		// This is the default group set for a final clean task.
		SET_TARGET = new HashSet();
		SET_TARGET.add(GROUP_TARGET);
	}

    private static final LicenseManager LM =
            LicenseManager.get();
    private static int lmIndex = LM.register(Standardizer.class, "<license-key>", 2000);

    private static final String lineSep = 
            System.getProperty("line.separator");

    private static final String helptext = new StringBuffer()
            .append("Standardizer ").append(VersionInfo.JCHEM_VERSION)
                .append(", (C) 1999-2007 Acme Molecular Inc.").append(lineSep)
            .append("Molecule standardizer.").append(lineSep)
            .append("Usage:").append(lineSep)
            .append("  standardize [input file(s)/string(s)] -c <config file/string> [options]")
                .append(lineSep).append(lineSep)
            .append("General options: ").append(lineSep)
            .append("  -h, --help                          this help message")
                .append(lineSep)
            .append("  -u, --active-groups <g1,g2,...>     active groups:")
                .append(lineSep)
            .append("                                      process only tasks belonging to")
                .append(lineSep)
            .append("                                      at least one of these groups or")
                .append(lineSep)
            .append("                                      no groups at all")
                .append(lineSep).append(lineSep)
            .append("Input options:").append(lineSep)
            .append("  -c, --config <filepath|string>      configuration XML file")
                .append(lineSep)
            .append("                                      or action string,").append(lineSep)
            .append("                                      actions separated by \"..\",")
                .append(lineSep)
            .append("                                      valid actions are:").append(lineSep)
            .append("                                      - reaction SMARTS")
                .append(lineSep)
            .append("                                      - \"aromatize\" (Daylight, general)")
                .append(lineSep)
            .append("                                      - \"aromatize:b\" (Acme Molecular, basic)")
                .append(lineSep)
            .append("                                      - \"dearomatize\"")
                .append(lineSep)
            .append("                                      - \"addexplicitH\" (\"hydrogenize\")")
                .append(lineSep)
            .append("                                        (converts implicit H-s to explicit)")
                .append(lineSep)
            .append("                                      - \"removeexplicitH[:lonely:isotope:")
            	.append(lineSep)
            .append("                                        charged:radical:mapped:wedged]\"")
                .append(lineSep)
            .append("                                        (\"dehydrogenize\")")
                .append(lineSep)
            .append("                                        (converts explicit H-s to implicit,")
                .append(lineSep)
            .append("                                        except for lonely, isotope, charged,")
                .append(lineSep)
            .append("                                        radical, mapped and wedged H-s;")
                .append(lineSep)
            .append("                                        if some of these are specified in a")
                .append(lineSep)
            .append("                                        ':'-separated list, then the given")
                .append(lineSep)
           .append("                                        H types are also converted)")
                .append(lineSep)
			.append("                                      - \"clean\" (partial clean in 2D)")
                .append(lineSep)
            .append("                                      - \"clean:full\" (full clean in 2D)")
                .append(lineSep)
            .append("                                      - \"clean:<template file>\"")
                .append(lineSep)
            .append("                                        (template based clean in 2D)")
                .append(lineSep)
            .append("                                      - \"clean:3\" (clean in 3D)")
                .append(lineSep)
            .append("                                      - \"keepone\" (largest atom count)")
                .append(lineSep)
            .append("                                      - \"keepone:mass\" (largest mass)")
                .append(lineSep)
            .append("                                      - \"clearstereo\" (chirality, double bond)")
                .append(lineSep)
            .append("                                      - \"clearstereo:chirality\" (chirality)")
                .append(lineSep)
            .append("                                      - \"clearstereo:doublebond\" (double bond)")
                .append(lineSep)
            .append("                                      - \"absolutestereo:clear\"").append(lineSep)
			.append("                                        (clear absolute stereo flag)").append(lineSep)
            .append("                                      - \"absolutestereo:set\"").append(lineSep)
			.append("                                        (set absolute stereo flag)").append(lineSep)
            .append("                                      - \"convertdoublebonds:wiggly\"").append(lineSep)
			.append("                                        (converts double bonds with unspecified").append(lineSep)
			.append("                                        CIS/TRANS stereo information to wiggly").append(lineSep)
			.append("                                        representation)").append(lineSep)
            .append("                                      - \"convertdoublebonds:crossed\"").append(lineSep)
			.append("                                        (converts double bonds with unspecified").append(lineSep)
			.append("                                        CIS/TRANS stereo information to crossed").append(lineSep)
			.append("                                        representation)").append(lineSep)
            .append("                                      - \"tautomerize\"").append(lineSep)
			.append("                                        (take canonical tautomer form)").append(lineSep)
            .append("                                      - \"mesomerize\"").append(lineSep)
			.append("                                        (take canonical mesomer form)").append(lineSep)
            .append("                                      - \"mapreaction\"").append(lineSep)
			.append("                                        (add atom maps to reaction)").append(lineSep)
            .append("                                      - \"unmapreaction\"").append(lineSep)
			.append("                                        (remove atom maps from reaction)").append(lineSep)
            .append("  -g, --ignore-error                  continue with next molecule on error")  
                .append(lineSep).append(lineSep)
             
            .append("  For each action, a prefix \"{<groups1>,<groups2>,...}\" adds the task")
                .append(lineSep)
            .append("  to the specified groups.").append(lineSep).append(lineSep)
            
            .append("Output options:").append(lineSep)
            .append("  -f, --format <format>               output file format (default: smiles)")
                .append(lineSep)
            .append("  -o, --output <filepath>             output file (default: standard output)")
                .append(lineSep)
            .append("  -v, --verbose                       verbose output with time results")
                .append(lineSep).append(lineSep)
            .append("Examples:").append(lineSep)
            .append("  standardize in.sdf -c \"keepone..aromatize..[O-][N+]=O>>O=N=O\"")
                .append(lineSep)
            .append("  standardize in.sdf -c \"aromatize..clean:templates.sdf\"")
                .append(lineSep)
            .append("  standardize in.sdf -c Standardizer.xml -f sdf -o o.sdf")
                .append(lineSep)
            .append("  standardize in.sdf -c Standardizer.xml -u query")
            .toString();


    private static final String LICENSE_MSG =
            new StringBuffer()
            .append("Action tasks:").append(lineSep)
            .append("aromatize, dearomatize, addExplicitH, removeExplicitH").append(lineSep)
            .append("do not require a license key.").append(lineSep)
            .append("Remove non-Action elements from Standardizer XML configuration and run again.")
            .toString();

	public static final String FINAL_CLEAN_ID = "FINAL_CLEAN";


/* Private data members */

    // configuration data
    private StandardizerConfiguration config  = null;
    private StandardizerData[] stdata = null;
    private boolean[]          appliedTask = null;

	// final clean settings
	private StandardizerData cldata = null;

	// default template based cleaner
	private TemplateBasedClean defTBCleaner = null;

    // plugins and utilities
    private TautomerizationPlugin tautomerizationPlugin = null;
    private ResonancePlugin  resonancePlugin = null;
    private NumberUtil          numberUtil = null;

    // Partial clean data members
    private HashSet changedAtomSet = null;
    private ArrayList fixedAtomList = null;

    private String[] activeGroups = null;

	private boolean atomIndexQuery = false;
	private int[] old2new = null;
	private int[] new2old = null;

    private AutoMapper autoMapper = null;


/* Public functions */

   /**
    * Creates a Standardizer for the standardization configuration string.
	*
    * @param configString standardization configuration string
    * @exception StandardizerException data format error or data creation error
    */	
	public Standardizer(String configString) throws StandardizerException {
		config = new StandardizerConfiguration();
		config.read(configString);
		init();
	}


   /**
    * Creates a Standardizer for the standardization configuration file.
	*
    * @param file standardization configuration file
    * @exception StandardizerException data format error or data creation error
    */
	public Standardizer(File file) throws StandardizerException {
		config = new StandardizerConfiguration();
		config.read(file);
		init();
	}


   /**
    * Creates a Standardizer for the standardization configuration
	* input stream.
	*
    * @param is input stream of standardization configuration
    * @exception StandardizerException data format error or data creation error
    */	
	public Standardizer(InputStream is) throws StandardizerException {
		config = new StandardizerConfiguration();
		config.read(is);
		init();
	}


   /**
    * Creates a Standardizer for the standardization configuration XML
	* element.
	*
    * @param configElement XML element of standardization configuration
    * @param dir base directory of relative paths in the configuration
    * @exception StandardizerException data format error or data creation error
    */	
	public Standardizer(Element configElement, String dir)
			throws StandardizerException {
		config = new StandardizerConfiguration();
		config.read(configElement, dir);
		init();
	}


   /**
    * Creates a Standardizer for the standardization configuration XML
	* element.
	*
    * @param configElement XML element of standardization configuration
    * @exception StandardizerException data format error or data creation error
    */	
	public Standardizer(Element configElement) throws StandardizerException {
		this(configElement, null);
	}


   /**
    * Creates a Standardizer for the standardization configuration string.
	*
    * @param configString standardization configuration string
    * @param from source configuration format (ignored)
    * @exception StandardizerException data format error or data creation error
    */	
	public Standardizer(String configString, int from)
			throws StandardizerException {
		this(configString);
	}


   /**
    * Creates a Standardizer for the standardization configuration file.
	*
    * @param file standardization configuration file
    * @param from source configuration format (ignored)
    * @exception StandardizerException data format error or data creation error
    */	
	public Standardizer(File file, int from)
			throws StandardizerException {
		this(file);
	}


   /**
    * Creates a Standardizer for the standardization configuration
	* input stream.
	*
    * @param is input stream of standardization configuration
    * @param from source configuration format (ignored)
    * @exception StandardizerException data format error or data creation error
    */	
	public Standardizer(InputStream is, int from)
			throws StandardizerException {
		this(is);
	}


   /**
    * Creates a Standardizer for the standardization configuration XML
	* element and base directory.
	*
    * @param configElement XML element of standardization configuration
    * @param dir base directory of the relative pathnames in the element
    * @param from source configuration format (ignored)
    * @exception StandardizerException data format error or data creation error
    */	
	public Standardizer(Element configElement, String dir, int from)
			throws StandardizerException {
		this(configElement, dir);
	}


   /**
    * Creates a Standardizer for the standardization configuration XML
	* element.
	*
    * @param configElement XML element of standardization configuration
    * @param from source configuration format (ignored)
    * @exception StandardizerException data format error or data creation error
    */	
	public Standardizer(Element configElement, int from)
			throws StandardizerException {
		this(configElement);
	}


   /**
    * Sets atom index query mode.
    */
	public void setAtomIndexQuery(boolean atomIndexQuery) {
		this.atomIndexQuery = atomIndexQuery;
		// The old maps are dropped so getters never return maps from a previous mode.
		new2old = null;
		old2new = null;
	}


   /**
    * @return atom index old-to-new mapping data
    */
	public int[] getOldToNew() {
		return old2new;
	}


   /**
    * @return atom index new-to-old mapping data
    */
	public int[] getNewToOld() {
		return new2old;
	}


   /**
    * Sets old-to-new and new-to-old data on the standardized molecule.
    * @param mol standardized molecule
	* @param oldAtoms atom array of the molecule before standardization
    */
	private void setAtomIndexData(Molecule mol, MolAtom[] oldAtoms) {
        old2new = new int[oldAtoms.length];
        new2old = new int[mol.getGraphUnion().getAtomCount()];
        Arrays.fill(new2old, -1);
        for (int i = 0; i < oldAtoms.length; ++i) {
            // Removed atoms map to -1 in old2new, and atoms added during standardization stay -1
            // in new2old. For example, with 4 atoms where atom 1 is removed, old2new is {0, -1, 1,
            // 2}.
            int j = mol.indexOf(oldAtoms[i]);
            old2new[i] = j;
            if (j != -1) {
                new2old[j] = i;
            }
        }
	}


   /**
    * Sets default template based cleaner. The default template based
	* cleaner is used if no template file is specified for the template
	* based clean standardization task.       
    * @param templates clean templates
    */
	public void setCleanTemplates(Molecule[] templates) {
		defTBCleaner = templates != null ? new TemplateBasedClean(templates) : null;
	}


	/**
	 * Sets the status of optional tasks.
	 * @param optionals status of optional tasks: true is enabled, false is disabled.
	 */
	public void setOptionalTasksEnabled(boolean optionals) {
		// Disabling optional tasks leaves only tasks without groups or in the "query" group.
		setActiveGroup(optionals ? null : GROUP_QUERY);
	}


	/**
	 * @return status of optional tasks
	 */
	public boolean getOptionalTasksEnabled() {
		// Any explicit group list reports optional tasks as disabled, not just the "query" one.
		return activeGroups == null;
	}


	/**
	 * Sets active tasks: only active tasks are executed in the
	 * standardization process.
	 * @param group active group (null means that all tasks are active)
	 */
	public void setActiveGroup(String group) {
		setActiveGroups(group != null ? new String[] {group} : null);
	}


	/**
	 * Sets active groups: only active tasks are executed in the
	 * standardization process. A task is active if it belongs to
	 * no group or to at least one active group.
	 * @param groups active groups (null means that all tasks are active)
	 */
	public void setActiveGroups(String[] groups) {
		activeGroups = groups;
	}


	/**
	 * @return active groups
	 */
	public String[] getActiveGroups() {
		return activeGroups;
	}


	/**
	 * Checks the active status of a standardization task.
	 * @param task standardization task
	 * @return true if standardization task is active
	 */
	private boolean isActiveTask(StandardizerData task) {
		// A task is active if no groups are active or the task has no groups. Otherwise it must
		// share at least one group with the active ones.
		if (activeGroups == null || task.groups == null) {
			return true;
		}

		for (int i = 0; i < activeGroups.length; ++i) {
			if (task.groups.contains(activeGroups[i])) {
				return true;
			}
		}
		return false;
	}


   /**
    * Initializes the list of standardization actions.
    * @exception StandardizerException data format error
    */
	private void init() throws StandardizerException {
		StandardizerData[] sdata = config.getData();

		boolean partialClean = false;
		Molecule mol = null;

        ArrayList v = new ArrayList(sdata.length);
		for (int i = 0; i < sdata.length; ++i) {
			switch(sdata[i].type) {
				case 0:
				case 1:
				case 2:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
					break;
				case 3:
					// clean task: partial clean needs changed atom tracking
					if (sdata[i].cleantype == 1) {
						partialClean = true;
					}
					break;
				// Types outside 0..13 are rejected when the configuration is loaded, not when a
				// molecule is processed.
				default:
					throw new StandardizerException("record " + i
						+ ": Unknown standardization type: " + sdata[i].type);
			}
            v.add(sdata[i]);
		}

        stdata = new StandardizerData[v.size()];
        v.toArray(stdata);
		// One extra slot beyond the tasks records whether the final clean changed the molecule.
		// getAppliedTaskIDs maps that index to the final clean task's id.
		appliedTask = new boolean[stdata.length + 1];

		if (partialClean) {
			initPartialClean();
		}
	}


   /**
    * Sets final clean after standardization. The final clean ensures that
	* the standardized product has world-like coordinates, provided that
	* partial clean only was necessary during standardization.
    * @exception StandardizerException data creation error
    */
	public void setFinalClean() throws StandardizerException {
		setFinalClean(-1);
	}


   /**
    * Sets final clean after standardization. The final clean ensures that
	* the standardized product has world-like coordinates, provided that
	* partial clean only was necessary during standardization.
	* @param dim clean dimension (-1 keeps the dimension of the molecule)
    * @exception StandardizerException data creation error
    */
	public void setFinalClean(int dim)
			throws StandardizerException {
		setFinalClean(dim, true);
	}


   /**
    * Sets final clean after standardization. The final clean ensures that
	* the standardized product has world-like coordinates, provided that
	* partial clean only was necessary during standardization.
	* @param dim clean dimension (-1 keeps the dimension of the molecule)
	* @param partial partial clean or full clean
    * @exception StandardizerException data creation error
    */
	public void setFinalClean(int dim, boolean partial)
			throws StandardizerException {
		setFinalClean(dim, partial, SET_TARGET);
	}


   /**
    * Sets final clean after standardization. The final clean ensures that
	* the standardized product has world-like coordinates, provided that
	* partial clean only was necessary during standardization.
	* @param dim clean dimension (-1 keeps the dimension of the molecule)
	* @param partial partial clean or full clean
	* @param groups groups of the standardization task
    * @exception StandardizerException data creation error
    */
	public void setFinalClean(int dim, boolean partial, HashSet groups)
			throws StandardizerException {
		cldata = new StandardizerData(3, FINAL_CLEAN_ID,
			dim, partial ? 1 : 2, null, groups);
		// Partial final clean relies on the changed-atom set, which is created here if no
		// configured task created it.
		if (partial && changedAtomSet == null) {
			initPartialClean();
		}
	}


   /**
    * Initializes partial clean.
    */
	private void initPartialClean() {
		changedAtomSet = new HashSet();
		fixedAtomList = new ArrayList();

		// inits input atom collector for all reactions
		for (int i = 0; i < stdata.length; ++i) {
			// Reaction tasks (type 0) report the atoms they change into this shared set, which
			// partial clean reads.
			if (stdata[i].type == 0) {
				stdata[i].performer.setChangedAtomSet(changedAtomSet);
			}
		}
	}


   /**
    * Performs action tasks (aromatize, dearomatize, add explicit H).
    * @param mol molecule to be standardized
    * @param action action
    * @exception StandardizerException data processing error
    */
	private void performAction(Molecule mol, int action)
			throws StandardizerException {
		switch (action) {
			case 1:
				mol.aromatize(1);
				break;
			case 2:
				mol.aromatize(2);
				break;
			case 3:
				mol.dearomatize();
				break;
			case 4:
				int ac = mol.getAtomCount();
				mol.hydrogenize(true);
				if (changedAtomSet != null) {
					// adds new hydrogens
					for (int i = mol.getAtomCount() - 1; i >= ac; --i) {
						changedAtomSet.add(mol.getAtom(i));
					}
				}
				break;
		}
		return;
	}


   /**
    * Performs molecule removal.
    * @param mol molecule to be standardized
    * @param rmethod molecule removal method
    * @param rmeasure molecule size measure for molecule removal
    */
	private void performRemoval(Molecule mol, int rmethod, int rmeasure) {
		if (rmethod == 5) {
			performKeepRoot(mol);
			return;
		}

		// With a single fragment there is nothing to remove or choose, so removal methods other
		// than keep-root are no-ops.
		if (mol.getFragCount() <= 1) {
			return;
		}

		CGraph[] frags = mol.findFrags(SelectionMolecule.class);

		// selects the smallest or largest fragment
		int t = 0;
		double m = getMolMeasure((MoleculeGraph)frags[0], rmeasure);
		// Method 1 removes the smallest fragment, 3 removes the largest, 4 keeps only the
		// smallest, and any other method keeps only the largest. Ties go to the first fragment,
		// because the comparisons are strict.
		boolean selectSmallest = rmethod == 1
			|| rmethod == 4;
		for (int i = 1; i < frags.length; ++i) {
			double mi = getMolMeasure((MoleculeGraph)frags[i], rmeasure);
			if ((selectSmallest && mi < m) || (!selectSmallest && mi > m)) {
				m = mi;
				t = i;
			}
		}

		// removes the selected fragment or keeps only the selected fragment
		boolean removeFragment =
			rmethod == 3
			|| rmethod == 1;
		if (removeFragment) {
	  		// Nodes are removed from the last index down, so removing one does not shift the ones
	  		// still to be removed.
	  		for (int i = frags[t].getNodeCount() - 1; i >= 0; --i) {
	    		mol.removeNode(frags[t].getNode(i));
			}
		} else {
			int[] fragids = mol.getFragIds();
			CNode node = frags[t].getNode(0);
			int fragid = fragids[mol.indexOf(node)];
			// Fragment ids are read before any removal. Walking from the last index down keeps
			// those indexes valid while atoms are removed.
			for (int i = fragids.length - 1; i >= 0; --i) {
				if (fragids[i] != fragid) {
	    			mol.removeNode(i);
				}
			}
		}
	}


   /**
    * Returns molecular size.
    * @param mol molecule
    * @param rmeasure molecular size type
    * @return atom count or molecular mass
    */
	private double getMolMeasure(MoleculeGraph mol, int rmeasure) {
		switch (rmeasure) {
			case 1:
				return mol.getAtomCount();
			case 2:
				return mol.getMass();
			default:
				return 0;
		}
	}


   /**
    * Performs keep root in RgMolecules: the molecule is replaced by a
	* copy of its root structure.
    * @param mol molecule
    */
	private void performKeepRoot(Molecule mol) {

// molecule is not a RgMolecule
		if (!(mol instanceof RgMolecule)) {
			return;
		}

// copies the root and replaces the whole molecule with the copy
		RgMolecule rgmol = (RgMolecule)mol;
		// An RgMolecule without Rgroups is left as is. Otherwise it is replaced by a copy of its
		// root, made through a new instance because the root is part of the molecule being
		// emptied.
		if (rgmol.getRgroupCount() == 0) {
			return;
		}
		Molecule root = rgmol.getRoot();
		CGraph tmp = root.newInstance();
		tmp.fuse(root);
		rgmol.removeAll();
		rgmol.fuse(tmp);
	}


   /**
    * Performs clean.
    * @param mol molecule
    * @param dim clean dimension (-1 keeps the dimension of the molecule)
    * @param type clean type (1: partial, 2: full, 3: template based)
    * @param tbCleaner template based cleaner
    * @exception StandardizerException data processing error
    */
	private void performClean(Molecule mol, int dim, int type, TemplateBasedClean tbCleaner)
			throws StandardizerException {

		// template based 2D clean
		if (type == 3) {
			if (tbCleaner == null) {
				tbCleaner = defTBCleaner;
				if (tbCleaner == null) {
					throw new StandardizerException("No templates for template based clean.");
				}
			}
			try {
				// If the templates give no layout and the molecule is not already 2D, a full 2D
				// clean is done so the result still has coordinates.
				if (tbCleaner.clean(mol) == null && mol.getDim() != 2) {
                    mol.clean(2, null);
				}
			} catch (SearchException e) {
				throw new StandardizerException(e);
			}
			return;
		}

		// A dimension of -1 means keep the molecule's dimension. A molecule without coordinates
		// (dim 0) is cleaned in 2D.
		if (dim == -1) {
			dim = mol.getDim();
			if (dim == 0) {
				dim = 2;
			}
		}

		// full 2D or 3D clean
		if (type == 2) {
            mol.clean(dim, null);
			return;
		}

		// partial clean
		if (!changedAtomSet.isEmpty() || dim != mol.getDim()) {
			if (dim == 2 && dim == mol.getDim()) {
				int[] fixed = getFixedComponent(mol);
                mol.partialClean(dim, fixed, null);
			} else {
                mol.clean(dim, null);
			}
		}
	}


   /**
    * Returns array consisting of fixed atom indexes. The fixed atoms are
	* those which were not changed during standardization. If the fixed
	* atoms belong to more than one component, only the atoms of the
	* component containing the most fixed atoms are returned.
	* This function is called for partial clean only.
    * @param mol molecule
	* @return array consisting of fixed atom indexes
    */
	private int[] getFixedComponent(Molecule mol) {
// collects the unchanged atoms
		for (int i = mol.getAtomCount() - 1; i >= 0; --i) {
			MolAtom atom = mol.getAtom(i);
			if (!changedAtomSet.contains(atom)) {
				fixedAtomList.add(atom);
			}
		}

// finds the components of the fixed atoms
		int[] fixed = new int[fixedAtomList.size()];
		for (int i = 0; i < fixed.length; ++i) {
			MolAtom atom = (MolAtom)fixedAtomList.get(i);
			fixed[i] = mol.indexOf(atom);
        }
		fixedAtomList.clear();
		int[] ids = mol.findComponentIds(fixed);
		boolean onecomp = true;
		// If all fixed atoms share one component, they are returned as is. This includes the empty
		// case, where no atom was left unchanged.
		for (int i = 1; i < ids.length; ++i) {
			if (ids[i - 1] != ids[i]) {
				onecomp = false;
				break;
			}
		}
		if (onecomp) {
			return fixed;
		}

// finds the component with the most fixed atoms
		int[] counts = new int[mol.getAtomCount()];
		for (int i = 0; i < ids.length; ++i) {
			++counts[ids[i]];
		}
		int m = -1;
		int id = -1;
		for (int i = 0; i < ids.length; ++i) {
			// On a tie, the component met first in the fixed-atom order wins.
			if (counts[ids[i]] > m) {
				m = counts[ids[i]];
				id = ids[i];
			}
		}
		int j = 0;
		int[] compfixed = new int[m];
		for (int i = 0; i < fixed.length; ++i) {
			if (ids[i] == id) {
				compfixed[j++] = fixed[i];
			}
		}
		return compfixed;
	}


   /**
    * Performs implicit hydrogen conversion.
    * @param mol molecule
    * @param flags implicit hydrogen conversion flags
    */
	private void performImplH(Molecule mol, int flags) {
		mol.implicitizeHydrogens(flags);
	}

   /**
    * Performs Sgroup standardization.
    * @param mol molecule
    * @param sgact Sgroup action (1: contract, 2: expand, 3: ungroup)
    */
	private void performSgroups(Molecule mol, int sgact) {
		switch (sgact) {
			case 1:
				mol.contractSgroups();
				break;
			case 2:
				mol.expandSgroups();
				break;
			case 3:
				mol.ungroupSgroups();
				break;
		}
		return;
	}


    /**
     * Clears atom and bond stereo informations.
     * @param mol molecule
     * @param csact type clear stereo (1: chirality, 2: double bond)
     */
    private void performClearStereo(Molecule mol, int csact) {
// sets unknown dimension if the molecule is 3D
        if (mol.getDim() == 3) {
            mol.setDim(0);
        }

// clears tetrahedral stereo flags and stereo group types
        if ((csact & 1) != 0) {
            mol.setParity(new int[mol.getAtomCount()], false);
            for (int i = 0; i < mol.getAtomCount(); ++i) {
                mol.getAtom(i).setStereoGroupType(0);
            }
        }

// clears double bond geometry information
        if ((csact & 2) != 0) {
            clearDoubleBondStereo(mol);
        }
    }


    /**
     * Clears double bond geometry information.
     * @param mol molecule
     */
    private void clearDoubleBondStereo(Molecule mol) {
        boolean cleared = false;
        for (int j = mol.getBondCount() - 1; j >= 0; --j) {
            MolBond bond = mol.getBond(j);
            if (bond.getType() != 2) {
                continue;
            }
            MolAtom atom1 = bond.getAtom1();
            MolAtom atom2 = bond.getAtom2();
            int count1 = atom1.getEdgeCount();
            int count2 = atom2.getEdgeCount();
            // Double-bond stereo needs a further neighbour on each end. Bonds whose atom has no
            // other ligand are skipped.
            if (count1 < 2 || count2 < 2) {
                continue;
            }

            // For each double-bond atom, a ligand other than the bond partner is picked as the
            // reference for the stereo test.
            MolAtom ligand1 = (MolAtom)atom1.getLigand(0);
            if (ligand1 == atom2) {
                ligand1 = (MolAtom)atom1.getLigand(1);
            }
            MolAtom ligand2 = (MolAtom)atom2.getLigand(0);
            if (ligand2 == atom1) {
                ligand2 = (MolAtom)atom2.getLigand(1);
            }

            int stereo = mol.getStereo2(bond, ligand1, ligand2, true);
            if (stereo != 0) {
                // clears E/Z attribute of bond(s)
                bond.setFlags(96, 504);
                cleared = true;
            }
        }
        // Wiggly bonds are drawn only when the molecule has coordinates and at least one bond was
        // actually cleared.
        if (cleared && mol.getDim() != 0) {
            CleanUtil.setCTWigglyBond(mol);
        }
    }


    /**
     * Sets/clears absolute stereochemistry flag.
     * @param mol molecule
     * @param act type absolute stereo action (1: clear, 2: set)
     */
    private void performAbsoluteStereo(Molecule mol, int act) {
        switch (act) {
            case 1:
				mol.setAbsStereo(false);
                break;
            case 2:
				// The flag is set only where absolute stereo matters for this molecule. Otherwise
				// it is cleared, so "set" never leaves a meaningless flag.
				if (ReactionUtil.isAbsoluteStereoRelevant(mol)) {
					mol.setAbsStereo(true);
				} else {
					mol.setAbsStereo(false);
				}
                break;
        }
    }


    /**
     * Converts double bond geometry stereo information to crossed bond
	 * or wiggly bond representation.
     * @param mol molecule
     * @param act conversion type action (1: wiggly, 2: crossed)
     */
    private void performConvertDoubleBonds(Molecule mol, int act) {

// cleans molecule if it has no coordinates
		if (mol.getDim() == 0) {
			mol.clean(2, null);
		}

// performs the specified conversion operation
        switch (act) {
            case 1:
				CleanUtil.setCTWigglyBond(mol);
                break;
            case 2:
				CleanUtil.setCTCrossedBond(mol);
                break;
        }
    }


   /**
    * Performs reaction-type expansion for reaction.
    * @param rxmol reaction to be standardized
    * @param field reaction group field name
    * @exception StandardizerException data creation error
    */
	private void performReactionExpand(RxnMolecule rxmol, String field)
			throws StandardizerException {

// gets data field
		Molecule parent = (Molecule)rxmol.getParent();
        DataSgroup[] dgroups = getDataSgroups(rxmol, field);
        if (dgroups.length == 0) {
			return;
		}

// creates number util
		if (numberUtil == null) {
			numberUtil = new NumberUtil();
		}

// finds expansion factors for each component
        int[][] coefficients = new int[rxmol.getReactantCount()
        		+ rxmol.getProductCount() + rxmol.getAgentCount()][];
        int k = 0;
        // Components are visited in a fixed order: component lists 0..2, and indexes from last to
        // first within each list. The multiplying loop below walks the same order, so index k
        // refers to the same component in both loops.
        for (int i = 0; i < 3; ++i) {
	        for (int j = rxmol.getComponentCount(i) - 1; j >= 0; --j) {
	    		Molecule structure = rxmol.getComponent(i, j);
	    		for (int t = 0; t < dgroups.length; ++t) {
					// A data Sgroup counts for a component only if it covers exactly that
					// component's atoms. Its fraction becomes the component coefficient, and it is
					// ungrouped from the parent so it is not processed again.
					if (outerDataSgroup(dgroups[t], structure)) {
		   				coefficients[k] = findFraction(dgroups[t].getData());
						parent.ungroupSgroup(dgroups[t]);
			    		break;
					}
				}
				int[] factor = performExpand(structure, field);
				if (coefficients[k] != null) {
		   			// The inner expansion multiplied each part by denominator/GCD relative to its
		   			// fractional data. The outer coefficient is therefore scaled by
		   			// GCD/denominator: a/b becomes (a*GCD)/(b*denominator), so the component's
		   			// contents are not counted twice.
		   			coefficients[k][0] *= factor[1];
		   			coefficients[k][1] *= factor[0];
				} else {
                    coefficients[k] = new int[] {factor[1], factor[0]};
				}
				++k;
	        }
		}

// checks whether one of expansion factors are more than one
		int[] multiplicities = new int[coefficients.length];
        calcMultiplicities(multiplicities, coefficients);
		boolean allOnes = true;
		for (int i = 0; i < multiplicities.length; ++i) {
			if (multiplicities[i] != 1) {
				allOnes = false;
				break;
			}
		}
		if (allOnes) {
			return;
		}
		
		// multiplies components
		k = 0;
		for (int i = 0; i < 3; ++i) {
			// The component count is read once, before clones are appended. Appended copies are
			// therefore not revisited, and k stays aligned with the coefficients computed above.
			for (int j = rxmol.getComponentCount(i) - 1; j >= 0; --j) {
				Molecule structure = rxmol.getComponent(i, j);
				int multiplicity = multiplicities[k++];
				while (--multiplicity > 0) {
					rxmol.addComponent((Molecule)structure.clone(), i);
				}
			}
	    }
	    
        rxmol.rebuildStructures();
	    if (changedAtomSet != null) {
	    	changedAtomSet.addAll(rxmol.getNodeVector());
	    }
	}


    /**
     * Maps the reaction.
     * @param rxnmol reaction to be mapped
     */
    private void performMapReaction(RxnMolecule rxnmol)
			throws StandardizerException {
        // initializes AutoMapper object
        if (autoMapper == null) {
            autoMapper = new AutoMapper();
        }
        // The step limit and mapping mode are reapplied on every call to the shared mapper.
        autoMapper.setStepCountLimit(1000000L);
        autoMapper.setMappingMode(2);

        // performs mapping
        try {
            autoMapper.map(rxnmol);
        } catch (AutoMapperException e) {
            // A reaction that cannot be mapped is reported and left as is, and standardization
            // continues.
            System.err.println("Unable to map reaction: "
                    + rxnmol.toFormat("smiles"));
        }
    }


    /**
     * Clears reaction map numbers.
     * @param rxnmol reaction to be cleared
     */
    private void performUnmapReaction(RxnMolecule rxnmol) {
        AutoMapper.clearMaps(rxnmol);
    }


   /**
    * Checks whether a data Sgroup is the outer Sgroup of a subgraph.
    * @param dgroup data Sgroup
	* @param mol molecule
    * @return true if the data Sgroup is the outer Sgroup of a molecule;
	* false for other cases
    */
	private static boolean outerDataSgroup(DataSgroup dgroup, Molecule mol) {
		// The data Sgroup counts as outer only if it has the same atom count as the molecule and
		// every one of its atoms belongs to that molecule.
		if (dgroup.getAtomCount() != mol.getAtomCount()) {
			return false;
		}
    	for (int i = dgroup.getAtomCount() - 1; i >= 0; --i) {
			if (dgroup.getAtom(i).getParent() != mol) {
				return false;
			}
		}
		return true;
	}


   /**
    * Performs expansion-type normalization for molecule: multiplies the
	* fragments referred by the data Sgroups of the given field according
	* to their fractional data, then ungroups these Sgroups.
    * @param mol molecule to be standardized
    * @param field normalization field name
	* @return coefficients
	* @exception StandardizerException data format error
    */
	private int[] performExpand(Molecule mol, String field)
			throws StandardizerException {

// gets data field
	    DataSgroup[] dgroups = getDataSgroups(mol, field);
    	if (dgroups.length == 0) {
			return new int[] {1, 1};
		}

// creates number util
		if (numberUtil == null) {
			numberUtil = new NumberUtil();
		}

// identity parts based on the expansion factor datafield
		SelectionMolecule[] parts = findParts(mol, dgroups);
		// The last part holds fragments that no Sgroup refers to. It gets its own coefficient of
		// 1/1 only when it is non-empty.
		int mcount = parts[dgroups.length].isEmpty() ? dgroups.length : dgroups.length + 1;

// finds expansion factors for each component
		int[][] coefficients = new int[mcount][];
		for (int i = 0; i < dgroups.length; ++i) {
		    coefficients[i] = findFraction(dgroups[i].getData());
	    }
		if (mcount == dgroups.length + 1) {
			coefficients[dgroups.length] = new int[] {1, 1};
		}

		int[] multiplicities = new int[mcount];
        // Example: one Sgroup with data "1/2" plus an unreferenced rest gives coefficients 1/2 and
        // 1/1. The denominator is 2, so the multiplicities are 1 and 2: the referenced part is
        // kept once and the rest is doubled. The return value is {2, 1}.
        int[] factor = calcMultiplicities(multiplicities, coefficients);
// multiplies the components
		CGraph newpart = mol.newInstance();
		for (int i = 0; i < multiplicities.length; ++i) {
			int multiplicity = multiplicities[i];
			// The original part stays in the molecule. Only multiplicity-1 extra copies are
			// collected, so a multiplicity of 1 adds nothing.
			while (--multiplicity > 0) {
			    newpart.fuse((CGraph)parts[i].clone());
			}
		}

// ungroups Sgroups
		for (int i = 0; i < dgroups.length; ++i) {
		    mol.ungroupSgroup(dgroups[i]);
		}

// fuses the expanded component
		mol.fuse(newpart);
        // Every fused copy counts as changed, so a partial clean will lay it out.
        if (changedAtomSet != null) {
            changedAtomSet.addAll(newpart.getNodeVector());
        }
        return factor;
	}


   /**
    * Finds the specified data field Sgroups.
    * @param mol molecule
	* @param field component field name (null means any field)
	* @return data field Sgroups of the molecule
    */
	private static DataSgroup[] getDataSgroups(Molecule mol, String field) {
		int count = mol.getSgroupCount();
		ArrayList dgroupList = new ArrayList(count);

// gets data Sgroups having the specified field
		for (int i = 0; i < count; ++i) {
			Sgroup sgroup = mol.getSgroup(i);
			if (sgroup.getType() == 10
					&& (field == null
					|| field.equals(((DataSgroup)sgroup).getFieldName()))) {
				dgroupList.add(sgroup);
			}
		}

// creates array from the Sgroups
		DataSgroup[] dgroups = new DataSgroup[dgroupList.size()];
		dgroupList.toArray(dgroups);

		return dgroups;
	}


   /**
    * Finds all molecule fragments that a normalization Sgroup refers to
	* by at least one atom. The last part of the returned parts consists
	* of the molecule part with no normalization Sgroup assigned.
	* @param mol molecule
	* @param dgroups normalization Sgroups
	* @return list of the fragments of the normalization Sgroups and the
	* unreferenced parts of the molecule
    */
	private static SelectionMolecule[] findParts(Molecule mol, DataSgroup[] dgroups) {
		int dcount = dgroups.length;

// store a unique identification number for each fragment
		int[] fragids = mol.getFragIds();

// stores the dgroup with one atom on the corresponding fragment
		int[] fragid2dgroup = new int[fragids.length];
		// A value of dcount marks a fragment that no Sgroup has claimed yet. The array is sized by
		// atom count, which bounds the fragment ids.
		Arrays.fill(fragid2dgroup, dcount);

// fill the data Sgoup - fragment mapping
		SelectionMolecule[] parts = new SelectionMolecule[dcount + 1];
		for (int i = 0; i < dcount; ++i) {
			parts[i] = new SelectionMolecule();
			DataSgroup dgroup = dgroups[i];
			for (int j = dgroup.getAtomCount() - 1; j >= 0; --j) {
				MolAtom atom = dgroup.getAtom(j);
				int index = mol.indexOf(atom);
				int fragid = fragids[index];
				// This prevents adding a fragment twice to the same part when several of one
				// Sgroup's atoms lie in it. A fragment touched by two Sgroups ends up in both
				// parts, and only the later Sgroup is recorded for it.
				if (fragid2dgroup[fragid] != i) {
					mol.findFrag(index, parts[i]);
					fragid2dgroup[fragid] = i;
				}
			}
		}

// fill the molecule part with no data Sgroups
		parts[dcount] = new SelectionMolecule();
		for (int fragid = 0; fragid < fragid2dgroup.length; ++fragid) {
			if (fragid2dgroup[fragid] == dcount) {
				mol.findFragById(fragid, parts[dcount]);
			}
		}

		return parts;
	}


   /**
    * Interpretes datafield string as decimal or fractional (a/b) value.
	* @param data datafield string
	* @return a/b in a 2-length array
	* @exception StandardizerException data format error
    */
	private int[] findFraction(String data) throws StandardizerException {
// return value if input is null
		if (data == null) {
			// Data that is absent counts as a coefficient of 1/1.
			return new int[] {1, 1};
		}

		try {
// parses a/b fraction
			int k = data.indexOf("/");
			if (k != -1) {
				int a = Integer.parseInt(data.substring(0, k).trim());
				int b = Integer.parseInt(data.substring(k + 1).trim());
				if (b == 0) {
					throw new StandardizerException(
						"Expand: attached data format error: " + data);
				}
				return new int[] {a, b};
			}

// converts decimal value to fraction
			double m = Double.parseDouble(data.trim());
			// numberUtil must exist here. Both callers create it before parsing.
			return numberUtil.findFraction(m);
		} catch (NumberFormatException e) {
			throw new StandardizerException(
				"Expand: attached data format error: " + data, e);
		}
	}


   /**
    * Calculates integer multiplicities from fractional coefficients.
	* @param multiplicities multiplicities (output)
	* @param coefficients coefficients as a/b pairs
	* @return product of denominators and GCD in a 2-length array
    */
	private int[] calcMultiplicities(int[] multiplicities, int[][] coefficients) {

// gets product of denominators
		int denominator = 1;
		// All denominators are multiplied together, then each multiplicity is a/b scaled by that
		// product and the set is divided by its greatest common divisor. For example, coefficients
		// 1/2 and 3/4 give denominator 8, multiplicities 4 and 6, GCD 2, and final multiplicities
		// 2 and 3. The pair {8, 2} is returned so callers can correct outer coefficients by the
		// same scaling.
		for (int i = 0; i < coefficients.length; ++i) {
			denominator *= coefficients[i][1];
		}

// calculates multiplicities from the fractions
		for (int i = 0; i < coefficients.length; ++i) {
			multiplicities[i] = coefficients[i][0] * denominator / coefficients[i][1];
		}

// calculates GCD
		int gcd = numberUtil.findGreatestCommonDivisor(multiplicities);

// divides multiplicities with GCD
		for (int i = 0; i < coefficients.length; ++i) {
			multiplicities[i] /= gcd;
		}

// returns the denominator product and gcd for correcting the coefficients
		return new int[] {denominator, gcd};
	}


   /**
    * Standardizes a molecule using tautomerizer plugin.
    * @param mol molecule
    * @exception StandardizerException
    */
	private void performTautomerize(Molecule mol) throws StandardizerException {
		// The plugin is created once per Standardizer, and each run modifies the input molecule in
		// place.
		if (tautomerizationPlugin == null) {
			tautomerizationPlugin = new TautomerizationPlugin();
			tautomerizationPlugin.setTakeCanonicalForm(true);
            tautomerizationPlugin.setInputMoleculeModified(true);
		}

        // A molecule the plugin refuses is left untouched and is not aromatized. Only a plugin run
        // error is reported.
        boolean inputMoleculeRefused = false;
	    try {
            tautomerizationPlugin.checkMolecule(mol);
        } catch (PluginException e) {
            inputMoleculeRefused = true;
        }
        if (!inputMoleculeRefused) {
	        try {
	        	// The plugin license is installed only for this run if none was present, and it is
	        	// removed again afterwards.
	        	boolean tempPluginLicenseRequired = !LM.checkLicense(
	        	        "beldetia.marvin.calculations.TautomerizationPlugin");
                if (tempPluginLicenseRequired) {
			        LM.setLicense(TautomerizationPlugin.class, "<plugin-license-key>");
	        	}
                tautomerizationPlugin.setMolecule(mol);
                tautomerizationPlugin.run();
                if (tempPluginLicenseRequired) {
					LM.removeLicense(TautomerizationPlugin.class);
	        	}
            } catch (PluginException e) {
	            throw new StandardizerException(e);
	        }
            // The canonical tautomer is aromatized so its aromaticity matches the other
            // standardized output.
            mol.aromatize();
		}
	}

   /**
    * Standardizes a molecule using mesomerizer plugin.
    * @param mol molecule
    * @exception StandardizerException
    */
	private void performMesomerize(Molecule mol) throws StandardizerException {
		if (resonancePlugin == null) {
			resonancePlugin = new ResonancePlugin();
        	// The license is held only while the plugin options are set, and only on the first
        	// call.
        	boolean tempPluginLicenseRequired = !LM.checkLicense(
        	        "beldetia.marvin.calculations.TautomerizationPlugin");
            if (tempPluginLicenseRequired) {
		        LM.setLicense(TautomerizationPlugin.class, "<plugin-license-key>");
        	}
			resonancePlugin.setTakeCanonicalForm(true);
            resonancePlugin.setInputMoleculeModified(true);
            if (tempPluginLicenseRequired) {
				LM.removeLicense(TautomerizationPlugin.class);
        	}
		}

        boolean inputMoleculeRefused = false;
	    try {
            resonancePlugin.checkMolecule(mol);
        } catch (PluginException e) {
            inputMoleculeRefused = true;
        }
        if (!inputMoleculeRefused) {
	        try {
                resonancePlugin.setMolecule(mol);
                resonancePlugin.run();
            } catch (PluginException e) {
	            throw new StandardizerException(e);
	        }
            mol.aromatize();
		}
	}


   /**
    * Performs reaction.
    * @param mol molecule
    * @param performer ReactionPerformer object
    * @exception StandardizerException data processing error
    */
	private void performReaction(Molecule mol, ReactionPerformer performer)
			throws StandardizerException {
		// For subgraph-search reactions the whole molecule is the reactant. Otherwise each
		// fragment is reacted on its own and the results are fused back.
		if (performer.getSearchAttributes().isSubgraphSearch()) {
			processReaction(mol, performer);
			return;
		}

		if (mol.isEmpty()) {
			return;
		}
		// A reaction without products deletes what it matches. A copy of the input is kept so the
		// molecule can be rebuilt if every fragment is removed.
		Molecule cmol = performer.getProductCount() == 0
			? (Molecule) mol.clone() : null;
		Molecule[] frags = mol.convertToFrags();
		int emptyFragCount = 0;
		for (int i = 0; i < frags.length; ++i) {
			processReaction(frags[i], performer);
			// Empty fragments are counted only for product-less reactions. Otherwise the processed
			// fragments are always fused back.
			if (cmol != null && frags[i].isEmpty()) {
				++emptyFragCount;
			}
		}

		if (emptyFragCount < frags.length) {
			mol.removeAll();
			for (int i = 0; i < frags.length; ++i) {
				mol.fuse(frags[i]);
			}
			return;
		}

		// every fragment was removed: keeps the first fragment of the original
		cmol.findFrag(0, frags[0]);
		mol.removeAll();
        mol.fuse(frags[0]);
        if (changedAtomSet != null) {
            changedAtomSet.clear();
            changedAtomSet.addAll(Arrays.asList(mol.getAtomArray()));
        }
	}

    private void processReaction(Molecule mol, ReactionPerformer performer)
			throws StandardizerException {
		try {
			performer.setReactant(mol);
			performer.react();
		} catch (ReactionException e) {
			throw new StandardizerException(e);
		}
	}

/* Private functions */

   /**
    * Standardizes a reaction.
	* @param rxmol reaction
	* @param type type of processed standardization tasks
	* (expand, map reaction or unmap reaction)
	* @exception SearchException reaction search exception
	* @exception LicenseException standardizer license error
    */
	private void standardizeReaction(RxnMolecule rxmol, int type)
			throws SearchException, LicenseException {
		for (int i = 0; i < stdata.length; ++i) {
			if (stdata[i].type == type && isActiveTask(stdata[i])) {
				// The grinv change counter is compared before and after a task to tell whether the
				// task modified the structure. This is what getAppliedTaskIndexes reports.
				long grinvCC = rxmol.getGrinvCC();

				if (stdata[i].type == 11) {
					checkLicense(stdata[i].type);
					performMapReaction(rxmol);
				} else if (stdata[i].type == 12) {
					checkLicense(stdata[i].type);
					performUnmapReaction(rxmol);
				} else if (stdata[i].type == 8) {
					checkLicense(stdata[i].type);
					performReactionExpand(rxmol, stdata[i].datafield);
				}
			
				if (grinvCC != rxmol.getGrinvCC()) {
					appliedTask[i] = true;
				}
			}
		}
	}


   /**
    * Standardizes an Rgroup molecule.
	* @param rgmol Rgroup molecule
	* @param type type of processed standardization tasks (removal)
	* @exception SearchException reaction search exception
	* @exception LicenseException standardizer license error
    */
	private void standardizeRgMolecule(RgMolecule rgmol, int type)
			throws SearchException, LicenseException {
		for (int i = 0; i < stdata.length; ++i) {
			if (stdata[i].type == type && isActiveTask(stdata[i])) {
				long grinvCC = rgmol.getGrinvCC();

// performs keep root
				if (stdata[i].type
						== 2
						&& stdata[i].rmethod
						== 5) {
					checkLicense(stdata[i].type);
	   				performKeepRoot(rgmol);
				}

				if (grinvCC != rgmol.getGrinvCC()) {
					appliedTask[i] = true;
				}
			}
		}
	}


   /**
    * Standardizes a molecule component.
    * @param mol molecule component
	* @exception SearchException reaction search exception
	* @exception LicenseException standardizer license error
    */
	private void standardizeComponent(Molecule mol)
			throws SearchException, LicenseException {
// standardizes a single molecule
	    for (int i = 0; i < stdata.length; ++i) {
			if (isActiveTask(stdata[i])) {
				long grinvCC = mol.getGrinvCC();
				checkLicense(stdata[i].type);

// performs a standardization data
				if (stdata[i].performer == null) {
					if (stdata[i].type
							== 1) {
		   				performAction(mol, stdata[i].data);
					} else if (stdata[i].type
							== 2) {
		   				performRemoval(mol, stdata[i].rmethod,
		   					stdata[i].rmeasure);
					} else if (stdata[i].type
							== 3) {
						performClean(mol, stdata[i].dim, stdata[i].cleantype, stdata[i].tbCleaner);
					} else if (stdata[i].type
							== 4) {
		   				performImplH(mol, stdata[i].flags);
					} else if (stdata[i].type
							== 5) {
		   				performSgroups(mol, stdata[i].flags);
                    } else if (stdata[i].type
                            == 6) {
                        performClearStereo(mol, stdata[i].flags);
                    } else if (stdata[i].type
                            == 7) {
                        performAbsoluteStereo(mol, stdata[i].flags);
                    } else if (stdata[i].type
							== 8) {
						performExpand(mol, stdata[i].datafield);
					} else if (stdata[i].type
							== 9) {
						performTautomerize(mol);
					} else if (stdata[i].type
							== 10) {
						performMesomerize(mol);
					} else if (stdata[i].type
					        == 13) {
					    performConvertDoubleBonds(mol, stdata[i].flags);
					}
				} else {
					performReaction(mol, stdata[i].performer);
				}

                if (grinvCC != mol.getGrinvCC()) {
                    appliedTask[i] = true;
                }
			}
		}
		
// performs final clean
        if (cldata != null) {
        	long grinvCC = mol.getGrinvCC();
	    	performClean(mol, cldata.dim, cldata.cleantype, cldata.tbCleaner);
            if (grinvCC != mol.getGrinvCC()) {
                appliedTask[stdata.length] = true;
            }
		}
	}


   /**
    * Checks for valid license.
	* @param type type of checked standardization task
	* @exception LicenseException standardizer license error
    */
	private static void checkLicense(int type) {
		// Action tasks (type 1) and implicit-H tasks (type 4) run without a license, as
		// LICENSE_MSG tells the user.
		if (type != 1
				&& type != 4) {
			try {
				LM.call(lmIndex);			
			} catch (LicenseException e) {
				// The original license message is kept, and the hint about license-free tasks is
				// appended to it.
				throw new LicenseException(e.getMessage()
					+ lineSep + lineSep + LICENSE_MSG);
			}
		}
	}


/* Public functions */

   /**
    * Standardizes a molecule.
	* @param mol molecule to be standardized
	* @exception SearchException reaction search exception
	* @exception LicenseException standardizer license error
    */
	public Molecule standardize(Molecule mol)
			throws SearchException, LicenseException {
		// saves atom array if index query is needed
		MolAtom[] oldAtoms = atomIndexQuery ? mol.getAtomArray() : null;

		// initially no standardization action was done
		Arrays.fill(appliedTask, false);

// performs the standardization on molecule, reaction or Rgroup molecule
		RxnMolecule rxmol = RxnMolecule.getReaction(mol);
		RgMolecule rgmol = mol instanceof RgMolecule
			&& ((RgMolecule)mol).getRgroupCount() > 0
			? (RgMolecule)mol : null;

// performs the tasks for all components of the reaction or Rgroup molecule
		if (rgmol != null) {
	        // Keep-root tasks (type 2) run on the Rgroup molecule as a whole before its root and
	        // members are standardized one by one.
	        standardizeRgMolecule(rgmol, 2);
	    	standardize(rgmol.getRoot());
			for (int i = rgmol.getRgroupCount() - 1; i >= 0; --i) {
				for (int j = rgmol.getRgroupMemberCount(i) - 1; j >= 0; --j) {
	    			standardizeComponent(rgmol.getRgroupMember(i, j));
				}
	    	}
		} else if (rxmol != null) {
			// first expands reactants/agents/products
			standardizeReaction(rxmol, 8);
			for (int i = rxmol.getProductCount() - 1; i >= 0; --i) {
	   			standardizeComponent(rxmol.getProduct(i));
			}
			for (int i = rxmol.getReactantCount() - 1; i >= 0; --i) {
	   			standardizeComponent(rxmol.getReactant(i));
			}
			// reaction mapping tasks
			standardizeReaction(rxmol, 11);
			standardizeReaction(rxmol, 12);
		} else {
		    standardizeComponent(mol);
		}

		boolean modified = false;
		for (int i = 0; i < appliedTask.length; ++i) {
			modified |= appliedTask[i];
		}

		// Components are rearranged only when some task changed a reaction or Rgroup molecule.
		if (modified && (rxmol != null || rgmol != null)) {
	    	CleanUtil.arrangeComponents(mol);
		}

// clears the list of the changed atoms
		if (changedAtomSet != null) {
            // Changed atoms are tracked per molecule. Clearing them here keeps the next molecule's
            // partial clean from seeing stale atoms.
            changedAtomSet.clear();
		}

		// set atom index data
		if (atomIndexQuery) {
			setAtomIndexData(mol, oldAtoms);
		}

		return mol;
	}


   /**
    * Standardizes molecules. If atom index query mode is switched on,
	* only a single molecule is accepted.
	* @param mols molecules to be standardized
	* @exception SearchException reaction search exception
	* @exception LicenseException standardizer license error
    */
	public void standardize(Molecule[] mols)
			throws SearchException, LicenseException {
		// The index maps hold the data of the last standardized molecule only, so several
		// molecules cannot be queried.
		if (atomIndexQuery && mols.length > 1) {
			throw new StandardizerException("Atom index query is only available for a single molecule at a time.");
		}

		for (int i = 0; i < mols.length; ++i) {
			standardize(mols[i]);
		}
	}


   /**
    * Returns applied standardization tasks.
	* @return indexes of the applied standardization tasks
    */
	public int[] getAppliedTaskIndexes() {
		int count = 0;
		for (int i = 0; i < appliedTask.length; ++i) {
			if (appliedTask[i]) {
				++count;
			}
		}
		int[] indexes = new int[count];
		count = 0;
		for (int i = 0; i < appliedTask.length; ++i) {
			if (appliedTask[i]) {
				indexes[count++] = i;
	    	}
		}

		return indexes;
	}


   /**
    * Returns applied standardization task IDs.
	* @return id-s of the applied standardization tasks
    */
	public String[] getAppliedTaskIDs() {
		int[] indexes = getAppliedTaskIndexes();
		String[] ids = new String[indexes.length];
		for (int i = 0; i < indexes.length; ++i) {
			// An index equal to stdata.length can only come from the extra final-clean slot.
			ids[i] = indexes[i] < stdata.length
				? stdata[indexes[i]].id
				: cldata.id;
		}
		return ids;
	}

	public boolean isLastTaskClean() {
		// An empty task list counts as ending with a clean, so no final clean is added for it.
		return stdata.length == 0
			|| stdata[stdata.length - 1].type == 3;
	}

   /**
    * Runs standardizer.
	* @param in source structure data importers
	* @param out target structure data output stream
	* @param format output data file format
	* @param ignoreError continues with the next molecule on read/write error
	* @param verbose verbose mode
	* @exception SearchException reaction search exception
	* @exception IOException data I/O exception
    */	
    private void run(MolImporter[] in, PrintStream out, String format,
            boolean ignoreError, boolean verbose)
            throws SearchException, IOException {
		long t0 = System.currentTimeMillis();

// creates source/target strcuture data streams
		MolExporter exporter = new MolExporter(out, format);
		boolean smi = MolHandler.isDaylightFormat(format);
		// Non-Daylight formats store coordinates, so a partial final clean is added unless the
		// last task already cleans.
		if (!smi && !isLastTaskClean()) 
		{
			setFinalClean(); // ensures proper structures in mol or sd format
		}

// performs standardization and exports standardized data
		try
		{
			Molecule mol = null;
			for (int i = 0; i < in.length; ++i) 
			{
				MolImporter importer = in[i];
				while ((mol = ConfigTools.readMol(importer, ignoreError)) != null) 
				{
					standardize(mol);
					ConfigTools.writeMol(mol, exporter, ignoreError);
				}
				importer.close();
			}
		}
		catch (LicenseException e) 
		{
			System.err.println(e);
		}

// closes source/target strcuture data streams
		exporter.close();
		if (out != System.out) {
			out.close();
		}
		long t1 = System.currentTimeMillis();
		
		if (verbose) {
			System.err.println("Total running time (ms): " + (t1 - t0));
		}
	}


   /**
    * Application entry point.
    * @param args application arguments, e.g. standardization XML file,
	* source file, target file
    */
    public static void main(String[] args) throws Exception {

// parse command line arguments
        CLQ clq = new CLQ(args, null);


        if (args.length == 0 || clq.lookup("-h", "--help", "", 1, false, false) != null) {
			System.out.println(helptext);
			return;
		}

// option: -v, --verbose
        CLQ.Parameter pVerbose = clq.lookup("-v", "--verbose", "", 1, false, false);
		boolean verbose = pVerbose != null;

// option: -u, --active-groups
        CLQ.Parameter pGroups = clq.lookup("-u", "--active-groups", "", 2, false, false);
		String groupsStr = pGroups != null ? pGroups.getString() : null;
		String[] groups = null;
		if (groupsStr != null)
		{
			// Groups may be separated by commas, spaces or tabs, and they are lowercased before
			// matching.
			StringTokenizer st = new StringTokenizer(groupsStr, ", \t");
			int count = st.countTokens();
			if (count > 0)
			{
				groups = new String[count];
				for (int i = 0; i < groups.length; ++i)
				{
					groups[i] = st.nextToken().toLowerCase();
				}
			}
		}

// option: -c, --config
        CLQ.Parameter pConfig = clq.lookup("-c", "--config", "", 2, true, false);
		String config = pConfig.getString();

// option: -a, --mapping-style (accepted but ignored)
        clq.lookup("-a", "--mapping-style", "", 2, false, false);

// option: -g, --ignore-error
        boolean ignoreError = clq.lookup("-g", "--ignore-error", "", 1, false, false) != null;

// option: -f, --format
        CLQ.Parameter pFormat = clq.lookup("-f", "--format", "", 2, false, false);
		String format = pFormat == null ? "smiles" : pFormat.getString();

// option: -o, --output
        CLQ.Parameter pOutput = clq.lookup("-o", "--output", "", 2, false, false);
        PrintStream out = pOutput == null
            ? new PrintStream(new BufferedOutputStream(System.out))
            : new PrintStream(new BufferedOutputStream(new FileOutputStream(pOutput.getString())));
		MolImporter[] in = ConfigTools.getTargetMolImporters(clq);

// init and runs standardizer
		try {

// creates Standardizer object
			Standardizer standardizer = null;
			File file = new File(config);
			// An existing file is read as a configuration file. Any other value is parsed as an
			// action string.
			if (file.exists()) {
				standardizer = new Standardizer(file);
			} else {
				standardizer = new Standardizer(config);
			}
			standardizer.setActiveGroups(groups);

// perform standardization
			standardizer.run(in, out, format, ignoreError, verbose);
		} catch (RxnException e) {
			System.err.println(e);
			e.printStackTrace();
		}
	}


	static Class class$( String className )
			  {
	    try
				{
			  // A missing class is rethrown as NoClassDefFoundError with the original message.
			  return Class.forName( className );
		  }
		  catch ( ClassNotFoundException e ) {
			  throw new NoClassDefFoundError( e.getMessage() );
		  }
	 }

}
