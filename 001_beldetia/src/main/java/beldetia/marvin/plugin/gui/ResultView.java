package beldetia.marvin.plugin.gui;

import beldetia.marvin.beans.MViewPane;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;

/**
 * The result view of a calculator plugin: a molecule or a table on top, a chart and a table
 * below. The popup menu (right mouse button) shows or hides the top part with its first item
 * and opens the top part in a window of its own with its second.
 */
public class ResultView extends JPanel {

    private final String title;
    private final MolPanel owner;
    private Molecule topMol = null;
    private String topText = null;
    private String bottomText = null;
    private Component chart = null;
    private String[] menu = null;

    /**
     * @param title the title of the view's windows
     * @param owner the molecule panel the view belongs to, null for none
     */
    public ResultView(String title, MolPanel owner) {
        super(new BorderLayout());
        this.title = title;
        this.owner = owner;
    }

    /** Sets the molecule shown on top. */
    public void setTopMolViewer(Molecule mol) {
        topMol = mol;
    }

    /** Sets the table shown on top (when no molecule is set). */
    public void setTopTextArea(String text) {
        topText = text;
    }

    /** Sets the table shown at the bottom. */
    public void setBottomTextArea(String text) {
        bottomText = text;
    }

    /** Sets the chart module; its component is shown in the middle. */
    public void setChart(MarvinModule module) {
        chart = (Component) module.modfunc(new Object[] {"getComponent"});
    }

    /** Sets the popup menu texts: show/hide the top part, open it in a window. */
    public void setMenu(String[] items) {
        menu = items;
    }

    /** Lays out the parts set. */
    public void build() {
        removeAll();
        final Component top = createTop();
        Component middle = chart;
        if (bottomText != null) {
            Component b = new JScrollPane(createText(bottomText));
            middle = (middle == null) ? b
                    : new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, middle, b);
        }
        if (top != null && middle != null) {
            add(new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, top, middle));
        } else if (top != null || middle != null) {
            add(top != null ? top : middle);
        }
        if (menu != null && top != null) {
            final JPopupMenu popup = new JPopupMenu();
            if (menu.length > 0) {
                final JCheckBoxMenuItem show = new JCheckBoxMenuItem(menu[0], true);
                show.addActionListener(e -> {
                    top.setVisible(show.isSelected());
                    revalidate();
                });
                popup.add(show);
            }
            if (menu.length > 1) {
                JMenuItem open = new JMenuItem(menu[1]);
                open.addActionListener(e -> openWindow());
                popup.add(open);
            }
            MouseAdapter m = new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    maybeShow(e);
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    maybeShow(e);
                }

                private void maybeShow(MouseEvent e) {
                    if (e.isPopupTrigger()) {
                        popup.show(e.getComponent(), e.getX(), e.getY());
                    }
                }
            };
            addMouseListener(m);
            top.addMouseListener(m);
        }
        revalidate();
    }

    private Component createTop() {
        if (topMol != null) {
            MViewPane view = new MViewPane();
            view.setM(0, topMol);
            view.setPreferredSize(new Dimension(300, 250));
            return view;
        }
        return (topText != null) ? new JScrollPane(createText(topText)) : null;
    }

    private JTextArea createText(String text) {
        JTextArea a = new JTextArea(text);
        a.setEditable(false);
        a.setFont(new Font("Monospaced", Font.PLAIN, 12));
        return a;
    }

    private void openWindow() {
        JFrame f = new JFrame(title);
        f.getContentPane().add(createTop());
        f.pack();
        f.setLocationRelativeTo(owner != null ? owner : this);
        f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        f.setVisible(true);
    }
}
