/*
 * Combines several reactant producers into a stream of reactant sets, one reactant per producer,
 * in the order the producers were added. addProducer is allowed only until the current set is
 * first filled. Each nextSet call returns a copy of the current set and then advances it, either
 * like an odometer over all combinations or in lockstep across producers. A null return means the
 * sets are exhausted, and cleanup releases every producer.
 */
package beldetia.jchem.cartridge.servlets.react.tant_producer;

import beldetia.jchem.cartridge.servlets.react.Reactant;

import java.io.IOException;

public class ReactantSetProducer {
    public static final int MATCHING_COMBINATORIAL = 0;
    public static final int MATCHING_SEQUENTIAL = 1;

    private int matchingMethod = MATCHING_COMBINATORIAL;
    private ReactantProducer[] reactantProducers;
    /**
     * The set that the next nextSet call returns, or null once no more sets exist. It is changed
     * in place, so callers receive clones.
     */
    private Reactant[] nextSet;
    private boolean ignoreErrors;

    public boolean initialized;

    protected boolean hasSqlProducer;

    public ReactantSetProducer(int matchingMethod, boolean ignoreErrors) {
        this.matchingMethod = matchingMethod;
        this.ignoreErrors = ignoreErrors;
    }

    public void addProducer(ReactantProducer reactantProducer) {
        if (initialized) {
            throw new IllegalStateException("This "+ReactantSetProducer.class.getName()+"is already initialized, accepts no more producers");
        }

        // The array grows by one per call and keeps producers in insertion order, which is also
        // the order of slots in each set.
        if (reactantProducers == null) {
            reactantProducers = new ReactantProducer[1];
            reactantProducers[0] = reactantProducer;

        } else {
            int len = reactantProducers.length;

            ReactantProducer[] tmp = new ReactantProducer[len+1];
            System.arraycopy(reactantProducers, 0, tmp, 0, len);
            tmp[len] = reactantProducer;

            reactantProducers = tmp;
        }

        if (reactantProducer instanceof SqlReactantProducer) {
            hasSqlProducer = true;
        }
    }

    public boolean hasSqlProducer() {
        return hasSqlProducer;
    }

    private void initCurrentSet() throws Exception {
        nextSet = new Reactant[reactantProducers.length];
        for (int i = 0; i < reactantProducers.length; i++) {
            ReactantProducer rtantProducer = reactantProducers[i];
            nextSet[i] = getNextReactant(rtantProducer);
        }            

        initialized = true;
    }

    private Reactant getNextReactant(ReactantProducer rtantProducer) throws Exception {
        // With ignoreErrors, an IOException from a producer skips that reactant and the next one
        // is tried; other exceptions propagate.
        for (;;) {
            try {
                return rtantProducer.nextReactant();
            } catch (IOException ioException) {
                if (!ignoreErrors) {
                    throw ioException;
                }
                continue;
            }
        }
    }

    public synchronized Reactant[] nextSet() throws Exception {
        if (!initialized) {
            initCurrentSet();
        }
        if (nextSet == null) {
            return null;
        }

        // The copy is taken before advancing, so later changes to nextSet do not reach the caller.
        Reactant[] currentSet = cloneSet(nextSet);

        calcNextSet();

        return currentSet;
    }

    private Reactant[] cloneSet(Reactant[] set) {
        Reactant[] clone = new Reactant[set.length];
        for (int i = 0; i < set.length; i++) {
            clone[i] = (Reactant) set[i].clone();
        }
        return clone;
    }

    private void calcNextSet() throws Exception {
        switch (matchingMethod) {

        case MATCHING_COMBINATORIAL:
            int currentProducerIdx = reactantProducers.length-1;
            roll(currentProducerIdx);
            break;
          
          case MATCHING_SEQUENTIAL:
              roll();  
            break;

        default:
            new IllegalArgumentException("Unkown matching method: "+matchingMethod);
        }
    }

    /**
     * Sequential mode: every producer advances once per call, and a producer that runs out keeps
     * its last reactant in its slot. The sets end only when all producers run out in the same
     * round. With A giving a1,a2 and B giving b1, the sets are [a1,b1], then [a2,b1], then null.
     */
    private void roll() throws Exception {
        int exhaustedCount = 0;

        for (int i = 0; i < reactantProducers.length; i++) {
            ReactantProducer reactantProducer = reactantProducers[i];

            Reactant rtant = getNextReactant(reactantProducer);
            if(rtant==null) {
                exhaustedCount++;
                continue;
            }
            nextSet[i] = rtant;
        }

        if (exhaustedCount==reactantProducers.length){
            nextSet=null;
        }

    }

    /**
     * Combinatorial mode, starting at the last producer: advance it; if it is exhausted, advance
     * the previous one recursively, then restart this one and take its first reactant. With A
     * giving a1,a2 and B giving b1,b2, the sets are [a1,b1], [a1,b2], [a2,b1], [a2,b2], then null
     * once A is exhausted.
     */
    private void roll(int currentProducerIdx) throws Exception {
        ReactantProducer currentProducer = reactantProducers[currentProducerIdx];

        if (setNextReactant(currentProducer, currentProducerIdx)) {
            return;
        }
        // current producer exhausted
        // there is no more products in rp[0]
        if (currentProducerIdx == 0) {
            nextSet = null;
            return;
        }

        // calc next set for previous reactant producer
        roll(currentProducerIdx - 1);
        // An exhausted earlier producer ends everything, so this producer is not restarted.
        if (nextSet==null) {
            return;
        }

        // restart current reactant producer and set next reactant
        currentProducer.restart();
        setNextReactant(currentProducer, currentProducerIdx);
    }

    private boolean setNextReactant(ReactantProducer currentProducer,
            int currentProducerIdx) throws Exception {
        Reactant nextRtant = getNextReactant(currentProducer);
        if (nextRtant == null) {
            return false;
        }
        nextSet[currentProducerIdx] = nextRtant;
        return true;
    }

    public void cleanup() {
        for (int i = 0; i < reactantProducers.length; i++) {
            ReactantProducer rp = reactantProducers[i];
            rp.cleanup();
        }

    }

}
