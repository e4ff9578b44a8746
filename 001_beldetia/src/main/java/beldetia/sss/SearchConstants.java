package beldetia.sss;

/**
 * Constants shared by the structure search classes. The search classes implement it; no
 * constant is defined here yet.
 */
public interface SearchConstants {
}
