package beldetia.marvin.beans;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.swing.JFrame;

/**
 * A frame holding an {@link MSketchPane} (pack and show it as any frame). Serializing it
 * writes only the pane (whose own serialized form is its document and settings); reading it
 * back puts the read pane into a new frame.
 */
public class MSketch extends JFrame implements Externalizable {

    private static final long serialVersionUID = -2938771025518745094L;

    private MSketchPane sketchPane;

    /**
     * An empty frame, used when the frame is read back.
     */
    public MSketch() {
        super("MarvinSketch " + MarvinPane.VERSION);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    /**
     * A frame showing the given pane.
     * @param pane the pane
     */
    public MSketch(MSketchPane pane) {
        this();
        setMSketchPane(pane);
    }

    /**
     * @return the pane shown in the frame
     */
    public MSketchPane getMSketchPane() {
        return sketchPane;
    }

    private void setMSketchPane(MSketchPane pane) {
        sketchPane = pane;
        setContentPane(pane);
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(sketchPane);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        setMSketchPane((MSketchPane) in.readObject());
    }
}
