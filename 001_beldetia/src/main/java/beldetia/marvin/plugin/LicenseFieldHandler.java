package beldetia.marvin.plugin;

/** Interface to the license related elements of parameter input panels.
 *
 */
public interface LicenseFieldHandler {
    
    /**
     * Sets the plugin record to be used when verifying the license.
     *
     * @param pluginRecord a plugin record
     */
    public void setPluginRecord(PluginFactory.PluginRecord pluginRecord);

    /**
     * Sets a license string.
     *
     * @param license a license string
     */
    public void setLicense(String license);

    /**
     *
     * Verifies the specified plugin or license.
     *
     *
     * @return message about the license status     
     * 
     */
    public String verify();        

}
