package beldetia.marvin.modules.nameexport;

public class Options {
    public static boolean indicateSubstitutedHydrogens;
    public static boolean strictLocants;
    public static boolean italicsSpecialForOrdering;
    public static boolean minimizeSaturatedAtomsFirst;
    public static boolean unicode = false;
    public static boolean traditionalGroups;
    
    // init values
    static {
	IUPAC();
    }
    
    /**
     * the default IUPAC recommendation:
     * <li>indicate substitution of mandatory hydrogens
     * <li>always write locants if there are any substituents
     * <li>special modifiers are taken into account for alphabetical ordering
     * <li>Prioritize saturated rings.
     */
    public static void IUPAC() {
	indicateSubstitutedHydrogens = true;
	strictLocants = true; // locants always written if there are any substituents

	italicsSpecialForOrdering = true; // special (modifiers are hyphenated) for alphabetical ordering
	minimizeSaturatedAtomsFirst = true; // saturated rings are treated as if they are larger
	traditionalGroups = false;
    }


    /**
     * Traditional and general naming rules:
     * <li>don't indicate substitution of mandatory hydrogens
     * <li>don't write locants if there are no substituents
     * <li>no fine tuning to prioritize saturated rings
     * <li>use colloquial groups e.g. phthalate
     */
    public static void traditional() {
	// Neither preset sets unicode, so switching presets leaves it as it was.
	indicateSubstitutedHydrogens = false;
	strictLocants = false;
	// This option stays true under both presets.
	italicsSpecialForOrdering = true;
	minimizeSaturatedAtomsFirst = false;
	traditionalGroups = true;
    }
}
