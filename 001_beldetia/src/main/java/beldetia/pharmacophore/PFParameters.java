package beldetia.pharmacophore;

import beldetia.descriptors.MDGeneratorException;
import beldetia.descriptors.MDParameters;
import beldetia.descriptors.MDParametersException;
import beldetia.descriptors.MolecularDescriptor;
import beldetia.jchem.VersionInfo;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.File;

import org.dom4j.Element;

/**
 * Parameters and generation of the two-point topological pharmacophore fingerprint.
 * <p>
 * Each atom gets the pharmacophore features it carries (acceptor, donor, aromatic, hydrophobic,
 * positive, negative). For every pair of feature atoms the fingerprint counts the pair of
 * features at their topological distance (bonds on the shortest path); distances of
 * MaxDistance or more share the last bin. The length is 21 feature pairs times MaxDistance.
 * <pre>
 * &lt;PharmacophoreFingerprintConfiguration Version="0.1"&gt;
 *   &lt;Parameters MaxDistance="10"/&gt;
 *   &lt;ScreeningConfiguration&gt;...&lt;/ScreeningConfiguration&gt;
 * &lt;/PharmacophoreFingerprintConfiguration&gt;
 * </pre>
 */
public class PFParameters extends MDParameters {
    public static final String[] FEATURE_NAMES =
            {"Acceptor", "Donor", "Aromatic", "Hydrophobic", "Positive", "Negative"};
    public static final int DEFAULT_MAX_DISTANCE = 10;

    private static final int NF = FEATURE_NAMES.length;
    private static final int NPAIRS = NF * (NF + 1) / 2;

    private int maxDistance = DEFAULT_MAX_DISTANCE;

    public PFParameters() {
        md = new PharmacophoreFingerprint();
        setMaxDistance(DEFAULT_MAX_DISTANCE);
    }

    public PFParameters(File configFile) throws MDParametersException {
        md = new PharmacophoreFingerprint();
        readFromXmlFile(configFile, false, true);
    }

    public PFParameters(String xmlConfig) throws MDParametersException {
        md = new PharmacophoreFingerprint();
        readFromXmlString(xmlConfig, false, true);
    }

    public int getMaxDistance() {
        return maxDistance;
    }

    /**
     * Sets the number of distance bins; the length becomes 21 * maxDistance.
     */
    public void setMaxDistance(int maxDistance) throws MDParametersException {
        if (maxDistance < 1)
            throw new MDParametersException("MaxDistance should be at least 1.");
        this.maxDistance = maxDistance;
        setLength(NPAIRS * maxDistance);
        initParameters();
    }

    public String getDefaultDocumentFrame() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<PharmacophoreFingerprintConfiguration Version=\"0.1\">\n"
                + "<Parameters MaxDistance=\"" + DEFAULT_MAX_DISTANCE + "\"/>\n"
                + "<ScreeningConfiguration>\n"
                + "   <ParametrizedMetrics>\n"
                + "        <ParametrizedMetric Name=\"Tanimoto\" ActiveFamily=\"Generic\"\n"
                + "             Metric=\"Tanimoto\" Threshold=\"0.3\"/>\n"
                + "        <ParametrizedMetric Name=\"Euclidean\" ActiveFamily=\"Generic\"\n"
                + "             Metric=\"Euclidean\" Threshold=\"10\"/>\n"
                + "   </ParametrizedMetrics>\n"
                + "</ScreeningConfiguration>\n"
                + "</PharmacophoreFingerprintConfiguration>\n";
    }

    protected void processDocument(boolean all) throws MDParametersException {
        checkDocumentVersion("PharmacophoreFingerprintConfiguration", VersionInfo.JCHEM_VERSION);
        super.processDocument(all);
    }

    protected void readValues(boolean all) throws MDParametersException {
        if (all) {
            Element p = (Element) document.selectSingleNode(
                    "//PharmacophoreFingerprintConfiguration/Parameters");
            String d = (p == null) ? null : p.attributeValue("MaxDistance");
            try {
                setMaxDistance(d != null ? Integer.parseInt(d.trim()) : DEFAULT_MAX_DISTANCE);
            } catch (NumberFormatException e) {
                throw new MDParametersException("Invalid MaxDistance: " + d);
            }
        }
        readMetricParameters();
    }

    /**
     * Euclidean (index 1) takes one weight per fingerprint position.
     */
    protected int getNumberOfWeights(int parametrizedMetricIndex) throws IllegalArgumentException {
        int mi = ((Integer) metricIndexes.get(parametrizedMetricIndex)).intValue();
        return (mi == 1) ? getLength() : 0;
    }

    /**
     * Returns the fingerprint position of a feature pair at a distance.
     */
    public int getIndex(int feature1, int feature2, int distance) {
        int a = Math.min(feature1, feature2);
        int b = Math.max(feature1, feature2);
        int pair = a * NF - a * (a - 1) / 2 + (b - a);
        return pair * maxDistance + Math.min(distance, maxDistance) - 1;
    }

    /**
     * Fills the fingerprint d with the pair counts of the molecule m.
     */
    protected String[] generate(Molecule m, MolecularDescriptor d) throws MDGeneratorException {
        PharmacophoreFingerprint pf = (PharmacophoreFingerprint) d;
        Molecule mol = (Molecule) standardize(m).clone();
        mol.aromatize();
        int n = mol.getAtomCount();
        boolean[][] features = new boolean[n][];
        for (int i = 0; i < n; i++)
            features[i] = features(mol.getAtom(i));
        int[] counts = new int[getLength()];
        int[][] ctab = mol.getCtab();
        for (int i = 0; i < n; i++) {
            int[] dist = distances(ctab, i);
            for (int j = i + 1; j < n; j++) {
                if (dist[j] <= 0)
                    continue; // other fragment
                for (int fi = 0; fi < NF; fi++) {
                    if (!features[i][fi])
                        continue;
                    for (int fj = 0; fj < NF; fj++) {
                        if (features[j][fj])
                            counts[getIndex(fi, fj, dist[j])]++;
                    }
                }
            }
        }
        pf.setCounts(counts);
        return null;
    }

    private static int[] distances(int[][] ctab, int start) {
        int[] dist = new int[ctab.length];
        java.util.Arrays.fill(dist, -1);
        int[] queue = new int[ctab.length];
        int head = 0, tail = 0;
        dist[start] = 0;
        queue[tail++] = start;
        while (head < tail) {
            int a = queue[head++];
            for (int k = 0; k < ctab[a].length; k++) {
                int b = ctab[a][k];
                if (dist[b] < 0) {
                    dist[b] = dist[a] + 1;
                    queue[tail++] = b;
                }
            }
        }
        return dist;
    }

    /**
     * The features of an atom: O and N with hydrogens are donors; O, and N without hydrogens and
     * with fewer than three neighbours, are acceptors unless positive; atoms of aromatic bonds
     * are aromatic; C and Cl, Br, I not bound to N or O are hydrophobic unless charged.
     */
    private static boolean[] features(MolAtom a) {
        boolean[] f = new boolean[NF];
        int z = a.getAtno();
        int charge = a.getCharge();
        int h = a.getImplicitHcount();
        int heavy = 0;
        boolean polarNeighbour = false;
        for (int k = 0; k < a.getBondCount(); k++) {
            int nz = ((MolAtom) a.getLigand(k)).getAtno();
            if (nz == 1)
                h++;
            else
                heavy++;
            if (nz == 7 || nz == 8)
                polarNeighbour = true;
        }
        if (z == 1)
            return f;
        f[4] = charge > 0;
        f[5] = charge < 0;
        f[1] = (z == 7 || z == 8) && h > 0 && charge >= 0;
        f[0] = charge <= 0 && (z == 8 || (z == 7 && h == 0 && heavy < 3));
        f[2] = a.hasAromaticBond();
        f[3] = charge == 0 && !polarNeighbour && (z == 6 || z == 17 || z == 35 || z == 53);
        return f;
    }
}
