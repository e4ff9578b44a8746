/*
 * A wizard page that runs an AlchemistTask and switches its centre area among three panels: a
 * summary, a progress bar with a cancel button, and a result text area. runTask starts the task
 * and a Swing timer; each tick queues a progress-bar update on the event thread. When the task
 * reports done or canceled, the timer stops, doneAction fires, and the result panel is shown with
 * the task's message. dummyPanel always holds whichever panel is in the centre, so every switch
 * removes it first. The result button swaps the result text for a molecule view loaded from
 * outputFilePath and back.
 */
package beldetia.alchemist.commonpages;

import beldetia.alchemist.AlchemistPage;
import beldetia.alchemist.AlchemistTask;
import beldetia.alchemist.utils.AlchemistMoleculeView;
import beldetia.alchemist.utils.AlchemistState;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

public class ProgressPanel extends AlchemistPage {

	private static final long serialVersionUID = -5032783126037811156L;
	/**
	 * State codes for setPanelState, setCaption and setMessage; the switches ignore any other
	 * value, and setPanelState then re-adds the panel already shown.
	 */
	public static final int STATE_SUMMARY = 0;
	public static final int STATE_PROGRESS = 1;
	public static final int STATE_RESULT = 2;

	public static final String DEFAULT_PROGRESS_CAPTION = "Operation in progress...";

	private final Action doneAction;

	protected final AlchemistTask task;
	private final Timer timer;
	/**
	 * Timer interval in milliseconds between progress refreshes.
	 */
	public static final int DELAY = 500;

	/**
	 * These labels also act as the button's action command, since none is set explicitly, so the
	 * result button's listener compares the command against SHOW_RESULTS to pick which way to
	 * toggle.
	 */
	public static final String SHOW_RESULTS = "Show results";
	public static final String CLOSE_RESULTS = "Close results";

	private JPanel processingPanel = null;
	private JProgressBar progressBar = null;
	private JLabel statusLabel = null;
	private JButton cancelButton = null;

	private JPanel summaryPanel = null;
	private JLabel summaryCaption = null;
	private JScrollPane summaryScrollPane = null;
	private JTextArea summaryDetails = null;

	private JPanel resultPanel = null;
	private JLabel resultCaption = null;
	private JScrollPane resultScrollPanel = null;
	private JTextArea resultDetails = null;
	/**
	 * The panel currently added at BorderLayout.CENTER; setPanelState removes exactly this
	 * reference, so it must always point at the panel that was added.
	 */
	private JPanel dummyPanel;
	private AlchemistMoleculeView resultView = null;
	private JButton resultButton = null;
	
	/**
	 * Null or empty means the molecule view is shown without importing anything.
	 */
	private String outputFilePath = "";	

	public ProgressPanel(Action doneAction, AlchemistTask task) {
		this.doneAction = doneAction;
		this.task = task;
		// A Swing Timer runs this listener on the event dispatch thread. Stopping the timer before
		// firing doneAction makes the completion branch run once per run.
		timer = new Timer(DELAY, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				refreshInformations();
				if (task.isDone() || task.isCanceled()) {
					timer.stop();
					ProgressPanel.this.doneAction.actionPerformed(new ActionEvent(this, 1, "DONE"));
					// Queued so the message and panel switch happen after doneAction has returned.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							setMessage(task.getMessage(), STATE_RESULT);
							setPanelState(STATE_RESULT);
						}
					});
				}
			}
		});
		initialize();
	}

	protected void initialize() {
		setLayout(new BorderLayout());
		setSize(new Dimension(328, 276));
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		// The summary panel is created first and shown initially. The other two getters are called
		// only for their side effect: they build the labels and text areas that setCaption and
		// setMessage write to, which would otherwise still be null.
		dummyPanel = getSummaryPanel();
		getProcessingPanel();
		getResultPanel();
		add(dummyPanel, BorderLayout.CENTER);
	}
	
	public void runTask() {
		task.go();
		startRefresh();
	}
	
	/**
	 * A task length of 0 means progress cannot be measured, so the bar becomes indeterminate.
	 * refreshInformations then skips the division by zero. Otherwise the bar shows its percentage
	 * text.
	 */
	protected void startRefresh(){
		setProgressValue(0);
		if (task.getLengthOfTask() == 0) {
			progressBar.setIndeterminate(true);
			progressBar.setStringPainted(false);
		} else {
			progressBar.setIndeterminate(false);
			progressBar.setStringPainted(true);
		}
		timer.start();		
	}

	public void runTask(int priority) {
		task.go(priority);
		startRefresh();
	}

	public boolean isCorrect() {
		return true;
	}

	/**
	 * The summary panel is shown first. The text scroll pane is put back at the centre of the
	 * result panel, because leavePage removed the molecule view that may have replaced it.
	 */
	public void enterPage(AlchemistState state) {
		setCaption(DEFAULT_PROGRESS_CAPTION, STATE_PROGRESS);
		setPanelState(STATE_SUMMARY);
		getResultPanel().add(getResultScrollPanel(), BorderLayout.CENTER);

	}

	/**
	 * The button label is reset so the next visit starts in "show" mode, matching the text view
	 * that enterPage restores.
	 */
	public void leavePage(AlchemistState state) {
		getResultButton().setText(SHOW_RESULTS);
		getResultPanel().remove(getResultView());
	}

	private JPanel getProcessingPanel() {
		if (processingPanel == null) {
			statusLabel = new JLabel();
			statusLabel.setText(DEFAULT_PROGRESS_CAPTION);
			statusLabel.setAlignmentX(0.5f);
			statusLabel.setFont(new Font("Tahoma", Font.BOLD, 11));
			statusLabel.setBorder(new EmptyBorder(5, 0, 5, 0));
			statusLabel.setHorizontalAlignment(SwingConstants.CENTER);
			processingPanel = new JPanel();
			// processingPanel is already assigned at this point, so this nested getter call
			// returns it at once instead of recursing.
			processingPanel.setLayout(new BoxLayout(getProcessingPanel(), BoxLayout.Y_AXIS));
			processingPanel.setBorder(BorderFactory.createEmptyBorder(20, 10, 20, 10));
			processingPanel.add(getProgressBar(), null);
			processingPanel.add(statusLabel, null);
			processingPanel.add(getCancelButton(), null);
		}
		return processingPanel;
	}

	protected JProgressBar getProgressBar() {
		if (progressBar == null) {
			progressBar = new JProgressBar();
			progressBar.setStringPainted(true);
			progressBar.setAlignmentX(0.5f);
		}
		return progressBar;
	}

	private JButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new JButton();
			cancelButton.setText("Cancel");
			cancelButton.setAlignmentX(0.5f);
			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Stopping is only requested here; the timer notices isCanceled on a later
					// tick. The button stays disabled until setPanelState switches to the result
					// state.
					task.stop();
					cancelButton.setEnabled(false);
				}
			});
		}
		return cancelButton;
	}
	
	public void setPanelState(int state) {
		remove(dummyPanel);
		switch (state) {
			case STATE_SUMMARY:
				dummyPanel = getSummaryPanel();
				break;
			case STATE_PROGRESS:
				dummyPanel = getProcessingPanel();
				break;
			case STATE_RESULT:
				// The cancel button is re-enabled so a later run can be cancelled again; this
				// relies on initialize having built the processing panel.
				cancelButton.setEnabled(true);
				dummyPanel = getResultPanel();
				break;
			default:
				break;
		}
		add(dummyPanel, BorderLayout.CENTER);
		validate();
		updateUI();
	}

	public void setCaption(String caption, int state) {
		switch (state) {
			case STATE_SUMMARY:
				summaryCaption.setText(caption);
				break;
			case STATE_PROGRESS:
				statusLabel.setText(caption);
				break;
			case STATE_RESULT:
				resultCaption.setText(caption);
				break;
			default:
				break;
		}
	}

	/**
	 * The progress state has no text area, so STATE_PROGRESS messages fall into the default branch
	 * and are dropped.
	 */
	public void setMessage(String message, int state) {
		switch (state) {
			case STATE_SUMMARY:
				summaryDetails.setText(message);
				break;
			case STATE_RESULT:
				resultDetails.setText(message);
				break;
			default:
				break;
		}
	}
	
	protected void setProgressValue(int percent){
		progressBar.setValue(percent);
	}

	// Summary panels
	private JPanel getSummaryPanel() {
		if (summaryPanel == null) {
			summaryCaption = new JLabel();
			summaryCaption.setText("Summary");
			summaryCaption.setBorder(new EmptyBorder(3, 3, 3, 3));
			summaryCaption.setFont(new Font("Tahoma", Font.BOLD, 14));
			summaryPanel = new JPanel();
			summaryPanel.setLayout(new BorderLayout());
			summaryPanel.setBackground(Color.white);
			summaryPanel.setBorder(BorderFactory.createLineBorder(SystemColor.controlDkShadow, 1));
			summaryPanel.add(summaryCaption, BorderLayout.NORTH);
			summaryPanel.add(getSummaryScrollPane(), BorderLayout.CENTER);
		}
		return summaryPanel;
	}

	private JScrollPane getSummaryScrollPane() {
		if (summaryScrollPane == null) {
			summaryScrollPane = new JScrollPane();
			summaryScrollPane.setBorder(BorderFactory.createLineBorder(Color.white, 1));
			summaryScrollPane.setBackground(Color.white);
			summaryScrollPane.setViewportView(getSummaryDetails());
		}
		return summaryScrollPane;
	}

	private JTextArea getSummaryDetails() {
		if (summaryDetails == null) {
			summaryDetails = new JTextArea();
			summaryDetails.setBorder(new EmptyBorder(5, 5, 5, 5));
			summaryDetails.setWrapStyleWord(true);
			summaryDetails.setEditable(false);
			summaryDetails.setLineWrap(true);
		}
		return summaryDetails;
	}

	// result panels
	public JPanel getResultPanel() {
		if (resultPanel == null) {
			resultCaption = new JLabel();
			resultCaption.setBorder(new EmptyBorder(3, 3, 3, 3));
			resultCaption.setFont(new Font("Tahoma", Font.BOLD, 14));
			resultCaption.setText("Results");
			resultPanel = new JPanel();
			resultPanel.setLayout(new BorderLayout());
			resultPanel.setBackground(Color.white);
			resultPanel.setBorder(BorderFactory.createLineBorder(SystemColor.controlDkShadow, 1));
			resultPanel.add(resultCaption, BorderLayout.NORTH);
			resultPanel.add(getResultScrollPanel(), BorderLayout.CENTER);
		}
		return resultPanel;
	}

	public JScrollPane getResultScrollPanel() {
		if (resultScrollPanel == null) {
			resultScrollPanel = new JScrollPane();
			resultScrollPanel.setBorder(BorderFactory.createLineBorder(Color.white, 1));
			resultScrollPanel.setBackground(Color.white);
			resultScrollPanel.setViewportView(getResultDetails());
		}
		return resultScrollPanel;
	}

	private JTextArea getResultDetails() {
		if (resultDetails == null) {
			resultDetails = new JTextArea();
			resultDetails.setBorder(new EmptyBorder(5, 5, 5, 5));
			resultDetails.setEditable(false);
			resultDetails.setWrapStyleWord(true);
			resultDetails.setLineWrap(true);
		}
		return resultDetails;
	}

	/**
	 * Requires the result panel to exist, which initialize guarantees. The panel is placed in the
	 * SOUTH region below the result text.
	 */
	public void setResultCustomPanel(JPanel panel) {
		resultPanel.add(panel, BorderLayout.SOUTH);
		resultPanel.validate();
		resultPanel.updateUI();
	}

	public void addProgressCustomComponent(JComponent component) {
		processingPanel.add(component);
		processingPanel.validate();
		processingPanel.updateUI();
	}
	
	/**
	 * The work is queued to the event thread because it touches the progress bar. Float division
	 * keeps fractions: current 30 of length 120 gives 30/120*100 = 25. If current ever exceeds the
	 * length, for example 130 of 120 giving 108, the value is clamped to 100.
	 */
	public void refreshInformations(){
		SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				if (!progressBar.isIndeterminate()) {
					float num1 = task.getCurrent();
					float num2 = task.getLengthOfTask();					
					int percent = (int) (num1 / num2 * 100);
					setProgressValue((percent > 100) ? 100 : percent);
				}							
			}
		});
	}
	
	/**
	 * The button toggles on its current label. "Show" hides the result panel, swaps the text
	 * scroll pane for the molecule view and shows it again. "Close" removes the view, calls close
	 * on it and restores the text. Hiding during the swap forces the panel to be laid out anew
	 * when it reappears.
	 */
	protected JButton getResultButton(){
		if(resultButton == null){
			resultButton = new JButton(SHOW_RESULTS);
			resultButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (e.getActionCommand().equalsIgnoreCase(SHOW_RESULTS)) {
						resultButton.setText(CLOSE_RESULTS);
						getResultPanel().setVisible(false);
						getResultPanel().remove(getResultScrollPanel());
						getResultPanel().add(getInitializedResultView(), BorderLayout.CENTER);
						getResultPanel().setVisible(true);
					} else {
						resultButton.setText(SHOW_RESULTS);
						getResultPanel().setVisible(false);
						getResultPanel().remove(getResultView());
						getResultView().close();
						getResultPanel().add(getResultScrollPanel());
						getResultPanel().setVisible(true);
					}
				}
			});
		}
		return resultButton;
	}

	/**
	 * Created once and reused for every show/close cycle.
	 */
	protected AlchemistMoleculeView getResultView() {
		if (resultView == null) {
			resultView = new AlchemistMoleculeView(4, 4, 10, 10, true);
		}
		return resultView;
	}
	
	/**
	 * Molecules are imported from outputFilePath on every "show" click when a path is set; with a
	 * null or empty path the view is returned as it is.
	 */
	private AlchemistMoleculeView getInitializedResultView(){
		if(outputFilePath==null || outputFilePath.equalsIgnoreCase("")){
			// do nothing
		}else{
			getResultView().importMolecules(outputFilePath);
		}
		return getResultView();
	}
	
	public void setOutputFilePath(String outputFilePath){
		this.outputFilePath = outputFilePath;
	}
	
}
