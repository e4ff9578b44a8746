package beldetia.descriptors;

import beldetia.struc.Molecule;

import java.io.PrintStream;
import java.util.ArrayList;

public abstract class MDSimilarityResultWriter {
    protected MDSimilarity similarity = null;
    protected PrintStream output = null;
    protected ArrayList queryNames = null;
    protected boolean verbose = false;
    private int nProcessed = 0;
    /**
     * A progress line is printed every verboseFreq processed sets; a value of 0 makes count()
     * throw ArithmeticException.
     */
    private int verboseFreq = 1000;
    protected boolean writesMolecules = false;
    protected Molecule mol = null;
    protected ArrayList labels = null;

    public MDSimilarityResultWriter(){
        queryNames = new ArrayList();
    }

    public void setVerbosity( boolean verbose){
        this.verbose = verbose;
    }

    public void setVerboseFrequency( int verboseFreq){
        this.verboseFreq = verboseFreq;
    }

    public void setQueryName(int queryIndex, String queryName){
        // Inserts at the index, so names must be set in order 0, 1, 2… Setting an index that is
        // already taken shifts the later names.
        queryNames.add(queryIndex, queryName);
    }

    /**
     * Tells if this writer writes molecules BESIDE the descriptor sets
     * or other results. If molecules are to be written, be sure that
     * <code>setMolecule(Molecule m)</code> is called before calls to
     * <code>write</code>.
     * @return true if molecules are to be written together with the descriptor
     * sets (results)
     */
    public boolean writesMolecules(){
        return writesMolecules;
    }

    public String getQueryName(int queryIndex){
        return (String) queryNames.get(queryIndex);
    }

    public void open( MDSimilarity similarity ){
        this.similarity = similarity;
    }

    /**
     * Subclasses which are specialized writers of molecules (like
     * <code>MDSimilaritySDfileWriter</code>) need to extract the molecule from
     * this pointer.
     * @throws RuntimeException if the writer is not capable of handling molecules
     */
    public void setMolecule(Molecule m) throws RuntimeException{
        // Only writers that set writesMolecules accept a molecule.
        if( !writesMolecules )
            throw new RuntimeException("Bad usage: " + getClass().getName() + " cannot write molecules");
        mol = m;
    }

    public abstract void write(MDSet descr, boolean passed);

    public void close(){
        // output must be set by the subclass before close is called.
        output.close();
    }

    protected void count(){
        if(++nProcessed % verboseFreq == 0){
            verboseMsg(nProcessed + " descriptor sets processed" );
        }
    }

    protected void verboseMsg(String msg){
        if(verbose)
            System.out.println(msg);
    }

    /**
     * The label order must match the order in which results are stored: per query, then per
     * descriptor, then per used metric. The metric name is cut to its first 3 characters, e.g.
     * query "q1", descriptor "D" and metric "Metric" give "q1_D_Met"; a metric name shorter than 3
     * characters throws.
     */
    protected void createLabels(MDSet cds){
        labels = new ArrayList();
        for (int q = 0; q < similarity.getNrOfQueries(); q++) {
            if(similarity.isComponentWise()){
                for(int d = 0;  d < cds.size();  d++){
                    MolecularDescriptor descr = cds.getDescriptor(d);
                    String descrName = descr.getShortName();
                    for(int m = 0;  m < descr.getNumberOfMetrics();  m++){
                        if(similarity.isUsedMetric(d,m))
                            labels.add( new String(getQueryName(q) + "_" + descrName + "_" + descr.getMetricName(m).substring(0,3)) );
                    }
                }
            }
            else {
                // One label per query when not in component-wise mode.
                labels.add( new String(getQueryName(q)) );
            }
        }
    }

}
