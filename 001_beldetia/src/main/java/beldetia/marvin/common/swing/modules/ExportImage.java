package beldetia.marvin.common.swing.modules;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MarvinModule;

import java.applet.Applet;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

import javax.swing.JFileChooser;
import javax.swing.Timer;
import javax.swing.filechooser.FileFilter;

/**
 * <code>ExportImage</code> is the abstract superclass for the image exporting
 * modules located in the common.swing.modules package. ExportImage handles the
 * file selection dialog and the posting of image data to a cgi.
 * The concrete subclasses of ExportImage are responsible for the
 * conversion of the molecule/chemical structure to an image and for storing
 * it in a file or posting it.
 *
 * @see beldetia.marvin.common.swing.MolPanel
 */

abstract class ExportImage extends MarvinModule implements
		ActionListener, Runnable {
	/**
	 * Values of the "task" argument. Save writes local files; post sends the data to the panel's
	 * CGI URLs.
	 */
	public static final int TASK_SAVE = 0;
	public static final int TASK_POST = 1;

	private MolPanel molPanel = null;
	private ImageFileFilter fileFilter = null;
	protected String imageFile = null;

	private File cwd = null;

	private int exportTask = TASK_SAVE;

	/**
	 * Start directory for the chooser; it stays null when the system properties cannot be read.
	 */
	public ExportImage() {
		String s = null;
		try {
			if (Environment.MACOS && Environment.getCodeBase() != null) {
				cwd = new File(System.getProperty("user.home"));
			} else {
				cwd = new File(System.getProperty("user.dir"));
			}
		} catch (SecurityException ex) {
		}
	}

	/**
	 * Copies the state one export run needs; f is the path chosen for this run.
	 */
	protected ExportImage(ExportImage src, String f) {
		this.molPanel = src.molPanel;
		this.imageFile = f;
		this.cwd = src.cwd;
		this.fileFilter = src.fileFilter;
		this.exportTask = src.exportTask;
	}

	/*------------------------------------------------------------------------
	  FUNCTION: modfunc
	            modfunc is the entry point for all objects of
	            this class. It extracts the arguments and, when saving,
	            proposes an image file name based on the molecule file.
	  INPUT:    arg, a key-value Hashtable with the entries
	            "molPanel", "format" and "task" ("save" or "post").
	  RETURNS:  null.
	  THROWS:   IllegalArgumentException for an unknown task.
	  ------------------------------------------------------------------------*/
	public Object modfunc(Object arg) {
		if (arg instanceof Hashtable) {
			Hashtable args = (Hashtable) arg;
			this.molPanel = (MolPanel) args.get("molPanel");
			String format = (String) args.get("format");
			String s = (String) args.get("task");
			// "task" must be present, since a null value fails here.
			if (s.equals("save")) {
				this.exportTask = TASK_SAVE;
			} else if (s.equals("post")) {
				this.exportTask = TASK_POST;
			} else {
				throw new IllegalArgumentException(
						"Unknown image export task \"" + s + "\"");
			}
			fileFilter = new ImageFileFilter(format);
			if (exportTask == TASK_POST) {
				this.imageFile = null;
			} else {
				// The proposal joins the directory of the last image file with the name of the
				// molecule file. Example: image "/out/x.png" and molecule "/in/m.mol" give
				// "/out/m." plus the image extension.
				File imgf = molPanel.getImageFile();
				File molf = molPanel.getFile();
				if (imgf == null) {
					imgf = molf;
				} else if (molf != null) {
					imgf = new File(imgf.getParent(), molf.getName());
				}
				if (imgf != null) {
					String str = imgf.getPath();
					// Options appended to the file name are dropped before the extension is
					// replaced.
					String[] fopts = MFileFormatUtil.splitFileAndOptions(str);
					String path = fopts[0];
					String ext0 = MFileFormatUtil.getKnownExtension(path);
					String ext = fileFilter.getExtension();
					// A known extension is replaced; otherwise the image extension is appended.
					if (ext0 != null) {
						int opti = path.lastIndexOf('.');
						imageFile = path.substring(0, opti + 1) + ext;
					} else {
						imageFile = path + "." + ext;
					}
					setCwd(imgf);
				}
			}
		}
		return null;
	}

	protected int getTask() {
		return this.exportTask;
	}

	protected ImageFileFilter getFileFilter() {
		return this.fileFilter;
	}

	protected MolPanel getMolPanel() {
		return this.molPanel;
	}

	private JFileChooser makeChooser(boolean out) {
		File cwd = this.cwd;
		JFileChooser w = cwd != null ? new JFileChooser(cwd) : new JFileChooser();
		w.addChoosableFileFilter(fileFilter);
		w.setFileFilter(fileFilter);
		if (imageFile != null) {
			w.setSelectedFile(new File(imageFile));
		}
		return w;
	}

	private void setCwd(File f) {
		if (f != null) {
			if (f.isDirectory()) {
				this.cwd = f;
			} else {
				String s = f.getParent();
				if (s != null) {
					this.cwd = new File(s);
				}
			}
		}
	}

	/*------------------------------------------------------------------------
	  FUNCTION: actionPerformed
	            handler for ActionEvent. Invoked by the timer to show a
	            file chooser. The chooser is shown again until the export
	            of the selected file is possible or the user cancels.
	            The actual saving is done in a new thread.
	  INPUT:    e, the ActionEvent.
	  ------------------------------------------------------------------------*/
	public void actionPerformed(ActionEvent e) {
		Object t = e.getSource();
		// Only the Timer started by saveImage opens the chooser; other sources are ignored.
		if (t instanceof Timer) {
			File imgf = null;
			JFileChooser w;
			do {
				w = makeChooser(true); // true, ha kimenetrol van szo
				int r = w.showSaveDialog(molPanel);
				if (r == JFileChooser.APPROVE_OPTION) {
					imgf = w.getSelectedFile();
					if (imgf != null) {
						fileFilter.getFormat();
						setCwd(imgf);
						String ext = imgf.getName().toLowerCase();
						int opti = ext.lastIndexOf('.');
						ext = (opti != -1 ? ext.substring(opti + 1) : null);
						FileFilter ff = w.getFileFilter();
						// The extension is added only when the image filter is active and the name
						// has no dot.
						if (ff == fileFilter && ext == null) { // no extension
							ext = fileFilter.getExtension();
							imgf = new File(imgf.getPath() + "." + ext);
						}
						ExportImage xi = createExportImage(imgf.getPath());
						// The new instance may have asked questions in its constructor. If the
						// user declined, the loop shows the chooser again; cancelling the chooser
						// ends the loop.
						if (xi.isExportPossible()) {
							new Thread(xi).start();
							return;
						}
					}
				} else {
					imgf = null;
				}
			} while (imgf != null);
		}
	}

	protected abstract ExportImage createExportImage(String imgf);
	protected abstract boolean isExportPossible();

	protected final void saveImage() {
		if (exportTask == TASK_POST) {
			URL uPost = molPanel.getImageSaveURL();
			URL uGet = molPanel.getImageShowURL();
			if (uPost == null || uGet == null) {
				throw new IllegalArgumentException("CGI URL not specified");
			}
			// For posting, the "file" is both URLs joined by ';', which postData splits again.
			ExportImage xi = createExportImage(uPost.toString() + ";"
					+ uGet.toString());
			if (xi.isExportPossible()) {
				new Thread(xi).start();
			}
		} else {
			// One-shot 20 ms timer, so the chooser opens later on the event thread through
			// actionPerformed.
			Timer t = new Timer(20, this);
			t.setRepeats(false);
			t.start();
		}
	}

	protected final void postData(String fp, byte[] data, String format)
			throws IOException {
		/* save file */
		URL up = new URL(fp.substring(0, fp.indexOf(";")));
		URLConnection uc = up.openConnection();
		uc.setDoOutput(true);
		uc.setDoInput(true);
		uc.setAllowUserInteraction(false);
		OutputStream os = new DataOutputStream(uc.getOutputStream());
		os.write(data);
		os.close();
		BufferedReader in = new BufferedReader(new InputStreamReader(uc
				.getInputStream()));
		// The first line of the server response is taken as the temporary file name.
		String tmpFileName = in.readLine();
		in.close();
		/* view image */
		Container parent = molPanel;
		// Walks up the containers to the enclosing Applet, whose context opens the image.
		while (!(parent instanceof Applet))
			parent = parent.getParent();
		// filename and type are added as query parameters, joined with '&' when the URL already
		// has a query.
		URL ug = new URL(fp.substring(fp.indexOf(";") + 1, fp.length())
				+ (fp.indexOf("?") == -1 ? "?" : "&") + "filename="
				+ tmpFileName + "&type=" + format);
		((Applet) parent).getAppletContext().showDocument(ug, "_blank");
		// When the show URL has a query, only the part before '?' is kept as the panel's show URL.
		if (molPanel.getImageShowURL().toString().indexOf("?") != -1) {
			molPanel.setImageShowURL(new URL(ug.toString().substring(0,
					ug.toString().indexOf("?"))));
		}
	}
}
