/*
 * Wraps a ConfigBuilder as a wizard page. On entry it restores the open and save dialogs'
 * directories from the shared state. On exit it saves the configuration, publishes its root
 * element and persists both dialog directories.
 */
package beldetia.alchemist.configbuilder;

import beldetia.alchemist.AlchemistPage;
import beldetia.alchemist.utils.AlchemistState;

import java.io.File;

class ConfigPage extends AlchemistPage {

	private static final long serialVersionUID = -8527253316588782348L;

	private final ConfigBuilder configBuilder;

	ConfigPage(final ConfigBuilder configBuilder) {
		this.configBuilder = configBuilder;
	}

	public boolean isCorrect() {
		return (configBuilder.isConfigCorrect());
	}

	public void enterPage(final AlchemistState state) {

		// If the property is missing, new File(null) throws NullPointerException; it is swallowed,
		// and the dialog keeps its current directory.
		if (configBuilder.openDialog != null) {
			String openPath = (String) state.getProperty("ConfigBuilder_LastUsedOpenConfigurationDir");
			try {
				configBuilder.openDialog.setCurrentDirectory(new File(openPath));
			} catch (Exception e) {
			}
		}
		if (configBuilder.saveDialog != null) {
			String savePath = (String) state.getProperty("ConfigBuilder_LastUsedSaveConfigurationDir");
			try {
				configBuilder.saveDialog.setCurrentDirectory(new File(savePath));
			} catch (Exception e) {
			}
		}


	}

	/**
	 * The configuration is saved as the last one before the root element is stored for later
	 * pages.
	 */
	public void leavePage(final AlchemistState state) {
		configBuilder.saveConfigAsLastConfig();
		state.setProperty("ConfigBuilder_ConfigurationRootElement", configBuilder.getConfiguration());
		if (configBuilder.openDialog != null) {
			state.setPersistentProperty("ConfigBuilder_LastUsedOpenConfigurationDir", configBuilder.openDialog.getCurrentDirectory().getAbsolutePath());
		}
		if (configBuilder.saveDialog != null) {
			state.setPersistentProperty("ConfigBuilder_LastUsedSaveConfigurationDir", configBuilder.saveDialog.getCurrentDirectory().getAbsolutePath());
		}
	}
}
