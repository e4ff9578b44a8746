/*
 * Shows a molecule document as editable source text in a dialog with a Format menu, and imports
 * edited text back into the owning MolPanel. The panel drives it through callback: "setMolPanel"
 * builds the dialog and menus once via init, and "show" picks a format, fills the text with
 * setText and starts a one-shot Timer that makes the dialog visible. "setIndex" records the slot
 * that later receives the imported molecule. The arrays exportFormats, importOptions,
 * importFormatDesc and moleculeFileFormatMenuItems share one index per format entry, and index 0
 * stands for recognition at import. Menu actions, caret moves and window closing arrive through
 * the listener methods, and the import runs doImport on a new thread.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolInputStream;
import beldetia.marvin.common.swing.ActionCheckBoxMenuItem;
import beldetia.marvin.common.swing.MAction;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.ToggleButtonAction;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MDocumentImportIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolImportIface;
import beldetia.marvin.util.MolLoader;
import beldetia.marvin.util.SwingUtil;
import beldetia.marvin.util.text.EncodingUtil;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.StringTokenizer;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Timer;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

public class EditMolfileFrame implements CallbackIface,
        WindowListener, ActionListener, CaretListener, Serializable, Runnable {

    /**
     * Upper bound on the text area's rows: init creates the area with this many rows, and setText
     * shrinks or grows it to the line count plus two but never past this.
     */
    private static final int MAXROWS = 40;

    /**
     * Each action has this object as its listener, and actionPerformed dispatches on the command
     * name given first here, such as "new" or "import".
     */
    private final MAction newAction;
    private final MAction writeConsoleAction;
    private final MAction importAction;
    private final MAction closeAction;
    private final MAction copyAction;
    private final MAction pasteAction;
    private final MAction selectAllAction;
    /**
     * When selected, setText shows the export wrapped as Java string literals, and import is
     * disabled while it stays on.
     */
    private final ToggleButtonAction jstrAction;

    private MolPanel molPanel;
    private JDialog dialog = null;
    /**
     * Slot passed to molPanel.molLoaded after a successful import; it stays 0 unless a "setIndex"
     * callback changes it.
     */
    private int index = 0;
    private JTextArea txt;
    private MDocument document;
    /**
     * Current position in the parallel format arrays; entry 0 is "Recognize at Import", whose
     * export format is the empty string.
     */
    private int moleculeFileFormatIndex;
    private String[] exportFormats;
    /**
     * Import format and options string per entry, used by doImport as the default; "-" marks an
     * export-only entry and disables Import in setFormat.
     */
    private String[] importOptions;
    private JRadioButtonMenuItem[] moleculeFileFormatMenuItems;
    /**
     * Text appended to the New and Import menu labels for the current entry; it falls back to the
     * menu label when the table's description field is blank.
     */
    private String[] importFormatDesc;
    /**
     * Set from the panel's "isImportEnabled" answer in init; a null answer leaves it true.
     */
    private boolean importEnabled = true;
    private JMenuItem newMenuItem;
    private JMenuItem importMenuItem;
    private String newLabel; // set in the constructor
    private String importLabel; // set in the constructor


    /**
     * The plain labels of New and Import are kept, so setFormat can append a format description
     * and later restore them.
     */
    public EditMolfileFrame() {
        newAction = new MAction("new", MolPanel.GRESOURCES.getString("new"),
                SwingUtil.getCommandKeyStroke(KeyEvent.VK_N));
        newLabel = (String) newAction.getValue(Action.NAME);
        writeConsoleAction = new MAction("writeConsole",
                MolPanel.GRESOURCES.getString("writeConsole"));
        importAction = new MAction("import", MolPanel.GRESOURCES.getString("import"),
                SwingUtil.getCommandKeyStroke(KeyEvent.VK_I));
        importLabel = (String) importAction.getValue(Action.NAME);
        closeAction = new MAction("close", MolPanel.GRESOURCES.getString("close"),
                SwingUtil.getCommandKeyStroke(KeyEvent.VK_W));
        copyAction = new MAction("copy", MolPanel.GRESOURCES.getString("copy"),
                SwingUtil.getCommandKeyStroke(KeyEvent.VK_C));
        pasteAction = new MAction("paste", MolPanel.GRESOURCES.getString("paste"),
                SwingUtil.getCommandKeyStroke(KeyEvent.VK_V));
        selectAllAction = new MAction("selectAll",
                MolPanel.GRESOURCES.getString("selectAll"),
                SwingUtil.getCommandKeyStroke(KeyEvent.VK_A));
        jstrAction = new ToggleButtonAction("convertToJavaString",
                MolPanel.GRESOURCES.getString("convertToJavaString"));
        newAction.addActionListener(this);
        writeConsoleAction.addActionListener(this);
        importAction.addActionListener(this);
        closeAction.addActionListener(this);
        copyAction.addActionListener(this);
        pasteAction.addActionListener(this);
        selectAllAction.addActionListener(this);
        jstrAction.addActionListener(this);
    }


    /**
     * "setMolPanel" must come before "show", because show uses the dialog, format arrays and menu
     * items that init creates.
     */
    public Object callback(String method, Object arg) {
        if (method.equals("setMolPanel")) {
            molPanel = (MolPanel) arg;
            init();
        } else if (method.equals("show")) {
            document = (MDocument) arg;
            String s = molPanel.getFormat();
            // The format is taken from the panel first, then from the document's input format,
            // then "mrv" when both are missing.
            if (s == null || s.equals("DEFAULT") || s.equals(""))
                s = document.getInputFormat(); // may be null
            if(s == null)
                s = "mrv";
            for (int i = 0; i < exportFormats.length; i++) {
                String fmt = exportFormats[i];
                // Reaction and R-group formats select the molfile entry of the same family; for
                // example "rxn:V3" picks "mol:V3", "csrgf" picks "csmol" and "smarts" picks
                // "smiles:s". With no match the previously selected entry stays.
                if (fmt.equals(s) || // exact
                        (fmt.equals("mol") && (s.equals("rxn") || s.equals("rxn:V2") || s.equals("rgf") || s.equals("rgf:V2"))) ||
                        (fmt.equals("csmol") && (s.equals("csrxn") || s.equals("csrxn:V2") || s.equals("csrgf") || s.equals("csrgf:V2"))) ||
                        (fmt.equals("mol:V3") && (s.equals("rxn:V3") || s.equals("rgf:V3"))) ||
                        (fmt.equals("smiles:s") && s.equals("smarts"))) {
                    setFormat(i);
                    break;
                }
            }
            dialog.pack();
            try {
                // setLocationRelativeTo is looked up by reflection through the cached Class
                // objects, and any exception is swallowed, so the dialog then keeps its default
                // position.
                Method m = (jDialogClass == null ? (jDialogClass=classForName("javax.swing.JDialog")) : jDialogClass)
                        .getMethod("setLocationRelativeTo", new Class[] {(componentClass == null ? (componentClass = classForName("java.awt.Component")) : componentClass)});
                m.invoke(dialog, new Object[] {molPanel});
            } catch (Exception ex) {
            }
            // For a reaction the sdf, cssdf, name and peptide entries are disabled;
            // setEnabled(rxmol == null) also enables them again when a later document is not a
            // reaction.
            RxnMolecule rxmol = RxnMolecule.getReaction(document.getMainMoleculeGraph()); // may be null
            for (int i = 0; i < exportFormats.length; i++) {
                String f = exportFormats[i];
                if (f.equals("sdf") || f.equals("cssdf") || f.equals("name") || f.equals("peptide:1") || f.equals("peptide:3"))
                    moleculeFileFormatMenuItems[i].setEnabled(rxmol == null);
            }
            // Entry 0 has an empty export format, so the text is shown as cxsmiles while
            // recognition at import stays selected.
            String f = (moleculeFileFormatIndex == 0 ? "cxsmiles" : exportFormats[moleculeFileFormatIndex]);
            if (setText(document, f)) {
                // The 20 ms single-shot timer calls actionPerformed, which sees the Timer source
                // and shows the dialog; it is started only when setText produced text.
                Timer t = new Timer(20, this);
                t.setRepeats(false); // start and exit
                t.start();
            }
        } else if (method.equals("setIndex"))
            index = ((Integer) arg).intValue();
        return null;
    }


    private void init() {
        Component parent = molPanel;
        // Walks up the containment chain to the first Window ancestor, or to null.
        for (; parent != null && !(parent instanceof Window); parent = parent.getParent());
        // For a Dialog owner, the public JDialog constructor taking one Dialog is found by
        // reflection; if none is created, the walk continues up to a Frame.
        if (parent instanceof Dialog) {
            try {
                Constructor[] constructors = (jDialogClass == null ? (jDialogClass=classForName("javax.swing.JDialog")) : jDialogClass).getConstructors();
                for (int i = 0; i < constructors.length && dialog == null; i++) {
                    Class[] c = constructors[i].getParameterTypes();
                    if (c.length == 1 && c[0] == (dialogClass == null ? (dialogClass=classForName("java.awt.Dialog")) : dialogClass)) {
                        dialog = (JDialog) constructors[i].newInstance(new Object[] {parent});
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (dialog == null)
                for (; parent != null && !(parent instanceof Frame); parent = parent.getParent());
        }
        // After a successful reflective construction, parent is still a Dialog, so this Frame
        // branch is skipped.
        if (parent instanceof Frame)
            dialog = new JDialog((Frame) parent);
        JMenuBar menubar = new JMenuBar();
        dialog.setJMenuBar(menubar);
        JMenu menu;
        menubar.add(menu = MolPanel.createMenuG("file"));
        newMenuItem = (JMenuItem) newAction.addTo(menu, 0);
        importMenuItem = (JMenuItem) importAction.addTo(menu, 0);
        writeConsoleAction.addTo(menu, 0);
        closeAction.addTo(menu, 0);
        // The panel can switch import off; the Import action follows that answer here.
        Boolean b = (Boolean) molPanel.callback("isImportEnabled", null);
        if (b != null)
            importEnabled = b.booleanValue();
        importAction.setEnabled(importEnabled);
        menubar.add(menu = MolPanel.createMenuG("edit"));
        copyAction.addTo(menu, 0);
        pasteAction.addTo(menu, 0);
        selectAllAction.addTo(menu, 0);
        // menu stays pointing at the Format menu, which the loop below fills with radio items.
        menubar.add(menu = MolPanel.createMenuG("format"));
        Container c = dialog.getContentPane();
        c.setLayout(new GridLayout(1, 1));
        txt = new JTextArea(MAXROWS, 80);
        txt.addCaretListener(this);
        JScrollPane scrollPane = new JScrollPane(txt);
        c.add(scrollPane);
        txt.setFont(new Font("Courier", Font.PLAIN, 12));

        // Records of four pipe-separated fields: menu label, export format, import description and
        // import option string. StringTokenizer drops empty tokens, so blank fields are written as
        // a single space and trimmed later to keep four tokens per record.
        String s = "Recognize at Import| | | |"
                + "BeldeTia Marvin Document|mrv| |mrv:|"
                + "BeldeTia Extended SMILES|cxsmiles| |cxsmiles|"
                + "BeldeTia Extended SMARTS|cxsmarts| |cxsmarts|"
                + "BeldeTia Compressed Mol- or Rxnfile|csmol|BeldeTia Compressed Mol/Rxn/RDF/SDF|mol:|"
                + "BeldeTia Compressed RDfile|csrdf|BeldeTia Compressed Mol/Rxn/RDF/SDF|mol:|"
                + "BeldeTia Compressed SDfile|cssdf|BeldeTia Compressed Mol/Rxn/RDF/SDF|mol:|"
                + "CML|cml|CML|cml:|"
                + "CML (with arrays)|cml:A|CML|cml:|"
                + "MDL Molfile or Rxnfile|mol|MDL Mol/Rxn/RDF/SDF|mol:|"
                + "MDL Extended Molfile or Rxnfile|mol:V3|MDL Mol/Rxn/RDF/SDF|mol:|"
                + "MDL RDfile|rdf|MDL Mol/Rxn/RDF/SDF|mol:|"
                + "MDL SDfile|sdf|MDL Mol/Rxn/RDF/SDF|mol:|"
                + "PDB|pdb| |pdb:|"
                + "POV-Ray (export only)|pov| |-|"
                + "SMILES|smiles|SMILES|smiles|"
                + "Unique SMILES|smiles:u|SMILES|smiles|"
                + "SMARTS|smiles:s|SMARTS|smiles:s|"
                + "SMILES (non-stereo)|smiles:0|SMILES|smiles:|"
                + "SMILES Abbreviated Group|abbrevgroup| |abbrevgroup:|"
                + "Tripos SYBYL Mol|sybyl| |sybyl:|"
                + "Tripos Mol2|mol2| |mol2:|"
                + "XYZ|xyz| |xyz:|"
                + "Gaussian Cube file|cube| |cube:|";
        // The InChI record is added only when Environment.UNTRUSTED is false, which shifts the
        // index of every later entry by one.
        if (!Environment.UNTRUSTED)
            s += "IUPAC InChI|inchi| |inchi:|";
        s += "IUPAC Name|name| |name:|";
        s += "Pepdide Sequence (1-letter)|peptide:1| |peptide:1|"
                + "Peptide Sequence (3-letter)|peptide:3| |peptide:3";
        StringTokenizer st = new StringTokenizer(s, "|");

        int n = st.countTokens();
        // Four tokens per record give 27 entries, or 28 with InChI; the last record needs no
        // trailing pipe for the count to hold.
        n /= 4;
        moleculeFileFormatMenuItems = new JRadioButtonMenuItem[n];
        exportFormats = new String[n];
        importOptions = new String[n];
        importFormatDesc = new String[n];
        ButtonGroup group = new ButtonGroup();
        for (int i = 0; i < n; i++) {
            s = st.nextToken();
            JRadioButtonMenuItem rb = new JRadioButtonMenuItem(s);
            moleculeFileFormatMenuItems[i] = rb;
            menu.add(rb);
            // Only the first entry, recognition at import, gets the R shortcut and a separator
            // after it.
            if (i == 0) {
                rb.setAccelerator(SwingUtil.getCommandKeyStroke(KeyEvent.VK_R));
                menu.addSeparator();
            }
            group.add(rb);
            exportFormats[i] = st.nextToken().trim();
            String si = st.nextToken().trim();
            // A blank description field, after trimming, falls back to the menu label s.
            importFormatDesc[i] = si.length() == 0 ? s : si;
            importOptions[i] = st.nextToken().trim();
            rb.addActionListener(this);
            // actionPerformed recovers the format by removing the 7-character "format." prefix;
            // entry 0 gives just "format.".
            rb.setActionCommand("format." + exportFormats[i]);
        }
        menu.addSeparator();
        menu.add(new ActionCheckBoxMenuItem(jstrAction));
        dialog.addWindowListener(this);
    }


    /**
     * Selects entry i and updates the dialog title, the Import enable state and the New and Import
     * labels. Entry 0 restores the plain title and labels. For "MDL SDfile" the Import item reads
     * as the import label plus " MDL Mol/Rxn/RDF/SDF".
     */
    private void setFormat(int i) {
        moleculeFileFormatIndex = i;
        moleculeFileFormatMenuItems[i].setSelected(true);
        String s = MolPanel.GRESOURCES.getString("editSourceTitle");
        String fmt = moleculeFileFormatMenuItems[i].getText();
        dialog.setTitle(i == 0 ? s : (s + " - " + fmt));
        importAction.setEnabled(!importOptions[i].equals("-"));
        newMenuItem.setText(i == 0 ? newLabel : (newLabel + " " + importFormatDesc[i]));
        importMenuItem.setText(i == 0 ? importLabel : (importLabel + " " + importFormatDesc[i]));
    }


    // WindowListener interface


    public void windowOpened(WindowEvent ev) {
    }


    /**
     * Also called with a null event by the close command and after a successful import; it
     * detaches the menu bar's actions, then asks the panel to close the dialog.
     */
    public void windowClosing(WindowEvent ev) {
        MolPanel.removeFromActionsRecursively(dialog.getJMenuBar());
        molPanel.closeEditSource(dialog);
    }


    public void windowClosed(WindowEvent ev) {
    }


    public void windowIconified(WindowEvent ev) {
    }


    public void windowDeiconified(WindowEvent ev) {
    }


    public void windowActivated(WindowEvent ev) {
    }


    public void windowDeactivated(WindowEvent ev) {
    }


    // ActionListener interface


    public void actionPerformed(ActionEvent ev) {
        // This is the timer started by "show". On Java versions starting with 1.1 or 1.2, the text
        // is set again after the dialog appears.
        if (ev.getSource() instanceof Timer) {
            molPanel.showWindow(dialog);
            String v = System.getProperty("java.version");
            if (v != null && (v.startsWith("1.1") || v.startsWith("1.2")))
                setText(document, exportFormats[moleculeFileFormatIndex]);
            return;
        }
        String cmd = ev.getActionCommand();
        // New on an already empty text resets the format to recognition; otherwise it only clears
        // the text, and caretUpdate then reacts to the empty area.
        if (cmd.equals("new")) {
            if (txt.getText().equals(""))
                setFormat(0);
            else
                txt.setText("");
        } else if (cmd.equals("writeConsole"))
            System.out.println(txt.getText());
        else if (cmd.equals("import"))
            new Thread(this).start();
        else if (cmd.equals("close"))
            windowClosing(null);
        else if (cmd.equals("convertToJavaString")) {
            // Java string text can't be imported, so Import tracks the toggle, but only when the
            // panel allows import; the text is then rebuilt in the current format.
            if (importEnabled)
                importAction.setEnabled(!jstrAction.isSelected());
            setText(document, exportFormats[moleculeFileFormatIndex]);
        } else if (cmd.equals("copy")) {
            // The loaded module receives the selection, debug level, panel, a null and the current
            // export format, in that fixed order.
            CallbackIface msel = (CallbackIface) MarvinModule.load(
                    "common.swing.MolSelectionSmi", molPanel);
            Object[] args = new Object[5];
            try {
                args[0] = txt.getSelectedText();
                args[1] = new Integer(molPanel.getDebug());
                args[2] = molPanel;
                args[3] = null;
                args[4] = exportFormats[moleculeFileFormatIndex];
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            msel.callback("copy", args);
        } else if (cmd.equals("paste")) {
            CallbackIface msel = (CallbackIface) MarvinModule.load(
                    "common.swing.MolSelection", molPanel);
            Object[] args = new Object[2];
            args[0] = new Integer(molPanel.getDebug());
            args[1] = molPanel;
            // A null result leaves the text area unchanged.
            String s = (String) msel.callback("pasteString", args);
            if (s != null)
                txt.replaceSelection(s);
        } else if (cmd.equals("selectAll")) {
            txt.setSelectionStart(0);
            txt.setSelectionEnd(txt.getText().length());
        } else if (cmd.startsWith("format.")) {
            Cursor old = dialog.getCursor();
            dialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            String fmt = cmd.substring(7);
            for (int i = 0; i < moleculeFileFormatMenuItems.length; i++)
                if (fmt.equals(exportFormats[i])) {
                    // The recognition entry clears the Java-string toggle and, if import is
                    // allowed, empties the text; it exports nothing.
                    if (fmt.equals("")) {// new
                        jstrAction.setSelected(false);
                        if (importEnabled) {
                            importAction.setEnabled(true);
                            txt.setText("");
                        }
                    } else if (setText(document, exportFormats[i]))
                        molPanel.setFormat(exportFormats[i]);
                    setFormat(i);
                }
            dialog.setCursor(old);
        }
    }


    /**
     * Exports doc in fmt while holding the main graph's lock, optionally turns the text into Java
     * literals, loads it and resizes the area. It returns true whenever text was produced,
     * including "" after a conversion error, and false when a SecurityException or a null export
     * leaves str null.
     */
    private boolean setText(MDocument doc, String fmt) {
        String str = null;
        CallbackIface licenseLoader = null;
        Object licenseManager = null;
        boolean tempNamingLicenseRequired = false;
        try {
            synchronized (doc.getMainMoleculeGraph().getLock()) {
                // For IUPAC names a temporary naming license is installed when the license check
                // fails; the finally block removes it.
                if (fmt.equals("name")) {
                    licenseLoader = (CallbackIface) MarvinModule.load("LicenseManagerLoader", null, null, molPanel);
                    Boolean b = (Boolean) licenseLoader.callback("checkLicense", "IUPACNaming");
                    tempNamingLicenseRequired = !b.booleanValue();
                    if (tempNamingLicenseRequired) {
                        licenseManager = licenseLoader.callback("currentLicenseManager", null);
                        licenseLoader.callback("setLicense",
                                new Object[]{
                                        licenseManager,
                                        "IUPACNaming",
                                        "LICENSE_KEY_PLACEHOLDER"
                                });
                    }
                }
                str = doc.exportToFormat(fmt);
            }
        } catch (SecurityException sex) {
            molPanel.firewallError(sex, null);
        } catch (Throwable ex) {
            molPanel.error("Cannot convert molecule to '" + fmt + "' format", ex, true);
            str = "";
        } finally {
            // Running in finally removes the temporary license even when the export throws.
            if (fmt.equals("name")) {
                if (tempNamingLicenseRequired && licenseLoader != null) {
                    if (licenseManager != null) {
                        licenseLoader.callback("removeLicense", new Object[]{licenseManager, "IUPACNaming"});
                    }
                }
            }
        }
        if (str != null) {
            if (jstrAction.isSelected()) {
                // Each line is quoted and given a \n escape, and lines are packed into one literal
                // until adding the next would pass 74 characters. Lines are never split, and a
                // single long line forms its own literal. Example: three 30-character lines give
                // 32, then 64; the third would reach 94, so the output is "l1\nl2\n"+ followed by
                // "l3\n".
                int eol = str.indexOf('\n');
                if (eol >= 0) {
                    int lcount = 0;
                    StringBuffer fbuf = new StringBuffer();
                    StringBuffer lbuf = new StringBuffer();
                    for (int off = 0; ;) {
                        String s = str.substring(off, eol);
                        if (lbuf.length() + s.length() > 74 && lcount > 0) {
                            fbuf.append("\"");
                            fbuf.append(lbuf.toString());
                            fbuf.append("\"+\n");
                            lbuf.setLength(0);
                            lcount = 0;
                        }
                        lbuf.append(quote(s));
                        lbuf.append("\\n");
                        ++lcount;
                        // The loop stops when off reaches the end, so a trailing newline adds no
                        // empty segment; a last line without a newline runs to the string's end.
                        off = eol+1;
                        if (off >= str.length())
                            break;
                        if ((eol = str.indexOf('\n', off)) < 0)
                            eol = str.length();
                    }
                    fbuf.append("\"");
                    fbuf.append(lbuf.toString());
                    fbuf.append("\"\n");
                    str = fbuf.toString();
                } else
                    str = "\"" + quote(str) + "\"";
            }
            txt.setText(str);
            // For example, 10 lines give 12 rows and 50 lines are capped at 40; pack runs only
            // when the row count changes.
            int rows = txt.getLineCount() + 2;
            if (rows > MAXROWS)
                rows = MAXROWS;
            if (rows != txt.getRows()) {
                txt.setRows(rows);
                dialog.pack();
            }
            return true;
        }
        return false;
    }


    /**
     * Only backslash and double quote are escaped; every other character, including tabs, is
     * copied as is.
     */
    private static String quote(String line) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '\\')
                sb.append("\\\\");
            else if (c == '"')
                sb.append("\\\"");
            else
                sb.append(c);
        }
        return sb.toString();
    }


    // CaretListener interface


    public void caretUpdate(CaretEvent ev) {
        // Copy is enabled only while dot and mark differ, that is, while text is selected; hadsel
        // keeps the state before this event.
        boolean hadsel = copyAction.isEnabled();
        copyAction.setEnabled(ev.getDot() != ev.getMark());
        // When the text becomes empty through the loss of a selection and a specific format is
        // chosen, the user is asked whether to keep that format. Any result except 1, including
        // closing the prompt with -1, resets to recognition.
        if (txt.getText().equals("")) {
            newMenuItem.setText(newLabel);
            if (hadsel && moleculeFileFormatIndex > 0) {
                Object[] opts = { "Any", importFormatDesc[moleculeFileFormatIndex] };
                int r = JOptionPane.showOptionDialog(dialog,
                        "Please choose file format for the next molecule.\n" +
                                "Click \"Any\" to enable automatic format recognition.",
                        "Choose molecule file format",
                        JOptionPane.DEFAULT_OPTION,
                        JOptionPane.QUESTION_MESSAGE,
                        null,
                        opts,
                        opts[0]);
                if (r != 1) // not particular format
                    setFormat(0);
            }
        } else {
            int i = moleculeFileFormatIndex;
            newMenuItem.setText(i == 0 ? newLabel : (newLabel + " " + importFormatDesc[i]));
        }
    }


    // Runnable interface


    public void run() {
        // Runs on the thread started by the Import action, not on the event thread.
        doImport();
    }


    private void doImport() {
        String s = txt.getText();
        // A filename or option suffix found in the text takes priority over the selected entry's
        // default format and options.
        String[] parts = MFileFormatUtil.splitFileAndOptions(s);
        s = parts[0]; // molecule file content
        String fmt = null;
        String opts = null;
        if (parts[1] != null) { // filename and/or options found
            parts = MFileFormatUtil.splitFormatAndOptions(parts[1]);
            fmt = parts[0]; // filename or format found
            opts = parts[1]; // options or null
        }
        s = importOptions[moleculeFileFormatIndex];
        // A colon is appended so splitFormatAndOptions sees a format part, for example "pdb"
        // becomes "pdb:", and entry 0's "" becomes ":".
        if (s.indexOf(':') < 0)
            s += ":";
        String[] defaultParts = MFileFormatUtil.splitFormatAndOptions(s);
        if (fmt == null) {
            fmt = defaultParts[0];
            if (opts == null)
                opts = defaultParts[1];
        }
        if (fmt != null) {
            s = fmt + ":";
            if (opts != null)
                s += opts;
        } else
            s = opts;

        MDocument doc = null;
        MolInputStream mis = null;
        try {
            // The bytes of the whole text area are read with the chosen fmt, and opts is passed to
            // the importer.
            byte[] txtbytes = EncodingUtil.getBytes(txt.getText());
            InputStream is = new ByteArrayInputStream(txtbytes);
            mis = new MolInputStream(is, fmt);
            MolImportIface mii = MolLoader.createImporter(mis, opts);
            // Document importers fill an MDocument directly; other importers read into an
            // RgMolecule, which is wrapped in a new MDocument unless it already belongs to one.
            if (mii instanceof MDocumentImportIface) {
                MDocumentImportIface mdii = (MDocumentImportIface) mii;
                doc = mdii.readDocument(doc);
            } else {
                RgMolecule m = new RgMolecule();
                if (mii.readMol(m)) {
                    if (m.getDocument() == null)
                        doc = new MDocument(m);
                    else
                        doc = m.getDocument();
                }
            }
        } catch (Throwable ex) {
            System.err.println(ex);
            ex.printStackTrace();
            // The stream's line count is added to the message only when it is greater than zero.
            int line = mis != null ? mis.getLineCount() : 0;
            StringBuffer sb = new StringBuffer("Cannot import molecule.");
            if (line > 0) {
                sb.append("\nError in line ");
                sb.append(line);
                sb.append('.');
            }
            molPanel.error(sb.toString(), ex);
            return;
        }
        // On success the main graph goes to the panel at index and the dialog closes; a null
        // document shows "No molecule found.".
        if (doc != null) {
            Molecule[] m = new Molecule[1];
            m[0] = (Molecule) doc.getMainMoleculeGraph();
            molPanel.molLoaded(m, index);
            windowClosing(null);
        } else
            JOptionPane.showMessageDialog(dialog,
                    "No molecule found.", "Error",
                    JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Class objects cached lazily by callback and init through classForName.
     */
    static Class componentClass;
    static Class jDialogClass;
    static Class dialogClass;

    /**
     * A missing class is rethrown as NoClassDefFoundError with the same message.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
