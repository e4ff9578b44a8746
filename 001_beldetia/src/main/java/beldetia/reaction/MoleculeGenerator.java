/*
 * Base class and command-line driver for engines that apply configured reactions to molecules step
 * by step. create finds the algorithm element in a MoleculeGeneratorConfig, loads the class it
 * names by reflection, calls init and then setReactions, which fetches the standardizer and builds
 * one Reactor per reaction ID. A caller then sets molecules and tags and calls run. run tags and
 * standardizes the molecules and calls the subclass's step until it returns false or stepCount
 * steps are done. getMolecules collects the results. main reads input files, runs each molecule
 * separately and writes every resulting molecule.
 */
package beldetia.reaction;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.jchem.VersionInfo;
import beldetia.marvin.modules.LicenseException;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;
import beldetia.util.CLQ;
import beldetia.util.ConfigTools;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;

import org.dom4j.Element;

public abstract class MoleculeGenerator {
    
    /**
     * Usage text that main prints for -h, --help or an empty argument list.
     */
    private static final String lineSep = System.getProperty("line.separator");
    private final static String helptext = lineSep+
        "Molecule Generator "+VersionInfo.JCHEM_VERSION+", (C) 1999-2007 Example Labs Ltd."+lineSep+
        "Generates molecules from given input molecules and predefined reactions."+lineSep+
        "Usage:"+lineSep+
        "  molgen -c <config file> [options] [input files/strings]"+lineSep+lineSep+
        "Options: "+lineSep+
        "  -h, --help                    this help message"+lineSep+
        "  -c, --config <filepath>       configuration XML file"+lineSep+
        "  -a, --algorithm               algorithm ID in the Algorithms section"+lineSep+
        "                                in the configuration XML (default: serial)"+lineSep+
        "  -f, --format <format>         output file format (default: sdf:-a)"+lineSep+
        "  -o, --output <filepath>       output file path (default: stdout)"+lineSep+
        "  -i, --id                      SDFile tag that stores the molecule ID"+lineSep+
        "                                (default ID: the molecule index)"+lineSep+
        "  -t, --tag                     SDFile tag that will store the"+lineSep+
        "                                reaction chain data (default: REACTIONS)"+lineSep+
        "  -s, --step-count              the number of algorithm steps to be run"+lineSep+
        "                                (default: infinity / unlimited)"+lineSep+
        "  -g, --ignore-error            continue with next molecule on error"+lineSep+lineSep+
        "Example (using the \"serial\" algorithm in the default MolGen.xml):"+lineSep+
        "  molgen -c MolGen.xml in.mol -o out.sdf"+lineSep;


    
    /**
     * molidTag names the property read as a molecule ID; reactionsTag names the property run seeds
     * with that ID, and when it is null no tagging happens.
     */
    protected String molidTag = null;
    protected String reactionsTag = null;
    /**
     * Upper bound on step() calls in one run; Integer.MAX_VALUE by default.
     */
    protected int stepCount = Integer.MAX_VALUE;    
    /**
     * reactors[i] is built from the reaction with ID reactionIDs[i].
     */
    protected String[] reactionIDs = null;
    protected Reactor[] reactors = null;
    /**
     * Working molecules shared with subclasses; setMolecule and setMolecules replace the contents
     * and reset molindex to 0.
     */
    protected ArrayList mols = new ArrayList();
    protected int molindex = 0;
    protected ArrayList data = new ArrayList();
    private Standardizer standardizer = null;
    

    public static MoleculeGenerator create(InputStream is) throws ReactionException {
        return create(new MoleculeGeneratorConfig(is));
    }

    public static MoleculeGenerator create(InputStream is, String dir) throws ReactionException {
        return create(new MoleculeGeneratorConfig(is, dir));
    }

    public static MoleculeGenerator create(File file) throws ReactionException {
        return create(new MoleculeGeneratorConfig(file));
    }

    public static MoleculeGenerator create(MoleculeGeneratorConfig config) throws ReactionException {
        return create(config, null);
    }

    /**
     * A null id takes the config's default algorithm element, otherwise the element with that ID.
     * Its Class attribute must name a MoleculeGenerator subclass with an accessible no-argument
     * constructor. init runs before setReactions, so reactors and the standardizer are still unset
     * inside init.
     */
    public static MoleculeGenerator create(MoleculeGeneratorConfig config, String id) throws ReactionException {
        MoleculeGenerator engine = null;
        Element element = (id == null) ? config.getAlgorithmElement() : config.getAlgorithmElement(id);
        if (element == null) {
            throw new ReactionException("Molecule generator algorithm with ID: "+id+" is not found.");
        }
        String clname = element.attributeValue("Class");
        try {
            Class cl = Class.forName(clname);
            engine = (MoleculeGenerator)cl.newInstance();
            engine.init(element);
        } catch (ClassNotFoundException e) {
            throw new ReactionException("Molecule generator class "+clname+" is not found.");
        } catch (InstantiationException e) {
            throw new ReactionException("Molecule generator class "+clname+" could not be instantiated: "+e);
        } catch (IllegalAccessException e) {
            throw new ReactionException("Molecule generator class "+clname+" could not be accessed: "+e);
        } catch (ClassCastException e) {
            throw new ReactionException("Class "+clname+" is not a subclass of MoleculeGenerator.");
        }
        engine.setReactions(config);
        return engine;
    }

    /**
     * Hook for subclasses to read their own settings from the algorithm element; it does nothing
     * here.
     */
    protected void init(Element element) throws ReactionException {
    }

    public void setMolidTag(String molidTag) {
        this.molidTag = molidTag;
    }

    public void setReactionsTag(String reactionsTag) {
        this.reactionsTag = reactionsTag;
    }

    public void setStepCount(int stepCount) {
        this.stepCount = stepCount;
    }
    
    /**
     * A reaction rejected by checkReaction aborts the setup with that ReactionException, and a
     * StandardizerException is wrapped in one.
     */
    public void setReactions(ReactorConfiguration config) throws ReactionException {
        reactionIDs = config.getReactionIDs();
        reactors = new Reactor[reactionIDs.length];
        try {
            standardizer = config.getStandardizer();
        } catch (StandardizerException e) {
            throw new ReactionException(e);
        }
        for (int i = 0; i < reactionIDs.length; i++) {
            Reaction reaction = config.getReaction(reactionIDs[i]);
            checkReaction(reaction);
            reactors[i] = new Reactor();
            reactors[i].setReaction(reaction);
        }
    }

    /**
     * The elements are copied into the internal list, so later changes to the argument collection
     * do not reach the generator.
     */
    public void setMolecules(Collection imols) {
        mols.clear();
        mols.addAll(imols);
        molindex = 0;
    }

    public void setMolecule(Molecule imol) {
        mols.clear();
        mols.add(imol);
        molindex = 0;
    }

    /**
     * Appends without clearing coll, so callers clear it first, as main does.
     */
    public void getMolecules(Collection coll) {
        coll.addAll(mols);
    }
    
    /**
     * The n++ < stepCount test comes before step(), so stepCount 0 runs no step and stepCount 3
     * runs at most three; a false from step() ends the loop earlier.
     */
    public void run() throws ReactionException, LicenseException {
        initReactionData();
        try {
            standardizeMols();
        } catch (SearchException e) {
            throw new ReactionException(e);
        }
        int n = 0;
        while (n++ < stepCount && step()) {
        }
    }

    /**
     * Only molecules lacking the reactionsTag property get it, set to their molidTag value or else
     * the 0-based list index; for example, a second molecule without an ID gets "1".
     */
    private void initReactionData() {
        if (reactionsTag != null) {
            for (int i = mols.size() - 1; i >=0; i--) {
                Molecule target = (Molecule)mols.get(i);
                if (target.getProperty(reactionsTag) == null) {
                    String molid = (molidTag != null) ? target.getProperty(molidTag) : null;
                    if (molid == null) {
                        molid = String.valueOf(i);
                    }
                    target.setProperty(reactionsTag, molid);
                }
            } 
        }
    }

    /**
     * Each molecule is passed to the standardizer; with no standardizer the molecules are left as
     * they are.
     */
    private void standardizeMols() throws SearchException {
        if (standardizer != null) {
            for (int i = mols.size() - 1; i >=0; i--) {
                Molecule target = (Molecule)mols.get(i);
                standardizer.standardize(target);
            }
        }
    }

    // throws exception, when r is not valid for MoleculeGenerator
    protected void checkReaction(Reaction r) throws ReactionException {
        
    }
    
    /**
     * run calls this repeatedly and stops as soon as it returns false.
     */
    public abstract boolean step() throws ReactionException;
    

    /**
     * The config is read first, and on failure main prints the error and returns. Then -t, -s and
     * -a override the config's tag, step count and algorithm ID, while the ID tag and the output
     * format come only from the command line.
     */
    public static void main(String[] args) throws Exception {
        
        final CLQ clq = new CLQ(args, null);
        if (args.length == 0 || clq.lookup("-h", "--help", "", 1, false, false) != null) {
            System.out.println(helptext);
            return;
        }
        
        final CLQ.Parameter pConfig = clq.lookup("-c", "--config", "", 2, true, false);
        File config = new File(pConfig.getString());
        MoleculeGeneratorConfig sc = null;
        try {
            sc = new MoleculeGeneratorConfig(config);
        } catch (Exception e) {
            System.err.println(e);
            return;
        }

        final CLQ.Parameter pMolIdTag = clq.lookup("-i", "--id", "", 2, false, false);
        final String molidtag = (pMolIdTag != null) ? pMolIdTag.getString() : null;

        final CLQ.Parameter pTag = clq.lookup("-t", "--tag", "", 2, false, false);
        final String tag = (pTag != null) ? pTag.getString() : sc.getReactionsTag();

        final CLQ.Parameter pStepCount = clq.lookup("-s", "--step-count", "", 2, false, false);
        final int stepCount = (pStepCount != null) ? pStepCount.getInt() : sc.getStepCount();

        final CLQ.Parameter pAlgID = clq.lookup("-a", "--algorithm", "", 2, false, false);
        final String algID = (pAlgID != null) ? pAlgID.getString() : sc.getAlgorithmID();

        final CLQ.Parameter pFormat = clq.lookup("-f", "--format", "", 2, false, false);
        final String format = (pFormat != null) ? pFormat.getString() : "sdf:-a";

        final boolean ignoreError = (clq.lookup("-g", "--ignore-error", "", 1, false, false) != null);

        final CLQ.Parameter pOutput = clq.lookup("-o", "--output", "", 2, false, false);

        // An unknown algorithm ID or class makes create throw a ReactionException out of main.
        final MoleculeGenerator engine = create(sc, algID);
        
        engine.setMolidTag(molidtag);
        engine.setReactionsTag(tag);
        engine.setStepCount(stepCount);

        // Only a file stream is closed in the finally block; standard output is left open.
        PrintStream out = (pOutput == null) ?
            new PrintStream(new BufferedOutputStream(System.out)) :
            new PrintStream(new BufferedOutputStream(new FileOutputStream(pOutput.getString())));
        
        // A LicenseException is printed only for the first molecule that raises it; processing
        // continues and the engine's molecules are still written.
        boolean licenseOK = true;
        InputStream is = null;
        int molCount = 0;
        final ArrayList list = new ArrayList();
        Molecule target = null;
        final MolExporter exporter = new MolExporter(out, format);
        MolImporter[] ins = ConfigTools.getTargetMolImporters(clq);
        try {
            for (int i = 0; i < ins.length; i++) {
                final MolImporter molimp = ins[i];
                // readMol returns null at the end of an input; a read-error molecule is reported
                // and skipped but still counted, so IDs stay 1-based input positions.
                while ((target = ConfigTools.readMol(molimp, ignoreError)) != null) {
                    molCount++;
                    if (ConfigTools.isReadErrorMol(target)) {
                        System.err.println("Import error when reading molecule "+molCount+": "+ConfigTools.getReadErrorMessage(target));
                        continue;
                    } else {
                        // main sets the tag itself to the ID or the 1-based position, e.g. "5" for
                        // the fifth molecule without an ID, so run's own 0-based fallback is not
                        // used here.
                        String molid = (molidtag != null) ? target.getProperty(molidtag) : null;
                        if (molid == null) {
                            molid = String.valueOf(molCount);
                        }
                        if (tag != null) {
                            target.setProperty(tag, molid);
                        }
                        // list is reused for every molecule and must be cleared because
                        // getMolecules only appends.
                        list.clear();
                        engine.setMolecule(target);
                        try {
                            engine.run();
                        } catch (LicenseException e) {
                            if (licenseOK) {
                                System.err.println(e);
                                licenseOK = false;
                            }
                        }
                        engine.getMolecules(list);
                        final int listsize = list.size();
                        for (int j = 0; j < listsize; j++) {
                            Molecule mol = (Molecule)list.get(j);
                            mol.clean(2, null);
                            ConfigTools.writeMol(mol, exporter, ignoreError);
                        }
                    }
                } // while next mol
            }
        } finally {
            // The exporter is closed even when an exception escapes the reading loop.
            exporter.close();
            if (pOutput != null) {
                out.close();
            }
        }
    }
}
