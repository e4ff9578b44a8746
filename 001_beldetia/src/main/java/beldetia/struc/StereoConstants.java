package beldetia.struc;

/**
 * Stereo constants shared by the editor classes that implement it.
 */
public interface StereoConstants {
}
