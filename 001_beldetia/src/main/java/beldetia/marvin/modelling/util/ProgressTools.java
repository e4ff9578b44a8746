/*
 * Splits one progress monitor into several weighted child monitors, and adapts a host progress
 * monitor to the ProgressMonitor interface. forkPM builds a ForkProgressMonitorRoot that owns
 * per-fork state and returns one anonymous monitor per fork, each forwarding init, set and close
 * with its own index. The root maps every fork's local progress into its share of a fixed range of
 * MAXFORROOT units and reports the sum of all shares to the parent, so the parent only ever sees
 * one growing value.
 */
package beldetia.marvin.modelling.util;

import beldetia.marvin.util.MProgressMonitor;

public class ProgressTools {

    public static ProgressMonitor [] forkPM(ProgressMonitor root, double[] weights, double[] initialPart) {
        double w_norm[] = new double[weights.length];
        double min = weights[0];
        for (int i=0;i<weights.length;i++) if (weights[i]<min) min = weights[i];
        if (min==0.0) min = 1.0;
        for (int i=0;i<weights.length;i++) w_norm[i] = weights[i]/min;
        final ForkProgressMonitorRoot froot = new ForkProgressMonitorRoot(root, w_norm.length, weights, initialPart);
        // ibuf is a mutable holder the anonymous classes can read; each monitor copies its current
        // value into selfIndex when created, so fork i keeps index i after the loop moves on.
        final IntegerBuffer ibuf = new IntegerBuffer();
        ProgressMonitor [] ret = new ProgressMonitor[froot.forks];
        for (ibuf.v=0; ibuf.v < ret.length; ibuf.v++) {
            ret[ibuf.v] = new ProgressMonitor() {
                int selfIndex = ibuf.v;
                public void init(int maxValue) {
                    froot.initCallback(selfIndex, maxValue);
                }
                public void set(int value) {
                    froot.setCallback(selfIndex, value);
                }
                public void close() {
                    froot.closeCallback(selfIndex);
                }
            };
        }
        return ret;
    }

    /**
     * A single fork with half of the remaining range as allocation: each new init of the returned
     * monitor continues from where the parent stands and moves it at most halfway toward the end,
     * so restarting the child never moves the parent backwards.
     */
    public static ProgressMonitor encapsulateResetablePM(ProgressMonitor pm) {
        return forkPM(pm, new double[] {1.0}, new double[] {0.5})[0];
    }

	/**
	 * Adapts an MProgressMonitor: only the first init reaches it, values are passed on only if
	 * they do not go below the previous one and are clamped to the init maximum, and a false
	 * result from setProgressValue triggers the canceller when one is given.
	 */
	public static class MProgressMonitorHolder implements ProgressMonitor {
		private MProgressMonitor pmon;;
		private String initString;
		private int initvalue;
		private boolean inited=false;
		private int lastSetValue;
		private Canceller canceller;
		private boolean printDebugs = false;
		public MProgressMonitorHolder(MProgressMonitor pmon,String s,Canceller c) {
			this.pmon=pmon;
			initString=s;
			canceller=c;
		}
		public void printDebugs() {
			printDebugs = true;
		}
		/**
		 * Closing reports the maximum, so the host shows completion; before init it does nothing.
		 */
		public void close() {
				if (inited) set(initvalue);
		}
		public void init(int maxValue) {
			if (!inited) {
                if (printDebugs) System.err.println("MProgressMonitor inited with max=" + maxValue);
				inited=true;
				initvalue=maxValue;
				pmon.initProgressMonitor(initString,0,maxValue);
				return;
			}
			if (printDebugs) System.err.println("MProgressMonitor reinit atempted.");
		}
		public void set(int value) {
			if (value>=lastSetValue) {
				if (value>initvalue)
					value=initvalue;
				boolean b = pmon.setProgressValue(value);
				lastSetValue=value;
                if (printDebugs) System.err.println("MProgressMonitor set to " + value);
				if (!b) {
					if (canceller!=null) {
                        canceller.set();
                        if (printDebugs) System.err.println("MProgressMonitor cancel signed");
                    }
				}
			} else {
                if (printDebugs) System.err.println("MProgressMonitor invalid set attempted.");
            }
		}
	}

	static class ForkProgressMonitorRoot {

        /**
         * Total units the root monitor is given, divided among forks by weight.
         */
        public static final int MAXFORROOT = 10000000;

        int forks = 0;
        ProgressMonitor rootm = null;
        double[] weights;
        double[] allocPart;
        int rootstate = 0;      // 0:not initialized;     1:initialized;     2:finalized (all forks reached max)
        int rootinitvalue = 0;

        int[] state;            // 0:not initialized;     1:initialized;     2:closed

        /**
         * Per fork: maxInit is its share of the root range, lastZero and lastMax bound the slice
         * the current init cycle may use, lastCalc holds the units reported so far, lastInit the
         * child's own maximum and lastSet the floor a new value must reach.
         */
        int[] maxInit;
        int[] lastZero;
        int[] lastMax;
        int[] lastCalc;
        int[] lastInit;
        int[] lastSet;

        void printoutState(int index) {
            System.err.println("          index=" + index + "   state=" + state[index] + " wights=" + weights[index] + " allocPart=" + allocPart[index]);
            System.err.println("              last0=" + lastZero[index] + " lastC=" + lastCalc[index] + " lastMax=" + lastMax[index]);
            System.err.println("              lastSet=" + lastSet[index] + " lastInit=" + lastInit[index]);
        }

        boolean rootinited=false;
        boolean printDebug = false;

        public ForkProgressMonitorRoot(ProgressMonitor root, int forks, double[] weights, double [] initialPart) {
			this.forks=forks;
			rootm=root;
			// Without initial parts, each fork gets 0.5, and non-positive weights in the caller's
			// array are replaced by 1.0.
			if (initialPart==null) {
				initialPart=new double[forks];
				for (int i=0;i<forks;i++) {
					if (weights[i]<=0.0) weights[i]=1.0;
					if ((initialPart[i]<=0.0)||(initialPart[i]>1.0)) initialPart[i]=0.5;
				}
			}
            this.weights=(weights==null)?(new double[forks]):weights;
            this.allocPart=(initialPart==null)?(new double[forks]):initialPart;
            this.state =new int[forks];
            maxInit=new int[forks];
            lastInit=new int[forks];
            lastSet=new int[forks];
            lastZero=new int[forks];
            lastMax=new int[forks];
            lastCalc=new int[forks];
        }

        void initCallback(final int index, int max) {
            if (printDebug) {
                System.err.println("Init[" + index +  "] with max=" + max);
                printoutState(index);
            }
            // The first init of any fork starts the root: shares are computed, that fork's slice
            // is set, and the parent is initialized with the share total; afterwards the root
            // stays in state 1.
            switch (rootstate) {
                case 0: // root not inited
                    switch (state[index]) {
                        case 0: {
                            lastInit[index] = max;
                            state[index] = 1;
                            double wsum=0.0;
                            for (int i=0; i<forks; i++) wsum += weights[i];
                            int maxInitsSum = 0;
                            for (int i=0; i<forks; i++) {
                                // Example: weights {1, 3} give shares 2,500,000 and 7,500,000 of
                                // 10,000,000, and with allocPart 0.5 the first fork's slice ends
                                // at 1,250,000.
                                maxInit[i] = (int) (MAXFORROOT * weights[i] / wsum);
                                maxInitsSum += maxInit[i];
                            }
                            lastZero[index] = 0;
                            lastSet[index] = 0;
                            lastCalc[index] = 0;
                            lastMax[index] = (int)(((double)maxInit[index] - (double)lastZero[index]) * allocPart[index] + (double)lastZero[index]);
                            rootinitvalue=maxInitsSum;
                            rootm.init(rootinitvalue);
                            rootstate = 1;
                            return ;
                        }
                        case 1:
                            lastInit[index] = max;
                            return ;
                        case 2: // closed -> ERROR
                            return ;
                    }
                    return ;
                case 1: // wait for set callback
                    switch (state[index]) {
                        case 0: // -> ERROR
                            return ;
                        case 1:
                            // A re-init starts a new slice at the units already reached and ends
                            // it allocPart of the way to the fork's share: from 500,000 with share
                            // 2,500,000 and 0.5, the new end is 1,500,000.
                            lastZero[index] = lastCalc[index];
                            lastSet[index] = 0;
                            // lastCalc stays
                            // max changes:
                            lastMax[index] = (int)(((double)maxInit[index] - (double)lastZero[index]) * allocPart[index] + (double)lastZero[index]);
                            lastInit[index] = max;
                            return ;
                        case 2: // closed -> ERROR
                            return ;
                    }
                case 2: // root is closed  ->  ERROR
                    return ;
            }
        }

        /**
         * Closing is a set to the child's own maximum, which completes the fork's share.
         */
        void closeCallback(int index) {
            if (printDebug) {
                System.err.println("Close[" + index +  "]");
                printoutState(index);
            }
            setCallback(index, lastInit[index]);
        }

        void setCallback(final int index, int value) {
            if (printDebug) {
                System.err.println("Set[" + index +  "] to=" + value);
                printoutState(index);
            }
            switch (rootstate) {
                case 0: // root not inited
                    if (printDebug) System.err.println("    root not inited");
                    return ;
                case 1: // wait for set callback
                    switch (state[index]) {
                        case 2: // closed
                            if (printDebug) System.err.println("    item reached max");
                            return ;
                    }
                    // Values below lastSet are ignored; a value at or above the child's maximum
                    // closes the fork and credits its whole share, and once every fork is closed
                    // the root stops accepting updates.
                    if (value < lastSet[index]) {
                        if (printDebug) System.err.println("    try to set smaller");
                        return ;
                    }
                    if (value >= lastInit[index]) {
                        state[index] = 2;
                        lastCalc[index] = maxInit[index];
                        {
                            boolean allmax=true;
                            for (int i=0;i<forks;i++) {
                                if (state[i] != 2) {
                                    allmax=false;
                                    break;
                                }
                            }
                            if (allmax) rootstate=2;
                        }
                    } else {
                        // Otherwise the value maps linearly into the slice, with a zero maximum
                        // treated as 1: value 40 of 100 in a slice 0..1,250,000 gives 500,000;
                        // results that would move backwards or pass the slice end are dropped.
                        double li = (double)lastInit[index];
                        if (li == 0.0) li = 1.0;
                        int newlc = lastZero[index] + (int)(((double)lastMax[index] - (double)lastZero[index]) * (double)value / li);
                        if ((newlc >= lastCalc[index]) && (newlc <= lastMax[index])) lastCalc[index] = newlc;
                    }
                    {
                        // The parent always receives the sum of all forks' reported units.
                        int newset = 0;
                        for (int i=0; i<forks; i++) newset += lastCalc[i];
                        rootm.set(newset);
                    }
                    return ;
                case 2: // reached max
                    if (printDebug) System.err.println("    root reached max");
                    return ;
            }
        }

	}

}
