package beldetia.alchemist.utils;

import java.awt.Color;

/**
 * Some commonly used constants and static methods
 * that do not fit elsewhere.
 */
public class AlchemistUtilities {
	public static final Color ALCHEMIST_YELLOW = new Color(255, 246, 158);
}
