/*
 * Collects an error or warning through string-named callback calls and shows it in a Swing dialog,
 * with an optional stack trace or details text. Callers set the message, exception, details,
 * modality and warning flag, then call "show" with a parent component. The order matters because
 * "setException" reads the message already set. Static fields guarded by a lock on the class let
 * only one dialog be on screen at a time. A "show" that arrives while a dialog is up prints the
 * message to standard error instead.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class ExceptionFrame implements CallbackIface, Runnable
{
    /**
     * Owner of the dialogs; set only by "show", so it is null if run is called without a prior
     * "show".
     */
    private Component parentComponent;
    private String message = null;
    private String details = null;

    /**
     * Ticket drawn on each "show"; run compares it with displayedId so that only the instance that
     * claimed the display slot releases it.
     */
    private int myId;
    /**
     * currentId, displayedId and displayed are shared by all instances and read and written only
     * inside synchronized blocks on this.getClass().
     */
    private static int currentId = 0;
    private static int displayedId;
    private static boolean displayed = false;

    /**
     * When true, "show" runs the dialog on the calling thread and returns only after the user
     * closes it.
     */
    private boolean isModal = false;
    private boolean isWarning = false;

    /*------------------------------------------------------------------------
      FUNCTION: callback
                Callback method setting the message, exception, details,
                modality or warning flag, or showing the dialog.
      INPUT:    method, the name of the callback method
                arg, the value passed to the callback
      RETURNS:  null.
      THROWS:   nothing.
      ------------------------------------------------------------------------*/
    public Object callback (String method, Object arg)
    {
        // Method names must match exactly; an unknown name does nothing and still returns null,
        // and an argument of the wrong type throws ClassCastException.
        if (method.equals ("setMessage")) {
            message = (String) arg;
        } else if (method.equals ("setException")) {
            String msg = this.message;
            Throwable ex = (Throwable) arg;
            // An empty message counts as unset, so the exception's own message is used: message ""
            // with an exception whose message is "disk full" gives "disk full", and with neither
            // present the result is "Unknown error.".
            if (msg != null && msg.length() == 0) {
                msg = null;
            }
            if (msg == null && ex != null) {
                msg = ex.getMessage();
            }
            if (msg == null || msg.length() == 0) {
                msg = "Unknown error.";
            }
            this.message = msg;
            // The stack trace replaces any details set earlier; a null exception leaves details
            // unchanged.
            if (ex != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                PrintStream ps = new PrintStream (baos);
                ex.printStackTrace (ps);
                byte[] detbytes = baos.toByteArray();
                StringBuffer sbuf = new StringBuffer();
                for (int i = 0;i < detbytes.length;i++) {
                    // Each byte of the printed trace becomes one char, so only single-byte text
                    // comes through as written.
                    sbuf.append ((char)detbytes[i]);
                }
                details = sbuf.toString();
            }
        } else if (method.equals ("setDetails")) {
            details = (String) arg;
        } else if (method.equals ("setModal")) {
            // arg must be a non-null Boolean, because unboxing a null throws NullPointerException.
            isModal = ((Boolean) arg).booleanValue();
        } else if (method.equals ("setIsWarning")) {
            isWarning = ((Boolean) arg).booleanValue();
        } else if (method.equals ("show")) {
            this.parentComponent = (Component) arg;
            boolean show;
            // Drawing the ticket and claiming the slot happen under one lock, so two threads
            // calling "show" at once cannot both see displayed as false.
            synchronized (this.getClass()) {
                myId = currentId++;
                show = !displayed;
                if (show) {
                    displayedId = myId;
                    displayed = true;
                }
            }
            if (show) {
                if (isModal) {
                    run();
                } else {
                    // The non-modal path queues run on the event dispatch thread and returns at
                    // once.
                    SwingUtilities.invokeLater (this);
                }
            } else {
                // Another dialog is up, so only the message goes to standard error; the details
                // are dropped.
                String msg = this.message;
                if (msg != null) {
                    System.err.println (msg);
                }
            }
        }
        return null;
    }

    /*------------------------------------------------------------------------
      METHOD: run
              shows the message dialog
      ------------------------------------------------------------------------*/
    public void run()
    {
        // A warning without details gets a plain one-button dialog, and a warning with details
        // gets the two-button dialog. Every error goes through runErrorDialog, which checks
        // details itself.
        if (isWarning) {
            if (details == null) {
                JOptionPane.showMessageDialog (parentComponent, message,
                    "Warning", JOptionPane.WARNING_MESSAGE);
            } else {
                runWarningDialog();
            }
        } else {
            runErrorDialog();
        }
        // Frees the slot only if this instance still holds it. Tickets are unique because
        // currentId only grows under the lock.
        synchronized (this.getClass()) {
            if (displayedId == myId) {
                displayed = false;
            }
        }
    }

    private void runErrorDialog()
    {
        if (details == null) {
            Object[] opts = new Object[1];
            opts[0] = MolPanel.getLabelResource (MolPanel.GRESOURCES,
                "ok");
            JOptionPane.showOptionDialog (parentComponent, message, "Error",
                    JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null,
                    opts, opts[0]);
        } else {
            Object[] opts = new Object[2];
            opts[0] = MolPanel.getLabelResource (MolPanel.GRESOURCES,
                "ok");
            opts[1] = "Stack Trace";
            // showOptionDialog returns the index of the chosen button, so 1 means "Stack Trace".
            // Closing the window returns -1, and no second dialog follows.
            int r = JOptionPane.showOptionDialog (parentComponent, message, "Error",
                    JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null,
                    opts, opts[0]);
            if (r == 1) {
                JTextArea t = new JTextArea (details);
                t.setEditable (false);
                // A null background makes the text area take its container's background.
                t.setBackground (null);
                Object[] opts2 = new Object[1];
                opts2[0] = opts[0];
                JOptionPane.showOptionDialog (parentComponent, t, "Stack Trace",
                    JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null,
                    opts2, opts2[0]);
            }
        }
    }

    /**
     * Called only from run when details is non-null; the second button's label comes from the
     * "details" resource.
     */
    private void runWarningDialog()
    {
        Object[] opts = new Object[2];
        opts[0] = MolPanel.getLabelResource (MolPanel.GRESOURCES,
            "ok");
        opts[1] = MolPanel.getLabelResource (MolPanel.GRESOURCES,
            "details");
        int r = JOptionPane.showOptionDialog (parentComponent, message, "Warning",
                JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null,
                opts, opts[0]);
        if (r == 1) {
            JTextArea t = new JTextArea (details);
            t.setEditable (false);
            t.setBackground (null);
            Object[] opts2 = new Object[1];
            opts2[0] = opts[0];
            JOptionPane.showOptionDialog (parentComponent, t,
                "Warning: "+(String)opts[1],
                JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null,
                opts2, opts2[0]);
        }
    }
}
