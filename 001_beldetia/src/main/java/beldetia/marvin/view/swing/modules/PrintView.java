/*
 * Prints the rows of molecule cells in a ViewPanel by scrolling the panel to each page's block of
 * rows and printing what is visible. callback("setViewPanel") must come first to store the panel.
 * "print" then runs the page-setup and print dialogs and gives this object to the PrinterJob,
 * which calls print(Graphics, PageFormat, int) for each page. print saves the background, the
 * vertical scroll maximum and the scroll position, pads the maximum, delegates to print0, and
 * restores all of it in a finally block. print0 updates lastPage from the cell count, and the next
 * call uses it to decide when to return NO_SUCH_PAGE.
 */
package beldetia.marvin.view.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.modules.Print;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.WindowListener;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

public class PrintView extends Print
implements CallbackIface,Runnable,WindowListener,Printable {
    private ViewPanel viewPanel=null;
    /**
     * Starts at 0, so page 0 always prints. For example, 25 cells shown 3 rows by 4 columns give
     * ceil(25/12)-1 = 2.
     */
    private int lastPage=0;

    /**
     *  Called by the printing system to print a specified page into the
     *  supplied graphic context <tt>g</tt> using the specified format.
     *  The Printable interface is implemented by the PrintView class itself.

     *  @return PAGE_EXISTS if the page exists, otherwise NO_SUCH_PAGE
     */
    public int print(Graphics g, PageFormat format, int pageIndex) {
        if (lastPage<pageIndex) return NO_SUCH_PAGE;
        Color oldbg = molPanel.getBackground();
        int oldrows = viewPanel.getScrollBarsMax()[1];
        int vrows = viewPanel.getVisibleRows();
        int[] defScrollValue = viewPanel.getScrollBarsValue();
        try {
            // Rounds the row maximum up to a multiple of the visible rows, so the last page can
            // scroll to a full block. For example, oldrows 7 and vrows 3 give (6/3+1)*3 = 9.
            int rows = ((oldrows-1) / vrows +1) * vrows;
            viewPanel.setVerticalScrollBarMaximum(rows);
            return print0(g,format,pageIndex,rows,vrows,defScrollValue);
        } finally {
            viewPanel.setVerticalScrollBarMaximum(oldrows);
            viewPanel.setScrollBarsValue(0,defScrollValue[1]);
            viewPanel.getViewHandler().waitForUpdate();
            molPanel.setBackground(oldbg);
        }
    }

    private int print0(Graphics g, PageFormat format, int pageIndex,
                       int nrows, int vrows, int[] defScrollValue) {
        /** Print geometry */
        Dimension image = new Dimension((int)Math.ceil(format.getImageableWidth()),
                                        (int)Math.ceil(format.getImageableHeight()));
        Dimension page = new Dimension((int)Math.ceil(format.getWidth()),
                                       (int)Math.ceil(format.getHeight()));
        // Prints on white; print puts the old background back afterwards.
        molPanel.setBackground(Color.white);
        g.setColor(molPanel.getBackground());
        molPanel.getSize();
        Dimension margin = new Dimension((int)Math.ceil((page.width-image.width)/2.0),
                                         (int)Math.ceil((page.height-image.height)/2.0));
        
        // Scrolls to the row block for pageIndex, min + pageIndex*vrows, only when the first
        // scroll value reads -1. Otherwise the view prints as it stands.
        if (defScrollValue[0] == -1) {
            for (int i=viewPanel.getScrollBarsMin()[1];i<nrows;i+=vrows) {
                int scrollValue = viewPanel.getScrollBarsMin()[1] + pageIndex * vrows;
                viewPanel.setScrollBarsValue(-1,scrollValue);
                viewPanel.getViewHandler().waitForUpdate();
            }
        } else {
            System.out.println("other scrollbar(s)");
        }
        // The inherited printer draws the visible components, offset by the computed margin.
        printVisibleComponents(g,image,margin);
        // Pages = ceil(cells / (visible rows × visible columns)), and lastPage stores that count
        // minus one.
        lastPage = (int) Math.ceil((double) viewPanel.getViewHandler().getStorage().getSize() / (vrows * viewPanel.getVisibleCols()))-1;
        return PAGE_EXISTS;
    }

    /**
     *  Callback interface for ViewPanel
     */
    public Object callback(String method, Object arg) {
        // The same argument serves as this class's viewPanel and as the inherited molPanel.
        if (method.equals("setViewPanel")) {
            if (arg instanceof ViewPanel) viewPanel=(ViewPanel)arg;
            molPanel = (MolPanel)arg;
        } else if (method.equals("print")) {
            PrinterJob printerJob;
            try {
                // Create a printer job for this document.
                printerJob = PrinterJob.getPrinterJob();
            } catch (SecurityException sex) {
                showWarning();
                return null;
            }
            // A PageFormat describes an output page size, placement on
            // that page, and orientation.
            PageFormat format0 = new PageFormat();
            PageFormat format = printerJob.pageDialog(format0);
            // If format is not equal format0, format is returned by user.
            if (format != format0) {
                // Indicate what to print.
                printerJob.setPrintable(this,format);
                // Bring up print dialog.
                boolean doPrint = printerJob.printDialog();
                // Printing runs only if the user confirms the print dialog. Security errors go to
                // the panel's firewall handler, and printer errors are only dumped to the error
                // stream.
                if (doPrint) {
                    try {
                        // Print away.
                        printerJob.print();
                    } catch(SecurityException sex) {
                        molPanel.firewallError(sex,null);
                    } catch(PrinterException pex) {
                        pex.printStackTrace();
                    }
                }
            }
        }
        return null;
    }
}
