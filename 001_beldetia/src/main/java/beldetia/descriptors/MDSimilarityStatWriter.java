package beldetia.descriptors;

import java.io.PrintStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Writes out candidate pairs for all the used dissimilarity metrics of an MDSimilarity object
 */

public class MDSimilarityStatWriter extends MDSimilarityResultWriter {
    private final static int DEFAULT_OUTPUT_PRECISION = 2;
    private final static String separator = "\t";

    private NumberFormat decimalForm;
    private boolean printId = false;
    private boolean printNaturalId = false;
    private String naturalIdName = "ID";

    /**
     * Must be set through setD1D2 before write is called. Each is indexed [q1][q2] with q2 < q1,
     * so only the lower triangle of each matrix is read.
     */
    private float[][] d1 = null;
    private float[][] d2 = null;

    /**
     * Creates a MDSimilarityStatWriter with an output PrintStream.
     * Only used dissimilarity metrics will be written out.
     */
    public MDSimilarityStatWriter(PrintStream output) {
        this.output = output;
        this.decimalForm = NumberFormat.getInstance();
        setPrecision(DEFAULT_OUTPUT_PRECISION);
    }

    /**
     * Creates a MDSimilarityStatWriter with an output PrintStream and the given
     * number of decimal digits.
     */
    public MDSimilarityStatWriter(PrintStream output, int precision) {
        this.output = output;
        this.decimalForm = NumberFormat.getInstance();
        setPrecision(precision);
    }

    /**
     * Sets the number of decimal digits printed for dissimilarity coefficients
     */
    public void setPrecision(int precision) {
        // Precision is applied only when the locale's NumberFormat is a DecimalFormat. Otherwise
        // the format keeps its own digit settings.
        if (decimalForm instanceof DecimalFormat) {
            decimalForm.setMinimumFractionDigits(precision);
            decimalForm.setMaximumFractionDigits(precision);
            decimalForm.setGroupingUsed(false);
            //locale friendly (force period as decimal separator)
            ((DecimalFormat) decimalForm).getDecimalFormatSymbols().setDecimalSeparator('.');
        }
    }

    /**
     * Sets the printing of the Id column in the header written by <code>open()</code>.
     */
    public void setPrintId(boolean printId) {
        this.printId = printId;
    }

    /**
     * Sets the pairwise query dissimilarity matrices for the first and second descriptor component.
     */
    public void setD1D2(float[][] d1, float[][] d2) {
        this.d1 = d1;
        this.d2 = d2;
    }

    /**
     * Sets the printing of the natural id column in the header written by <code>open()</code>.
     * The default <code>naturalIdName</code> is "ID".
     */
    public void setPrintNaturalId(boolean printNaturalId) {
        this.printNaturalId = printNaturalId;
    }

    /**
     * Sets the column header for the natural id column.
     */
    public void setNaturalIdName(String idName) {
        this.naturalIdName = idName;
    }

    /**
     * Writes out a header with the optional id columns and the labels of the used metrics for each query
     */
    public void open(MDSimilarity cdSimilarity) {
        // The header is built from similarity, so the base open runs before anything is printed.
        super.open(cdSimilarity);
        if (printId) {
            output.print("id");
        }
        if (printNaturalId) {
            // The separator goes only between the two id columns. With neither column, the line
            // starts with a separator before the first label.
            if (printId) {
                output.print(separator);
            }
            output.print(naturalIdName);
        }
        int nQueries = similarity.getNrOfQueries();
        // Query 0 is the layout sample, and every query is assumed to share its descriptors and
        // metrics. It is read even when the query count is zero.
        MDSet sample = similarity.getQuery(0);
        createLabels(sample);
        // pi keeps counting across queries, so labels needs one entry per used metric per query,
        // in query, descriptor, metric order.
        int pi = 0;
        // Print queries
        for (int q = 0; q < nQueries; q++) {
            for (int d = 0; d < sample.size(); d++) {
                MolecularDescriptor descr = sample.getDescriptor(d);
                for (int m = 0; m < descr.getNumberOfMetrics(); m++) {
                    if (similarity.isUsedMetric(d, m))
                        output.print(separator + labels.get(pi++));
                }
            }
        }
        output.println();
    }

    /**
     * Writes out the query pairs for which the first component's dissimilarity between the queries
     * exceeds one of its dissimilarities to the molecule, while the second component's is below both.
     */
    public void write(MDSet descr, boolean passed) {
        // Pairs each query with every lower-indexed one, so each unordered pair is visited once.
        for (int q1 = 0; q1 < similarity.getNrOfQueries(); q1++) {
            descr.getDescriptor(0);
            // The metric indexes are fixed: metric 1 of component 0 and metric 2 of component 1.
            // Both must exist in the similarity object.
            int m1 = 1;
            descr.getDescriptor(1);
            int m2 = 2;
            float d1tq1 = similarity.getDissimilarityCoeff(q1, 0, m1);
            for (int q2 = 0; q2 < q1; q2++) {
                float d1tq2 = similarity.getDissimilarityCoeff(q2, 0, m1);
                // The first component only needs to exceed one of the two molecule
                // dissimilarities.
                if (d1[q1][q2] > d1tq1 || d1[q1][q2] > d1tq2) {
                    float d2tq1 = similarity.getDissimilarityCoeff(q1, 1, m2);
                    float d2tq2 = similarity.getDissimilarityCoeff(q2, 1, m2);
                    // The second component must be below both molecule dissimilarities.
                    if (d2[q1][q2] < d2tq1 && d2[q1][q2] < d2tq2) {
                        // Row: id, q1, q2, then the three d1 values. After three spaces come the
                        // three d2 values, their three d1/d2 ratios and, after three more spaces,
                        // the pair ratio divided by each molecule ratio. Values are printed raw,
                        // not through decimalForm. Example: d1tq1=0.4, d2tq1=0.2 gives ratio 2.0.
                        // A pair with d1=0.6, d2=0.1 gives 6.0, and 6.0/2.0 = 3.0. A zero d2
                        // yields Infinity or NaN, not an exception.
                        output.print(descr.getId() + " " + q1 + " " + q2 + " ");
                        output.print(d1tq1);
                        output.print(' ');
                        output.print(d1tq2);
                        output.print(' ');
                        output.print(d1[q1][q2]);
                        output.print("   ");
                        output.print(d2tq1);
                        output.print(' ');
                        output.print(d2tq2);
                        output.print(' ');
                        output.print(d2[q1][q2]);
                        output.print(' ');
                        output.print(d1tq1 / d2tq1);
                        output.print(' ');
                        output.print(d1tq2 / d2tq2);
                        output.print(' ');
                        output.print(d1[q1][q2] / d2[q1][q2]);
                        output.print("   ");
                        output.print(d1[q1][q2] / d2[q1][q2] / (d1tq1 / d2tq1));
                        output.print(' ');
                        output.print(d1[q1][q2] / d2[q1][q2] / (d1tq2 / d2tq2));
                        output.print(' ');
                        output.println();
                    }
                }
            }
        }
    }

    /**
     * Prints the trailer, then closes the stream. The writer cannot be used after this.
     */
    public void close() {
        output.println("End of table");
        output.close();
    }

}
