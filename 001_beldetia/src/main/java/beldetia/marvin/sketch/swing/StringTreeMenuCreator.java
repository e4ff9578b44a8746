/*
 * Fills a Swing menu from names grouped by a StringTree: each subtree becomes an italic submenu,
 * and each leaf becomes an item whose action command is the prefix followed by its name. Existing
 * items are removed first, detaching the listener recursively, and the menu stays disabled while
 * it is rebuilt. Each menu level then gets mnemonics that are unique within that level, and the
 * listener is attached to leaf items only.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.util.text.StringTree;

import java.awt.Font;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class StringTreeMenuCreator {

    /**
     * ncr is passed straight to the StringTree constructor; pass the same listener on every
     * rebuild so that the old items release it.
     */
    public static void addMenuItems(JMenu menu, String names[], int ncr, String nameprefix, ActionListener l) {
        StringTree t = new StringTree(names, ncr);
        menu.setEnabled(false);
        removeMenuItems(menu, l);
        addMenuItems0(menu, t, nameprefix, l);
        menu.setEnabled(true);
    }

    private static void addMenuItems0(JMenu menu, StringTree t, String nameprefix,
            ActionListener l) {
        // names[i] holds the label of the i-th item added, which keeps it aligned with
        // menu.getItem(i) in createMnemonics because the menu is empty on entry.
        String names[] = new String[t.length()];
        Font menufont = null;
        for (int i = 0; i < t.length(); i++) {
            String s;
            JMenuItem mi;
            Object o = t.get(i);
            if (o instanceof StringTree) {
                StringTree tt = (StringTree) o;
                s = tt.getLabel();
                JMenu m = new JMenu(s);
                menu.add(m);
                // One italic font, derived from the first submenu's font, is shared by every
                // submenu on this level; it stays null when the level has no submenus.
                if (menufont == null) {
                    Font old = m.getFont();
                    menufont = new Font(old.getName(), Font.ITALIC, old.getSize());
                }
                m.setFont(menufont);
                addMenuItems0(m, tt, nameprefix, l);
                mi = m;
            } else {
                s = (String) o;
                mi = new JMenuItem(s);
                mi.setActionCommand(nameprefix + s);
                menu.add(mi);
            }
            names[i] = s;
        }
        // k, the length of this level's label, is treated as the common prefix length of its
        // names.
        createMnemonics(menu, names, t.getLabel().length(), menufont);
        for (int i = 0; i < menu.getItemCount(); i++) {
            JMenuItem mi = menu.getItem(i);
            if (!(mi instanceof JMenu)) {
                mi.addActionListener(l);
            }
        }
    }

    /* Creates mnemonics: first each item tries the character at the
     * common prefix length, then the remaining items are scanned in 2 rounds:
     * in round 1 after the prefix (for unprefixed names),
     * in round 2 from the first char.
     */
    private static void createMnemonics(JMenu menu, String names[], int k, Font menufont) {
        // Indexed by the lowercased character; only ASCII letters and digits, all below 256, are
        // ever marked.
        boolean mnemonic[] = new boolean[256];
        for (int i = 0; i < menu.getItemCount(); i++) {
            JMenuItem mi = menu.getItem(i);
            String s = names[i];
            String ss = StringTree.removePrefix(s);
            char c = 0;
            // The first pass tries the character at position k of the stripped name, or its first
            // character when the name is not longer than k; for example, with k 2, "Benzene" tries
            // 'n' and "Ab" tries 'a'. Only a letter that is not yet taken is accepted.
            if (ss.length() > 0) {
                c = ss.charAt(ss.length() > k ? k : 0);
            }
            c = Character.toLowerCase(c);

            if (c >= 'a' && c <= 'z' && !mnemonic[(int) c]) {
                mi.setText(s);
                mi.setMnemonic(c);
                mnemonic[(int) c] = true;
            }
        }
        // Two fallback rounds for items still without a mnemonic. Round 0 starts after position k
        // for names that removePrefix returns as the same object, and at 0 otherwise; round 1
        // scans from the first character.
        for (int l = 0; l < 2; l++) {
            for (int i = 0; i < menu.getItemCount(); i++) {
                JMenuItem mi = menu.getItem(i);
                if (mi.getMnemonic() == 0) {
                    String s = names[i];
                    int j0 = 0;
                    if (l == 0) {
                        j0 = StringTree.removePrefix(s) == s ? k + 1 : 0;
                    }
                    for (int j = j0; j < s.length(); j++) {
                        if (tryMnemonic(s, j, mnemonic, mi, menufont)) {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Accepts only an ASCII letter or digit that is not yet taken; on success it marks the
     * character and gives a submenu the shared italic font again.
     */
    private static boolean tryMnemonic(String s, int j, boolean mnemonic[],
            JMenuItem mi, Font menufont) {
        char c = Character.toLowerCase(s.charAt(j));
        if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9')
                || mnemonic[(int) c]) {
            return false;
        }
        mi.setMnemonic(c);
        mnemonic[(int) c] = true;
        if (mi instanceof JMenu) {
            mi.setFont(menufont);
        }
        return true;
    }

    /**
     * Walks backwards so removing index i does not shift the items still to be visited; each
     * submenu is emptied recursively before it is removed.
     */
    private static void removeMenuItems(JMenu menu, ActionListener l) {
        for (int i = menu.getItemCount() - 1; i >= 0; i--) {
            JMenuItem mi = menu.getItem(i);
            mi.removeActionListener(l);
            if (mi instanceof JMenu) {
                removeMenuItems((JMenu) mi, l);
            }
            menu.remove(i);
        }
    }
}
