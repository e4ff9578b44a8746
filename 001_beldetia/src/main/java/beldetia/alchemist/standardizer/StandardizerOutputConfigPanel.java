/*
 * A form page where the user picks one output file and a molecule file format, kept in
 * outputFormat and shown in lblFormatName. The path can be typed, which re-runs the extension
 * check and publishes the path through getNotifier(), or chosen with the Browse dialog, which sets
 * both the format and the path. When the path has no dot, or its extension does not fit the
 * format, a warning box appears in pnlMessage with buttons that rewrite either the path or the
 * format. enterPage and leavePage exchange the last directory, the path and the format with
 * AlchemistState.
 */
package beldetia.alchemist.standardizer;

import beldetia.alchemist.AlchemistPage;
import beldetia.alchemist.utils.AlchemistFileChooser;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.alchemist.utils.AlchemistUtilities;
import beldetia.formats.MolExporter;
import beldetia.marvin.common.swing.modules.MolFileFilter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;

public class StandardizerOutputConfigPanel extends AlchemistPage {

	/**
	 * Format used until the user picks another through the dialog or the warning buttons;
	 * FORMAT_DEFAULT_NAME is the label text that goes with it.
	 */
	public static final String FORMAT_DEFAULT = "smiles";
	public static final String FORMAT_DEFAULT_NAME = "SMILES (Default)";

	private static final long serialVersionUID = -4286949568521426112L;

	/**
	 * Keys under which leavePage stores values in AlchemistState and under which change events are
	 * fired to the notifier.
	 */
	public static final String PROPERTY_KEY_LAST_USED_DIR = "StandardizerOutputConfigPanel_LastUsedDir";
	public static final String PROPERTY_KEY_SINGLE_FILE_PATH = "StandardizerOutputConfigPanel_SingleFilePath";
	public static final String PROPERTY_KEY_FILE_FORMAT = "StandardizerOutputConfigPanel_FileFormat";

	private JPanel pnlSingle = null;
	private JTextField txtSingleFilePath = null;
	private JButton buttSingleFileBrowse = null;

	/**
	 * Format name passed to MolFileFilter; it must change together with lblFormatName.setText so
	 * the label shows the format that will actually be used.
	 */
	private String outputFormat = FORMAT_DEFAULT;

	private AlchemistFileChooser saveDialog = null;

	private JPanel pnlMessage = null;
	private JPanel pnlWrongExtension = null;
	private JPanel pnlNoExtension = null;
	private JLabel lblTitle = null;
	private JTextPane txtWrongExtension = null;
	private JPanel pnlOptions = null;
	private JButton buttTypeToExt = null;
	private JButton buttExtToType = null;
	private JLabel lblNoExtension = null;
	private JTextPane txtNoExtension = null;
	private JPanel pnlOptions2 = null;
	private JButton buttAddExtension = null;
	private JPanel pnlContainer = null;
	private JPanel pnlFormat = null;
	private JLabel lblFormat = null;
	private JLabel lblFormatName = null;

	public StandardizerOutputConfigPanel() {
		super();
		initialize();
	}

	private void initialize() {
		this.setLayout(new BorderLayout());
		// Size, preferred size and minimum size are all set to 380x380, so the page does not
		// shrink below that.
		this.setSize(380, 380);
		this.setPreferredSize(new Dimension(380, 380));
		this.setMinimumSize(new Dimension(380, 380));
		this.add(getPnlContainer(), BorderLayout.CENTER);
		// If the chooser cannot be created, saveDialog stays null and the Browse button's listener
		// returns without doing anything.
		try {
			saveDialog = new AlchemistFileChooser();
			saveDialog.addDefaultSaveFileFilters();
		} catch (Exception ex) {
		}
	}

	private JPanel getPnlSingle() {
		if (pnlSingle == null) {
			pnlSingle = new JPanel();
			// The recursive getter call is safe because pnlSingle is already assigned, so the
			// inner call just returns it to BoxLayout.
			pnlSingle.setLayout(new BoxLayout(getPnlSingle(), BoxLayout.X_AXIS));
			pnlSingle.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			pnlSingle.add(getTxtSingleFilePath(), null);
			pnlSingle.add(getButtSingleFileBrowse(), null);
		}
		return pnlSingle;
	}

	/**
	 * Returns the text after the last dot, so "out.sdf" gives "sdf"; with no dot, lastIndexOf is
	 * -1 and substring(0) returns the whole text.
	 */
	private String getGivenOutputExtension() {
		int lastDotPosition = txtSingleFilePath.getText().lastIndexOf(".");
		return txtSingleFilePath.getText().substring(lastDotPosition + 1);
	}

	/**
	 * Same split as getGivenOutputExtension, applied to any name, e.g. "C:\data\mols" with no dot
	 * returns the whole path.
	 */
	private String getExtension(String fileName) {
		int lastDotPosition = fileName.lastIndexOf(".");
		return fileName.substring(lastDotPosition + 1);
	}

	/**
	 * Case-insensitive match of a file extension against a format's extension or name. Besides
	 * exact equality it accepts the short forms listed below, e.g. given "sd" with type "sdf"
	 * returns true, and given "smi" with type "smiles" returns true.
	 */
	private boolean isExtensionValid(String givenExtension, String typeExtension)
	{
		if( givenExtension.equalsIgnoreCase(typeExtension) )
		    return true;
		if( typeExtension.equalsIgnoreCase("smiles") && givenExtension.equalsIgnoreCase("smi") )
			return true;
		if( typeExtension.equalsIgnoreCase("smarts") && givenExtension.equalsIgnoreCase("sma") )
			return true;
		if( typeExtension.equalsIgnoreCase("sybyl") && givenExtension.equalsIgnoreCase("syb") )
			return true;
		if( typeExtension.equalsIgnoreCase("mol") && givenExtension.equalsIgnoreCase("syb") )
			return true;
		if( typeExtension.equalsIgnoreCase("cube") && givenExtension.equalsIgnoreCase("cub") )
			return true;
		if( typeExtension.equalsIgnoreCase("rdf") && givenExtension.equalsIgnoreCase("rd") )
			return true;
		if( typeExtension.equalsIgnoreCase("sdf") && givenExtension.equalsIgnoreCase("sd") )
			return true;
		if( typeExtension.equalsIgnoreCase("cxsmarts") && givenExtension.equalsIgnoreCase("cxsma") )
			return true;
		if( typeExtension.equalsIgnoreCase("cxsmiles") && givenExtension.equalsIgnoreCase("cxsmi") )
			return true;
		
		return false;
	}
	
	/**
	 * Chooses which warning box pnlMessage shows from the current path: none when the path is
	 * empty, the "no extension" box when there is no dot, and the "wrong extension" box when the
	 * text after the last dot fails isExtensionValid against the current format's extension.
	 */
	private void showWarningIfNeeded() {
	    if( txtSingleFilePath.getText().length() > 0 )
	    {
	        int lastDotPosition = txtSingleFilePath.getText().lastIndexOf(".");
	        if( lastDotPosition == -1 )
	        {
	            // Container.remove does nothing for a component that is not a child, so both boxes
	            // can be removed freely whether or not they are currently shown.
	            pnlMessage.remove(pnlWrongExtension);
	            pnlMessage.add(pnlNoExtension);
	        }
	        else
	        {
	            pnlMessage.remove(pnlNoExtension);
	            String extension = getGivenOutputExtension();
	            // Compares against the filter's file extension rather than outputFormat itself, so
	            // the format "smiles" is checked through whatever extension MolFileFilter reports
	            // for it.
	            MolFileFilter myFilter = new MolFileFilter(outputFormat);
	            if( isExtensionValid(extension, myFilter.getExtension()) )
	                pnlMessage.remove(pnlWrongExtension);
	            else
	            {
	                pnlMessage.add(pnlWrongExtension);
	                // Dry run with changeValue false: the button stays enabled only if the typed
	                // extension can itself be used as an export format.
	                buttTypeToExt.setEnabled(changeFormatToExtension(false));
	            }
	        }
	    }
	    else
	    {
	        pnlMessage.remove(pnlWrongExtension);
	        pnlMessage.remove(pnlNoExtension);
	    }
	    // Needed so the box that was added or removed actually appears or disappears.
	    pnlMessage.updateUI();
	}
	
	private JTextField getTxtSingleFilePath() {
		if (txtSingleFilePath == null) {
			txtSingleFilePath = new JTextField();
			txtSingleFilePath.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
			// Each kind of edit runs the same two steps: the warning boxes are refreshed first,
			// then the new path is fired with an old value of null.
			txtSingleFilePath.getDocument().addDocumentListener(new DocumentListener() {
				public void changedUpdate(DocumentEvent e) {
					showWarningIfNeeded();
					getNotifier().firePropertyChange(PROPERTY_KEY_SINGLE_FILE_PATH, null, txtSingleFilePath.getText());
				}

				public void insertUpdate(DocumentEvent e) {
					showWarningIfNeeded();
					getNotifier().firePropertyChange(PROPERTY_KEY_SINGLE_FILE_PATH, null, txtSingleFilePath.getText());
				}

				public void removeUpdate(DocumentEvent e) {
					showWarningIfNeeded();
					getNotifier().firePropertyChange(PROPERTY_KEY_SINGLE_FILE_PATH, null, txtSingleFilePath.getText());
				}
			});
		}
		return txtSingleFilePath;
	}

	private JButton getButtSingleFileBrowse() {
		if (buttSingleFileBrowse == null) {
			buttSingleFileBrowse = new JButton();
			buttSingleFileBrowse.setMaximumSize(new Dimension(71, 23));
			buttSingleFileBrowse.setText("Browse...");
			buttSingleFileBrowse.setMinimumSize(new Dimension(71, 23));
			buttSingleFileBrowse.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// saveDialog is null only when the chooser failed to build in initialize.
					if (saveDialog == null)
						return;
					// Starts the dialog at the path already typed, if there is one.
					if (txtSingleFilePath.getText().length() > 0) {
						saveDialog.setSelectedFile(new File(txtSingleFilePath.getText()));
					}

					if (saveDialog.showSaveDialog(null) == AlchemistFileChooser.APPROVE_OPTION) {
						File myFile = saveDialog.getSelectedFile();
						FileFilter myFilter = saveDialog.getFileFilter();
						// The filter chosen in the dialog sets the format; any filter other than a
						// MolFileFilter falls back to the SMILES default.
						if (myFilter instanceof MolFileFilter) {
							outputFormat = ((MolFileFilter) myFilter).getFormat();
							lblFormatName.setText(((MolFileFilter) myFilter).getDescription());
						} else {
							outputFormat = FORMAT_DEFAULT;
							lblFormatName.setText(FORMAT_DEFAULT_NAME);
						}
						if ( myFile != null) {
							try {
								// Adds the format as an extension when the chosen name does not
								// fit it, e.g. "C:\x\mols" with format "sdf" becomes
								// "C:\x\mols.sdf", while "C:\x\mols.sd" is kept as it is. Setting
								// the text triggers the document listener, which refreshes the
								// warning and fires the path.
								if( !isExtensionValid(getExtension(myFile.getCanonicalPath()), outputFormat) )
									txtSingleFilePath.setText(new StringBuffer().append(myFile.getCanonicalPath()).append(".").append(outputFormat).toString());
								else
									txtSingleFilePath.setText(myFile.getCanonicalPath());
							} catch (IOException ex) {
							}
						}
					}
					// Runs even when the dialog was cancelled, so the directory the user browsed
					// to is still reported.
					getNotifier().firePropertyChange(PROPERTY_KEY_LAST_USED_DIR, null, saveDialog.getCurrentDirectory().getAbsolutePath());
				}
			});
		}
		return buttSingleFileBrowse;
	}

	public String getOutputFormat() {
		return outputFormat;
	}

	public String getOutputPath() {
		return txtSingleFilePath.getText();
	}

	/**
	 * The output is usable when the path is not empty, is not a directory, and is either writable
	 * (if it exists) or does not exist yet.
	 */
	public boolean isCorrect() {
		if ( txtSingleFilePath.getText().length() != 0 ) {
			File myFile = new File(txtSingleFilePath.getText());
			if( myFile.isDirectory() )
				return false;
			else if (myFile.exists())
				return myFile.canWrite();
			else
				return true;
		}
		else {
		    return false;
		}
	}

	private JPanel getPnlMessage() {
		if (pnlMessage == null) {
			pnlMessage = new JPanel();
			// Builds both warning boxes up front but adds neither of them; showWarningIfNeeded
			// decides which one is attached.
			pnlMessage.setLayout(new BoxLayout(getPnlMessage(), BoxLayout.Y_AXIS));
			pnlWrongExtension = getPnlWrongExtension();
			pnlNoExtension = getPnlNoExtension();
		}
		return pnlMessage;
	}

	private JPanel getPnlWrongExtension() {
		if (pnlWrongExtension == null) {
			lblTitle = new JLabel();
			lblTitle.setText("Wrong extension");
			lblTitle.setBackground(AlchemistUtilities.ALCHEMIST_YELLOW);
			lblTitle.setOpaque(true);
			lblTitle.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
			lblTitle.setFont(new Font("MS Sans Serif", Font.BOLD, 11));
			pnlWrongExtension = new JPanel();
			pnlWrongExtension.setLayout(new BorderLayout());
			pnlWrongExtension.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10),
					BorderFactory.createLineBorder(Color.black, 1)));
			pnlWrongExtension.add(lblTitle, BorderLayout.NORTH);
			pnlWrongExtension.add(getTxtWrongExtension(), BorderLayout.CENTER);
			pnlWrongExtension.add(getPnlOptions(), BorderLayout.SOUTH);
		}
		return pnlWrongExtension;
	}

	private JPanel getPnlNoExtension() {
		if (pnlNoExtension == null) {
			lblNoExtension = new JLabel();
			lblNoExtension.setBackground(new Color(255, 246, 158));
			lblNoExtension.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
			lblNoExtension.setOpaque(true);
			lblNoExtension.setText("No extension");
			lblNoExtension.setFont(new Font("MS Sans Serif", Font.BOLD, 11));
			pnlNoExtension = new JPanel();
			pnlNoExtension.setLayout(new BorderLayout());
			pnlNoExtension.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10),
					BorderFactory.createLineBorder(Color.black, 1)));
			pnlNoExtension.add(lblNoExtension, BorderLayout.NORTH);
			pnlNoExtension.add(getTxtNoExtension(), BorderLayout.CENTER);
			pnlNoExtension.add(getPnlOptions2(), BorderLayout.SOUTH);
		}
		return pnlNoExtension;
	}

	private JTextPane getTxtWrongExtension() {
		if (txtWrongExtension == null) {
			txtWrongExtension = new JTextPane();
			txtWrongExtension.setOpaque(true);
			txtWrongExtension.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
			txtWrongExtension
					.setText("The given file extension is not match the selected output format. This may cause problems using the output file elsewhere.");
			txtWrongExtension.setEditable(false);
			txtWrongExtension.setBackground(new Color(255, 246, 158));
		}
		return txtWrongExtension;
	}

	/**
	 * Holds the two repair buttons of the wrong-extension box, stacked vertically.
	 */
	private JPanel getPnlOptions() {
		if (pnlOptions == null) {
			pnlOptions = new JPanel();
			pnlOptions.setLayout(new BoxLayout(getPnlOptions(), BoxLayout.Y_AXIS));
			pnlOptions.setOpaque(true);
			pnlOptions.setBackground(new Color(255, 246, 158));
			pnlOptions.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			pnlOptions.add(getButtTypeToExt(), null);
			pnlOptions.add(getButtExtToType(), null);
		}
		return pnlOptions;
	}

	/**
	 * Checks whether the typed extension works as an export format by opening a MolExporter on an
	 * in-memory stream with that extension as the format name and closing it right away. Any
	 * exception means it is not a usable format and the method returns false. With changeValue
	 * true it also switches outputFormat and the label to that format and refreshes the warning
	 * box. showWarningIfNeeded calls it with false, so the two methods do not loop.
	 */
	private boolean changeFormatToExtension(boolean changeValue) {
		try {
	        String extension = getGivenOutputExtension();
	        MolFileFilter molFileFilter = new MolFileFilter(extension);
	        ByteArrayOutputStream bos = new ByteArrayOutputStream();
	        MolExporter molExporter = new MolExporter(bos, extension);
	        molExporter.close();
	        if (changeValue){
	            outputFormat = molFileFilter.getFormat();
	            lblFormatName.setText(molFileFilter.getDescription());
	            showWarningIfNeeded();
	        }
	        return true;
	    }
	    catch (Exception ex) {
	        return false;
	    }
	}
	private JButton getButtTypeToExt() {
		if (buttTypeToExt == null) {
			buttTypeToExt = new JButton();
			buttTypeToExt.setText("Change Output Format to match Extension");
			buttTypeToExt.setAlignmentX(JButton.RIGHT_ALIGNMENT);
			buttTypeToExt.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
				    // The return value is ignored here; the button is disabled whenever the probe
				    // in showWarningIfNeeded has already failed.
				    changeFormatToExtension(true);
				}
			});
		}
		return buttTypeToExt;
	}

	private JButton getButtExtToType() {
		if (buttExtToType == null) {
			buttExtToType = new JButton();
			buttExtToType.setText("Change Extension to match Output Format");
			buttExtToType.setAlignmentX(JButton.RIGHT_ALIGNMENT);
			buttExtToType.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Only reachable while the wrong-extension box is shown, which means the path
					// contains a dot. Cuts the old extension's length off the end and appends the
					// format's extension, e.g. "a.mol" with format "sdf" becomes "a." + "sdf".
					String extension = getGivenOutputExtension();
					MolFileFilter molFileFilter = new MolFileFilter(outputFormat);
					String newFileName = txtSingleFilePath.getText().substring(0, txtSingleFilePath.getText().length() - extension.length());
					txtSingleFilePath.setText(new StringBuffer().append(newFileName).append(molFileFilter.getExtension()).toString());
				}
			});
		}
		return buttExtToType;
	}

	private JTextPane getTxtNoExtension() {
		if (txtNoExtension == null) {
			txtNoExtension = new JTextPane();
			txtNoExtension.setBackground(new Color(255, 246, 158));
			txtNoExtension.setOpaque(true);
			txtNoExtension
					.setText("The given file extension does not match the selected output format. This may cause problems using the output file elsewhere.");
			txtNoExtension.setEditable(false);
			txtNoExtension.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		}
		return txtNoExtension;
	}

	/**
	 * Holds the single button of the no-extension box.
	 */
	private JPanel getPnlOptions2() {
		if (pnlOptions2 == null) {
			pnlOptions2 = new JPanel();
			pnlOptions2.setLayout(new BoxLayout(getPnlOptions2(), BoxLayout.Y_AXIS));
			pnlOptions2.setBackground(new Color(255, 246, 158));
			pnlOptions2.setOpaque(true);
			pnlOptions2.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			pnlOptions2.add(getButtAddExtension(), null);
		}
		return pnlOptions2;
	}

	private JButton getButtAddExtension() {
		if (buttAddExtension == null) {
			buttAddExtension = new JButton();
			buttAddExtension.setAlignmentX(JButton.RIGHT_ALIGNMENT);
			buttAddExtension.setText("Add default extension for selected Format");
			buttAddExtension.addActionListener(new ActionListener() {
				// Shown only when the path has no dot, so it appends a dot followed by the current
				// format's file extension, e.g. "out" with format "sdf" becomes "out.sdf".
				public void actionPerformed(ActionEvent e) {
					MolFileFilter molFileFilter = new MolFileFilter(outputFormat);
					txtSingleFilePath.setText(new StringBuffer().append(txtSingleFilePath.getText()).append(".").append(molFileFilter.getExtension())
							.toString());
				}
			});
		}
		return buttAddExtension;
	}

	private JPanel getPnlContainer() {
		if (pnlContainer == null) {
			pnlContainer = new JPanel();
			pnlContainer.setLayout(new BorderLayout());
			// Builds pnlSingle, whose text listener relies on pnlMessage and the warning buttons,
			// before pnlMessage and pnlFormat; the listener only runs on user edits, after all
			// three parts exist.
			pnlContainer.add(getPnlSingle(), BorderLayout.NORTH);
			pnlContainer.add(getPnlMessage(), BorderLayout.SOUTH);
			pnlContainer.add(getPnlFormat(), BorderLayout.CENTER);
		}
		return pnlContainer;
	}

	private JPanel getPnlFormat() {
		if (pnlFormat == null) {
			lblFormat = new JLabel();
			lblFormat.setText("Output file format:");
			lblFormat.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
			lblFormatName = new JLabel();
			// The label starts at the default name to match the initial value of outputFormat.
			lblFormatName.setText(FORMAT_DEFAULT_NAME);
			lblFormatName.setFont(new Font("MS Sans Serif", Font.BOLD, 11));
			pnlFormat = new JPanel();
			pnlFormat.setLayout(new BoxLayout(getPnlFormat(), BoxLayout.X_AXIS));
			pnlFormat.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			pnlFormat.add(lblFormat, null);
			pnlFormat.add(lblFormatName, null);
			lblFormat.setAlignmentY(JLabel.TOP_ALIGNMENT);
			lblFormatName.setAlignmentY(JLabel.TOP_ALIGNMENT);
		}
		return pnlFormat;
	}

	/**
	 * Restores the dialog's starting directory from the state if one was stored earlier.
	 */
	public void enterPage(AlchemistState state) {
		String path = (String) state.getProperty(PROPERTY_KEY_LAST_USED_DIR);
		if (path != null)
			saveDialog.setCurrentDirectory(new File(path));
	}

	/**
	 * The directory is saved as a persistent property, while the path and the format go into
	 * ordinary properties that later steps read.
	 */
	public void leavePage(AlchemistState state) {
		state.setPersistentProperty(PROPERTY_KEY_LAST_USED_DIR, saveDialog.getCurrentDirectory().getAbsolutePath());
		state.setProperty(PROPERTY_KEY_SINGLE_FILE_PATH, txtSingleFilePath.getText());
		state.setProperty(PROPERTY_KEY_FILE_FORMAT, outputFormat);
	}

}
