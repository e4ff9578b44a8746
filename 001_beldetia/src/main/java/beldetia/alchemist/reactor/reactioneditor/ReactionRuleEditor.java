/*
 * Builds a three-tab Swing editor (Reactivity, Selectivity, Exclude) in which each tab stacks
 * labelled text panes for a rule and its explanation, and exposes the pane contents as plain
 * strings. Every pane and scroll pane is created lazily by its own getter, so the string accessors
 * work whether or not getRuleEditor has built the tabs yet. Once the tabbed pane first sits under
 * a Window, an ancestor listener loads completion data from a bundled XML resource once. It then
 * attaches syntax highlighting and a code-assist popup to the reactivity, selectivity and exclude
 * panes. The codeAssistInitialized flag and the null provider field keep that setup from running
 * twice.
 */
package beldetia.alchemist.reactor.reactioneditor;

import beldetia.alchemist.AlchemistError;
import beldetia.alchemist.utils.codeassist.AlchemistCodeAssist;
import beldetia.alchemist.utils.codeassist.AlchemistCodeAssistDataProvider;
import beldetia.alchemist.utils.codeassist.DataReadException;
import beldetia.alchemist.utils.codeassist.DefaultAlchemistCodeHighlight;
import beldetia.alchemist.utils.codeassist.EvaluatorXMLCodeAssistDataProvider;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * Holds no state beyond its lazily built components and the code-assist objects tied to them;
 * callers mount the result of getRuleEditor and read or write rule text through the accessor
 * pairs.
 */
public class ReactionRuleEditor {
	
	/**
	 * One assist per rule pane, each built in initializeCodeAssist with the top-level Window as
	 * its parent; the null checks there leave an existing assist in place.
	 */
	private AlchemistCodeAssist reactivityAssist = null;
	private AlchemistCodeAssist excludeAssist = null;
	private AlchemistCodeAssist selectivityAssist = null;
	
	/**
	 * Shared by the reactivity, selectivity and exclude panes, which are all registered on this
	 * one instance.
	 */
	private DefaultAlchemistCodeHighlight highlighter = null;
	
	/**
	 * Stays null until the XML resource has been read; initializeCodeAssist uses that null as its
	 * "not loaded yet" guard.
	 */
	private AlchemistCodeAssistDataProvider codeAssistDataProvider = null;
	
	private JScrollPane scrlpExcludeRule = null;  //  @jve:decl-index=0:visual-constraint="12,468"
	private JTextPane txtExcludeRule = null;
	private JTabbedPane pnlRules = null;
	private JLabel lblExcludeRule = null;
	private JScrollPane scrlpExcludeExplanation = null;
	private JTextPane txtExcludeExplanation = null;
	private JLabel lblExcludeExplanation = null;
	private JScrollPane scrlpReactivity = null;
	private JTextPane txtReactivity = null;
	private JLabel lblReactivity = null;
	private JScrollPane scrlpReactivityExplanation = null;
	private JTextPane txtReactivityExplanation = null;
	private JLabel lblReactivityExplanation = null;
	private JScrollPane scrlpSelectivity = null;
	private JTextPane txtSelectivity = null;
	private JScrollPane scrlpSelectivityExplanation = null;
	private JTextPane txtSelectivityExplanation = null;
	private JLabel lblSelectivity = null;
	private JLabel lblSelectivityExplanation = null;
	private JScrollPane scrlpTolerance = null;
	private JTextPane txtTolerance = null;
	private JTextPane txtToleranceExplanation = null;
	private JLabel lblTolerance = null;
	private JLabel lblToleranceExplanation = null;
	
	/**
	 * Set only after a Window root was found, so code-assist setup is attempted at most once per
	 * editor even if the ancestor events keep firing.
	 */
	private boolean codeAssistInitialized = false;

	/**
	 * This method initializes pnlRules	
	 *
	 * @return javax.swing.JTabbedPane	
	 */
	public JTabbedPane getRuleEditor() {
		// The first call builds the whole component tree and later calls return the same
		// JTabbedPane; since a Swing component has one parent, mounting it in a second container
		// moves it.
		if (pnlRules == null) {
			// Each label gets a bold 11-point sans-serif font and left X alignment, which sets
			// where it sits across the width of the Y-axis BoxLayout panels below.
			lblReactivity = new JLabel();
			lblReactivity.setFont(new Font("SansSerif", Font.BOLD, 11));
			lblReactivity.setText("Reactivity");
			lblReactivity.setAlignmentX(Component.LEFT_ALIGNMENT);
			lblReactivityExplanation = new JLabel();
			lblReactivityExplanation.setFont(new Font("SansSerif", Font.BOLD, 11));
			lblReactivityExplanation.setText("Reactivity Explanation");
			lblReactivityExplanation.setAlignmentX(Component.LEFT_ALIGNMENT);
			lblSelectivity = new JLabel();
			lblSelectivity.setFont(new Font("SansSerif", Font.BOLD, 11));
			lblSelectivity.setText("Selectivity");
			lblSelectivity.setAlignmentX(Component.LEFT_ALIGNMENT);
			lblSelectivityExplanation = new JLabel();
			lblSelectivityExplanation.setFont(new Font("SansSerif", Font.BOLD, 11));
			lblSelectivityExplanation.setText("Selectivity Explanation");
			lblSelectivityExplanation.setAlignmentX(Component.LEFT_ALIGNMENT);
			lblTolerance = new JLabel();
			lblTolerance.setFont(new Font("SansSerif", Font.BOLD, 11));
			lblTolerance.setText("Tolerance");
			lblTolerance.setAlignmentX(Component.LEFT_ALIGNMENT);
			lblToleranceExplanation = new JLabel();
			lblToleranceExplanation.setFont(new Font("SansSerif", Font.BOLD, 11));
			lblToleranceExplanation.setText("Tolerance Explanation");
			lblToleranceExplanation.setAlignmentX(Component.LEFT_ALIGNMENT);
			lblExcludeExplanation = new JLabel();
			lblExcludeExplanation.setFont(new Font("SansSerif", Font.BOLD, 11));
			lblExcludeExplanation.setText("Exclude Explanation");
			lblExcludeExplanation.setAlignmentX(Component.LEFT_ALIGNMENT);
			lblExcludeRule = new JLabel();
			lblExcludeRule.setFont(new Font("SansSerif", Font.BOLD, 11));
			lblExcludeRule.setText("Exclude");
			lblExcludeRule.setAlignmentX(Component.LEFT_ALIGNMENT);
			pnlRules = new JTabbedPane();
			// Added, moved and removed events all route to the same check, because the editor may
			// be built before it is placed in a window and only then can a root Window be found.
			pnlRules.addAncestorListener(new AncestorListener() {
				public void ancestorAdded(AncestorEvent event) {
					handleEvent();					
				}

				public void ancestorMoved(AncestorEvent event) {
					handleEvent();					
				}

				public void ancestorRemoved(AncestorEvent event) {
					handleEvent();					
				}
				
				private void handleEvent() {
					if (!codeAssistInitialized) {
						// getRoot returns null while the pane is not yet in any hierarchy; in that
						// case nothing happens and a later ancestor event retries.
						Component parent = SwingUtilities.getRoot(pnlRules);
						if (parent != null) {
							// A non-Window root (for example an applet-style container) gets only
							// a console message and the flag stays false, so the check runs again
							// on the next event.
							if (!(parent instanceof Window)) {
								System.err.println("Could not initialize code assist correctly");
							} else {
								// The flag is set before the call, so if loading fails inside
								// initializeCodeAssist the error dialog appears once and setup is
								// not retried.
								codeAssistInitialized = true;
								initializeCodeAssist((Window)SwingUtilities.getRoot(pnlRules));
							}
						}
					}
				}
			});
			// Each tab is a vertical BoxLayout panel that alternates label and scroll pane in the
			// order they are added here.
			JPanel pnlReactivity = new JPanel();
			pnlReactivity.setLayout(new BoxLayout(pnlReactivity, BoxLayout.Y_AXIS));
			pnlReactivity.add(lblReactivity, null);
			pnlReactivity.add(getScrlpReactivity(), null);
			pnlReactivity.add(lblReactivityExplanation, null);
			pnlReactivity.add(getScrlpReactivityExplanation(), null);
			// The selectivity tab also carries the tolerance pane, so it holds three label and
			// pane pairs instead of two.
			JPanel pnlSelectivity = new JPanel();
			pnlSelectivity.setLayout(new BoxLayout(pnlSelectivity, BoxLayout.Y_AXIS));
			pnlSelectivity.add(lblSelectivity, null);
			pnlSelectivity.add(getScrlpSelectivity(), null);
			pnlSelectivity.add(lblSelectivityExplanation, null);
			pnlSelectivity.add(getScrlpSelectivityExplanation(), null);
			pnlSelectivity.add(lblTolerance, null);
			pnlSelectivity.add(getScrlpTolerance(), null);
			JPanel pnlExclude = new JPanel();
			pnlExclude.setLayout(new BoxLayout(pnlExclude, BoxLayout.Y_AXIS));
			pnlExclude.add(lblExcludeRule, null);
			pnlExclude.add(getScrlpExcludeRule(), null);
			pnlExclude.add(lblExcludeExplanation, null);
			pnlExclude.add(getScrlpExcludeExplanation(), null);
			// Tab order gives indices 0, 1 and 2 to Reactivity, Selectivity and Exclude.
			pnlRules.addTab("Reactivity", pnlReactivity);
			pnlRules.addTab("Selectivity", pnlSelectivity);
			pnlRules.addTab("Exclude", pnlExclude);
		}
		return pnlRules;
	}

	/**
	 * This method initializes scrlpExcludeRule	
	 *
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getScrlpExcludeRule() {
		// Creates the text pane through its own getter, so the scroll pane and text pane can be
		// requested in either order and still share one instance.
		if (scrlpExcludeRule == null) {
			scrlpExcludeRule = new JScrollPane();
			scrlpExcludeRule.setViewportView(getTxtExcludeRule());
		}
		return scrlpExcludeRule;
	}

	/**
	 * This method initializes txtExcludeRule	
	 *
	 * @return javax.swing.JTextPane	
	 */
	private JTextPane getTxtExcludeRule() {
		if (txtExcludeRule == null) {
			txtExcludeRule = new JTextPane();
			// Minimum and preferred size are fixed at width 0 and height 50; the panel layout
			// widens the pane while the 50-pixel height sets its starting size in the box.
			txtExcludeRule.setMinimumSize(new Dimension(0, 50));
			txtExcludeRule.setPreferredSize(new Dimension(0, 50));
			// Keeps the pane's default font face but forces plain style at 12 points; the same
			// pattern repeats for every text pane below.
			txtExcludeRule.setFont(new Font(txtExcludeRule.getFont().getName(), Font.PLAIN, 12));
		}
		return txtExcludeRule;
	}

	/**
	 * This method initializes scrlpExcludeExplanation	
	 *
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getScrlpExcludeExplanation() {
		if (scrlpExcludeExplanation == null) {
			scrlpExcludeExplanation = new JScrollPane();
			scrlpExcludeExplanation.setViewportView(getTxtExcludeExplanation());
		}
		return scrlpExcludeExplanation;
	}
	
	/**
	 * This method initializes txtExcludeExplanation	
	 *
	 * @return javax.swing.JTextPane	
	 */
	private JTextPane getTxtExcludeExplanation() {
		if (txtExcludeExplanation == null) {
			txtExcludeExplanation = new JTextPane();
			txtExcludeExplanation.setMinimumSize(new Dimension(0, 50));
			txtExcludeExplanation.setPreferredSize(new Dimension(0, 50));
			txtExcludeExplanation.setFont(new Font(txtExcludeExplanation.getFont().getName(), Font.PLAIN, 12));
		}
		return txtExcludeExplanation;
	}

	/**
	 * This method initializes scrlpReactivity	
	 *
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getScrlpReactivity() {
		if (scrlpReactivity == null) {
			scrlpReactivity = new JScrollPane();
			scrlpReactivity.setViewportView(getTxtReactivity());
		}
		return scrlpReactivity;
	}

	/**
	 * This method initializes txtReactivity	
	 *
	 * @return javax.swing.JTextPane	
	 */
	private JTextPane getTxtReactivity() {
		if (txtReactivity == null) {
			txtReactivity = new JTextPane();
			txtReactivity.setMinimumSize(new Dimension(0, 50));
			txtReactivity.setPreferredSize(new Dimension(0, 50));
			txtReactivity.setFont(new Font(txtReactivity.getFont().getName(), Font.PLAIN, 12));
		}
		return txtReactivity;
	}

	/**
	 * This method initializes scrlpReactivityExplanation	
	 *
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getScrlpReactivityExplanation() {
		if (scrlpReactivityExplanation == null) {
			scrlpReactivityExplanation = new JScrollPane();
			scrlpReactivityExplanation.setViewportView(getTxtReactivityExplanation());
		}
		return scrlpReactivityExplanation;
	}
	
	/**
	 * This method initializes txtReactivityExplanation	
	 *
	 * @return javax.swing.JTextPane	
	 */
	private JTextPane getTxtReactivityExplanation() {
		if (txtReactivityExplanation == null) {
			txtReactivityExplanation = new JTextPane();
			txtReactivityExplanation.setMinimumSize(new Dimension(0, 50));
			txtReactivityExplanation.setPreferredSize(new Dimension(0, 50));
			txtReactivityExplanation.setFont(new Font(txtReactivityExplanation.getFont().getName(), Font.PLAIN, 12));
		}
		return txtReactivityExplanation;
	}

	/**
	 * This method initializes scrlpSelectivity	
	 *
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getScrlpSelectivity() {
		if (scrlpSelectivity == null) {
			scrlpSelectivity = new JScrollPane();
			scrlpSelectivity.setViewportView(getTxtSelectivity());
		}
		return scrlpSelectivity;
	}

	/**
	 * This method initializes txtSelectivity	
	 *
	 * @return javax.swing.JTextPane	
	 */
	private JTextPane getTxtSelectivity() {
		if (txtSelectivity == null) {
			txtSelectivity = new JTextPane();
			txtSelectivity.setMinimumSize(new Dimension(0, 50));
			txtSelectivity.setPreferredSize(new Dimension(0, 50));
			txtSelectivity.setFont(new Font(txtSelectivity.getFont().getName(), Font.PLAIN, 12));
		}
		return txtSelectivity;
	}

	/**
	 * This method initializes scrlpSelectivityExplanation	
	 *
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getScrlpSelectivityExplanation() {
		if (scrlpSelectivityExplanation == null) {
			scrlpSelectivityExplanation = new JScrollPane();
			scrlpSelectivityExplanation.setViewportView(getTxtSelectivityExplanation());
		}
		return scrlpSelectivityExplanation;
	}
	
	/**
	 * This method initializes txtSelectivityExplanation	
	 *
	 * @return javax.swing.JTextPane	
	 */
	private JTextPane getTxtSelectivityExplanation() {
		if (txtSelectivityExplanation == null) {
			txtSelectivityExplanation = new JTextPane();
			txtSelectivityExplanation.setMinimumSize(new Dimension(0, 50));
			txtSelectivityExplanation.setPreferredSize(new Dimension(0, 50));
			txtSelectivityExplanation.setFont(new Font(txtSelectivityExplanation.getFont().getName(), Font.PLAIN, 12));
		}
		return txtSelectivityExplanation;
	}
	
	/**
	 * This method initializes scrlpTolerance
	 *
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getScrlpTolerance() {
		if (scrlpTolerance == null) {
			scrlpTolerance = new JScrollPane();
			scrlpTolerance.setViewportView(getTxtTolerance());
		}
		return scrlpTolerance;
	}

	/**
	 * This method initializes txtTolerance
	 *
	 * @return javax.swing.JTextPane	
	 */
	private JTextPane getTxtTolerance() {
		if (txtTolerance == null) {
			txtTolerance = new JTextPane();
			txtTolerance.setMinimumSize(new Dimension(0, 50));
			txtTolerance.setPreferredSize(new Dimension(0, 50));
			txtTolerance.setFont(new Font(txtTolerance.getFont().getName(), Font.PLAIN, 12));
		}
		return txtTolerance;
	}
	
	/**
	 * This method initializes txtToleranceExplanation
	 *
	 * @return javax.swing.JTextPane	
	 */
	private JTextPane getTxtToleranceExplanation() {
		if (txtToleranceExplanation == null) {
			txtToleranceExplanation = new JTextPane();
			txtToleranceExplanation.setMinimumSize(new Dimension(0, 50));
			txtToleranceExplanation.setPreferredSize(new Dimension(0, 50));
			txtToleranceExplanation.setFont(new Font(txtToleranceExplanation.getFont().getName(), Font.PLAIN, 12));
		}
		return txtToleranceExplanation;
	}
	
	/**
	 * These getter and setter pairs pass straight through to the lazily created panes, so text set
	 * before the tabs are shown is kept and displayed later.
	 */
	public String getReactivity() {
		return getTxtReactivity().getText();
	}
	
	public void setReactivity(String reactivity) {
		getTxtReactivity().setText(reactivity);
	}
	
	public String getReactivityExplanation() {
		return getTxtReactivityExplanation().getText();
	}
	
	public void setReactivityExplanation(String explanation) {
		getTxtReactivityExplanation().setText(explanation);
	}
	
	public String getSelectivity() {
		return getTxtSelectivity().getText();
	}
	
	public void setSelectivity(String selectivity) {
		getTxtSelectivity().setText(selectivity);
	}
	
	public String getSelectivityExplanation() {
		return getTxtSelectivityExplanation().getText();
	}
	
	public void setSelectivityExplanation(String explanation) {
		getTxtSelectivityExplanation().setText(explanation);
	}
	
	public String getTolerance() {
		return getTxtTolerance().getText();
	}
	
	public void setTolerance(String tolerance) {
		getTxtTolerance().setText(tolerance);
	}
	
	public String getToleranceExplanation() {
		return getTxtToleranceExplanation().getText();
	}
	
	public void setToleranceExplanation(String explanation) {
		getTxtToleranceExplanation().setText(explanation);
	}
	
	public String getExclude() {
		return getTxtExcludeRule().getText();
	}
	
	public void setExclude(String rule) {
		getTxtExcludeRule().setText(rule);
	}
	
	public String getExcludeExplanation() {
		return getTxtExcludeExplanation().getText();
	}
	
	public void setExcludeExplanation(String explanation) {
		getTxtExcludeExplanation().setText(explanation);
	}
	
	/**
	 * Callers pass the root Window found by the ancestor listener, which becomes the owner of each
	 * code-assist popup.
	 */
	private void initializeCodeAssist(Window parentFrame) {
		try {
		// Guards the whole setup, so a second call after a successful load changes nothing.
		if (codeAssistDataProvider == null) { 
			// The resource name is resolved by Class.getResource relative to the package of
			// EvaluatorXMLCodeAssistDataProvider, not this class, and the stream is read with the
			// platform default charset.
			Reader reader = new InputStreamReader(EvaluatorXMLCodeAssistDataProvider.class.getResource("chemterm.xml").openStream());
			codeAssistDataProvider = new EvaluatorXMLCodeAssistDataProvider(reader);
			// The highlighter draws on the same provider as the assists, so both use one parsed
			// copy of the XML data.
			highlighter = new DefaultAlchemistCodeHighlight(codeAssistDataProvider);
			// Only the three rule panes get highlighting; explanation and tolerance panes are left
			// as plain text.
			highlighter.addComponent(getTxtReactivity());
			highlighter.addComponent(getTxtSelectivity());
			highlighter.addComponent(getTxtExcludeRule());
			// The reader is closed once the provider and highlighter are built, ahead of building
			// the assists.
			reader.close();
			if (reactivityAssist == null) {
				// Each assist is given the provider's complete-information data for its own text
				// pane.
				reactivityAssist = new AlchemistCodeAssist(parentFrame, getTxtReactivity(), codeAssistDataProvider.getCompleteInformations());
			}
			if (excludeAssist == null) {
				excludeAssist = new AlchemistCodeAssist(parentFrame, getTxtExcludeRule(), codeAssistDataProvider.getCompleteInformations());
			}
			if (selectivityAssist == null) {
				selectivityAssist = new AlchemistCodeAssist(parentFrame, getTxtSelectivity(), codeAssistDataProvider.getCompleteInformations());
			}
		}
		} catch (IOException ie) {
			// An I/O failure while opening or reading the resource shows an error dialog; the
			// editor still works but without completion.
			AlchemistError.showError("Could not load completion info file correctly! Code assist will not work", ie);
		} catch (DataReadException de) {
			// A parse failure inside the data provider is shown through the same error dialog,
			// using the exception's own message.
			AlchemistError.showError(de);
		}
	}
	
}
