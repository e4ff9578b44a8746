package beldetia.marvin.sketch.swing;

import beldetia.struc.MObject;

import javax.swing.JMenuBar;

/**
 * Editor of a graphics object of the sketcher (such as a text box), loaded by name when an object
 * of its kind gets the focus. The sketch panel calls {@link #init} once, then
 * {@link #createMenuBar}; {@link #setMObject} each time the focused object changes, and
 * {@link #beginEditing} / {@link #endEditing} when editing starts and stops.
 */
public abstract class MObjectEditor
{
    /**
     * Connects the editor to the sketch panel and builds its actions.
     */
    public abstract void init(SketchPanel skpan);

    /**
     * Creates the menu bar shown while an object is edited.
     */
    public abstract JMenuBar createMenuBar();

    /**
     * Sets the edited object.
     */
    public abstract void setMObject(MObject o);

    /**
     * Called when editing starts (shows the editor's tools).
     */
    public abstract void beginEditing();

    /**
     * Called when editing ends (hides the editor's tools).
     */
    public abstract void endEditing();

    /**
     * Brings the editor's controls up to date with the edited object.
     */
    public abstract void update();
}
