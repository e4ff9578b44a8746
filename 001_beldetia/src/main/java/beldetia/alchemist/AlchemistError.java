package beldetia.alchemist;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;

/**
 * Displays critical error messages in a modal dialog, optionally
 * with the stack trace of an exception that can be shown with the
 * "Details" button.
 * 
 * The dialog can be launched with a human-readable message, an
 * exception, or both, with or without a parent window.
 */
public class AlchemistError {

	private static final long serialVersionUID = 5808183940665721300L;
	private JTextPane txtErrorDesc = null;
    private JPanel pnlTop = null;
    private JButton buttDetails = null;
    private Exception exception = null;
    private String errorMessage = null;
    /**
     * True while the stack trace is hidden, which is the state the dialog opens in.
     */
    private boolean removed = true;
    private JPanel pnlContainer = null;
    private JButton buttOk = null;
    private JPanel pnlButtons = null;
    private JPanel pnlIcon = null;
    private JPanel pnlMessage = null;
    private JScrollPane jScrollPane = null;
    /**
     * Package-visible so ErrorIconPanel can paint it.
     */
    static Image errorIcon = null;
    private JTextPane txtError = null;
    private JDialog errorDialog = null;
    /**
     * Shows an error message display.
     * @param humanReadableErrorMessage The message to be displayed
     */
    public static void showError(String humanReadableErrorMessage  ){
        AlchemistError aError = new AlchemistError(); 
        showError(aError,humanReadableErrorMessage,null);
    }
    
    /**
     * Shows an error message display. 
     * @param exception The exception whose stacktrace is to be displayed. 
     */
    public static void showError(Exception exception){
        AlchemistError aError = new AlchemistError(); 
        showError(aError,null,exception);
    }
    
    /**
     * Shows an error message display.
     * @param humanReadableErrorMessage The message to be displayed
     * @param exception The exception whose stacktrace is to be displayed. 
     */
    public static void showError(String humanReadableErrorMessage, Exception exception){
        AlchemistError aError = new AlchemistError(); 
        showError(aError,humanReadableErrorMessage,exception);
    }
    
    /**
     * Shows an error message display.
     * @param parentFrame The parent of the dialog
     * @param humanReadableErrorMessage The message to be displayed
     */
    public static void showError(Frame parentFrame,String humanReadableErrorMessage){
        AlchemistError aError = new AlchemistError(parentFrame); 
        showError(aError,humanReadableErrorMessage,null);
        
    }
    
    /**
     * Shows an error message display.
     * @param parentFrame The parent of the dialog
     * @param exception The exception whose stacktrace is to be displayed. 
     */
    public static void showError(Frame parentFrame,Exception exception){
        AlchemistError aError = new AlchemistError(parentFrame); 
        showError(aError,null,exception);
    }
    
    /**
     * Shows an error message display.
     * @param parentFrame The parent of the dialog
     * @param humanReadableErrorMessage The message to be displayed
     * @param exception The exception whose stacktrace is to be displayed. 
     */
    public static void showError(Frame parentFrame,String humanReadableErrorMessage, Exception exception){
        AlchemistError aError = new AlchemistError(parentFrame); 
        showError(aError,humanReadableErrorMessage,exception);
    }
    
    /**
     * Shows an error message display.
     * @param parentDialog The parent of the dialog
     * @param humanReadableErrorMessage The message to be displayed
     */
    public static void showError(Dialog parentDialog,String humanReadableErrorMessage){
        AlchemistError aError = new AlchemistError(parentDialog); 
        showError(aError,humanReadableErrorMessage,null);
        
    }
    
    /**
     * Shows an error message display.
     * @param parentDialog The parent of the dialog
     * @param exception The exception whose stacktrace is to be displayed. 
     */
    public static void showError(Dialog parentDialog,Exception exception){
        AlchemistError aError = new AlchemistError(parentDialog); 
        showError(aError,null,exception);
    }
    
    /**
     * Shows an error message display.
     * @param parentDialog The parent of the dialog
     * @param humanReadableErrorMessage The message to be displayed
     * @param exception The exception whose stacktrace is to be displayed. 
     */
    public static void showError(Dialog parentDialog,String humanReadableErrorMessage, Exception exception){
        AlchemistError aError = new AlchemistError(parentDialog); 
        showError(aError,humanReadableErrorMessage,exception);
    }
    
    /**
     * Shows the error dialog on the event dispatch thread.
     * @param aError The error dialog holder to show
     * @param message The message to be displayed, may be null
     * @param ex The exception to be displayed, may be null
     */
    private static void showError(final AlchemistError aError,
                                  final String message,
                                  final Exception ex){
        final AlchemistError theError = aError;
        final String msg = message;
        final Exception e = ex;
        
        // The public showError methods return at once. The dialog is built and shown later on the
        // event dispatch thread, and the caller never waits for the user to close it.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Set on the event dispatch thread just before initializeAndShow, which reads both
                // fields.
                theError.errorMessage = msg;
                theError.exception = e;
                theError.initializeAndShow();
            }
        });
        
    }
    
    /**
     * Private constructor, bound to the parent.
     * @param parentFrame The parent
     */
    private AlchemistError(Frame parentFrame) {
        
        // The second argument makes the dialog modal.
        this.errorDialog = new JDialog(parentFrame,true);
    }
    
    /**
     * Private constructor, bound to the parent.
     * @param parentDialog The parent
     */
    private AlchemistError(Dialog parentDialog) {
        this.errorDialog = new JDialog(parentDialog,true);
    }
    
    /**
     * Private constructor, does not require a parent.
     *
     */
    private AlchemistError() {
        // No owner is given, so modality is set separately.
        this.errorDialog = new JDialog();
        this.errorDialog.setModal(true);
        
    }
    
    /**
     * Loads image when needed.
     */
    private void loadImages(){
        // The icon is static, so it is loaded once and shared by every dialog.
        if (errorIcon == null){
            MediaTracker aTracker = new MediaTracker(errorDialog);
            errorIcon = errorDialog.getToolkit()
            .getImage(this.getClass().getResource("images/critical_error.gif"));
            // The tracker blocks until the image is fully loaded, so ErrorIconPanel can draw it
            // with a null observer.
            aTracker.addImage(errorIcon,0);
            // If interrupted, the wait ends and the icon may be only partly loaded. The exception
            // is swallowed.
            try{
                aTracker.waitForAll();
            }catch (InterruptedException ex){}
        } 
        
    }
    
    /**
     * Initializes the dialog and makes it visible.
     */
    private void initializeAndShow(){
        // Must run before the panels are built, because ErrorIconPanel paints errorIcon.
        this.loadImages();
        this.errorDialog.setSize(new Dimension(400, 130));
        // Building the content pane creates buttDetails, txtErrorDesc and txtError through their
        // getters. The lines below read those fields directly, so this call must come before them.
        this.errorDialog.setContentPane(this.getPnlContainer()); 
        this.errorDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // A null reference centers the dialog on the screen, whatever the parent.
        this.errorDialog.setLocationRelativeTo(null);
        this.errorDialog.setTitle("Alchemist Error");
        // The Details toggle is offered only when there is a stack trace to show.
        this.buttDetails.setVisible(this.exception != null);
        
        if (this.exception != null){
            // The details text is the exception message, a blank line, then one stack frame per
            // line. For example, message "x" and two frames give "x\n\n" + frame1 + "\n" + frame2
            // + "\n".
            String errorDesc = exception.getMessage() + "\n\n";
            StackTraceElement[] trace = this.exception.getStackTrace();
            for (int i = 0 ; i < trace.length ; i++){
                errorDesc = errorDesc + trace[i].toString() + "\n";
            }
            this.txtErrorDesc.setText(errorDesc);
            // With no message given, the exception's own message becomes the headline. If that is
            // also null, line 229 leaves the headline empty.
            if (this.errorMessage == null) this.errorMessage = this.exception.getMessage();
        }
        if (this.errorMessage != null) this.txtError.setText(this.errorMessage);
        
        // The dialog is modal, so this call blocks inside the queued event until the dialog is
        // disposed.
        this.errorDialog.setVisible(true);
    }

    /**
     * This method initializes txtErrorDesc	
     * 	
     * @return javax.swing.JTextPane	
     */
    private JTextPane getTxtErrorDesc() {
        if (txtErrorDesc == null) {
            txtErrorDesc = new JTextPane();
            txtErrorDesc.setEditable(false);
            // Non-opaque so the panel background shows through the read-only text.
            txtErrorDesc.setOpaque(false);
            txtErrorDesc.setVisible(true);
        }
        return txtErrorDesc;
    }

    /**
     * This method initializes pnlTop	
     * 	
     * @return javax.swing.JPanel	
     */
    private JPanel getPnlTop() {
        if (pnlTop == null) {
            pnlTop = new JPanel();
            pnlTop.setLayout(new BorderLayout());
            pnlTop.setBorder(BorderFactory.createEmptyBorder(0,5,0,5));
            pnlTop.add(getTxtError(), BorderLayout.NORTH);
        }
        return pnlTop;
    }

    /**
     * This method initializes buttDetails, which toggles the stack trace view.	
     * 	
     * @return javax.swing.JButton	
     */
    private JButton getButtDetails() {
        if (buttDetails == null) {
            buttDetails = new JButton();
            buttDetails.setText("Details");
            buttDetails.setVisible(true);
            buttDetails.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Hide: drop the trace and return the headline panel to the center.
                    if (!removed){
                        pnlMessage.remove(jScrollPane);
                        pnlMessage.remove(pnlTop);
                        pnlMessage.add(pnlTop,BorderLayout.CENTER);
                    }else{
                    	// Show: pnlTop must be removed before it can be re-added under a new
                    	// constraint. The trace takes the center and the headline moves north.
                    	pnlMessage.remove(pnlTop);
                        pnlMessage.add(jScrollPane,BorderLayout.CENTER);
                        pnlMessage.add(pnlTop,BorderLayout.NORTH);
                    }
                    removed = !removed;
                    // Forces the re-layout after swapping components, within the fixed 400x130
                    // dialog.
                    pnlContainer.updateUI();
                }
            });
        }
        return buttDetails;
    }

    /**
     * This method initializes pnlContainer	
     * 	
     * @return javax.swing.JPanel	
     */
    private JPanel getPnlContainer() {
        if (pnlContainer == null) {
            pnlContainer = new JPanel();
            pnlContainer.setLayout(new BorderLayout());
            pnlContainer.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
            pnlContainer.add(getPnlButtons(), BorderLayout.EAST);
            pnlContainer.add(getPnlIcon(), BorderLayout.WEST);
            pnlContainer.add(getPnlMessage(), BorderLayout.CENTER);
        }
        return pnlContainer;
    }

    /**
     * This method initializes buttOk	
     * 	
     * @return javax.swing.JButton	
     */
    private JButton getButtOk() {
        if (buttOk == null) {
            buttOk = new JButton();
            buttOk.setText("Close");
            buttOk.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Dispose ends the modal wait in initializeAndShow. The instance is never
                    // shown again.
                    errorDialog.dispose();
                }
            });
        }
        return buttOk;
    }

    /**
     * This method initializes pnlButtons	
     * 	
     * @return javax.swing.JPanel	
     */
    private JPanel getPnlButtons() {
        if (pnlButtons == null) {
            pnlButtons = new JPanel();
            // The recursive call returns the panel assigned just above, because BoxLayout needs
            // its own target container.
            pnlButtons.setLayout(new BoxLayout(this.getPnlButtons(), BoxLayout.Y_AXIS));
            pnlButtons.add(getButtOk(), null);
            pnlButtons.add(getButtDetails(), null);
        }
        return pnlButtons;
    }

    /**
     * This method initializes pnlIcon	
     * 	
     * @return javax.swing.JPanel	
     */
    private JPanel getPnlIcon() {
        if (pnlIcon == null) {
            pnlIcon = new ErrorIconPanel(this);
            // The fixed 42-pixel width leaves room for the icon drawn at offset 5,5.
            pnlIcon.setMaximumSize(new Dimension(42, 32767));
            pnlIcon.setPreferredSize(new Dimension(42, 10));
            pnlIcon.setMinimumSize(new Dimension(42, 10));
            pnlIcon.setOpaque(false);
        }
        return pnlIcon;
    }

    /**
     * This method initializes pnlMessage	
     * 	
     * @return javax.swing.JPanel	
     */
    private JPanel getPnlMessage() {
        if (pnlMessage == null) {
            pnlMessage = new JPanel();
            pnlMessage.setLayout(new BorderLayout());
            pnlMessage.add(getPnlTop(), BorderLayout.CENTER);
            // Built now but added to pnlMessage only when Details is pressed.
            jScrollPane = this.getJScrollPane();
        }
        return pnlMessage;
    }

    /**
     * This method initializes jScrollPane	
     * 	
     * @return javax.swing.JScrollPane	
     */
    private JScrollPane getJScrollPane() {
        if (jScrollPane == null) {
            jScrollPane = new JScrollPane(this.getTxtErrorDesc());
            jScrollPane.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createEmptyBorder(5, 5, 5, 5),
                    BorderFactory.createBevelBorder(BevelBorder.LOWERED))
            );
        }
        return jScrollPane;
    }

    /**
     * This method initializes txtError	
     * 	
     * @return javax.swing.JTextPane	
     */
    private JTextPane getTxtError() {
        if (txtError == null) {
            txtError = new JTextPane();
            txtError.setOpaque(false);
            txtError.setEditable(false);
            txtError.setFont(new Font("MS Sans Serif", Font.BOLD, 11));
        }
        return txtError;
    }

}
