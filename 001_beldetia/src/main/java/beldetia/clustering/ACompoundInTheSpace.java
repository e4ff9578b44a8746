package beldetia.clustering;

import beldetia.clustering.chemistry.Compound;
import beldetia.clustering.chemistry.Fingerprint;

import java.util.Collections;
import java.util.Vector;

/**
 * A general structure with neighbourhood contacts and clustering information.
 */
final class ACompoundInTheSpace extends Compound {

    // They are used to calculate the distance.
    public float distance = 0F;

    //The index of the compound.
    private int index = -1;

    //The neighbours of the compound.
    private Vector neighbours = new Vector();

    // An index of this class to create indexes of compounds.
    private int compounds = 0;

    //The element count, it is 1 if the compound is not a super-compound
    private int elemCount = 0;

    //reference to the parent cluster
    Cluster cluster = null;

    /**
     * fp belongs to a single compound. fpf holds per-bit averages in [0, 1] for a merged compound,
     * and coordinates are averaged the same way.
     */
    private Fingerprint fp = null;
    private float[] fpf = null;
    private float[] coordinates = null;

    /**
     * Creates an ACompoundInTheSpace. The idea to pack the neighbouring
     * compounds, the clusters and the compounds into an ACompoundInTheSpace
     * means, that we don't need to maintain too many arrays: they are already
     * contained in the ChemicalSpace.
     * Similarly we don't have to put the neighbouring compounds into a rank
     * list, it is practically already sorted.
     * @param  index    The index of the ACompoundInTheSpace.
     * @param  id       The id of the ACompoundInTheSpace.
     * @param  fp       The fingerprint bits of the ACompoundInTheSpace.
     * @param  fplen    The fingerprint length, 0 if there is no fingerprint.
     * @param  coords   The coordinates of the ACompoundInTheSpace.
     */
    public ACompoundInTheSpace(int index, int id, int[] fp, int fplen, float[] coords) {
        super(id);
        this.index = index;
        // A length of 0 leaves fp null, and fingerprint terms are then skipped in distances.
        this.fp = (fplen == 0) ? null : new Fingerprint(fp, fplen);
        coordinates = coords;

        compounds++;
        elemCount = 1;
    }

    public ACompoundInTheSpace(int index, ACompoundInTheSpace a, ACompoundInTheSpace b) {
        // Merged compounds get id -index-1, which is negative for every index ≥ 0. For example,
        // index 5 gives -6.
        super(-index - 1);
        this.index = index;

        compounds++;
        elemCount = a.elemCount + b.elemCount;
        coordWeights(a, b);
    }

    /** Sets a new index of the compound in the data set.
     */
    public void setIndex(int index) {
        this.index = index;
    }

    /** Returns the index of the compound in the data set.
     */
    public int getIndex() {
        return index;
    }

    public float similarity(ACompoundInTheSpace y) {
        return Fingerprint.tanimoto(fp, y.fp);
    }
  /**
   * This function takes two compounds and calculates their distance
   * according to the formula distance = sqrt(fpWeight * |a - b|^2 + eucl^2)
   * * (n1 * n2)/(n1 + n2), where n1, n2 are the number of their elements,
   * a, b are the fingerprints and eucl is the euclidean distance of the
   * coordinates.
   *
   * @param  y The compound y.
   * @param  fpWeight The weight of the fingerprint part.
   *  @return The Ward distance.
   */
    public float wardDistance(ACompoundInTheSpace y, float fpWeight) {
        float d2 = 0;
        int yelems = y.elemCount;

        if (elemCount == 1 && yelems == 1) {
            // Only this side's fingerprint is checked. Both compounds are expected to have
            // fingerprints of the same length, or none.
            if(fp != null)
                d2 += Fingerprint.hamming(fp, y.fp);
        } else if (elemCount == 1 && yelems > 1) {
            if(fp != null) {
                //a is simple compound, b is super
                for (int i = 0; i < fp.length(); i++) {
                    float f = ((fp.get(i)) ? 1F : 0F);
                    float diff = f- y.fpf[i];
                    d2 += diff * diff;
                }
            }
        } else if (elemCount > 1 && yelems == 1) {
            //a is a super compound, b is simple
            if(fpf != null) {
                for (int i = 0; i < y.fp.length(); i++) {
                    float f = ((y.fp.get(i)) ? 1F : 0F);
                    float diff = f - fpf[i];
                    d2 += diff * diff;
                }
            }
        } else {
            //both a and b are super
            if(fpf != null) {
                for (int i = 0; i < fpf.length; i++) {

                    float diff = fpf[i] - y.fpf[i];
                    d2 += diff * diff;
                }
            }
        }

        // The weight scales only the fingerprint part and is applied before the coordinate term is
        // added.
        d2 *= fpWeight;

        if (coordinates != null)
            d2 += euclideanDistanceSquare(y);

        // Scaled by n1*n2/(n1+n2). Two singles give a factor of 1/2, so d2 = 4 yields 1.0. A
        // single against a merge of 3 gives a factor of 3/4.
        return (float) (Math.sqrt(d2) * elemCount * yelems / (elemCount + yelems));
    }

    /** Returns the euclidean distance square between the compounds in the coordinate
     *  space. With x, y as the positions, it is just (x-y)^2.
     */
    public float euclideanDistanceSquare(ACompoundInTheSpace y) {
        // The loop runs over this side's length, so y needs at least as many coordinates.
        if(coordinates == null)
            return 0F;

        float sum = 0F;
        for (int i = 0; i < coordinates.length; i++) {
            float diff = coordinates[i] - y.coordinates[i];
            sum += diff * diff;
        }
        return sum;
    }

    public float euclideanDistance(ACompoundInTheSpace y) {
        return (float) Math.sqrt(euclideanDistanceSquare(y));
    }

    /** Returns the combined distance between the compounds in the coordinate
     *  space. 1-similarity times the fingerprint weight combined with the
     *  euclidean distance of the coordinates of the compounds.
     */
    public float distance(ACompoundInTheSpace y, float tanimotoWeight) {
        float dtanim = 0;
        if(fp != null)
            dtanim = 1F - similarity(y);

        // Without coordinates, 1 - Tanimoto is returned unweighted and without a square root. With
        // T = 0.6, weight 1 and eucl² = 0.16, the result is sqrt(0.56) ≈ 0.748.
        if(coordinates == null)
            return dtanim;

        dtanim *= tanimotoWeight;

        float eucl = euclideanDistanceSquare(y);

        return (float) Math.sqrt(dtanim + eucl);
    }

    /** Sets the coordinate and fingerprint values after fusion of a and b.
     */
    public void coordWeights(ACompoundInTheSpace a, ACompoundInTheSpace b) {
        // A single compound counts as bits of 0/1 with weight 1. A super of 3 with fpf 2/3 merged
        // with a set bit gives (1 + 3·2/3) / 4 = 0.75.
        int newcount = a.elemCount + b.elemCount;
        float[] avg = (a.coordinates == null) ? null : new float[a.coordinates.length];

        // The length comes from a. b must match it. If a has neither fp nor fpf, fpf stays null.
        if(a.fp != null)
            fpf = new float[a.fp.length()];
        else if (a.fpf != null)
            fpf = new float[a.fpf.length];

        if (fpf != null) {
            if (a.elemCount == 1 && b.elemCount == 1) {
                //first time fusion
                for (int i = 0; i < fpf.length; i++) {
                    float sum = (a.fp.get(i) ? 1 : 0) + (b.fp.get(i) ? 1 : 0);
                    fpf[i] = sum / newcount;
                }
            } else if (a.elemCount == 1 && b.elemCount > 1) {
                //a is simple compound, b is super
                for (int i = 0; i < fpf.length; i++) {
                    float sum = (a.fp.get(i) ? 1 : 0) + b.elemCount * b.fpf[i];
                    fpf[i] = sum / newcount;
                        }
            } else if (a.elemCount > 1 && b.elemCount == 1) {
                //a is a super compound, b is simple
                for (int i = 0; i < fpf.length; i++) {
                    float sum = (b.fp.get(i) ? 1 : 0) + a.elemCount * a.fpf[i];
                    fpf[i] = sum / newcount;
                        }
            } else {
                //both a and b are super
                for (int i = 0; i < fpf.length; i++) {
                    // Equal values are copied as they are, so they stay exact.
                    if (a.fpf[i] == b.fpf[i])
                        fpf[i] = a.fpf[i];
                    else {
                        float sum = a.elemCount * a.fpf[i] + b.elemCount * b.fpf[i];
                                fpf[i] = sum / newcount;
                            }
                        }
                    }
        }

        if (avg != null) {
            for (int i = 0; i < avg.length; i++) {
                //identical values need no averaging
                if (a.coordinates[i] == b.coordinates[i])
                    avg[i] = a.coordinates[i];
                else {
                    avg[i] = (a.coordinates[i] * a.elemCount + b.coordinates[i] * b.elemCount) / newcount;
                        }
                    }
                }

        // This is null when a has no coordinates.
        coordinates = avg;
    }
    /**
     * Returns the cluster of this compound, if there is any.
     *
     * @return   The cluster of this compound.
     */
    protected Cluster getCluster() {
        return cluster;
    }

    /**
     *  Returns if this compound has had got neighbours.
     */
    protected boolean hadNeighbours() {
        return (neighbours != null);
    }

    /**
     * Returns if this compound has any other neighbours.
     * @return   True, if the compound has got neighbours. False is returned if the compound
     * doesn't have any neighbours.
     */
    protected boolean hasNeighbours() {
        // Unlike hadNeighbours, an empty vector counts as having none here.
        if (neighbours == null || neighbours.isEmpty()) {
            return false;
        }
        return true;
    }

    /**  Returns a reference of the vector of the neighbouring compounds. It's useful to protect
     * the members of the class. If keeping on using the reference, someone can add compounds to
     * it without using the associated class methods.
     * @return  The vector of the neighbours.
     */
    protected Vector neighbours() {
        return neighbours;
    }

    /**
     * Does a compound belong to the neighbours?
     * @param  c  The compound to be compared.
     */
    public boolean isANeighbour(ACompoundInTheSpace c) {
        // binarySearch expects the vector sorted by the elements' natural order.
        return Collections.binarySearch(neighbours, c) >= 0;
    }


    /** Clears the list of the neighbouring compounds.
     */
    protected void clearNeighbours() {
        if (neighbours != null) {
            neighbours.clear();
        }
    }


    /**
     * Initialises the neighbours list.
     *
     * @param  neighbours  The list of neighbours.
     * @exception  ClusteringException  when it is initialised already.
     */
    protected void initNeighbours(Vector neighbours) throws ClusteringException {
        if (hadNeighbours()) {
            throw new ClusteringException("This compound had got its neighbours already.");
        } else {
            setNeighbours(neighbours);
        }
    }


    /** Sets the neighbours of a compound.
     */
    protected void setNeighbours(Vector neighbours) {
        // Clearing empties the old vector for anyone else holding that reference.
        clearNeighbours();
        this.neighbours = neighbours;
    }

    /**
     *  Collects the nearest neighbourNo compounds of the space, ordered by Ward distance.
     */
    protected void calcNeighbours(ChemicalSpace space, int neighbourNo, float fpWeight) {
        // Keeps up to neighbourNo compounds sorted by ascending Ward distance, with distances
        // parallel to neighbours. neighbourNo must be at least 1.
        clearNeighbours();

        // the maximum of the actual neighbourhood nearness
        float maxDistNeight = Float.MAX_VALUE;
        int j;

        // the distance array
        float[] distances = new float[neighbourNo];
        // initialize it
        for (int i = 0; i < neighbourNo; i++) {
            distances[i] = Float.MAX_VALUE;
        }

        // writing out the neighbours of this compound
        for (int i = 0; i < space.size(); i++) {
            ACompoundInTheSpace e = (ACompoundInTheSpace)space.elementAt(i);

            // this compound is not interesting
            if (e != this) {
                float d = this.wardDistance(e, fpWeight);

                // this compound is nearer than the most distant neighbour
                if (d < maxDistNeight) {
                    // searching the place of the new neighbour
                    j = 0;
                    boolean done = false;
                    do{
                        // The strict comparison places ties after earlier compounds.
                        if (distances[j] > d) {
                            // inserting to place j
                            if (j < neighbours.size()) {
                            	neighbours.insertElementAt(e, j);
                                done = true;
                            } else {
                            	neighbours.add(e);
                                done = true;
                            }
                            if (neighbours.size() > neighbourNo) {
                            	neighbours.removeElementAt(neighbourNo);
                            }

                            // shift subsequent distance one place
                            System.arraycopy(distances, j, distances, j + 1, neighbourNo - 1 - j);
                            // inserting to place j
                            distances[j] = d;
                        }

                    } while ((++j < neighbourNo) && !done);

                    // the neighbourNo'th position
                    maxDistNeight = distances[neighbourNo - 1];
                }
            }
        }

        return;
    }

    protected ACompoundInTheSpace getFirstNeighbour(ChemicalSpace space, int neighbourNo, float fpWeight) {
        if (!hasNeighbours())
            calcNeighbours(space, neighbourNo, fpWeight);

        // If the space holds only this compound, the list stays empty and firstElement throws
        // NoSuchElementException.
        if(neighbours.size() == 0)
            calcNeighbours(space, neighbourNo, fpWeight);

        return (ACompoundInTheSpace) neighbours.firstElement();
    }


    /**
     * Sets the cluster of a compound to the specified one.
     *
     * @param  cluster  The cluster.
     */
    protected void setCluster(Cluster cluster) {
        this.cluster = cluster;
    }

    public float[] coordinates() {
        return coordinates;
    }

    public Fingerprint fingerprint() {
        return fp;
    }

    public void clearData() {
        // fpf of a merged compound is kept.
        fp = null;
        coordinates = null;
    }

    public String toString() {
        return super.toString();
    }

    /**
     * Finalization of the CompoundInTheSpace.
     */
    protected void finalize() {
        clearNeighbours();

        compounds--;
    }
}
