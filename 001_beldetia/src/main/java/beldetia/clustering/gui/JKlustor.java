package beldetia.clustering.gui;

import beldetia.clustering.MGraph;
import beldetia.clustering.gui.action.LevelClusteringAction;
import beldetia.clustering.gui.action.MViewAction;
import beldetia.clustering.gui.action.RGroupAction;
import beldetia.clustering.gui.action.ReportAction;
import beldetia.clustering.gui.action.TreeTableAction;
import beldetia.clustering.gui.component.ClusterViewer;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * The hierarchical MCS clustering window. File &gt; Import reads a structure file (SMILES, SDF,
 * ..., also gzip or zip, or a saved graph), clusters it by maximum common substructures
 * (LibraryMCS) in a worker thread with the progress shown in the window, then shows the
 * dendrogram with the marked nodes beside it. The options dialog sets the MCS and clustering
 * parameters; level clustering adds one more level; the report tells how the run ended.
 * <p>
 * Usage: <code>JKlustor [structure file]</code>
 */
public class JKlustor extends JFrame {
    private final ClusterViewer clusterViewer = new ClusterViewer();
    private final JKlustorImport importer = new JKlustorImport(this);
    private final JKlustorOptionsDialog optionsDialog;
    private volatile boolean failed = false;

    public JKlustor() {
        super("JKlustor");
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        optionsDialog = new JKlustorOptionsDialog(clusterViewer);
        importer.setOptionsDialog(optionsDialog);
        importer.setProgressPanel(clusterViewer.getProgressPanel());

        Action mview = new MViewAction(this), rgroup = new RGroupAction(this),
            table = new TreeTableAction(this), level = new LevelClusteringAction(this),
            report = new ReportAction(this);

        JMenuBar bar = new JMenuBar();
        JMenu file = new JMenu("File");
        file.setMnemonic(KeyEvent.VK_F);
        JMenuItem imp = new JMenuItem("Import...");
        imp.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, KeyEvent.CTRL_DOWN_MASK));
        imp.addActionListener(e -> chooseAndImport());
        file.add(imp);
        file.addSeparator();
        JMenuItem exit = new JMenuItem("Exit");
        exit.addActionListener(e -> System.exit(0));
        file.add(exit);
        bar.add(file);

        JMenu view = new JMenu("View");
        view.add(mview);
        view.add(rgroup);
        view.add(table);
        bar.add(view);

        JMenu clustering = new JMenu("Clustering");
        JMenuItem options = new JMenuItem("Options...");
        options.addActionListener(e -> {
            optionsDialog.setLocationRelativeTo(this);
            optionsDialog.setVisible(true);
        });
        clustering.add(options);
        clustering.add(level);
        clustering.add(report);
        bar.add(clustering);
        setJMenuBar(bar);

        JToolBar tools = new JToolBar();
        tools.setFloatable(false);
        tools.add(mview);
        tools.add(rgroup);
        tools.add(table);
        tools.addSeparator();
        tools.add(level);
        tools.add(report);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(tools, BorderLayout.NORTH);
        getContentPane().add(clusterViewer, BorderLayout.CENTER);
        setSize(1200, 800);
    }

    public ClusterViewer getClusterViewer() {
        return clusterViewer;
    }

    /** Reports an error of a worker thread in a message dialog. */
    public void handleError(final Throwable t) {
        failed = true;
        t.printStackTrace();
        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this,
            String.valueOf(t), "Error", JOptionPane.ERROR_MESSAGE));
    }

    /** Shows a clustering result. */
    public void setGraph(MGraph g) {
        clusterViewer.setGraph(g);
    }

    public void setMViewMode() {
        clusterViewer.setMode(ClusterViewer.MVIEW_MODE);
    }

    public void setRGroupMode() {
        clusterViewer.setMode(ClusterViewer.RGROUP_MODE);
    }

    public void setTreeTableMode() {
        clusterViewer.setMode(ClusterViewer.TREE_TABLE_MODE);
    }

    /** Clusters the top level once more with the current options. */
    public void levelClustering() {
        if (importer.libmcs == null || importer.libmcs.getResultGraph() == null) {
            return;
        }
        importer.levelClustering();
        setGraph(importer.libmcs.getResultGraph());
    }

    public void showReport() {
        importer.showReport();
    }

    private void chooseAndImport() {
        JFileChooser fc = new JFileChooser(new File(System.getProperty("user.dir")));
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            importFile(fc.getSelectedFile().getPath());
        }
    }

    /**
     * Reads the file, then clusters it and shows the result; the waiting is done in a thread of
     * its own, the reading and clustering in the import's workers.
     */
    public void importFile(final String name) {
        Thread t = new Thread(() -> {
            try {
                failed = false;
                importer.loadDone = false;
                importer.importStructures(name);
                if (name.endsWith(".gsf")) {
                    return;
                }
                while (!importer.loadDone && !failed) {
                    Thread.sleep(100);
                }
                if (failed) {
                    return;
                }
                importer.searchDone = false;
                importer.calculateLibMCS();
                while (!importer.searchDone) {
                    Thread.sleep(100);
                }
                SwingUtilities.invokeAndWait(() -> {
                    setTitle("JKlustor - " + name);
                    setGraph(importer.libmcs.getResultGraph());
                    importer.createReportDialog();
                });
            } catch (Exception e) {
                handleError(e);
            }
        }, "JKlustor import");
        t.start();
    }

    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            JKlustor k = new JKlustor();
            k.setVisible(true);
            if (args.length > 0) {
                k.importFile(args[0]);
            }
        });
    }
}
