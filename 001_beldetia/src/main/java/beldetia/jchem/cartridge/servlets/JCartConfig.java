/*
 * Applies a ConfigInfo received by the servlet. A DbCallbackConfig is honoured only when the
 * allowSettingDbCallback init parameter is true, and it then rewrites the stored JDBC URL. Other
 * ConfigInfo types pass through untouched.
 */
package beldetia.jchem.cartridge.servlets;

import beldetia.jchem.cartridge.tunnel.ConfigInfo;
import beldetia.jchem.cartridge.tunnel.DbCallbackConfig;
import beldetia.jchem.cartridge.util.JChemCartProperties;

import javax.servlet.ServletContext;

public class JCartConfig {

    static void process(ServletContext servletContext, ConfigInfo configInfo) throws Exception {


        if (configInfo instanceof DbCallbackConfig) {
            String allowSettingDbCallback = servletContext.getInitParameter("allowSettingDbCallback");
            System.err.println("JCartConfig.process: allowSettingDbCallback=" + allowSettingDbCallback);
            // Boolean.valueOf ignores case, so "True" enables it, while "yes" or "1" count as
            // false.
            if (allowSettingDbCallback != null && Boolean.valueOf(allowSettingDbCallback)) {
                setDbCallback((DbCallbackConfig)configInfo);
            } else {
                throw new IllegalArgumentException("Setting database callback is not allowed");
            }
        }

    }

    private static void setDbCallback(DbCallbackConfig configInfo) throws Exception {
        JChemCartProperties jcartProps = new JChemCartProperties();
        jcartProps.load();
        // Host db1, port 1521 and name ORCL give jdbc:oracle:thin:@db1:1521:ORCL, the thin
        // driver's host:port:SID form.
        jcartProps.setUrl("jdbc:oracle:thin:@" + configInfo.getHost() + ":" + configInfo.getPort() + ":" + configInfo.getDbname());
        jcartProps.store();
    }


}
