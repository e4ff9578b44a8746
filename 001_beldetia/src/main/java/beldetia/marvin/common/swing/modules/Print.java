package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Prints a structure, or the visible part of a panel, through <code>java.awt.print</code>.
 * The page and print dialogs are shown on the calling thread; the printing itself runs in a
 * thread of its own, and is cancelled if the panel's window is closed meanwhile.
 *
 * <h3>Callback methods</h3>
 * <blockquote>
 *  <tt>setDocument</tt> (MDocument) or <tt>setMol</tt> (MoleculeGraph) - what to print, fitted
 *  on one page; without them the visible components of the panel are printed;<br>
 *  <tt>setMolPanel</tt> (MolPanel) - the panel (parent of the dialogs, display settings);<br>
 *  <tt>setAtomSize</tt> (Double), <tt>setBondSpacing</tt> (Double), <tt>setDispopts</tt>
 *  (Integer) - display settings of the printed structure;<br>
 *  <tt>print</tt> (MolPanel or null) - shows the dialogs and starts printing.
 * </blockquote>
 */
public class Print implements CallbackIface, Runnable, WindowListener, Printable {

    private static final ResourceBundle RESOURCES =
        MolPanel.getResourceBundle(Print.class.getName());

    /** The panel whose settings are used and whose components are printed. */
    protected MolPanel molPanel;

    private MDocument document;
    private MoleculeGraph mol;
    private double atomSize = 0;
    private double bondSpacing = 0;
    private Integer dispopts;
    private PrinterJob printerJob;
    private Window window;

    public Object callback(String method, Object arg) {
        if (method.equals("setDocument")) {
            document = (MDocument) arg;
        } else if (method.equals("setMol")) {
            mol = (MoleculeGraph) arg;
        } else if (method.equals("setMolPanel")) {
            molPanel = (MolPanel) arg;
        } else if (method.equals("setAtomSize")) {
            atomSize = ((Double) arg).doubleValue();
        } else if (method.equals("setBondSpacing")) {
            bondSpacing = ((Double) arg).doubleValue();
        } else if (method.equals("setDispopts")) {
            dispopts = (Integer) arg;
        } else if (method.equals("print")) {
            if (arg instanceof MolPanel) {
                molPanel = (MolPanel) arg;
            }
            startPrinting();
        }
        return null;
    }

    private void startPrinting() {
        try {
            printerJob = PrinterJob.getPrinterJob();
        } catch (SecurityException ex) {
            showWarning();
            return;
        }
        PageFormat format0 = printerJob.defaultPage();
        PageFormat format = printerJob.pageDialog(format0);
        if (format == format0) {
            // the page dialog was cancelled
            return;
        }
        printerJob.setPrintable(this, format);
        if (!printerJob.printDialog()) {
            return;
        }
        window = molPanel != null ? SwingUtilities.getWindowAncestor(molPanel) : null;
        if (window != null) {
            window.addWindowListener(this);
        }
        new Thread(this, "Print").start();
    }

    /**
     * Prints the job prepared by the dialogs.
     */
    public void run() {
        try {
            printerJob.print();
        } catch (final PrinterException ex) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    JOptionPane.showMessageDialog(molPanel,
                        RESOURCES.getString("printError") + "\n" + ex.getMessage(),
                        RESOURCES.getString("title"), JOptionPane.ERROR_MESSAGE);
                }
            });
        } catch (SecurityException ex) {
            if (molPanel != null) {
                molPanel.firewallError(ex, null);
            }
        } finally {
            if (window != null) {
                window.removeWindowListener(this);
            }
        }
    }

    /**
     * Draws the structure fitted into the imageable area of the first page, or, without a
     * structure, the visible components of the panel.
     */
    public int print(Graphics g, PageFormat format, int pageIndex) {
        if (pageIndex > 0) {
            return NO_SUCH_PAGE;
        }
        Dimension image = new Dimension((int) Math.floor(format.getImageableWidth()),
                                        (int) Math.floor(format.getImageableHeight()));
        if (document == null && mol == null) {
            Dimension margin = new Dimension((int) Math.ceil(format.getImageableX()),
                                             (int) Math.ceil(format.getImageableY()));
            Color oldbg = molPanel.getBackground();
            try {
                molPanel.setBackground(Color.white);
                printVisibleComponents(g, image, margin);
            } finally {
                molPanel.setBackground(oldbg);
            }
            return PAGE_EXISTS;
        }
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.translate(format.getImageableX(), format.getImageableY());
            MolPainterCommon c = molPanel != null
                ? new MolPainterCommon(molPanel.painterCommon) : new MolPainterCommon();
            c.setBackground(Color.white);
            if (dispopts != null) {
                c.setDispopts(dispopts.intValue());
            }
            if (bondSpacing > 0) {
                c.setBondSpacing(bondSpacing);
            }
            MolPainter p = new MolPainter(c);
            if (atomSize > 0) {
                p.setAtomSize(atomSize);
            }
            p.setCentralized(true);
            if (document != null) {
                p.setBoundsFor(document);
            } else if (mol instanceof Molecule) {
                p.setBoundsFor((Molecule) mol, false);
            } else if (mol.getDocument() != null) {
                p.setBoundsFor(mol.getDocument());
            }
            p.setScreen(image);
            p.setScale(p.maxScale(image));
            if (document != null) {
                p.paintDocument(g2, document, null);
            } else {
                p.paintMolecule(g2, mol);
            }
        } finally {
            g2.dispose();
        }
        return PAGE_EXISTS;
    }

    /**
     * Prints the panel as it is shown, scaled down if needed to fit the imageable area.
     * @param g the page's graphics
     * @param image size of the imageable area
     * @param margin position of the imageable area on the page
     */
    protected void printVisibleComponents(Graphics g, Dimension image, Dimension margin) {
        Dimension s = molPanel.getSize();
        if (s.width <= 0 || s.height <= 0) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.translate(margin.width, margin.height);
            double k = Math.min(1.0, Math.min(image.getWidth() / s.width,
                                              image.getHeight() / s.height));
            g2.scale(k, k);
            g2.clipRect(0, 0, s.width, s.height);
            molPanel.printAll(g2);
        } finally {
            g2.dispose();
        }
    }

    /**
     * Tells the user that printing is not permitted here.
     */
    protected void showWarning() {
        JOptionPane.showMessageDialog(molPanel, RESOURCES.getString("noPermission"),
            RESOURCES.getString("title"), JOptionPane.WARNING_MESSAGE);
    }

    /**
     * A closed window cancels the printing of its panel.
     */
    public void windowClosing(WindowEvent e) {
        if (printerJob != null) {
            printerJob.cancel();
        }
    }

    public void windowClosed(WindowEvent e) {
        windowClosing(e);
    }

    public void windowOpened(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
    }
}
