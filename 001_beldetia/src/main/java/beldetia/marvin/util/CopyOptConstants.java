package beldetia.marvin.util;

/**
 * Constants of the copy options of the clipboard settings. The program refers to none of them by
 * name.
 */
public interface CopyOptConstants {
}
