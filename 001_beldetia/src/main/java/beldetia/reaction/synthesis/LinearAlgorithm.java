package beldetia.reaction.synthesis;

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

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;

/**
 * This class implements a very simple linear synthesis algorithm, which performs a sequence of steps simply provided
 * by a list of reaction step IDs. The steps are taken exactly in the order they are defined.
 * <P>To set up the algorithm its <CODE>init</CODE> function requires an XML element as input.
 * <P>In order to execute the algorithm a <CODE>ReactorConfiguration</CODE> object is also needed.
 *
 */
public class LinearAlgorithm extends SynthesisAlgorithm {
    static Class linearAlgorithmClass;
    private static LicenseManager LM = LicenseManager.get();
    /**
     * Registration happens once, at class initialization; the index is passed to LM.call for every
     * product batch.
     */
    private static int lmIndex = LM.register(
        (linearAlgorithmClass == null) ? (linearAlgorithmClass = classForName("beldetia.reaction.synthesis.LinearAlgorithm")) : linearAlgorithmClass,
        "aFx24rPw", 500);

    /**
     * allSteps keeps file order; steps is the subset left after exclusion.
     */
    private Step[] allSteps = null;
    private Step[] steps = null;
    private int originCode = 0;

    protected void init(Element algorithmElement, ReactorConfiguration reactorConfig, ConnectionHandler conn,
            String name) throws ReactionException {
        super.init(algorithmElement, reactorConfig, conn, name);
        ArrayList<Step> steplist = new ArrayList<Step>();
        XPath path = DocumentHelper.createXPath("Step");
        List<?> list = path.selectNodes(algorithmElement);
        Iterator<?> it = list.iterator();
        while (it.hasNext()) {
            Element stepelement = (Element) it.next();
            String id = stepelement.attributeValue("ID");
            String rmodestr = stepelement.attributeValue("Type", "any");
            int rmode = 0;
            if (rmodestr.equalsIgnoreCase("all")) {
                rmode = 2;
            } else if (rmodestr.equalsIgnoreCase("single")) {
                rmode = 1;
            }
            // "seq" selects MODE_SEQUENTIAL; any other value, or none, selects MODE_COMBINATORIAL.
            String smodestr = stepelement.attributeValue("Mode", "comb");
            int smode = smodestr.equalsIgnoreCase("seq") ? MultiMolSetCounter.MODE_SEQUENTIAL
                    : MultiMolSetCounter.MODE_COMBINATORIAL;
            steplist.add(new Step(id, rmode, smode));
        }
        steps = new Step[steplist.size()];
        steplist.toArray(steps);
        // By default every step runs once, in file order.
        stepCount = steps.length;
        allSteps = steps;
    }

    protected void fillSetList() throws ReactionException {
        for (int i = 0; i < steps.length; i++) {
            SynthesisGraph.Edge edge = steps[i].getEdge();
            addSets(edge.rnode.sets, edge.pnode.sets);
        }
    }

    /**
     * Set the step count to be performed during the run. The count is limited by the number of steps currently in use.
     *
     * @param count the new step count to be set
     */
    public void setStepCount(int count) {
        // Capped at the current step list; zero or less makes the first step() call return false.
        stepCount = Math.min(count, steps.length);
    }

    /**
     * Resets the step list by excluding steps with the given IDs.
     *
     * @param ids IDs of steps to be excluded from processing
     */
    public void setExcludedIDs(String[] ids) {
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
            // Can only lower stepCount; clearing the exclusions later does not raise it again.
            stepCount = Math.min(stepCount, steps.length);
        }
    }

    /**
     * This method takes the next step defined in the input as ordered list and performs the reaction steps associated
     * to this ID. Consequently, every combination of molecules in the reactant sets related to this step is taken as
     * reactants and the reactor associated to this step is executed on them.
     *
     * @return true iff we hadn't finished yet
     */
    public boolean step() throws ReactionException {
        super.step();
        // scount counts calls, so the n-th call runs steps[n-1]; every call after stepCount
        // returns false.
        if (++scount > stepCount) {
            return false;
        }
        int index = scount - 1;

        SynthesisGraph.Edge edge = steps[index].getEdge();
        Reactor reactor = edge.reactor;
        String rid = reactor.getReactionID();
        MoleculeSet[] rsets = edge.rnode.sets;
        MoleculeSet[] psets = edge.pnode.sets;
        int rmode = steps[index].rmode;
        int smode = steps[index].smode;
        int[] rids = new int[rsets.length];
        int[] pids = new int[psets.length];

        reactor.setSingle(rmode == 1);
        Molecule[] reactants = new Molecule[rsets.length];
        MultiMolSetCounter counter = new MultiMolSetCounter(smode);
        counter.init(rsets);
        // Each call fills reactants and rids with the next combination from the reactant sets.
        while (counter.next(reactants, rids)) {
            // Codes restart from the step's base for every combination: base 0 with 2 reactant
            // sets and 1 product set gives reactants 1 and 2 and product 3.
            int acode = originCode;
            for (int i = 0; i < reactants.length; i++) {
                setOriginCodes(reactants[i], counter.getOriginCodes(i), ++acode);
            }
            int scode = acode;
            reactor.setReactants(reactants);

            try {
                // Mode 2 keeps calling react() until it returns null; other modes take only the
                // first product set.
                for (Molecule[] products = reactor.react(); products != null; products = (rmode == 2) ? reactor
                        .react() : null) {
                    LM.call(lmIndex);
                    acode = scode;
                    for (int i = 0; i < products.length; i++) {
                        setOriginCodes(products[i], ++acode);
                    }
                    // rcount advances and the tree is updated only when the graph reports that it
                    // stored the products.
                    if (getGraph().store(products, psets, scode, pids)) {
                        getTree().store(++rcount, rid, rids, pids);
                    }
                }
            } catch (Exception e) {
                throw new ReactionException("Error in reaction definition: ID = " + rid + "\n" + e.getMessage(), e);
            }
        }
        // The next step's codes start after this step's range.
        originCode += rsets.length + psets.length;
        return true;
    }

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    class Step {

        SynthesisGraph.Edge edge = null;
        String id = null;
        int rmode = 0;
        int smode = MultiMolSetCounter.MODE_COMBINATORIAL;

        Step(String id, int rmode, int smode) {
            this.id = id;
            this.rmode = rmode;
            this.smode = smode;
        }

        /**
         * Resolved from the graph on first use and cached; an unknown ID fails here, not in init.
         */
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
