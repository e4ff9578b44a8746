package beldetia.alchemist;

import beldetia.alchemist.utils.AlchemistState;
import beldetia.alchemist.utils.HelpTextPanelFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.SwingPropertyChangeSupport;

/**
 * This is the base class to a dialog page in the wizard for the Alchemist
 * application. Pages provide an optional help text area at the top and an
 * optional text or progress bar area at the bottom.
 */
public abstract class AlchemistPage extends JPanel {

	/**
	 * This page is the event source. With this constructor, listeners run on whichever thread
	 * fires the change.
	 */
	private SwingPropertyChangeSupport notifier = new SwingPropertyChangeSupport(this);

	private boolean pageEnabled = true;

	private JPanel pnlTop = null;

	private boolean topIsVisible = false;

	private boolean bottomIsVisible = false;

	private JPanel pnlBottom = null;

	private JLabel lblBottom = null;

	private JProgressBar progressBar = null;

	private JLabel progressLabel = null;

	private JPanel progressPanel = null;

	/**
	 * This method returns true if all information set up on this page is correct.
	 * 
	 * @return true if the page has been set up correctly.
	 */
	public abstract boolean isCorrect();

	/**
	 * This method sets the title and text of this page's top area. Only the first
	 * call has an effect.
	 * 
	 * @param title
	 *            The title of the top area of the panel.
	 * @param text
	 *            The help text of the top area.
	 */
	public void setTopText(String title, String text) {
		if (this.pnlTop == null)
			this.pnlTop = HelpTextPanelFactory.getNewHelpTextPanel(title, text);
	}

	/**
	 * This method makes visible or invisible the top area of the panel.
	 * 
	 * @param visible
	 *            If true, top area is visible; if false, top area is invisible.
	 */
	public void setTopTextVisible(boolean visible) {
		// Silently does nothing unless the layout is BorderLayout, top text has been set and the
		// visibility actually changes. A call made before setTopText is not remembered, so it must
		// be repeated afterwards.
		if (this.getLayout() instanceof BorderLayout && visible != this.topIsVisible && this.pnlTop != null) {
			if (visible) {
				this.add(this.pnlTop, BorderLayout.NORTH);
			} else {
				this.remove(this.pnlTop);
			}
			this.updateUI();
			this.topIsVisible = visible;
		}
	}

	/**
	 * This method sets the text of the bottom area of the page.
	 * 
	 * @param bottomText
	 *            The text which will be displayed at the bottom of the panel. In
	 *            its default implementation the text is shown in a label with
	 *            black text on a white background, at the top of a white panel
	 *            with a black line above it.
	 */
	public void setBottomText(String bottomText) {
		if (this.lblBottom == null) {
			this.lblBottom = new JLabel();
			this.lblBottom.setFont(new Font("Arial", Font.PLAIN, 12));
			this.lblBottom.setBackground(Color.WHITE);
			this.lblBottom.setForeground(Color.BLACK);
			this.lblBottom.setOpaque(true);
		}
		// Later calls only replace the text. They do not make the bottom area visible.
		this.lblBottom.setText(bottomText);
		if (this.pnlBottom == null) {
			this.pnlBottom = new JPanel();
			this.pnlBottom.setLayout(new BorderLayout());
			// A one-pixel black line on top, plus 5 pixels of padding on every side.
			this.pnlBottom.setBorder(new CompoundBorder(new MatteBorder(1, 0, 0, 0, Color.BLACK), new EmptyBorder(5, 5, 5, 5)));
			this.pnlBottom.add(this.lblBottom, BorderLayout.NORTH);
			this.pnlBottom.setBackground(Color.WHITE);
		}
	}

	/**
	 * This method sets the visibility of the bottom text on the dialog.
	 * 
	 * @param visible
	 *            If true, the bottom area of the panel will be visible.
	 */
	public void setBottomTextVisible(boolean visible) {
		// Same rules as the top area. Nothing appears until setBottomText has created pnlBottom.
		if (this.getLayout() instanceof BorderLayout && visible != this.bottomIsVisible && this.pnlBottom != null) {
			if (visible) {
				this.add(this.pnlBottom, BorderLayout.SOUTH);
			} else {
				this.remove(this.pnlBottom);
			}
			this.bottomIsVisible = visible;
			this.updateUI();
		}
	}

	/**
	 * This method returns true if the text in the bottom area is visible at the
	 * bottom of the panel.
	 * 
	 * @return true if the text in the bottom area is visible at the bottom of the
	 *         panel.
	 */
	public boolean isBottomTextVisible() {
		return this.bottomIsVisible;
	}

	/**
	 * This method returns true if the text in the top area is visible at the top of
	 * the panel.
	 * 
	 * @return Returns true if the text in the top area is visible at the top of the
	 *         panel.
	 */
	public boolean isTopTextVisible() {
		return this.topIsVisible;
	}

	/**
	 * This method returns whether the page is enabled.
	 * 
	 * @return true if the page is enabled.
	 */
	public boolean isPageEnabled() {
		return this.pageEnabled;
	}

	public void setPageEnabled(boolean pageEnabled) {
		this.pageEnabled = pageEnabled;
	}

	/**
	 * This method gets called when entering the page.
	 * 
	 * @param state
	 *            The state of the Alchemist's wizard.
	 */
	public abstract void enterPage(AlchemistState state);

	/**
	 * This method gets called when leaving the page.
	 * 
	 * @param state
	 *            The state of the Alchemist's wizard.
	 */
	public abstract void leavePage(AlchemistState state);

	/**
	 * This method returns the SwingPropertyChangeSupport object of this page,
	 * which can be used to notify listeners about changes on the page.
	 * 
	 * @return The SwingPropertyChangeSupport object to use.
	 */
	public SwingPropertyChangeSupport getNotifier() {
		return this.notifier;
	}

	/**
	 * This method initializes progressLabel
	 * 
	 * @return javax.swing.JLabel
	 */
	private JLabel getProgressLabel() {
		if (this.progressLabel == null) {
			this.progressLabel = new JLabel();
			this.progressLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
			this.progressLabel.setFont(new Font("Arial", Font.PLAIN, 12));
			this.progressLabel.setOpaque(false);
		}
		return this.progressLabel;
	}

	/**
	 * This method initializes progressBar
	 * 
	 * @return javax.swing.JProgressBar
	 */
	private JProgressBar getProgressBar() {
		if (this.progressBar == null) {
			this.progressBar = new JProgressBar();
			// The 0..100 range lets the painted string read directly as a percentage.
			this.progressBar.setMaximum(100);
			this.progressBar.setMinimum(0);
			this.progressBar.setValue(0);
			this.progressBar.setOpaque(false);
			this.progressBar.setForeground(Color.GRAY);
			this.progressBar.setStringPainted(true);
			this.progressBar.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
		}
		return this.progressBar;
	}

	/**
	 * This method initializes progressPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getProgressPanel() {
		if (this.progressPanel == null) {
			this.progressPanel = new JPanel();
			this.progressPanel.setLayout(new BoxLayout(this.progressPanel, BoxLayout.X_AXIS));
			this.progressPanel.add(this.getProgressLabel());
			this.progressPanel.add(this.getProgressBar());
			this.progressPanel.setOpaque(false);
		}
		return this.progressPanel;
	}

	/**
	 * Shows the progress bar with the given label text in place of the bottom
	 * text. The value of the bar is reset to 0.
	 * 
	 * @param progressLabelText
	 *            The text shown next to the progress bar.
	 */
	public void showProgressBar(String progressLabelText) {
		this.getProgressLabel().setText(progressLabelText);
		// Each new progress run starts at 0%.
		this.getProgressBar().setValue(0);
		// Requires setBottomText to have been called first, since pnlBottom and lblBottom are
		// created there. The progress panel is added without a constraint, so it lands in the
		// center of pnlBottom.
		this.pnlBottom.remove(this.lblBottom);
		this.pnlBottom.add(this.getProgressPanel());
		this.pnlBottom.updateUI();
	}

	/**
	 * This method hides the progress bar and shows the bottom text again.
	 */
	public void hideProgressBar() {
		// The label is re-added without a constraint, so BorderLayout centers it rather than
		// placing it north as at creation.
		this.pnlBottom.remove(this.getProgressPanel());
		this.pnlBottom.add(this.lblBottom);
		this.pnlBottom.updateUI();
	}

	/**
	 * This method sets the value of the progress bar as given by percent.
	 * 
	 * @param percent
	 *            The percentage of progress (value is adjusted to be between 0 and
	 *            100).
	 */
	public void updateProgressBar(int percent) {
		// Clamps to the bar's 0..100 range, for example -5 becomes 0 and 150 becomes 100.
		if (percent < 0)
			percent = 0;
		if (percent > 100)
			percent = 100;
		this.getProgressBar().setValue(percent);
	}

}
