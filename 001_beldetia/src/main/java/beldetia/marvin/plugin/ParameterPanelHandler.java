package beldetia.marvin.plugin;

import java.awt.Component;
import java.util.Properties;

/**
 *  ParameterPanelHandler gives access to the parameter settings in a parameter panel.
 *
 */
public interface ParameterPanelHandler {

    /**
     * Gets the graphical component.
     *
     * @return the current option pane
     */
    public Component getComponent();

    /**
     * Gets the license field handler.
     *
     * @return the license field handler component if available
     * @see    LicenseFieldHandler
     */
    public LicenseFieldHandler getLicenseFieldHandler();

    /**
     *  Gets the current parameter settings of the option pane.
     *
     *@param  params  current parameter settings of the plugin
     */
    public void getParameters(Properties params);

    /**
     *  Gets the stored parameter settings of the option pane.
     *
     *@param params  stored parameter settings of the plugin
     */
    public void getStoredParameters(Properties params);


    /**
     *  Saves the current settings of the option pane into a stored properties object.
     */
    public void saveParameters();


    /**
     *  Reloads the stored settings into the option pane.
     */
    public void reloadParameters();

    /**
     * Checks whether the parameter values are verified.
     *
     * @return status of parameters
     */
    public boolean verifyParameters();

}
