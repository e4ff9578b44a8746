/*
 * Acts as the clipboard payload for molecules and turns clipboard contents back into molecules. A
 * static initializer fills two pairs of parallel arrays. One pair holds the flavors accepted on
 * paste and the other holds the flavors offered on copy; it also maps the molfile and reaction
 * flavors to platform native names in the default SystemFlavorMap. A panel drives copy, paste and
 * plain-text paste through callback, which re-reads the user's copy options, builds a selection
 * holding a cloned molecule plus a text form, and puts it on the panel's clipboard. On copy, AWT
 * calls getTransferData, which renders text, binary data, length-prefixed molfile records, an
 * image or an export-module byte stream on demand. On paste, moleculeFromTransferable tries the
 * accepted flavors in registration order and hands the first stream it gets to the importer.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.formats.MolInputStream;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.ExportGraphics;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.modules.PDBReader;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MDocumentImportIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolImportIface;
import beldetia.marvin.util.MolLoader;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Vector;

public class MolSelection
 extends java.awt.datatransfer.StringSelection
 implements beldetia.marvin.util.CallbackIface,java.awt.datatransfer.Transferable,java.io.Serializable,
	beldetia.marvin.util.CopyOptConstants
{	
	static final long serialVersionUID = 5956230457792895658L;

	/**
	 * Accepted paste flavors, kept index-aligned with inFormats by addInType;
	 * moleculeFromTransferable tries them in this order: mrv, mol, rxn, PlainText, String, smiles.
	 */
	private static java.awt.datatransfer.DataFlavor[] inFlavors = new java.awt.datatransfer.DataFlavor[0];
	private static String[] inFormats = new String[0];
	/**
	 * Offered copy flavors, index-aligned with outFormats and with each instance's
	 * outFormatsEnabled. The order is mrv, mol, rxn, then emf and image when image copy is on (emf
	 * only on Windows with a registered native), then PlainText, String, smiles.
	 */
	private static java.awt.datatransfer.DataFlavor[] outFlavors = new java.awt.datatransfer.DataFlavor[0];
	private static String[] outFormats = new String[0];

	/**
	 * Fallback paste module, loaded lazily by getSel2 and shared by all instances once non-null;
	 * it stays null on 1.1 runtimes.
	 */
	private static MarvinModule sel2 = null;

	private static String mdClsid = null;
	/**
	 * A clone made by setMol in the public constructors, or the molecule as given in the private
	 * one; null makes getTransferData behave as a plain StringSelection.
	 */
	private beldetia.struc.Molecule theMolecule;
	/**
	 * True only for instances built by the private constructor, whose superclass string already
	 * holds the text form, so String and PlainText requests skip conversion.
	 */
	private boolean hasString;
	/**
	 * One flag per outFormats entry, rebuilt from a copy-options string by initOutFormatsEnabled;
	 * flavors whose flag is false are hidden from the flavor list and reported unsupported.
	 */
	private boolean[] outFormatsEnabled = null;
	private MolPainter painter;
	/**
	 * Values above zero turn on the stderr trace lines written through log.
	 */
	private int debug;
	/**
	 * Supplies copy options, the clipboard, the default text format and the error callback; set
	 * through callback.
	 */
	private MolPanel molPanel;

	// cached class objects for the reflective lookups
	static Class stringClass;
	static Class dataFlavorClass;
	static Class stringArrayClass;
	static Class dataFlavorArrayClass;
	static Class molSelectionClass;

	static {
		System.getProperty("java.version");
		// set up the exchange formats
		createDefaultTypes();
	}

	/**
	 * Registration order defines both the lookup order on paste and the order in which flavors are
	 * offered on copy, so moving a block changes which representation a paste picks first.
	 */
	private static void createDefaultTypes() {
		java.awt.datatransfer.DataFlavor flavor;
		String format;

		flavor = new java.awt.datatransfer.DataFlavor("chemical/x-beldetia-marvinfile", "Marvin Document");
		format = "mrv";
		addInType(flavor, format);
		addOutType(flavor, format);

		// MDL molfile
		flavor = registerMdlFlavor();
		format = "mol";
		addInType(flavor, format);
		addOutType(flavor, format);
		
		// MDL rxnfile
		flavor = registerRxnFlavor();
		format = "rxn";
		addInType(flavor, format);
		addOutType(flavor, format);

		// Windows EMF
		if (beldetia.marvin.util.Environment.IMAGECOPY_ENABLED) {
			if(beldetia.marvin.util.Environment.MSWINDOWS) {
				boolean isreg = false;
				flavor = new java.awt.datatransfer.DataFlavor("image/emf", "Enhanced Meta File");
				isreg = registerFlavor("ENHMETAFILE", flavor);
				format = "emf";
				if (isreg) {
					addOutType(flavor, format);
				}
			}

			// Java image
			flavor = new java.awt.datatransfer.DataFlavor("image/x-java-image; class=java.awt.Image", "Image");
			format = "image";
			addOutType(flavor, format);
		}

		// PlainString, this is the MimeType:
		flavor = new java.awt.datatransfer.DataFlavor("text/plain; charset=unicode; class=java.io.InputStream", "Plain Text");
		format = "PlainText";
		addInType(flavor, format);
		addOutType(flavor, format);

		// StringFlavor (JDK)
		flavor = java.awt.datatransfer.DataFlavor.stringFlavor;
		format = "String";
		addInType(flavor, format);
		addOutType(flavor, format);

		// Smiles
		flavor = new java.awt.datatransfer.DataFlavor("chemical/x-daylight-smiles", "SMILES");
		format = "smiles";
		addInType(flavor, format);
		addOutType(flavor, format);
	}

	/**
	 * Builds the molfile flavor and binds it both ways to a platform native name in the default
	 * SystemFlavorMap, using reflection so the class still loads where those classes or methods
	 * are absent. On Mac OS the flavor is replaced by one built from Mac OS type classes looked up
	 * by name. Any failure is swallowed and the flavor built so far is returned.
	 */
	private static java.awt.datatransfer.DataFlavor registerMdlFlavor() {
		java.awt.datatransfer.DataFlavor mdlFlavor = new java.awt.datatransfer.DataFlavor("chemical/x-mdl-molfile", "MDL Molfile");
		String ctNative = "MDL_MOL";
		if(beldetia.marvin.util.Environment.MSWINDOWS) {
			ctNative = "MDLCT";
		} else if (beldetia.marvin.util.Environment.MACOS) {
			ctNative = "swsC";
		}

		try {
			if(beldetia.marvin.util.Environment.MACOS) {
				Class mrjClass = Class.forName("com.apple.mrj.MRJOSType");
				Constructor mrjConst = mrjClass.getConstructor(new Class[] {stringClass==null
						?(stringClass=classForName("java.lang.String")): stringClass});
				Object mrj = mrjConst.newInstance(new Object[] {"swsC"});

				Class OTFClass = Class.forName("com.apple.mrj.datatransfer.OSTypeFlavor");
				Constructor OTFConst = OTFClass.getConstructor(new Class[] {Class.forName("com.apple.mrj.MRJOSType"),
						stringClass==null?(stringClass=classForName("java.lang.String")): stringClass});
				mdlFlavor = (java.awt.datatransfer.DataFlavor)OTFConst.newInstance(new Object[] {mrj, "swsC"});
			}

			Class cl = Class.forName("java.awt.datatransfer.SystemFlavorMap");
			Method getDefaultFlavorMap = cl.getMethod("getDefaultFlavorMap", (Class[])null);
			Object sfm = getDefaultFlavorMap.invoke(null, (Object[])null);

			Method setNativesForFlavor = cl.getMethod("setNativesForFlavor",
				new Class[] {dataFlavorClass==null?(dataFlavorClass=classForName("java.awt.datatransfer.DataFlavor")):dataFlavorClass,
					stringArrayClass==null?(stringArrayClass=classForName("[Ljava.lang.String;")):stringArrayClass});

			Method setFlavorsForNative = cl.getMethod("setFlavorsForNative",
				new Class[] {stringClass==null?(stringClass=classForName("java.lang.String")):stringClass,
					dataFlavorArrayClass==null?(dataFlavorArrayClass=classForName("[Ljava.awt.datatransfer.DataFlavor;")):dataFlavorArrayClass});

			setNativesForFlavor.invoke(sfm, new Object[] {mdlFlavor, new String[] {ctNative}});
			setFlavorsForNative.invoke(sfm, new Object[] {ctNative, new java.awt.datatransfer.DataFlavor[] {mdlFlavor}});
		} catch(Throwable ex) {
		}
		return mdlFlavor;
	}

	/**
	 * Same steps as registerMdlFlavor, applied to the reaction flavor with its own default native
	 * name on other platforms.
	 */
	private static java.awt.datatransfer.DataFlavor registerRxnFlavor() {
		java.awt.datatransfer.DataFlavor rxnFlavor = new java.awt.datatransfer.DataFlavor("chemical/x-mdl-rxn", "RXN Molfile");
		String ctNative = "MDL_RXN";
		if(beldetia.marvin.util.Environment.MSWINDOWS) {
			ctNative = "MDLCT";
		} else if (beldetia.marvin.util.Environment.MACOS) {
			ctNative = "swsC";
		}

		try {
			if(beldetia.marvin.util.Environment.MACOS) {
				Class mrjClass = Class.forName("com.apple.mrj.MRJOSType");
				Constructor mrjConst = mrjClass.getConstructor(new Class[] {stringClass==null
						?(stringClass=classForName("java.lang.String")): stringClass});
				Object mrj = mrjConst.newInstance(new Object[] {"swsC"});

				Class OTFClass = Class.forName("com.apple.mrj.datatransfer.OSTypeFlavor");
				Constructor OTFConst = OTFClass.getConstructor(new Class[] {Class.forName("com.apple.mrj.MRJOSType"),
						stringClass==null?(stringClass=classForName("java.lang.String")): stringClass});
				rxnFlavor = (java.awt.datatransfer.DataFlavor)OTFConst.newInstance(
					new Object[] {mrj, "swsC"});
			}

			Class cl = Class.forName("java.awt.datatransfer.SystemFlavorMap");
			Method getDefaultFlavorMap = cl.getMethod("getDefaultFlavorMap", (Class[])null);
			Object sfm = getDefaultFlavorMap.invoke(null, (Object[])null);

			Method setNativesForFlavor = cl.getMethod("setNativesForFlavor",
				new Class[] {dataFlavorClass==null?(dataFlavorClass=classForName("java.awt.datatransfer.DataFlavor")):dataFlavorClass,
					stringArrayClass==null?(stringArrayClass=classForName("[Ljava.lang.String;")):stringArrayClass});

			Method setFlavorsForNative = cl.getMethod("setFlavorsForNative",
				new Class[] {stringClass==null?(stringClass=classForName("java.lang.String")):stringClass,
					dataFlavorArrayClass==null?(dataFlavorArrayClass=classForName("[Ljava.awt.datatransfer.DataFlavor;")):dataFlavorArrayClass});

			// On Windows and Mac OS this uses the same native name as the molfile flavor;
			// setFlavorsForNative replaces the flavors listed for a native, so afterwards that
			// native maps back only to the reaction flavor.
			setNativesForFlavor.invoke(sfm, new Object[] {rxnFlavor, new String[] {ctNative}});
			setFlavorsForNative.invoke(sfm, new Object[] {ctNative, new java.awt.datatransfer.DataFlavor[] {rxnFlavor}});
		} catch(Throwable ex) {
		}
		return rxnFlavor;
	}

	/**
	 * Appends one flavor and its format name by growing both arrays by one, so each pair keeps the
	 * same index; a null flavor adds nothing and returns false. It is called only from static
	 * setup.
	 */
	private static boolean addInType(java.awt.datatransfer.DataFlavor f, String format) {
		if(f != null) {
			int len = inFormats.length;
			String[] s0 = new String[len + 1];
			if(len != 0) {
				System.arraycopy(inFormats, 0, s0, 0, len);
			}
			s0[len] = format;
			inFormats = s0;

			java.awt.datatransfer.DataFlavor[] df0 = new java.awt.datatransfer.DataFlavor[len + 1];
			if(len != 0) {
				System.arraycopy(inFlavors, 0, df0, 0, len);
			}
			df0[len] = f;
			inFlavors = df0;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Output counterpart of addInType; arraycopy with length zero does nothing, so the first call
	 * needs no empty check.
	 */
	private static boolean addOutType(java.awt.datatransfer.DataFlavor f, String format) {
		if(f != null) {
			int len = outFormats.length;
			String[] s0 = new String[len + 1];
			System.arraycopy(outFormats, 0, s0, 0, len);
			s0[len] = format;
			outFormats = s0;

			java.awt.datatransfer.DataFlavor[] df0 = new java.awt.datatransfer.DataFlavor[len + 1];
			System.arraycopy(outFlavors, 0, df0, 0, len);
			df0[len] = f;
			outFlavors = df0;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Adds nat as an extra native for the flavor in the default SystemFlavorMap via reflection. It
	 * returns false for a null name or on any error, and the caller then skips offering the
	 * flavor.
	 */
	private static boolean registerFlavor(String nat, java.awt.datatransfer.DataFlavor flavor) {
		if(nat == null) {
			return false;
		}
		try {
			Class cl = Class.forName("java.awt.datatransfer.SystemFlavorMap");

			Method getDefaultFlavorMap = cl.getMethod("getDefaultFlavorMap", (Class[])null);
			Object sfm = getDefaultFlavorMap.invoke(null, (Object[])null);

			Method addUnencodedNativeForFlavor = cl.getMethod("addUnencodedNativeForFlavor",
				new Class[] {dataFlavorClass==null?(dataFlavorClass=classForName("java.awt.datatransfer.DataFlavor")):dataFlavorClass,
					stringClass==null?(stringClass=classForName("java.lang.String")):stringClass});

			addUnencodedNativeForFlavor.invoke(sfm, new Object[] {flavor, nat});
		} catch(Throwable thw) {
			return false;
		}
		return true;
	}

	//----- public methods of this class ----------------------------------------------------------
	public MolSelection() {
		// The empty superclass string is what getTransferData falls back to while no molecule is
		// set; copy options come from the user defaults until callback reloads them from the
		// panel.
		super("");
		setMol(null);
		hasString = false;
		initOutFormatsEnabled(UserSettings.getDefaultCopyOpts());
	}

	public MolSelection(beldetia.struc.Molecule m) throws SecurityException {
		// setMol stores a clone, so later edits to the caller's molecule do not change what is on
		// the clipboard.
		super("");
		setMol(m);
		hasString = false;
		initOutFormatsEnabled(UserSettings.getDefaultCopyOpts());
	}

	private MolSelection(beldetia.struc.Molecule m, String s, MolPainter p, String copyOpts)
		throws SecurityException
	{
		// Used by the copy path: s is the text served for String and PlainText, and m is stored
		// without another clone because callback passes the clone setMol already made.
		super(s);
		theMolecule = m;
		hasString = true;
		painter = p;
		initOutFormatsEnabled(copyOpts);
	}

	//--------------------------------------------------------------------------------
	public Object callback(String method, Object o) {
		// Dispatches on the method name, with arguments packed in an Object array. init expects
		// [molecule or string, Integer debug, MolPanel, MolPainter], and copy expects the same
		// plus a format string at index 4. paste expects [Integer debug, MolPanel], and
		// pasteString takes the panel at index 1 if none is set. For every method except init,
		// copy options are re-read from the panel first, so flavor enabling follows current user
		// settings.
		Object[] args = (Object[])o;
		if(method.equals("init")) {
			if(args[0] instanceof beldetia.struc.Molecule) {
				setMol((beldetia.struc.Molecule)args[0]);
			} else if (args[0] instanceof String) {
			}
			debug = ((Integer) args[1]).intValue();
			molPanel = (MolPanel)args[2];
			painter = (MolPainter)args[3];
		} else {
			// copy carries the panel at index 2 and the other methods at index 1; a panel that is
			// already set is kept.
			if(molPanel == null) {
				molPanel = method.equals("copy") ? (MolPanel)args[2] : (MolPanel)args[1];
			}

			String copyOpts = molPanel.getUserSettings().getCopyOpts();
			initOutFormatsEnabled(copyOpts);

			Clipboard mclipboard = molPanel.getMClipboard();

			if(method.equals("copy")) {
				// Text passed in by the caller is used as is; otherwise a text form is derived
				// from the stored molecule.
				String s = null;
				if(args[0] instanceof beldetia.struc.Molecule) {
					setMol((beldetia.struc.Molecule)args[0]);
				} else if(args[0] instanceof String) {
					s = (String)args[0];
				}
				debug = ((Integer) args[1]).intValue();
				molPanel = (MolPanel)args[2];
				painter = (MolPainter)args[3];
				String fmt = (String)args[4];

				MolSelection msel = this;
				String deffmt = molPanel.getFormat();

				try {
					beldetia.struc.Molecule mol = theMolecule;
					if(s == null) {
						// A specific panel format is tried first. If that fails, formats starting
						// with smiles fall back to trySmilingFormats, and anything still without
						// text falls back to mrv.
						if(deffmt != null && !deffmt.equals("DEFAULT")) {
							try {
								s = mol.toFormat(deffmt);
							} catch(Throwable thw) {
								if(deffmt.startsWith("smiles")) {
									String[] r = MolPanel.trySmilingFormats(mol);
									if(r != null) {
										s = r[0];
										deffmt = r[1];
									}
								}
								if(s == null) {
									deffmt = "mrv";
									s = mol.toFormat(deffmt);
								}
							}
						} else {
							// With the default format, SMILES is tried only when the molecule has
							// no document or fewer than two document objects. For example, a
							// document with three objects skips SMILES and copies mrv text, with
							// deffmt becoming mrv.
							beldetia.struc.MDocument doc = mol.getDocument();
							if(doc == null || doc.getObjectCount() < 2) {
								try {
									String[] r = MolPanel.trySmilingFormats(mol);
									if(r != null) {
										s = r[0];
										deffmt = r[1];
									}
								} catch(Throwable thw) {
									s = null;
								}
							}
							if(s == null) {
								deffmt = "mrv";
								s = mol.toFormat(deffmt);
							}
						}
					}
					// The new selection carries both the molecule and its text. If conversion
					// throws, msel stays this instance, which has no text of its own and converts
					// lazily in getTransferData.
					msel = new MolSelection(mol, s, painter, copyOpts);
				} catch(SecurityException sex) {
					System.err.println(deffmt + " module cannot be loaded, " +
						"Java bug 4274061 workaround skipped");
				} catch(Throwable ex) {
					Object[] errmsg = new Object[] { ex, "Cannot convert molecule to " +
						deffmt + "\n," + "Java bug 4274061 workaround skipped" };
					molPanel.callback("error", errmsg);
				}
				// The panel at args[2] also serves as the clipboard owner, so it must implement
				// ClipboardOwner.
				mclipboard.setContents(msel, (ClipboardOwner)args[2]);

			} else if (method.equals("paste")) {
				debug = ((Integer) args[0]).intValue();
				Transferable t = (Transferable) mclipboard.getContents(this);
				if(debug>0) {
					log("PASTE: Clipboard \"" + mclipboard.getName() +
						"\" = " + t);
				}
				molPanel = (MolPanel) args[1];
				// A fresh painter sharing the panel's painter settings replaces any previous one
				// before the clipboard is read.
				painter = new MolPainter(molPanel.painterCommon);
				return moleculeFromTransferable(t, debug, molPanel);

			} else if (method.equals("pasteString")) {
				// Uses the debug level from an earlier call, since this method carries none.
				Transferable t = (Transferable) mclipboard.getContents(this);
				if(debug>0) {
					log("PASTE: Clipboard \"" + mclipboard.getName() +
						"\" = " + t);
				}
				String s = null;
				try {
					s = (String) t.getTransferData(java.awt.datatransfer.DataFlavor.stringFlavor);
				} catch(Exception ex) {
					if(debug>0) {
						log("       cannot get string flavor: " + ex.getMessage());
					}
					return null;
				}
				s = convertToUnix(s);
				return s;
			}
		}
		return null;
	}

	/**
	 * Form without macromolecule support: the PDB branch is skipped, so every return is a molecule
	 * or null and the cast holds.
	 */
	public static beldetia.struc.Molecule moleculeFromTransferable(java.awt.datatransfer.Transferable t, int debug, CallbackIface hourglass) {
	    return (beldetia.struc.Molecule) moleculeFromTransferable(t, debug, hourglass, false);
	}
	
	/**
	 * Creates a molecule or macromolecule from the transferable.
	 * 
	 * @param t transferable 
	 * @param debug debug mode
	 * @param hourglass callback used while loading helper modules
	 * @param macroMoleculeSupport whether PDB data is read as a macromolecule
	 * @return the molecule or the macromolecule depending on where macroMoleculeSupport is set.
	 */
	public static Object moleculeFromTransferable(java.awt.datatransfer.Transferable t, int debug, CallbackIface hourglass, 
	            boolean macroMoleculeSupport) {
		// is and fmt travel together: fmt names the format of the flavor that produced is, or null
		// when the format must be detected from the content.
		InputStream is = null;
		String fmt = null;
		if(t == null) {
			return null;
		}
		if (debug>0) {
			java.awt.datatransfer.DataFlavor[] cf = t.getTransferDataFlavors();
			if(cf != null) {
				log("number of flavors = " + cf.length);
				for(int j=0; j<cf.length; j++) {
					log("    " + cf[j].getMimeType());
				}
			} else {
				log("flavors = null");
			}
		}
		Object data = null;
		t.getTransferDataFlavors();
		// The loop stops at the first flavor whose data yields a stream; data of other types, or a
		// failed lookup, leaves is null and moves on to the next flavor.
		for(int i=0; i<inFlavors.length && is == null; i++) {
			fmt = inFormats[i];
			data = null;
			String mimeType = inFlavors[i].getMimeType();
			if(debug>0) {
				log(mimeType);
			}
			try {
				data = t.getTransferData(inFlavors[i]);
			} catch (java.awt.datatransfer.UnsupportedFlavorException ex) {
				if(debug>0) {
					log("    unsupported flavor");
				}
			} catch (java.io.IOException ex) {
				log("I/O error while getting " + mimeType + ": " + ex.getMessage());
			} finally {
				if(debug>0) {
					log("    data = " + data);
				}
			}
			if(data != null) {
				if (data instanceof java.io.InputStream) {
					is = (InputStream)data;
				} else if (data instanceof String) {
					// String data is turned into bytes with the platform default charset before
					// parsing.
					byte[] ba = ((String)data).getBytes();
					is = new java.io.ByteArrayInputStream(ba);
				} else if (data instanceof java.io.StringReader) {
					// A StringReader is read to the end and its text is treated as a URL whose
					// content is fetched; a malformed URL or an I/O failure leaves is null.
					java.io.Reader r = (java.io.StringReader)data;
					try {
						StringBuffer sb = new StringBuffer();
						int c;
						while ((c = r.read()) != -1) {
							sb.append((char)c);
						}
						String s = sb.toString();
						java.net.URL url = new java.net.URL(s);
						java.net.URLConnection conn = url.openConnection();
						is = conn.getInputStream();
					} catch (java.io.IOException ex) {
					}
				} else if (data instanceof byte[]) {
					is = new java.io.ByteArrayInputStream((byte[])data);
				} else if (data instanceof beldetia.struc.Molecule) {
                    // A molecule handed over in-process is returned directly, without cloning or
                    // format detection.
                    return (beldetia.struc.Molecule)data;
                }
			}
		}
		// When no registered flavor gave a stream, the optional module is asked to extract one
		// from the transferable, and its format is left to detection.
		MarvinModule sel2 = getSel2(hourglass);
		if(is == null && sel2 != null) {
			is = (InputStream)sel2.modfunc(t);
			fmt = null;
		}
		if(is != null) {
			if(fmt != null) {
				// mol and rxn flavors carry length-prefixed line records, which must be rebuilt
				// into molfile text before the importer can read them.
				if(fmt.equals("mol") || fmt.equals("rxn")) {
					byte[] molfile;
					try {
						molfile = convertMDLCTtoMolfile(is);
						is = new ByteArrayInputStream(molfile);
					} catch(Exception ex) {
						System.err.println("internal error: " + ex.getMessage());
						ex.printStackTrace();
						return null;
					}
				} else if(fmt.equals("String") || fmt.equals("PlainText") || fmt.equals("FileList")) {
					// let's recognize the format
					fmt = null;
				}
			}
			try {
				MolInputStream mis = new MolInputStream(is, fmt);
				// With macromolecule support, PDB content goes to PDBReader and its result is
				// returned as is; everything else goes through the generic importer.
				if(macroMoleculeSupport && mis.getFormat().equals("pdb")) {
				    PDBReader pr = new PDBReader();
				    pr.setInput(mis);
				    pr.setFixBondTypes(true);
				    pr.setHydrogenize(39);
				    return pr.read();
                }
				MolImportIface mii = MolLoader.createImporter(mis, null);
				// A document-capable importer fills an MDocument wrapped around a new RgMolecule,
				// and its main molecule graph is returned (null if readDocument gives null); other
				// importers read straight into the molecule.
				beldetia.struc.Molecule mol = new beldetia.struc.RgMolecule();
				if (mii instanceof MDocumentImportIface) {
					MDocumentImportIface dii = (MDocumentImportIface)mii;
					beldetia.struc.MDocument doc = new beldetia.struc.MDocument(mol);
					doc = dii.readDocument(doc);
					mol = doc != null ? (beldetia.struc.Molecule)doc.getMainMoleculeGraph() : null;
				} else {
					mii.readMol(mol);
				}
				return mol;
			} catch (Exception ex) {
				System.err.println("internal error: cannot recognize clipboard data format");
				return null;
			}
		} else {
			if(debug>0) {
				log("no input stream for data");
			}
			return null;
		}
	}

	/**
	 * Linear search by DataFlavor.equals; the first match wins and unregistered flavors give null.
	 */
	private static String findOutFormat(java.awt.datatransfer.DataFlavor f) {
		for(int i=0; i<outFlavors.length; i++) {
			if(outFlavors[i].equals(f)) {
				return outFormats[i];
			}
		}
		return null;
	}

	/**
	 * Each check is a substring test on copyOpts, which must not be null. For example,
	 * "text,bitmap" enables PlainText, String and image but not emf. mrv, mol, rxn and smiles are
	 * always enabled.
	 */
	private void initOutFormatsEnabled(String copyOpts) {
		outFormatsEnabled = new boolean[outFormats.length];
		for(int i=0; i<outFormatsEnabled.length; i++) {
			if(outFormats[i].equals("PlainText") || outFormats[i].equals("String")) {
				outFormatsEnabled[i] = copyOpts.indexOf("text") != -1;
			} else if(outFormats[i].equals("image")) {
				outFormatsEnabled[i] = copyOpts.indexOf("bitmap") != -1;
			} else if(outFormats[i].equals("emf")) {
				outFormatsEnabled[i] = copyOpts.indexOf("emf") != -1;
			} else {
				outFormatsEnabled[i] = true;
			}
		}
	}

	/**
	 * Lists only the enabled flavors, in registration order.
	 */
	public java.awt.datatransfer.DataFlavor[] getTransferDataFlavors() {
		Vector v = new Vector();
		for (int i=0; i<outFormats.length; i++) {
			if(outFormatsEnabled[i]) {
				v.addElement(outFlavors[i]);
			}
		}
		java.awt.datatransfer.DataFlavor[] res = new java.awt.datatransfer.DataFlavor[v.size()];
		v.toArray(res);
		return res;
	}

	/**
	 * Registered flavors report their enabled flag; unregistered ones report false, even those
	 * StringSelection itself supports.
	 */
	public boolean isDataFlavorSupported(java.awt.datatransfer.DataFlavor f) {
		String fmt = findOutFormat(f);
		if(fmt != null) {
			for (int i=0; i<outFormats.length; i++) {
				if(outFlavors[i].equals(f)) {
					return outFormatsEnabled[i];
				}
			}
		}
		return fmt != null;
	}

	public Object getTransferData(java.awt.datatransfer.DataFlavor f)
		throws java.awt.datatransfer.UnsupportedFlavorException, java.io.IOException
	{
		// Without a molecule the selection behaves as a plain StringSelection holding its string.
		beldetia.struc.Molecule mol = theMolecule;
		if(mol == null) {
			return super.getTransferData(f);
		}
		String fmt = findOutFormat(f);
		if(debug>0) {
			log("COPY: flavor = " + f.getMimeType() + " format = " + fmt);
		}
		// Flavors not in the output table are passed to the superclass if it knows them, and
		// rejected otherwise.
		if(fmt == null) {
			if(super.isDataFlavorSupported(f)) {
				return super.getTransferData(f);
			} else {
				throw new java.awt.datatransfer.UnsupportedFlavorException(f);
			}
		} else {
			if(fmt.equals("String") || fmt.equals("PlainText")) {
				// With stored text, the superclass answers both flavors, as StringSelection does
				// for the JDK string and plain-text flavors.
				if(hasString) {
					return super.getTransferData(f);
				} else {
					String s = null;
					Object[] errmsg = new Object[2];
					try {
						// Without stored text, the molecule is written back in the format it was
						// read from. A missing input format counts as smiles, which goes through
						// trySmilingFormats, and a null result makes the request return null.
						String informat = mol.getInputFormat();
						if(informat == null) {
							informat = "smiles";
						}
						if(informat.equals("smiles")) {
							String[] r = MolPanel.trySmilingFormats(mol);
							if(r != null) {
								s = r[0];
								informat = r[1];
							}
						} else {
							s = mol.toFormat(informat);
						}
						if(s == null) {
							return null;
						}
					} catch(SecurityException sex) {
						// Conversion errors are reported through the panel's error callback, so
						// molPanel must be set for this path.
						errmsg[0] = sex;
						errmsg[1] = "SMILES module cannot be loaded";
						molPanel.callback("error", errmsg);
						return null;
					} catch(Throwable ex) {
						errmsg[0] = ex;
						errmsg[1] = "Cannot convert molecule to SMILES";
						molPanel.callback("error", errmsg);
						return null;
					}
					if(fmt.equals("String")) {
						return s;
					} else {
						// PlainText gets the text as default-charset bytes in a stream; String
						// gets the text itself.
						byte[] data = (s != null) ? s.getBytes() : new byte[0];
						return new ByteArrayInputStream(data);
					}
				}
			}
			else if(fmt.equals("image")) {
				return createImage();
			}
			else if(fmt.equals("emf") || fmt.equals("pdf")) {
				return createGraphicsStream(fmt);
			}
			else {
				byte[] data;
				if(fmt.equals("mol") || fmt.equals("rxn")) {
					// The format name plus the suffix ":*" goes to toFormat, and the result is
					// split into length-prefixed line records.
					data = convertMolfileToMDLCT(mol.toFormat(fmt + ":*"));
					return new ByteArrayInputStream(data);
				}
				else {
					data = null;
					try {
						// SMILES text comes from trySmilingFormats, and other formats such as mrv
						// use the binary writer. A failure or null result gives an empty stream
						// rather than an exception.
						if(fmt.equals("smiles")) {
							String[] res = MolPanel.trySmilingFormats(mol);
							if (res != null) {
								data = res[0].getBytes();
							}
						} else {
							data =  mol.toBinFormat(fmt);
						}
					} catch(Throwable thw) {
						System.err.println("Cannot copy molecule in " + fmt + " format");
					}
					if (data == null) {
						data = new byte[0]; 
					}
					return new ByteArrayInputStream(data);
				}
			}
		}
	}

	/**
	 * Replaces every non-overlapping occurrence of query, scanning left to right, and copies the
	 * text between and after matches unchanged. For example, ("a<b<", "<", "&lt;") gives
	 * "a&lt;b&lt;".
	 */
	private static String replaceString(String input, String query, String replacement) {
		StringBuffer sb = new StringBuffer();
		int pos;
		int from = 0;
		while((pos = input.indexOf(query, from)) >= 0) {
			if(pos > from) {
				sb.append(input.substring(from, pos));
			}
			sb.append(replacement);
			from = pos + query.length();
		}
		if(input.length() > from) {
			sb.append(input.substring(from, input.length()));
		}
		return sb.toString();
	}

	//----- escapes XML special characters and newlines in the MRV source ----------
	private String encodeMol(beldetia.struc.Molecule mol) {
		// Writes the molecule as mrv, then replaces the angle brackets, double quote and newline
		// with character references, so every line break becomes &#10; and the result is one line.
		String molstr = mol.toFormat("mrv");
		molstr = replaceString(molstr, "<",  "&lt;");
		molstr = replaceString(molstr, ">",  "&gt;");
		molstr = replaceString(molstr, "\"",  "&quot;");
		molstr = replaceString(molstr, "\n", "&#10;");
		return molstr;
	}

	//--------------------------------------------------------------------------------
	private Image createImage() {
		// Renders the stored molecule to an image sized to its bounding box at the current
		// painter's scale. The new painter shares the current painter's common settings and takes
		// the transform from getRTransform with its scale set to 1. The image comes from the
		// CreateImage module, called with [size, background RGB].
		beldetia.struc.Molecule mol = theMolecule;
		MolPainter p = new MolPainter(painter.getCommon());

		beldetia.struc.CTransform3D t = painter.getRTransform();
		t.setScale(1.0);
		p.setRTransform(t);

		double scale = painter.getScale();
		p.setScale(scale);
		p.setCentralized(true);
		p.setBoundsFor(mol, false);
		beldetia.struc.Molecule[] mols = new beldetia.struc.Molecule[1];
		mols[0] = mol;	
		Rectangle rect = p.getBoundsFor(mols, scale);
		Dimension d = new Dimension(rect.width, rect.height);
		p.setScreen(d);
		CallbackIface creator = (CallbackIface)MarvinModule.load("CreateImage", molPanel);
		Object[] args = new Object[2];
		args[0] = d;
		args[1] = new Integer(p.getCommon().getBackground().getRGB());
		Image img = (Image)creator.callback(null, args);
		Graphics g = img.getGraphics();
		beldetia.struc.MDocument doc = mol.getDocument();
		// paintDocument is used when the molecule belongs to a document, paintMolecule otherwise.
		if(doc != null) {
			p.paintDocument(g, doc, null);
		} else {
			p.paintMolecule(g, mol);
		}
		return img;
	}

	//--------------------------------------------------------------------------------
	private ByteArrayInputStream createGraphicsStream(String format) {

		// Produces output for format by loading an export module named from it: "emf" gives
		// "EmfExport" and "pdf" gives "PdfExport". It returns null when that module cannot be
		// loaded or returns no bytes. Sizing follows the same steps as createImage.
		beldetia.struc.Molecule mol = theMolecule;
		MolPainter p = null;

		// For emf, rendering styles above this threshold are replaced by sticks (style 393216) or
		// by wireframe (any other such style). The change is made on a new MolPainterCommon, not
		// on the painter's own common settings.
		if(format.equals("emf") && painter.getCommon().getRenderingStyle() > 262144) {
			p = new MolPainter(new MolPainterCommon(painter.getCommon()));
			if(painter.getCommon().getRenderingStyle() == 393216) {
				p.getCommon().setRendering("sticks");
			} else {
				p.getCommon().setRendering("wireframe");
			}
		} else {
			p = new MolPainter(painter.getCommon());
		}

		beldetia.struc.CTransform3D t = painter.getRTransform();
		t.setScale(1.0);
		p.setRTransform(t);

		double scale = painter.getScale();
		p.setScale(scale);
		p.setCentralized(true);
		p.setBoundsFor(mol, false);
		beldetia.struc.Molecule[] mols = new beldetia.struc.Molecule[1];
		mols[0] = mol;
		Rectangle rect = p.getBoundsFor(mols, scale);
		Dimension d = new Dimension(rect.width, rect.height);
		p.setScreen(d);
		CallbackIface creator;

		String modName = format.substring(0,1).toUpperCase() + format.substring(1).toLowerCase() + "Export";
		creator = (CallbackIface)MarvinModule.load(modName, molPanel);
		if (creator == null) {
			return null;
		}
		// ExportGraphics supplies a Graphics bound to the module; painting must finish before
		// doExportImage, given [eg], returns the output bytes.
		ExportGraphics eg = new ExportGraphics(d, p.getCommon().getBackground());
		Graphics  g =  eg.getGraphics2D(creator);
		beldetia.struc.MDocument doc = mol.getDocument();
		if(doc != null) {
			p.paintDocument(g, doc, null);
		} else {
			p.paintMolecule(g, mol);
		}

		Object o;
		// let the export module produce the output bytes
		Object[] args = new Object[1];
		args[0] = eg;
		Object arg = args;
		o = creator.callback("doExportImage", arg);

		if(o != null) {
			byte[] data = (byte[])o;
			return new ByteArrayInputStream(data);
		} else {
			return null;
		}
	}

	//--------------------------------------------------------------------------------
	public static byte[] convertMDLCTtoMolfile(InputStream is)
		throws IOException
	{
		// Reads records made of one length byte (0 to 255) followed by that many bytes, writing
		// each as a line ending in a newline, until reading a length reaches end of stream. For
		// example, bytes 3,'a','b','c',0 give "abc\n\n".
		byte[] buf = new byte[256];
		int len;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		while((len = is.read()) != -1) {
			is.read(buf, 0, len);
			os.write(buf, 0, len);
			os.write('\n');
		}
		return os.toByteArray();
	}

	public static byte[] convertMolfileToMDLCT(String str) {
		// Inverse of convertMDLCTtoMolfile: each line becomes a length byte followed by its
		// characters, each written as one byte through ByteArrayOutputStream.write, which keeps
		// the low eight bits. For example, "ab\r\nc" gives 2,'a','b',1,'c'.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		int prev = 0;
		int c, cc;

		for(int i=0; i<str.length(); i++) {
			c = str.charAt(i);
			if(c == '\n' || c == '\r') {
				os.write(i - prev);
				for(int j=prev; j<i; j++) {
					os.write(str.charAt(j));
				}
				// A CR LF or LF CR pair counts as one break. Two equal characters such as "\n\n"
				// are two breaks and produce an empty record of length 0.
				if(i < str.length()-1) {
					cc = str.charAt(i+1);
					if((cc == '\n' || cc == '\r') && cc != c) {
						i++;
					}
				}
				prev = i+1;
			}
		}
		// Text after the last break becomes a final record; a string ending in a break adds none.
		if(prev < str.length()) {
			os.write(str.length() - prev);
			for(int j=prev; j<str.length(); j++) {
				os.write(str.charAt(j));
			}
		}
		return os.toByteArray();
	}

	//--------------------------------------------------------------------------------
	private static MarvinModule getSel2(CallbackIface hourglass) {
		// Locks on the MolSelection class so only one thread loads the module at a time. A null
		// load result is retried on the next call, and 1.1 runtimes never load it.
		synchronized(molSelectionClass==null?(molSelectionClass=classForName("beldetia.marvin.common.swing.modules.MolSelection")):molSelectionClass) {
			if(sel2 == null && !System.getProperty("java.version").startsWith("1.1")) {
				sel2 = (MarvinModule)MarvinModule.load("common.MolSelection2", hourglass);
			}
			return sel2;
		}
	}

	private void setMol(beldetia.struc.Molecule m) {
		// Stores a clone: of the document's main molecule when the molecule belongs to a document,
		// of the molecule itself otherwise. Later edits to the source therefore do not alter the
		// clipboard copy.
		if(m == null) {
			theMolecule = null;
		} else {
			beldetia.struc.MDocument doc = m.getDocument();
			theMolecule = doc != null ? (beldetia.struc.Molecule)doc.cloneMainMolecule() : (beldetia.struc.Molecule)m.cloneMolecule();
		}
	}

	private static String convertToUnix(String s) {
		// Rewrites every occurrence of the detected line end to a single newline; for example,
		// "a\r\nb\r\n" gives "a\nb\n". When the detected end is a bare CR, a trailing "\n" or
		// "\n\r" is cut first so it is not kept in the text.
		String eol = getEOL(s);
		if(eol.equals("\r")) {
			if(s.endsWith("\n")) {
				s = s.substring(0, s.length()-1);
			} else if(s.endsWith("\n\r")) {
				s = s.substring(0, s.length()-2);
			}
		}
		StringBuffer sb = new StringBuffer();
		int j;
		int i = 0;
		while(i < s.length()) {
			j = s.indexOf(eol, i);
			if(j >= 0) {
				if(j > i) {
					sb.append(s.substring(i, j));
				}
				sb.append('\n');
				i = j + eol.length();
			} else {
				sb.append(s.substring(i));
				i = s.length();
			}
		}
		return sb.toString();
	}

	private static String getEOL(String s) {
		// Picks the line end from the first LF and the first CR. Adjacent ones form a pair in the
		// order they appear; otherwise the earlier one wins, so "a\rb\nc" gives "\r". Text with no
		// LF returns "\r", which leaves text without any CR unchanged in convertToUnix.
		int i = s.indexOf('\n');
		int j = s.indexOf('\r');
		if(i >= 0 && j >= 0) {
			if(i == j+1) {
				return "\r\n";
			} else if(j == i+1) {
				return "\n\r";
			} else {
				return (i > j ? "\r" : "\n");
			}
		} else if(i >= 0) {
			return "\n";
		} else {
			return "\r";
		}
	}

	private static void log(String s) {
		// All trace and error messages from this class go to stderr with this prefix.
		System.err.println("datatransfer: " + s);
	}

	static Class classForName(String className) {
		// Resolves the classes cached in the static Class fields. A missing class is rethrown as
		// NoClassDefFoundError; inside the registration helpers that error is caught with the
		// rest.
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
