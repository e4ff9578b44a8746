package beldetia.alchemist;

import beldetia.alchemist.utils.AlchemistBrowserLauncher;
import beldetia.alchemist.utils.AlchemistState;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;

/**
 * The base class for alchemist controller. 
 * Takes care of alchemist navigation and viewing pages.
 * It enables moving between pages, checks if the current page is 
 * set up properly to enable moving to the next page (or finish if on last page).
 * It saves the <code>AlchemistState</code> globally which can be accessed from 
 * pages.
 * It listen alchemist pages, so that pages can notify controller to check 
 * if further page moving is allowed.
 *
 * Notifies the concrete implementation when Cancel or Finish buttons are 
 * pressed. If cancel is pressed confirms if user really wants to exit.
 * Saves properties in a property file using <code>AlchemistState</code>, gets file name 
 * from concrete implementation if desired.
 *
 */
public abstract class AlchemistController implements PropertyChangeListener {

	/**
	 * The global state of the alchemist application. Access by AlchemistPages
	 */
	public AlchemistState state = new AlchemistState();

	/**
	 * The main frame of the alchemist application.
	 */
	public Alchemist alchemist = null;

	/**
	 * Holds the pages of the application.
	 */
	private ArrayList alchemistPanel = new ArrayList();

	/**
	 * Holds the progress objects of the application.
	 */
	private ArrayList progressObject = new ArrayList();

	/**
	 * Points to the current AlchemistPage
	 */
	private int step = 0;

	/**
	 * The go back to the previous <code>AlchemistPage</code> action.
	 */
	public final Action BACK_ACTION = new AbstractAction() {

		private static final long serialVersionUID = 7510970070606952320L;

		public void actionPerformed(final ActionEvent e) {
			previousPage();
		}
	};

	/**
	 * The go to the next <code>AlchemistPage</code> action.
	 */
	public final Action NEXT_ACTION = new AbstractAction() {

		private static final long serialVersionUID = -205821619711224492L;

		public void actionPerformed(final ActionEvent e) {
			nextPage();
		}
	};

	/**
	 * The cancel action.
	 */
	public final Action CANCEL_ACTION = new AbstractAction() {

		private static final long serialVersionUID = -4084341445234404483L;

		public void actionPerformed(final ActionEvent e) {
			if (JOptionPane.showConfirmDialog(null, "Do you want to exit?", "Exit Confirmation",
					JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
				// The subclass handles the cancel before the frame is disposed. System.exit then
				// ends the whole JVM.
				cancelPressed();
				alchemist.dispose();
				System.exit(0);
			}
		}
	};

	/**
	 * The finish action. Disables finish, cancel and back, then calls
	 * <code>finishPressed()</code>.
	 */
	public final Action FINISH_ACTION = new AbstractAction() {

		private static final long serialVersionUID = -984266476409252056L;

		public void actionPerformed(final ActionEvent e) {
			// Back and cancel stay disabled while finishPressed runs. DONE_ACTION enables them
			// again but leaves finish disabled.
			FINISH_ACTION.setEnabled(false);
			CANCEL_ACTION.setEnabled(false);
			BACK_ACTION.setEnabled(false);
			finishPressed();
		}
	};

	/**
	 * Action that re-enables the back and cancel actions.
	 */
	public final Action DONE_ACTION = new AbstractAction() {

		private static final long serialVersionUID = -7601943579551124346L;

		public void actionPerformed(final ActionEvent e) {
			BACK_ACTION.setEnabled(true);
			CANCEL_ACTION.setEnabled(true);
		}
	};

	/**
	 * Navigates to the page whose index is the id of the event.
	 */
	public final Action PROGRESS_ACTION = new AbstractAction() {

		private static final long serialVersionUID = -984266476409252056L;

		public void actionPerformed(final ActionEvent e) {
			// The event id is read as a page index, matching the index given to each progress
			// object in addPage.
			navigateToPage(e.getID());
		}
	};

	/**
	 * Creates a new instance of AlchemistController, loads the properties and
	 * creates the pages of the alchemist application within the
	 * <code>initializePages()</code> abstract method implemented in concrete class,
	 * then shows the first page.
	 *        
	 * @param title the title of the frame.
	 */
	public AlchemistController(String title) {
		alchemist = new Alchemist(title, this);
		// Stored properties are loaded before the pages are built and before the first enterPage,
		// so the first page sees them.
		initializeProperties();
		initializePages();

		init();
	}

	protected abstract void initializePages();

	protected void setBanner(AlchemistBanner banner) {
		alchemist.setBanner(banner);
	}

	/**
	 * Set start enabled pages and button states.
	 */
	private void init() {
		// initializePages must have added at least one page, or get(0) throws.
		if (step == 0) {
			((AlchemistProgressObject) progressObject.get(step)).setState(1);
			((AlchemistPage) alchemistPanel.get(step)).enterPage(state);
			alchemist.setPage((AlchemistPage) alchemistPanel.get(step));
			alchemist.setProgressObjects(progressObject);
			setMoveEnabled();
		}
	}

	protected void initializeProperties() {
		if (getPropertiesFile() != null) {
			try {
				// A missing or unreadable file leaves the state unchanged.
				state.loadProperties(getPropertiesFile());
			} catch (Exception ex) {
				//Silent ignore
			}
		}
	}

	protected void saveProperties() {
		if (getPropertiesFile() != null) {
			((AlchemistPage) alchemistPanel.get(step)).leavePage(state);
			try {
				state.saveProperties(getPropertiesFile());
			} catch (Exception ex) {
				//Silent ignore
			}
		}
	}

	/**
	 * Method to move to the next beldetia.alchemist page. 
	 * It moves to the next enabled one.
	 * It does NOT checking if we can move further (Next button is enabled)
	 */
	protected final void nextPage() {
		// Go to a subsequent page
		if (step < alchemistPanel.size()) {
			((AlchemistProgressObject) progressObject.get(step)).setState(2);
			((AlchemistPage) alchemistPanel.get(step)).leavePage(state);
			// The caller must make sure an enabled page follows. If none does, step reaches size()
			// and the get below throws.
			step++;
			//loop to go first enabled page
			while (step < alchemistPanel.size() && !((AlchemistPage) alchemistPanel.get(step)).isEnabled()) {
				step++;

			}
			((AlchemistPage) alchemistPanel.get(step)).enterPage(state);
			alchemist.setPage((AlchemistPage) alchemistPanel.get(step));
			((AlchemistProgressObject) progressObject.get(step)).setState(1);
		}
		setMoveEnabled();
	}

	/**
	 * Method to move to the previous beldetia.alchemist page. 
	 * It moves to the previous enabled one.
	 * It does NOT checking if we can move back (Back button is enabled)
	 */
	protected final void previousPage() {
		// Go to the preceding page
		if (step > 0) {
			((AlchemistProgressObject) progressObject.get(step)).setState(0);
			((AlchemistPage) alchemistPanel.get(step)).leavePage(state);
			step--;

			// Page 0 must stay enabled, or step falls to -1 and get throws. setStepEnabled never
			// changes page 0, because step starts at 0 and only later pages can be changed.
			while (step >= 0 && !((AlchemistPage) alchemistPanel.get(step)).isEnabled()) {
				step--;
			}

			alchemist.setPage((AlchemistPage) alchemistPanel.get(step));
			((AlchemistPage) alchemistPanel.get(step)).enterPage(state);
			((AlchemistProgressObject) progressObject.get(step)).setState(1);
		}
		setMoveEnabled();
	}

	/**
	 * Perform cancel operation when cancel has been pressed.
	 */
	protected abstract void cancelPressed();

	/**
	 * Perform finish operation when finish has been pressed.
	 */
	protected abstract void finishPressed();

	/**
	 * The method to add additional <code>AlchemistPage</code>s to the 
	 * application.
	 *
	 * @param label the label of the page's progress object.
	 * @param page the page to be added.
	 */
	protected final void addPage(final String label, final AlchemistPage page) {
		//AlchemistController listens each pages
		page.getNotifier().addPropertyChangeListener(this);
		alchemistPanel.add(page);
		// The index given is the size before adding, so it equals the page's index in
		// alchemistPanel. The two lists stay parallel.
		progressObject.add(new AlchemistProgressObject(label, progressObject.size(), PROGRESS_ACTION));
	}

	private boolean isCurrentPageCorrect() {
		return ((AlchemistPage) alchemistPanel.get(step)).isCorrect();
	}

	/**
	 * Returns whether any enabled page follows the current one.
	 */
	private boolean hasNext() {
		boolean hasNext = false;
		// Starts after the current page and stops at the first enabled one.
		int count = step + 1;
		while (count < alchemistPanel.size() && !hasNext) {
			hasNext = ((AlchemistPage) alchemistPanel.get(count++)).isEnabled();
		}
		return hasNext;
	}

	/**
	 * Returns the main frame.
	 */
	public Alchemist getAlchemist() {
		return alchemist;
	}

	/**
	 * Set enabled prev, next and finish buttons.
	 * If there is another page next action can happen.
	 * If not, it is the last page, so finish action is enabled.
	 * If current page is incorrect next and finish are disabled.
	 * prev button can be enabled only second page on, where it is possible 
	 * to go back.
	 */
	private void setMoveEnabled() {

		NEXT_ACTION.setEnabled(isCurrentPageCorrect() && hasNext());
		// hasNext counts only enabled pages, so disabling every later page turns Next into Finish.
		FINISH_ACTION.setEnabled(isCurrentPageCorrect() && !hasNext());
		BACK_ACTION.setEnabled(step != 0);
	}

	/**
	 * Set page enabled. Only pages after the current one are changed.
	 * 
	 * @param step the index of applied page
	 * @param enabled true if shall be enabled
	 * 
	 * @throws IndexOutOfBoundsException if index is out of range.
	 */
	protected final void setStepEnabled(int step, boolean enabled) {

		// Only pages after the current one change, so the current page and every earlier page stay
		// enabled, as backward navigation requires.
		if (step > this.step) {
			((AlchemistPage) alchemistPanel.get(step)).setEnabled(enabled);
			((AlchemistProgressObject) progressObject.get(step)).setState(
					enabled ? 0 : 3);
		}
	}

	/**
	 * Go to a given page, leaving and entering each page on the way.
	 * Moving forward stops at the first page that is not correct.
	 * 
	 * @param num Number of the page where we want to go.
	 */
	final void navigateToPage(final int num) {
		// Navigation towards a subsequent page...
		if (num > step && NEXT_ACTION.isEnabled()) {
			// Every page passed on the way gets both enterPage and leavePage. Skipping disabled
			// pages can carry step past num, and the loop then ends there.
			while (step < num && ((AlchemistPage) alchemistPanel.get(step)).isCorrect()) {
				((AlchemistProgressObject) progressObject.get(step)).setState(2);
				((AlchemistPage) alchemistPanel.get(step)).leavePage(state);
				step++;
				//skip disabled pages
				while (step < alchemistPanel.size() && !((AlchemistPage) alchemistPanel.get(step)).isEnabled()) {
					step++;
				}
				((AlchemistPage) alchemistPanel.get(step)).enterPage(state);
			}
			((AlchemistProgressObject) progressObject.get(step)).setState(1);
			alchemist.setPage((AlchemistPage) alchemistPanel.get(step));
			setMoveEnabled();

		} else {
			// ... or going back to a preceding page
			if (num < step && BACK_ACTION.isEnabled()) {
				while (step > num) {
					((AlchemistProgressObject) progressObject.get(step)).setState(0);
					((AlchemistPage) alchemistPanel.get(step)).leavePage(state);
					step--;
					while (step >= 0 && !((AlchemistPage) alchemistPanel.get(step)).isEnabled()) {
						step--;
					}
					((AlchemistPage) alchemistPanel.get(step)).enterPage(state);
				}
				((AlchemistProgressObject) progressObject.get(step)).setState(1);
				alchemist.setPage((AlchemistPage) alchemistPanel.get(step));
				setMoveEnabled();
			}
		}
	}

	/*
	 * Implementation of property changed of PropertChangeListener.
	 * It only updates the enabled state of the navigation actions.
	 * When <code>setMoveEnabled()</code> is called since it is checked whether
	 * the current state is correct or not setting FINISH/NEXT action is only 
	 * possible if current page is correct.
	 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		// The event's content is ignored. Any change on any page only makes the buttons check the
		// current page again.
		setMoveEnabled();
	}

	/**
	 * Returns the stored property file.
	 */
	public abstract File getPropertiesFile();

	/**
	 * Returns the URL to the help.
	 *
	 * @return the URL to the help.
	 */
	public abstract String getHelpURL();

	/**
	 * Pops up the help URL in a browser window.
	 * 
	 */
	protected void popupHelpInBrowser() {

		String url = getHelpURL();
		AlchemistBrowserLauncher.launchBrowser(url);
	}

}
