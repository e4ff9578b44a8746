package beldetia.sss.search;

import beldetia.jep.ChemJEP;
import beldetia.jep.Evaluator;
import beldetia.jep.context.MolContext;
import beldetia.nfunk.jep.ParseException;
import beldetia.struc.Molecule;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * A structure search whose hits pass a Chemical Terms filter as well: the expression (see
 * {@link Evaluator}, e.g. <code>mass() &gt; 120 &amp;&amp; match("[#7]")</code>) is evaluated
 * on the target as it was set, and a target whose value is false has no hits. A Chemical Terms
 * configuration (XML) may define names for expressions, each
 * <code>&lt;Define ID="name"&gt;expression&lt;/Define&gt;</code> over the names before it; a
 * filter uses them by name.
 */
public class StandardizedMolSearch extends MolSearch {

    private final ArrayList defNames = new ArrayList();
    private final ArrayList defExprs = new ArrayList();
    private final MolContext context = new MolContext();
    private ChemJEP filter;
    private String filterText;
    private Molecule filterTarget;
    private boolean verbose = false;

    public StandardizedMolSearch() {
    }

    /**
     * Prints the filter value of each target to standard error.
     */
    public void setVerbose(boolean v) {
        verbose = v;
    }

    /**
     * Reads the names defined by a Chemical Terms configuration. Call it before
     * {@link #setFilter(String)}.
     *
     * @param file the configuration file (XML)
     * @throws SearchException if the file cannot be read or a definition is wrong
     */
    public void setFilterConfig(File file) throws SearchException {
        ArrayList names = new ArrayList();
        ArrayList exprs = new ArrayList();
        try {
            Iterator it = new SAXReader().read(file).getRootElement().selectNodes("//Define")
                    .iterator();
            while (it.hasNext()) {
                Element e = (Element) it.next();
                String name = e.attributeValue("ID");
                if (name == null || !name.matches("[A-Za-z_]\\w*")
                        || e.getTextTrim().length() == 0) {
                    throw new SearchException("Bad definition in " + file + ": " + e.asXML());
                }
                exprs.add(expand(e.getTextTrim(), names, exprs));
                names.add(name);
            }
        } catch (DocumentException e) {
            throw new SearchException("Cannot read Chemical Terms configuration " + file + ": "
                    + e.getMessage());
        }
        defNames.clear();
        defNames.addAll(names);
        defExprs.clear();
        defExprs.addAll(exprs);
        filter = null;
        filterText = null;
    }

    /**
     * Sets the filter expression, or null for none.
     *
     * @throws SearchException if the expression cannot be compiled
     */
    public void setFilter(String expression) throws SearchException {
        filter = null;
        filterText = expression;
        if (expression != null) {
            try {
                filter = new Evaluator().compile(expand(expression, defNames, defExprs),
                        MolContext.class);
            } catch (ParseException e) {
                throw new SearchException("Bad filter expression \"" + expression + "\": "
                        + e.getMessage());
            }
        }
    }

    /**
     * Replaces the defined names in an expression by their expressions.
     */
    private static String expand(String expr, ArrayList names, ArrayList exprs) {
        for (int i = 0; i < names.size(); i++) {
            expr = expr.replaceAll("\\b" + names.get(i) + "\\b(?!\\s*\\()",
                    Matcher.quoteReplacement("(" + exprs.get(i) + ")"));
        }
        return expr;
    }

    public void setTarget(Molecule t, int[] excludedAtoms) {
        super.setTarget(t, excludedAtoms);
        filterTarget = t;
    }

    public boolean isMatching() throws SearchException {
        return super.isMatching() && passes();
    }

    public int[][] findAll() throws SearchException {
        int[][] hits = super.findAll();
        return hits == null || passes() ? hits : null;
    }

    private boolean passes() throws SearchException {
        if (filter == null) {
            return true;
        }
        context.setMolecule(filterTarget);
        try {
            boolean pass = filter.evaluate_boolean(context);
            if (verbose) {
                System.err.println("filter " + filterText + " = " + pass);
            }
            return pass;
        } catch (ParseException e) {
            throw new SearchException("Filter evaluation failed: " + e.getMessage());
        }
    }
}
