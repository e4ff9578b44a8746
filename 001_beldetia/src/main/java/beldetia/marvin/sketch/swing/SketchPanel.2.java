package beldetia.marvin.sketch.swing;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MAction;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.ToggleButtonAction;
import beldetia.marvin.common.swing.ToggleButtonActionGroup;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.TemplateSet;
import beldetia.marvin.util.CallbackIface;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentListener;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ResourceBundle;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.event.MenuListener;

public class SketchPanel extends MolPanel implements MouseListener,
        ActionListener, AdjustmentListener, ComponentListener,
        WindowListener, MenuListener {

    public static final ResourceBundle RESOURCES;

    private MAction newAction;
    private MAction openAction;
    private MAction closeAction;
    private MAction saveAction;
    private MAction saveAsAction;
    private MAction printAction;
    private MAction undoAction;
    private MAction redoAction;
    private MAction cutAction;
    private MAction selectAllAction;
    private MAction hflipAction;
    private MAction vflipAction;
    private MAction attributeAbscAction;
    private MAction deleteAbscAction;
    private MAction attributeRlogicAction;
    private MAction groupCreateAction;
    private MAction attachDataAction;
    private MAction editDataAction;
    private MAction deleteDataAction;
    private MAction formatAction;
    private MAction formatMoleculeAction;
    private MAction documentSettingsAction;
    private MAction fitPageWidthAction;
    private MAction fitPageHeightAction;
    private MAction fitPageAction;
    private MAction fitAction;
    private MAction previousPageAction;
    private MAction nextPageAction;
    private MAction firstPageAction;
    private MAction lastPageAction;
    private MAction goToPageFromMenuAction;
    private MAction sgroupExpandAction;
    private MAction sgroupContractAction;
    private MAction sgroupUngroupAction;
    private MAction sgroupRemoveAction;
    private MAction mapAtomsAction;
    private MAction unmapAtomsAction;
    private MAction reactionGroupFragsAction;

    private ToggleButtonAction windowSketcherAction;
    private ToggleButtonAction windowMoreAction;
    private ToggleButtonAction toolbarVisibleAction;
    private MAction[] mObjectActions = null;

    private MAction openMView2dAction;
    private MAction openMView3dAction;

    private ToggleButtonActionGroup selectionMoveActions;

    private SketchCanvas sketchCanvas = null;

    private boolean undetachByX = true;

    private JFrame mframe = null;

    private TemplateSetHandler largeTmplHandler = null;

    JCheckBoxMenuItem[] tmplCheckBoxMenuItems;

    private CallbackIface moreWindow;

    private CallbackIface rlogicDialog = null;

    private String molLoaderFinishedJs = null;

    /**
     * Starts the template loading if enabled and the loading of the molecule
     * given in the "mol" parameter.
     */
    public void molStart() {
        // Templates start loading before the molecule. Both steps are skipped entirely when
        // loading is disabled.
        if (isLoadingEnabled()) {
            startTmplLoad();
            String s;
            // Stored before the loader starts, so the value is already set whenever loading
            // finishes.
            if ((s = getParameter("molLoaderFinishedEvent")) != null){
                molLoaderFinishedJs = s;                
            }

            if ((s = getParameter("mol")) != null) {
                startLoader(s, null, 0L, false);
            }
        }
    }

    public void startstop(boolean stopped) {
        // The canvas is read into a local before super.startstop, so the canvas present on entry
        // is the one stopped or re-initialized. All of this runs under the panel lock.
        synchronized (getMolPanelLock()) {
            SketchCanvas sketchCanvas = this.sketchCanvas;
            super.startstop(stopped);

            if (sketchCanvas != null) {
                if (stopped) {
                    sketchCanvas.stop();
                } else {
                    sketchCanvas.initPopups();
                }
            }
        }
    }

    public void closeWindows() {
        setMoreVisible(false);

        // tmplCheckBoxMenuItems is indexed in step with tmpls and must be at least as long.
        TemplateSet[] tmpls = largeTmplHandler.tmpls;
        for (int i = 0; i < tmpls.length; i++) {
            if (tmpls[i] != null) {
                CallbackIface c = tmpls[i].getFrameCBI();
                if (c != null) {
                    c.callback("hide", null);
                    // Clearing the frame callback and unchecking the matching menu item keeps the
                    // menu in step with the hidden template window.
                    tmpls[i].setFrameCBI(null);
                    JCheckBoxMenuItem cbmi = tmplCheckBoxMenuItems[i];
                    if (cbmi != null)
                        cbmi.setState(false);
                }
            }
        }
        super.closeWindows();
    }

    /*
     * exit-dialogue
     */
    private int showIsSaveDialog() {
        int r = 0;
	r = JOptionPane.showConfirmDialog(this, RESOURCES.getString("exitQuestion"), RESOURCES.getString("exitQuestionTitle"),
					  JOptionPane.YES_NO_CANCEL_OPTION, 
					  JOptionPane.QUESTION_MESSAGE);

	return r;
    }

    /**
     * Starts 1000 ms in the past so the 100 ms check passes on the very first exit attempt.
     */
    private transient long lastExitDialogTime = -1000L; // system time of last showIsSaveDialog()
    /**
     * Starts as CANCEL_OPTION so the first exit attempt is allowed to show the dialog.
     */
    private transient int lastExitDialogAnswer = JOptionPane.CANCEL_OPTION;
    
    /**
     * Returns true when exiting should be stopped. Only a standalone panel (no applet, no parent
     * panel) with edited, non-empty content can cancel; every other case returns false.
     */
    public boolean isExitCanceled() {
        if (applet==null && getParentMolPanel()==null) {
            MolEditor med = sketchCanvas.getEditor();
            if (med.hasChangedByEditing() && !med.isEmpty()) {
                int r = 0;
                // the dialog is not shown again within 100 ms, only after a cancelled one
                if (System.currentTimeMillis() - lastExitDialogTime >= 100
                        && lastExitDialogAnswer > JOptionPane.NO_OPTION) {
                    r = showIsSaveDialog();
                    lastExitDialogTime = System.currentTimeMillis();
                    lastExitDialogAnswer = r;
                    if (r == JOptionPane.NO_OPTION) {
                        return false;
                    }
                    if (r == JOptionPane.YES_OPTION) {
                        saveMolfile(getFile(), null, "save", med.getMol(),
                                    med.getPainter(), false, false);
                        // If the save did not complete, exit is cancelled and the answer is reset
                        // to CANCEL_OPTION so the next exit attempt asks again.
                        if (isSavedBeforeExit) {
                            return false;
                        }
                        lastExitDialogAnswer = JOptionPane.CANCEL_OPTION;
                        return true;
                    }
                    return true;
                }
                // No dialog was shown here. Exit stays cancelled only if the last answer was
                // CANCEL_OPTION, which covers a repeat call within 100 ms of a cancel.
                return lastExitDialogAnswer == JOptionPane.CANCEL_OPTION;
            }
            return false;
        }
        return false;
    }

    public void destroy() {
        // Unregisters the canvas as a property listener before the parent destroy.
        removePropertyChangeListener(sketchCanvas);
        super.destroy();
    }

    /**
     * Does an exit and destroy.
     */
    public void exit() {
        exit(true);
    }

    /**
     * Stores the display settings in the user settings, then exits.
     */
    public void exit(boolean destroy) {
        // The molecule background is stored per dimension: a 3D clean dimension saves the 3D
        // setting, anything else the 2D one.
        UserSettings settings = getUserSettings();
        if (getCleanDim() == 3) {
            settings.setSketchMolbg3d(getMolbg());
        } else {
            settings.setSketchMolbg2d(getMolbg());
        }
        // The color scheme is written only if it was changed through the GUI.
        if (colorSchemeChangedFromGUI) {
            settings.setSketchColorScheme(getColorScheme());
        }
        settings.setSketchImplicitH(getImplicitH());

        // Settings are stored first, so they are in place before the parent exit (and optional
        // destroy) runs.
        super.exit(destroy);
    }

    public void paint(Graphics g) {
        // Validates first so the layout is up to date before painting.
        validate();
        super.paint(g);
    }

    public void addActionListener(ActionListener l) {
        // Registration runs under the panel lock. The listener goes to the panel and to every
        // action below.
        synchronized (getMolPanelLock()) {
            super.addActionListener(l);
            addActionListenerToMyActions(l);
        }
    }

    /**
     * All actions, including every entry of mObjectActions (null until set), must exist before
     * this is called. The action list here must stay identical to the one in removeActionListener.
     */
    private final void addActionListenerToMyActions(ActionListener l) {
        newAction.addActionListener(l);
        openAction.addActionListener(l);
        closeAction.addActionListener(l);
        saveAction.addActionListener(l);
        saveAsAction.addActionListener(l);
        printAction.addActionListener(l);

        undoAction.addActionListener(l);
        redoAction.addActionListener(l);
        cutAction.addActionListener(l);
        selectAllAction.addActionListener(l);
        hflipAction.addActionListener(l);
        vflipAction.addActionListener(l);
        attributeAbscAction.addActionListener(l);
        deleteAbscAction.addActionListener(l);
        attributeRlogicAction.addActionListener(l);
        groupCreateAction.addActionListener(l);
        sgroupExpandAction.addActionListener(l);
        sgroupContractAction.addActionListener(l);
        sgroupUngroupAction.addActionListener(l);
        sgroupRemoveAction.addActionListener(l);
        attachDataAction.addActionListener(l);
        editDataAction.addActionListener(l);
        deleteDataAction.addActionListener(l);
        formatAction.addActionListener(l);
        formatMoleculeAction.addActionListener(l);
        mapAtomsAction.addActionListener(l);
        unmapAtomsAction.addActionListener(l);
        reactionGroupFragsAction.addActionListener(l);

        windowSketcherAction.addActionListener(l);
        windowMoreAction.addActionListener(l);
        toolbarVisibleAction.addActionListener(l);

        for (int i = 0; i < mObjectActions.length; i++) {
            mObjectActions[i].addActionListener(l);
        }
        openMView2dAction.addActionListener(l);
        openMView3dAction.addActionListener(l);

        selectionMoveActions.addActionListener(l);

        documentSettingsAction.addActionListener(l);
        fitPageWidthAction.addActionListener(l);
        fitPageHeightAction.addActionListener(l);
        fitPageAction.addActionListener(l);
        previousPageAction.addActionListener(l);
        nextPageAction.addActionListener(l);
        firstPageAction.addActionListener(l);
        lastPageAction.addActionListener(l);
        goToPageFromMenuAction.addActionListener(l);
        fitAction.addActionListener(l);
    }

    /**
     * Mirrors addActionListenerToMyActions action for action. An action added there and not
     * removed here keeps the listener.
     */
    public void removeActionListener(ActionListener l) {
        synchronized (getMolPanelLock()) {
            super.removeActionListener(l);
            newAction.removeActionListener(l);
            openAction.removeActionListener(l);
            closeAction.removeActionListener(l);
            saveAction.removeActionListener(l);
            saveAsAction.removeActionListener(l);
            printAction.removeActionListener(l);

            undoAction.removeActionListener(l);
            redoAction.removeActionListener(l);
            cutAction.removeActionListener(l);
            selectAllAction.removeActionListener(l);
            hflipAction.removeActionListener(l);
            vflipAction.removeActionListener(l);
            attributeAbscAction.removeActionListener(l);
            deleteAbscAction.removeActionListener(l);
            attributeRlogicAction.removeActionListener(l);
            groupCreateAction.removeActionListener(l);
            sgroupExpandAction.removeActionListener(l);
            sgroupContractAction.removeActionListener(l);
            sgroupUngroupAction.removeActionListener(l);
            sgroupRemoveAction.removeActionListener(l);
                        
            attachDataAction.removeActionListener(l);
            editDataAction.removeActionListener(l);
            deleteDataAction.removeActionListener(l);
            formatAction.removeActionListener(l);
            formatMoleculeAction.removeActionListener(l);
            mapAtomsAction.removeActionListener(l);
            unmapAtomsAction.removeActionListener(l);
            reactionGroupFragsAction.removeActionListener(l);

            windowSketcherAction.removeActionListener(l);
            windowMoreAction.removeActionListener(l);
            toolbarVisibleAction.removeActionListener(l);

            for (int i = 0; i < mObjectActions.length; i++) {
                mObjectActions[i].removeActionListener(l);
            }
            openMView2dAction.removeActionListener(l);
            openMView3dAction.removeActionListener(l);

            selectionMoveActions.removeActionListener(l);

            documentSettingsAction.removeActionListener(l);
            fitPageWidthAction.removeActionListener(l);
            fitPageHeightAction.removeActionListener(l);
            fitPageAction.removeActionListener(l);
            previousPageAction.removeActionListener(l);
            nextPageAction.removeActionListener(l);
            firstPageAction.removeActionListener(l);
            lastPageAction.removeActionListener(l);
            goToPageFromMenuAction.removeActionListener(l);
            fitAction.removeActionListener(l);
        }
    }

    public void windowOpened(WindowEvent ev) {
    }

    public void windowClosing(WindowEvent ev) {
        synchronized (getMolPanelLock()) {
            Object o = ev.getSource();
            // Closing the detached frame only leaves window mode. It returns early, so the
            // more-window check below never runs for this event.
            if (o == mframe) {
                setWinmode(false);
                // Button mode is dropped only when undetach-by-X is on and the sketcher window
                // action is enabled.
                if (undetachByX && windowSketcherAction.isEnabled()) {
                    setButtonmode(false);
                }
                // In an applet with user templates enabled, closing the frame also exits without
                // destroying.
                if (applet!=null && isMyTemplatesEnabled()) {
                    exit(false);
                }
                return;
            }
            // The more window is identified by asking its callback for the window object.
            if (o == moreWindow.callback("getWindow", null)) {
                setMoreVisible(false);
                changeFocus(sketchCanvas);
            }
        }
    }

    public void windowClosed(WindowEvent ev) {
    }

    public void windowIconified(WindowEvent ev) {
    }

    public void windowDeiconified(WindowEvent ev) {
    }

    public void windowActivated(WindowEvent ev) {
    }

    public void windowDeactivated(WindowEvent ev) {
    }

    public void closeRlogicDialog(Window w) {
        unregWindow(w);
        // Dropping the reference lets a later request create a new dialog.
        rlogicDialog = null;
    }

    public void closeGroupCreationDialog(Window w) {
        unregWindow(w);
        // Controls and the canvas are refreshed because the dialog may have changed the structure.
        updateControls();
        sketchCanvas.repaint();
    }

    public void closeAttachDataDialog(Window w) {
        unregWindow(w);
        updateControls();
        sketchCanvas.repaint();
    }

    private void paste() {
        MolEditor med = getEditor();
        // Rescaling is considered only when the editor exists and held no molecule, or an empty
        // one, before the paste. A null editor leaves this false, so the bounds code never
        // dereferences it.
        boolean adjustScale = false;
        if (med != null) {
            adjustScale = med.getMol() == null;
            if (!adjustScale) {
                adjustScale = med.getMol().isEmpty();
            }
        }
        clipboardOp(0);
        if (adjustScale) {
            // Bounds are taken after the paste, so they cover the pasted content.
            Rectangle bounds = med.getPainter().getBoundsFor(med.getDocument(), 26.4);
            Dimension screen = sketchCanvas.getSize();
            // Autoscale runs only if the content is wider or taller than the canvas. For example,
            // 500x300 bounds on a 400x400 canvas trigger it.
            if (bounds.width  > screen.width ||
                bounds.height > screen.height) {
                autoScale();
            }
        }
    }
}
