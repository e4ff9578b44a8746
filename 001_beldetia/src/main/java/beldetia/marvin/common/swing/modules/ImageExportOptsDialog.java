/*
 * Shows a modal Swing dialog in which the user picks an export scale and then produces background
 * images of the scaled size. The scale can be entered as a relative factor, an absolute scale, or
 * a pixel width or height. Calling modfunc with an Object array stores the inputs and builds the
 * size panel, any rows a subclass adds through addPanels, and the OK/Cancel row. It then blocks in
 * showDialog until the dialog is hidden. All four text fields are derived from the single
 * relMagValue, so every edit rewrites them consistently. Afterwards, string commands read back the
 * scale, background or size, or load a format-specific export module.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.MarvinModule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ImageExportOptsDialog extends MarvinModule
implements ActionListener, ItemListener, FocusListener {

    /**
     * Set to true before the dialog is shown and cleared only by an accepted OK, so closing the
     * window any other way counts as a cancel.
     */
    protected boolean canceled;
    /**
     * Set by focusLost when a size field held a non-positive or unparsable value; while it is set,
     * an OK press does not close the dialog.
     */
    protected boolean badvalue = false;
    protected JDialog dialog;
    protected boolean encodeAlpha = false;
    protected int alphaValue = 0;
    protected Color bgColor;

    protected JComboBox compressionLevelCombo;
    protected int compressionLevel = 9;
    protected JCheckBox compressionCheckBox;
    protected boolean compressionEnabled = false;

    private MolPanel molPanel;
    private String format;
    private Dimension imageSize;

    private JTextField relMagTextField;
    private JTextField absMagTextField;
    private JTextField widthTextField;
    private JTextField heightTextField;

    /**
     * Absolute scale at relative factor 1; the absolute field always shows
     * absMagValue*relMagValue.
     */
    private double absMagValue;
    /**
     * The one scale factor that every size field is computed from.
     */
    private double relMagValue = 1.0;

    public ImageExportOptsDialog(){
    }

    /**
     * The array form expects, in order: Dimension, Double absolute scale, Color, MolPanel, format
     * String and Integer image count.
     */
    public Object modfunc(Object in){
        if(in instanceof Object[]){
            Object[] o = (Object[]) in;
            imageSize = (Dimension) o[0];
            absMagValue = ((Double)o[1]).doubleValue();
            bgColor = (Color) o[2];

            Component parent = molPanel = (MolPanel) o[3];
            this.format = (String) o[4];
            int n = ((Integer) o[5]).intValue();
            // Walks up the parent chain until it finds a Frame to own the modal dialog; the panel
            // must therefore sit inside a Frame.
            for(; !(parent instanceof Frame); parent = parent.getParent());

            dialog = new JDialog((Frame) parent, "Image Export Options", true);
            Container cont = dialog.getContentPane();
            GridBagLayout config = new GridBagLayout();
            cont.setLayout(config);
            GridBagConstraints constraints = new GridBagConstraints();

            // Panel for the size

            constraints.gridx = 0; // at 1st column
            constraints.gridy = 0; // at 1st row
            constraints.gridwidth = 2; // span 2 columns horizontally
            constraints.weightx = 1.0;
            constraints.weighty = 1.0;
            constraints.anchor = GridBagConstraints.CENTER;
            constraints.insets.top = 10; // add some spaces, 10 pixels from the top of the cell
            constraints.insets.left = 10;
            constraints.insets.right = 10;
            config.setConstraints(addSizePanel(dialog), constraints);

            // Subclasses may insert rows here by advancing constraints.gridy, which the OK/Cancel
            // row then follows.
            addPanels(config, constraints, dialog);

            constraints.anchor = GridBagConstraints.CENTER;
            constraints.insets.top = 20;
            constraints.gridx = 0; // 1st column
            constraints.gridy ++; // next row
            constraints.gridwidth = 2; // span 2 columns

            config.setConstraints(addOkCancelPanel(dialog), constraints);

            // Returns only after OK or Cancel has hidden the modal dialog.
            showDialog();
            if(!canceled){
                // set image size again because it may be changed interactively
                imageSize.width = (int)(imageSize.width * relMagValue + 0.5);
                imageSize.height = (int)(imageSize.height * relMagValue + 0.5);
                return createBackgrounds(imageSize, n);
            }
        } else {
            // These commands read state stored by the array form, so they return meaningful values
            // only after it has run.
            if(in.equals("getMag")){
                return new Double(relMagValue);
            } else if(in.equals("getBackground")){
                return getBackground();
            } else if(in.equals("getImageSize")){
                return imageSize;
            } else if(in.equals("createExportModule")){
                return createExportModule();
            }
        }
        return null;
    }

    public Dimension getImageSize(){
        return imageSize;
    }

    /**
     * Returns bgColor unless alpha encoding is both on and supported. In that case it builds an
     * RGBA Color with alphaValue through reflection, falling back to bgColor if any reflective
     * step throws an Exception.
     */
    public Color getBackground(){
        Color c = null;
        if(encodeAlpha && isAlphaSupported()){
            try {
                Constructor cons = (colorClass == null ? (colorClass = classForName("java.awt.Color")) : colorClass).
                    getConstructor(new Class[]{Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE});
                c = (Color) cons.newInstance(new Object[]{
                        new Integer(bgColor.getRed()),
                        new Integer(bgColor.getGreen()),
                        new Integer(bgColor.getBlue()),
                        new Integer(alphaValue)});
            } catch(Exception ex){
            }
        }
        return c == null ? bgColor : c;
    }

    /**
     * Cancel hides the dialog and leaves canceled true. Resetting badvalue after either button
     * lets a refused OK be retried.
     */
    public void actionPerformed(ActionEvent ev){
        String cmd = ev.getActionCommand();

        if(cmd.equals("ok")){
            if(!badvalue){ // no invalid value was entered
                dialog.setVisible(false);
                canceled = false;
            }
        } else if(cmd.equals("cancel")){
            dialog.setVisible(false);
        }
        badvalue = false; // so the user can enter other values
    }

    public void itemStateChanged(ItemEvent ev){
        Object t = ev.getSource();
        if(t == compressionCheckBox){
            compressionEnabled = compressionCheckBox.isSelected();
        } else if(t == compressionLevelCombo){
            // The combo items are "0" to "9" in order, so the selected index is the level itself.
            compressionLevel = compressionLevelCombo.getSelectedIndex();
        }
        badvalue = false;
    }

    public void focusGained(FocusEvent ev){
    }

    /**
     * Runs when a size field loses focus, which also happens when the user clicks OK, so the value
     * is checked before actionPerformed sees the click.
     */
    public void focusLost(FocusEvent ev){
        Object src = ev.getSource();
        badvalue = false;
        if(!(src instanceof JTextField)){
            return;
        }
        JTextField t = (JTextField) src;
        if(!(t == relMagTextField || t == absMagTextField ||
             t == widthTextField || t == heightTextField)){
            return;
        }

        // -1 marks a parse failure, so unparsable text takes the same branch as zero or negative
        // input.
        double x = -1;
        try {
            x = Double.valueOf(t.getText()).doubleValue();
        } catch(NumberFormatException ex){
            // handled below
        }
        // Example with a 200x100 image and absMagValue 2: typing width 300 sets relMagValue to
        // 1.5, and the fields become 1.5, 3.0, 300 and 150.
        if(x > 0){
            if(t == relMagTextField){
                relMagValue = x;
            } else if(t == absMagTextField){
                relMagValue = x/absMagValue;
            } else if(t == widthTextField){
                // A typed pixel count is rounded to a whole number before it is divided by the
                // unscaled size.
                relMagValue = Math.round(x)/(double)imageSize.width;
            } else if(t == heightTextField){
                relMagValue = Math.round(x)/(double)imageSize.height;
            }
            relMagTextField.setText(String.valueOf(relMagValue));
            absMagTextField.setText(String.valueOf(absMagValue*relMagValue));
            widthTextField.setText(String.valueOf((int)(relMagValue*imageSize.width + 0.5)));
            heightTextField.setText(String.valueOf((int)(relMagValue*imageSize.height + 0.5)));
        } else {
            // Only the offending field is restored to the value implied by the unchanged
            // relMagValue.
            if(t == relMagTextField){
                relMagTextField.setText(String.valueOf(relMagValue));
            } else if(t == absMagTextField){
                absMagTextField.setText(String.valueOf(absMagValue*relMagValue));
            } else if(t == widthTextField){
                widthTextField.setText(String.valueOf((int)(relMagValue*imageSize.width + 0.5)));
            } else if(t == heightTextField){
                heightTextField.setText(String.valueOf((int)(relMagValue*imageSize.height + 0.5)));
            }
            badvalue = true;
            JOptionPane.showMessageDialog(dialog,
                "Scale and sizes must be a positive numbers.",
                  "Invalid value",
                  JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Packs the background as ARGB: the colour's low 24 RGB bits, plus either alphaValue in the
     * top byte or full opacity. For example, opaque red gives 0xff0000 | 0xff000000 = 0xffff0000.
     */
    protected Object[] createBackgrounds(Dimension d, int n){
        int rgba = bgColor.getRGB() & 0xffffff;
        rgba |= (encodeAlpha && isAlphaSupported()) ?
            alphaValue << 24 : 0xff000000;
        return molPanel.createBackgroundImages(d, rgba, n);
    }

    /**
     * Because this returns false, getBackground and createBackgrounds ignore encodeAlpha unless a
     * subclass overrides it.
     */
    protected boolean isAlphaSupported(){
        return false;
    }

    /**
     * Builds the Size box: relative and absolute scale fields on two rows, then a nested row
     * holding the width and height fields. Every field reports to focusLost.
     */
    protected JPanel addSizePanel(JDialog dialog){
        JPanel panel = new JPanel();
        dialog.getContentPane().add(panel = new JPanel());
        GridBagLayout config1 = new GridBagLayout();
        panel.setLayout(config1 = new GridBagLayout());
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Size"), BorderFactory.createEmptyBorder(0, 5, 5, 5)));

        JLabel label;
        panel.add(label = new JLabel("Relative scale:"));

        GridBagConstraints constraints1 = new GridBagConstraints();
        constraints1.gridx = 0; // 1st column, 1st row
        constraints1.gridy = 0;
        constraints1.insets.right = 10; // add some space
        constraints1.weighty = 1;
        constraints1.anchor = GridBagConstraints.NORTHWEST;
        config1.setConstraints(label, constraints1);

        panel.add(relMagTextField = new JTextField(17));
        relMagTextField.setText(String.valueOf(relMagValue));
        relMagTextField.addFocusListener(this);

        constraints1.gridx ++; // next column, the same row
        constraints1.insets.right = 0;
        config1.setConstraints(relMagTextField, constraints1);

        panel.add(label = new JLabel("Absolute scale:"));
        constraints1.gridx = 0; // 1st column, 2nd row
        constraints1.gridy ++;
        constraints1.insets.right = 10; // add some space
        config1.setConstraints(label, constraints1);

        panel.add(absMagTextField = new JTextField(17));
        absMagTextField.setText(String.valueOf(relMagValue*absMagValue));
        absMagTextField.addFocusListener(this);

        constraints1.gridx ++; // next column, the same row
        constraints1.insets.right = 0;
        config1.setConstraints(absMagTextField, constraints1);

        // The nested panel places width and height side by side in a single row spanning both
        // columns.
        JPanel panel2 = new JPanel();
        panel.add(panel2);
        constraints1.gridx = 0; // 1st column, 3rd row
        constraints1.gridy ++;
        constraints1.gridwidth = 2; // span 2 columns
        constraints1.insets.top = 5; // add some space
        config1.setConstraints(panel2, constraints1);

        constraints1.gridwidth = 1; // span 1 column

        GridBagLayout config2 = new GridBagLayout();
        GridBagConstraints constraints2 = new GridBagConstraints();
        panel2.setLayout(config2 = new GridBagLayout());

        panel2.add(label = new JLabel("Width:"));
        constraints2.gridx = 0;
        constraints2.gridy = 0;
        constraints2.anchor = GridBagConstraints.NORTHWEST;
        constraints2.insets.right = 10;
        config2.setConstraints(label, constraints2);

        panel2.add(widthTextField = new JTextField(4));
        widthTextField.setText(String.valueOf((int)(imageSize.width * relMagValue)));
        widthTextField.addFocusListener(this);
        constraints2.gridx ++;
        config2.setConstraints(widthTextField, constraints2);

        panel2.add(label = new JLabel("Height:"));
        constraints2.gridx ++;
        config2.setConstraints(label, constraints2);

        panel2.add(heightTextField = new JTextField(4));
        heightTextField.setText(String.valueOf((int)(imageSize.height * relMagValue)));
        heightTextField.addFocusListener(this);

        constraints2.gridx ++;
        config2.setConstraints(heightTextField, constraints2);
        return panel;
    }

    protected JPanel addOkCancelPanel(JDialog dialog){
        JPanel panel = new JPanel();
        dialog.getContentPane().add(panel);

        JButton btn;
        panel.add(btn = new JButton("OK"));
        btn.setActionCommand("ok");
        btn.setMnemonic('O');
        btn.addActionListener(this);

        panel.add(btn = new JButton("Cancel"));
        btn.setActionCommand("cancel");
        btn.setMnemonic('C');
        btn.addActionListener(this);
        return panel;
    }

    /**
     * Takes a snapshot of every user-editable setting, shows the dialog, and restores the snapshot
     * if the dialog ended canceled, so Cancel leaves the module as it was.
     */
    protected void showDialog(){
        double prevRelMagValue = relMagValue;
        boolean prevEncodeAlpha = encodeAlpha;
        int prevAlphaValue = alphaValue;
        boolean prevCompressionEnabled = compressionEnabled;
        int prevCompressionLevel = compressionLevel;

        // Assumes a cancel until actionPerformed sees an accepted OK.
        canceled = true;
        dialog.pack();
        // Centres the dialog on the panel via reflection; if lookup or invocation fails, the
        // dialog keeps its default position.
        try {
            Method m = (jDialogClass == null ? (jDialogClass = classForName("javax.swing.JDialog")) : jDialogClass).
                getMethod("setLocationRelativeTo",
                          new Class[]{componentClass == null ? (componentClass = classForName("java.awt.Component")) : componentClass});
            m.invoke(dialog, new Object[]{molPanel});
        } catch(Exception ex){
        }
        dialog.setVisible(true);
        if(canceled){ // If Cancel button was pressed, reset values to the previous one
            encodeAlpha = prevEncodeAlpha;
            alphaValue = prevAlphaValue;

            relMagValue = prevRelMagValue;
            compressionEnabled = prevCompressionEnabled;
            compressionLevel = prevCompressionLevel;
        }
    }


    /**
     * Hook for extra option rows; it is empty here, so the dialog holds only the size panel and
     * the buttons.
     */
    protected void addPanels(GridBagLayout config, GridBagConstraints constraints,
                             JDialog dialog){
    }


    /**
     * Builds a module name by capitalising the format and appending "Export": "png" becomes
     * "PngExport" and "SVGZ" becomes "SvgzExport".
     */
    protected Object createExportModule(){
        String modName = (new StringBuffer(format.substring(0, 1).toUpperCase())).
            append(format.substring(1).toLowerCase()).append("Export").toString();
        return MarvinModule.load(modName, molPanel);
    }

    /**
     * Adds the checkbox to the content pane without grid constraints and returns it so the caller
     * can place it; toggling it updates compressionEnabled through itemStateChanged.
     */
    protected JCheckBox addCompressionCheckBox(JDialog dialog){
        JCheckBox cb = new JCheckBox("Compression");
        compressionCheckBox = cb;
        cb.setSelected(compressionEnabled);
        cb.addItemListener(this);
        dialog.getContentPane().add(cb);
        return cb;
    }

    /**
     * Builds a Compression box with a combo of levels 0 to 9 and preselects compressionLevel.
     * setSelectedIndex rejects indexes outside the list, so the level must stay within 0 to 9.
     */
    protected JPanel addCompressionLevelPanel(JDialog dialog){
        JPanel panel;
        dialog.getContentPane().add(panel = new JPanel());
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder("Compression"), BorderFactory.createEmptyBorder(0, 5, 5, 5)));
        GridBagLayout config;
        panel.setLayout(config = new GridBagLayout());

        JLabel label;
        panel.add(label = new JLabel("Level:"));

        GridBagConstraints constraints1 = new GridBagConstraints();
        constraints1.gridx = 0;
        constraints1.gridy = 0;
        constraints1.insets.right = 10;
        config.setConstraints(label, constraints1);

        String[] levels = new String[10];

        for(int i = 0; i < levels.length; i++){
            levels[i] = String.valueOf(i);
        }

        panel.add(compressionLevelCombo = new JComboBox(levels));
        compressionLevelCombo.setSelectedIndex(compressionLevel);
        compressionLevelCombo.addItemListener(this);
        return panel;
    }

    /**
     * Lazily filled caches of reflected classes, shared by all instances.
     */
    static private Class jDialogClass;
    static private Class colorClass;
    static private Class componentClass;


    /**
     * Converts a missing class into NoClassDefFoundError. That is an Error, so it escapes the
     * catch(Exception) blocks around the reflective calls.
     */
    static Class classForName(String name){
        try {
            return Class.forName(name);
        } catch(ClassNotFoundException e){
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
