/*
 * Prints each passing target molecule in SD format, first storing the owning MDSimilarity's
 * dissimilarity coefficients on it as properties. Labels are built once, from the first passing
 * set.
 */
package beldetia.descriptors;

import java.io.PrintStream;

public class MDSimilaritySDfileWriter extends MDSimilarityResultWriter{
    public MDSimilaritySDfileWriter(PrintStream output) {
        super();
        this.output = output;
        writesMolecules = true;
    }

    public void write(MDSet descr, boolean passed){
        // Targets that did not pass, or arrive without a molecule, are not written, but count()
        // still tallies them.
        if(passed && mol != null){
            if(labels == null){
                createLabels(descr);
            }
            storeResults(descr);
            output.print(mol.toFormat("sdf"));
        }
        count();
    }

    public void close(){
        output.close();
    }

    private void storeResults( MDSet cds ){
        // pi walks the labels in the order createLabels built them: query, then descriptor, then
        // used metric.
        int pi = 0;
        for(int q = 0;  q < similarity.getNrOfQueries();  q++){
            if(similarity.isComponentWise()){
                for(int d = 0;  d < cds.size();  d++){
                    MolecularDescriptor descr = cds.getDescriptor(d);
                    for(int m = 0;  m < descr.getNumberOfMetrics();  m++){
                        if(similarity.isUsedMetric(d,m))
                            mol.setProperty((String) labels.get(pi++), "" + similarity.getDissimilarityCoeff(q,d,m));
                    }
                }
            }
            else{
                mol.setProperty((String) labels.get(pi++), "" + similarity.getDissimilarityCoeff(q,0,0));
            }
        }
    }

}
