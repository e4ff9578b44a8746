/*
 * Toolbar button whose text and tooltip name the sketch dimension, with both strings read from
 * this class's resource bundle.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.common.swing.MolPanel;

import java.util.ResourceBundle;

public class DimButton extends MolButton
{
    private static final long serialVersionUID = -3632191993591555780L;
    public static final ResourceBundle RESOURCES
        = MolPanel.getResourceBundle(DimButton.class.getName());

    public DimButton(int dim)
    {
        super("");
        setDim(dim);
    }

    /**
     * Any value other than 3, including 0 or a negative number, selects the 2D strings.
     */
    public void setDim(int dim)
    {
	setText(RESOURCES.getString(dim == 3 ? "label3D" : "label2D"));
	setToolTipText(RESOURCES.getString(dim == 3 ? "toolTip3D" : "toolTip2D"));
    }
}
