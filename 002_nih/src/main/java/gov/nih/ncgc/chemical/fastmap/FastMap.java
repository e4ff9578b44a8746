package gov.nih.ncgc.chemical.fastmap;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A Java implementation of the Fast Map algorithm originally described by C. Faloutsos and K. Lin.
 * 
 * <br>Faloutsos, C., and Lin, K., 1995. FastMap: A fast algorithm for indexing, data-mining and visualisation of
 * traditional and multimedia datasets.  <i>Proc. ACM SIGMOD Conf.</i>, San Jose, CA. 
 */
public class FastMap<T> {
    /** Number of pivot search rounds per dimension. */
    private static final int RECURSE_LEVEL = 100;
    
    /** Per-thread random number generator used for pivot selection. */
    private static ThreadLocal<Random> CONTEXT = new ThreadLocal<Random>() {
        @Override
		protected Random initialValue() {
            return new Random();
        }
    };
    
    /**
     * Set only by embedPCA(int, int); when non-null, project returns PCA-reduced coordinates.
     */
    private PCA pca = null;
    
    /**
     * Row-major layout: coordinate j of item i sits at i*dim + j.
     */
    private double[] coords;
    
    /**
     * Pivot A of dimension j is at index j and pivot B at j + dim; pivotObjs uses the same layout.
     */
    private int[] pivots;
    
    private List<T> pivotObjs;
    
    /**
     * Residual distance between the two pivots of each dimension; a value of zero or below marks a
     * dimension whose coordinates are all zero.
     */
    private double[] pivotDist;
    
    private int dim;
    
    private int pcaDim;
    
    private DataSeq<T> data;
    
    private Metric<T> metric;
    
    private MetricSpace space;

    
    /**
     * Constructor for the FastMap object.
     *
     * @param data Data set (sequence of objects)
     * @param metric Appropriate metric class
     */
    public FastMap(DataSeq<T> data, Metric<T> metric) {
        this.data = data;
        this.metric = metric;
        // construct a cached metric for
        // evaluated embedding distances
        this.space = new CachedMetricSpace<T>(data, metric);
    }

    
    public DataSeq<T> getData() {
        return data;
    }

    
    public Metric<T> getMetric() {
        return metric;
    }

    
    public int getDim() {
        return dim;
    }

    
    /**
     * Embeds the data set into the given number of dimensions.
     *
     * @param dim target dimension
     *
     * @return flat array of coordinates, dim values per item
     */
    public double[] embed(int dim) {
    	// Cleared first so project does not apply a PCA from an earlier embedPCA(int, int) call to
    	// this plain embedding.
    	pca = null;
        // some sanity checks
        if (metric == null) {
            throw new IllegalStateException("No distance metric specified!");
        }
        if (data.size() == 0) {
            throw new IllegalStateException("No data available to perform embedding!");
        }
        
        this.dim = dim; // set dimension	
        pivots = new int[2*dim];
        pivotDist = new double[dim];
        
        // perform embedding (done!)
        coords = embed(dim, space, pivots, pivotDist);
        
        
        // and set pivot objects
        pivotObjs = new ArrayList<T>(pivots.length);
        for (int i = 0; i < pivots.length; i++) {
            pivotObjs.add(data.get(pivots[i]));
        }
        
        return coords;
    }
    
    public double[] embedPCA(int fastmapDim, int pcaDim) {
    	// embed resets pca to null, so the PCA must be built after it returns.
    	double[] oembed = this.embed(fastmapDim);
    	double[][] oembedmatrix = asMatrix(oembed, fastmapDim);
    	pca = new PCA(oembedmatrix);
    	this.pcaDim = pcaDim;
    	double[] nembed = pca.embed(pcaDim);
    	return nembed;
    	
    }
    
    public static double[][] asMatrix(double[] data, int dim) {
    	// Trailing values that do not fill a whole row are dropped: 7 values with dim 3 give 2
    	// rows.
    	int count = data.length / dim;
    	double[][] oembedmatrix = new double[count][dim];
    	for (int j=0; j < count; j++) {
    		for (int i=0; i < dim; i++) {
    			oembedmatrix[j][i] = data[j*dim+i];
    		}
    	}
    	return oembedmatrix;
    }
    
    public static double[] asArray(double[][] data) {
    	// Every row must have the length of row 0; an empty outer array throws
    	// ArrayIndexOutOfBoundsException.
    	double[] full = new double[data.length*data[0].length];
    	int c = 0;
    	for (int j=0; j < data.length; j++) {
    		for (int i=0; i < data[j].length; i++) {
    			full[c] = data[j][i];
    			c++;
    		}
    	}
    	return full;
    }
   
    
    public double[] embedPCA(int dim) {
        pca = null;
        if (metric == null) {
            throw new IllegalStateException("No distance metric specified!");
        }
        if (data.size() == 0) {
            throw new IllegalStateException("No data available to perform embedding!");
        }
        
        this.dim = dim; // set dimension	
        pivots = new int[2*dim];
        pivotDist = new double[dim];
        
        // perform embedding (done!)
        coords = embedPCA(dim, space, pivots, pivotDist);
                
        
        // and set pivot objects
        pivotObjs = new ArrayList(pivots.length);
        for (int i = 0; i < pivots.length; i++) {
            pivotObjs.add(data.get(pivots[i]));
        }
        
        return coords;
    }

    
    public static double[] embed(int dim, MetricSpace space) {
        // No pivots are recorded here, so this result cannot be used to project new objects.
        return embed(dim, space, null, null);
    }

    
    public static <T> double[] embed(int dim, DataSeq<T> data, Metric<T> metric) {
        return new FastMap<T>(data, metric).embed(dim);
    }

    
    /**
     * Classic FastMap: each dimension picks a far-apart pivot pair in the residual space left by
     * the earlier dimensions, then projects every item onto the line through that pair. The
     * generator is reseeded with a fixed value first, so repeated calls on one thread give the
     * same pivots and coordinates.
     */
    private static double[] embed(int dim, MetricSpace M, int[] pivots, double[] pivotDistance) {
    	// reset random number generator
        CONTEXT.get().setSeed(0xdeadbeef);

        
        // get metric space size
        int size = M.size();

        // allocate projection result space
        double[] coords = new double[size * dim];

        // pivot pair
        int[] pv = new int[2];

        // for each dimension
        for (int j = 0; j < dim; j++) {
            // find maximal pivots
            double ab = findMaximalPivots(pv, RECURSE_LEVEL, j, dim, coords, M);

            // only non-zero projection
            if (ab > 0.0) {
            	
                // caching
                double rab2 = 0.5 / ab; // 1/(2 * ab)
                // Law-of-cosines projection x = (ai² + ab² − bi²) / (2·ab); with ab = 4, ai = 2
                // and bi = 2 the item lands at 2, halfway between the pivots.
                double abab = ab * ab; // ab^2

                // projection for each item
                for (int i = 0; i < size; i++) {
                    // projection relative to
                    // pivots
                    double ai = FastMap.projectDistance(i, pv[0], j, dim, coords, M);
                    // Both distances are residual ones, so dimension j depends on coordinates
                    // 0..j−1 already being stored.
                    double bi = FastMap.projectDistance(i, pv[1], j, dim, coords, M);

                    // store projection result
                    coords[(i * dim) + j] = (((ai * ai) + abab) - (bi * bi)) * rab2;
                }
            } else {
                // all coordinates are zero
                // if pivots are zero
                for (int i = 0; i < size; i++) {
                    // ab stays at negative infinity when there is only one item, and is zero when
                    // all residual distances vanish; either way there is no line to project onto.
                    coords[(i * dim) + j] = 0.0;
                }
            }

            // set pivot pair
            if(pivots != null){
            	pivots[j] = pv[0];
            	pivots[j+dim] = pv[1];
            }
            // set pivot pair distance
            if(pivotDistance != null) pivotDistance[j] = ab;
        }

        return coords;
    }
    
    /**
     * Embedding that, per dimension, tries several random pivot pairs and
     * keeps the projection with the largest spread.
     */
    private static double[] embedPCA(int dim, MetricSpace M, int[] pivots, double[] pivotDistance) {
    	// reset random number generator
        CONTEXT.get().setSeed(0xdeadbeef);
        // Reseeded just above, so the random start pivots, and with them the result, repeat from
        // call to call.
        Random rand = CONTEXT.get();

        
        // get metric space size
        int size = M.size();

        // allocate projection result space
        double[] coords = new double[size * dim];
        
        // allocate vars for keeping temp results
        double[] tempProj = new double[size];
        double[] bestProj = new double[size];
        int[] bestPIV = new int[2];
        double bestDist = 0.0;

        // pivot pair
        int[] pv = new int[2];

        // for each dimension
        for (int j = 0; j < dim; j++) {
        	
        	// Negative infinity makes the first trial of each dimension always win, so bestProj
        	// and bestPIV never carry over from the previous dimension.
        	double maxSTDDEV = Double.NEGATIVE_INFINITY;
        	for(int k = 0; k < RECURSE_LEVEL; k++){
        		// Fresh arrays each trial: bestProj and bestPIV keep references to the winning
        		// trial's arrays, and reusing them would overwrite the winner.
        		tempProj = new double[size];
        		pv = new int[2];
        		double stddev = 0.0;
        		double sum = 0.0;
        		// Random start pivot, then one farthest-point search from it, a swap, and a second
        		// search from the point just found.
        		pv[0] = rand.nextInt(size);
        		pv[1] = 0;
        		
        		// find maximal pivots
        		double ab = findMaximalPivot(pv, j, dim, coords, M);
	            switchTwo(pv);
	            ab = findMaximalPivot(pv, j, dim, coords, M);
	            // only non-zero projection
	            if (ab > 0.0) {
	                // caching
	                double rab2 = 0.5 / ab; // 1/(2 * ab)
	                double abab = ab * ab; // ab^2

	                // projection for each item
	                
	                for (int i = 0; i < size; i++) {
	                    // projection relative to
	                    // pivots
	                    double ai = FastMap.projectDistance(i, pv[0], j, dim, coords, M);
	                    double bi = FastMap.projectDistance(i, pv[1], j, dim, coords, M);

	                    // store projection result
	                    tempProj[i] = (((ai * ai) + abab) - (bi * bi)) * rab2;
	                    sum += tempProj[i];
	                }
	            	double mean = sum / size;	                
		            
		            for(int i = 0; i < size; i++){
		            	// Sum of squared deviations rather than a true standard deviation; with
		            	// size fixed, it ranks trials the same way the variance would.
		            	stddev += Math.pow(mean-tempProj[i], 2);
		            }
		            
	        	} else {
	        		stddev= 0.0;
	        		
		            for (int i = 0; i < size; i++) {
		            	tempProj[i] = 0;
		            }
	        	}
	        	//pick projection with most spread
	        	if(stddev > maxSTDDEV){
	        		maxSTDDEV = stddev;
	        		bestProj = tempProj;
	        		bestPIV = pv;
	        		bestDist = ab;
	        	}
	            
        	}
        	
        	//save best projection;
        	for(int i = 0; i < size; i++){
        		coords[(i * dim) + j] = bestProj[i];
        	}

            // set pivot pair
            if(pivots != null){
            	pivots[j] = bestPIV[0];
            	pivots[j+dim] = bestPIV[1];
            }
            // set pivot pair distance
            if(pivotDistance != null) pivotDistance[j] = bestDist;
        }

        return coords;
    }

    
    /**
     * Projects a query object into the current embedding.
     *
     * @param query object to project
     * @param embed output array of length dim
     *
     * @return the projected coordinates
     */
    public double[] project(T query, double[] embed) {
        // Requires a prior embed call, which fills pivotObjs, pivots, coords and pivotDist.
        if ((pivotObjs == null) || (metric == null)) {
            throw new IllegalStateException("Invalid query mode; no data available for projection!");
        }
        if (embed.length != dim) {
            throw new IllegalArgumentException("Invalid input coordinate dimension!");
        }

        // for each dimension
        for (int j = 0; j < dim; j++) {
            int pa = pivots[j];
            int pb = pivots[j+dim];

            T objA = pivotObjs.get(j);
            T objB = pivotObjs.get(j+dim);
            double ab = pivotDist[j];

            // if pivots are not zero
            if (ab > 0.0) {
                double rab2 = 0.5 / ab; // 1 / (2 * ab)
                double abab = ab * ab; // ab^2

                // The query is not part of the data set, so its distances go through the metric
                // directly instead of the cached space.
                double da = metric.compute(objA, query); // get distance of query to pa

                // adjust projection of the query for the current dimension
                for (int i = 0; i < j; i++) {
                    // Same residual correction as projectDistance, using the query's own earlier
                    // coordinates, so embed[0..j−1] must be filled before dimension j.
                    double x = embed[i] - coords[(pa * dim) + i];
                    da = Math.sqrt(Math.abs((da * da) - (x * x))); // correct query distance
                }

                double db = metric.compute(objB, query); // get distance of query to pb

                // adjust projection of the query for the current dimension
                for (int i = 0; i < j; i++) {
                    double x = embed[i] - coords[(pb * dim) + i];
                    db = Math.sqrt(Math.abs((db * db) - (x * x))); // correct query distance
                }

                // compute projection result
                embed[j] = (((da * da) + abab) - (db * db)) * rab2;
            } else {// if pivots are zero
                embed[j] = 0.0;
            }
        }
        if(pca != null){
        	// The PCA result is returned; embed still holds the raw FastMap coordinates.
        	return pca.project(embed, pcaDim);
        }
        return embed;
    }

    
    public double[] project(T query) {
        // A new array per call, so results of separate queries do not share storage.
        return project(query, new double[dim]);
    }

    /**
     * Used so that the last point found becomes the anchor of the next search.
     */
    private static void switchTwo(int[] pv) {
    	int tmp = pv[1];
		pv[1] = pv[0];
		pv[0] = tmp;
	}

    /**
     * Sets pv[1] to the item farthest from pv[0] in the residual space.
     *
     * @return the distance between the pivots
     */
    private static double findMaximalPivot(int[] pv, int h, int k, double[] X, MetricSpace M) {
        // If pv[0] is the only item, max stays at negative infinity and pv[1] is left unchanged.
        double max = Double.NEGATIVE_INFINITY;
        int size = M.size();

        for (int j = 0; j < size; j++) {
            // if distinct
            if (pv[0] != j) {
                double x = projectDistance(pv[0], j, h, k, X, M);
                if(x > max){
                    max = x;
                    pv[1] = j;
                }
            }
        }
        return max;
    }

    
    /**
     * Alternates farthest-point searches from both pivots to find a distant pair.
     *
     * @return the distance between the resulting pivots
     */
    private static double findMaximalPivots(int[] pv, int niters, int h, int k, double[] X,
                                            MetricSpace M) {
        double max = Double.NEGATIVE_INFINITY;
        Random rand = CONTEXT.get();
        int size = M.size();

        // The swap below makes the random index the first anchor, so item 0 only serves as a
        // placeholder.
        pv[0] = 0;
        pv[1] = rand.nextInt(size); // get random index for pv[1]

        // 2*niters alternating searches, each a full pass over the items: 200 passes with
        // RECURSE_LEVEL 100. The pair and distance returned are those of the last search.
        for (int i = 0; i < (2 * niters); i++) {
        	switchTwo(pv);
        	max = findMaximalPivot(pv, h, k, X, M);


        }
        return max;
    }

    
    /**
     * Distance between items a and b after removing the first h embedded coordinates.
     */
    private static double projectDistance(int a, int b, int h, int k, double[] X, MetricSpace M) {
        double d = M.getValue(a, b);

        int aindex = a * k;
        int bindex = b * k;

        // Each earlier coordinate removes its squared difference: with d = 5 and a difference of 3
        // in one earlier coordinate, the residual is 4.
        for (int i = 0; i < h; i++) {
            double ab = X[aindex + i] - X[bindex + i];
            // abs keeps the square root defined when rounding or a non-Euclidean metric drives d²
            // − ab² below zero.
            d = Math.sqrt(Math.abs((d * d) - (ab * ab)));
        }

        return d;
    }

    
    public MetricSpace getMetricSpace() {
        return space;
    }
    

    public static void main(String[] argv) throws Exception {
        Metric<double[]> euclidean = new Euclidean();
        DataSource data = new DataSource();

        double sqr2 = Math.sqrt(2);

        // Demo: 100 points on a helix (cos t, sin t, t) with t = i/√2, embedded in 3 dimensions.
        for(int i = 0; i < 100; i++){
        	double[] x = new double[3];
        	x[2] = i/sqr2;
        	x[0] = Math.cos(x[2]);
        	x[1] = Math.sin(x[2]);
        	data.add(x);
        }
        
        FastMap<double[]> fm = new FastMap<double[]>(data, euclidean);
        int dim = 3;
        double[] coords = fm.embed(dim);
        
        
        for(int i = 0; i < data.size(); i++){
        	for(int k = 0; k < dim; k++){
        		System.out.print(coords[i*dim+k] + " ");
        	}
        	System.out.println("");
        }

        System.out.println("\n");
        
        // Points 101..199 lie outside the data set and are placed with project.
        for(int i = 101; i < 200; i++){
        	double[] x = new double[3];
        	x[2] = i/sqr2; 
        	x[0] = Math.cos(x[2]);
        	x[1] = Math.sin(x[2]);
        	coords = fm.project(x);
        	System.out.print(coords[0]);
        	for(int j = 1; j < dim; j++) System.out.print(" " + coords[j]);
        	System.out.println();
        }

        System.out.println("\n");
        
        // Points 0..49 are in the data set; projecting them follows the same arithmetic as their
        // stored rows, so this block can be checked against the first one.
        for(int i = 0; i < 50; i++){
        	double[] x = new double[3];
        	x[2] = i/sqr2;
        	x[0] = Math.cos(x[2]);
        	x[1] = Math.sin(x[2]);
        	coords = fm.project(x);
        	System.out.print(coords[0]);
			for(int j = 1; j < dim; j++) System.out.print(" " + coords[j]);
        	System.out.println();
        }
    }
    
}
