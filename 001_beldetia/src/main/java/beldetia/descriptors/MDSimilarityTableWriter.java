package beldetia.descriptors;

import java.io.PrintStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Writes out a list of dissimilarity coefficients for all the queries of the
 * MDSimilarity-object MD types in separate columns.
 */

public class MDSimilarityTableWriter extends MDSimilarityResultWriter {
    private final static int DEFAULT_OUTPUT_PRECISION = 2;
    private final static String separator = "\t";

    private NumberFormat decimalForm;
    private boolean printId = false;
    private boolean printNaturalId = false;
    private String naturalIdName = "ID";

    /**
     * Creates a MDSimilarityTableWriter with an output PrintStream.
     * Only used dissimilarity metrics will be written out.
     */
    public MDSimilarityTableWriter(PrintStream output) {
        this.output = output;
        this.decimalForm = NumberFormat.getInstance();
        setPrecision(DEFAULT_OUTPUT_PRECISION);
    }

    /**
     * Creates a MDSimilarityTableWriter with an output PrintStream and the given
     * number of decimal digits.
     */
    public MDSimilarityTableWriter(PrintStream output, int precision) {
        this.output = output;
        this.decimalForm = NumberFormat.getInstance();
        setPrecision(precision);
    }

    /**
     * Sets the number of decimal digits printed for dissimilarity coefficients
     */
    public void setPrecision(int precision) {
        if (decimalForm instanceof DecimalFormat) {
            decimalForm.setMinimumFractionDigits(precision);
            decimalForm.setMaximumFractionDigits(precision);
            decimalForm.setGroupingUsed(false);
            //locale friendly (force period as decimal separator)
            ((DecimalFormat) decimalForm).getDecimalFormatSymbols().setDecimalSeparator('.');
        }
    }

    /**
     * Sets the printing of Id (if any) in the output of <code>write()</code>.
     */
    public void setPrintId(boolean printId) {
        this.printId = printId;
    }

    /**
     * Sets the printing of natural id (if any) in the output of <code>write()</code>.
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
     * Writes out a header with the optional id columns and the labels of the query columns
     */
    public void open(MDSimilarity cdSimilarity) {
        super.open(cdSimilarity);
        if (printId) {
            output.print("id");
        }
        if (printNaturalId) {
            if (printId) {
                output.print(separator);
            }
            output.print(naturalIdName);
        }
        int nQueries = similarity.getNrOfQueries();
        MDSet sample = similarity.getQuery(0);
        createLabels(sample);
        int pi = 0;
        // Print queries
        for (int q = 0; q < nQueries; q++) {
            // The header and write take the same branch, so the columns line up. Component-wise
            // mode gives one column per used metric per query; otherwise there is one column per
            // query.
            if (similarity.isComponentWise()) {
                for (int d = 0; d < sample.size(); d++) {
                    MolecularDescriptor descr = sample.getDescriptor(d);
                    for (int m = 0; m < descr.getNumberOfMetrics(); m++) {
                        if (similarity.isUsedMetric(d, m))
                            output.print(separator + labels.get(pi++));
                    }
                }
            } else {
                output.print(separator + labels.get(pi++));
            }
        }
        output.println();
    }

    /**
     * If the molecule passed, writes out the optional ID columns and the dissimilarity coefficients
     * for all the queries.
     */
    public void write(MDSet descr, boolean passed) {
        // A molecule that did not pass prints no line, but it is still counted below.
        if (passed) {
            if (printId) {
                output.print(descr.getId());
            }
            if (printNaturalId) {
                if (printId) {
                    output.print(separator);
                }
                output.print(descr.getNaturalId());
            }
            for (int q = 0; q < similarity.getNrOfQueries(); q++) {
                if (similarity.isComponentWise()) {
                    // Iterates the molecule's own descriptors while the header used query 0's.
                    // Their sizes and metric counts must match or the columns shift.
                    for (int d = 0; d < descr.size(); d++) {
                        MolecularDescriptor descrComp = descr.getDescriptor(d);
                        for (int m = 0; m < descrComp.getNumberOfMetrics(); m++) {
                            if (similarity.isUsedMetric(d, m)) {
                                output.print(separator);
                                // Formatted to the set precision. With 2 digits, 0.1234 prints as
                                // 0.12.
                                output.print(decimalForm.format(
                                        similarity.getDissimilarityCoeff(q, d, m)));
                            }
                        }
                    }
                } else {
                    output.print(separator);
                    // The overall coefficient for a query is stored at component 0, metric 0.
                    output.print(decimalForm.format(
                            similarity.getDissimilarityCoeff(q, 0, 0)));
                }
            }
            output.println();
        }
        count();
    }

    /**
     * Closes the stream without a trailer line.
     */
    public void close() {
        output.close();
    }

}
