/*
 * Builds and maintains up to 256 template sets for the sketch panel, either as toolbar strips or
 * as grid panels. Sets come first from newline-separated "name path separator" lines and are then
 * overridden by indexed panel parameters. Later, index-keyed property strings can replace single
 * sets. When a set's molecules arrive, templateLoadingFinished turns them into buttons on a fresh
 * panel and swaps it into tmplcards under the panel's mol lock. Sets 128 to 255 are editable: they
 * get drag support, and their changes are written back to user settings.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.common.swing.DnD;
import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.sketch.TemplateSet;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolPainter;
import beldetia.marvin.util.MolPainterCommon;
import beldetia.marvin.util.text.MStringTokenizer;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.StringTokenizer;

/***        TEMPLATE SET HANDLER        ***/
class TemplateSetHandler implements beldetia.marvin.paint.DispOptConsts, java.io.Serializable
{
    private static final long serialVersionUID = 5881151575643011301L;
    /**
     * Fixed capacity of 256 slots; the same index is used for tmplcards, the parameter key suffix
     * and the loaded group number.
     */
    TemplateSet[] tmpls = new TemplateSet[256];
    /**
     * Number of slots in use, counted from index 0; slots below it may still be null.
     */
    int ntmpls;
    private boolean appearInToolbar;
    private String paramName;
    /**
     * Holds one panel per set, at the same index as tmpls. Code outside this class assigns it, and
     * templateLoadingFinished both reads and replaces its entries.
     */
    javax.swing.JPanel[] tmplcards;
    private SketchPanel sketchPanel;

    //------------------------------------------------
    // Constructor
    //------------------------------------------------
    TemplateSetHandler(boolean toolbar, String key, SketchPanel skpan, String initstr)
    {
        appearInToolbar = toolbar;
        paramName = key;
        sketchPanel = skpan;
        // Each line of initstr describes one set, so the slot index advances once per line, even
        // when a line holds no tokens.
        StringTokenizer lines = new StringTokenizer(initstr, "\n");
        ntmpls = 0;
        while (lines.hasMoreTokens())
        {
            MStringTokenizer st = new MStringTokenizer(lines.nextToken());
            while (st.hasMoreTokens())
            {
                String name = st.nextToken();
                String path = st.nextToken();
                String sep = st.nextToken();
                tmpls[ntmpls] = new TemplateSet(name, path, toolbar);
                // A third token of "-" marks the set as drawn with a separator before it; a null
                // token means the line had only two fields.
                if (sep != null && sep.equals("-")) tmpls[ntmpls].setSeparator(true);
            }
            ntmpls++;
        }
        // Indexed panel parameters run after the init string, so they win over it for the same
        // slot.
        initUsingParameters();
    }
    //------------------------------------------------
    public TemplateSet getSet(int i)
    {
        return tmpls[i];
    }
    public int getSetCount()
    {
        return ntmpls;
    }
    /**
     * Collects the resource strings key0, key1, ... until the first missing index and joins them
     * with newlines, giving the line-per-set format the constructor parses; a gap at key2 hides
     * key3 and later.
     */
    static String getDefs(java.util.ResourceBundle rc, String key)
    {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; ; i++)
            try
            {
               String s = rc.getString(key + i);
               sb.append(s);
               sb.append('\n');
            }
            catch (java.util.MissingResourceException ex)
            {
               break;
            }
            return sb.toString();
    }
    //------------------------------------------------
    private void initUsingParameters()
    {
        // Tracks the highest slot given by a parameter. For example, parameters at 0 and 5 give
        // ntmpls 6, even if the init string gave more or fewer, and slots 1 to 4 keep their
        // earlier values.
        int lasttmpl = -1;
        for (int i = 0; i < tmpls.length; i++)
        {
            String key = paramName.concat(String.valueOf(i));
            String s = sketchPanel.getParameter(key);
            if (s != null)
            {
                MStringTokenizer mst = new MStringTokenizer(s);
                String name = mst.nextToken(); // name
                String path = mst.nextToken(); // path
                String sep = mst.nextToken(); // separator before?
                tmpls[i] = new TemplateSet(name, path, appearInToolbar);
                if (sep != null && sep.equals("-")) tmpls[i].setSeparator(true);
                lasttmpl = i;
            }
        }
        if (lasttmpl >= 0) ntmpls = lasttmpl + 1;
    }
    void setTmplsParameter(java.util.Properties p, String key, java.beans.PropertyChangeSupport changeListeners)
    {
        try
        {
            // The index is the part of the key after paramName, so "tmpls12" with paramName
            // "tmpls" selects slot 12; any suffix that is not numeric is ignored silently.
            int i = Integer.parseInt(key.substring(paramName.length()));
            String val = p.getProperty(key);
            setTemplates(i, val, changeListeners);
        }
        catch (NumberFormatException ex)
        {
        }
    }
    void setTemplates(int i, String s, java.beans.PropertyChangeSupport changeListeners)
    {
        // The first character of s is the field delimiter, so s must not be empty. For example,
        // "*Rings*rings.t*-" gives name "Rings", path "rings.t" and a separator.
        char c = s.charAt(0);
        String sep = String.valueOf(c);
        TemplateSet tmplsi = tmpls[i];
        // The old value is rebuilt with the new delimiter, so listeners get old and new strings in
        // the same format.
        String old = tmplsi == null ? null : new StringBuffer().append(sep).append(tmplsi.getName()).append(sep).append(tmplsi.getPath()).toString();
        int j = s.indexOf(c, 1);
        if (j >= 0)
        {
            int j2 = s.indexOf(c, j+1);
            // With no third delimiter, the path runs to the end of the string and no separator
            // flag is read.
            if (j2 < 0) j2 = s.length();
            tmpls[i] = new TemplateSet(s.substring(1, j), s.substring(j+1, j2), appearInToolbar);
            if (j2 < s.length() && s.substring(j2+1, s.length()).equals("-"))
                tmpls[i].setSeparator(true);
        }
        else tmpls[i] = new TemplateSet("noname", s, appearInToolbar);
        // The canonical value drops the separator flag, so "-" is never fired or stored.
        s = sep + tmpls[i].getName() + sep + tmpls[i].getPath();
        changeListeners.firePropertyChange(paramName + i, old, s);
        // Only editable user sets in slots 128 to 255 of a non-toolbar handler are saved to user
        // settings.
        if (!appearInToolbar && i >= 128 && i <= 255)
        {
            sketchPanel.getUserSettings().put(paramName + i, s);
        }
    }
    /**
     * Finds which card p is, serializes all of its molecules to "cssdf" text joined end to end,
     * and stores that text as the set's path. It returns false when p is not a known card.
     */
    boolean templateChanged(javax.swing.JPanel p, boolean updategroups, java.beans.PropertyChangeSupport changeListeners)
    {
        javax.swing.JPanel[] cards = tmplcards;
        if (cards != null)
        {
            for (int i = 0; i < cards.length; i++)
            {
                if (p == cards[i])
                {
                    Molecule[] mols = sketchPanel.getTemplateMolecules(p);
                    StringBuffer sb = new StringBuffer();
                    for (int j = 0; j < mols.length; j++)
                    {
                        String ss = mols[j].toFormat("cssdf");
                        sb.append(ss);
                    }
                    TemplateSet tmplsi = tmpls[i];
                    String name = tmplsi != null ? tmplsi.getName() : "noname";
                    // Uses '*' as the delimiter that setTemplates reads from the first character.
                    setTemplates(i, "*" + name + "*" + sb.toString(), changeListeners);
                    if (updategroups && !appearInToolbar && i >= 128 && i <= 255)
                    {
                        sketchPanel.setUsrAbbrevGroups(i, mols);
                    }
                    return true;
                }
            }
        }
        return false;
    }
    //------------------------------------------------
    private int calcMaxColumns(Molecule[] mols)
    {
        // Toolbar sets lay all buttons in one row.
        if (appearInToolbar) return mols.length;

        // A molecule with the "endrow" property ends a row; the widest finished row sets the
        // column count. For example, six molecules with endrow on the third and sixth give 3.
        // Buttons after the last endrow are not counted.
        int maxncols = 0;
        int ncols = 0;
        for( int i = 0; i < mols.length; i++)
        {
            ncols++;
            if (mols[i].getProperty("endrow") != null)
            {
                if (ncols > maxncols) maxncols = ncols;
                ncols = 0;
            }
        }
        if (maxncols > 0) return maxncols;
        return calcBestCols(mols.length);
    }
    //------------------------------------------------
    // calculate the "best" number for columns
    private static int calcBestCols(int n)
    {
        // Gives a near-square grid of m+1 columns for n of 4 and up, except when n is a perfect
        // square. For example, n=9 gives 3, n=6 gives 3 and n=10 gives 4. Below 4, one row holds
        // all of them.
        if (n < 4) return n;
        int m = (int)Math.sqrt(n);
        if (m == 0) return 1;
        if (m*m == n) return m;
        if (m*(m+1) == n) return m+1;
        return m+1;
    }
    //------------------------------------------------
    void templateLoadingFinished(Molecule[] mols, long id, javax.swing.JPanel[] xtmplPanel, Font btfont, java.util.Vector sketchButtons, MainToolBar bigbar)
    {
        if (mols == null) return;
        int maxcols = calcMaxColumns(mols);
        TemplateButton[] btns = createTemplateButtons(mols, id, btfont);
        javax.swing.JPanel newpan = new javax.swing.JPanel();
        javax.swing.JPanel[] cards = tmplcards;
        int group = 0;
        java.util.Vector panComponents = new java.util.Vector();
        newpan.setLayout(new javax.swing.BoxLayout(newpan, bigbar.vertbar?javax.swing.BoxLayout.Y_AXIS:javax.swing.BoxLayout.X_AXIS));
        // The low byte of id picks the card slot; the extended set id is handled as slot 0 of
        // xtmplPanel instead.
        group = (int)(id & 0xffl);
        GridBagLayout gbl = new GridBagLayout();
        javax.swing.JPanel pan;
        // extended template set
        if (id == 65791L)
        {
            group = 0;
            pan = xtmplPanel != null ? xtmplPanel[0] : null;
        }
        else
        {
            if ((cards = tmplcards) == null) return;
            pan = cards[group];
        }
        if (pan != null)
        {
            // Detaches the old panel's buttons from the sketch panel's mouse handling and from the
            // shared button list before new ones are made.
            for (int i = pan.getComponentCount() - 1; i >= 0; i--)
            {
                Component c = pan.getComponent(i);
                c.removeMouseListener(sketchPanel);
                sketchButtons.removeElement(c);
            }
        }
        int i;
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.fill = java.awt.GridBagConstraints.BOTH;
        c.weighty = 1.0;
        c.weightx = 1.0;
        if (mols != null)
        {
            for (i = 0; i < mols.length; i++)
            {
                MolButton b = btns[i];
                gbl.setConstraints(b, c);
                panComponents.addElement(b);
                if (!sketchButtons.contains(b))
                {
                    sketchButtons.addElement(b);
                }
                c.gridx++;
                // Wraps to a new grid row either at maxcols or right after a molecule marked
                // endrow.
                if (c.gridx >= maxcols || (mols[i].getProperty("endrow") != null))
                {
                    c.gridx = 0;
                    c.gridy++;
                }
            }
            if (appearInToolbar)
            {
                if (xtmplPanel != null && pan != xtmplPanel[0])
                {
                    // Appends " [n-n]" to the tooltips of the first nine toolbar buttons, n
                    // counting from 1.
                    for (i = 0; i < mols.length && i < 9; i++)
                    {
                        MolButton b = (MolButton)panComponents.elementAt(i);
                        int j = i+1;
                        b.setToolTipText(b.getToolTipText()+" ["+j+"-"+j+"]");
                    }
                }
            }
        }
        if (!appearInToolbar)
        {
            // Toolbar panels keep the BoxLayout chosen from bigbar.vertbar, so the grid
            // constraints take effect only here.
            newpan.setLayout(gbl);
        }
        if (xtmplPanel != null && pan == xtmplPanel[0])
        {
            xtmplPanel[0] = newpan;
        }
        else
        {
            cards[group] = newpan;
        }
        synchronized (sketchPanel.getMolPanelLock())
        {
            if (cards != null)
            {
                // If tmplcards was replaced while the buttons were built, this result is stale, so
                // it is dropped without filling the panel.
                if (tmplcards != cards)
                {
                    return;
                }
                for (i = 0; i < panComponents.size(); i++)
                {
                    newpan.add((Component)panComponents.elementAt(i));
                }
                // user template sets
                if (!appearInToolbar && id >= 65920L && id <= 66047L)
                {
                    sketchPanel.setUsrAbbrevGroups((int)(id - 65792L), mols);
                }
                else
                {
                    sketchPanel.changeTmplPanel(group, appearInToolbar);
                }
            }
        }
    }

    //------------------------------------------------
    // Show template frame
    //------------------------------------------------
    void showTemplateFrame(int group)
    {
        // The frame callback is cached per set: the first call loads the frame module and asks it
        // to createAndShow, and later calls only send "show". If the load returns null, null is
        // cached, so the next call tries again.
        CallbackIface f = tmpls[group].getFrameCBI();
        if (f != null)
        {
            f.callback("show", null);
        }
        else
        {
            // if the frame was not loaded yet
                CallbackIface m = (CallbackIface)MarvinModule.load("sketch.swing.TemplateFrame", sketchPanel);
                if (m != null)
                {
                    Object[] args = new Object[5];
                    args[0] = tmpls[group].getName();
                    args[1] = tmplcards[group];
                    args[2] = sketchPanel;
                    args[3] = sketchPanel.tmplCheckBoxMenuItems[group];
                    args[4] = new Boolean(isEditableTemplate(group));
                    m.callback("createAndShow", args);
                }
                tmpls[group].setFrameCBI(m);
        }
    }
    //-------------------------------------------------
    private TemplateButton[] createTemplateButtons(Molecule[] mols, long id, Font btfont)
    {
        // The group is recovered as id minus 65792, so only ids mapping to 128 to 255 give
        // editable buttons.
        boolean editable = isEditableTemplate((int)(id - 65792L));
        TemplateButton[] btns = new TemplateButton[mols.length];
        double minScale = Double.MAX_VALUE;
        for (int i = 0; i < mols.length; i++)
        {
            //------------------------
            // implicit cleanup
            //------------------------
            Molecule m = mols[i];
            if (m.getNodeCount() == 2)
            {
                MolAtom a1 = m.getAtom(0);
                MolAtom a2 = m.getAtom(1);
                int z1 = a1.getAtno();
                int z2 = a2.getAtno();
                // A two-atom template whose atoms share atomic number 0 or 6 has the implicit
                // hydrogen count of both atoms set to zero.
                if (z1 == z2 && (z1 == 0 || z1 == 6)) 
                {
                    a1.setImplicitHcount(0);
                    a2.setImplicitHcount(0);
                }
            }
            MoleculeGraph umol = m.getGraphUnion();
            for (int j = 0; j < umol.getAtomCount(); j++)
            {
                MolAtom a = umol.getAtom(j);
                // Clears flag bits under mask 8 on every atom of the graph union.
                a.setFlags(0, 8);
            }
            //------------------------
            // recenter mol
            //------------------------
            DPoint3 cp = m.calcCenter();
            CTransform3D t = new CTransform3D();
            // Translating by the negative centre puts the molecule's centre at the origin before
            // its painter's bounds are computed.
            t.setTranslation(-cp.x, -cp.y, -cp.z);
            m.transform(t);
            m.setLocation(new DPoint3(.0, .0, .0));
            //------------------------
            MolPainter painter = createTemplatePainter(m);
            btns[i] = createTemplateButton(m, painter, editable, btfont);
            if (!isLinear(m) && appearInToolbar)
            {
                // scale mols to the toolbar bounding rect
                double scale = painter.maxScale(new java.awt.Dimension(200, 35));
                // Keeps the smallest fit scale over the non-linear molecules, so all toolbar
                // buttons share one scale.
                if (scale < minScale) minScale = scale;
            }
        }
        if (appearInToolbar)
        {
            // Rounds the shared scale unless it rounds below 5. For example, 7.4 gives 7, while
            // 4.3 gives 4, which is under 5, so 4.3 is kept.
            double x = Math.round(minScale);
            if (x < 5) x = minScale;
            for (int i = 0; i < mols.length; i++)
            {
                if (!isLinear(mols[i]))
                {
                    btns[i].getPainter().setScale(x);
                }
            }
        }
        return btns;
    }
    /**
     * Slots 128 to 255 are the editable user template sets.
     */
    private static boolean isEditableTemplate(int group)
    {
        return group >= 128 && group <= 255;
    }
    //-------------------------------------------------
    void changeTmplPanelGUI(int group, Font btfont)
    {
        MainToolBar bigbar = sketchPanel.bigbar;
        bigbar.tmplgroup = group;
        bigbar.changeTmplPanelGUI(group, sketchPanel.getBackground());
    }
    //-------------------------------------------------
    // create blank buttons
    //-------------------------------------------------
    TemplateButton createTemplateButton(boolean ed, Font btfont)
    {
        Molecule m = new Molecule();
        MolPainter painter = createTemplatePainter(m);
        return createTemplateButton(m, painter, ed, btfont);
    }
    private TemplateButton createTemplateButton(Molecule m, MolPainter p, boolean ed, Font btfont)
    {
        // The button label comes from the molecule's "abbreviation" property and the tooltip from
        // its name.
        TemplateButton b = new TemplateButton(m.getProperty("abbreviation"), sketchPanel, m, appearInToolbar);
        b.setBackground(sketchPanel.getBackground());
        b.setFont(btfont);
        b.setRotDelay(500);
        b.setPainter(p);
        b.setToolTipText(m.getName());
        b.addMouseListener(sketchPanel);
        b.setEditable(ed);
        if (ed)
        {
            initDnD(b);
        }
        return b;
    }
    static boolean isLinear(Molecule m)
    {
        MDocument d = m.getDocument();
        return m.isBond() || d != null && d.containsOnlyOne(mPolylineClass != null ? mPolylineClass : (mPolylineClass = classForName("beldetia.struc.graphics.MPolyline")));
    }
    private MolPainter createTemplatePainter(Molecule m)
    {
        MDocument doc = m.getDocument();
        MolPainterCommon common = new MolPainterCommon();
        if (!m.isBond())
        {
            common.setWireThickness(0.125);
            common.setBondSpacing(0.2);
        }
        common.setAttachmentPointsVisible(false);
        MolPainter painter = new MolPainter(common);
        painter.setAtomSize(0.8);
        // down wedge display option is taken over from the sketch panel
        int mask = 1048576;
        // Only the masked bit is taken from the sketch panel's options; every other bit is fixed
        // by 0x800404.
        int opts = 0x800404 | (sketchPanel.getDispopts() & mask);
        painter.getCommon().setDispopts(opts);
        if (m.isEmpty() && (doc == null || doc.isEmpty()))
        {
            // An empty template with no drawing content gets fixed bounds, since there is nothing
            // to measure.
            painter.setBoundsXYRR(2.5, 2.5, 2.5, 2.5);
        }
        else
        {
            painter.setBoundsFor(m, true, appearInToolbar);
        }
        // This is the default scale; createTemplateButtons may replace it for non-linear toolbar
        // templates.
        painter.setScale(isLinear(m) ? 18 : 12);
        return painter;
    }
    /**
     * Pushes one display-option bit, under the same 1048576 mask used in createTemplatePainter, to
     * the MolButtons on every card, while holding the panel lock.
     */
    void setDownWedgeFlag(int v)
    {
        javax.swing.JPanel[] cards = tmplcards;
        if (cards != null)
        {
            synchronized (sketchPanel.getMolPanelLock())
            {
                for (int i = 0; i < cards.length; i++)
                {
                    javax.swing.JPanel panel = cards[i];
                    for (int j = 0; j < panel.getComponentCount()-1; j++)
                    {
                        Component c = panel.getComponent(j);
                        if (c instanceof MolButton)
                        {
                            MolButton b = (MolButton)c;
                            b.setDispopts(v, 1048576);
                        }
                    }
                }
            }
        }
    }
    private void initDnD(MolButton b)
    {
        synchronized (sketchPanel.getMolPanelLock())
        {
            String jver = System.getProperty("java.version");
            // drag only
            if (!jver.startsWith("1.1")) new DnD("sketch.swing.TemplateButtonDnD", b, sketchPanel, sketchPanel, 2, null, sketchPanel.getDebug());
        }
    }
    static Class mPolylineClass;
    /**
     * Turns a missing class into NoClassDefFoundError, so callers need not handle a checked
     * exception.
     */
    static Class classForName(String className)
    {
        Class cl;
        try { cl = Class.forName(className);}
        catch (ClassNotFoundException e) {throw new NoClassDefFoundError(e.getMessage());}
        return cl;
    }
}
