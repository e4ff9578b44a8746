package beldetia.marvin.space;

import beldetia.marvin.modules.MacroMolecule;
import beldetia.marvin.modules.MoleculeIterators;
import beldetia.marvin.space.render.Box;
import beldetia.marvin.space.render.Cylinder;
import beldetia.marvin.space.render.Disk;
import beldetia.marvin.space.render.Renderer;
import beldetia.marvin.space.render.Sphere;
import beldetia.marvin.space.util.Palette;
import beldetia.marvin.util.GeomCalc;

import java.awt.Color;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

/** This class is responsible for drawing the secondary structure elements.
 */
public class SecondaryStructureVisualizer {

    /** Default stack precision for the Cylinders used to draw the trace.
     */
    protected static final int DEFAULT_STACK_PRECISION = 1;

    /** Default radius for the Sphere and Cylinders used to draw the trace.
     */
    protected static final double DEFAULT_TRACE_RADIUS = 0.2;

    /** High precision of trace Spheres and Cylinders slices.
     */
    protected static final int DEFAULT_H_TR_SLICE_PRECISION = 10;

    /** Medium precision of trace Spheres and Cylinders slices.
     */
    protected static final int DEFAULT_M_TR_SLICE_PRECISION = 8;

    /** Low precision of trace Spheres and Cylinders slices.
     */
    protected static final int DEFAULT_L_TR_SLICE_PRECISION = 6;

    /** High stack precision for the trace Spheres (Stack precision
     * for the Cylinders is defined by the <code>DEFAULT_STACK_PRECISION</code> property.)
     */
    protected static final int DEFAULT_H_TR_JOINT_PRECISION = 12;

    /** Medium stack precision for the trace Spheres.
     */
    protected static final int DEFAULT_M_TR_JOINT_PRECISION = 10;

    /** Low stack precision for the trace Spheres.
     */
    protected static final int DEFAULT_L_TR_JOINT_PRECISION = 8;

    /** Trace draw type to draw no trace.
     */
    public static final int TRACE_DRAWTYPE_NONE = 10;

    /** Trace draw type to draw a wire-trace.
     */
    public static final int TRACE_DRAWTYPE_WIRE = 11;

    /** Trace draw type to draw solid shaded trace.
     */
    public static final int TRACE_DRAWTYPE_SHADED = 12;

    /** Default High 'wall' precision of tubes used to draw the Tube and Cartoon component.
     */
    protected static final int DEFAULT_H_TUBE_PRECISION = 10;

    /** Default Medium 'wall' precision of tubes used to draw the Tube and Cartoon component.
     */
    protected static final int DEFAULT_M_TUBE_PRECISION = 8;

    /** Default Low 'wall' precision of tubes used to draw the Tube and Cartoon component.
     */
    protected static final int DEFAULT_L_TUBE_PRECISION = 6;

    /** Default radius of tubes used to draw the Tube and Cartoon component.
     */
    protected static final double DEFAULT_TUBE_RADIUS = 0.2;

    /** Tube draw type to draw no Tube element.
     */
    public static final int TUBE_DRAWTYPE_NONE = 20;

    /** Tube draw type to draw a wire-tube.
     */
    public static final int TUBE_DRAWTYPE_WIRE = 21;

    /** Tube draw type to draw solid shaded tube.
     */
    public static final int TUBE_DRAWTYPE_SHADED = 22;

    /** Cartoon draw type to draw no Cartoon element.
     */
    public static final int CARTOON_DRAWTYPE_NONE = 30;

    /** Cartoon draw type to draw pipe-and-plank cartoon representation.
     */
    public static final int CARTOON_DRAWTYPE_PIPE_AND_PLANK = 31;

    /** Cartoon draw type to draw solid shaded cartoon (default mode).
     */
    public static final int CARTOON_DRAWTYPE_SHADED = 32;

    /** Default radius of tube used to draw the other elements (loop, turn) of the cartoon representation.
     */
    protected static final double DEFAULT_CARTOON_RADIUS = 0.2;

    /** Default radius of helix tube used to draw alpha helices.
     */
    protected static final double DEFAULT_HELIX_RADIUS = 1.0;

    /** High precision of tube used to draw alpha helices.
     */
    protected static final int DEFAULT_H_HELIX_PRECISION = 14;

    /** Medium precision of tube used to draw alpha helices.
     */
    protected static final int DEFAULT_M_HELIX_PRECISION = 10;

    /** Low precision of tube used to draw alpha helices.
     */
    protected static final int DEFAULT_L_HELIX_PRECISION = 8;

    /** Default width of planks used to draw beta sheets.
     */
    protected static final double DEFAULT_PLANK_WIDTH = 2.0f;

    /** Default thickness of planks used to draw beta sheets.
     */
    protected static final double DEFAULT_PLANK_THICKNESS = 1.0f;

    /** Default radius of pipes used to draw alpha helices.
     */
    protected static final double DEFAULT_PIPE_RADIUS = 2.0f;

    /** High slice precision of pipes used to draw alpha helices.
     */
    protected static final int DEFAULT_H_PIPE_SLICE_PRECISION = 20;

    /** Medium slice precision of pipes used to draw alpha helices.
     */
    protected static final int DEFAULT_M_PIPE_SLICE_PRECISION = 14;

    /** Low slice precision of pipes used to draw alpha helices.
     */
    protected static final int DEFAULT_L_PIPE_SLICE_PRECISION = 8;


    /** Reference to the <code>SecondaryStructureComponent</code>
     * that owns this instance.
     */
    SecondaryStructureComponent ssc = null;

    /** Protein object representing the protein to be visualized.
     */
    MacroMolecule.Protein protein = null;

    /** Atom properties of the protein.
     * Used when coloring by residue type, secondary structure or b factor.
     */
    MoleculeIterators.AtomPropertyInterface props;

    /** CAlpha atoms of the protein.
     */
    MoleculeIterators.AtomIteratorInterface catoms = null;

    /** Total number of calpha atoms of the protein.
     */
    protected int alphaCount;

    /** CardinalSpline object, that contains curve's data.
     */
    private CardinalSpline curve;

    /** Vectors representing C alpha atoms.
     * Needed to draw trace and tube.
     */
    private int[] calphaAtoms;

    /** An int array containing calpha atom types (HELIX, STRAND, LOOP, etc.).
     * Needed when generate tube and cartoon.
     */
    private int[] calphaAtomTypes;

    /** An int array containing the indices of calpha atoms.
     * Needed when generate tube.
     */
    private int[] calphaIndices;

    /** Vectors representing curve points in 3d between calpha atoms.
     */
    private int[] curvePoints;

    /** Vectors representing curve tangents in 3d.
     */
    private int[] curveTangents;

    /** Precision of the generated curve,
     * i.e. the number of curve points generated between two consecutive calpha atoms.
     */
    private int cprec;

    /** Chain number used for coloring by chain.
     */
    private int chainNumber;

    /** Color type for rainbow coloring.
     */
    public static int RAINBOW_MODE = 11;

    /** Color type for coloring by b factor.
     */
    public static int B_FACTOR_MODE = 12;

    /** Rainbow palette reference.
     */
    private Palette rainbowPalette = null;

    /** index of the start of rainbow palette.
     */
    private int startIndex = 0;

    /** Palette used to draw atoms by b factor.
     */
    private Palette bfactorPalette = null;

    /** Reference to a <code>GL</code> object and a <code>GLU</code> object, to use OpenGL.
     */
    protected GL gl = null;
    protected GLU glu = null;

   /** Whether SecondaryStructureVisualizer object is initialised.
    * This boolean needed because generating the display lists requires a valid gl, which is not given in constructor.
    */
    private boolean initialised = false;

    /** Drawing type of trace (OFF, WIRE, SHADED).
     */
    protected int traceDrawType = TRACE_DRAWTYPE_NONE;

    /** Drawing type of cartoon tube (OFF, WIRE, SHADED).
     */
    protected int tubeDrawType = TUBE_DRAWTYPE_NONE;

    /** Drawing type of cartoon (OFF, PIPE AND PLANK, SHADED).
     */
    protected int cartoonDrawType = CARTOON_DRAWTYPE_SHADED;

    /** Trace color type (chain, residue, secondary structure...).
     */
    private int traceColorType = 5;

    /** Tube color type (chain, residue, secondary structure...).
     */
    private int tubeColorType = 5;

    /** Cartoon color type (chain, residue, secondary structure...).
     */
    private int cartoonColorType = 5;


    //trace display data
    /** Sphere used to draw a trace joint.
     * @see Sphere
     */
    protected Sphere traceJoint = null;

    /** Global display list for the 'shaded' representation of trace.
     */
    protected int traceGlobalCylinderDlist = 0;

    /** Only one cylinder with 0.0f, 0.0f, 0.0f position and height of 1.0f in the global direction.
     */
    protected int traceOneCylinderDlist = 0;

    /** Only one joint with 0.0f, 0.0f, 0.0f position.
     */
    protected int traceOneJointDlist = 0;

    /** Global display list of 'shaded' trace joints.
     */
    protected int traceJointDlist = 0;

    /** precision of the Spheres used to draw a trace joint.
     */
    protected int traceJointPrecision = DEFAULT_M_TR_JOINT_PRECISION;

    /** radius of the Spheres used to draw a trace joint.
     */
    protected double traceJointRadius = 0.195;

    protected Cylinder traceCylinder = null;

    /** precision of the Cylinders used to draw a trace.
     */
    protected int traceCylinderSlicePrecision = DEFAULT_M_TR_SLICE_PRECISION;

    /** stack precision of the Cylinders used to draw a trace.
     */
    protected int traceCylinderStackPrecision = DEFAULT_STACK_PRECISION;

    /** radius of the Cylinders used to draw a trace.
     */
    protected double traceCylinderRadius = DEFAULT_TRACE_RADIUS;


    //tube data
    /** Display list used to draw tube.
     * @see TubeVisualizer
     */
    protected int tubeDisplayList = 0;

    /** radius of the tube.
     */
    protected double tubeCylinderRadius = DEFAULT_TUBE_RADIUS;

    /** how many faces will be on a slice (slice could be thought as a cross-section of the tube).
     */
    protected int tubePrecision = DEFAULT_M_TUBE_PRECISION;


    //cartoon data
    /** radius of the cartoon tube (in case of loops and turns)
     * @see CartoonOtherVisualizer
     */
    protected double cartoonRadius = DEFAULT_CARTOON_RADIUS;

    /** Display list generated in CartoonOtherVisualizer class.
     *  Used to store cartoon tube (in case of loops and turns) into a list.
     * @see CartoonOtherVisualizer
     */
    protected int cartoonOtherList = 0;

    /** how many faces will be on a slice (slice could be thought as a cross-section of the tube)
     * in case of drawing cartoon tube.
     */
    protected int cartoonPrecision = DEFAULT_M_TUBE_PRECISION;

    //helical structures data
    /** Radius of tube used to draw helical structures, alpha helices.
     * @see HelixTubeVisualizer
     */
    protected double helixRadius = DEFAULT_HELIX_RADIUS;

    /** Display list generated in HelixTubeVisualizer class.
     * Used to store helical structures (alpha helices) into a list.
     * @see HelixTubeVisualizer
     */
    protected int helixList = 0;

    /** how many faces will be on a slice (slice could be thought as a cross-section of the tube)
     * of the helical structure (alpha helices).
     */
    protected int helixPrecision = DEFAULT_M_HELIX_PRECISION;

    //planks data
    /** Box used to draw plank.
     * @see Box
     */
    protected Box plankBox = null;

    /** Display list used to draw only one box.
     * This list is needed because this Box will be drawn a lot of times on different positions.
     * @see Box
     */
    protected int plankOneBoxDlist = 0;

    /** Display list to draw planks (beta sheets) into a list.
     */
    protected int plankDlist = 0;

    /** Width of the plank used to draw beta sheet strands.
     */
    protected double plankWidth = DEFAULT_PLANK_WIDTH;

    /** Thickness of the plank used to draw beta sheet strands.
     */
    protected double plankThickness = DEFAULT_PLANK_THICKNESS;

    //pipes data
    /** Cylinder used to draw pipe.
     * @see Cylinder
     */
    protected Cylinder pipeCylinder = null;

    /** Display list used to draw only one pipe.
     * This list is needed because this Pipe will be drawn a lot of times on different positions.
     * @see Cylinder
     */
    protected int pipeOneCylinderList = 0;

    /** Display list to draw pipes (alpha helices) into a list.
     */
    protected int pipeDlist = 0;

    /** Radius of the pipe used to draw alpha helices.
     */
    protected double pipeRadius = DEFAULT_PIPE_RADIUS;

    /** Slice precision of the pipe used to draw alpha helices.
     */
    protected int pipePrecision = DEFAULT_M_PIPE_SLICE_PRECISION;

    /** Disk used on the upper face of the pipe.
     * @see Disk
     */
    protected Disk pipeUpperDisk = null;

    /** Disk used on the lower face of the pipe.
     * @see Disk
     */
    protected Disk pipeLowerDisk = null;

    /** Display list used to draw only the disk on the upper end of a pipe.
     */
    protected int pipeUpperDiskDlist = 0;

     /** Display list used to draw only the disk on the lower end of a pipe.
     */
    protected int pipeLowerDiskDlist = 0;


    //necessary boolean to determine the list generation.
    /** Boolean which indicates whether need to recreated elements list.
     * This must be true if precision or other geometry parameter has been changed.
     * @see #setQuality(int)
     */
    private boolean needRecreateTraceElementLists = false;


    /** Boolean which indicates whether need to recreated trace lists.
     * This must be true if color has changed.
     */
    private boolean needRecreateTraceLists = true;

    /** Boolean which indicates whether need to recreated tube lists.
     * This must be true if color has changed.
     * @see #setColorType(int)
     */
    private boolean needRecreateTubeLists = true;

    /** Boolean which indicates whether need to cartoon helix tube lists.
     * This must be true if color has changed.
     * @see #setColorType(int)
     */
    private boolean needRecreateCartoonLists = true;

    /** Boolean which indicates whether need to cartoon pipe and plank lists.
     * This must be true if color has changed.
     * @see #setColorType(int)
     */
    private boolean needRecreatePipeAndPlankLists = true;

    /** Boolean which indicates whether need to recreated pipe.
     * Must be true if geometry parameters has been changed.
     * @see #setQuality(int)
     */
    private boolean needRecreatePipe = false;

    /** Boolean which indicates whether need to recreated tube.
     * Must be true if geometry parameters has been changed.
     * @see #setQuality(int)
     */
    private boolean needRecreateTube = false;

    /** Boolean which indicates whether need to recreated cartoon (other) tube.
     * Must be true if geometry parameters has been changed.
     * @see #setQuality(int)
     */
    private boolean needRecreateCartoon = false;

    /** Boolean which indicates whether need to recreated helix tube.
     * Must be true if geometry parameters has been changed.
     * @see #setQuality(int)
     */
    private boolean needRecreateHelix = false;

    /** Tube data for helices in cartoon representation.
     * @see #generateHelixDisplayList()
     */
    HelixTubeVisualizer helixVisualizer = new HelixTubeVisualizer();

    /** Tube data for other elements (loop, turn, etc.) in cartoon representation.
     * @see #generateCartoonOtherDisplayList()
     */
    CartoonOtherVisualizer cartoonOtherVisualizer = new CartoonOtherVisualizer();

    /** Tube data for tube representation.
     * @see #generateTubeDisplayList()
     */
    TubeVisualizer tubeVisualizer = new TubeVisualizer();

    /** Constant color, which is used when color is by 'constant'. Default value is 127, 127, 127.
     *  @see #setConstantColor(byte, byte, byte)
     *  @see #tubeColorType
     *  @see #traceColorType
     */
    private byte[] constantColor = new byte[]{127, 127, 127};

    /** Quality, default value is 2 which is the medium quality.
     */
    protected int quality = 2;

    /** Constructs a new <code>SecondaryStructureVisualizer</code> from the given Protein and <code>SecondaryStructureComponent</code>.
     * Retrieve from the <code>Protein</code> needed informations (atoms, residues, secondary structures, etc.).
     * @param p Protein object representing the protein to be visualized.
     * @param ssc the <code>SecondaryStructureComponent</code> that owns this instance.
     */
    public SecondaryStructureVisualizer(MacroMolecule.Protein p, SecondaryStructureComponent ssc) {
        // The calpha coordinates are copied into new GeomCalc vectors once. The curve and all tube
        // geometry come from this copy.
        this.ssc = ssc;
        protein = p;
        props = protein.getAtomProperty();
        catoms = p.getCAlphaAtomIterator();
        alphaCount = catoms.getCount();

        int i = 0;
        calphaAtoms = new int[alphaCount];
        calphaAtomTypes = new int[alphaCount];
        calphaIndices = new int[alphaCount];
        int structureIdx = 0;
        catoms.reset();

        while(catoms.hasNext()) {
            // Atoms whose x is positive infinity are left out of the three arrays. i counts only
            // accepted atoms, while catoms.current() indexes every atom.
            if(catoms.getX() != Float.POSITIVE_INFINITY) {
                calphaAtoms[i] = GeomCalc.newVector(catoms.getX(), catoms.getY(), catoms.getZ());
                calphaAtomTypes[i] = catoms.getSecondaryStructureType();
                calphaIndices[i] = catoms.current();

                // 2: helix, 3: strand
                if((i > 0) && (calphaAtomTypes[i] != calphaAtomTypes[i - 1]) && ((calphaAtomTypes[i] == 2) || (calphaAtomTypes[i] == 3))) {
                    structureIdx++;
                }
                i++;
            }
            catoms.next();
        }

        // getCurve must run before getTangents, because the tangent array is allocated and filled
        // by getCurve.
        curve = new CardinalSpline(calphaAtoms);
        curvePoints = curve.getCurve();
        curveTangents = curve.getTangents();
        // There are cprec curve points per calpha span, so curve point i belongs to calpha i /
        // cprec. For example, with 10, point 37 belongs to atom 3.
        cprec = curve.getPrecision();
    }

    /** Releases resources and removes needless object references.
     */
    public void onRemove() {
        int i;

        // Vectors are GeomCalc handles and are freed explicitly. Dropping the array references
        // alone does not release them.
        for(i = 0; i < calphaAtoms.length; i++) {
            GeomCalc.deleteVector(calphaAtoms[i]);
        }

        // curvePoints and curveTangents have the same length, so one loop frees both.
        for(i = 0; i < curvePoints.length; i++) {
            GeomCalc.deleteVector(curvePoints[i]);
            GeomCalc.deleteVector(curveTangents[i]);
        }

        // Frees the spline's own b vectors; its curve and tangent vectors are the ones freed
        // above.
        curve.onRemove();

        // GL display lists are not released by this method.
        ssc = null;
        protein = null;
        props = null;
        catoms = null;
        calphaAtoms = null;
        calphaAtomTypes = null;
        calphaIndices = null;
        curve = null;
        curvePoints = null;
        curveTangents = null;
        rainbowPalette = null;
        bfactorPalette = null;
        constantColor = null;
        helixVisualizer = null;
        cartoonOtherVisualizer = null;
        tubeVisualizer = null;

        traceJoint = null;
        traceCylinder = null;
        plankBox = null;
        pipeCylinder = null;
        pipeUpperDisk = null;
        pipeLowerDisk = null;
    }

    /** Returns the list of the <code>ComponentElement</code>s that can be labeled.
     * It is called when adding labels.
     * @param labeltype indicates what type of labels
     * @return the array of the labeled entities from this component
     * @see ComponentElement
     */
    public ComponentElement[] getLabelInformation(String labeltype) {
        // Only "SecondaryStructure", compared ignoring case, yields elements; any other label type
        // gives an empty array. labeltype must not be null.
        if(!(labeltype.equalsIgnoreCase("SecondaryStructure")))
            return new ComponentElement[0];

        int i;
        // Sized by the calpha count as an upper bound, with one entry per helix and sheet; trimmed
        // to the used length at the end.
        ComponentElement[] ce = new ComponentElement[catoms.getCount()];
        i = 0;

        MacroMolecule.Protein.HelixIterator hi = protein.getHelixIterator();
        while(hi.hasNext()) {
            MacroMolecule.Protein.Helix h = hi.next();
            MacroMolecule.Protein.CAlphaAtomIterator ha = h.getCAlphaAtomIterator();
            ha.reset();
            ce[i] = new ComponentElement(ssc, 1, 0);
            ce[i].setDescription(h.getLabel());
            // The label sits at the first calpha atom of the helix, read right after reset.
            ce[i].setCoordinates(new float[]{ha.getX(), ha.getY(), ha.getZ()});

            byte[] c = Colors.getSecondaryTypeColor(2);
            // Doubling maps a byte component of 0..127 onto 0..254 for java.awt.Color, e.g. 127
            // becomes 254. A negative component would make the constructor throw
            // IllegalArgumentException.
            ce[i].setColor(new Color(c[0] * 2, c[1] * 2, c[2] * 2));
            i++;
        }

        MacroMolecule.Protein.SheetIterator si = protein.getSheetIterator();
        while(si.hasNext()) {
            MacroMolecule.Protein.Sheet s = si.next();
            MacroMolecule.Protein.CAlphaAtomIterator sa = s.getCAlphaAtomIterator();
            sa.reset();
            ce[i] = new ComponentElement(ssc, 1, 0);
            ce[i].setDescription(s.getLabel());
            ce[i].setCoordinates(new float[]{sa.getX(), sa.getY(), sa.getZ()});
            byte[] c = Colors.getSecondaryTypeColor(3);
            ce[i].setColor(new Color(c[0] * 2, c[1] * 2, c[2] * 2));
            i++;
        }

        ComponentElement[] ret = new ComponentElement[i];
        System.arraycopy(ce, 0, ret, 0, i);
        return ret;
    }

    /** Sets the <code>GL</code> and the <code>GLU</code> objects used for drawing.
     */
    public void setGL(GL gl, GLU glu) {
        // The display list ids are generated on the first draw in the context that is current
        // then. draw does nothing while gl is null.
        this.gl = gl;
        this.glu = glu;
    }

    /** Public interface method for <code>SecondaryStructureVisualizer</code> to draw the secondary structure elements.
     */
    public void draw() {
        if(gl == null)
            return;

        // Initialisation waits for the first draw, because generating display lists needs a valid
        // gl, which the constructor does not get.
        if(initialised == false) {
            initDraw();
        }

        // Lists are rebuilt before the glCallList calls below so each frame runs current geometry
        // and colors; only lists of the active draw types are rebuilt.
        generateNecessaryLists();

        //draw the trace
        if(traceDrawType == TRACE_DRAWTYPE_WIRE) {
            // Wire modes are issued directly every frame rather than compiled, so they pick up
            // color changes on the next frame.
            drawWireTrace();
        } else if(traceDrawType == TRACE_DRAWTYPE_SHADED) {
            gl.glCallList(traceGlobalCylinderDlist);
            gl.glCallList(traceJointDlist);
        }

        //draw the tube
        if(tubeDrawType == TUBE_DRAWTYPE_WIRE) {
            drawWireTube();
        } else if(tubeDrawType == TUBE_DRAWTYPE_SHADED) {
            gl.glCallList(tubeDisplayList);
        }

        //draw cartoon (pipe and plank)
        if(cartoonDrawType == CARTOON_DRAWTYPE_SHADED) {
        } else if(cartoonDrawType == CARTOON_DRAWTYPE_PIPE_AND_PLANK) {
            // Loop and turn tube first, then planks, then pipes; all three lists come from
            // generateNecessaryLists.
            gl.glCallList(cartoonOtherList);
            gl.glCallList(plankDlist);
            gl.glCallList(pipeDlist);
        }
    }

    /** Sets a drawing property (trace, tube or cartoon draw type).
     * @param prop String containing the property name.
     * @param value String containing the property value.
     */
    public void setDrawProperty(String prop, String value) {
        // "Off", "Wire", "Shaded" and "PipeAndPlank" match case-sensitively; "true" and "false"
        // ignore case. Any other value leaves the type unchanged. "true" selects shaded for trace
        // and tube.
        if(prop.equals("Trace")) {
            if(value.equals("Off") || value.equalsIgnoreCase("false")) {
                traceDrawType = TRACE_DRAWTYPE_NONE;
            } else if(value.equalsIgnoreCase("true")) {
                traceDrawType = TRACE_DRAWTYPE_SHADED;
            } else if(value.equals("Wire")) {
                traceDrawType = TRACE_DRAWTYPE_WIRE;
            } else if(value.equals("Shaded")) {
                traceDrawType = TRACE_DRAWTYPE_SHADED;
            }
        } else if(prop.equals("Tube")) {
            if(value.equals("Off") || value.equalsIgnoreCase("false")) {
                tubeDrawType = TUBE_DRAWTYPE_NONE;
            } else if(value.equalsIgnoreCase("true")) {
                tubeDrawType = TUBE_DRAWTYPE_SHADED;
            } else if(value.equals("Wire")) {
                tubeDrawType = TUBE_DRAWTYPE_WIRE;
            } else if(value.equals("Shaded")) {
                tubeDrawType = TUBE_DRAWTYPE_SHADED;
            }
        } else if(prop.equals("Cartoon")) {
            if(value.equals("Off") || value.equalsIgnoreCase("false")) {
                cartoonDrawType = CARTOON_DRAWTYPE_NONE;
            } else if(value.equalsIgnoreCase("true")) {
            } else if(value.equals("PipeAndPlank")) {
                cartoonDrawType = CARTOON_DRAWTYPE_PIPE_AND_PLANK;
            } else if(value.equals("Shaded")) {
            }
        }
    }

    /** Sets the color type of trace, tube and cartoon. Default is coloring by secondary structure.
     * @param colorType int new color type.
     */
    public void setColorType(int colorType) {
        // One color type is shared by trace, tube and cartoon.
        this.traceColorType = colorType;
        this.tubeColorType = colorType;
        this.cartoonColorType = colorType;

        // Lists are only flagged here and rebuilt in the next draw, and only for the active draw
        // types. Flags for inactive types stay set until those types are drawn.
        needRecreateTraceLists = true;
        needRecreateTubeLists = true;
        needRecreateCartoonLists = true;
        needRecreatePipeAndPlankLists = true;
    }

    /** Sets chain number for tube color (chain coloring).
     * @param c calling chain number.
     */
    public void setChainNumber(int c) {
        // No list is flagged, so compiled lists show the new chain color only after their next
        // rebuild.
        chainNumber = c;
    }

    /** Sets constant color for trace, tube and cartoon (when color setting is 'constant').
     * @param r byte red color component.
     * @param g byte green color component.
     * @param b byte blue color component.
     */
    public void setConstantColor(byte r, byte g, byte b) {
        // Writes into the shared array in place, so every holder of this array sees the change.
        // Compiled lists keep the old color until they are rebuilt.
        constantColor[0] = r;
        constantColor[1] = g;
        constantColor[2] = b;
    }

    /** Sets the drawing quality (1: low, 2: medium, 3: high).
     * @param quality the new quality.
     */
    public void setQuality(int quality) {
        // Repeating the current quality does nothing, so no list is rebuilt.
        if(this.quality == quality) {
            return;
        }

        // Values other than 1, 2 and 3 are stored but leave every precision unchanged, while the
        // rebuild flags below are still set.
        this.quality = quality;

        if(quality == 2) {
            traceCylinderSlicePrecision = DEFAULT_M_TR_SLICE_PRECISION;
            traceJointPrecision = DEFAULT_M_TR_JOINT_PRECISION;
            pipePrecision = DEFAULT_M_PIPE_SLICE_PRECISION;
            tubePrecision = DEFAULT_M_TUBE_PRECISION;
            helixPrecision = DEFAULT_M_HELIX_PRECISION;
            cartoonPrecision = DEFAULT_M_TUBE_PRECISION;
        } else if(quality == 3) {
            traceCylinderSlicePrecision = DEFAULT_H_TR_SLICE_PRECISION;
            traceJointPrecision = DEFAULT_H_TR_JOINT_PRECISION;
            pipePrecision = DEFAULT_H_PIPE_SLICE_PRECISION;
            tubePrecision = DEFAULT_H_TUBE_PRECISION;
            helixPrecision = DEFAULT_H_HELIX_PRECISION;
            cartoonPrecision = DEFAULT_H_TUBE_PRECISION;
        } else if(quality == 1) {
            traceCylinderSlicePrecision = DEFAULT_L_TR_SLICE_PRECISION;
            traceJointPrecision = DEFAULT_L_TR_JOINT_PRECISION;
            pipePrecision = DEFAULT_L_PIPE_SLICE_PRECISION;
            tubePrecision = DEFAULT_L_TUBE_PRECISION;
            helixPrecision = DEFAULT_L_HELIX_PRECISION;
            cartoonPrecision = DEFAULT_L_TUBE_PRECISION;
        }

        // The global trace lists are not flagged. They call the joint and cylinder lists by id,
        // and generateTraceElementLists recompiles those ids in place.
        needRecreateTraceElementLists = true;
        needRecreatePipe = true;
        needRecreateTube = true;
        needRecreateHelix = true;
        needRecreateCartoon = true;

        needRecreateCartoonLists = true;
        needRecreatePipeAndPlankLists = true;
        needRecreateTubeLists = true;
    }

    /** Sets the given palette to be used by trace, tube and cartoon, if color is 'by rainbow'.
     * @param startIndex index of the first color used in the palette.
     * @param pal Palette containing the rainbow colors.
     */
    public void setRainbowPalette(int startIndex, Palette pal) {
        // No list is flagged here. Compiled lists use the new palette after their next rebuild;
        // wire modes use it on the next frame.
        rainbowPalette = pal;
        this.startIndex = startIndex;
    }

    /** Sets the given palette to be used for colors, if color is 'by b factor'.
     * @param pal Palette containing the b factor colors.
     */
    public void setBFactorPalette(Palette pal) {
        bfactorPalette = pal;
    }

    /** Deletes the display lists.
     */
    private void deleteListIndices() {
        // Without a GL object the ids cannot be released, so this only reports and returns.
        if(gl == null) {
            System.out.println("GL is null in finalize, error delete display lists.");
            return;
        }

        // Ids that were never generated are still 0. OpenGL ignores names that are not lists, so
        // deleting them has no effect.
        gl.glDeleteLists(traceGlobalCylinderDlist, 1);
        gl.glDeleteLists(traceOneCylinderDlist, 1);
        gl.glDeleteLists(traceOneJointDlist, 1);
        gl.glDeleteLists(traceJointDlist, 1);
        gl.glDeleteLists(tubeDisplayList, 1);

        gl.glDeleteLists(cartoonOtherList, 1);
        gl.glDeleteLists(helixList, 1);

        gl.glDeleteLists(plankDlist, 1);
        gl.glDeleteLists(plankOneBoxDlist, 1);

        gl.glDeleteLists(pipeDlist, 1);
        gl.glDeleteLists(pipeOneCylinderList, 1);
        gl.glDeleteLists(pipeUpperDiskDlist, 1);
        gl.glDeleteLists(pipeLowerDiskDlist, 1);
    }

    /** Responsible for generate necessary display lists.
     * Needed lists depend on the <code>drawType</code> and the color type.
     * @see #TRACE_DRAWTYPE_NONE
     * @see #TRACE_DRAWTYPE_WIRE
     * @see #TRACE_DRAWTYPE_SHADED
     * @see #TUBE_DRAWTYPE_NONE
     * @see #TUBE_DRAWTYPE_WIRE
     * @see #TUBE_DRAWTYPE_SHADED
     * @see #CARTOON_DRAWTYPE_NONE
     * @see #CARTOON_DRAWTYPE_PIPE_AND_PLANK
     * @see #CARTOON_DRAWTYPE_SHADED
     */
    private void generateNecessaryLists() {
        if(traceDrawType == TRACE_DRAWTYPE_SHADED) {
            //generate lists only if necessary
            if(needRecreateTraceElementLists) {
                generateTraceElementLists();
                needRecreateTraceElementLists = false;
            }
            if(needRecreateTraceLists) {
                generateTraceGlobalCylinderDlist();
                generateTraceJointDlist();
                needRecreateTraceLists = false;
            }
        }
        if(tubeDrawType == TUBE_DRAWTYPE_SHADED) {
            if(needRecreateTubeLists) {
                generateTubeDisplayList();
                needRecreateTubeLists = false;
            }
        }

        if(cartoonDrawType == CARTOON_DRAWTYPE_SHADED) {
        }
        if(cartoonDrawType == CARTOON_DRAWTYPE_PIPE_AND_PLANK) {
            // generatePipe rebuilds the single cylinder and cap disks that pipeDlist calls, so it
            // runs before the pipe list.
            if(needRecreatePipe) {
                generatePipe();
                needRecreatePipe = false;
            }
            if(needRecreatePipeAndPlankLists) {
                generateCartoonOtherDisplayList();
                generatePlankDisplayList();
                generatePipeDisplayList();
                needRecreatePipeAndPlankLists = false;
            }

        }
    }

    /** Called before the first draw, responsible for drawing preparations: initializing and generating display lists.
     */
    private void initDraw() {
        //set color to every HelixTubeVisualizer object
        helixVisualizer.setTubeColor(Colors.getSecondaryTypeColor(2));

        // The precision is copied into the helix visualizer at initialisation.
        helixVisualizer.setPrecision(helixPrecision);

        // Ids are generated before anything is compiled, because every generate method compiles
        // into these ids.
        setListIndices();

        // Trace elements, the plank box and the pipe parts are built here, so their flags start
        // false. Color-dependent lists start flagged and are built by the first
        // generateNecessaryLists.
        generateTraceElementLists();
        generateCartoonElementLists();

        generatePipe();

        initialised = true;
    }

    /** Sets integer indices for display lists.
     */
    private void setListIndices() {
        // Each glGenLists(1) reserves one list name in the current context; OpenGL returns 0 if it
        // cannot.
        traceGlobalCylinderDlist = gl.glGenLists(1);

        traceOneCylinderDlist = gl.glGenLists(1);
        traceOneJointDlist = gl.glGenLists(1);
        traceJointDlist = gl.glGenLists(1);

        tubeDisplayList = gl.glGenLists(1);

        cartoonOtherList = gl.glGenLists(1);
        helixList = gl.glGenLists(1);

        plankDlist = gl.glGenLists(1);
        plankOneBoxDlist = gl.glGenLists(1);

        pipeDlist = gl.glGenLists(1);
        pipeOneCylinderList = gl.glGenLists(1);
        pipeUpperDiskDlist = gl.glGenLists(1);
        pipeLowerDiskDlist = gl.glGenLists(1);

    }

    /** Responsible for draw wire trace.
     */
    private void drawWireTrace() {
        // Lighting is off so glColor sets the line color directly; it is turned back on at the
        // end.
        gl.glDisable(GL.GL_LIGHTING);

        gl.glEnable(GL.GL_BLEND);
        gl.glLineWidth(2.0f);
        // The constant color is set first and stays for color type 2 and for any type setColor
        // does not handle.
        gl.glColor3bv(constantColor, 0);
        gl.glBegin(GL.GL_LINE_STRIP);

        int i = 0;
        // The rainbow index counts every calpha atom from catoms, the same count
        // setRainbowColor(CAlphaAtomIterator) uses.
        catoms.reset();
        while(catoms.hasNext()) {
            // 2: constant color
            if(traceColorType == RAINBOW_MODE)
                setRainbowColor(i);
            else if(traceColorType != 2)
                setColor(catoms.current(), traceColorType);

            gl.glVertex3d(catoms.getX(), catoms.getY(), catoms.getZ());
            catoms.next();
            i++;
        }
        gl.glEnd();
        gl.glDisable(GL.GL_BLEND);
        gl.glEnable(GL.GL_LIGHTING);
    }

    /** Generates the display list of the cylinders between consecutive calpha atoms of the shaded trace.
     */
    private void generateTraceGlobalCylinderDlist() {
        gl.glNewList(traceGlobalCylinderDlist, GL.GL_COMPILE);
        //trace generation
        gl.glColor3bv(constantColor, 0);

        // i starts at -1, so the first atom only records the start point. The segment ending at
        // atom k then takes rainbow index k - 1, while setColor uses atom k.
        int i = -1;
        float x = 0.0f, y = 0.0f, z = 0.0f;
        catoms.reset();
        while(catoms.hasNext()) {
            if(i == -1) {
                x = catoms.getX();
                y = catoms.getY();
                z = catoms.getZ();
            } else {
                if(traceColorType == RAINBOW_MODE)
                    setRainbowColor(i);
                else if(traceColorType != 2)
                    setColor(catoms.current(), traceColorType);

                // no cylinder between atoms farther than 4 apart
                if(Math.sqrt(Math.pow(z - catoms.getZ(), 2) + Math.pow(y - catoms.getY(), 2) + Math.pow(x - catoms.getX(), 2)) < 4)
                    drawCylinder(x, y, z, catoms.getX(), catoms.getY(), catoms.getZ(), traceOneCylinderDlist);
                // The end atom becomes the next start whether or not a cylinder was drawn. So a
                // distance of 4 or more skips just that one segment; exactly 4 is skipped too.
                x = catoms.getX();
                y = catoms.getY();
                z = catoms.getZ();
            }
            catoms.next();
            i++;
        }

        gl.glEndList();
    }

    /** Generates the display list of the joints at the calpha atoms of the shaded trace.
     */
    private void generateTraceJointDlist() {
        gl.glNewList(traceJointDlist, GL.GL_COMPILE);
        //trace generation
        gl.glColor3bv(constantColor, 0);

        int i = 0;
        catoms.reset();
        while(catoms.hasNext()) {
            if(traceColorType == RAINBOW_MODE)
                setRainbowColor(i);
            else if(traceColorType != 2)
                setColor(catoms.current(), traceColorType);

            // Each joint is the unit joint list moved to its atom. Push and pop keep the
            // translations from adding up across atoms.
            gl.glPushMatrix();
            gl.glTranslated(catoms.getX(), catoms.getY(), catoms.getZ());
            gl.glCallList(traceOneJointDlist);
            gl.glPopMatrix();

            catoms.next();
            i++;
        }

        gl.glEndList();
    }

    /** Generates the single joint and single cylinder display lists of the trace.
     */
    private void generateTraceElementLists() {
        // Recompiles the single-joint and single-cylinder lists under their existing ids. The
        // global trace lists only record glCallList of these ids, and OpenGL resolves a nested
        // call when the outer list runs. So new precision shows up without recompiling the global
        // lists.
        traceJoint = Renderer.spheres.getSphere(traceJointPrecision, traceJointRadius);
        traceJoint.generateRendererDisplayList(traceOneJointDlist, gl);

        traceCylinder = Renderer.cylinders.getCylinder(traceCylinderSlicePrecision, traceCylinderStackPrecision, traceCylinderRadius);
        traceCylinder.generateRendererDisplayList(traceOneCylinderDlist, gl);
    }

    /** Responsible for drawing wire tube.
     */
    private void drawWireTube() {
        gl.glDisable(GL.GL_LIGHTING);
        gl.glEnable(GL.GL_BLEND);
        gl.glLineWidth(3.0f);
        gl.glColor3bv(constantColor, 0);
        gl.glBegin(GL.GL_LINE_STRIP);

        // The test holds only when i is a multiple of cprec, at curve points that coincide with
        // calpha atoms. With cprec 10 the color changes at points 0, 10, 20, and the points
        // between keep it.
        for(int i = 0; i < curvePoints.length; i++) {
            // color changes only at the calpha atoms
            if((i / cprec) == ((float)i / cprec)) {
                if(tubeColorType == RAINBOW_MODE)
                    setRainbowColor(i / cprec);
                else if(tubeColorType != 2)
                    setColor(calphaIndices[i / cprec], tubeColorType);
            }
            gl.glVertex3d(GeomCalc.getX(curvePoints[i]), GeomCalc.getY(curvePoints[i]), GeomCalc.getZ(curvePoints[i]));
        }

        gl.glEnd();
        // Resets the line width after the tube's width of 3.
        gl.glLineWidth(1.0f);

        gl.glDisable(GL.GL_BLEND);
        gl.glEnable(GL.GL_LIGHTING);
    }

    private void generateTubeDisplayList() {
        // A new precision invalidates cached geometry only when it differs from the current one;
        // see setPrecision.
        if(needRecreateTube) {
            tubeVisualizer.setPrecision(tubePrecision);
            needRecreateTube = false;
        }

        // The color type is read on every rebuild, while geometry is recomputed only after a
        // precision change.
        tubeVisualizer.setTubeColorType(tubeColorType);
        tubeVisualizer.generateTubeList(tubeDisplayList);
    }

    private void generateCartoonOtherDisplayList() {
        if(needRecreateCartoon) {
            cartoonOtherVisualizer.setPrecision(cartoonPrecision);
            needRecreateCartoon = false;
        }

        cartoonOtherVisualizer.setTubeColorType(cartoonColorType);
        cartoonOtherVisualizer.generateTubeList(cartoonOtherList);
    }

    private void generateCartoonElementLists() {
        // The box is 1 long along z, so callers can stretch it to any length with a z scale.
        plankBox = new Box((float)plankWidth, (float)plankThickness, 1.0f);
        plankBox.create();
        gl.glNewList(plankOneBoxDlist, GL.GL_COMPILE);
        // position(0) rewinds the buffers so drawing starts at the first vertex. Inside a display
        // list OpenGL copies the array data at compile time, so later changes to the buffers do
        // not affect the list.
        gl.glVertexPointer(3, GL.GL_FLOAT, 0, plankBox.getVertices().position(0));
        gl.glNormalPointer(GL.GL_FLOAT, 0, plankBox.getNormals().position(0));
        gl.glDrawArrays(GL.GL_TRIANGLES, 0, plankBox.getVertexCount());
        gl.glEndList();
    }

    /** Responsible for generate list elements for the cartoon pipes which display helices in cartoon representation.
     * Creates two disks for the caps and a cylinder required for the pipe itself,
     * and creates
     * display lists for the disks and the cylinder.
     */
    private void generatePipe() {
        // The cylinder has one stack and unit height; it is stretched along z per helix.
        pipeCylinder = Renderer.cylinders.getCylinder(pipePrecision, 1, pipeRadius);
        pipeCylinder.generateRendererDisplayList(pipeOneCylinderList, gl);

        // The caps use the same radius and slice count as the cylinder so their rims match.
        pipeUpperDisk = new Disk(pipeRadius, pipePrecision, true);
        pipeUpperDisk.create();
        pipeLowerDisk = new Disk(pipeRadius, pipePrecision, false);
        pipeLowerDisk.create();
        pipeUpperDisk.generateRendererDisplayList(pipeUpperDiskDlist, gl);
        pipeLowerDisk.generateRendererDisplayList(pipeLowerDiskDlist, gl);
    }

    /** Generates the display list of the helix tubes.
     */
    private void generateHelixDisplayList() {
        if(needRecreateHelix) {
            helixVisualizer.setPrecision(helixPrecision);
            needRecreateHelix = false;
        }

        helixVisualizer.setTubeColorType(cartoonColorType);
        helixVisualizer.generateTubeList(helixList);
    }

    /** Responsible for generating display list of every cartoon pipe model (helices only) within the protein.
     */
    private void generatePipeDisplayList() {
        int dn1, dn2;
        int i, hac;

        gl.glNewList(pipeDlist, GL.GL_COMPILE);

        // 5: by secondary structure, 4: by chain, 2: constant
        if(cartoonColorType == 5)
            gl.glColor3bv(Colors.getSecondaryTypeColor(2), 0);
        else if(cartoonColorType == 4)
            gl.glColor3bv(Colors.getChainColor(chainNumber), 0);
        else if(cartoonColorType == 2)
            gl.glColor3bv(constantColor, 0);

        // The color set above stays for every helix unless a per-residue type overrides it below.
        // Other color types keep whatever GL color is current at compile time.
        MacroMolecule.Protein.HelixIterator hi = protein.getHelixIterator();
        int j = 0;
        while(hi.hasNext()) {
            i = 0;
            dn1 = -1;
            dn2 = -1;
            MacroMolecule.Protein.Helix h = hi.next();
            MacroMolecule.Protein.CAlphaAtomIterator ha = h.getCAlphaAtomIterator();
            hac = ha.getCount();
            ha.reset();
            while(ha.hasNext()) {
                // The pipe runs from the helix's second calpha atom to its last one.
                if(i == 1)
                    dn1 = GeomCalc.newVector(ha.getX(), ha.getY(), ha.getZ());
                if(i == hac - 1)
                    dn2 = GeomCalc.newVector(ha.getX(), ha.getY(), ha.getZ());
                ha.next();
                i++;
            }

            // 3: by residue
            if((cartoonColorType == 3) || (cartoonColorType == RAINBOW_MODE) || (cartoonColorType == B_FACTOR_MODE)) { //1. pipe built from per-residue pieces for coloring
                //generate unit vector
                int directionVector = GeomCalc.sub(dn2, dn1);
                GeomCalc.normalize(directionVector);

                double angle = 180 * (Math.acos(GeomCalc.getZ(directionVector))) / Math.PI;
                // Each of the hac pieces is one hac-th of the axis length. For example, a 15-long
                // axis over 10 atoms gives pieces of 1.5 at offsets 0, 1.5, ..., 13.5.
                double distance = GeomCalc.distance(dn1, dn2) / hac;

                i = 0;
                // dn2 is overwritten inside the loop, so the caps use this copy of the original
                // end point. The copy is freed after the loop.
                int originaldn2 = GeomCalc.newVector(dn2);
                ha.reset();
                while(ha.hasNext()) {
                    if(cartoonColorType == RAINBOW_MODE) {
                        setRainbowColor(ha);
                        if(i == 0) {//draw lower disk only the first pipe cylinder
                            drawPipeDisk(dn1, originaldn2, false);
                        } else if(i == (ha.getCount() * 1 - 1)) {//draw upper disk only the last pipe cylinder
                            drawPipeDisk(dn1, originaldn2, true);
                        }
                    } else { //setColor depending on colortype, e.g. for b factor
                        setColor(ha.current(), cartoonColorType);
                        if(i == 0) {//draw lower disk only the first pipe cylinder
                            drawPipeDisk(dn1, originaldn2, false);
                        } else if(i == (ha.getCount() * 1 - 1)) {//draw upper disk only the last pipe cylinder
                            drawPipeDisk(dn1, originaldn2, true);
                        }
                    }

                    gl.glPushMatrix();
                    gl.glTranslated(GeomCalc.getX(dn1), GeomCalc.getY(dn1), GeomCalc.getZ(dn1));
                    // The axis (-dy, dx, 0) is z crossed with the direction, so this rotation
                    // turns the z axis onto the helix direction.
                    gl.glRotated(angle, -GeomCalc.getY(directionVector), GeomCalc.getX(directionVector), 0);
                    // The offset is applied before the z scale, so i * distance is in world units,
                    // and the unit cylinder is then stretched to one piece.
                    gl.glTranslated(0f, 0f, i * distance);
                    gl.glScaled(1f, 1f, distance);
                    gl.glCallList(pipeOneCylinderList);
                    gl.glPopMatrix();

                    // dn1 is not changed here, so every piece is placed from the same start point.
                    GeomCalc.setVector(dn2, dn1);

                    ha.next();
                    i++;
                }
                GeomCalc.deleteVector(originaldn2);
                GeomCalc.deleteVector(directionVector);
            } else { //2. one pipe using simple translation-rotation matrices
                // Translate, rotate and z scale in one matrix take the unit cylinder from dn1 to
                // dn2. The caps are drawn after the pop, in world coordinates.
                gl.glPushMatrix();

                glTransformYEToV(dn1, dn2);
                gl.glCallList(pipeOneCylinderList);
                gl.glPopMatrix();
                drawPipeDisk(dn1, dn2, true);
                drawPipeDisk(dn1, dn2, false);
            }

            GeomCalc.deleteVector(dn1);
            GeomCalc.deleteVector(dn2);
            j++;
        }

        gl.glEndList();
    }

    /** Responsible for generating display list of every cartoon plank model (sheet) within the protein.
     */
    private void generatePlankDisplayList() {
        int dn1, dn2;
        int i, sac;

        gl.glNewList(plankDlist, GL.GL_COMPILE);

        // 5: by secondary structure, 4: by chain, 2: constant
        if(cartoonColorType == 5)
            gl.glColor3bv(Colors.getSecondaryTypeColor(3), 0);
        else if(cartoonColorType == 4)
            gl.glColor3bv(Colors.getChainColor(chainNumber), 0);
        else if(cartoonColorType == 2)
            gl.glColor3bv(constantColor, 0);

        MacroMolecule.Protein.SheetIterator si = protein.getSheetIterator();
        int j = 0;

        while(si.hasNext()) {
            i = 0;
            dn1 = -1;
            dn2 = -1;
            MacroMolecule.Protein.Sheet s = si.next();
            MacroMolecule.Protein.CAlphaAtomIterator sa = s.getCAlphaAtomIterator();
            sac = sa.getCount();

            sa.reset();
            while(sa.hasNext())//first and last calpha atom needed
            {
                // Unlike the pipe, the plank spans from the first calpha atom of the sheet to its
                // last.
                if(i == 0)
                    dn1 = GeomCalc.newVector(sa.getX(), sa.getY(), sa.getZ());
                if(i == (sac - 1))
                    dn2 = GeomCalc.newVector(sa.getX(), sa.getY(), sa.getZ());
                sa.next();
                i++;
            }

            // 3: by residue
            if((cartoonColorType == 3) || (cartoonColorType == RAINBOW_MODE) || (cartoonColorType == B_FACTOR_MODE)) { //1. plank built from per-residue pieces for coloring
                //generate unit vector
                int directionVector = GeomCalc.sub(dn2, dn1);
                GeomCalc.normalize(directionVector);

                double angle = 180 * (Math.acos(GeomCalc.getZ(directionVector))) / Math.PI;
                // The plank is split into sac equal pieces, as with pipes.
                double distance = GeomCalc.distance(dn1, dn2) / (sac);

                i = 0;
                sa.reset();
                while(sa.hasNext()) {
                    if(cartoonColorType == RAINBOW_MODE)
                        setRainbowColor(sa);
                    else
                        setColor(sa.current(), cartoonColorType);

                    gl.glPushMatrix();
                    gl.glTranslated(GeomCalc.getX(dn1), GeomCalc.getY(dn1), GeomCalc.getZ(dn1));
                    gl.glRotated(angle, -GeomCalc.getY(directionVector), GeomCalc.getX(directionVector), 0);
                    gl.glTranslated(0f, 0f, i * distance);
                    gl.glScaled(1f, 1f, distance);

                    // Shifts the box by half its width and thickness in x and y. The z scale above
                    // leaves x and y alone, so the shift stays at plank size.
                    gl.glTranslated(-plankWidth / 2, -plankThickness / 2, 0);
                    gl.glCallList(plankOneBoxDlist);

                    gl.glPopMatrix();

                    GeomCalc.setVector(dn2, dn1);

                    sa.next();
                    i++;
                }
                GeomCalc.deleteVector(directionVector);
            } else { //2. one plank using simple translation-rotation matrices
                gl.glPushMatrix();

                glTransformYEToV(dn1, dn2);
                gl.glTranslated(-plankWidth / 2, -plankThickness / 2, 0);
                gl.glCallList(plankOneBoxDlist);

                gl.glPopMatrix();
            }

            GeomCalc.deleteVector(dn1);
            GeomCalc.deleteVector(dn2);
            j++;
        }
        gl.glEndList();
    }

    /** Draws the cap disk on one end of a pipe.
     * @param n1 index of lower disc's center
     * @param n2 index of upper disc's center
     * @param upper true if drawing upper part, false if lower.
     */
    private void drawPipeDisk(int n1, int n2, boolean upper) {
        int directionVector = GeomCalc.sub(n2, n1);
        GeomCalc.normalize(directionVector);
        // Uses the same rotation as the pipe pieces, so the cap lies across the axis.
        double angle = 180 * (Math.acos(GeomCalc.getZ(directionVector))) / Math.PI;

        if(!upper) {
            gl.glPushMatrix();
            gl.glTranslated(GeomCalc.getX(n1), GeomCalc.getY(n1), GeomCalc.getZ(n1));
            gl.glRotated(angle, -GeomCalc.getY(directionVector), GeomCalc.getX(directionVector), 0);
            gl.glCallList(pipeLowerDiskDlist);
            gl.glPopMatrix();
        } else {//this is the upper disk
            // The upper cap is drawn with clockwise front faces, and counter-clockwise is restored
            // afterwards. When this runs while a list compiles, both glFrontFace calls are
            // recorded in that list.
            gl.glFrontFace(GL.GL_CW);

            gl.glPushMatrix();
            gl.glTranslated(GeomCalc.getX(n2), GeomCalc.getY(n2), GeomCalc.getZ(n2));
            gl.glRotated(angle, -GeomCalc.getY(directionVector), GeomCalc.getX(directionVector), 0);
            gl.glCallList(pipeUpperDiskDlist);
            gl.glPopMatrix();

            gl.glFrontFace(GL.GL_CCW);
        }

        // The direction is a temporary GeomCalc vector and is freed on both paths.
        GeomCalc.deleteVector(directionVector);
    }

    /** Responsible for drawing a cylinder between two points given with given coordinates.
     * @param x1 x coordinate within the first point.
     * @param y1 y coordinate within the first point.
     * @param z1 z coordinate within the first point.
     * @param x2 x coordinate within the second point.
     * @param y2 y coordinate within the second point.
     * @param z2 z coordinate within the second point.
     * @param cylinderDlist the display list id to be drawn.
     */
    private void drawCylinder(float x1, float y1, float z1, float x2, float y2, float z2, int cylinderDlist) {
        // Temporary vectors for glTransformYEToV, freed once the matrix is applied.
        int n1 = GeomCalc.newVector(x1, y1, z1);
        int n2 = GeomCalc.newVector(x2, y2, z2);

        gl.glPushMatrix();
        glTransformYEToV(n1, n2);
        gl.glCallList(cylinderDlist);
        gl.glPopMatrix();

        GeomCalc.deleteVector(n1);
        GeomCalc.deleteVector(n2);
    }

    /** Method for transform the z axis unit vector to the vector from n1 to n2.
     * This method applied within the Cylinder, Box DisplayLists.
     * @param n1 lower vector to transform.
     * @param n2 upper vector to transform.
     */
    private void glTransformYEToV(int n1, int n2) {
        // Changes the current matrix and leaves it changed. Callers push and pop around it, or
        // read it back as computeTubeCoordinates does.
        double distance = GeomCalc.distance(n1, n2);

        //generate unit direction vector
        int directionVector = GeomCalc.sub(n2, n1);
        GeomCalc.normalize(directionVector);

        double angle = 180 * (Math.acos(GeomCalc.getZ(directionVector))) / Math.PI; //calculate angle between up-vector (0,0,1) and direction-vector

        gl.glTranslated(GeomCalc.getX(n1), GeomCalc.getY(n1), GeomCalc.getZ(n1));
        // Example: n1 (0,0,0) and n2 (0,3,0) give direction (0,1,0), angle 90 and axis (-1,0,0).
        // Rotating z by 90 degrees about -x yields (0,1,0), and the z scale of 3 makes a
        // unit-height object reach n2. OpenGL applies the last call first, so the scale acts
        // before the rotation and the translation.
        gl.glRotated(angle, -GeomCalc.getY(directionVector), GeomCalc.getX(directionVector), 0);
        gl.glScaled(1f, 1f, distance);

        GeomCalc.deleteVector(directionVector);
    }

    /** Sets the GL color of the given calpha atom.
     * Color type 4 colors by chain, 3 by residue, 5 by secondary structure, B_FACTOR_MODE by b factor.
     * Otherwise the method does not modify the GL color.
     * @param i index of the calpha atom.
     * @param colorType defines the color type.
     */
    private void setColor(int i, int colorType) {
        // Any other color type, including 2 and RAINBOW_MODE, leaves the current GL color
        // untouched. That is why callers set the constant color beforehand. Type 4 ignores i and
        // uses chainNumber.
        if(colorType == 4)
            gl.glColor3bv(Colors.getChainColor(chainNumber), 0);
        else if(colorType == 3)
            gl.glColor3bv(Colors.getResidueByteColor(props.getResidueTypeId(i)), 0);
        else if(colorType == 5)
            gl.glColor3bv(Colors.getSecondaryTypeColor(props.getSecondaryStructureType(i)), 0);
        else if(colorType == B_FACTOR_MODE) {
            // bfactorPalette is read without a null check, so setBFactorPalette must run before
            // drawing with B_FACTOR_MODE.
            gl.glColor3bv(bfactorPalette.getByteColor(props.getBFactor(i)), 0);
        }
    }

    /** Sets rainbow color for trace and tube.
     * @param i index of color in the rainbow palette.
     */
    private void setRainbowColor(float i) {
        // The index may be fractional, as passed by TubeVisualizer.drawTheTube; startIndex shifts
        // it into the palette.
        gl.glColor3bv(rainbowPalette.getByteColor(startIndex + i), 0);
    }

    /** Sets rainbow color for trace and tube, depending on a <code>CAlphaAtomIterator</code>'s index.
     * @param c the <code>CAlphaAtomIterator</code> whose current residue is searched among all calpha atoms.
     */
    private void setRainbowColor(MacroMolecule.Protein.CAlphaAtomIterator c) {
        // Resets and advances the shared catoms iterator, so it must not be called while another
        // loop is walking catoms. Each call is a linear search over all calpha atoms. If no
        // residue matches, the color is left as it is.
        int i = 0;
        catoms.reset();
        while(catoms.hasNext()) {
            if(c.sameResidue(c.current(), catoms.current())) {
                setRainbowColor(i);
                return;
            }
            catoms.next();
            i++;
        }
    }

    /** TubeVisualizer object responsible for drawing the curve as a tube or cartoon helices.
     */
    public class TubeVisualizer {
        /**
         * Indexed by curve point, then ring point 0..p-1, then x, y, z.
         */
        float[][][] tubePoints; //tube coordinates for every point on the curve
        float[][][] tubeNormals; //normals
        boolean[] reverseStrip;
        /**
         * nearestIndex[i] is the point on ring i + 1 closest to point 0 of ring i. Strips pair
         * point j with point j + nearestIndex[i] so consecutive rings do not twist.
         */
        int[] nearestIndex; //nearest index (for orientation of stripes);

        /** Cylinder radius of tube.
         */
        protected float radius;

        /** Slice and stack precision of the tube.
         */
        protected int p; //precision (slice precision and stack precision as well)
        protected int[] basePoints; //base indices for basic points to generate other points on the tube

        /** Color type of tube.
         */
        protected int colorType;

        /** Constant color of tube.
         */
        protected byte[] tubeColor;

        /** Whether tube is already initialized.
         */
        protected boolean tubeInitialized;

        /** Constructs a <code>TubeVisualizer</code> object with default values.
         */
        TubeVisualizer() {
            radius = 0.25f;
            p = 8;
            // These visualizers are built by the outer object's field initializers, which run in
            // declaration order. cartoonColorType and helixRadius already hold their initial
            // values here. constantColor is declared further down and is still null, so tubeColor
            // starts as null. Moving the outer field declarations changes what this constructor
            // sees.
            colorType = cartoonColorType;
            tubeColor =  constantColor; //constant color
            tubeInitialized = false;
        }

        /** Called when the object is garbage collected. Deletes the base point vectors from the GeomCalc.
         */
        protected void finalize() throws Throwable {
            for(int i = 0; i < basePoints.length; i++)
                GeomCalc.deleteVector(basePoints[i]);
            tubePoints = null;
            tubeNormals = null;
            reverseStrip = null;
            nearestIndex = null;
            basePoints = null;
        }

        /** Sets constant color of the tube.
         * @param tubeColor byte array containing RGB color components.
         */
        public void setTubeColor(byte[] tubeColor) {
            this.tubeColor = tubeColor;
        }

        /** Sets color type of the tube.
         * @param colorType color type int value.
         */
        public void setTubeColorType(int colorType) {
            this.colorType = colorType;
        }

        /** Generates tube display list.
         * @param tubeList id of the display list to be generated.
         */
        public void generateTubeList(int tubeList) {
            // Geometry is computed once and reused for color-only rebuilds; setPrecision clears
            // tubeInitialized. Fresh arrays matter, because normals are accumulated with += and
            // rely on starting at zero.
            if(!tubeInitialized) {
                tubePoints = new float[curvePoints.length][p][3];
                tubeNormals = new float[curvePoints.length][p][3];
                reverseStrip = new boolean[curvePoints.length];
                nearestIndex = new int[curvePoints.length];

                computeBasePoints();
                computeTubeCoordinates();
                computeTubeNormals();

                tubeInitialized = true;
            }

            gl.glNewList(tubeList, GL.GL_COMPILE);
            // Culling is off while the tube is drawn, because reversed strips flip the winding of
            // some sections. It is turned back on before the list ends.
            gl.glDisable(GL.GL_CULL_FACE);

            // 4: by chain, 2: constant
            if(cartoonColorType == 4)
                gl.glColor3bv(Colors.getChainColor(chainNumber), 0);
            else if(cartoonColorType == 2)
                gl.glColor3bv(constantColor, 0);
            // setColorType keeps all three color types equal, so chain and constant colors read
            // from the outer cartoonColorType agree with colorType.
            drawTheTube();
            gl.glEnable(GL.GL_CULL_FACE);
            gl.glEndList();
        }

        /** Setter for the precision.
         * @param p sets the slice precision and stack precision.
         */
        public void setPrecision(int p) {
            if(this.p == p)
                                return;

            this.p = p;
            tubeInitialized = false;
        }

        /** Checks a section for drawing consistency.
         * @param curveIndex index of the curve.
         * @param low the lower end of the tested interval.
         * @param high the higher end of the tested interval.
         * @return true if geometry represents a section that is proper for drawing.
         */
        protected boolean generableSection(int curveIndex, int low, int high) {
            return true;
        }

        /** Checks whether a specified coordinate can be generated or not.
         * @param curveIndex the index of curve to be checked.
         * @return true if the coordinate can be generated.
         */
        protected boolean generableCoordinate(int curveIndex) {
            return true;
        }

        /** Checks whether a specified normal vector can be generated or not.
         * @param curveIndex the index of curve to be checked.
         * @return true if the normal vector can be generated.
         */
        protected boolean generableNormal(int curveIndex) {
            // The base class only checks the range. computeTubeNormals also uses the result to
            // decide whether a section has neighbours on each side.
            return curveIndex >= 0 && curveIndex < curvePoints.length;
        }

        /** Responsible for compute the tube geometry.
         */
        protected void computeTubeCoordinates() {
            int[] op = new int[p]; //original points (on the slice)
            for(int j = 0; j < p; j++) {
                op[j] = GeomCalc.newVector();             //memory allocation
            }

            float[] rotM = new float[16]; //rotation matrix

            // Needs a current GL context in modelview matrix mode. The transform is built on the
            // GL stack and read back as GL_MODELVIEW_MATRIX.
            gl.glPushMatrix();
            gl.glLoadIdentity();

            for(int i = 0; i < curvePoints.length; i++) {
                if(!generableCoordinate(i))
                    continue;

                // The ring is refilled from the base points for every section, because
                // multVectorWithMatrix transforms op in place.
                fillWithBasePoints(op); //fill op with initial values

                gl.glPushMatrix();
                gl.glLoadIdentity();

                // The last point has no successor, so it uses the direction of the previous
                // segment.
                if(i == curvePoints.length - 1) {
                    glTransformYEToV(curvePoints[i - 1], curvePoints[i]);
                } else
                    glTransformYEToV(curvePoints[i], curvePoints[i + 1]);

                //transform the base points onto the curve point
                gl.glGetFloatv(GL.GL_MODELVIEW_MATRIX, rotM, 0);
                // The base ring has z = 0, so the z scale inside glTransformYEToV leaves its
                // radius unchanged. Only the rotation and translation move it onto the curve.
                for(int j = 0; j < p; j++) {
                    GeomCalc.multVectorWithMatrix(op[j], rotM);
                    tubePoints[i][j] = GeomCalc.getFloatVector(op[j]);
                }
                gl.glPopMatrix();
            }
            gl.glPopMatrix();
            for(int j = 0; j < p; j++) {
                GeomCalc.deleteVector(op[j]);             //memory deallocation
            }
        }

        /** Responsible for compute normals of tube sections.
         */
        protected void computeTubeNormals() {
            int i = 0, j = 0;
            try {
                int v1 = GeomCalc.newVector();
                int v2 = GeomCalc.newVector();
                int v3 = GeomCalc.newVector();

                for(i = 0; i < curvePoints.length - 1; i++) {
                    if(!generableNormal(i))
                        continue;

                    boolean first = true, last = true;
                    int k = getNearestIndex(i, tubePoints);
                    nearestIndex[i] = k;

                    int edge1 = GeomCalc.newVector(tubePoints[i][1][0] - tubePoints[i][0][0],
                            tubePoints[i][1][1] - tubePoints[i][0][1],
                            tubePoints[i][1][2] - tubePoints[i][0][2]);

                    int edge2 = GeomCalc.newVector(tubePoints[i + 1][k][0] - tubePoints[i][0][0],
                            tubePoints[i + 1][k][1] - tubePoints[i][0][1],
                            tubePoints[i + 1][k][2] - tubePoints[i][0][2]);
                    // A negative dot product means the step to the next ring runs against the
                    // ring's own direction. Such strips are emitted in the opposite order with
                    // negated normals.
                    reverseStrip[i] = GeomCalc.dot(edge1, edge2) < 0.0f;

                    GeomCalc.deleteVector(edge1);
                    GeomCalc.deleteVector(edge2);

                    // A neighbour that is not generable counts as missing. So end sections average
                    // 3 triangle normals instead of 6.
                    first = !generableNormal(i - 1);
                    last = !generableNormal(i + 1);
                    int normalCount = first ? 3 : last ? 3 : 6;

                    for(j = 0; j < p; j++) {
                        if(!first) { //triangles towards the previous section

                            if(reverseStrip[i - 1]) {
                                GeomCalc.setVector(v1, tubePoints[i][(j + 1) % p]);
                                GeomCalc.setVector(v2, tubePoints[i][j]);
                                GeomCalc.setVector(v3, tubePoints[i - 1][index(j - nearestIndex[i - 1])]);

                                computeNormal(v2, v1, v3, tubeNormals[i][j]);

                                GeomCalc.setVector(v1, tubePoints[i - 1][index(j - nearestIndex[i - 1] - 1)]);

                                computeNormal(v1, v2, v3, tubeNormals[i][j]);

                                GeomCalc.setVector(v3, tubePoints[i][index(j - 1)]);

                                computeNormal(v3, v2, v1, tubeNormals[i][j]);

                            } else {
                                GeomCalc.setVector(v1, tubePoints[i][(j + 1) % p]);
                                GeomCalc.setVector(v2, tubePoints[i][j]);
                                GeomCalc.setVector(v3, tubePoints[i - 1][index(j - nearestIndex[i - 1] + 1)]);

                                computeNormal(v2, v1, v3, tubeNormals[i][j]);

                                GeomCalc.setVector(v1, tubePoints[i - 1][index(j - nearestIndex[i - 1])]);

                                computeNormal(v1, v2, v3, tubeNormals[i][j]);

                                GeomCalc.setVector(v3, tubePoints[i][index(j - 1)]);

                                computeNormal(v3, v2, v1, tubeNormals[i][j]);
                            }
                        }

                        if(!last) { //triangles towards the next section

                            if(reverseStrip[i]) {
                                GeomCalc.setVector(v1, tubePoints[i][(j + 1) % p]);
                                GeomCalc.setVector(v2, tubePoints[i][j]);
                                GeomCalc.setVector(v3, tubePoints[i + 1][(j + nearestIndex[i] + 1) % p]);

                                computeNormal(v2, v3, v1, tubeNormals[i][j]);

                                GeomCalc.setVector(v1, tubePoints[i + 1][(j + nearestIndex[i]) % p]);

                                computeNormal(v2, v1, v3, tubeNormals[i][j]);

                                GeomCalc.setVector(v3, tubePoints[i][index(j - 1)]);

                                computeNormal(v2, v3, v1, tubeNormals[i][j]);

                            } else {
                                GeomCalc.setVector(v1, tubePoints[i][(j + 1) % p]);
                                GeomCalc.setVector(v2, tubePoints[i][j]);
                                GeomCalc.setVector(v3, tubePoints[i + 1][(j + nearestIndex[i]) % p]);

                                computeNormal(v2, v3, v1, tubeNormals[i][j]);

                                GeomCalc.setVector(v1, tubePoints[i + 1][index(j + nearestIndex[i] - 1)]);

                                computeNormal(v2, v1, v3, tubeNormals[i][j]);

                                GeomCalc.setVector(v3, tubePoints[i][index(j - 1)]);

                                computeNormal(v2, v3, v1, tubeNormals[i][j]);
                            }
                        }

                        // Divides by the count without normalising. Each face normal is a raw
                        // cross product, so larger triangles weigh more.
                        tubeNormals[i][j][0] /= normalCount;
                        tubeNormals[i][j][1] /= normalCount;
                        tubeNormals[i][j][2] /= normalCount;
                    }
                }
                GeomCalc.deleteVector(v1);
                GeomCalc.deleteVector(v2);
                GeomCalc.deleteVector(v3);
            } catch(Exception e) {
                System.out.println("i: " + i + " j: " + j);
                e.printStackTrace();
            }
        }

        /** Computes initial points of the tube.
         */
        protected void computeBasePoints() {
            basePoints = new int[p];

            // alpha is the angle step. For example, p = 8 gives 45 degrees and puts point 2 at (0,
            // -radius, 0); the minus sign runs the ring clockwise seen from +z.
            double alpha = 2 * Math.PI / p;
            for(int i = 0; i < p; i++) {
                //points on a circle of the tube radius in the xy plane
                basePoints[i] = GeomCalc.newVector(radius * (float)Math.cos(i * alpha), -radius * (float)Math.sin(i * alpha), 0.0f);
            }
        }

        /** Fills a p-sized array with initial points of the tube.
         * @param v array to be filled.
         */
        protected void fillWithBasePoints(int[] v) {
            for(int i = 0; i < p; i++) {
                GeomCalc.setVector(v[i], basePoints[i]);
            }
        }

        /** Returns the index of the point on the next tube section which is closest to the first point of the current section.
         * @param i the current section.
         * @param basePoints the tube points of all sections.
         * @return the index of the nearest point on the next section.
         */
        private int getNearestIndex(int i, float[][][] basePoints) {
            // Here basePoints is the tubePoints argument, not the field of the same name. On a tie
            // the lower index is kept.
            int di = 0; //dominant index
            double d = GeomCalc.distance(basePoints[i][0], basePoints[i + 1][0]); //dominant index's distance

            for(int k = 1; k < p; k++) {
                double dk = GeomCalc.distance(basePoints[i][0], basePoints[i + 1][k]);
                if(dk < d) {
                    d = dk;
                    di = k;
                }
            }

            return di;
        }

        /** Fits the i value to the 0...p-1 interval.
         * @param i value to be fitted
         * @return the value that fits in the interval
         */
        private int index(int i) {
            // Only covers i >= -p. With p = 8: -1 becomes 7, -8 becomes 0 and 13 becomes 5.
            // Callers pass values from -p up to 2p - 3.
            return i < 0 ? i + p : (i > p - 1 ? i % p : i);
        }

        /** Computes normal for the given vectors.
         * Normal's coordinates will be added at the corresponding positions of the <code>normal</code> array.
         * @param v1 vector 1.
         * @param v2 vector 2 - this one is used in order to compute a vector from v1 to v2.
         * @param v3 vector 3 - this one is used in order to compute a vector from v2 to v3.
         * @param normal reference of the array whose item's coordinates will be modified.
         */
        private void computeNormal(int v1, int v2, int v3, float[] normal) {
            int n1, n2, n;
            // Adds (v3 - v2) x (v1 - v2) to normal, so the argument order sets the sign. Callers
            // order their arguments so all contributions face the same way.
            n1 = GeomCalc.sub(v1, v2);
            n2 = GeomCalc.sub(v3, v2);
            n = GeomCalc.cross(n2, n1);
            normal[0] += GeomCalc.getX(n);
            normal[1] += GeomCalc.getY(n);
            normal[2] += GeomCalc.getZ(n);

            GeomCalc.deleteVector(n1);
            GeomCalc.deleteVector(n2);
            GeomCalc.deleteVector(n);
        }

        /** Method responsible for drawing the tube.
         * Called when generating the TubeVisualizer's <code>tubeList</code> (and after the geometry has been computed).
         * Creates the <code>tubeList</code> from the points and vectors computed in computeTubeCoordinates(), computeTubeNormals() and computeBasePoints().
         */
        protected void drawTheTube() {
            int k;
            // The first and last calpha spans, cprec points at each end, are not drawn by the base
            // tube.
            for(int i = cprec; i < tubePoints.length - cprec; i++) {
                if(!generableSection(i, cprec, cprec))
                    continue;

                // 3: by residue, 5: by secondary structure
                if(colorType == RAINBOW_MODE)
                    setRainbowColor((i / cprec) + (float)(i % cprec) / cprec);
                else if(colorType == 3 || colorType == 5 || colorType == B_FACTOR_MODE)
                    setColor(calphaIndices[i / cprec], colorType);

                // The rainbow index above is fractional: with cprec 10, section 23 uses 2 + 0.3 =
                // 2.3. The other color types use atom i / cprec.
                gl.glBegin(GL.GL_TRIANGLE_STRIP);
                k = nearestIndex[i];

                // Each strip has p vertex pairs plus the first pair again, 2p + 2 vertices, which
                // closes the ring.
                if(reverseStrip[i]) {
                    for(int j = 0; j < p; j++) {
                        gl.glNormal3f(-tubeNormals[i + 1][(j + k) % p][0], -tubeNormals[i + 1][(j + k) % p][1], -tubeNormals[i + 1][(j + k) % p][2]);
                        gl.glVertex3fv(tubePoints[i + 1][(j + k) % p], 0);

                        gl.glNormal3f(-tubeNormals[i][j][0], -tubeNormals[i][j][1], -tubeNormals[i][j][2]);
                        gl.glVertex3fv(tubePoints[i][j], 0);
                    }

                    gl.glNormal3f(-tubeNormals[i + 1][k][0], -tubeNormals[i + 1][k][1], -tubeNormals[i + 1][k][2]);
                    gl.glVertex3fv(tubePoints[i + 1][k], 0);

                    gl.glNormal3f(-tubeNormals[i][0][0], -tubeNormals[i][0][1], -tubeNormals[i][0][2]);
                    gl.glVertex3fv(tubePoints[i][0], 0);
                } else {
                    for(int j = 0; j < p; j++) {
                        gl.glNormal3fv(tubeNormals[i][j], 0);
                        gl.glVertex3fv(tubePoints[i][j], 0);

                        gl.glNormal3fv(tubeNormals[i + 1][(j + k) % p], 0);
                        gl.glVertex3fv(tubePoints[i + 1][(j + k) % p], 0);
                    }

                    gl.glNormal3fv(tubeNormals[i][0], 0);
                    gl.glVertex3fv(tubePoints[i][0], 0);

                    gl.glNormal3fv(tubeNormals[i + 1][k], 0);
                    gl.glVertex3fv(tubePoints[i + 1][k], 0);
                }

                gl.glEnd();
            }
        }

        /** Method for visualizing tangents.
         * Draws white lines from every curve point to the coordinates of its tangent vector.
         */
        protected void drawTangents() {
            float tx, ty, tz;
            gl.glColor3bv(Colors.white, 0);
            gl.glDisable(GL.GL_LIGHTING);
            gl.glBegin(GL.GL_LINES);
            for(int i = 0; i < curvePoints.length; i++) {
                tx = GeomCalc.getX(curveTangents[i]);
                ty = GeomCalc.getY(curveTangents[i]);
                tz = GeomCalc.getZ(curveTangents[i]);

                gl.glVertex3fv(GeomCalc.getFloatVector(curvePoints[i]), 0);
                gl.glVertex3f(tx, ty, tz);
            }
            gl.glEnd();
            gl.glEnable(GL.GL_LIGHTING);
        }

    }

    /** HelixTubeVisualizer object responsible for drawing alpha helices as a tube.
     */
    public class HelixTubeVisualizer extends TubeVisualizer {

        /** Constructs a <code>HelixTubeVisualizer</code> with default values.
         */
        HelixTubeVisualizer() {
            super();
            // The radius is taken from helixRadius when the object is created; later changes to
            // helixRadius do not reach it.
            radius = (float) helixRadius;
        }

        /** This method returns true if there are only alpha helices in the tested interval.
         * @param curveIndex index of the curve.
         * @param low the lower end of the tested intervall.
         * @param high the higher end of the tested intervall.
         * @return true if there are only alpha helices in the tested intervall.
         * @see TubeVisualizer
         */
        protected boolean generableSection(int curveIndex, int low, int high) {
            // 2: helix
            return calphaAtomTypes[curveIndex / cprec] == 2 && ((curveIndex - low < 0) || calphaAtomTypes[(curveIndex - low) / cprec] == 2) && ((curveIndex + high > (calphaAtomTypes.length - 1) * cprec) || calphaAtomTypes[(curveIndex + high) / cprec] == 2);
        }

        protected boolean generableCoordinate(int curveIndex) {
            // Coordinates are checked with a look-ahead two points shorter, and normals one point
            // shorter, than drawn sections. This fills every neighbouring point a drawn section
            // uses. With cprec 10, curve point 25 is a helix section only when atoms 2, 1 and 3
            // are all helix.
            return curveIndex >= 0 && curveIndex < curvePoints.length && generableSection(curveIndex, cprec, cprec - 2);
        }

        protected boolean generableNormal(int curveIndex) {
            return curveIndex >= 0 && curveIndex < curvePoints.length && generableSection(curveIndex, cprec, cprec - 1);
        }

        /** Method responsible for drawing helix and closing its open upper and lower ends with polygons.
         */
        protected void drawTheTube() {
            super.drawTheTube();

            // Caps are added only where a drawn section borders one that is not drawn: the ring at
            // i for the section before, the ring at i + 1 for the one after.
            for(int i = cprec; i < tubePoints.length - cprec; i++) {
                if(!generableSection(i, cprec, cprec))
                    continue;

                // Caps use the integer atom index for rainbow coloring, not the fractional one of
                // the tube.
                if(colorType == RAINBOW_MODE)
                    setRainbowColor(i / cprec);
                else if(colorType == 3 || colorType == 5 || colorType == B_FACTOR_MODE)
                    setColor(calphaIndices[i / cprec], colorType);
                //previous section is not helix: close the open end of the tube
                if(!generableSection(i - 1, cprec, cprec)) {
                    gl.glBegin(GL.GL_TRIANGLE_FAN);

                    // The cap normal points from curve point i back toward i - 1, out of the open
                    // end.
                    int n = GeomCalc.sub(curvePoints[i - 1], curvePoints[i]);
                    gl.glNormal3fv(GeomCalc.getFloatVector(n), 0);
                    gl.glVertex3fv(GeomCalc.getFloatVector(curvePoints[i]), 0);

                    for(int j = 0; j < p; j++) {
                        gl.glVertex3fv(tubePoints[i][j], 0);
                        gl.glVertex3fv(tubePoints[i][(j + 1) % p], 0);
                    }
                    GeomCalc.deleteVector(n);
                    gl.glEnd();
                }
                //next section is not a helix: close the open end of the tube
                if(!generableSection(i + 1, cprec, cprec)) {
                    gl.glBegin(GL.GL_TRIANGLE_FAN);

                    int n = GeomCalc.sub(curvePoints[i + 1], curvePoints[i + 2]);
                    gl.glNormal3fv(GeomCalc.getFloatVector(n), 0);
                    gl.glVertex3fv(GeomCalc.getFloatVector(curvePoints[i + 1]), 0);

                    for(int j = 0; j < p; j++) {
                        gl.glVertex3fv(tubePoints[i + 1][j], 0);
                        gl.glVertex3fv(tubePoints[i + 1][(j + 1) % p], 0);
                    }
                    GeomCalc.deleteVector(n);
                    gl.glEnd();
                }
            }
        }

    }

    /** CartoonOtherVisualizer object responsible for drawing other elements (loop, turn, etc.) as a tube.
     */
    public class CartoonOtherVisualizer extends TubeVisualizer {
        /** Constructs a <code>CartoonOtherVisualizer</code> with default values.
         */
        public CartoonOtherVisualizer() {
            super();
        }

        /** This method returns true if there aren't sheets or alpha helices in the tested interval.
         * It is useful when decide whether a turn or a loop should be drawn.
         * @param curveIndex index of the curve.
         * @param low the lower end of the tested intervall.
         * @param high the higher end of the tested intervall.
         * @return true if there aren't alpha helices or sheets in the tested intervall.
         * @see TubeVisualizer
         */
        protected boolean generableSection(int curveIndex, int low, int high) {
            // 2: helix, 3: strand
            return !isGivenSection(curveIndex, low, high, 2) && !isGivenSection(curveIndex, 0, high, 3);
        }

        /** Checks whether the tested interval consists only of the given section type.
         * @see TubeVisualizer
         */
        private boolean isGivenSection(int curveIndex, int low, int high, int sectionType) {
            // True when point curveIndex and the points low before and high after all lie in the
            // given type; points outside the curve count as matching. generableSection drops a
            // section only when this holds for helices, or for strands with no look-back.
            return calphaAtomTypes[curveIndex / cprec] == sectionType && ((curveIndex - low < 0) || calphaAtomTypes[(curveIndex - low) / cprec] == sectionType) && ((curveIndex + high > (calphaAtomTypes.length - 1) * cprec) || calphaAtomTypes[(curveIndex + high) / cprec] == sectionType);
        }

        protected void drawTheTube() {
            int k;
            // Unlike the base class, this walks the whole curve, including the first and last
            // calpha spans.
            for(int i = 0; i < tubePoints.length - 1; i++) {
                if(!generableSection(i, cprec, cprec))
                    continue;

                if(colorType == RAINBOW_MODE)
                    setRainbowColor(i / cprec);
                else if(colorType == 3 || colorType == 5 || colorType == B_FACTOR_MODE)
                    setColor(calphaIndices[i / cprec], colorType);

                gl.glBegin(GL.GL_TRIANGLE_STRIP);
                k = nearestIndex[i];

                if(reverseStrip[i]) {
                    for(int j = 0; j < p; j++) {
                        gl.glNormal3f(-tubeNormals[i + 1][(j + k) % p][0], -tubeNormals[i + 1][(j + k) % p][1], -tubeNormals[i + 1][(j + k) % p][2]);
                        gl.glVertex3fv(tubePoints[i + 1][(j + k) % p], 0);

                        gl.glNormal3f(-tubeNormals[i][j][0], -tubeNormals[i][j][1], -tubeNormals[i][j][2]);
                        gl.glVertex3fv(tubePoints[i][j], 0);
                    }

                    gl.glNormal3f(-tubeNormals[i + 1][k][0], -tubeNormals[i + 1][k][1], -tubeNormals[i + 1][k][2]);
                    gl.glVertex3fv(tubePoints[i + 1][k], 0);

                    gl.glNormal3f(-tubeNormals[i][0][0], -tubeNormals[i][0][1], -tubeNormals[i][0][2]);
                    gl.glVertex3fv(tubePoints[i][0], 0);
                } else {
                    for(int j = 0; j < p; j++) {
                        gl.glNormal3fv(tubeNormals[i][j], 0);
                        gl.glVertex3fv(tubePoints[i][j], 0);

                        gl.glNormal3fv(tubeNormals[i + 1][(j + k) % p], 0);
                        gl.glVertex3fv(tubePoints[i + 1][(j + k) % p], 0);
                    }

                    gl.glNormal3fv(tubeNormals[i][0], 0);
                    gl.glVertex3fv(tubePoints[i][0], 0);

                    gl.glNormal3fv(tubeNormals[i + 1][k], 0);
                    gl.glVertex3fv(tubePoints[i + 1][k], 0);
                }

                gl.glEnd();
            }
        }
    }

    /** CardinalSpline object to create a curve (vectors) from the given calpha atoms (vectors).
     */
    public class CardinalSpline {
        private int[] controlPoints;
        private int[] curvePoints;
        private int[] tangentPoints;
        private int[] b;
        private float s = 0.75f;
        private int curvePrecision = 10;

        /** Constructs the <code>CardinalSpline</code>.
         * @param points Control points of the curve (in our case C alpha atoms).
         * @see #getCurve()
         */
        public CardinalSpline(int[] points) {
            // Keeps the caller's array itself, so its vectors are freed by the outer onRemove, not
            // by the spline.
            controlPoints = points;
        }

        /** Called on removal. Removes the vectors in the b array from the GeomCalc.
         */
        protected void onRemove() {
            // Only the b vectors are freed here. The curve and tangent vectors were handed to the
            // owner, which frees them.
            for(int i = 0; i < b.length; i++) {
                GeomCalc.deleteVector(b[i]);
            }
        }

        /** Responsible for calculate the curve.
         * @return calculated curve's points.
         * @see #computeCurvePoints(int)
         */
        public int[] getCurve() {
            //control points [0..n], total: n+1 elements
            //result: n*prec + 1 elements
            curvePoints = new int[(controlPoints.length - 1) * curvePrecision + 1];
            // With n control points the curve has (n - 1) * curvePrecision + 1 points. For
            // example, 5 calpha atoms at precision 10 give 41. tangentPoints and b are sized to
            // match.
            tangentPoints = new int[curvePoints.length];
            b = new int[curvePoints.length];

            for(int i = 0; i < controlPoints.length - 1; i++) {
                computeCurvePoints(i);
            }

            // Spans only produce t below 1, so the last control point is added here as its own
            // copy. At least two control points are needed. With one, index length - 2 is -1. With
            // none, the size above is -9 and the allocation throws NegativeArraySizeException.
            curvePoints[curvePoints.length - 1] = GeomCalc.newVector(controlPoints[controlPoints.length - 1]);
            tangentPoints[curvePoints.length - 1] = GeomCalc.sub(curvePoints[curvePoints.length - 2], curvePoints[curvePoints.length - 1]);

            return curvePoints;
        }

        /** Getter for the tangents.
         * @return an array containing a tangent vector for every curve point.
         */
        public int[] getTangents() {
            return tangentPoints;
        }

        /** Getter for the precision.
         * @return an int
         * @see #getCurve()
         */
        public int getPrecision() {
            return curvePrecision;
        }

        /** Setter for the precision.
         * The default precision is 10, this means that 10 curve points are generated for each pair of consecutive control points.
         * @param p int precision, must be greater than 0.
         * @see #getCurve()
         */
        public void setPrecicion(int p) {
            // Must be set before getCurve; the outer class reads the precision only after the
            // curve is built. A value of 0 or less breaks the array size in getCurve.
            curvePrecision = p;
        }

        /** Sets tension parameter.
         * Modifies the curve's (Cardinal Spline's) tension.
         * @param p a float tension value.
         */
        public void setTensionParameter(float p) {
            s = p;
        }

        /** Responsible for compute the curve points between two control points (C alpha atoms).
         * @param k control point index (C alpha atom index) between the curve for which the method should compute points.
         * @see #getCurve()
         */
        private void computeCurvePoints(int k) {
            int prev, start, end, next;
            // At the first span prev repeats start, and at the last span next repeats end.
            prev = k == 0 ? controlPoints[0] : controlPoints[k - 1];
            start = controlPoints[k];
            end = controlPoints[k + 1];
            next = k == controlPoints.length - 2 ? controlPoints[k + 1] : controlPoints[k + 2];

            for(int i = 0; i < curvePrecision; i++) {
                // t runs from 0 to (prec - 1) / prec and never reaches 1. Each span's end point is
                // produced as t = 0 of the next span.
                float t = (float)i / curvePrecision;
                computeCurvePoint(k * curvePrecision + i, t, prev, start, end, next);
                computeTangent(k * curvePrecision + i, t, prev, start, end, next);
            }
        }

        /** Method responsible for calculate one point of the curve between two control points (C alpha atoms).
         * @param c index of the computed point (used when storing point in the point array).
         * @param t curve parameter between 0 and 1.
         * @param prev control point before the start point (the start point itself for the first control point).
         * @param start i-th control point.
         * @param end i+1-th control point.
         * @param next control point after the end point (the end point itself for the last control point).
         * @see #getCurve()
         */
        private void computeCurvePoint(int c, float t, int prev, int start, int end, int next) {
            float c3 = 0, c2 = 0, c1 = 0, c0 = 0;
            float x = 0, y = 0, z = 0, w;
            float t2 = t * t;
            float t3 = t * t * t;

            //Cardinal Spline constants
            c0 = -s * t3 + 2 * s * t2 - s * t;
            // At t = 0 the weights are 0, 1, 0, 0 and the point is start. At t = 1 they are 0, 0,
            // 1, 0 and the point is end. So the curve passes through every control point.
            c1 = (2 - s) * t3 + (s - 3) * t2 + 1;
            c2 = (s - 2) * t3 + (3 - 2 * s) * t2 + s * t;
            c3 = s * t3 - s * t2;

            x = c0 * GeomCalc.getX(prev) + c1 * GeomCalc.getX(start) + c2 * GeomCalc.getX(end) + c3 * GeomCalc.getX(next);
            y = c0 * GeomCalc.getY(prev) + c1 * GeomCalc.getY(start) + c2 * GeomCalc.getY(end) + c3 * GeomCalc.getY(next);
            z = c0 * GeomCalc.getZ(prev) + c1 * GeomCalc.getZ(start) + c2 * GeomCalc.getZ(end) + c3 * GeomCalc.getZ(next);

            //create point
            w = c0 + c1 + c2 + c3;
            // The four weights always sum to 1 for any t and s: the t cubed, t squared and t terms
            // cancel. So w is 1 up to float rounding, and the division barely changes the point.
            x /= w;
            y /= w;
            z /= w;

            curvePoints[c] = GeomCalc.newVector(x, y, z);
        }

        /** Responsible for calculate the tangent on one point of the curve between two control points (C alpha atoms).
         * Uses the derivatives of the interpolation functions.
         * @param c index of the computed point (used when storing point in the point array).
         * @param t curve parameter between 0 and 1.
         * @param prev control point before the start point (the start point itself for the first control point).
         * @param el i-th control point.
         * @param eh i+1-th control point.
         * @param next control point after the end point (the end point itself for the last control point).
         * @see #getCurve()
         */
        private void computeTangent(int c, float t, int prev, int el, int eh, int next) {
            float f1, f2, f3, f4;
            float fx, fy, fz;
            float t2 = t * t;

            //derivatives of the Cardinal Spline constants
            f1 = -s * 3 * t2 + 4 * s * t - s;
            // At t = 0 the derivative weights are -s, 0, s, 0, so the tangent is s times (end -
            // prev). With s = 0.75 and the 0.5 scale below, this is 0.375 times (end - prev).
            f2 = (2 - s) * 3 * t2 + (s - 3) * 2 * t;
            f3 = (s - 2) * 3 * t2 + (3 - 2 * s) * t * 2 + s;
            f4 = s * 3 * t2 - s * 2 * t;

            fx = GeomCalc.getX(prev) * f1 + GeomCalc.getX(el) * f2 + GeomCalc.getX(eh) * f3 + GeomCalc.getX(next) * f4;
            fy = GeomCalc.getY(prev) * f1 + GeomCalc.getY(el) * f2 + GeomCalc.getY(eh) * f3 + GeomCalc.getY(next) * f4;
            fz = GeomCalc.getZ(prev) * f1 + GeomCalc.getZ(el) * f2 + GeomCalc.getZ(eh) * f3 + GeomCalc.getZ(next) * f4;

            tangentPoints[c] = GeomCalc.newVector(fx, fy, fz);
            GeomCalc.scale(tangentPoints[c], 0.5f);

            int v1 = GeomCalc.sub(eh, el);

            // b is the tangent crossed with the chord, scaled by 0.1. These vectors are kept only
            // by the spline and freed in its onRemove.
            b[c] = GeomCalc.cross(tangentPoints[c], v1);
            GeomCalc.scale(b[c], 0.1f);
            GeomCalc.deleteVector(v1);
        }

    }
}
