package beldetia.marvin.common.swing;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.marvin.util.ParentPanelIface;
import beldetia.marvin.util.text.MStringTokenizer;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyListener;
import java.awt.image.MemoryImageSource;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;
import javax.swing.JApplet;
import javax.swing.JPanel;

public abstract class MolPanel extends JPanel
	implements CallbackIface, Runnable, ClipboardOwner, KeyListener, 
	ActionListener, DispOptConsts, PropertyChangeListener, ParentPanelIface
{
	public boolean experimentalEnabled = false;

	private int cleanDim = 2;

	public final MolPainterCommon painterCommon = new MolPainterCommon();

	protected JApplet applet = null;

	protected double bondFudge = 1.12;
	protected boolean guessBonds = false;
	protected int[] maxBonds = new int[256];

	private UserSettings userSettings;

	private String molFormat = "DEFAULT";
	private File moleculeDirectory = null;

	private URL imageSaveURL = null;
	private URL imageShowURL = null;

	private transient CallbackIface multiMoleculeSave = null;

	private transient MarvinModule exportImageOptionsDialog = null;
	private transient MarvinModule pngExportOptsDialog = null;
	private transient MarvinModule jpegExportOptsDialog = null;
	private transient MarvinModule svgExportOptsDialog = null;
	private transient MarvinModule vectGraphicsExportOptsDialog = null;

	private boolean[] saveimgFormatExists;

	private MAction[] saveimgActions;

	private boolean cacheMols = false;

	private double animFPS, animDelay;

	public final void showMultiMoleculeSaveDialog(Molecule[] mols)
	{
		// The module is loaded once and cached. setMolPanel and setFile are sent only on that
		// first load, and later calls send only the molecules.
		if (multiMoleculeSave == null)
		{
			multiMoleculeSave = (CallbackIface) MarvinModule.load("common.swing.MultiMoleculeSave", this);
			if (multiMoleculeSave != null)
			{
				multiMoleculeSave.callback("setMolPanel", this);
				File f = moleculeDirectory;
				if (f != null)
					multiMoleculeSave.callback("setFile", f);
			}
		}
		multiMoleculeSave.callback("setMols", mols);
	}

	/** Creates n images of the given size, each filled with the given color. */
	public Image[] createBackgroundImages(Dimension d, int rgba, int n)
	{
		String jver = System.getProperty("java.version");
		int[] pixels = new int [d.width*d.height];
		for (int x=0; x < pixels.length; x++)
			pixels[x] = rgba;
		for (int i=d.width; i < pixels.length; i+=d.width)
			System.arraycopy(pixels,0, pixels,i, d.width);
		MemoryImageSource mis = new MemoryImageSource(d.width, d.height, pixels,0, d.width);

		Image[] imgs = new Image[n];
		CallbackIface creator = null;
		Object[] creatorArgs = {d,  new Integer(rgba)};
		// When the Java version starts with "1.1", images come from Component.createImage, which
		// returns null while the panel is not displayable. Such slots stay null.
		if (!jver.startsWith("1.1"))
		{
			creator = (CallbackIface) MarvinModule.load("CreateImage", null);
		}
		for (int i=0; i < imgs.length; i++)
		{
			if (creator != null)
				imgs[i] = (Image)creator.callback(null, creatorArgs);
			else
			{
				imgs[i] = createImage(d.width, d.height);
			}
			if (imgs[i] != null)
			{
				// Each image is painted from the same pixel source built above. The temporary
				// image is flushed right after.
				Image tmp = createImage(mis);
				Graphics g = imgs[i].getGraphics();
				g.drawImage(tmp, 0,0, null);
				tmp.flush();
			}
		}
		return imgs;
	}

	public final Object[] createInitialImages(Dimension d, String fmt, Object[] ret, double mag, int n)
	{
		MarvinModule mm = null;

		if (fmt.equals("png"))
		{
			if ((mm = pngExportOptsDialog) == null)
			{
				mm = (MarvinModule) MarvinModule.load("common.swing.PngExportOptsDialog", this);
				pngExportOptsDialog = mm;
			}
		}
		else if (fmt.equals("jpeg"))
		{
			if ((mm = jpegExportOptsDialog) == null)
			{
				mm = (MarvinModule) MarvinModule.load("common.swing.JpegExportOptsDialog", this);
				jpegExportOptsDialog = mm;
			}
		}
		else if (fmt.equals("svg"))
		{
			if ((mm = svgExportOptsDialog) == null)
			{
				try
				{
					mm = (MarvinModule) MarvinModule.load("common.swing.SvgExportOptsDialog", this);
				}
				catch (NoClassDefFoundError ex)  { }
				if (mm == null)
				{
					// There was an error loading the SvgExportOptsDialog.
					// This may be the result of a missing batik.jar.
					startTimer("missingBatikError");
					// A null return means the error has already been reported through the timer,
					// and no dialog is cached, so the next call tries loading again.
					return null;
				}
				svgExportOptsDialog = mm;
			}
		}
		else if (fmt.equals("emf") || fmt.equals("pdf"))
		{
			if ((mm = vectGraphicsExportOptsDialog) == null)
			{
				mm = (MarvinModule) MarvinModule.load("common.swing.VectGraphicsExportOptsDialog", this);

				Object eem = null;
				try
				{
					// Builds the export module name from the format, e.g. "emf" becomes
					// "EmfExport" and "pdf" becomes "PdfExport".
					String modName = new StringBuffer().
						append(fmt.substring(0,1).toUpperCase()).
						append(fmt.substring(1).toLowerCase()).append("Export").toString();
					eem = MarvinModule.load(modName, this);
				}
				catch (NoClassDefFoundError ex) { }
				if (eem == null)
				{
					// This may be the result of a missing freehep library:
					startTimer(new StringBuffer().append("missingFreehepError_").
									append(fmt.toUpperCase()).toString());
					return null;
				}
				// The dialog is cached only after the export module has loaded, so a failed check
				// is retried on the next call.
				vectGraphicsExportOptsDialog = mm;
			}
		}
		else
		{
			if ((mm = exportImageOptionsDialog) == null)
			{
				mm = (MarvinModule) MarvinModule.load("common.swing.ImageExportOptsDialog", this);
				exportImageOptionsDialog = mm;
			}
		}

		// ret must have room for at least 4 entries: magnification, export module, background and
		// image size, in that order.
		Object[] imgs = (Object[]) mm.modfunc(new Object[] {d, new Double(mag), getMolbg(),this,fmt, new Integer(n)});
		ret[0] = mm.modfunc("getMag");
		ret[1] = mm.modfunc("createExportModule");
		ret[2] = mm.modfunc("getBackground");
		ret[3] = mm.modfunc("getImageSize");
		return imgs;
	}

	/** Shows the save dialog: Export2dImage if images are given, ExportPovImage otherwise. */
	public final void showSaveImageDialog(Molecule mol, Object[] imgs, String fmt, String task, Object exportmod, double relmag, Color bgcolor, Dimension imageSize)
	{
		MarvinModule mm;
		Hashtable args = new Hashtable();
		args.put("molPanel", this);
		args.put("format", fmt);
		args.put("task", task);
		if (exportmod != null)
			args.put("exportModule", exportmod);
		// With images the 2D export module is used, otherwise the POV export with the molecule.
		if (imgs != null)
		{
			mm = (MarvinModule) MarvinModule.load("common.swing.Export2dImage", this);
			args.put("images", imgs);
		}
		else
		{
			mm = (MarvinModule) MarvinModule.load("common.swing.ExportPovImage", this);
			args.put("molecule", mol);
		}
		if (mm != null)
			mm.modfunc(args);
	}

	public static boolean isButton1(InputEvent ev)
	{
		// True whenever neither button 2 nor button 3 is down, which includes events with no
		// button pressed.
		int mask = InputEvent.BUTTON2_MASK | InputEvent.BUTTON3_MASK;
		return (ev.getModifiers() & mask) == 0;
	}

	public static int getNavMode(Object name)
	{
		for (int i=0; i < MM_MODES.length; i++)
		{
			if (MM_MODES[i].equals(name))
				return i;
		}
		// Unknown or null names fall back to mode 0.
		return 0;
	}

	public void molLoaded(Molecule[] mols, long id)
	{
		if (mols != null)
		{
			try
			{
				beginHourglass();
				int autoAromatize = getAutoAromatize();
				int autoHydrogenize = getAutoHydrogenize();
				for (int i=0; i < mols.length; i++)
				{
					Molecule m = mols[i];
					if (m != null)
					{
						m.setGUIContracted(true);
						// 0 leaves the molecule as loaded, and the sign picks the boolean passed
						// to aromatize and hydrogenize.
						if (autoAromatize != 0)
							m.aromatize(autoAromatize > 0);
						if (autoHydrogenize != 0)
							m.hydrogenize(autoHydrogenize > 0);
						// Molecules with dimension 0 (no coordinates) are always cleaned, and
						// others only when auto clean is on.
						if (m.getDim() == 0 || getAutoClean())
							m.clean(cleanDim, getCleanOpts(cleanDim));
						painterCommon.fillUnsetSetPaletteInDoc(m);
					}
				}
			}
			catch (SecurityException sex)
			{
				firewallError(sex, null);
			}
			catch (Throwable ex)
			{
				error("Error in module Clean"+cleanDim+"D", ex);
			}
			finally
			{
				endHourglass();
			}
		}
	}

	protected void molInit() throws Throwable
	{
		// Loading is enabled only inside an applet that has templates enabled.
		if (applet != null && isMyTemplatesEnabled())
			setLoadingEnabled(true);
		String s;
		if ((s=getParameter("devel")) != null)
		{
			experimentalEnabled = isTrue(s);
		}
		if ((s=getParameter("background|bgcolor")) != null && s.length()!=0 && s.charAt(0)=='#')
		{
			Color c = Color.decode(s);
			setBackground(c);
		}
		// A non-numeric value throws NumberFormatException out of molInit, as does every numeric
		// parameter below.
		if ((s=getParameter("cleanDim")) != null)
		{
			setCleanDim(Integer.parseInt(s));
		}
		// This must follow the cleanDim parameter, because cleanDim decides whether these options
		// go to the 3D or the 2D setter.
		if ((s=getParameter("cleanOpts")) != null)
		{
			if (cleanDim == 3)
			{
				// maps the O0 and OD options to S{fast} and S{fine}
				if (s.equals("O0"))
					s = "S{fast}";
				else if (s.equals("OD"))
					s = "S{fine}";
				setClean3dOpts(s);
			}
			else
				setClean2dOpts(s);
		}
		if ((s=getParameter("clean2dOpts")) != null)
		{
			setClean2dOpts(s);
		}
		if ((s=getParameter("clean3dOpts")) != null)
		{
			// maps the O0 and OD options to S{fast} and S{fine}
			if (s.equals("O0"))
				s = "S{fast}";
			else if (s.equals("OD"))
				s = "S{fine}";
			setClean3dOpts(s);
		}
		Color background = getBackground();
		if (background == null && applet != null)
			background = applet.getBackground();
		if ((s=getParameter("sketchMolbg2d|sketchMolbg")) != null && s.length()!=0 && s.charAt(0)=='#')
		{
			Color c = Color.decode(s);
			setSketchMolbg2d(c);
		}
		else
		{
			setSketchMolbg2d(background);
		}
		if ((s=getParameter("sketchMolbg3d")) != null && s.length()!=0 && s.charAt(0)=='#')
		{
			Color c = Color.decode(s);
			setSketchMolbg3d(c);
		}
		else
		{
			setSketchMolbg3d(background);
		}
		if ((s=getParameter("viewMolbg2d")) != null && s.length()!=0 && s.charAt(0)=='#')
		{
			Color c = Color.decode(s);
			setViewMolbg2d(c);
		}
		else
		{
			// Without its own parameter, the 2D viewer background follows the panel background
			// only when cleanDim is not 3.
			if (cleanDim != 3)
				setViewMolbg2d(background);
		}
		if ((s=getParameter("viewMolbg3d")) != null && s.length()!=0 && s.charAt(0)=='#')
		{
			Color c = Color.decode(s);
			setViewMolbg3d(c);
		}
		else
		{
			// The 3D viewer background defaults to black, not to the panel background.
			setViewMolbg3d(Color.black);
		}
		// molbg runs after the four specific backgrounds and overwrites all of them, so it wins
		// over sketchMolbg2d, viewMolbg3d and the rest.
		if ((s=getParameter("molbg")) != null && s.length()!=0 && s.charAt(0)=='#')
		{
			Color bgcolor = Color.decode(s);
			setSketchMolbg2d(bgcolor);
			setSketchMolbg3d(bgcolor);
			setViewMolbg2d(bgcolor);
			setViewMolbg3d(bgcolor);
			setMolbg(bgcolor);
		}
		else
		{
			setMolbg(getDefaultMolbg());
		}
		if ((s=getParameter("atomFont")) != null)
		{
			setAtomFont(new Font(s, Font.PLAIN, 12));
		}
		if ((s=getParameter("atomsize")) != null)
		{
			setAtomsize(Double.valueOf(s));
		}
		if ((s=getParameter("bondSpacing|bondWidth")) != null)
		{
			setBondSpacing(Double.valueOf(s));
		}
		if ((s=getParameter("wireThickness")) != null)
		{
			setWireThickness(Double.valueOf(s));
		}
		if ((s=getParameter("stickThickness")) != null)
		{
			setStickThickness(Double.valueOf(s));
		}
		if ((s=getParameter("ballRadius")) != null)
		{
			setBallRadius(Double.valueOf(s));
		}
		if ((s=getParameter("sketchArrowHeadLength")) != null)
			userSettings.setSketchArrowHeadLength(Double.valueOf(s));
		if ((s=getParameter("sketchArrowHeadWidth")) != null)
			userSettings.setSketchArrowHeadWidth(Double.valueOf(s));
		if ((s=getParameter("sketchArrowTailLength")) != null)
			userSettings.setSketchArrowTailLength(Double.valueOf(s));
		if ((s=getParameter("sketchArrowTailWidth")) != null)
			userSettings.setSketchArrowTailWidth(Double.valueOf(s));
		if ((s=getParameter("molFormat")) != null)
		{
			molFormat = s;
		}
		if ((s=getParameter("showSets")) != null)
		{
			MStringTokenizer st = new MStringTokenizer(s, ',');
			// Every set starts hidden (all 64 bits on) and each listed id clears its bit, so "0,2"
			// leaves bits 0 and 2 off. The shift uses the id modulo 64, so ids outside 0..63 clear
			// a wrapped bit.
			long f = -1;
			while ((s=st.trimNextToken()) != null)
			{
				int id = Integer.parseInt(s);
				f &= ~(1L << id);
			}
			painterCommon.invisibleSets = f;
		}
		if ((s=getParameter("preload")) != null)
		{
			MStringTokenizer st = new MStringTokenizer(s, ',');
			// Unlike showSets, tokens here are not trimmed, so spaces after commas become part of
			// the module name.
			while ((s=st.nextToken()) != null)
			{
				try
				{
					if (MarvinModule.load(s, this) == null)
					{
						System.err.println("Cannot preload module: "+s);
					}
				}
				catch (SecurityException sex)
				{
					firewallError(sex, null);
				}
			}
		}
		if ((s=getParameter("cacheMols")) != null)
		{
			cacheMols = isTrue(s);
		}
		if ((s=getParameter("imageSaveURL")) != null)
		{
			// Inside an applet a relative URL is resolved against the document base.
			if (applet != null)
				imageSaveURL = new URL(applet.getDocumentBase(), s);
			else
				imageSaveURL = new URL(s);
		}
		if ((s=getParameter("imageShowURL")) != null)
		{
			if (applet != null)
				imageShowURL = new URL(applet.getDocumentBase(), s);
			else
				imageShowURL = new URL(s);
		}
		if ((s=getParameter("sketchColorScheme")) != null)
		{
			setSketchColorScheme(s);
		}
		if ((s=getParameter("viewColorScheme")) != null)
		{
			setViewColorScheme(s);
		}
		if ((s=getParameter("colorScheme")) != null)
		{
			setColorScheme(s);
		}
		else
		{
			setColorScheme(getDefaultColorScheme());
		}
		if ((s=getParameter("setColoringEnabled")) != null)
		{
			setSetColoringEnabled(isTrue(s));
		}
		if ((s=getParameter("sketchRendering2d|sketchRendering")) != null)
		{
			setSketchRendering2d(s);
		}
		if ((s=getParameter("sketchRendering3d")) != null)
		{
			setSketchRendering3d(s);
		}
		if ((s=getParameter("viewRendering2d")) != null)
		{
			setViewRendering2d(s);
		}
		if ((s=getParameter("viewRendering3d")) != null)
		{
			setViewRendering3d(s);
		}
		// The general rendering value is applied after the four specific ones and replaces all of
		// them when it is given.
		if ((s=getParameter("rendering")) != null)
		{
			setSketchRendering2d(s);
			setSketchRendering3d(s);
			setViewRendering2d(s);
			setViewRendering3d(s);
			setRendering(s);
		}
		else
		{
			setRendering(getDefaultRendering());
		}
		if ((s=getParameter("dispQuality")) != null)
		{
			int v = Integer.parseInt(s);
			setDispQuality(v);
		}
		if ((s=getParameter("bondDraggedAlong")) != null)
		{
			setBondDraggedAlong(isTrue(s));
		}
		// This runs after bondDraggedAlong and overrides it: simpView 0 means dragged along, and
		// any other number means not.
		if ((s=getParameter("simpView")) != null)
		{
			setBondDraggedAlong(Integer.parseInt(s) == 0);
		}
		if ((s=getParameter("downWedge")) != null)
		{
			setDownWedge(s);
		}
		if ((s=getParameter("valenceErrorVisible")) != null)
		{
			setValenceErrorVisible(isTrue(s));
		}
		if ((s=getParameter("reactionErrorVisible")) != null)
		{
			setReactionErrorVisible(isTrue(s));
		}
		if ((s=getParameter("atomNumbersVisible")) != null)
		{
			setAtomNumbersVisible(isTrue(s));
		}
		if ((s=getParameter("atomMappingVisible")) != null)
		{
			setAtomMappingVisible(isTrue(s));
		}
		else
		{
			setAtomMappingVisible(true);
		}
		if ((s=getParameter("lonePairsVisible")) != null)
		{
			setLonePairsVisible(isTrue(s));
		}
		if ((s=getParameter("grinv")) != null)
		{
			setGrinvVisible(new Boolean(s));
		}
		if ((s=getParameter("skin")) != null && Environment.isSkinEnabled())
		{
			setSkin(s);
		}
		if ((s=getParameter("autoscale")) != null)
		{
			setAutoScale(isTrue(s));
		}
		if ((s=getParameter("sketchAnyBond")) != null)
		{
			setSketchAnyBond(s);
		}
		if ((s=getParameter("viewAnyBond")) != null)
		{
			setViewAnyBond(s);
		}
		if ((s=getParameter("anyBond")) != null)
		{
			setAnyBond(s);
		}
		else
		{
			setAnyBond(getDefaultAnyBond());
		}

		if ((s=getParameter("importConv")) != null)
		{
			StringTokenizer st = new StringTokenizer(s, ", \t");
			while (st.hasMoreTokens())
			{
				String ss = st.nextToken();
				// The sign resets to + for each token and applies to the letters after it, so
				// "-a+H" gives setAutoAromatize(-1) and setAutoHydrogenize(1). 'c' turns auto
				// clean on whatever the sign, and other characters are ignored.
				int sign = 1;
				for (int i=0; i < ss.length(); i++)
				{
					char c = ss.charAt(i);
					if (c == '+' || c == '-')
						sign = c == '+' ? 1 : -1;
					else if (c == 'a')
						setAutoAromatize(sign);
					else if (c == 'H')
						setAutoHydrogenize(sign);
					else if (c == 'c')
						setAutoClean(true);
				}
			}
		}
		if ((s=getParameter("sketchImplicitH")) != null)
		{
			setSketchImplicitH(s);
		}
		if ((s=getParameter("viewImplicitH")) != null)
		{
			setViewImplicitH(s);
		}
		if ((s=getParameter("implicitH")) != null)
		{
			setImplicitH(s);
		}
		else
		{
			setImplicitH(getDefaultImplicitH());
		}

		if ((s=getParameter("viewExplicitH")) != null)
		{
			setViewExplicitH(isTrue(s));
		}
		if ((s=getParameter("explicitH")) != null)
		{
			setExplicitH(isTrue(s));
		}
		else
		{
			setExplicitH(getDefaultExplicitH());
		}
		if ((s=getParameter("viewNavmode2d")) != null)
		{
			setViewNavmode2d(s);
		}
		if ((s=getParameter("viewNavmode3d")) != null)
		{
			setViewNavmode3d(s);
		}
		if ((s=getParameter("navmode")) != null)
		{
			setNavmode(s);
		}

		if ((s=getParameter("chiralitySupport")) != null)
		{
			// Searched from the last option down, and a value matching no option leaves chirality
			// support unchanged.
			for (int i=RS_OPTIONS.length-1; i>=0; i--)
			{
				if (RS_OPTIONS[i].equals(s))
				{
					setChiralitySupport(i);
					break;
				}
			}
		}
		if ((s=getParameter("absLabel")) != null)
		{
			setAbsLabelVisibility(isTrue(s));
		}
		if ((s=getParameter("ezVisible")) != null)
		{
			setEzVisible(isTrue(s));
		}
		if ((s=getParameter("bondLengthVisible")) != null)
		{
			setBondLengthVisible(isTrue(s));
		}
		if ((s=getParameter("rgroupsVisible")) != null)
		{
			setRgroupsVisible(isTrue(s));
		}
		else
		{
			setRgroupsVisible(true);
		}
		if ((s=getParameter("label|atomSymbolsVisible")) != null)
		{
			setAtomSymbolsVisible(isTrue(s));
		}
		else
		{
			setAtomSymbolsVisible(true);
		}
		// Set colours 0..63 are read. Only '#'-prefixed values are decoded, and others are
		// skipped.
		for (int i=0; i <= 63; i++)
		{
			s = getParameter("setColor"+i+"|atomSetColor"+i);
			if (s!=null && s.length()!=0 && s.charAt(0)=='#')
			{
				painterCommon.setAtomSetColor(i, Color.decode(s));
			}
		}
		for (int i=0; i <= 63; i++)
		{
			s = getParameter("bondSetColor"+i);
			if (s!=null && s.length()!=0 && s.charAt(0)=='#')
			{
				painterCommon.setBondSetColor(i, Color.decode(s));
			}
		}
		// These defaults are reset on every init, before the parameters are read.
		animFPS = 10.0;
		if ((s=getParameter("animFPS")) != null)
		{
			animFPS = Double.valueOf(s);
		}
		animDelay = 0.0;
		if ((s=getParameter("animDelay")) != null)
		{
			animDelay = Double.valueOf(s);
		}
		if ((s=getParameter("copyOpts")) != null)
		{
			userSettings.setCopyOpts(s);
		}
		if ((s=getParameter("defaultSaveFormat")) != null)
		{
			userSettings.setDefaultSaveFormat(s);
		}
	}

	protected void molStart()
	{
	}

	protected void checkWrite()
	{
		try
		{
			SecurityManager security = System.getSecurityManager();
			if (security != null)
			{
				// Only asks the security manager about a path under the home directory, and no
				// file is created. Without a security manager the actions are enabled.
				String home = System.getProperty("user.home");
				File f = new File(home, "test.mol");
				security.checkWrite(f.getPath());
			}
			checkWriteEnableActions(true);
		}
		catch (SecurityException sex)
		{
			checkWriteEnableActions(false);
		}
	}

	protected void checkRead()
	{
		try
		{
			SecurityManager security = System.getSecurityManager();
			if (security != null)
			{
				String home = System.getProperty("user.home");
				File f = new File(home, "test.mol");
				security.checkRead(f.getPath());
			}
			checkReadEnableActions(true);
		}
		catch (SecurityException sex)
		{
			checkReadEnableActions(false);
		}
	}

	protected void checkReadEnableActions(boolean v)
	{
	}

	protected void checkWriteEnableActions(boolean v)
	{
		// saveimgActions and saveimgFormatExists are parallel arrays of equal length. An action is
		// enabled only if its format exists and writing is allowed.
		for (int i=0; i < saveimgActions.length; i++)
			saveimgActions[i].setEnabled(saveimgFormatExists[i] && v);
	}

	protected boolean regenBonds(int icell)
	{
		try
		{
			CallbackIface ci = (CallbackIface) MarvinModule.load("common.swing.RegenBonds", this);
			// false means the module could not be loaded or was blocked by security, and the
			// stored settings are left untouched.
			if (ci == null)
				return false;

			ci.callback("show", new Object[] {this, new Integer(icell), new Double(bondFudge), new Boolean(guessBonds), maxBonds});

			// The settings chosen in the module are read back after "show" and kept for the next
			// call.
			bondFudge = ((Double)ci.callback("getBondFudge", null)).doubleValue();
			guessBonds = ((Boolean)ci.callback("getGuessBonds", null)).booleanValue();
			maxBonds = (int[]) ci.callback("getMaxBonds", null);
		}
		catch (SecurityException sex)
		{
			firewallError(sex, null);
			return false;
		}

		return true;
	}
	protected void aromatize(Molecule[] mols, String arom)
	{
		// The panel lock is taken before each molecule lock. Other code that takes both should use
		// the same order.
		synchronized (getMolPanelLock())
		{
			if (mols != null)
			{
				for (int i=0;i < mols.length; i++)
				{
					Molecule m = mols[i];
					synchronized (m.getLock())
					{
						// Only "dearomatize" and values starting with "aromatize" have an effect.
						// Any other string leaves the molecules unchanged.
						if (arom.equals("dearomatize"))
						{
							m.dearomatize();
						}
						else if (arom.startsWith("aromatize"))
						{
							m.aromatize(userSettings.getAromatizeMethod());
						}
					}
				}
			}
		}
	}
}
