package beldetia.marvin.space.gui;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.HeadlessException;
import java.awt.event.KeyEvent;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * A JDialog that hides on ESC. When built from a JPanel, it is also placed relative to that panel
 * the first time it is shown. Every constructor runs init.
 */
public class MSpaceDialog extends JDialog {
    /**
     * Every constructor checks this before calling init; init leaves it false, so each constructor
     * calls init.
     */
    protected boolean mspaceInit = false;
    /**
     * Set after the first positioning, so later shows keep wherever the user moved the dialog.
     */
    protected boolean positioned = false;
    /**
     * Only the JPanel constructors set this. With any other owner it stays null and setVisible
     * does no positioning.
     */
    protected JPanel owner = null;

    /**
	 * Constructs a <code>dialog</code> with an empty title, no parent window,
	 * not modal.
	 *
	 * @exception java.awt.HeadlessException if <code>GraphicsEnvironment.isHeadless()</code>
	 *  returns <code>true</code>.
	 * @see         java.awt.GraphicsEnvironment#isHeadless
	 */
    public MSpaceDialog() throws HeadlessException {
        super();
        if (!mspaceInit) {
            init();
        }
    }

    /**
	 * Constructs a <code>dialog</code> in non-modal mode with an empty title,
	 * owned by the <code>Frame</code> ancestor of <code>owner</code>.
	 * The dialog is positioned relative to <code>owner</code> when first shown.
	 *
	 * @param      owner   the <code>JPanel</code> from which the <code>dialog</code> is displayed
	 * @exception  java.awt.HeadlessException if <code>GraphicsEnvironment.isHeadless()</code>
	 *  returns <code>true</code>.
	 * @see         java.awt.GraphicsEnvironment#isHeadless
	 */
    public MSpaceDialog(JPanel owner) throws HeadlessException {
        // The owner is the nearest Frame ancestor of the panel. If the panel has none, this is
        // null and the dialog has no Frame owner. The Frame class is looked up once and cached in
        // frameClass.
        super((Frame) SwingUtilities.getAncestorOfClass((frameClass == null) ? (frameClass = classForName("java.awt.Frame")) : frameClass, owner));
        this.owner = owner;
        if (!mspaceInit) {
            init();
        }
    }

    /**
	 * Constructs a non-modal <code>dialog</code> with an empty title
	 * and the specified owner.
	 *
	 * @param      owner   the owner of the dialog
	 *
	 * @exception  java.awt.HeadlessException if <code>GraphicsEnvironment.isHeadless()</code>
	 *  returns <code>true</code>.
	 * @see         java.awt.GraphicsEnvironment#isHeadless
	 */
    public MSpaceDialog(Dialog owner) throws HeadlessException {
        super(owner);
        if (!mspaceInit) {
            init();
        }
    }

    /**
	 * Constructs a <code>dialog</code> in the specified <code>modal</code>
	 * mode with the specified owner and an empty title.
	 *
	 * @param     owner   the <code>Dialog</code> from which the
	 *                         <code>dialog</code> is displayed
	 * @param      modal    indicates if dialog is to be modal or non-modal
	 * @exception  java.awt.HeadlessException if <code>GraphicsEnvironment.isHeadless()</code>
	 *  returns <code>true</code>.
	 * @see         java.awt.GraphicsEnvironment#isHeadless
	 */
    public MSpaceDialog(Dialog owner, boolean modal) throws HeadlessException {
        super(owner, modal);
        if (!mspaceInit) {
            init();
        }
    }

    /**
	 * Constructs a non-modal <code>dialog</code> with an empty title
	 * and the specified owner frame.
	 *
	 * @param     owner   the <code>Frame</code> from which the <code>dialog</code> is displayed
	 * @exception  java.awt.HeadlessException if <code>GraphicsEnvironment.isHeadless()</code>
	 *  returns <code>true</code>.
	 * @see         java.awt.GraphicsEnvironment#isHeadless
	 */
    public MSpaceDialog(Frame owner) throws HeadlessException {
        super(owner);
        if (!mspaceInit) {
            init();
        }
    }

    /**
	 * Constructs a <code>dialog</code> in the specified <code>modal</code>
	 * mode with the specified owner frame and an empty title.
	 *
	 * @param     owner   the <code>Frame</code> from which the <code>dialog</code> is displayed
	 * @param      modal    indicates if dialog is to be modal or non-modal
	 *
	 * @exception  java.awt.HeadlessException if <code>GraphicsEnvironment.isHeadless()</code>
	 *  returns <code>true</code>.
	 * @see         java.awt.GraphicsEnvironment#isHeadless
	 */
    public MSpaceDialog(Frame owner, boolean modal) throws HeadlessException {
        super(owner, modal);
        if (!mspaceInit) {
            init();
        }
    }

    /**
	 * Constructs a non-modal <code>dialog</code> with the specified owner
	 * and title.
	 *
	 * @param      owner       the {@code Dialog} from which the dialog is displayed
	 * @param      title       the {@code String} to display in the dialog's
	 *                         title bar
	 *
	 * @exception  java.awt.HeadlessException if <code>GraphicsEnvironment.isHeadless()</code>
	 *  returns <code>true</code>.
	 * @see         java.awt.GraphicsEnvironment#isHeadless
	 */
    public MSpaceDialog(Dialog owner, String title) throws HeadlessException {
        super(owner, title);
        if (!mspaceInit) {
            init();
        }
    }

    /**
	 * Constructs a <code>dialog</code> with the specified owner, title
	 * and modality.
	 *
	 * @param      owner       the {@code Dialog} from which the dialog is displayed
	 * @param      title       the {@code String} to display in the dialog's
	 *                         title bar
	 * @param      modal       indicates whether dialog blocks input to other
	 *                         windows when shown. If {@code true}, the dialog will be
	 *                         modal, otherwise it will be modeless
	 *
	 * @exception  java.awt.HeadlessException if <code>GraphicsEnvironment.isHeadless()</code>
	 *  returns <code>true</code>.
	 * @see         java.awt.GraphicsEnvironment#isHeadless
	 */
    public MSpaceDialog(Dialog owner, String title, boolean modal) throws HeadlessException {
        super(owner, title, modal);
        if (!mspaceInit) {
            init();
        }
    }

    /**
	 * Constructs a non-modal <code>dialog</code> with the specified owner
	 * frame and title.
	 *
	 * @param      owner       the <code>Frame</code> from which the dialog is displayed
	 * @param      title       the {@code String} to display in the dialog's
	 *                         title bar
	 *
	 * @exception  java.awt.HeadlessException if <code>GraphicsEnvironment.isHeadless()</code>
	 *  returns <code>true</code>.
	 * @see         java.awt.GraphicsEnvironment#isHeadless
	 */
    public MSpaceDialog(Frame owner, String title) throws HeadlessException {
        super(owner, title);
        if (!mspaceInit) {
            init();
        }
    }

    /**
	 * Constructs a <code>dialog</code> with the specified title
	 * and modality, owned by the <code>Frame</code> ancestor of <code>owner</code>.
	 * The dialog is positioned relative to <code>owner</code> when first shown.
	 *
	 * @param      owner       the {@code JPanel} from which the dialog is displayed
	 * @param      title       the {@code String} to display in the dialog's
	 *                         title bar
	 * @param      modal       indicates whether dialog blocks input to other
	 *                         windows when shown. If {@code true}, the dialog will be
	 *                         modal, otherwise it will be modeless
	 *
	 * @exception  java.awt.HeadlessException if <code>GraphicsEnvironment.isHeadless()</code>
	 *  returns <code>true</code>.
	 * @see         java.awt.GraphicsEnvironment#isHeadless
	 */
    public MSpaceDialog(JPanel owner, String title, boolean modal) throws HeadlessException {
        // Same Frame-ancestor lookup as the single-argument JPanel constructor.
        super((Frame) SwingUtilities.getAncestorOfClass((frameClass == null) ? (frameClass = classForName("java.awt.Frame")) : frameClass, owner), title, modal);
        this.owner = owner;
        if (!mspaceInit) {
            init();
        }
    }

    /**
	 * Constructs a <code>dialog</code> with the specified owner frame, title
	 * and modality.
	 *
	 * @param      owner       the <code>Frame</code> from which the dialog is displayed
	 * @param      title       the {@code String} to display in the dialog's
	 *                         title bar
	 * @param      modal       indicates whether dialog blocks input to other
	 *                         windows when shown. If {@code true}, the dialog will be
	 *                         modal, otherwise it will be modeless
	 *
	 * @exception  java.awt.HeadlessException if <code>GraphicsEnvironment.isHeadless()</code>
	 *  returns <code>true</code>.
	 * @see         java.awt.GraphicsEnvironment#isHeadless
	 */
    public MSpaceDialog(Frame owner, String title, boolean modal) throws HeadlessException {
        super(owner, title, modal);
        if (!mspaceInit) {
            init();
        }
    }

    /**
	 * Constructs a <code>dialog</code> with the specified owner, title,
	 * modality and <code>GraphicsConfiguration</code>.
	 *
	 * @param      owner   the {@code Dialog} from which the dialog is
                              displayed or {@code null} if this dialog has
                              no owner
     * @param      title   the {@code String} to display in the
                              dialog's title bar or {@code null}
                              if the dialog has no title
     * @param      modal   indicates whether the dialog blocks other windows
                              from receiving input; {@code false}
                              if it doesn't block any windows from
                              receiving input
     * @param      gc      the {@code GraphicsConfiguration} of
                             a screen device
     * @throws            IllegalArgumentException if {@code gc} is not
     *   from a screen device
	 * @exception  java.awt.HeadlessException if <code>GraphicsEnvironment.isHeadless()</code>
	 *  returns <code>true</code>.
	 * @see         java.awt.GraphicsEnvironment#isHeadless
	 */
    public MSpaceDialog(Dialog owner, String title, boolean modal, GraphicsConfiguration gc) throws HeadlessException {
        super(owner, title, modal, gc);
        if (!mspaceInit) {
            init();
        }
    }

    /**
	 * Constructs a <code>dialog</code> in the specified <code>modal</code>
	 * mode, with the specified owner frame, the specified title,
	 * and the specified <code>GraphicsConfiguration</code>
	 * (or the default configuration, if <code>gc</code> is <code>null</code>).
	 * @param      owner   the {@code Frame} from which the dialog is
     *                         displayed or {@code null} if this dialog has
     *                         no owner
     * @param      title   the {@code String} to display in the
     *                         dialog's title bar or {@code null}
     *                         if the dialog has no title
     * @param      modal   indicates whether the dialog blocks other windows
     *                         from receiving input; {@code false}
     *                         if it doesn't block any windows from
     *                         receiving input
     * @param      gc      the {@code GraphicsConfiguration} of
     *                         a screen device
     * @throws            IllegalArgumentException if {@code gc} is not
     *                                    from a screen device
	 * @exception  java.awt.HeadlessException if <code>GraphicsEnvironment.isHeadless()</code>
	 *  returns <code>true</code>.
	 * @see         java.awt.GraphicsEnvironment#isHeadless
	 */
    public MSpaceDialog(Frame owner, String title, boolean modal, GraphicsConfiguration gc) {
        // Unlike the other constructors, this signature declares no HeadlessException. JDialog can
        // still throw it, since it is unchecked.
        super(owner, title, modal, gc);
        if (!mspaceInit) {
            init();
        }
    }

    /**
     * Positioning happens only on the first show with a panel owner. It runs before
     * super.setVisible so the dialog appears in its final place.
     */
    public void setVisible(boolean b) {
        if (!positioned && b && owner != null) {
            setLocationRelativeTo(owner);
            positioned = true;
        }
        super.setVisible(b);
    }

    /**
	 * Installs the ESC key handling
	 */
    protected void init() {
        // Installs ESC handling on the root pane; repeated calls just put the same key and action
        // entries again.
        handleEsc();
        mspaceInit = false;
    }

    /**
	 * Behavior: ESC hides the JDialog
	 */
    protected void handleEsc() {
        JRootPane rootPane = getRootPane();
        // invoke when focus is in one of the JRootPane's descendants
        InputMap iMap = rootPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        // Bound with no modifiers, so ESC pressed with Shift or Ctrl does not match this entry.
        iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
        ActionMap aMap = rootPane.getActionMap();
        // The action only hides the dialog; it is not disposed and can be shown again.
        aMap.put("escape", new MSpaceEscapeAction(this));
    }

    /**
     * Filled on first use by a JPanel constructor and reused afterwards.
     */
    static Class frameClass;

    /**
     * Wraps the checked ClassNotFoundException in an unchecked NoClassDefFoundError so the call
     * can sit inside a super(...) argument.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
