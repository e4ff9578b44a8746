package beldetia.alchemist.utils;

/**
 * Interface for AlchemistModules to provide arguments for Launcher.
 *
 */
public interface AlchemistLaunchable {
	/**
	 * Launches the program.
	 *
	 */
	void launch();

	/**
	 * Returns with the name by which an AlchemistModule is identified from the Launcher Utility.
	 *
	 * @return name of the AlchemistModule
	 */
	String getLauncherName();

	/**
	 * Returns with the absolute path of the image file representing an AlchemistModule, or null if the given module
	 * cannot be launched from the Launcher.
	 *
	 * @return absolute path of an image file holding the representing image of the AlchemistModule
	 */
	String getLauncherImagePath();

	/**
	 * Returns with the command line parameters for starting the given AlchemistModule with Launcher.
	 *
	 * @return command line parameters for starting the given AlchemistModule with Launcher
	 */
	String getLaucherCommandLineParam();
}
