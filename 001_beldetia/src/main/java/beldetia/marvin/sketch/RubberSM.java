/*
 * Sketch mode for rubber-band selection, with the selection state held in one SelectUtil. Pointer
 * moves drive a polygon selection and pointer drags drive a rectangle selection. buttonUp ends the
 * selection, or calls begPS(0) after a click with a rectangle but no drag. Reset and painting are
 * forwarded to the same SelectUtil. Serialization writes a version byte followed by the
 * SelectUtil.
 */
package beldetia.marvin.sketch;

import java.awt.Graphics;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Sketch mode for rubber band selection.
 */
public class RubberSM extends SketchMode
{
    private static final long serialVersionUID = -7010050364100540729L;

    private SelectUtil selectUtil;

    /**
     * Leaves selectUtil null, so initSketchMode must supply an editor before any events, reset or
     * painting.
     */
    public RubberSM()
    {
    }

    public RubberSM(MolEditor e)
    {
        super(e);
        selectUtil = new SelectUtil(e);
    }

    public RubberSM(RubberSM so)
    {
        super(so);
        // The copy gets a clone of the SelectUtil rather than sharing the source's.
        selectUtil = (SelectUtil) so.selectUtil.clone();
    }

    @Override
    public void initSketchMode(MolEditor e)
    {
        super.initSketchMode(e);
        // The SelectUtil is rebuilt for the new editor, or set to null when there is no editor.
        selectUtil = (e != null) ? new SelectUtil(e) : null;
    }

    @Override
    public boolean isRubber()
    {
        return true;
    }

    @Override
    public boolean containedObjectEquals(SketchMode o)
    {
        // Any two rubber modes match, since there is no contained object to compare.
        return ((o != null) && (o instanceof RubberSM));
    }

    @Override
    public Object clone()
    {
        return new RubberSM(this);
    }

    @Override
    public boolean canPointToAtom()
    {
        return true;
    }

    @Override
    public boolean canPointToBond()
    {
        return true;
    }

    @Override
    public boolean canPointToSgroup()
    {
        return true;
    }

    @Override
    public boolean canPointToMObject()
    {
        return true;
    }

    @Override
    public int buttonDown(boolean dblClick, int modifiers)
    {
        MolEditor medit = getEditor();
        Object[] args = new Object[3];

        args[0] = selectUtil;
        args[1] = new Boolean(dblClick);
        args[2] = new Integer(modifiers);

        // Button-down handling is delegated by name through the editor's callInteger, passing the
        // SelectUtil, the double-click flag and the modifiers.
        return medit.callInteger("RubberUtil.buttonDown", args);
    }

    @Override
    public int buttonUp(int modifiers, boolean doHist)
    {
        MolEditor medit = getEditor();

        // A polygon selection always ends on release. A rectangle ends only after a drag, while a
        // plain click with a rectangle calls begPS(0) instead.
        if ((selectUtil.selPoly != null)
            || ((selectUtil.selRect != null) && medit.isDragged()))
        {
            selectUtil.endS();
            medit.edit0(18);
        }
        else if (!medit.isDragged() && (selectUtil.selRect != null))
        {
            selectUtil.begPS(0);
        }

        medit.setDragged(false);

        return 0;
    }

    @Override
    public boolean pointerMove(int modifiers)
    {
        MolEditor medit = getEditor();
        boolean dirty = false;

        // Only a polygon selection follows plain pointer moves.
        if (selectUtil.selPoly != null)
        {
            if (!medit.getSelectionMolecule().isEmpty())
            {
                medit.edit0(14);
                dirty = true;
            }

            dirty |= selectUtil.doS();
        }

        return dirty;
    }

    @Override
    public boolean pointerDrag(int modifiers)
    {
        MolEditor medit = getEditor();
        boolean dirty = false;

        // The rectangle selection is updated only while no fragment is being dragged.
        if (medit.getCurfrag().isEmpty())
        {
            if (selectUtil.selRect != null)
            {
                if (!medit.getSelectionMolecule().isEmpty())
                {
                    medit.edit0(14);
                    dirty = true;
                }

                dirty |= selectUtil.doS();
            }
        }

        return dirty;
    }

    @Override
    public boolean pointerCopyDrag(int modifiers)
    {

        return true;
    }

    @Override
    public void reset()
    {
        selectUtil.reset();
    }

    @Override
    public void paintTemps1(Graphics g)
    {
        selectUtil.paintTemps1(g);
    }

    @Override
    public void prepareMolPaint()
    {
        selectUtil.prepareMolPaint();
    }

    public SelectUtil getSelectUtil()
    {
        return selectUtil;
    }

    // ///////////////// Serialization /////////////////////////////////

    private void writeObject(ObjectOutputStream oos) throws IOException
    {
        oos.writeByte(0); // version number
        oos.writeObject(selectUtil);
    }

    private void readObject(ObjectInputStream ois)
        throws ClassNotFoundException, IOException
    {
        // Only version 0 is read; any higher version fails with an IOException.
        int version = ois.readByte();

        if (version > 0)
        {
            throw new IOException(
                                 "Cannot deserialize sketcher object with future version ("
                                    + version + ")");
        }

        this.selectUtil = (SelectUtil) ois.readObject();
    }
}
