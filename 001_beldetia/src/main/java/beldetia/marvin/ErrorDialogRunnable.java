/*
 * Runnable that shows an error dialog on the owner thread's view pane, reading the message buffer
 * only when it runs.
 */
package beldetia.marvin;

class ErrorDialogRunnable implements Runnable {
	private final StringBuffer message;
	private final Exception exception;
	private final View.ShowMoleculesThread owner;

	ErrorDialogRunnable(View.ShowMoleculesThread owner, StringBuffer message, Exception exception) {
		this.owner = owner;
		this.message = message;
		this.exception = exception;
	}
	public void run() {
		owner.view.viewPane.showErrorDialog(message.toString(), exception);
	}
}
