package beldetia.sss.search;

import beldetia.nfunk.jep.JEP;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A structure search whose hits pass an expression filter as well. The filter is evaluated on
 * the target with these variables: <code>atomCount</code>, <code>bondCount</code>,
 * <code>mass</code>, <code>charge</code> (total), <code>fragmentCount</code> and
 * <code>hitCount</code> (the number of hits of the query); a non-zero value passes. A filter
 * configuration file may define further variables, one <code>name = expression</code> a line
 * (lines starting with # are comments), each over the variables before it.
 */
public class StandardizedMolSearch extends MolSearch {

    private static final String[] BUILTIN = {
        "atomCount", "bondCount", "mass", "charge", "fragmentCount", "hitCount"
    };

    private JEP jep;
    private org.nfunk.jep.Node filter;
    private String filterText;
    private final ArrayList defNames = new ArrayList();
    private final ArrayList defNodes = new ArrayList();
    private boolean verbose = false;

    public StandardizedMolSearch() {
        jep = newJep();
    }

    private static JEP newJep() {
        JEP j = new JEP();
        j.addStandardFunctions();
        j.addStandardConstants();
        for (int i = 0; i < BUILTIN.length; i++) {
            j.addVariable(BUILTIN[i], 0.0);
        }
        return j;
    }

    /**
     * Prints the filter variables of each target to standard error.
     */
    public void setVerbose(boolean v) {
        verbose = v;
    }

    /**
     * Reads variable definitions for the filter. Call it before {@link #setFilter(String)}.
     *
     * @param file the configuration file
     * @throws SearchException if the file cannot be read or a definition is wrong
     */
    public void setFilterConfig(File file) throws SearchException {
        JEP j = newJep();
        ArrayList names = new ArrayList();
        ArrayList nodes = new ArrayList();
        try {
            BufferedReader r = new BufferedReader(new FileReader(file));
            try {
                String line;
                while ((line = r.readLine()) != null) {
                    line = line.trim();
                    if (line.length() == 0 || line.startsWith("#")) {
                        continue;
                    }
                    if (line.startsWith("<")) {
                        throw new SearchException("Filter configuration " + file
                                + " is XML; only \"name = expression\" lines are read here.");
                    }
                    int eq = line.indexOf('=');
                    if (eq <= 0) {
                        throw new SearchException("Bad filter definition in " + file + ": " + line);
                    }
                    String name = line.substring(0, eq).trim();
                    j.addVariable(name, 0.0);
                    names.add(name);
                    nodes.add(parse(j, line.substring(eq + 1).trim()));
                }
            } finally {
                r.close();
            }
        } catch (IOException e) {
            throw new SearchException("Cannot read filter configuration " + file + ": "
                    + e.getMessage());
        }
        jep = j;
        defNames.clear();
        defNames.addAll(names);
        defNodes.clear();
        defNodes.addAll(nodes);
        filter = null;
        filterText = null;
    }

    /**
     * Sets the filter expression, or null for none.
     *
     * @throws SearchException if the expression cannot be parsed
     */
    public void setFilter(String expression) throws SearchException {
        filter = expression == null ? null : parse(jep, expression);
        filterText = expression;
    }

    private static org.nfunk.jep.Node parse(JEP j, String expr) throws SearchException {
        org.nfunk.jep.Node node = j.parseExpression(expr);
        if (j.hasError() || node == null) {
            throw new SearchException("Bad filter expression \"" + expr + "\": " + j.getErrorInfo());
        }
        return node;
    }

    public boolean isMatching() throws SearchException {
        if (!super.isMatching()) {
            return false;
        }
        return filter == null || passes(usesHitCount() ? getMatchCount() : 1);
    }

    public int[][] findAll() throws SearchException {
        int[][] hits = super.findAll();
        if (hits == null || filter == null || passes(hits.length)) {
            return hits;
        }
        return null;
    }

    private boolean usesHitCount() {
        if (filterText != null && filterText.indexOf("hitCount") >= 0) {
            return true;
        }
        // A definition may use it too.
        return !defNames.isEmpty();
    }

    private boolean passes(int hitCount) throws SearchException {
        Molecule m = searchedTarget();
        int charge = 0;
        for (int i = 0; i < m.getAtomCount(); i++) {
            charge += m.getAtom(i).getCharge();
        }
        jep.setVarValue("atomCount", Double.valueOf(m.getAtomCount()));
        jep.setVarValue("bondCount", Double.valueOf(m.getBondCount()));
        jep.setVarValue("mass", Double.valueOf(m.getMass()));
        jep.setVarValue("charge", Double.valueOf(charge));
        jep.setVarValue("fragmentCount", Double.valueOf(m.getFragCount()));
        jep.setVarValue("hitCount", Double.valueOf(hitCount));
        try {
            for (int i = 0; i < defNames.size(); i++) {
                Object v = jep.evaluate((org.nfunk.jep.Node) defNodes.get(i));
                jep.setVarValue((String) defNames.get(i), v);
            }
            Object v = jep.evaluate(filter);
            boolean pass = v instanceof Number ? ((Number) v).doubleValue() != 0
                    : Boolean.TRUE.equals(v);
            if (verbose) {
                System.err.println("filter " + filterText + " = " + v + " (atomCount "
                        + m.getAtomCount() + ", hitCount " + hitCount + ")");
            }
            return pass;
        } catch (org.nfunk.jep.ParseException e) {
            throw new SearchException("Filter evaluation failed: " + e.getMessage());
        }
    }
}
