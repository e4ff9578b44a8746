/*
 * Source of function names, built-in and plugin names, and completion records for code assist.
 */
package beldetia.alchemist.utils.codeassist;

import java.util.ArrayList;

public interface AlchemistCodeAssistDataProvider {
	public String[] getFunctionNames();
	public String[] getBuiltInFunctionNames();
	public String[] getPluginNames();
	public ArrayList getCompleteInformations();
}
