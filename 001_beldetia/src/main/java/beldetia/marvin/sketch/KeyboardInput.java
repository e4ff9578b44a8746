package beldetia.marvin.sketch;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Keyboard shortcuts of the editor, and typing into the focused text box.
 * <p>
 * Without a focused text box, typed letters build a key-in string that is matched, ignoring
 * case, against the element symbols, the abbreviated groups and the user templates. As soon as
 * only one of them fits and it is typed in full, its sketch mode is produced; Enter takes an
 * exact match, Tab or End the first completion. With an empty string, <code>1</code> to
 * <code>4</code> give single, double, triple and aromatic bonds, <code>+</code> and
 * <code>-</code> the charge modes and Delete the eraser; <code>#</code> followed by a number and
 * Enter gives that template of the toolbar. Backspace removes the last typed character.
 * <p>
 * With a focused text box, characters are inserted at its cursor (in overwrite mode replacing
 * the next one), the cursor keys move its cursor (with Shift extending the selection), and copy
 * and cut put the selected text into a temporary clipboard.
 */
public class KeyboardInput
{
    private MolEditor medit;
    private AbbrevGroupCollection abbrevGroups;
    private Molecule[] myTemplates = new Molecule[0];
    private CallbackIface hourglass;

    /** The key-in string. */
    private String string = "";
    /** The result of the last key: a sketch mode or a template number (1 based). */
    private SketchMode sketchMode;
    private int templateNumber;
    /** Overwrite mode of the text box. */
    private boolean overwrite = false;
    private String clipboardText;

    public KeyboardInput(MolEditor ed)
    {
        medit = ed;
    }

    public void setAbbrevGroups(AbbrevGroupCollection groups)
    {
        abbrevGroups = groups;
    }

    public void setMyTemplates(Molecule[] mols)
    {
        myTemplates = (mols != null) ? mols : new Molecule[0];
    }

    /**
     * Makes an abbreviated group ready to be placed: its groups are contracted and its location
     * is put on the attachment atom, so it hangs on the pointer by that atom.
     */
    public void prepareAbbrevGroup(Molecule m)
    {
        m.contractSgroups();
        MolAtom at = null;
        for (int i = 0; i < m.getSgroupCount() && at == null; i++) {
            Sgroup sg = m.getSgroup(i);
            if (sg instanceof SuperatomSgroup) {
                at = ((SuperatomSgroup) sg).getSuperAtom();
                if (at == null || !m.contains(at)) {
                    at = ((SuperatomSgroup) sg).findAttachAtom();
                }
            }
        }
        if (at == null && m.getAtomCount() > 0) {
            at = m.getAtom(0);
        }
        if (at != null) {
            m.setLocation(at.getLocation());
        }
    }

    /** The key-in string. */
    public String getString()
    {
        return string;
    }

    /** The sketch mode chosen by the last key, or null. */
    public SketchMode getSketchMode()
    {
        return sketchMode;
    }

    /** The toolbar template (1 for the first) chosen by the last key, or 0. */
    public int getTemplateNumber()
    {
        return templateNumber;
    }

    /**
     * The text copied or cut from the text box by the last clipboard key, or null.
     */
    public String getTemporaryTextClipboardContents()
    {
        String s = clipboardText;
        clipboardText = null;
        return s;
    }

    /** Drops the key-in string and the result. */
    public void clear()
    {
        string = "";
        sketchMode = null;
        templateNumber = 0;
    }

    private void newKey()
    {
        sketchMode = null;
        templateNumber = 0;
    }

    /**
     * The completions of the key-in string: the names that begin with it, ignoring case, the
     * shortest first. Empty if the string is empty or nothing fits.
     */
    public String[] getPossibleCompletions()
    {
        if (string.length() == 0 || string.startsWith("#")) {
            return new String[0];
        }
        List<String> l = new ArrayList<String>();
        String lc = string.toLowerCase();
        for (String s : candidates()) {
            if (s.toLowerCase().startsWith(lc) && !l.contains(s)) {
                l.add(s);
            }
        }
        Collections.sort(l, new Comparator<String>() {
            public int compare(String a, String b)
            {
                return a.length() != b.length() ? a.length() - b.length() : a.compareTo(b);
            }
        });
        return l.toArray(new String[l.size()]);
    }

    /** Element symbols, abbreviated group names and user template names. */
    private List<String> candidates()
    {
        List<String> l = new ArrayList<String>();
        for (int i = 1; i <= 109; i++) {
            String s = MolAtom.symbolOf(i);
            if (s != null && s.length() > 0 && Character.isLetter(s.charAt(0))) {
                l.add(s);
            }
        }
        if (abbrevGroups != null) {
            for (int i = 0; i < abbrevGroups.getSize(); i++) {
                l.add(abbrevGroups.getAbbrevName(i));
            }
        }
        for (int i = 0; i < myTemplates.length; i++) {
            String s = templateName(myTemplates[i]);
            if (s.length() != 0) {
                l.add(s);
            }
        }
        return l;
    }

    private static String templateName(Molecule m)
    {
        String s = m.getProperty("abbreviation");
        if (s == null || s.length() == 0) {
            s = m.getName();
        }
        return (s != null) ? s : "";
    }

    /** The candidate equal to the key-in string (ignoring case), preferring an exact case. */
    private String exactMatch()
    {
        String found = null;
        for (String s : candidates()) {
            if (s.equals(string)) {
                return s;
            }
            if (found == null && s.equalsIgnoreCase(string)) {
                found = s;
            }
        }
        return found;
    }

    /**
     * Handles a typed character.
     * @param c the character (8 backspace, 127 delete)
     * @param sp the sketch panel, used as hourglass while modules load
     */
    public void add(char c, SketchPanel sp)
    {
        newKey();
        hourglass = sp;
        MTextBox t = medit.getFocusedMTextBox();
        if (t != null) {
            typeInTextBox(t, c);
            return;
        }
        if (c == 8) {
            if (string.length() > 0) {
                string = string.substring(0, string.length() - 1);
            }
            return;
        }
        if (c == 127) {
            if (string.length() == 0) {
                sketchMode = new RubberSM(medit);
            }
            string = "";
            return;
        }
        if (c < 32 || c == KeyEvent.CHAR_UNDEFINED || Character.isWhitespace(c)) {
            return;
        }
        if (string.length() == 0) {
            if (c >= '1' && c <= '4') {
                sketchMode = new BondSM(medit, c - '0');
                return;
            }
            if (c == '+' || c == '-') {
                MolAtom a = new MolAtom(0, 0, 0, 0);
                a.setCharge(c == '+' ? 1 : -1);
                sketchMode = new AtomSM(medit, a);
                return;
            }
        }
        if (string.startsWith("#")) {
            if (Character.isDigit(c)) {
                string += c;
            }
            return;
        }
        String s = string + c;
        string = s;
        String[] comp = getPossibleCompletions();
        if (comp.length == 0) {
            // nothing fits: start again with this character
            string = (c == '#' || getPossibleCompletionsOf(String.valueOf(c)) > 0)
                ? String.valueOf(c) : "";
            return;
        }
        if (comp.length == 1 && comp[0].equalsIgnoreCase(string)) {
            finish(comp[0]);
        }
    }

    private int getPossibleCompletionsOf(String s)
    {
        String old = string;
        string = s;
        int n = getPossibleCompletions().length;
        string = old;
        return n;
    }

    /**
     * Takes the key-in string if it names something exactly, or a template number. In a text
     * box, a new line is typed.
     * @return false if the string names nothing
     */
    public boolean enter()
    {
        newKey();
        MTextBox t = medit.getFocusedMTextBox();
        if (t != null) {
            t.addString("\n");
            return true;
        }
        if (string.startsWith("#")) {
            if (string.length() > 1) {
                templateNumber = Integer.parseInt(string.substring(1));
                string = "";
                return true;
            }
            return false;
        }
        String s = exactMatch();
        if (s == null) {
            return false;
        }
        finish(s);
        return true;
    }

    /** Tells whether the string is no name yet but begins one. */
    public boolean isUnfinishedButCompletionPossible()
    {
        return string.length() != 0 && exactMatch() == null
            && getPossibleCompletions().length != 0;
    }

    /** Completes the key-in string to its first completion and takes it. */
    public void complete()
    {
        newKey();
        String[] comp = getPossibleCompletions();
        if (comp.length != 0) {
            finish(comp[0]);
        }
    }

    /**
     * Produces the sketch mode of a name: an element, else an abbreviated group, else a user
     * template.
     */
    private void finish(String name)
    {
        string = "";
        int atno = MolAtom.numOf(name);
        if (atno > 0 && atno <= 109 && MolAtom.symbolOf(atno).equals(name)) {
            sketchMode = new AtomSM(medit, new MolAtom(atno, 0, 0, 0));
            return;
        }
        if (abbrevGroups != null) {
            for (int i = 0; i < abbrevGroups.getSize(); i++) {
                if (abbrevGroups.getAbbrevName(i).equals(name)) {
                    try {
                        Molecule m = abbrevGroups.getMolecule(i);
                        if (m != null) {
                            prepareAbbrevGroup(m);
                            sketchMode = medit.createSM(m, false, hourglass);
                        }
                    } catch (IOException ex) {
                        System.err.println("Abbreviated group cannot be imported: " + name);
                    }
                    return;
                }
            }
        }
        for (int i = 0; i < myTemplates.length; i++) {
            if (templateName(myTemplates[i]).equals(name)) {
                Molecule m = myTemplates[i].cloneMolecule();
                sketchMode = medit.createSM(m, false, hourglass);
                return;
            }
        }
    }

    // ------------------------------------------------------------ text box

    private void typeInTextBox(MTextBox t, char c)
    {
        int pos = t.getCursorPos();
        if (c == 8) {
            if (!t.hasSelection() && pos > 0) {
                t.setCursorPos(pos - 1, true);
            }
            t.addString("");
        } else if (c == 127) {
            deleteInTextBox(t);
        } else if (c >= 32 && c != KeyEvent.CHAR_UNDEFINED) {
            if (overwrite && !t.hasSelection() && pos < t.getText().length()
                && t.getText().charAt(pos) != '\n') {
                t.setCursorPos(pos + 1, true);
            }
            t.addString(String.valueOf(c));
        }
    }

    private static void deleteInTextBox(MTextBox t)
    {
        int pos = t.getCursorPos();
        if (!t.hasSelection() && pos < t.getText().length()) {
            t.setCursorPos(pos + 1, true);
        }
        t.addString("");
    }

    /**
     * Copy (<code>true</code>): puts the selected text of the text box into the temporary
     * clipboard. Insert (<code>false</code>): switches between insert and overwrite mode.
     * @return true if done (a text box is focused, and for copying has a selection)
     */
    public boolean insertChar(boolean copy)
    {
        MTextBox t = medit.getFocusedMTextBox();
        if (t == null) {
            return false;
        }
        if (copy) {
            if (!t.hasSelection()) {
                return false;
            }
            clipboardText = t.getSelectedString();
            return true;
        }
        overwrite = !overwrite;
        return true;
    }

    /**
     * Cut (<code>true</code>): moves the selected text of the text box into the temporary
     * clipboard. Delete (<code>false</code>): deletes the selection or the next character.
     * @return true if done in a text box
     */
    public boolean deleteChar(boolean cut)
    {
        MTextBox t = medit.getFocusedMTextBox();
        if (t == null) {
            return false;
        }
        if (cut) {
            if (!t.hasSelection()) {
                return false;
            }
            clipboardText = t.getSelectedString();
            t.addString("");
            return true;
        }
        deleteInTextBox(t);
        return true;
    }

    /** Moves the text box cursor one character left. @return false without a text box */
    public boolean cursorLeft(boolean extend)
    {
        MTextBox t = medit.getFocusedMTextBox();
        if (t == null) {
            return false;
        }
        t.setCursorPos(t.getCursorPos() - 1, extend);
        return true;
    }

    /** Moves the text box cursor one character right. @return false without a text box */
    public boolean cursorRight(boolean extend)
    {
        MTextBox t = medit.getFocusedMTextBox();
        if (t == null) {
            return false;
        }
        t.setCursorPos(t.getCursorPos() + 1, extend);
        return true;
    }

    /** Moves the text box cursor to the start of its line. @return false without a text box */
    public boolean cursorHome(boolean extend)
    {
        MTextBox t = medit.getFocusedMTextBox();
        if (t == null) {
            return false;
        }
        String s = t.getText();
        int pos = t.getCursorPos();
        t.setCursorPos(s.lastIndexOf('\n', pos - 1) + 1, extend);
        return true;
    }

    /**
     * Moves the text box cursor to the end of its line.
     * @return false without a text box (then End completes the key-in string)
     */
    public boolean cursorEnd(boolean extend)
    {
        MTextBox t = medit.getFocusedMTextBox();
        if (t == null) {
            return false;
        }
        String s = t.getText();
        int pos = t.getCursorPos();
        int end = s.indexOf('\n', pos);
        if (end < 0) {
            end = s.length();
        }
        t.setCursorPos(end, extend);
        return true;
    }

    /** Moves the text box cursor one line up. @return false without a text box */
    public boolean cursorUp(boolean extend)
    {
        return moveLine(-1, extend);
    }

    /** Moves the text box cursor one line down. @return false without a text box */
    public boolean cursorDown(boolean extend)
    {
        return moveLine(1, extend);
    }

    private boolean moveLine(int dir, boolean extend)
    {
        MTextBox t = medit.getFocusedMTextBox();
        if (t == null) {
            return false;
        }
        String s = t.getText();
        int pos = t.getCursorPos();
        int start = s.lastIndexOf('\n', pos - 1) + 1;
        int col = pos - start;
        int target;
        if (dir < 0) {
            if (start == 0) {
                target = 0;
            } else {
                int pstart = s.lastIndexOf('\n', start - 2) + 1;
                target = Math.min(pstart + col, start - 1);
            }
        } else {
            int end = s.indexOf('\n', pos);
            if (end < 0) {
                target = s.length();
            } else {
                int nend = s.indexOf('\n', end + 1);
                if (nend < 0) {
                    nend = s.length();
                }
                target = Math.min(end + 1 + col, nend);
            }
        }
        t.setCursorPos(target, extend);
        return true;
    }
}
