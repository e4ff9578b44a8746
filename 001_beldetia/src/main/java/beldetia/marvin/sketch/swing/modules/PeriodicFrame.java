/*
 * Builds and runs a non-modal Swing dialog holding a periodic table of element buttons plus
 * query-property, atom-list, R-group, alias, pseudo, SMARTS, value and "LP" buttons, and turns the
 * user's pick into the sketch mode of the owning sketch panel. The host first sends
 * callback("setSketchPanel"), which runs init; every later path uses the dialog, status labels or
 * sketchPanel that init sets up. Mouse releases and text entry set currentmol, and getMol adjusts
 * it into the molecule passed to the editor's createSM. Show and hide requests are counted in
 * show, and showing is deferred through a one-shot Swing Timer handled in actionPerformed.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.AtomSM;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.swing.SketchButton;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.Timer;

public class PeriodicFrame implements CallbackIface, Serializable,
                                      ActionListener, MouseListener,
                                      FocusListener, KeyListener {
private SketchPanel sketchPanel;
/**
 * Count of outstanding "show" requests; "hide" decrements it and the dialog is hidden only when it
 * drops to zero or below.
 */
private int show = 0;
private JDialog dialog = null;
/**
 * Every button whose molecule is a single atom chosen as a drawing type: elements, query
 * properties, LP and R-groups; setFonts and setMol read the atom of each.
 */
private Vector atombtns = new Vector();
/**
 * Buttons styled with the small bold-italic font; a button is added here even when the editor
 * refuses it and it is never placed in the dialog.
 */
private Vector vspcbtns = new Vector();
private SketchButton listbtn, xlistbtn;
/**
 * Element numbers chosen for the inclusive and exclusive list buttons, kept in ascending order
 * with no duplicates by mouseReleased.
 */
private Vector atomlist = new Vector(), notlist = new Vector();
private JTextField querytxt;
private SketchButton aliasbtn = null, pseudobtn = null, smartsbtn = null,
	rgroupbtn = null;
private MolPainter mpainter;
private JLabel status1, status2;
/**
 * Membership here keeps a button from being toggled into an atom list while list mode is active.
 */
private Vector querybtns = new Vector();
/**
 * Last chosen molecule before getMol's list adjustments; null until the first pick.
 */
private Molecule currentmol = null;
private SketchButton valueButton = null;

/**
 * Index 0 is never offered as a menu item; it only serves as the italic size when index 1 is
 * chosen.
 */
private static int fontsizes[] = {8, 10, 12, 14, 18, 24};

// cached classes for the reflective lookups
static Class jDialogClass, dialogClass, componentClass;

/**
 * Dispatches <code>callback</code> messages.
 * The actual dispatches are listed here:
 * <ul>
 * <li>Command <code>setMol</code>: selects the atom button matching the
 * given <code>Molecule</code>, otherwise releases all buttons.</li>
 * <li>Command <code>setSketchPanel</code>: sets the sketch panel and calls
 * the method <code>init</code>.</li>
 * <li>Command <code>getMol</code> returns the result of the
 * <code>getMol</code> method.</li>
 * <li><code>releaseAll</code>: releases all buttons.</li>
 * <li><code>getWindow</code>: returns the dialog.</li>
 * <li>Command <code>show</code> shows the dialog after a short delay.</li>
 * <li>Command <code>hide</code> hides the dialog once every
 * <code>show</code> has been matched by a <code>hide</code>.</li>
 * </ul>
 *
 * @param message the command
 * @param source Generic parameter according to the actual dispatch.
 * @return the requested value or null
 * @see beldetia.marvin.sketch.swing.SketchPanel SketchPanel
 */
public Object callback(final String message, final Object source) {
    // Single-atom molecules select the element button with the same atomic number and charge;
    // anything else clears the selection.
    if (message.equals("setMol")) {
	if (source != null) {
	    final Molecule mol = (Molecule) source;
	    // A molecule the editor refuses leaves the current selection untouched.
	    if (!sketchPanel.getEditor().isAllowed(mol)) {
		return null;
	    }
            if (mol.isAtom()) {
                final MolAtom atom = mol.getAtom(0);
                for (int i = 0; i < atombtns.size(); ++i) {
                    final MolButton btn = (MolButton) atombtns.elementAt(i);
                    final MolAtom a = btn.getMol().getAtom(0);
                    if (atom.getAtno() == a.getAtno() &&
                        atom.getCharge() == a.getCharge()) {
			releaseAll(btn);
			btn.setSelected(true);
			return null;
		    }
		}
	    }
        }
	// Reached for a null source, a non-atom molecule or an atom with no matching button.
	releaseAll(null);
    } else if (message.equals("setSketchPanel")) {
	sketchPanel = (SketchPanel) source;
	init();
    } else if (message.equals("getMol")) {
	return getMol();
    } else if (message.equals("releaseAll")) {
	releaseAll(null);
    } else if (message.equals("getWindow")) {
	return dialog;
    } else if (message.equals("show")) {
	++show;
	// The 20 ms timer fires actionPerformed, which shows the dialog only if show is still
	// positive, so a hide arriving first cancels the pending show.
	final Timer t = new Timer(20, this);
	t.setRepeats(false);
	t.start();
    } else if (message.equals("hide")) {
	// With two shows and one hide the counter is still 1, so the dialog stays up.
	if (--show > 0) {
	    return null;
	}
	sketchPanel.hideWindow(dialog);
	MolPanel.changeFocus(sketchPanel);
    }
    return null;
}

/**
 * Builds the dialog with its buttons and registers the keyboard listener.
 *
 * @see beldetia.marvin.common.swing.MolPanel MolPanel
 */
public void init() {
    // Walks up the component tree to the enclosing window, which becomes the dialog's owner.
    Component parent = sketchPanel;
    while (parent != null && !(parent instanceof Window)) {
	parent = parent.getParent();
    }
    // The JDialog(Dialog) constructor is found by reflection; if none is found, the search goes on
    // to an enclosing Frame.
    if (parent instanceof Dialog) { // look up JDialog(Dialog) reflectively
	try {
	    final Constructor[] ctors = (jDialogClass != null ? jDialogClass :
		(jDialogClass = classForName("javax.swing.JDialog"))
		    ).getConstructors();
	    for (int i = 0; i < ctors.length && dialog == null; ++i) {
                final Class[] paramTypes = ctors[i].getParameterTypes();
		if ((paramTypes.length == 1) &&
                    (paramTypes[0] == (dialogClass != null ? dialogClass :
		     (dialogClass = classForName("java.awt.Dialog"))))) {
		    final Object args[] = new Object[1];
		    args[0] = parent;
		    dialog = (JDialog)ctors[i].newInstance(args);
		}
	    }
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
	// Only when the Dialog-owned construction failed does the walk continue to a Frame ancestor.
	if (dialog == null) {
	    while (parent != null && !(parent instanceof Frame)) {
		parent = parent.getParent();
	    }
	}
    }
    if (parent instanceof Frame) {
	dialog = new JDialog((Frame) parent);
    }
    final Color bg = sketchPanel.getBackground();
    final Color fg = sketchPanel.getForeground();
    dialog.setBackground(bg);
    dialog.setForeground(fg);
    dialog.setTitle("More Object Types");
    dialog.setModal(false);
    dialog.setResizable(false);
    dialog.addWindowListener(sketchPanel);
    final JMenuBar menubar = new JMenuBar();
    menubar.setBackground(bg);
    menubar.setForeground(fg);
    dialog.setJMenuBar(menubar);
    final JMenu fontmenu = new JMenu("Font");
    fontmenu.setMnemonic('f');
    fontmenu.setBackground(bg);
    fontmenu.setForeground(fg);
    menubar.add(fontmenu);
    final ButtonGroup fontgroup = new ButtonGroup();
    // Starts at 1 so that actionPerformed can read fontsizes[i - 1] for the italic font; the item
    // name "font.i" carries the array index.
    for (int i = 1; i < fontsizes.length; ++i) {
	String s = String.valueOf(fontsizes[i]).concat("pt");
        final boolean def = fontsizes[i] == 12;
	if (def) {
	    s = s.concat(" (default)");
	}
	final JRadioButtonMenuItem mi = new JRadioButtonMenuItem(s);
	mi.setName(new StringBuffer().append("font.").append(i).toString());
	fontgroup.add(mi);
	fontmenu.add(mi);
	mi.setBackground(bg);
	mi.setForeground(fg);
	mi.addActionListener(this);
	if (def) {
	    mi.setSelected(true);
	}
    }
    final Container contentPane = dialog.getContentPane();
    contentPane.setBackground(bg);
    contentPane.setForeground(bg);
    // Starting fonts match the 12pt item marked as default in the menu.
    int fontSize = 12;
    int sfontSize = 10;
    final Font baseFont = new Font("SansSerif", Font.PLAIN, fontSize);
    contentPane.setFont(baseFont);
    final GridBagLayout gbl = new GridBagLayout();
    final GridBagConstraints gbc = new GridBagConstraints();
    contentPane.setLayout(gbl);
    // periodic table layout: a digit sets the row, a letter the column
    // of the next element
    String s =
"0ar1abmnopqr2abmnopqr3abcdefghijklmnopqr4abcdefghijklmnopqr5abc7defghijklmnopq5defghijklmnopqr6abc8defghijklmnopq6defghi00000";
    int k = 0;
    gbc.fill = GridBagConstraints.BOTH;
    final MolEditor medit = sketchPanel.getEditor();
    // Walks atomic numbers 1 to 109 while k steps through the layout string; a letter places the
    // element at column letter minus 'a' plus 2, so 'a' gives column 2.
    for (int i = 1; i < 110; ++i) {
	char c = s.charAt(k);
	if (c >= '0' && c <= '9') {
	    gbc.gridy = c - '0';
	    c = s.charAt(++k);
	}
    // A digit read right after a row digit makes no button for this element, and k is not
    // advanced, so that digit is read again as a row on the next pass.
    doprop:
	if (c >= '0' && c <= '9') {
	    break doprop;
	} else {
            gbc.gridx = c - 'a' + 2;
	    final MolAtom a = new MolAtom(i);
            final int electroneg = MolAtom.electronegOf(i);
            final StringBuffer sbuf = new StringBuffer();
	    if (i <= 109) {
		sbuf.append(String.valueOf(i));
		// Pads the number so symbols line up: 5 gets three spaces, 42 two and 105 one.
		sbuf.append(i < 10 ? "   " : (i < 100 ? "  " : " "));
	    }
	    sbuf.append(MolAtom.nameOf(i));
	    sbuf.append('\n');
	    if (electroneg != 0) {
		sbuf.append("electroneg: ");
		// The value is held in tenths, so a stored 25 prints as "2.5".
		sbuf.append(String.valueOf(electroneg/10));
		sbuf.append('.');
		sbuf.append(String.valueOf(electroneg%10));
	    }
            final int oxstates = MolAtom.numoxstatesOf(i);
	    if (oxstates != 0) {
		if (electroneg != 0) {
		    sbuf.append(", ");
		}
		sbuf.append(oxstates == 1 ? "ox.state: " : "ox.states: ");
                for (int j = 0; j < oxstates; ++j) {
                    final int o = MolAtom.oxstateOf(i, j);
		    if (j > 0) {
			sbuf.append(',');
		    }
		    sbuf.append(String.valueOf(o));
		}
	    }
	    final String d = sbuf.toString();
	    final SketchMode so = new AtomSM(medit, a);
	    final SketchButton b =
			    new SketchButton(MolAtom.symbolOf(i), 2, so);
	    b.setDescriptions(d, d);
            // Buttons the editor refuses are disabled and get no mouse listener, so they can never
            // become a selection.
            final boolean allowed = medit.isAllowed(so.getMol());
	    if (allowed) {
		b.addMouseListener(this);
	    }
	    b.setEnabled(allowed);
	    gbl.setConstraints(b, gbc);
	    contentPane.add(b);
	    atombtns.addElement(b);
	    ++k;
	}
    }
    // List buttons sit on row 7 from column 2, three columns wide; the row advances only if the
    // first button was actually added.
    gbc.gridy = 7;
    gbc.gridx = 2;
    gbc.gridwidth = 3;
    for (int i = 0; i < 2; ++i) {
        final int atno = (i == 0 ? 110 : 238);
        final MolAtom a = new MolAtom(atno);
        final SketchMode so = new AtomSM(medit, a);
	String d;
	SketchButton b;
	if (i == 0) {
	    d = "Inclusive list\n";
	    b = new SketchButton("Atom list", 1, so);
	    listbtn = b;
	} else {
	    d = "Exclusive list\n";
	    b = new SketchButton("NOT list", 1, so);
	    xlistbtn = b;
	}
	vspcbtns.addElement(b);
	if (addButton(contentPane, gbl, gbc, b, d)) {
	    ++gbc.gridy;
	}
    }
    gbc.gridx = 1;
    gbc.gridy = -1;
    gbc.gridwidth = 1;
    // label:column:description:value entries; a description of "
    // repeats the previous one
    final StringTokenizer st = new StringTokenizer(
"Any:0:Any atom:112:Q:1:heteroatom:113:.H+:0:total number of attached Hydrogens:+:.H-:1:\":-:.v+:0:valence - sum of bond orders:+:.v-:1:\":-:.X+:0:number of connections:+:.X-:1:\":-:.R+:0:Ring count:+:.R-:1:\":-:.r+:0:smallest ring size:+:.r-:1:\":-:.rb+:0:Ring bond count:+:.rb-:1:\":-:.s+:0:Substitution count:+:.s-:1:\":-:.h+:0:number of implicit hydrogens:+:.h-:1:\":-:.D+:0:number of explicit connections:+:.D-:1:\":-:.u:0:Unsaturated atom:1:.a/A:1:aromatic/Aliphatic:1"
		, ":");
    int x, i, xpos;
    String l, val;
    SketchButton b;
    MolAtom a;
    s = null;
    // The entry index chooses the property: entries 0 and 1 set the atomic number, then each
    // following pair sets one property with the + entry first, entry 20 sets "u" and entry 21 sets
    // query aromaticity.
    for (i = 0; st.hasMoreTokens(); ++i) {
	l = st.nextToken();
        xpos = st.nextToken().charAt(0) - '0';
        final String ss = st.nextToken();
	val = st.nextToken();
	if (val.equals("+")) {
	    x = 257;
	} else if (val.equals("-")) {
	    x = 255;
	} else {
	    x = Integer.parseInt(val);
	}
	// A lone quote mark reuses the description of the entry before it, held in s.
	if (ss.equals("\"")) {
	    val = s;
	} else {
	    val = ss;
	}
	a = new MolAtom(0);
	if (i < 2) {
	    a.setAtno(x);
	} else if (i < 4) {
	    a.setQProp("H", x);
	} else if (i < 6) {
	    a.setValenceProp(x);
	} else if (i < 8) {
	    a.setQProp("X", x);
	} else if (i < 10) {
	    a.setQProp("R", x);
	} else if (i < 12) {
	    a.setQProp("r", x);
	} else if (i < 14) {
	    a.setQProp("rb", x);
	} else if (i < 16) {
	    a.setQProp("s", x);
	} else if (i < 18) {
	    a.setQProp("h", x);
	} else if (i < 20) {
	    a.setQProp("D", x);
	} else if (i < 21) {
	    a.setQProp("u", x);
	} else {
	    a.setQueryAromaticity(1);
	}
	final SketchMode so = new AtomSM(medit, a);
	b = new SketchButton(l, 2, so);
	atombtns.addElement(b);
	querybtns.addElement(b);
	// A new row starts when the column is not to the right of the previous one; gridy starts at
	// -1, so the first entry lands on row 0 and each +/- pair shares a row.
	if (xpos <= gbc.gridx) {
	    ++gbc.gridy;
	}
	gbc.gridx = xpos;
	s = val;
	addButton(contentPane, gbl, gbc, b, "Atom property:\n".concat(s));
    }
    gbc.gridx = 0;
    gbc.gridy = 11;
    gbc.gridwidth = 1;
    gbc.gridheight = 1;
    // The LP button sits alone at row 11, column 0.
    a = new MolAtom(111);
    final SketchButton lpb = new SketchButton("LP", 2, new AtomSM(medit, a));
    atombtns.addElement(lpb);
    querybtns.addElement(lpb);
    addButton(contentPane, gbl, gbc, lpb, "Special Node:\nLone Pair");
    final MolPainterCommon common = new MolPainterCommon();
    common.setBondSpacing(0.1);
    // Scale 20 matches the 12pt default; actionPerformed rescales by size times 20/12.
    mpainter = new MolPainter(common, 0.0, 0.0, 0.1, 0.1);
    mpainter.setAtomSize(1.0);
    mpainter.setScale(20.0);
    gbc.gridy = 9;
    a = new MolAtom(115);
    a.setRgroup(1);
    // Only the R1 atom is tested; if the editor accepts it, all 32 R-group buttons are added
    // directly without addButton.
    if (sketchPanel.getEditor().isAllowed(new Molecule(null, a))) {
	for (i = 0; i < 32; ++i) {
            // i & 0xf gives columns 2 to 17, and the row advances at i == 16, so R17 starts the
            // second row at column 2.
            gbc.gridx = 2 + (i & 0xf);
	    if (i == 16) {
		++gbc.gridy;
	    }
	    s = new StringBuffer().append("R").append(i + 1).toString();
	    a = new MolAtom(115);
	    a.setRgroup(i + 1);
            final SketchMode so = new AtomSM(medit, a);
	    b = new SketchButton(s, 2, so);
	    final String d = new StringBuffer().append("R-group ")
							.append(i + 1)
							.append("\n")
							.toString();
	    b.setDescriptions(d, d);
	    b.addMouseListener(this);
	    contentPane.add(b);
	    atombtns.addElement(b);
	    querybtns.addElement(b);
	    gbl.setConstraints(b, gbc);
	}
	++gbc.gridy;
    }
    // Probes whether the editor accepts each text-driven atom kind: R-group, alias, pseudo atom,
    // SMARTS query and extra-label value; btnwidths holds the column span of each button.
    final boolean[] allowed = new boolean[5];
    final int[] btnwidths = new int[5];
    a = new MolAtom(115);
    a.setRgroup(1);
    allowed[0] = medit.isAllowed(new Molecule(null, a));
    btnwidths[0] = 1;
    a = new MolAtom(0);
    a.setAliasstr("X");
    allowed[1] = medit.isAllowed(new Molecule(null, a));
    btnwidths[1] = 2;
    a = new MolAtom(117);
    a.setAliasstr("X");
    allowed[2] = medit.isAllowed(new Molecule(null, a));
    btnwidths[2] = 2;
    a = new MolAtom(6);
    a.setQuerystr("[]");
    allowed[3] = medit.isAllowed(new Molecule(null, a));
    btnwidths[3] = 2;
    a = new MolAtom(0);
    a.setExtraLabel("X");
    allowed[4] = medit.isAllowed(new Molecule(null, a));
    btnwidths[4] = 2;
    gbc.gridheight = 1;
    ++gbc.gridy;
    if (allowed[0] || allowed[1] || allowed[2] || allowed[3] || allowed[4]) {
        // The text field takes what remains of 19 columns after the allowed buttons and one more;
        // with all five allowed, 19 - 9 - 1 gives 9, and with only the alias allowed, 19 - 2 - 1
        // gives 16.
        int rem = 19;
        gbc.gridx = 1;
        for (i = 0; i < allowed.length; ++i) {
	    if (allowed[i]) {
		rem -= btnwidths[i];
	    }
	}
	--rem;
        gbc.gridwidth = rem;
	contentPane.add(querytxt = new JTextField());
	querytxt.addFocusListener(this);
	querytxt.addActionListener(this);
	gbl.setConstraints(querytxt, gbc);
	gbc.fill = GridBagConstraints.BOTH;
	gbc.anchor = GridBagConstraints.CENTER;
	gbc.gridx = gbc.gridx + gbc.gridwidth;
	// Label and description pairs, read as ld[2*i] and ld[2*i + 1] for probe i.
	final String[] ld = new String[10];
	ld[0] = "R#";
	ld[1] = "R-group number\n";
	ld[2] = "Alias";
	ld[3] = "Atom alias\n";
	ld[4] = "Pseudo";
	ld[5] = "Pseudoatom\n";
	ld[6] = "SMARTS";
	ld[7] = "Atom property:\nSMARTS query string";
	ld[8] = "Value";
	ld[9] = "Atom value\n";
        // Template atoms carry an empty alias or query string; setatstr later writes the typed
        // text into them.
        for (i = 0; i < allowed.length; ++i) {
	    if (allowed[i]) {
		a = new MolAtom(0);
		if (i == 0) {
		    a.setAtno(115);
		} else if (i < 3) {
		    if (i == 2) {
			a.setAtno(117);
		    }
		    a.setAliasstr("");
		} else {
		    a.setAtno(6);
		    a.setQuerystr("");
		}
		final SketchMode so = new AtomSM(medit, a);
		b = new SketchButton(ld[2*i], 1, so);
		final String d = ld[2*i + 1];
		gbc.gridwidth = btnwidths[i];
		if (i == 0) {
		    rgroupbtn = b;
		    querybtns.addElement(b);
		} else if (i == 1) {
		    aliasbtn = b;
		} else if (i == 2) {
		    pseudobtn = b;
		} else if (i == 3) {
		    smartsbtn = b;
		    querybtns.addElement(b);
		} else if (i == 4) {
		    valueButton = b;
		}
		vspcbtns.addElement(b);
		b.setDescriptions(d, d);
		b.addMouseListener(this);
		contentPane.add(b);
		gbl.setConstraints(b, gbc);
		gbc.gridx += gbc.gridwidth;
	    }
	}
    }
    gbc.gridx = 1;
    ++gbc.gridy;
    gbc.gridwidth = 7;
    gbc.fill = GridBagConstraints.BOTH;
    // Descriptions are split at their first newline: the head goes to status1 and the rest to
    // status2. Every description set in init contains a newline, which this split relies on.
    contentPane.add(status1 = new JLabel("None", SwingConstants.LEFT));
    gbl.setConstraints(status1, gbc);
    gbc.gridx = 8;
    gbc.gridwidth = 12;
    contentPane.add(status2 = new JLabel("", SwingConstants.LEFT));
    gbl.setConstraints(status2, gbc);
    gbc.gridy += 2;
    gbc.gridx = 0;
    gbc.gridwidth = 20;
    final JButton closebtn;
    contentPane.add(closebtn = new JButton("Close"));
    closebtn.setName("close");
    closebtn.setBackground(bg);
    closebtn.setForeground(fg);
    closebtn.addActionListener(this);
    closebtn.setMnemonic('c');
    gbl.setConstraints(closebtn, gbc);
    // setFonts ends with pack and positioning, so it has to run after all components are added.
    setFonts(
	baseFont,
	new Font("SansSerif", Font.BOLD, fontSize),
	new Font("SansSerif", Font.BOLD, sfontSize),
	new Font("SansSerif", Font.BOLD | Font.ITALIC, sfontSize)
    );
    // Registers the listener whose keyReleased toggles visibility on Escape.
    MolPanel.allowKeyListener(dialog, this);
}

/**
 * Always sets the description, but adds and wires the button only if the editor accepts its
 * molecule; the result tells callers whether to advance the row.
 */
private boolean addButton(final Container contentPane,
			  final GridBagLayout gbl,
			  final GridBagConstraints gbc,
			  final SketchButton b, final String d) {
    b.setDescriptions(d, d);
    if (sketchPanel.getEditor().isAllowed(b.getSketchMode().getMol())) {
	contentPane.add(b);
	gbl.setConstraints(b, gbc);
	b.addMouseListener(this);
	return true;
    }
    return false;
}

public void focusGained(final FocusEvent e) {}
/**
 * Leaving the text field commits its text without changing which buttons are selected.
 */
public final void focusLost(final FocusEvent e) {
    if (e.getSource() == querytxt) {
       setatstr(null, false);
    }
}

/**
 * Deselects every MolButton in the dialog except b; null deselects them all.
 */
public final void releaseAll(final MolButton b) {
    releaseAll((Container) dialog.getContentPane(), b);
}

private static final void releaseAll(final Container cont,
				     final MolButton b) {
    // Recurses into nested JPanels so that buttons grouped in panels are cleared too.
    for (int i = cont.getComponentCount() - 1; i >= 0; --i) {
	final Component c = cont.getComponent(i);
	if (c != b && c instanceof MolButton) {
	    ((MolButton) c).setSelected(false);
	} else if (c instanceof JPanel) {
	    releaseAll((JPanel) c, b);
	}
    }
}

/**
 * Applies the label, bold, small-bold and small-bold-italic fonts, then repacks and centres the
 * dialog on the sketch panel; setLocationRelativeTo is called by reflection and any failure leaves
 * the packed position.
 */
private final void setFonts(final Font lfont,
			    final Font bfont,
			    final Font bsfont,
			    final Font bsifont) {
    dialog.getContentPane().setFont(lfont);
    status1.setFont(lfont);
    status1.invalidate();
    status2.setFont(lfont);
    status2.invalidate();
    Enumeration e = vspcbtns.elements();
    while (e.hasMoreElements()) {
	final Component c = (Component) e.nextElement();
	c.setFont(bsifont);
	c.invalidate();
    }
    e = atombtns.elements();
    while (e.hasMoreElements()) {
	final MolButton b = (MolButton) e.nextElement();
	final int atno = b.getMol().getAtom(0).getAtno();
	// R-group buttons, whose atom number is 115, get the small bold font and all others the
	// regular bold font.
	final Font f = atno == 115 ? bsfont : bfont;
	b.setFont(f);
	b.invalidate();
    }
    dialog.getJMenuBar().setFont(lfont);
    dialog.pack();
    try {
	Method method = (jDialogClass != null ? jDialogClass :
	    (jDialogClass = classForName("javax.swing.JDialog"))).getMethod(
	    "setLocationRelativeTo", new Class[] { componentClass != null ? componentClass : (componentClass = classForName("java.awt.Component")) });
	method.invoke(dialog, new Object[] { sketchPanel });
    } catch (Exception ex) {
    }
}

public void mouseExited(final MouseEvent e) {}
public void mouseClicked(final MouseEvent e) {}
public void mousePressed(final MouseEvent e) {}
public final void mouseReleased(final MouseEvent e) {
    final Object target = e.getSource();
    if (!(target instanceof MolButton)) {
	return;
    }
    final MolButton b = (MolButton) target;
    Molecule m = b.getMol();
    // List mode holds while either list button is selected.
    final boolean listmode = listbtn.isSelected() || xlistbtn.isSelected();
    // A selected text-driven button takes its atom from the text field instead of its own
    // template.
    if ((b == rgroupbtn || b == smartsbtn || b == aliasbtn ||
	 b == pseudobtn || b == valueButton) && b.isSelected()) {
	setatstr(b, true);
	return;
    } else if (listmode && b != listbtn && b != xlistbtn && b != rgroupbtn &&
	    	 b != aliasbtn && b != pseudobtn && b != valueButton &&
                 !querybtns.contains(b)) {
	// In list mode an element button toggles its own membership in the active list instead of
	// becoming the drawing type.
	if (b.isSelected()) {
	    b.setBehavior(1);
	} else {
	    b.setBehavior(2);
	}
	final boolean inclusive = listbtn.isSelected();
	final Molecule mm = inclusive ? listbtn.getMol() : xlistbtn.getMol();
	final Vector v = inclusive ? atomlist : notlist;
	final int atno = m.getAtom(0).getAtno();
        final Integer iatno = new Integer(atno);
	if (b.isSelected()) {
            int lastatno = -1;
            // Sorted insert: with v = [6, 8] and atno 7, the loop inserts at index 1, giving [6,
            // 7, 8]. An equal element breaks with no insert, and an empty v leaves lastatno at -1,
            // so the element is appended.
            for (int i = 0; i < v.size(); ++i) {
		lastatno = ((Integer) v.elementAt(i)).intValue();
		if (atno == lastatno) {
		    break;
		}
		if (atno < lastatno) {
		    v.insertElementAt(iatno, i);
		    break;
		}
	    }
	    if (atno > lastatno) {
		v.addElement(iatno);
	    }
	} else {
	    v.removeElement(iatno);
	}
        final int[] list = new int[v.size()];
	for (int i = 0; i < list.length; ++i) {
	    list[i] = ((Integer) v.elementAt(i)).intValue();
	}
	// The updated list is copied into the list button's own atom, which then becomes the current
	// molecule.
	mm.getAtom(0).setList(list);
	m = mm;
    } else {
	releaseAll(b);
	// Choosing a list button reselects the element buttons already in its list so the list shows
	// on the table.
	if (b == listbtn || b == xlistbtn) {
	    MolAtom a = (MolAtom) m.getAtom(0);
            final int[] l = a.getList();
	    if (l != null) {
		for (int i = 0; i < l.length; ++i) {
		    for (int j = 0; j < atombtns.size(); ++j) {
			MolButton bb = (MolButton) atombtns.elementAt(j);
			Molecule mm = bb.getMol();
			if (mm != null && mm.isAtom() &&
			    mm.getAtom(0).getAtno() == l[i]) {
			    if (b.isSelected()) {
				bb.setSelected(true);
				bb.setBehavior(1);
			    } else {
				bb.setBehavior(2);
			    }
			}
		    }
		}
	    }
	}
    }
    currentmol = m;
    // getMol may return null, for example for an empty list; the sketch mode then stays as it was,
    // but the status text still updates.
    if ((m = getMol()) != null) {
	final SketchMode so = sketchPanel.getEditor().createSM(m,
						false, sketchPanel);
	sketchPanel.setSketchMode(so,
				   false, false, true, true);
    }
    final String s = b.getDescription();
    final int i = s.indexOf('\n');
    status1.setText(s.substring(0, i));
    status2.setText(s.substring(i + 1));
}

/**
 * Builds the atom for the text-driven button from the text field; verysmart, set on Enter or on a
 * button click, also clears other selections here and in the sketch panel.
 */
private void setatstr(final MolButton arg, final boolean verysmart) {
    String s = querytxt.getText().trim();
    MolButton b = arg;
    Molecule mol;
    MolAtom a;
    // Pseudo atoms use "NONAME" for an empty name; here it is turned back to empty text, and
    // further down an empty name becomes "NONAME" again.
    if (pseudobtn != null && pseudobtn.isSelected() && s.equals("NONAME")) {
	s = "";
    }
    if (verysmart) {
	releaseAll(b);
	sketchPanel.releaseAll(null);
    }
    if (b == null) {
	if (smartsbtn != null && smartsbtn.isSelected()) {
            b = smartsbtn;
	} else if (rgroupbtn != null && rgroupbtn.isSelected()) {
            b = rgroupbtn;
	} else if (aliasbtn != null && aliasbtn.isSelected()) {
            b = aliasbtn;
	} else if (pseudobtn != null && pseudobtn.isSelected()) {
	    b = pseudobtn;
	} else if (valueButton != null && valueButton.isSelected()) {
	    b = valueButton;
	}
    }
    // With no text button selected, the target is guessed from the text: "[" points to SMARTS and
    // "R" plus a number from 0 to 32767 points to the R-group button, so "R12" gives an R-group
    // while "Rb" falls to the alias.
    if (b == null) {
	b = s.startsWith("[") ? smartsbtn : aliasbtn;
	if (s.startsWith("R")) {
	    try {
		final int n = Integer.parseInt(s.substring(1));
		if (n >= 0 && n <= 32767) {
		    b = rgroupbtn;
		}
	    } catch (NumberFormatException ex) {
	    }
	}
	if (b == null) {
	    b = (smartsbtn == null) ? aliasbtn : smartsbtn;
	}
	if (verysmart) {
	    b.setSelected(true);
	}
    }
    mol = b.getMol();
    a = mol.getAtom(0);
    // Parses the text with the SmilesImport module and retries it wrapped in brackets, so "CH3" is
    // tried as "[CH3]"; parse failures are ignored and leave the button's template molecule.
    if (b == smartsbtn) {
	Molecule q = null;
	try {
	    final CallbackIface ci = (CallbackIface)
            MarvinModule.load("SmilesImport", sketchPanel);
	    q = (Molecule) ci.callback("readSmiles", s);
	    if (q == null && !s.startsWith("[")) {
                final String tryThisS =
                    new StringBuffer().append("[").append(s).append("]").toString();
		q = (Molecule) ci.callback("readSmiles", tryThisS);
	    }
	} catch(Exception ex) {
	}
	if (q != null) {
	    // Multi-node queries are cleaned in the editor's dimension and moved so that their centre
	    // lies at the origin.
	    if (q.getNodeCount() > 1) {
		final int dim = sketchPanel.getEditor().getMolDim();
		try {
		    q.clean(dim, null);
		    q.valenceCheck();
		    final DPoint3 center = q.calcCenter();
		    final CTransform3D transform = new CTransform3D();
		    transform.setTranslation(-center.x,
					     -center.y,
					     -center.z);
		    q.transform(transform);
		} catch (SecurityException sex) {
		    sketchPanel.firewallError(sex, null);
		} catch (Throwable ex) {
		    sketchPanel.error(
			new StringBuffer().append("Error in module Clean")
				  .append(dim)
				  .append("D")
				  .toString(), ex);
		}
	    }
	    mol = q;
	}
    } else if (b == rgroupbtn) {
        // "r5" is upper-cased only to test the prefix; the digits come from the original text,
        // giving R-group 5.
        String ss = s.toUpperCase();
	if (ss.startsWith("R")) {
	    ss = s.substring(1);
	}
	try {
            final int rgid = Integer.parseInt(ss);
	    if (rgid >= 0 && rgid <= 32767) {
		final MolAtom ra = new MolAtom(115);
		ra.setRgroup(rgid);
		mol = new Molecule(null, ra);
		s = new StringBuffer().append("R").append(rgid).toString();
	    } else {
		// An out-of-range or non-numeric R-group deselects the button, so the check at the end
		// leaves the sketch mode unchanged.
		b.setSelected(false); // Stay on current mode
	    }
	} catch (NumberFormatException ex) {
	    b.setSelected(false); // Stay on current mode
	}
    } else { // valueButton, pseudobtn or aliasbtn
	// Value and alias atoms are edited in place on the button's template atom.
	if (b == valueButton) {
	    a.setAtno(0);
	    a.setExtraLabel(s);
	} else {
	    if (b == pseudobtn && s.equals("")) {
		s = "NONAME";
	    }
	    a.setAliasstr(s);
	}
    }
    // Writes back the normalised text, for example "r5" becomes "R5".
    querytxt.setText(s);
    if (b.isSelected()) {
        currentmol = mol;
        final SketchMode so = sketchPanel.getEditor().createSM(mol,
						    false, sketchPanel);
	sketchPanel.setSketchMode(so,
				   false, false, true, true);
    }
}

public void actionPerformed(final ActionEvent ev) {
    final Object t = ev.getSource();
    if (t instanceof Timer) {
	// A hide that arrived before the timer fired has already brought show down to zero, so nothing
	// is shown.
	if (show > 0) {
	    sketchPanel.showWindow(dialog);
	    MolPanel.changeFocus(dialog);
	}
	return;
    } else if (!(t instanceof Component)) {
	return;
    }
    final String name = ((Component) t).getName();
    if (t == querytxt) {
	setatstr(null, true);
    } else if (name != null) {
	if (name.equals("close")) {
	    sketchPanel.windowClosing(
		new WindowEvent(dialog, 0));
	} else if (name.startsWith("font.")) {
	    try {
        	// The index comes from the item name: "font.2" gives a 12pt regular font, a 10pt
        	// italic font and a painter scale of 20.
        	final int i = Integer.parseInt(name.substring(5));
		final int size = fontsizes[i];
		mpainter.setScale(size * (20.0/12));
		setFonts(
		    new Font("SansSerif", Font.PLAIN, size),
		    new Font("SansSerif", Font.BOLD, size),
		    new Font("SansSerif", Font.BOLD, fontsizes[i]),
		    new Font("SansSerif", Font.BOLD | Font.ITALIC, fontsizes[i - 1]) );
	    } catch (NumberFormatException ex) {
	    }
	}
    }
}

/**
 * Hovering over a button previews its description in the two status labels.
 */
public final void mouseEntered(final MouseEvent e) {
    final Object t = e.getSource();
    if (!(t instanceof MolButton)) {
	return;
    }
    final String s = ((MolButton) t).getDescription();
    if (s != null) {
	final int i = s.indexOf('\n');
	status1.setText(s.substring(0, i));
	status2.setText(s.substring(i + 1));
    }
}

/**
 * List atoms (110 inclusive, 238 exclusive) with an empty list give null; an inclusive list of one
 * element becomes a plain atom, so [6] yields new MolAtom(6). An exclusive list of one stays a
 * list.
 */
public final Molecule getMol() {
    Molecule m = currentmol;
    if (m != null && m.isAtom()) {
        final MolAtom a = m.getAtom(0);
	final int atno = a.getAtno();
	if (atno == 110 || atno == 238) {
            final int[] l = a.getList();
	    if (l == null || l.length == 0) {
		m = null;
	    } else if (l.length == 1 && a.getAtno() == 110) {
		m = new Molecule(null, new MolAtom(l[0]));
	    }
	}
    }
    return m;
}

public void keyPressed(final KeyEvent ev) {
}

/**
 * Escape toggles the panel's "more" visibility while holding the panel's lock.
 */
public void keyReleased(final KeyEvent ev) {
    if (!(ev.getKeyCode() == KeyEvent.VK_ESCAPE)) {
	return;
    }
    synchronized (sketchPanel.getMolPanelLock()) {
	sketchPanel.setMoreVisible(!sketchPanel.isMoreVisible());
    }
}

public void keyTyped(final KeyEvent ev) {

}

  /**
   * Turns the checked ClassNotFoundException into a NoClassDefFoundError so that callers need no
   * try block; the results are cached in the static class fields.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
