package beldetia.marvin.common.swing.modules;

import beldetia.marvin.modules.JpegExport;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSlider;

/**
 * JPEG export options: the scale and size of the base dialog and the compression quality.
 * JPEG has no alpha channel.
 */
public class JpegExportOptsDialog extends ImageExportOptsDialog {

    private JSlider qualitySlider;

    /** Quality in percent, kept between showings of the dialog. */
    private int quality = 90;

    protected boolean isAlphaSupported() {
        return false;
    }

    protected void addPanels(GridBagLayout gbl, GridBagConstraints gbc, JDialog dialog) {
        gbc.gridy++;
        gbc.gridwidth = 2;
        gbc.anchor = GridBagConstraints.CENTER;
        JPanel panel = new JPanel();
        dialog.getContentPane().add(panel);
        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder("Quality"),
                BorderFactory.createEmptyBorder(0, 5, 5, 5)));
        qualitySlider = new JSlider(0, 100, quality);
        qualitySlider.setMajorTickSpacing(25);
        qualitySlider.setMinorTickSpacing(5);
        qualitySlider.setPaintTicks(true);
        qualitySlider.setPaintLabels(true);
        panel.add(qualitySlider);
        gbl.setConstraints(panel, gbc);
    }

    /**
     * The quality is taken on OK and kept unchanged on cancel.
     */
    protected void showDialog() {
        super.showDialog();
        if (!canceled) {
            quality = qualitySlider.getValue();
        }
    }

    protected Object createExportModule() {
        JpegExport e = new JpegExport();
        e.quality = quality / 100f;
        return e;
    }
}
