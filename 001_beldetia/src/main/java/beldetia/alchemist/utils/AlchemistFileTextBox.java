package beldetia.alchemist.utils;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.SwingPropertyChangeSupport;

/**
 * Label, path field, clear button and browse button laid out in one row.
 */
public class AlchemistFileTextBox extends JPanel{
    private static final long serialVersionUID = 8770285887133439479L;
    private JTextField pathText = null;
    private JButton clearButton = null;
    private JButton browseButton = null;
    private JLabel infoLabel = null;
    private AlchemistFileChooser openDialog = null;
    private SwingPropertyChangeSupport notifier = null;
    private boolean editEnabled = false;
    private String label = null;
    /** Property key fired when the file path text changes */
    private final String PROPERTY_KEY_FILE_PATH;

    /**
     * Constructs a panel containing an editable JTextField a 'Browse...' button that opens a JFileChooser
     * and an optional clear button. The caption of the panel is also set.
     * 
     * @param fileChooser - file chooser whose 'open' command is used to set the file path
     * @param notifier - Property change notifier. The corresponding property event is fired, if the content of the JTextBox changes.
     * @param caption - caption of the field
     * @param isEditEnabled - if true, JTextBox content shows user input. Otherwise proper file is opened. File path can be cleared, if a clear button is added
     * @param propertyKey - a unique key identifies the property, if property event is fired
     */
    public AlchemistFileTextBox(AlchemistFileChooser fileChooser, SwingPropertyChangeSupport notifier,String caption,boolean isEditEnabled, String propertyKey) {
        super();
        openDialog = fileChooser;
        this.notifier = notifier;
        label = caption;
        editEnabled = isEditEnabled;
        PROPERTY_KEY_FILE_PATH = propertyKey;
        initialize();
    }

    private void initialize() {
        // Grid columns are: 0 label, 1 path field (takes all extra width), 2 clear, 3 browse.
        GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
        gridBagConstraints3.gridx = 0;
        gridBagConstraints3.gridy = 0;
        infoLabel = new JLabel();
        infoLabel.setText(label);
        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.gridx = 3;
        gridBagConstraints2.gridy = 0;
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 2;
        gridBagConstraints1.gridy = 0;
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.gridheight = 2;
        gridBagConstraints.gridx = 1;
        this.setLayout(new GridBagLayout());
        this.setSize(new Dimension(671, 35));
        this.add(getPathText(), gridBagConstraints);
        this.add(getClearButton(), gridBagConstraints1);
        this.add(getBrowseButton(), gridBagConstraints2);
        this.add(infoLabel, gridBagConstraints3);
    }

    private JTextField getPathText() {
        if (pathText == null) {
            pathText = new JTextField();
            pathText.setEditable(editEnabled);
            pathText.getDocument().addDocumentListener(new DocumentListener() {
                private void handleChanges(DocumentEvent e) {
                    // The old value is always null, so the event is never suppressed as unchanged.
                    // setText on a non-empty field fires twice: first with "" after the removal,
                    // then with the new text.
                    notifier.firePropertyChange(PROPERTY_KEY_FILE_PATH, null, pathText.getText());
                }
    
                public void changedUpdate(DocumentEvent e) {
                    handleChanges(e);
                }

                public void insertUpdate(DocumentEvent e) {
                    handleChanges(e);
                }

                public void removeUpdate(DocumentEvent e) {
                    handleChanges(e);
                }
            });
        }
        return pathText;
    }
    
    private JButton getClearButton() {
        if (clearButton == null) {
            clearButton = new JButton();
            clearButton.setIcon(new ImageIcon(getClass().getResource("/beldetia/alchemist/images/clear.gif")));
            clearButton.setEnabled(false);
            // The clear button is shown only when typing is disabled. It starts disabled and only
            // a successful browse enables it.
            clearButton.setVisible(!editEnabled);
            clearButton.setPreferredSize(new Dimension(23, 23));
            clearButton.addActionListener(new ActionListener() {
                 public void actionPerformed(ActionEvent arg0) {
                     // Clearing goes through the document listener, so listeners receive "".
                     pathText.setText("");
                     clearButton.setEnabled(false);
                 }
            });
        }
        return clearButton;
    }
    
    private JButton getBrowseButton() {
        if (browseButton == null) {
            browseButton = new JButton();
            browseButton.setText("Browse...");
            browseButton.setVisible(true);
            browseButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    // A null chooser makes Browse do nothing. Cancelling the dialog leaves the
                    // path unchanged.
                    if ((openDialog != null) && (openDialog.showOpenDialog(null) == JFileChooser.APPROVE_OPTION)) {
                        pathText.setText((openDialog.getSelectedFile()).getAbsolutePath());
                        clearButton.setEnabled(true);
                    }
                }
            });
        }
        return browseButton;
    }
    
    /**
     * @return the absolute path of the File containing within the AlchemistFileTextBox
     */
    public String getFilePath() {
        return pathText.getText();
    }
    
    /**
     * Sets the file path of the AlchemistFileTextBox
     *
     * @param path - new file path
     */
    public void setFilePath(String path) {
        // This also notifies listeners, but it does not enable the clear button; only browsing
        // does.
        pathText.setText(path);
    }
    
    /**
     * Sets the visibility of the optional 'Clear' button.
     * 
     * @param isVisible - visibility {@code true} or {@code false}
     */
    public void setClearButtonVisible(boolean isVisible) {
        // Overrides the initial visibility chosen from the edit flag.
        clearButton.setVisible(isVisible);
    }
    
    /**
     * @return the visibility of the 'Clear' button
     */
    public boolean isClearButtonVisible() {
        return clearButton.isVisible();
    }
}
