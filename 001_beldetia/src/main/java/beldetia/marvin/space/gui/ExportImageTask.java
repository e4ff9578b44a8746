package beldetia.marvin.space.gui;

/** 
 * Saves the content of the scene.
 */

class ExportImageTask implements Runnable {

    private final String extension;
    private final JMSpaceMenuBar.ExportImageDialog dialog;

    ExportImageTask( final JMSpaceMenuBar.ExportImageDialog dialog, final String extension ) {
        this.dialog = dialog;
        this.extension = extension;
    }

    /**
     * Saves the content of the scene
     * to a graphic file. 
     */
    public void run() {
        // The file and the size are read when the task runs, not when it is created.
        dialog.menuBar.eventHandler.exportImage(dialog.fc.getSelectedFile().getPath(), 
                dialog.width, dialog.height, extension );
    }

}
