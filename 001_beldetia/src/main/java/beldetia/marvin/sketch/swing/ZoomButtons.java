/*
 * Groups a panel with three MolButtons for zoom in, zoom out and auto; it holds no behaviour of
 * its own.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.common.swing.MolButton;

import javax.swing.JPanel;

/***        ZOOM BUTTONS        ***/
class ZoomButtons implements java.io.Serializable
{
    private static final long serialVersionUID = 5881151575643011301L;
	JPanel panel;
    MolButton zoomInButton;
    MolButton zoomOutButton;
    MolButton autoButton;
}
