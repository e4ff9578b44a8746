/*
 * Shows HTML help pages in a window that is built on the first showURL call and reused after that.
 * A page is opened either by the callback or by clicking a link, and every page that opens is
 * pushed onto a history stack. The Back button pops that stack to return to the previous page. The
 * owning MolPanel, when one is set, positions and shows the window and is told when it closes.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.CallbackIface;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.Stack;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * A window that shows HTML help pages and follows their links.
 *
 * <h3>Callback methods</h3>
 * <blockquote>
 *  <tt>setMolPanel</tt> (MolPanel) - the panel that owns the window;<br>
 *  <tt>showURL</tt> (URL) - opens the window on the page.
 * </blockquote>
 */
public class Help implements CallbackIface, HyperlinkListener, ActionListener {

    private static final ResourceBundle RESOURCES =
        MolPanel.getResourceBundle(Help.class.getName());

    private MolPanel molPanel;
    private JFrame frame;
    private JEditorPane pane;
    private JButton backButton;
    /**
     * Holds the URLs that opened successfully, with the current page on top; Back is enabled only
     * while the stack holds more than one entry.
     */
    private final Stack history = new Stack();

    public Object callback(String method, Object arg) {
        if (method.equals("setMolPanel")) {
            molPanel = (MolPanel) arg;
        } else if (method.equals("showURL")) {
            URL u = (URL) arg;
            if (u == null) {
                JOptionPane.showMessageDialog(molPanel, RESOURCES.getString("noPage"),
                    RESOURCES.getString("title"), JOptionPane.ERROR_MESSAGE);
                return null;
            }
            // The window is created only once, so later showURL calls reuse the same frame and
            // pane.
            if (frame == null) {
                createFrame();
            }
            // A new topic starts a fresh history, so Back cannot lead to pages of an earlier
            // topic.
            history.clear();
            // The window is shown or raised only if the page loads; a failed load leaves just the
            // error dialog.
            if (open(u)) {
                if (molPanel != null) {
                    molPanel.showWindow(frame);
                } else {
                    frame.setVisible(true);
                }
                frame.toFront();
            }
        }
        return null;
    }

    private void createFrame() {
        frame = new JFrame(RESOURCES.getString("title"));
        pane = new JEditorPane();
        pane.setEditable(false);
        pane.addHyperlinkListener(this);
        // HTML pages load in the background; the title is known once the page is in
        pane.addPropertyChangeListener("page", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                // Uses the title the HTML document declares, falling back to the generic title
                // when the page has none.
                Object t = pane.getDocument().getProperty("title");
                frame.setTitle(t != null ? t.toString() : RESOURCES.getString("title"));
            }
        });
        JScrollPane sp = new JScrollPane(pane);
        sp.setPreferredSize(new Dimension(560, 480));
        frame.getContentPane().add(sp, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        backButton = new JButton(RESOURCES.getString("back"));
        backButton.setActionCommand("back");
        backButton.addActionListener(this);
        backButton.setEnabled(false);
        buttons.add(backButton);
        JButton close = new JButton(RESOURCES.getString("close"));
        close.setActionCommand("close");
        close.addActionListener(this);
        buttons.add(close);
        frame.getContentPane().add(buttons, BorderLayout.SOUTH);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        // Because closing disposes the frame, the owner is told to unregister it here; a later
        // showURL reuses the disposed frame and shows it again.
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent e) {
                if (molPanel != null) {
                    molPanel.unregWindow(frame);
                }
            }
        });
        frame.pack();
        if (molPanel != null) {
            frame.setLocationRelativeTo(molPanel);
        }
    }

    /**
     * Shows a page; an error message if it cannot be read.
     */
    private boolean open(URL u) {
        try {
            pane.setPage(u);
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(molPanel,
                RESOURCES.getString("cannotRead") + " " + u + "\n" + ex.getMessage(),
                RESOURCES.getString("title"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // The page is pushed only after setPage succeeds, so the history never holds unreadable
        // pages.
        history.push(u);
        backButton.setEnabled(history.size() > 1);
        return true;
    }

    public void hyperlinkUpdate(HyperlinkEvent ev) {
        // Only clicks count, not hovering over a link; links whose URL cannot be resolved are
        // ignored.
        if (ev.getEventType() == HyperlinkEvent.EventType.ACTIVATED && ev.getURL() != null) {
            open(ev.getURL());
        }
    }

    public void actionPerformed(ActionEvent ev) {
        String cmd = ev.getActionCommand();
        // Pops the current page, then the previous one, because open pushes what it shows; for
        // example, [A, B, C] becomes [A], and reopening B makes it [A, B].
        if (cmd.equals("back") && history.size() > 1) {
            history.pop();
            URL u = (URL) history.pop();
            open(u);
        } else if (cmd.equals("close")) {
            frame.dispose();
        }
    }
}
