/*
 * Integer codes for reaction options; InteropReactor checks METHOD_COMBINED_PRODUCTSET to keep
 * only the first product set and OUTPUT_TYPE_REACTION to wrap products in a reaction.
 */
package beldetia.jchem.cartridge.servlets.react;

public interface InteropReactorConsts
{
   public static final int AUTOMAP_NONE = 0;
   public static final int AUTOMAP_UNMAPPED = 1; //only unmapped atoms
   public static final int AUTOMAP_ALL = 2; //all atoms

   public static final int METHOD_NORMAL = 0;
   public static final int METHOD_FUSEREACTANTS = 1;
   public static final int METHOD_COMBINED_PRODUCTSET = 2;

   public static final int OUTPUT_TYPE_PRODUCTS = 0;
   public static final int OUTPUT_TYPE_REACTION = 1;

}

/* end of InteropReactorConsts.java */
