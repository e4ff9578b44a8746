package beldetia.reaction;

import beldetia.jep.MolCondition;
import beldetia.nfunk.jep.ParseException;
import beldetia.reaction.synthesis.MoleculeSet;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.dom4j.Element;

/**
 * Base of the synthesis algorithms. An algorithm is set up from its XML element (a child of the
 * synthesis settings, whose <code>Sets</code> and <code>Graph</code> elements give the
 * synthesis graph) and then driven by calling <code>step</code> until it returns false.
 * <P>Origin codes: while a reaction runs, each atom carries the code of the reactant or product
 * slot it comes from in its set sequence number (<code>MolAtom.setSetSeq</code>); the reactor
 * copies mapped atoms, so product atoms keep the codes of their reactant atoms.
 */
public abstract class SynthesisAlgorithm {

    /**
     * Storage modes: molecule sets in database tables, in memory or in files.
     */
    public static final int MODE_DATABASE = 0;
    public static final int MODE_MEMORY = 1;
    public static final int MODE_FILE = 2;

    /**
     * Number of steps (phases for phase algorithms) to run, and steps taken so far.
     */
    protected int stepCount = Integer.MAX_VALUE;
    protected int scount = 0;
    /**
     * Number of reactions stored in the synthesis tree so far.
     */
    protected int rcount = 0;
    protected int phaseCount = 0;
    /**
     * Storage mode (MODE_DATABASE, MODE_MEMORY or MODE_FILE).
     */
    protected int mode = MODE_MEMORY;
    /**
     * Synthesis name; also the base name of the log and statistics files.
     */
    protected String name = null;
    /**
     * Interval of the statistics log in milliseconds; negative when logging is off.
     */
    protected long logStatTime = -1;
    protected ReactorConfiguration reactorConfig = null;
    protected ConnectionHandler conn = null;

    private Element algorithmElement = null;
    private SynthesisGraph graph = null;
    private SynthesisGraph.Tree tree = null;
    private ArrayList<MoleculeSet> setList = new ArrayList<MoleculeSet>();
    private PrintWriter logWriter = null;
    private boolean initialized = false;

    /**
     * Creates the algorithm named by the <code>Class</code> attribute of the element and
     * initializes it.
     */
    static SynthesisAlgorithm create(Element algorithmElement, ReactorConfiguration reactorConfig,
            ConnectionHandler conn, String name) throws ReactionException {
        String clname = algorithmElement.attributeValue("Class");
        SynthesisAlgorithm alg = null;
        try {
            alg = (SynthesisAlgorithm) Class.forName(clname).getDeclaredConstructor().newInstance();
        } catch (ClassCastException e) {
            throw new ReactionException("Class " + clname + " is not a synthesis algorithm.");
        } catch (Exception e) {
            throw new ReactionException("Synthesis algorithm class " + clname + " cannot be created: " + e);
        }
        alg.init(algorithmElement, reactorConfig, conn, name);
        alg.postInit();
        return alg;
    }

    /**
     * Reads the algorithm element and builds the synthesis graph from the settings it belongs
     * to. The storage mode is the <code>Storage</code> attribute of the element
     * (database, memory or file); without it, database when a connection is given.
     */
    protected void init(Element algorithmElement, ReactorConfiguration reactorConfig, ConnectionHandler conn,
            String name) throws ReactionException {
        this.algorithmElement = algorithmElement;
        this.reactorConfig = reactorConfig;
        this.conn = conn;
        this.name = name;
        String storage = algorithmElement.attributeValue("Storage");
        if (storage == null) {
            mode = (conn != null) ? MODE_DATABASE : MODE_MEMORY;
        } else if (storage.equalsIgnoreCase("database")) {
            mode = MODE_DATABASE;
        } else if (storage.equalsIgnoreCase("file")) {
            mode = MODE_FILE;
        } else if (storage.equalsIgnoreCase("memory")) {
            mode = MODE_MEMORY;
        } else {
            throw new ReactionException("Unknown storage: " + storage);
        }
        if (mode == MODE_DATABASE && conn == null) {
            throw new ReactionException("Database storage needs a connection.");
        }
        Element settings = algorithmElement.getParent();
        graph = new SynthesisGraph(settings == null ? algorithmElement : settings, reactorConfig, conn, name, mode);
        tree = graph.getTree();
    }

    /**
     * Called after <code>init</code>: collects the sets the steps use and reads the number of
     * reactions already stored.
     */
    protected void postInit() throws ReactionException {
        setList.clear();
        fillSetList();
        rcount = tree.getReactionCount();
        initialized = true;
    }

    /**
     * Adds the sets of the steps in use to the set list (<code>addSets</code>).
     */
    protected abstract void fillSetList() throws ReactionException;

    /**
     * Adds sets to the set list, each once, in the order given.
     */
    protected void addSets(MoleculeSet[] rsets, MoleculeSet[] psets) {
        MoleculeSet[][] all = {rsets, psets};
        for (int k = 0; k < all.length; k++) {
            for (int i = 0; i < all[k].length; i++) {
                if (!setList.contains(all[k][i])) {
                    setList.add(all[k][i]);
                }
            }
        }
    }

    /**
     * Takes the next step. Subclasses call this first.
     * @return true iff the algorithm has not finished
     */
    public boolean step() throws ReactionException {
        if (!initialized) {
            throw new ReactionException("Synthesis algorithm is not initialized.");
        }
        return true;
    }

    /**
     * Ends the run: buffered molecules are stored and the log is closed.
     */
    public void close() throws ReactionException {
        graph.close();
        flushLog();
        if (logWriter != null) {
            logWriter.close();
            logWriter = null;
        }
    }

    public void setStepCount(int count) {
        stepCount = count;
    }

    /**
     * Leaves out the steps (or phases) with the given IDs; null or empty takes all.
     */
    public abstract void setExcludedIDs(String[] ids);

    /**
     * Sets the interval of the statistics log; a non-negative value also turns the log
     * (<code>name.log</code>) on, a negative value turns it off.
     */
    public void setLogStatTime(long logStatTime) throws IOException {
        this.logStatTime = logStatTime;
        if (logStatTime >= 0) {
            if (logWriter == null) {
                logWriter = new PrintWriter(new BufferedWriter(new FileWriter(name + ".log", true)));
            }
        } else if (logWriter != null) {
            logWriter.close();
            logWriter = null;
        }
    }

    public SynthesisGraph getGraph() {
        return graph;
    }

    public SynthesisGraph.Tree getTree() {
        return tree;
    }

    /**
     * @return the IDs of the sets the steps in use read and fill
     */
    public String[] getSetIds() {
        String[] ids = new String[setList.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = graph.getSetId(setList.get(i));
        }
        return ids;
    }

    /**
     * Marks the atoms of a reactant with origin codes: an atom keeps its stored code, an atom
     * without one (code 0) gets <code>code</code>, the code of the reactant slot.
     */
    protected void setOriginCodes(Molecule mol, int[] codes, int code) {
        int n = mol.getAtomCount();
        for (int i = 0; i < n; i++) {
            int c = (codes != null && i < codes.length) ? codes[i] : 0;
            mol.getAtom(i).setSetSeq(c != 0 ? c : code);
        }
    }

    /**
     * Marks the atoms of a product that came from no reactant atom with the product slot code.
     */
    protected void setOriginCodes(Molecule mol, int code) {
        int n = mol.getAtomCount();
        for (int i = 0; i < n; i++) {
            MolAtom atom = mol.getAtom(i);
            if (atom.getSetSeq() == 0) {
                atom.setSetSeq(code);
            }
        }
    }

    /**
     * Creates a molecule condition from the text of a <code>MolCondition</code> element.
     * @return null for a null element or an empty text
     */
    protected MolCondition createCondition(Element element) throws ReactionException {
        if (element == null) {
            return null;
        }
        String text = element.getTextTrim();
        if (text.length() == 0) {
            return null;
        }
        try {
            return new MolCondition(text, reactorConfig.getEvaluator());
        } catch (ParseException e) {
            throw new ReactionException("Error in condition: " + text + "\n" + e.getMessage(), e);
        }
    }

    protected void writeLog(String text) {
        if (logWriter != null) {
            logWriter.println(text);
        }
    }

    protected void writeLog(String text, Molecule mol) {
        if (logWriter != null) {
            logWriter.println(text + ": " + mol.toFormat("smiles"));
        }
    }

    protected void writeLog(Exception e) {
        if (logWriter != null) {
            e.printStackTrace(logWriter);
        }
    }

    /**
     * Shows progress on the error output while the log is on.
     */
    protected void writeProgress(String text) {
        if (logWriter != null) {
            System.err.print(text + "\r");
        }
    }

    protected void flushLog() {
        if (logWriter != null) {
            logWriter.flush();
        }
    }
}
