/*
 * Adds PNG alpha-channel options to the image export options dialog and builds a PngExport from
 * the chosen settings. addPanels puts the compression panel and the alpha panel side by side in
 * one row. addAlphaPanel builds a "Use" checkbox plus Transparent/Opaque radio buttons. setAlpha
 * copies their state into the inherited encodeAlpha and alphaValue fields whenever an item event
 * fires. createExportModule turns the alpha choice into 32 or 24 bits per pixel, and showDialog
 * restores the background choice if the dialog is canceled.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.modules.PngExport;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
  *  Options dialog for PNG export.
  */
public class PngExportOptsDialog extends ImageExportOptsDialog {

    /**
      *  Checkbox to use alpha channel
      */
    private JCheckBox alphaCheckBox;

    private ButtonGroup alphaGroup;
    private JRadioButton transparentBgRadioBtn;
    private JRadioButton opaqueBgRadioBtn;
    /**
     * 0 selects Transparent and 1 Opaque; setAlpha maps these to alphaValue 0 and 255, and
     * addAlphaPanel preselects from it.
     */
    private int alphaBgIndex = 0; // Radio button index

    /**
     * Example: with alpha supported and the "Use" box ticked, isAlphaEncoded is true and
     * bitsPerPixel is 32; otherwise it is 24.
     */
    protected Object createExportModule() {

        PngExport p = new PngExport();

        // png-nel alpha-tol fugg a bitperpixel
        p.bitsPerPixel = (isAlphaEncoded() ? 32 : 24);
        p.compressionLevel = compressionLevel;

        return p;
    }

    protected void showDialog() {
        // Saved before the dialog runs because setAlpha changes alphaBgIndex while the user
        // clicks; only this index is rolled back on cancel, not encodeAlpha or alphaValue.
        int prevAlphaBgIndex = alphaBgIndex;
        super.showDialog();

        if( canceled)
            alphaBgIndex = prevAlphaBgIndex;
    }

    protected void addPanels( GridBagLayout gbl, GridBagConstraints gbc, JDialog dialog) {

        // " Compression level | Alpha channel "
        gbc.gridy++;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.gridwidth = 1;
        gbl.setConstraints( addCompressionLevelPanel( dialog), gbc);

        // Same row and constraints, one column right, so the alpha panel sits beside the
        // compression panel; gridx starts from whatever the caller left.
        gbc.gridx++;
        gbl.setConstraints( addAlphaPanel( dialog), gbc);

	}

    public void itemStateChanged( ItemEvent ev) {
        super.itemStateChanged( ev);

        Object t = ev.getSource();

        // The checkbox is handled on both select and deselect, but a radio button only when it
        // becomes selected, since switching within the ButtonGroup also fires a deselect event on
        // the other button.
        if (t == alphaCheckBox) {
            setAlpha();
        } else if ((t instanceof JRadioButton)
                && (((JRadioButton) t).isSelected())) {
            setAlpha();
        }
	}

    private void setAlpha() {
        boolean alphaSupported = isAlphaSupported();
        encodeAlpha = alphaCheckBox.isSelected();
        // If neither radio button is selected, alphaBgIndex keeps its previous value.
        if (transparentBgRadioBtn.isSelected()) {
            alphaBgIndex = 0;
        } else if (opaqueBgRadioBtn.isSelected()) {
            alphaBgIndex = 1;
        }
        transparentBgRadioBtn.setEnabled(encodeAlpha && alphaSupported);
        opaqueBgRadioBtn.setEnabled(encodeAlpha && alphaSupported);
        // Example: Opaque selected gives index 1 and alphaValue 255; alphaValue is set even when
        // alpha is not used.
        alphaValue = (alphaBgIndex == 0 ? 0 : 255);
    }

    /**
      *  Creates the alpha channel panel and adds it to the dialog.
      */
    protected JPanel addAlphaPanel( JDialog dialog) {

        JPanel panel;
        dialog.getContentPane().add( panel = new JPanel());

        panel.setBorder( BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder( "Alpha channel"),
                BorderFactory.createEmptyBorder( 0, 5, 5, 5)));


        GridBagLayout alphaLayout;
        GridBagConstraints alphaConstraints;

        panel.setLayout( alphaLayout = new GridBagLayout());

        // ---------- "Use" checkbox ----------
        alphaCheckBox = new JCheckBox( "Use");
        // isAlphaSupported is protected and may be overridden, which is why the checkbox can be
        // disabled; its initial state comes from the inherited encodeAlpha.
        alphaCheckBox.setEnabled( isAlphaSupported());
        alphaCheckBox.setSelected(encodeAlpha);
        alphaCheckBox.addItemListener(this);
        panel.add( alphaCheckBox);

        alphaConstraints = new GridBagConstraints();
        alphaConstraints.gridx = 0;
        alphaConstraints.gridy = 0;
        // GridBagLayout.setConstraints stores a copy, so this same object can be changed and
        // reused for the next cell.
        alphaConstraints.insets.top = 0;
        alphaConstraints.insets.right = 10;
        alphaConstraints.weighty = 1;
        alphaConstraints.anchor = GridBagConstraints.NORTHWEST;
        alphaLayout.setConstraints( alphaCheckBox, alphaConstraints);


        // Background panel


        JPanel backgroundPanel = new JPanel();
        panel.add( backgroundPanel);

        alphaConstraints.gridx++;
        alphaConstraints.insets.right = 0;
        alphaLayout.setConstraints( backgroundPanel, alphaConstraints);

        GridBagLayout backgroundLayout = new GridBagLayout();
        backgroundPanel.setLayout( backgroundLayout);

        backgroundPanel.setBorder( BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder( "Background"),
                BorderFactory.createEmptyBorder( 0, 5, 5, 5)));

        /*
          Alpha values differ from the radio button index:

          TRANSPARENT_BACKGROUND = 0.
          OPAQUE_BACKGROUND = 255.
        */

        // -------------------- Transparent radio button --------------------

        backgroundPanel.add( transparentBgRadioBtn = new JRadioButton( "Transparent"));
        // Preselecting from alphaBgIndex makes a reopened dialog show the last background choice.
        transparentBgRadioBtn.setSelected( alphaBgIndex == 0);
        transparentBgRadioBtn.addItemListener( this);

        GridBagConstraints backgroundConstraints = new GridBagConstraints();
        backgroundConstraints.gridx = 0;
        backgroundConstraints.gridy = 0;
        backgroundConstraints.anchor = GridBagConstraints.NORTHWEST;
        backgroundLayout.setConstraints( transparentBgRadioBtn, backgroundConstraints);

        // -------------------- Opaque radio button --------------------

        backgroundPanel.add( opaqueBgRadioBtn = new JRadioButton( "Opaque"));
        opaqueBgRadioBtn.setSelected( alphaBgIndex == 1);
        opaqueBgRadioBtn.addItemListener( this);

        backgroundConstraints.gridy++;
        backgroundLayout.setConstraints( opaqueBgRadioBtn, backgroundConstraints);

        alphaGroup = new ButtonGroup();
        alphaGroup.add( transparentBgRadioBtn);
        alphaGroup.add( opaqueBgRadioBtn);

        // Runs once all three controls exist, since setAlpha reads every one of them, so
        // encodeAlpha, alphaValue and the radio buttons' enabled state match the initial widgets.
        setAlpha();

    	return panel;
    }  /* addAlphaPanel() */

    /**
     * Always true here; subclasses can override it to disable the alpha options.
     */
    protected boolean isAlphaSupported() {
        return true;
    }  /* isAlphaSupported() */


    private boolean isAlphaEncoded() {
        // The checkbox choice counts only when the format supports alpha.
        return isAlphaSupported() && encodeAlpha;
    }  /* isAlphaEncoded() */

}  /* PngExportOptsDialog */
