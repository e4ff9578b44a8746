package beldetia.jchem.gui;

import beldetia.jchem.db.SynthesisHandler;
import beldetia.marvin.beans.MViewPane;
import beldetia.reaction.Synthesizer;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.IntVector;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * Panel showing the structures of a list of compound ids of a synthesis, one page of a
 * molecule grid at a time. The id list may still grow while it is shown (it is filled by a
 * reader thread); the panel follows it with a timer.
 */
public class ResultBrowserPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private final ConnectionHandler conh;
    private final boolean showIds;

    private SynthesisHandler synthesisHandler;
    private String synthesisName;
    private Synthesizer synthesizer;

    private IntVector hits = new IntVector();
    private int page = 0;
    private int rows = 3;
    private int cols = 3;
    /** Number of hits when the current page was last drawn. */
    private int shownCount = -1;

    private MViewPane mpan;
    private final JLabel statusLabel = new JLabel(" ");
    private final JLabel countLabel = new JLabel(" ");
    private final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
    private boolean buttonPanelEnabled = true;

    private final List firstButtons = new ArrayList();
    private final List prevButtons = new ArrayList();
    private final List nextButtons = new ArrayList();
    private final List lastButtons = new ArrayList();
    private final List goToButtons = new ArrayList();

    private Timer timer;

    /**
     * @param conh connected handler of the synthesis database
     * @param showIds whether each cell is labelled with its compound id
     */
    public ResultBrowserPanel(ConnectionHandler conh, boolean showIds) {
        this.conh = conh;
        this.showIds = showIds;
    }

    /** Whether the panel shows its own row of page buttons (set before {@link #init}). */
    public void setButtonPanelEnabled(boolean enabled) {
        buttonPanelEnabled = enabled;
    }

    /** Builds the panel. */
    public void init() throws SQLException {
        synthesisHandler = new SynthesisHandler(conh);
        setLayout(new BorderLayout());
        mpan = new MViewPane();
        applyLayout();
        add(mpan, BorderLayout.CENTER);
        if (buttonPanelEnabled) {
            addFirstPageButton(addOwn("|<<"));
            addPrevPageButton(addOwn("<<"));
            addGoToButton(addOwn("..."));
            addNextPageButton(addOwn(">>"));
            addLastPageButton(addOwn(">>|"));
            add(buttonPanel, BorderLayout.NORTH);
        }
        JPanel south = new JPanel(new GridLayout(1, 2));
        south.add(countLabel);
        south.add(statusLabel);
        add(south, BorderLayout.SOUTH);
        timer = new Timer(500, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                update();
            }
        });
        timer.start();
    }

    private JButton addOwn(String text) {
        JButton b = new JButton(text);
        buttonPanel.add(b);
        return b;
    }

    private void applyLayout() {
        mpan.setParams("rows=" + rows + "\ncols=" + cols + "\nborder=1\n"
                + "layout0=:2:1:M:1:0:1:1:c:b:1:1:L:0:0:1:1:c:n:0:1\n"
                + "param0=:M:150:150:L:10b\n");
        mpan.setAtomSetColor(0, Color.black);
        shownCount = -1;
    }

    private int cellsPerPage() {
        return rows * cols;
    }

    private int pageCount() {
        return Math.max(1, (hits.size() + cellsPerPage() - 1) / cellsPerPage());
    }

    /** Sets the synthesis whose structures are shown. */
    public void setSynthesis(String synthesisName, Synthesizer synthesizer) {
        this.synthesisName = synthesisName;
        this.synthesizer = synthesizer;
        Color[] colors = synthesizer.getAtomSetColors();
        for (int i = 0; i < colors.length; i++) {
            mpan.setAtomSetColor(i, colors[i]);
        }
        setHits(new IntVector());
    }

    /** Shows the given ids from the first page; the vector may still be filled later. */
    public void setHits(IntVector hits) {
        this.hits = hits;
        page = 0;
        shownCount = -1;
    }

    /** Shows a status text beside the hit count. */
    public void setStatus(String status) {
        statusLabel.setText(status == null || status.length() == 0 ? " " : status);
    }

    /** Redraws the page when new ids reach it, and updates the buttons and the count. */
    private void update() {
        int n = hits.size();
        int first = page * cellsPerPage();
        int onPage = Math.min(cellsPerPage(), Math.max(0, n - first));
        int shownOnPage = shownCount < 0 ? -1
                : Math.min(cellsPerPage(), Math.max(0, shownCount - first));
        if (shownOnPage != onPage) {
            showPage();
        }
        countLabel.setText(n + " compounds, page " + (page + 1) + " of " + pageCount());
        boolean on = isEnabled();
        setEnabled(firstButtons, on && page > 0);
        setEnabled(prevButtons, on && page > 0);
        setEnabled(nextButtons, on && page < pageCount() - 1);
        setEnabled(lastButtons, on && page < pageCount() - 1);
        setEnabled(goToButtons, on && pageCount() > 1);
    }

    private static void setEnabled(List buttons, boolean on) {
        for (int i = 0; i < buttons.size(); i++) {
            ((JButton)buttons.get(i)).setEnabled(on);
        }
    }

    private void showPage() {
        shownCount = hits.size();
        int first = page * cellsPerPage();
        for (int i = 0; i < cellsPerPage(); i++) {
            int idx = first + i;
            Molecule m = null;
            String label = "";
            if (idx < shownCount && synthesisName != null) {
                int id = hits.elementAt(idx);
                try {
                    m = synthesisHandler.getStructure(id, synthesisName, synthesizer);
                } catch (SQLException e) {
                    setStatus(e.getMessage());
                }
                if (showIds) {
                    label = "ID: " + id;
                }
            }
            mpan.setM(i, m);
            mpan.setL(i, label);
        }
    }

    private void goToPage(int p) {
        page = Math.max(0, Math.min(p, pageCount() - 1));
        shownCount = -1;
        update();
    }

    /** Returns the compound id of the selected cell, or -1 if none is selected. */
    public int getSelectedID() {
        int i = mpan.getSelectedIndex();
        int idx = page * cellsPerPage() + i;
        if (i < 0 || i >= cellsPerPage() || idx >= hits.size()) {
            return -1;
        }
        return hits.elementAt(idx);
    }

    /** Asks for the number of rows and columns of the grid and redraws it. */
    public void layoutPressed() {
        WholeNumberField r = new WholeNumberField(rows, 3);
        WholeNumberField c = new WholeNumberField(cols, 3);
        JPanel p = new JPanel(new GridLayout(2, 2));
        p.add(new JLabel("Rows:"));
        p.add(r);
        p.add(new JLabel("Columns:"));
        p.add(c);
        if (JOptionPane.showConfirmDialog(this, p, "Layout", JOptionPane.OK_CANCEL_OPTION)
                == JOptionPane.OK_OPTION && r.getValue() > 0 && c.getValue() > 0) {
            int firstIdx = page * cellsPerPage();
            rows = r.getValue();
            cols = c.getValue();
            applyLayout();
            goToPage(firstIdx / cellsPerPage());
        }
    }

    public void addFirstPageButton(JButton b) {
        firstButtons.add(b);
        b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                goToPage(0);
            }
        });
    }

    public void addPrevPageButton(JButton b) {
        prevButtons.add(b);
        b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                goToPage(page - 1);
            }
        });
    }

    public void addNextPageButton(JButton b) {
        nextButtons.add(b);
        b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                goToPage(page + 1);
            }
        });
    }

    public void addLastPageButton(JButton b) {
        lastButtons.add(b);
        b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                goToPage(pageCount() - 1);
            }
        });
    }

    /** Registers a button that opens the "go to page" dialog. */
    public void addGoToButton(JButton b) {
        goToButtons.add(b);
        b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                SelectPageDialog d = new SelectPageDialog(hits, cellsPerPage(), page + 1);
                d.setModal(true);
                d.setLocationRelativeTo(ResultBrowserPanel.this);
                d.setVisible(true);
                if (d.getSelectedPage() > 0) {
                    goToPage(d.getSelectedPage() - 1);
                }
            }
        });
    }

    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (mpan != null) {
            mpan.setEnabled(enabled);
        }
    }

    /** Stops following the id list. */
    public void close() {
        if (timer != null) {
            timer.stop();
        }
    }
}
