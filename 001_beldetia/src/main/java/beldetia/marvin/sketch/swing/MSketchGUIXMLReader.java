/*
 * Reads sketch-toolbar elements from a GUI XML description. Each read method builds a Swing
 * component for the current tag and stores it in the matching SketchPanel field. It then fills the
 * caller's two-slot constraints array from the tag's hgbc and vgbc properties. readButton picks a
 * private factory by the tag's type property, and createGBC turns a space-separated property
 * string into GridBagConstraints. The reader's position is shared state: each read method must be
 * called while its opening tag is current, and unless that tag is self-closing it reads on past
 * the matching closing tag.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.common.MGUIXMLReader;
import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.sketch.AtomSM;
import beldetia.marvin.sketch.BondSM;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.RubberSM;
import beldetia.marvin.sketch.SelectSM;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.util.MolPainter;
import beldetia.struc.MolAtom;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JPanel;

public class MSketchGUIXMLReader extends MGUIXMLReader
{
    // Horizontal Grid Bag Constraints
    public static final int HGBC = 0;
    // Vertical Grid Bag Constraints
    public static final int VGBC = 1;

    public MSketchGUIXMLReader(InputStream is)
        throws IOException
    {
        super(is);
    }

    /**
     * The gbcs array must have at least two slots; a slot is set to null when its property is
     * missing. Only the charge, atom, bond, reaction, select and erase buttons go into
     * sketchButtons; the more, copy, undo, redo, dim and about buttons do not.
     */
    public MolButton readButton(String tagname,MolEditor med,Font bfont,
                                Font bsfont,Font blfont,SketchPanel skpan,
                                Vector sketchButtons,GridBagConstraints[] gbcs)
        throws IOException
    {
        String type = getTagProperty("type");
        MolPainter painter = null;
        MolButton b;

        Dimension dim = new Dimension(22,19);

        // Both charge types share one factory; "charge-" maps to -1 and "charge+" to +1.
        if (type.equals("charge-") || type.equals("charge+")) {
            int charge = type.equals("charge-") ? -1 : 1;
            b = createChargeButton(charge,med,bfont);
            sketchButtons.addElement(b);
        } else if (type.startsWith("atom ")) {
            // The element symbol follows the fixed five-character prefix, so type "atom N" yields
            // the abbreviation "N".
            String abbrev = type.substring(5);
            int atno = MolAtom.numOf(abbrev);
            b = createAtomButton(atno,med,bfont);
            sketchButtons.addElement(b);
        } else if (type.equals("bond")) {
            b = createBondButton(med,bsfont,skpan);
            sketchButtons.addElement(b);
        } else if (type.equals("more")) {
            b = createMoreButton(med,bfont,skpan);
        } else if (type.equals("reaction")) {
            b = skpan.reactionButton = new ReactionButton(skpan,0);
            sketchButtons.addElement(b);
        } else if (type.equals("select")) {
            b = createSelectButton(med,bsfont,skpan);
            sketchButtons.addElement(b);
        } else if (type.equals("eraseCut")) {
            b = createEraseCutButton(med,bsfont,skpan);
            sketchButtons.addElement(b);
	} else if (type.equals("copyPaste")) {
            b = createCopyPasteButton(med,bsfont,skpan);
	} else if (type.equals("undo")) {
            b = createUndoButton(med,bsfont,skpan);
	} else if (type.equals("redo")) {
            b = createRedoButton(med,bsfont,skpan);
        } else if (type.equals("dim")) {
            b = createDimButton(med,bsfont,skpan);
        } else if (type.equals("about")) {
            b = createAboutButton(med,blfont,skpan);
        } else {
            // An unrecognized type aborts reading with an IOException that names the type.
            throw new IOException("Unknown button type `" + type + "'");
        }
        // Every button, whatever its type, takes the panel's background and reports its mouse
        // events to the panel.
        b.setBackground(skpan.getBackground());
        b.addMouseListener(skpan);
        
        // Constraints are read from the button tag's own properties, so they can only be read
        // while that tag is still current, before the loop below moves on.
        gbcs[HGBC] = createGBC("hgbc");
        gbcs[VGBC] = createGBC("vgbc");

        // A self-closing tag has no body, so nothing more is read.
        if (isTagSingle())
            return b;

        // skip to the closing tag
        String s;
        // Inner tags are read and discarded until a closing tag of the same name, compared without
        // regard to case; if input ends first, the button is returned anyway.
        while ((s = readNextTag()) != null)
            if (s.equalsIgnoreCase(tagname) && isTagClosing() && !isTagSingle())
                return b;
        
        return b;
    }
    
    /**
     * Builds the three zoom controls plus the zoom label in a panel of their own and registers the
     * group on the sketch panel.
     */
    public ZoomButtons readZoomButtons(String tagname,MolEditor med,Font sfont,
                                SketchPanel skpan,
                                GridBagConstraints[] gbcs)
        throws IOException
    {
        ZoomButtons z = new ZoomButtons();
        // The ZoomButtons object is stored on the panel before its parts exist, and its fields are
        // filled in as this method runs.
        skpan.zoomButtons = z; 
        
        GridBagLayout gbl = new GridBagLayout();
        z.panel = new JPanel(gbl);
        
        ZoomButton zoomlabel;
        zoomlabel = new ZoomButton(skpan);
        zoomlabel.setFont(sfont);
        // The zoom label spans the three columns of row 0, anchored at the top; zoom in, autoscale
        // and zoom out sit in columns 0, 1 and 2 of row 1.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridwidth = 3;
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.gridx = 0;
        gbc.gridy = 0;
        z.panel.add(zoomlabel);
        gbl.setConstraints(zoomlabel,gbc);
            
        String[] icons;
        icons = new String[5];
        z.zoomInButton = new MolButton(null);
        icons[0] = "107mOGI8Yel8YGIuOS7E07020";
        z.zoomInButton.setIcons(icons);
        z.zoomInButton.setToolTipText("Zoom in");
        z.zoomInButton.addMouseListener(skpan); 
        gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 1;
        z.panel.add(z.zoomInButton);
        gbl.setConstraints(z.zoomInButton,gbc);

        z.autoButton = new MolButton(null);
        icons[0] = "1m3CC482G2G48O6m3W1W1W1W1";
        z.autoButton.setIcons(icons);
        z.autoButton.setToolTipText("Autoscale");
        z.autoButton.addMouseListener(skpan); 
        gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 1;
        z.panel.add(z.autoButton);
        gbl.setConstraints(z.autoButton,gbc);
        
        z.zoomOutButton = new MolButton(null);
        icons = new String[5];
        icons[0] = "1u0632214z5142267uE0S0u0G";
        z.zoomOutButton.setIcons(icons);
        z.zoomOutButton.setToolTipText("Zoom out");
        z.zoomOutButton.addMouseListener(skpan);
        gbc = new GridBagConstraints();
        gbc.gridx = 2;
        gbc.gridy = 1;
        z.panel.add(z.zoomOutButton);
        gbl.setConstraints(z.zoomOutButton,gbc);
        
        // These constraints come from the zoom tag's properties and are independent of the
        // internal grid set up above.
        gbcs[HGBC] = createGBC("hgbc");
        gbcs[VGBC] = createGBC("vgbc");
        
        if (isTagSingle())
            return z;
        
        String s;
        while ((s = readNextTag()) != null)
            if (s.equalsIgnoreCase(tagname) && isTagClosing() && !isTagSingle())
                return z;
        
        return z;
    }
    
    /**
     * Returns an empty placeholder panel; its placement comes only from the tag's hgbc and vgbc
     * properties.
     */
    public JPanel readTemplatePanel(String tagname,GridBagConstraints[] gbcs)
        throws IOException
    {
        JPanel p = new JPanel();
        // With a 1x1 grid, a single component added later fills the whole panel.
        p.setLayout(new GridLayout(1,1));

        gbcs[HGBC] = createGBC("hgbc");
        gbcs[VGBC] = createGBC("vgbc");

        if (isTagSingle())
            return p;

        String s;
        while ((s = readNextTag()) != null)
            if (s.equalsIgnoreCase(tagname) && isTagClosing() && !isTagSingle())
                return p;
        
        return p;
    }

    // Create Buttons

    private SketchButton createChargeButton(int charge,MolEditor med,Font bfont)
    {
        // The mode places an atom built with 0 as its first argument (where createAtomButton
        // passes the atomic number) that carries only the charge. readButton passes only -1 or +1,
        // so the charge is always set.
        Dimension dim = new Dimension(22,19);

        String s;
        String tt;
        if (charge == -1) {
            s = " - ";
            tt = "Decrease charge [-]";
        } else {
            s = " + ";
            tt = "Increase charge [+]";
        }
        MolAtom atom;
        atom = new MolAtom(0,0,0,0);
        if (charge != 0)
            atom.setCharge(charge);

        SketchMode sm;
        sm = new AtomSM(med,atom);
        SketchButton b;
        b = new SketchButton(s,2,sm);
        b.setToolTipText(tt);
        b.setFont(bfont);
        b.setReqSize(dim);

        return b;
    }

    private SketchButton createAtomButton(int atno,MolEditor med,Font bfont)
    {
        Dimension dim = new Dimension(22,19);

        String s = MolAtom.symbolOf(atno);
        String tt = MolAtom.nameOf(atno);
        // Symbols of one or two characters are padded with a space on each side, so C becomes " C
        // " and Cl becomes " Cl "; longer symbols are used as they are.
        if (s.length() <= 2)
            s = " ".concat(s).concat(" ");

        MolAtom atom;
        atom = new MolAtom(atno,0,0,0);
        SketchMode sm;
        sm = new AtomSM(med,atom);
        SketchButton b;
        b = new SketchButton(s,2,sm);
        b.setToolTipText(tt);
        b.setFont(bfont);
        b.setReqSize(dim);

        return b;
    }
    
    
    
    
    private BondButton createBondButton(MolEditor med,Font bsfont,SketchPanel skpan)
    {
        MolPainter painter;
        // The button face is drawn with a bond painter flagged as being on a button.
        painter = MolPainter.createBondPainter();
        painter.getCommon().setOnButton(true);
        
        BondSM sm;
        // Reading a bond tag has a side effect: this mode, which the tooltip describes as single
        // bonds, is selected and installed on the panel at once, so it becomes the panel's current
        // mode.
        sm = new BondSM(med,1);
        BondButton b;
        b = new BondButton(skpan,sm);
        skpan.bondButton = b;
        b.setSelected(true);
        skpan.setSketchMode(sm,false,false,false,false);
        
        b.setPainter(painter);
        b.setToolTipText("Draw with single bonds or increase bond type [1]");
        b.setFont(bsfont);
        return b;
    }
    
    private MolButton createMoreButton(MolEditor med,Font bfont,SketchPanel skpan)
    {
        MolButton b;
        b = new MolButton("More",1);
        skpan.moreButton = b;
        String tt;
        tt = "More atom and bond types [Ctrl-M]";
        b.setToolTipText(tt);
        b.setFont(bfont);
        // The enabled state is copied from the panel once, at creation time, and is not tied to
        // later changes.
        b.setEnabled(skpan.isMoreEnabled());
        return b;
    }
    
    private SketchButton createSelectButton(MolEditor med,Font bsfont,SketchPanel skpan)
    {
        String note;
        note = "1000CpC300WWF06y0";
        String note2;
        note2 = "Gm33W6u2ImR4m4HmG";
        String note3;
        note3 = "01084";
        String note4 = "0WX";
        String[] icons;
        icons = new String[5];
        // Slots 0 and 4 receive the same icon string and slot 2 a different one; slots 1 and 3
        // stay null.
        icons[4] = note+note2+note3+note4
            +"004200"+"mmW0y0"+"600G000"+"CpC3000";
        icons[0] = note+note2+note3+note4
            +"004200"+"mmW0y0"+"600G000"+"CpC3000";
        icons[2] = "1000mCpS000XF00y08"+"m3ZX6u4"+"Im34maG"+"mG610"
            +"G400W00"+"220Omm0"+"1y0000800"+"WpCp0000";
        SketchButton b;
        b = new SketchButton(" Select ",2,new SelectSM(med));
        skpan.selectButton = b;
        b.setFont(bsfont);
        b.setToolTipText("Select atoms; move or rotate selection [Esc]");
        b.setIcons(icons);
        return b;
    }
    
    
    private SketchButton createEraseCutButton(MolEditor med,Font bsfont,SketchPanel skpan)
    {
        String[] icons;
        icons = new String[5];
        // Slots 1 and 3 share one icon string; slot 4 stays null.
        icons[0] = "1000000000000000000m70WW00n402Wtv0U7SuTEW080201408800V00000000000000";
        icons[2] = "1000000000000000000+00440Oc0024tHGS72nT4408G0OW00110u300000000000000";
        icons[3] = "100000000000000000u30GG0WP208G0711S84mHG0W01W120440WF000000000000000";
        icons[1] = "100000000000000000u30GG0WP208G0711S84mHG0W01W120440WF000000000000000";

        SketchButton b;
        b = new SketchButton(" Erase ",2,new RubberSM(med));
        skpan.eraseButton = b;
        b.setFont(bsfont);
        b.setToolTipText("Rubber [Delete]");
        b.setIcons(icons);
        return b;
    }
    
    private MolButton createCopyPasteButton(MolEditor med,Font bsfont,SketchPanel skpan)
    {
        String[] icons;
        icons = new String[5];
        // Slots 0 and 4 share an icon string and slot 2 differs, as with the select, undo and redo
        // buttons.
        icons[4] = "10360pc12488GWW012248miP0CO00E00u00m700E00H40H4104080W0010208We80890";
        icons[0] = "10360pc12488GWW012248miP0CO00E00u00m700E00H40H4104080W0010208We80890";
        icons[2] = "10360pc12488GWW012248miP0CO00E00u00m700E00I20YY02080G0W002040G4H04G0";

        MolButton b;
        b = new MolButton(" Copy ");
        skpan.copyPasteButton = b;
        b.setFont(bsfont);
        b.setIcons(icons);
        return b;
    }

    private MolButton createUndoButton(MolEditor med,Font bsfont,SketchPanel skpan)
    {
        String[] icons;
        icons = new String[5];
        icons[4] = "100000000000000000G00W100700+30y-1m-F0+-1m1F06m1G0600u000300C0000000";
        icons[0] = "100000000000000000G00W100700+30y-1m-F0+-1m1F06m1G0600u000300C0000000";
        icons[2] = "100000000000000000G00W100700+-Fy--m--3+-Fm100600G0000000000000000000";

        MolButton b;
        b = new MolButton(" Undo ");
        skpan.undoButton = b;
        b.setFont(bsfont);
        b.setToolTipText("Undo [Ctrl-Z]");
        b.setIcons(icons);
        return b;
    }
    
    private MolButton createRedoButton(MolEditor med,Font bsfont,SketchPanel skpan)
    {
        String[] icons;
        icons = new String[5];
        icons[4] = "1000000000000000000W000600u00y70+-0y-3u-7m3EW3O06W0S00m0003000000000";
        icons[0] = "1000000000000000000W000600u00y70+-0y-3u-7m3EW3O06W0S00m0003000000000";
        icons[2] = "1000000000000000000W000600u0--7y--m--3--700E00O00W000000000000000000";

        MolButton b;
        b = new MolButton(" Redo ");
        skpan.redoButton = b;
        b.setFont(bsfont);
        b.setToolTipText("Redo [Ctrl-Y]");
        b.setIcons(icons);
        return b;
    }
    
    private MolButton createDimButton(MolEditor med,Font bsfont,SketchPanel skpan)
    {
        DimButton b;
        // The starting label follows the panel's clean dimension: 3 shows the 3D text, and any
        // other value the 2D text.
        b = new DimButton(skpan.getCleanDim());
        b.setFont(bsfont);
        skpan.dimButton = b;
        return b;
    }

    
    private MolButton createAboutButton(MolEditor med,Font blfont,SketchPanel skpan)
    {
        MolButton b;

        b = new MolButton(" ? ");
        b.setToolTipText("Help");
        b.setFont(blfont);
        skpan.aboutButton = b;
        return b;
    }
    
    
    /**
     * Returns null when the current tag lacks the property, which readButton and the other readers
     * store as is.
     */
    private GridBagConstraints createGBC(String key)
        throws IOException
    {
        String value;
        value = getTagProperty(key);
        if (value == null)
            return null;

        // format: row column [height [width [anchor [fill [weighty [weightx]]]]]]
        StringTokenizer st = new StringTokenizer(value);

        GridBagConstraints gbc;
        gbc = new GridBagConstraints();
        // Row comes before column, and height before width. With fewer than two tokens
        // StringTokenizer throws NoSuchElementException, and a non-integer token throws
        // NumberFormatException.
        gbc.gridy = Integer.parseInt(st.nextToken());
        gbc.gridx = Integer.parseInt(st.nextToken());
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.NONE;

        // Each optional field is read only while tokens remain; unread fields keep width 1, height
        // 1, CENTER, NONE and zero weights. Example: "2 0 1 3 w h" gives gridy 2, gridx 0,
        // gridheight 1, gridwidth 3, anchor WEST and fill HORIZONTAL.
        if (!st.hasMoreTokens())
            return gbc;
        gbc.gridheight = Integer.parseInt(st.nextToken());

        if (!st.hasMoreTokens())
            return gbc;
        gbc.gridwidth = Integer.parseInt(st.nextToken());

        if (!st.hasMoreTokens())
            return gbc;
        String t;
        t = st.nextToken();
        int x = GridBagConstraints.CENTER;
        if (t.equals("n"))
            x = GridBagConstraints.NORTH;
        else if (t.equals("ne"))
            x = GridBagConstraints.NORTHEAST;
        else if (t.equals("e"))
            x = GridBagConstraints.EAST;
        else if (t.equals("se"))
            x = GridBagConstraints.SOUTHEAST;
        else if (t.equals("s"))
            x = GridBagConstraints.SOUTH;
        else if (t.equals("sw"))
            x = GridBagConstraints.SOUTHWEST;
        else if (t.equals("w"))
            x = GridBagConstraints.WEST;
        else if (t.equals("nw"))
            x = GridBagConstraints.NORTHWEST;
        else if (!t.equals("c"))
            throw new IOException(key + ": \"" + t + "\": not one of the known anchor types "
                                  + "c, n, ne, e, se, s, sw, w, nw.");
        gbc.anchor = x;
    
        if (!st.hasMoreTokens())
            return gbc;
        // Starting at 0, which equals GridBagConstraints.NONE, lets the code "n" leave fill at
        // NONE.
        x = 0;
        t = st.nextToken();
        if (t.equals("h"))
            x = GridBagConstraints.HORIZONTAL;
        else if (t.equals("v"))
            x = GridBagConstraints.VERTICAL;
        else if (t.equals("b"))
            x = GridBagConstraints.BOTH;
        else if (!t.equals("n"))
            throw new IOException(key + ": \"" + t + "\": not one of the known fill types "
                                  + "n, h, v, b.");
        gbc.fill = x;

        if (!st.hasMoreTokens())
            return gbc;
        // The weights come in y-then-x order; any tokens after weightx are ignored.
        gbc.weighty = Double.valueOf(st.nextToken()).doubleValue();

        if (!st.hasMoreTokens())
            return gbc;
        gbc.weightx = Double.valueOf(st.nextToken()).doubleValue();

        return gbc;
    }
}
