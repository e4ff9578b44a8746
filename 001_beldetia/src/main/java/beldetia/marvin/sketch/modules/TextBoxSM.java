/*
 * Implements a rectangle-derived sketch mode that creates text boxes and selects text inside them.
 * Pressing on the focused text box, or on another text box under the pointer (which then gets
 * focus), places the cursor and starts a selection. Drags extend the selection, and the release
 * ends it. Any other press goes to rectangle drawing, and a plain click without a drag creates an
 * auto-sizing text box at that point. The serialized form holds only a version byte, and the text
 * box reference is re-read from the base object.
 */
package beldetia.marvin.sketch.modules;

import beldetia.marvin.sketch.MolEditor;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.graphics.MTextBox;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class TextBoxSM extends RectangleSM
{
    private static final long serialVersionUID = 7100978795783445200L;

    /**
     * The initializer runs after the superclass constructor returns, so getMObject() sees what
     * super(...) set. Being transient, the field is reassigned in readObject.
     */
    private transient MTextBox textBox = (MTextBox)getMObject();
    
    /**
     * True from a press that placed the cursor until the matching release; pointerDrag and
     * buttonUp extend the selection only while it is set.
     */
    private boolean selectingText;



    public TextBoxSM()
    {
        super(new MTextBox());
        textBox.setTOption(1);
    }



    public TextBoxSM(TextBoxSM so)
    {
        super(so);
    }



    /**
     * Keeps textBox pointing at the same object as the base class after the object is replaced.
     */
    public void initMObject(MObject o)
    {
        super.initMObject(o);
        textBox = (MTextBox)o;
    }



    public MTextBox getTextBox()
    {
        return textBox;
    }



    public Object clone()
    {
        return new TextBoxSM(this);
    }



    /**
     * Returns 1 when the press placed a text cursor; otherwise the result of rectangle handling.
     */
    public int buttonDown(boolean dblClick, int modifiers)
    {
        MolEditor med = getEditor();
        MTextBox t = med.getFocusedMTextBox();

        if(t != null) {
            DPoint3 ptr = med.getPointerPos();
            int i = t.determinePosition(ptr,false);
            if(i>=0) {
                t.setCursorPos(i,false);
                selectingText = true;
                return 1;
            }
        }

        DPoint3 scrptrpos = med.getScreenPointerPos();
        MObject mo = med.findObjectAt(scrptrpos.x,scrptrpos.y,new double[1]);
        // The t != mo test skips the focused box, which was already tried above.
        if(t!=mo && mo!=null && mo instanceof MTextBox) {
            t = (MTextBox)mo;
            med.setFocus(t);
            DPoint3 ptr = med.getPointerPos();
            int i = t.determinePosition(ptr,false);
            if(i>=0) {
                t.setCursorPos(i,false);
                selectingText = true;
                return 1;
            }
        }

        return super.buttonDown(dblClick,modifiers);
    }



    public int buttonUp(int modifiers, boolean doHist)
    {
        MolEditor med = getEditor();
        MTextBox t = med.getFocusedMTextBox();

        if(t != null && selectingText) {
            DPoint3 ptr = med.getPointerPos();
            int i = t.determinePosition(ptr,false);
            if(i>=0) {
                t.setCursorPos(i,true);
                selectingText = false;
                return 1;
            }
        }

        int ret = super.buttonUp(modifiers, doHist);
        // A zero result whose release point equals clickPoint means a click without a drag. The
        // corners collapse to that point, an auto-size box is added, and 2 is returned.
        if(ret==0) {
            MPoint p = med.getMPointerPos(false);
            if(startPoint!=null && clickPoint!=null && p.equals(clickPoint)) {
                startPoint = null;
                clickPoint = null;
                setCorners(p,p);
                t = (MTextBox)newRectangle();
                t.setAutoSize(true);
                addObject(t);
                return 2;
            }
        }
        return ret;
    }



    /**
     * Pointer moves are always reported as handled, with no action.
     */
    public boolean pointerMove(int modifiers)
    {
        return true;
    }



    public boolean pointerDrag(int modifiers)
    {
        MolEditor med = getEditor();
        MTextBox t = med.getFocusedMTextBox();

        if(t != null && selectingText) {
            DPoint3 ptr = med.getPointerPos();
            int i = t.determinePosition(ptr,true);
            if(i>=0) {
                t.setCursorPos(i,true);
                return true;
            }
        }
        return super.pointerDrag(modifiers);
    }



    /**
     * Copy-drags are consumed with no action.
     */
    public boolean pointerCopyDrag(int modifiers)
    {
        return true;
    }



    /**
     * Focusing the new box makes it the focused text box that the next buttonDown tests first.
     */
    protected void addObject(MObject o)
    {
        super.addObject(o);
        MolEditor med = getEditor();
        med.setFocus(o);
    }



    /**
     * Writes nothing but a version byte, so selectingText is not stored.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException
    {
        int version = 0;
        oos.writeByte(version);
    }



    private void readObject(ObjectInputStream ois)
    throws ClassNotFoundException, IOException
    {
        int version = ois.readByte();
        // Only version 0 can be read, and any larger version byte is rejected.
        if(version > 0) {
            throw new IOException(
            "Cannot deserialize sketcher object with future version (" + version + ")");
        }
        textBox = (MTextBox)getMObject();
    }


}
