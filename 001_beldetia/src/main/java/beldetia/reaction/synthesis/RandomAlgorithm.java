/*
 * Runs a randomized synthesis. Each call to step picks one configured step at random, then one of
 * its graph edges. It draws reactants for that edge's reactor, runs the reaction, and stores
 * products that pass the product condition through the graph and the tree. init parses the
 * conditions and the Step list, and Step resolves its edges from the graph lazily by ID. In mode
 * 0, a database-backed random iterator, built once from every reactor's reaction reactants,
 * supplies reactants over up to MAX_TRY_IN_DB_MODE tries. Other modes pick uniformly from
 * in-memory molecule sets and write a periodic tab-separated log plus a per-reaction store-count
 * file.
 */
package beldetia.reaction.synthesis;

import beldetia.jep.ConditionException;
import beldetia.jep.MolCondition;
import beldetia.marvin.modules.LicenseManager;
import beldetia.reaction.ReactionException;
import beldetia.reaction.Reactor;
import beldetia.reaction.ReactorConfiguration;
import beldetia.reaction.SynthesisAlgorithm;
import beldetia.reaction.SynthesisGraph;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.XPath;

public class RandomAlgorithm extends SynthesisAlgorithm {

	/**
	 * Period used twice: step flushes statistics and the log every MILESTONE steps, and
	 * stepInDbMode writes a milestone log line every MILESTONE reactant draws.
	 */
	private static int MILESTONE = 100;

	/**
	 * Running total of reactant draws in database mode. Unlike the interval counters it is never
	 * reset, so milestone lines count draws over the whole run.
	 */
	private long N = 0;

	//for statistics in log
	private long logReactions = 0;
	private long logRandomIterator = 0;
	private long logNoReactant = 0;
	private long logNoProduct = 0;
	private long logGenerated = 0;
	private long logDuplicates = 0;
	private long logStatLines = 0;
	private long logConditionFailed = 0;
	/**
	 * Time of the last stat log line; stepInDbMode writes a new line once logStatTime milliseconds
	 * have passed since then. Starting at zero makes the first database step write a line at once.
	 */
	private long time = 0;
	/**
	 * These three hold milliseconds spent storing, drawing random reactants and running the
	 * reactor, summed over one log interval.
	 */
	private long logStoreTime = 0;
	private long logRandomTime = 0;
	private long logReactorTime = 0;

	//progress
	private long reactionCount = 0;
	/**
	 * reactionCount counts reactant-drawing tries in database mode and storeCount counts
	 * successful stores; both only grow and feed the progress line.
	 */
	private long storeCount = 0;

	//=============================================================================================
	//Licensing
	//=============================================================================================

	private static LicenseManager LM = LicenseManager.get();

	static Class randomAlgorithmClass;

	/**
	 * The index returned here is what each product batch passes to LM.call, in both step modes.
	 */
	private static int lmIndex = LM.register(randomAlgorithmClass == null ? randomAlgorithmClass = loadClass("beldetia.reaction.synthesis.RandomAlgorithm") : randomAlgorithmClass, "nWmj78kH", 500);

	//=============================================================================================

	private Random random = new Random();

	/**
	 * Every step parsed in init. steps is either this same array or a filtered copy made by
	 * setExcludedIDs, so exclusions can be lifted again.
	 */
	private Step[] allSteps = null;

	private Step[] steps = null;

	private PrintWriter logStatWriter = null;

	/**
	 * Count of stored reactions per step and edge, indexed like steps and each step's edges; each
	 * inner array is created on that step's first store. Stays null unless setLogStatTime received
	 * a non-negative time.
	 */
	private long[][] stat = null;

	private MolCondition reactantCondition = null;

	private MolCondition productCondition = null;

	/**
	 * Built by initIterator on the first database-mode step, then reused.
	 */
	private DbSetContent.DbMolIterator randomIterator = null;

	private ReactorConfiguration reactorConfig = null;

	/**
	 * Maps [step][edge][reactant slot] to that slot's position in the flat screen array handed to
	 * the random iterator; getRandom is called with this position.
	 */
	private int[][][] screenMolIndex = null;

	/**
	 * Number of reactant draws a database step makes before it counts the reaction as producing
	 * nothing.
	 */
	private static final int MAX_TRY_IN_DB_MODE = 30;

	/**
	 * Reads optional ReactantCondition and ProductCondition elements and one Step per Step child.
	 * A Type other than all or single (case-insensitive), or no Type at all, means any. Edges are
	 * not looked up here, so an unknown step ID only fails when Step.getEdges first runs.
	 */
	protected void init(Element algorithmElement, ReactorConfiguration reactorConfig, ConnectionHandler conn, String name) throws ReactionException {
		super.init(algorithmElement, reactorConfig, conn, name);

		//conditions
		Element condelement = (Element) algorithmElement.selectSingleNode("ReactantCondition");
		this.reactantCondition = createCondition(condelement);
		condelement = (Element) algorithmElement.selectSingleNode("ProductCondition");
		this.productCondition = createCondition(condelement);

		//steps
		ArrayList steplist = new ArrayList();
		XPath path = DocumentHelper.createXPath("Step");
		List list = path.selectNodes(algorithmElement);
		for (Iterator it = list.iterator(); it.hasNext();) {
			Element stepelement = (Element) it.next();

			String id = stepelement.attributeValue("ID");
			String rmodestr = stepelement.attributeValue("Type", "any");
			// 0 = any, 1 = single, 2 = all
			int rmode = 0;
			if (rmodestr.equalsIgnoreCase("all")) {
				rmode = 2;
			} else if (rmodestr.equalsIgnoreCase("single")) {
				rmode = 1;
			}

			steplist.add(new Step(id, rmode));
		}

		this.steps = new Step[steplist.size()];
		steplist.toArray(this.steps);
		// Keeps the full list, so setExcludedIDs always filters from it rather than from an
		// already filtered array.
		this.allSteps = this.steps;

		this.reactorConfig = reactorConfig;
	}//init(Element,ReactorConfiguration,ConnectionHandler,String)

	/**
	 * Runs only in mode 0 and only once. It collects the reaction reactant of every slot of every
	 * edge of the current steps into one flat array, in step, edge, slot order, records each
	 * slot's position in screenMolIndex, and asks the input set for an iterator over it. Example:
	 * two edges with 2 and 1 reactants get positions 0, 1 and 2. Any failure is wrapped in
	 * ReactionException.
	 */
	private void initIterator(ReactorConfiguration reactorConfig) throws ReactionException {
		if (this.mode == 0 && this.randomIterator == null) {
			try {
				int nScreenMols = 0;
				int nReactions = 0;
				// The first pass only sizes the flat array; the second fills it.
				for (int i = 0; i < steps.length; i++) {
					Step step = this.steps[i];
					SynthesisGraph.Edge[] edges = step.getEdges();
					for (int j = 0; j < edges.length; j++) {
						nScreenMols += edges[j].reactor.getReactantCount();
						nReactions++;
					}
				}
				this.screenMolIndex = new int[this.steps.length][][];
				Molecule[] screenMols = new Molecule[nScreenMols];
				int currentScreenMolIndex = 0;
				for (int i = 0; i < steps.length; i++) {
					Step step = this.steps[i];
					SynthesisGraph.Edge[] edges = step.getEdges();
					this.screenMolIndex[i] = new int[edges.length][];
					for (int j = 0; j < edges.length; j++) {
						Reactor reactor = edges[j].reactor;
						int r = reactor.getReactantCount();
						this.screenMolIndex[i][j] = new int[r];
						for (int k = 0; k < r; k++) {
							this.screenMolIndex[i][j][k] = currentScreenMolIndex;
							screenMols[currentScreenMolIndex++] = reactor.getReactionReactant(k);
						}
					}
				}

				// The input set's iterator must be a DbSetContent.DbMolIterator; a
				// ClassCastException is wrapped like any other failure.
				this.randomIterator = (DbSetContent.DbMolIterator) getGraph().getInputSet().iterator(screenMols);
			} catch (Exception e) {
				throw new ReactionException(e);
			}
		}
	}//initIterator(ReactorConfiguration)

	/**
	 * A non-negative time opens name.log.stat for appending, writes the column header and
	 * allocates stat for the current steps. A negative time flushes, closes and drops any open
	 * writer.
	 */
	public void setLogStatTime(long logStatTime) throws IOException {
		super.setLogStatTime(logStatTime);
		if (logStatTime >= 0) {
			// Appending keeps earlier lines, so each call with a non-negative time adds another
			// header to the same file.
			this.logStatWriter = new PrintWriter(new BufferedWriter(new FileWriter(this.name + ".log.stat", true)));
			this.logStatWriter.println("Time\tReactions\tReactorTime/Reactions\tGenerated\t(%)\tDuplicates\t(%)\tNoReactant\t(%)\tNoProduct\t(%)\tRandom\t(%)\tRandomTime\tRandomTime/Random\tStoreTime\tStoreTime/Generated\tConditionFailed\tConditionFailed/Reactions");

			this.logStatWriter.flush();

			this.stat = new long[this.steps.length][];
		} else {
			if (this.logStatWriter != null) {
				this.logStatWriter.flush();
				this.logStatWriter.close();
			}
			this.logStatWriter = null;
		}
	}

	/**
	 * Hands each edge's reactant and product sets for the current steps to addSets, so excluded
	 * steps contribute none.
	 */
	protected void fillSetList() throws ReactionException {
		for (int i = 0; i < this.steps.length; i++) {
			SynthesisGraph.Edge[] edges = this.steps[i].getEdges();
			for (int j = 0; j < edges.length; j++) {
				addSets(edges[j].rnode.sets, edges[j].pnode.sets);
			}
		}
	}//fillSetList()

	/**
	 * Rebuilds steps from allSteps, dropping each step whose ID matches any entry of ids, ignoring
	 * case; null or empty ids restores every step. Example: steps A, B, C with ids {"b"} leave A
	 * and C.
	 */
	public void setExcludedIDs(String[] ids) {
		if (ids == null || ids.length == 0) {
			this.steps = this.allSteps;
		} else {
			ArrayList steplist = new ArrayList(this.allSteps.length);
			for (int i = 0; i < this.allSteps.length; i++) {
				Step step = this.allSteps[i];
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

			this.steps = new Step[steplist.size()];
			steplist.toArray(this.steps);
		}
	}//setExcludedIDs(String[])

	/**
	 * The stop check runs before reacting. Once scount reaches stepCount, the next call rewrites
	 * statistics, flushes the log and returns false without a reaction. The same rewrite and flush
	 * happen every MILESTONE steps.
	 */
	public boolean step() throws ReactionException {
		super.step();
		if ((this.scount % MILESTONE == 0) || (this.scount >= this.stepCount)) {
			if (this.stat != null)
				writeStatistics();
			flushLog();
			if (this.scount >= this.stepCount)
				return false;
		}

		if (this.mode == 0) {
			initIterator(this.reactorConfig);
			return stepInDbMode();
		}

		return stepInMemAndFileMode();
	}//step

	/**
	 * Picks one edge at random, then draws random reactants up to MAX_TRY_IN_DB_MODE times. A try
	 * that fails the reactant condition or gets null products is retried. The first try that
	 * yields products ends the step, whether or not they are stored, and a missing reactant ends
	 * it at once. NoProduct is counted only after every try is used up. Reaction errors are logged
	 * and swallowed, so the run continues.
	 */
	private boolean stepInDbMode() throws ReactionException {
		if (this.logStatWriter != null && System.currentTimeMillis() - this.time >= this.logStatTime) {
			writeLogStatistics();
			this.time = System.currentTimeMillis();
		}

		int allowedTry = MAX_TRY_IN_DB_MODE;
		int index = this.random.nextInt(this.steps.length);
		SynthesisGraph.Edge[] edges = this.steps[index].getEdges();
		int edgeIndex = this.random.nextInt(edges.length);
		SynthesisGraph.Edge edge = edges[edgeIndex];
		Reactor reactor = edge.reactor;
		String rid = reactor.getReactionID();
		MoleculeSet[] rsets = edge.rnode.sets;
		MoleculeSet[] psets = edge.pnode.sets;
		int rmode = this.steps[index].rmode;

		int[] rids = new int[rsets.length];
		int[] pids = new int[psets.length];

		// Only mode single turns setSingle on. Mode all differs from any only by calling react
		// again below.
		reactor.setSingle(rmode == 1);

		// scount grows once per step whatever the outcome, so failed steps still count toward
		// stepCount.
		this.scount++;

		this.logReactions++;
		writeLog("PROCESSING REACTION: " + rid);
		writeProgress("Step: " + this.scount + "      Reaction: " + this.reactionCount + "      Store: " + this.storeCount);

		// originCode sums the reactant and product sets of all edges of earlier steps, so origin
		// codes of different steps stay apart. Example: if step 0 has one edge with 2 reactant
		// sets and 1 product set, a step-1 reaction with two reactants codes them 4 and 5, and its
		// products follow from 6.
		int originCode = 0;
		for (int i = 0; i < index; i++) {
			SynthesisGraph.Edge[] e = this.steps[i].getEdges();
			for (int j = 0; j < e.length; j++) {
				originCode += e[j].rnode.sets.length + e[j].pnode.sets.length;
			}
		}

		Molecule[] reactants = new Molecule[rsets.length];
		int[] lastIndex = new int[reactants.length];
		while (allowedTry-- > 0) {
			this.reactionCount++;
			// acode restarts at originCode on every try, so retries reuse the same codes.
			int acode = originCode;
			for (int k = 0; k < reactants.length; k++) {
				long startTime = System.currentTimeMillis();
				// The slot's screen position from initIterator selects what this reactant is drawn
				// against.
				reactants[k] = this.randomIterator.getRandom(this.screenMolIndex[index][edgeIndex][k]);
				this.logRandomTime += (System.currentTimeMillis() - startTime);
				this.logRandomIterator++;

				if ((++this.N % MILESTONE) == 0)
					writeLog("-M- MileStone-" + this.N);

				if (reactants[k] == null) {
					writeLog("NO REACTANT " + k + " for reaction " + rid);
					this.logNoReactant++;
					// A missing reactant ends the step without using the remaining tries.
					return true;
				}
				lastIndex[k] = this.randomIterator.getLastIndex();
				rids[k] = this.randomIterator.getID();
				setOriginCodes(reactants[k], this.randomIterator.getOriginCodes(), ++acode);
			}

			if (!globalConditionSatisfied(this.reactantCondition, reactants)) {
				writeLog("REACTANT CONDITION CHECK FAILED");
				for (int k = 0; k < reactants.length; k++) {
					writeLog("reactant " + k + ": " + rids[k]);
				}
				this.logConditionFailed++;
				continue;
			}

			writeLog("Trying reactants: " + getDebugStr(rids));

			// scode is the last reactant code. Products are coded from scode + 1, and the same
			// scode is reused for every product batch in mode all.
			int scode = acode;
			reactor.setReactants(reactants);
			try {
				long startTime = System.currentTimeMillis();
				Molecule[] products = reactor.react();
				this.logReactorTime += (System.currentTimeMillis() - startTime);
				if (products == null) {
					writeLog("No products.");
					continue;
				}
				// In mode all, react is called again until it returns null or scount reaches
				// stepCount; other modes stop after one batch.
				while (products != null) {
					LM.call(lmIndex);

					if (globalConditionSatisfied(this.productCondition, products)) {
						acode = scode;
						for (int k = 0; k < products.length; k++) {
							setOriginCodes(products[k], ++acode);
						}

						startTime = System.currentTimeMillis();
						// A false return from store is counted as a duplicate and nothing is added
						// to the tree. After a successful store, pids (passed to store) is what
						// the tree and the log record.
						if (this.getGraph().store(products, psets, scode, pids)) {
							// rcount numbers stored reactions across the run and is
							// pre-incremented, so the first stored reaction is R-1.
							getTree().store(++this.rcount, rid, rids, pids);
							this.storeCount++;
							writeProgress("Step: " + this.scount + "      Reaction: " + this.reactionCount + "      Store: " + this.storeCount);
							this.logStoreTime += (System.currentTimeMillis() - startTime);

							if (this.stat != null) {
								if (this.stat[index] == null)
									this.stat[index] = new long[edges.length];
								this.stat[index][edgeIndex]++;
							}
							writeLog("STORING: \tR-" + this.rcount + "\t" + rid + ":\t" + getDebugStr(rids) + ">> " + getDebugStr(pids));
							this.logGenerated += products.length;
						} else {
							writeLog("PRODUCT DUPLICATES");
							this.logDuplicates++;
						}
					} else {
						writeLog("PRODUCT CONDITION CHECK FAILED");
						for (int k = 0; k < products.length; k++) {
							writeLog("product " + k, products[k]);
						}
						this.logConditionFailed++;
					}
					startTime = System.currentTimeMillis();
					products = rmode == 2 && this.scount < this.stepCount ? reactor.react() : null;
					this.logReactorTime += (System.currentTimeMillis() - startTime);
				}
				// Products, stored or not, end the step without further tries.
				return true;
			} catch (Exception e) {
				System.err.println("ERROR in reaction: " + rid + "\n" + e.getMessage());
				e.printStackTrace(System.err);
				writeLog("ERROR in reaction: " + rid + "\n" + e.getMessage());
				writeLog(e);
				return true;
			}
		}

		writeLog("NO PRODUCTS for reaction: " + rid);
		this.logNoProduct++;
		return true;
	}//stepInDbMode

	/**
	 * True when condition is null or every molecule passes; stops at the first failure, and an
	 * empty array passes. Evaluation errors become ReactionException and abort the step.
	 */
	private boolean globalConditionSatisfied(MolCondition condition, Molecule[] mols) throws ReactionException {
		if (condition == null) {
			return true;
		}
		try {
			for (int i = 0; i < mols.length; i++) {
				if (!condition.check(mols[i])) {
					return false;
				}
			}
			return true;
		} catch (ConditionException e) {
			throw new ReactionException(e);
		}
	}

	/**
	 * Appends each ID followed by a space; e.g. {3, 7} gives "3 7 ".
	 */
	private String getDebugStr(int[] rids) {
		String debugstr = "";
		for (int i = 0; i < rids.length; i++) {
			debugstr += rids[i] + " ";
		}
		return debugstr;
	}//getDebugStr

	/**
	 * Uses the same edge choice and code numbering as the database path. Each reactant is instead
	 * taken uniformly from its reactant set, in a single try. An empty set or a failed reactant
	 * condition ends the step quietly, and reaction errors are rethrown instead of logged. No log
	 * counters or progress lines are touched here.
	 */
	private boolean stepInMemAndFileMode() throws ReactionException {
		int index = this.random.nextInt(this.steps.length);
		SynthesisGraph.Edge[] edges = this.steps[index].getEdges();
		int edgeIndex = this.random.nextInt(edges.length);
		SynthesisGraph.Edge edge = edges[edgeIndex];
		Reactor reactor = edge.reactor;
		String rid = reactor.getReactionID();
		MoleculeSet[] rsets = edge.rnode.sets;
		MoleculeSet[] psets = edge.pnode.sets;
		int rmode = this.steps[index].rmode;

		int[] rids = new int[rsets.length];
		int[] pids = new int[psets.length];

		reactor.setSingle(rmode == 1);

		this.scount++;

		int originCode = 0;
		for (int i = 0; i < index; i++) {
			SynthesisGraph.Edge[] e = this.steps[i].getEdges();
			for (int j = 0; j < e.length; j++) {
				originCode += e[j].rnode.sets.length + e[j].pnode.sets.length;
			}
		}

		int acode = originCode;
		Molecule[] reactants = new Molecule[rsets.length];
		for (int i = 0; i < reactants.length; i++) {
			MolIterator iterator = rsets[i].iterator();
			int n = iterator.size();
			// One empty reactant set makes the reaction impossible, so the step is spent without
			// reacting.
			if (n == 0)
				return true;

			// nextInt(n) yields 0 to n-1; e.g. n = 4 picks one of indexes 0 to 3.
			int t = this.random.nextInt(n);
			reactants[i] = iterator.get(t);
			rids[i] = iterator.getID();
			setOriginCodes(reactants[i], iterator.getOriginCodes(), ++acode);
		}

		if (!globalConditionSatisfied(this.reactantCondition, reactants)) {
			return true;
		}

		int scode = acode;
		reactor.setReactants(reactants);
		try {
			Molecule[] products = reactor.react();
			while (products != null) {
				LM.call(lmIndex);

				if (globalConditionSatisfied(this.productCondition, products)) {
					acode = scode;
					for (int i = 0; i < products.length; i++) {
						setOriginCodes(products[i], ++acode);
					}

					if (this.getGraph().store(products, psets, scode, pids)) {
						getTree().store(++this.rcount, rid, rids, pids);

						if (this.stat != null) {
							if (this.stat[index] == null)
								this.stat[index] = new long[edges.length];
							this.stat[index][edgeIndex]++;
						}
					}
				}
				products = rmode == 2 && this.scount < this.stepCount ? reactor.react() : null;
			}
			return true;
		} catch (Exception e) {
			throw new ReactionException("Error in reaction definition: ID = " + rid + "\n" + e.getMessage(), e);
		}
	}//stepInMemAndFileMode

	/**
	 * Overwrites name.stat with one line per edge of the current steps: reaction ID, a tab, then
	 * stored-reaction count. Edges of steps that never stored show 0.
	 */
	private void writeStatistics() throws ReactionException {
		try {
			FileWriter writer = new FileWriter(this.name + ".stat");
			for (int i = 0; i < this.steps.length; i++) {
				SynthesisGraph.Edge[] edges = this.steps[i].getEdges();
				for (int j = 0; j < edges.length; j++) {
					Reactor reactor = edges[j].reactor;
					String rid = reactor.getReactionID();
					long count = this.stat[i] == null ? 0 : this.stat[i][j];
					writer.write(rid + "\t" + count + "\n");
				}
			}
			writer.close();
		} catch (IOException e) {
			throw new ReactionException(e);
		}
	}//writeStatistics

	/**
	 * Appends one tab-separated line in the header's column order, with percentages of reactions
	 * and per-item averages set to 0 when the divisor is zero. It then resets the interval
	 * counters, so each line covers only the time since the previous one.
	 */
	private void writeLogStatistics() {
		this.logStatWriter.println(new Date() + "\t" + this.logReactions + "\t" + (this.logReactions == 0 ? 0 : (((float) this.logReactorTime) / this.logReactions)) + "\t" + this.logGenerated + "\t" + getPercent(this.logGenerated, this.logReactions) + "\t" + this.logDuplicates + "\t" + getPercent(this.logDuplicates, this.logReactions) + "\t" + this.logNoReactant + "\t" + getPercent(this.logNoReactant, this.logReactions) + "\t" + this.logNoProduct + "\t" + getPercent(this.logNoProduct, this.logReactions) + "\t" + this.logRandomIterator + "\t" + getPercent(this.logRandomIterator, this.logReactions) + "\t" + this.logRandomTime + "\t" + (this.logRandomIterator == 0 ? 0 : (((float) this.logRandomTime) / this.logRandomIterator)) + "\t" + logStoreTime + "\t" + (this.logGenerated == 0 ? 0 : (((float) logStoreTime) / this.logGenerated)) + "\t" + this.logConditionFailed + "\t" + (this.logReactions == 0 ? 0 : (((float) this.logConditionFailed) / this.logReactions)));

		this.logStatWriter.flush();

		this.logReactions = 0;
		this.logRandomIterator = 0;
		this.logNoReactant = 0;
		this.logNoProduct = 0;
		this.logGenerated = 0;
		this.logDuplicates = 0;
		this.logStoreTime = 0;
		this.logRandomTime = 0;
		this.logReactorTime = 0;
		this.logConditionFailed = 0;
	}//writeLogStatistics()

	/**
	 * Integer percentage, truncated, and 0 when all is 0; e.g. 7 of 40 gives 17.
	 */
	private static long getPercent(long item, long all) {
		if (all == 0)
			return 0;
		return (100 * item / all);
	}//getPercent(long,long)

	/**
	 * The base class is closed first, then the stat log writer is flushed and closed.
	 */
	public void close() throws ReactionException {
		super.close();
		if (this.logStatWriter != null) {
			this.logStatWriter.flush();
			this.logStatWriter.close();
		}
	}//close

	/**
	 * One configured step: its ID, its reaction mode and, once resolved, the graph edges carrying
	 * that ID.
	 */
	class Step {
		SynthesisGraph.Edge[] edges = null;
		String id = null;
		int rmode = 0;

		Step(String id, int rmode) {
			this.id = id;
			this.rmode = rmode;
		}//Step(String,int)

		/**
		 * Looks the edges up in the graph on the first call and caches them. An ID with no edges
		 * throws on that first call.
		 */
		SynthesisGraph.Edge[] getEdges() throws ReactionException {
			if (this.edges == null) {
				this.edges = getGraph().getEdges(id);
				if (this.edges.length == 0) {
					throw new ReactionException("No edge with ID: " + id);
				}
			}
			return this.edges;
		}//getEdges
	}//Step

	/**
	 * Turns ClassNotFoundException into NoClassDefFoundError, because it runs during static
	 * initialisation, where a checked exception cannot be thrown.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}//RandomAlgorithm
