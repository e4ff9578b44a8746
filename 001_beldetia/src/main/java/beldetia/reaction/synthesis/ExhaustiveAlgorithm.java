/*
 * Enumerates products by reading the molecules of the synthesis sets one at a time and applying
 * the reaction steps of the phases whose conditions each molecule meets. init turns the XML
 * element into Phase objects that hold Step objects, and postInit resolves the sets and records
 * their starting sizes. Each step() call pulls one molecule, finds the first matching active
 * phase, then runs that phase's steps and those of every later phase whose own condition also
 * holds. Products are stored back into the graph's sets, so sets grow while they are read;
 * getNextMolecule cycles through the sets and resumes each one after what it already handed out.
 * setExcludedIDs and setPhaseCount narrow the active phases.
 */
package beldetia.reaction.synthesis;

import beldetia.jep.ConditionException;
import beldetia.jep.Evaluator;
import beldetia.jep.MolCondition;
import beldetia.marvin.modules.LicenseManager;
import beldetia.reaction.ReactionException;
import beldetia.reaction.Reactor;
import beldetia.reaction.ReactorConfiguration;
import beldetia.reaction.SynthesisAlgorithm;
import beldetia.reaction.SynthesisGraph;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
 * This class does an exhaustive enumeration of the chemical space accessible from the starting reagents by the
 * reactions defined.
 * <P>To set up the algorithm its <CODE>init</CODE> function requires an XML element as input.
 * <P>In order to execute the algorithm a <CODE>ReactorConfiguration</CODE> object is also needed.
 *
 */
public class ExhaustiveAlgorithm extends SynthesisAlgorithm {
    /**
     * Filled lazily by the ternary in the lmIndex initializer.
     */
    static Class exhaustiveAlgorithmClass;
    private static LicenseManager LM = LicenseManager.get();
    private static int lmIndex = LM.register((exhaustiveAlgorithmClass == null) ? (exhaustiveAlgorithmClass =
            classForName("beldetia.reaction.synthesis.ExhaustiveAlgorithm")) : exhaustiveAlgorithmClass, "giH5e4Yt",
            100);
    /**
     * allPhases keeps every parsed phase, while phases is the active subset after exclusions; both
     * can refer to the same array.
     */
    private Phase[] allPhases = null;
    private Phase[] phases = null;
    private MolCondition globalCondition = null;
    private MoleculeSet[] sets = null;
    /**
     * sizes[i] is the position up to which set i has been scheduled for reading; getNextMolecule
     * moves it forward when it revisits a set that has grown.
     */
    private int[] sizes = null;
    private beldetia.reaction.synthesis.MolIterator iterator = null;
    /**
     * setIndex selects the set that iterator reads, and molIndex is the next position in that set.
     */
    private int setIndex = 0;
    private int molIndex = 0;

    private Evaluator evaluator = null;

    protected void init(Element algorithmElement, ReactorConfiguration reactorConfig, ConnectionHandler conn, String name)
            throws ReactionException {
        super.init(algorithmElement, reactorConfig, conn, name);
        // A MolCondition child directly under the algorithm element becomes the global condition,
        // which getMolPhaseIndex checks before any phase condition.
        Element condelement = (Element) algorithmElement.selectSingleNode("MolCondition");
        globalCondition = createCondition(condelement);

        List phaselist = algorithmElement.selectNodes("Phase");
        // With no Phase children, the algorithm element itself is used as the single phase, so its
        // Step children form that phase and its MolCondition serves as both the global and the
        // phase condition.
        if (phaselist.isEmpty()) {
            phaselist = new ArrayList<Object>(1);
            phaselist.add(algorithmElement);
        }
        phases = new Phase[phaselist.size()];
        for (int i = 0; i < phases.length; i++) {
            Element phaseelement = (Element) phaselist.get(i);
            String phaseid = phaseelement.attributeValue("ID");
            condelement = (Element) phaseelement.selectSingleNode("MolCondition");
            MolCondition phasecondition = createCondition(condelement);

            ArrayList<Step> steplist = new ArrayList<Step>();
            List<?> list = phaseelement.selectNodes("Step");
            Iterator<?> it = list.iterator();
            while (it.hasNext()) {
                Element stepelement = (Element) it.next();
                condelement = (Element) stepelement.selectSingleNode("MolCondition");
                MolCondition stepcondition = createCondition(condelement);

                String id = stepelement.attributeValue("ID");
                // Type defaults to "any". The match is case-insensitive: "all" gives rmode 2
                // (react repeatedly until no product), "single" gives 1 (reactor.setSingle(true)),
                // and any other value gives 0.
                String rmodestr = stepelement.attributeValue("Type", "any");
                int rmode = 0;
                if (rmodestr.equalsIgnoreCase("all")) {
                    rmode = 2;
                } else if (rmodestr.equalsIgnoreCase("single")) {
                    rmode = 1;
                }
                steplist.add(new Step(id, rmode, stepcondition));
            }
            Step[] steps = new Step[steplist.size()];
            steplist.toArray(steps);
            phases[i] = new Phase(phaseid, steps, phasecondition);
        }
        // phaseCount starts at the full number of phases; setPhaseCount and setExcludedIDs can
        // lower it.
        phaseCount = phases.length;
        allPhases = phases;
    }

    protected void postInit() throws ReactionException {
        super.postInit();
        String[] setids = getSetIds();
        // At least one set is required, since reading starts at sets[0].
        if (setids.length == 0) {
            throw new ReactionException("No synthesis sets / steps specified.");
        }
        sets = new MoleculeSet[setids.length];
        for (int i = 0; i < sets.length; i++) {
            sets[i] = getGraph().getSet(setids[i]);
        }

        // Each set's starting size is taken from a throwaway iterator that is closed right away;
        // the reading iterator is opened afterwards.
        sizes = new int[setids.length];
        for (int i = 0; i < sets.length; i++) {
            beldetia.reaction.synthesis.MolIterator it = sets[i].iterator();
            sizes[i] = it.size();
            it.close();
        }

        setIndex = 0;
        molIndex = 0;
        iterator = sets[0].iterator();

    }

    /**
     * This method sets the number of phases to be processed by the algorithm; this number is limited by the number of
     * phases currently in use.
     *
     * @param count the phase count to be set
     */
    public void setPhaseCount(int count) {
        // For example, a count of 5 with 3 phases gives 3. With 0, no phase can match, so step()
        // consumes molecules without reacting them until none are left.
        phaseCount = Math.min(count, phases.length);
    }

    /**
     * Resets the phase list by excluding phases with the given IDs.
     *
     * @param ids IDs of phases to be excluded from processing
     */
    public void setExcludedIDs(String[] ids) {
        // A null or empty array restores all phases and clears the step exclusions inside each
        // one.
        if ((ids == null) || (ids.length == 0)) {
            phases = allPhases;
            for (int i = 0; i < phases.length; i++) {
                phases[i].setExcludedIDs(null);
            }
            return;
        }
        ArrayList<Phase> phaselist = new ArrayList<Phase>(allPhases.length);
        for (int i = 0; i < allPhases.length; i++) {
            Phase phase = allPhases[i];
            boolean exclude = false;
            for (int j = 0; j < ids.length; j++) {
                // The same IDs filter both levels: a phase whose ID matches is dropped, kept
                // phases drop matching steps, and a kept phase left with no steps is dropped as
                // well.
                if (ids[j].equalsIgnoreCase(phase.id)) {
                    exclude = true;
                    break;
                }
            }
            if (!exclude) {
                phase.setExcludedIDs(ids);
                if (phase.steps.length > 0) {
                    phaselist.add(phase);
                }
            }
        }
        phases = new Phase[phaselist.size()];
        phaselist.toArray(phases);
        // This can only shrink phaseCount; the null branch above leaves it unchanged.
        phaseCount = Math.min(phaseCount, phases.length);
    }

    /**
     * Registers the reactant and product sets of every step in the active phases. getEdge resolves
     * lazily, so an unknown step ID throws here.
     */
    protected void fillSetList() throws ReactionException {
        for (int i = 0; i < phases.length; i++) {
            Step[] steps = phases[i].steps;
            for (int j = 0; j < steps.length; j++) {
                SynthesisGraph.Edge edge = steps[j].getEdge();
                addSets(edge.rnode.sets, edge.pnode.sets);
            }
        }
    }

    /**
     * This function processes the next molecule from the input sets specified in the configuration file. It first
     * checks whether the molecule satisfies any of the phase conditions; if so, it takes every reaction step associated
     * with the matching phase and a later phase as long as the molecule fulfils the condition associated to the step.
     *
     * @return true iff we hadn't finished yet
     */
    public boolean step() throws ReactionException {
        super.step();
        Molecule mol = null;
        int molPhaseIndex = -1;
        try {
            // Skips molecules that fail the global condition or match no active phase, and returns
            // false once getNextMolecule runs out.
            for (; molPhaseIndex == -1; molPhaseIndex = getMolPhaseIndex(mol)) {
                mol = getNextMolecule();
                if (mol == null) {
                    return false;
                }
            }
            stepMolecule(mol, molPhaseIndex);
            // Later phases are checked only against their own condition. For example, a molecule
            // matching phases 0 and 2 of three is stepped in 0 and 2, and skipped in 1.
            for (int i = molPhaseIndex + 1; i < phaseCount; i++) {
                if ((phases[i].condition == null) || phases[i].condition.check(mol)) {
                    stepMolecule(mol, i);
                }
            }
            return true;
        } catch (ConditionException e) {
            throw new ReactionException(e);
        }
    }

    /**
     * Returns the index of the first phase among the first phaseCount whose condition is absent or
     * holds, or -1 when the global condition fails or no phase matches.
     */
    private int getMolPhaseIndex(Molecule mol) throws ConditionException {
        if ((globalCondition == null) || globalCondition.check(mol)) {
            for (int i = 0; i < phaseCount; i++) {
                if ((phases[i].condition == null) || phases[i].condition.check(mol)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * originCode advances by the reactant-set count plus the product-set count per executed step.
     * For example, with 2 reactant sets and 1 product set, the reactants get codes 1 and 2, the
     * products get 3, and the next step starts from 3.
     */
    private void stepMolecule(Molecule mol, int molPhaseIndex) throws ReactionException {
        Step[] steps = phases[molPhaseIndex].steps;
        int originCode = 0;
        for (int index = 0; index < steps.length; index++) {
            SynthesisGraph.Edge edge = steps[index].getEdge();
            // Runs a step only when all of its reactant sets are the set the molecule came from,
            // because the same molecule fills every reactant slot.
            if (!reactantSetMatched(edge, sets[setIndex])) {
                continue;
            }
            try {
                if ((steps[index].condition != null) && !steps[index].condition.check(mol)) {
                    continue;
                }
            } catch (ConditionException e) {
                throw new ReactionException(e);
            }

            int acode = originCode;
            Reactor reactor = edge.reactor;
            String rid = reactor.getReactionID();
            MoleculeSet[] rsets = edge.rnode.sets;
            MoleculeSet[] psets = edge.pnode.sets;
            int rmode = steps[index].rmode;

            int[] rids = new int[rsets.length];
            int[] pids = new int[psets.length];
            reactor.setSingle(rmode == 1);
            Molecule[] reactants = new Molecule[rsets.length];
            for (int i = 0; i < reactants.length; i++) {
                reactants[i] = mol;
                // Every reactant slot records the ID of the molecule currently at the iterator.
                rids[i] = iterator.getID();
                setOriginCodes(reactants[i], iterator.getOriginCodes(), ++acode);
            }
            int scode = acode;
            reactor.setReactants(reactants);

            try {
                // With rmode 2, react() is called again until it returns null; otherwise the loop
                // body runs once.
                for (Molecule[] products = reactor.react(); products != null; products = (rmode == 2) ? reactor
                        .react() : null) {
                    LM.call(lmIndex);
                    acode = scode;
                    for (int i = 0; i < products.length; i++) {
                        setOriginCodes(products[i], ++acode);
                    }
                    // Only when the graph accepts the products is the reaction recorded in the
                    // tree under the next rcount.
                    if (getGraph().store(products, psets, scode, pids)) {
                        getTree().store(++rcount, rid, rids, pids);
                    }
                }
            } catch (Exception e) {
                throw new ReactionException("Error in reaction definition: ID = " + rid + "\n" + e.getMessage(), e);
            }
            originCode += rsets.length + psets.length;
        }
    }

    private Molecule getNextMolecule() throws ReactionException {
        int counter = sets.length;
        // scount counts passes and is only incremented when the current set is exhausted on entry.
        // Once it reaches stepCount, reading stops.
        if ((molIndex >= sizes[setIndex]) && (++scount >= stepCount)) {
            iterator.close();
            return null;
        }

        // Moves cyclically through the sets and reopens each one. molIndex resumes at the old
        // size, so only molecules added since the last visit are read. After sets.length + 1 moves
        // without new molecules, it returns null.
        while (molIndex >= sizes[setIndex]) {
            iterator.close();
            setIndex = (setIndex + 1) % sets.length;
            if (--counter < 0) {
                return null;
            }
            iterator = sets[setIndex].iterator();
            // continue after the molecules of this set that were already processed
            molIndex = sizes[setIndex];
            sizes[setIndex] = iterator.size();
        }
        return iterator.get(molIndex++);
    }

    /**
     * True only if every reactant set of the edge is the given set, compared by identity; an edge
     * with no reactant sets also gives true.
     */
    private static boolean reactantSetMatched(SynthesisGraph.Edge edge, MoleculeSet set) {
        MoleculeSet[] rsets = edge.rnode.sets;
        for (int i = 0; i < rsets.length; i++) {
            if (rsets[i] != set) {
                return false;
            }
        }
        return true;
    }

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, so the static initializer needs no
     * checked exception.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    /**
     * allSteps stays as parsed, while steps holds the subset left after exclusions.
     */
    class Phase {
        Step[] allSteps = null;
        Step[] steps = null;
        String id = null;
        MolCondition condition = null;

        Phase(String id, Step[] steps, MolCondition condition) {
            this.id = id;
            this.steps = steps;
            this.allSteps = steps;
            this.condition = condition;
        }

        void setExcludedIDs(String[] ids) {
            if ((ids == null) || (ids.length == 0)) {
                steps = allSteps;
            } else {
                ArrayList<Step> steplist = new ArrayList<Step>(allSteps.length);
                for (int i = 0; i < allSteps.length; i++) {
                    Step step = allSteps[i];
                    boolean exclude = false;
                    for (int j = 0; j < ids.length; j++) {
                        if (ids[j].equalsIgnoreCase(step.id)) {
                            exclude = true;
                            break;
                        }
                    }
                    if (!exclude) {
                        steplist.add(step);
                    }
                }
                steps = new Step[steplist.size()];
                steplist.toArray(steps);
            }
        }
    }

    /**
     * The edge is looked up in the graph by ID on first use and cached; an ID with no edge throws
     * a ReactionException.
     */
    class Step {
        SynthesisGraph.Edge edge = null;
        String id = null;
        int rmode = 0;
        MolCondition condition = null;

        Step(String id, int rmode, MolCondition condition) {
            this.id = id;
            this.rmode = rmode;
            this.condition = condition;
        }

        SynthesisGraph.Edge getEdge() throws ReactionException {
            if (edge == null) {
                edge = getGraph().getEdge(id);
                if (edge == null) {
                    throw new ReactionException("No edge with ID: " + id);
                }
            }
            return edge;
        }
    }
}
