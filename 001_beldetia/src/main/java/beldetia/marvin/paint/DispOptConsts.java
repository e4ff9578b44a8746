package beldetia.marvin.paint;

/**
 * Names of the values held in the fields of the display-option word
 * (<code>MolPainterCommon.getDispopts()</code>). Each array is indexed by its field, so the
 * order of the entries is fixed by the bit layout:
 * <ul>
 * <li>bits 0-1 (0x3): implicit H level, <code>IMPLICITH_LEVELS[opts &amp; 3]</code>;</li>
 * <li>bits 3-5 (0x38): navigation mode, <code>MM_MODES[(opts &gt;&gt; 3) &amp; 7]</code>;</li>
 * <li>bits 6-7 (0xc0): colour scheme, <code>COLOR_SCHEMES[(opts &amp; 0xc0) &gt;&gt; 6]</code>;</li>
 * <li>bits 14-15 (0xc000): chirality support, <code>RS_OPTIONS[(opts &amp; 0xc000) &gt;&gt; 14]</code>;</li>
 * <li>bits 17-19 (0xe0000): rendering, <code>RENDERING_STYLES[(opts &amp; 0xe0000) &gt;&gt; 17]</code>;</li>
 * <li>bit 20 (0x100000): down wedge, <code>DOWNWEDGE_MODES[(opts &amp; 0x100000) &gt;&gt; 20]</code>;</li>
 * <li>bits 21-22 (0x600000): any bond, <code>ANYBOND_STYLES[(opts &amp; 0x600000) &gt;&gt; 21]</code>.</li>
 * </ul>
 * The single bits are 0x4 explicit H, 0x100 set colouring, 0x200 graph invariants, 0x400 atom
 * symbols in the 3D renderings, 0x800 atom numbers, 0x1000 atom mapping, 0x2000 bond lengths,
 * 0x10000 E/Z labels, 0x800000 display quality, 0x1000000 lone pairs, 0x2000000 absolute
 * stereo label, 0x4000000 R-group definitions.
 */
public interface DispOptConsts {
    /**
     * Implicit H display: none, on heteroatoms, on heteroatoms and terminal carbons, on all
     * atoms.
     */
    String[] IMPLICITH_LEVELS = {"off", "hetero", "heteroterm", "all"};

    /**
     * Mouse navigation modes; index 0 is plain pointing (no navigation).
     */
    String[] MM_MODES = {"pointer", "zoom", "rotZ", "rot3d", "zoomrot"};

    /**
     * Colour schemes; index 1 is the default.
     */
    String[] COLOR_SCHEMES = {"mono", "cpk", "shapely", "group"};

    /**
     * Chirality (R/S) label support: none, on selected atoms, on all atoms.
     */
    String[] RS_OPTIONS = {"off", "selected", "all"};

    /**
     * Rendering styles. Indices 0 to 2 are drawn with lines only.
     */
    String[] RENDERING_STYLES = {"wireframe", "wireknobs", "sticks", "ballstick", "spacefill"};

    /**
     * Meaning of the down wedge: MDL (narrow end at the stereo centre) or Daylight (wide end).
     */
    String[] DOWNWEDGE_MODES = {"mdl", "daylight"};

    /**
     * Drawing of "any" bonds: automatic, always dashed, always solid.
     */
    String[] ANYBOND_STYLES = {"auto", "dashed", "solid"};
}
