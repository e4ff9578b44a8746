package beldetia.alchemist.utils.codeassist;

import beldetia.alchemist.utils.codeassist.marshalling.Alias;
import beldetia.alchemist.utils.codeassist.marshalling.EvaluatorConfiguration;
import beldetia.alchemist.utils.codeassist.marshalling.Function;
import beldetia.alchemist.utils.codeassist.marshalling.Parameter;
import beldetia.alchemist.utils.codeassist.marshalling.ParameterDef;
import beldetia.alchemist.utils.codeassist.marshalling.ParameterSelect;
import beldetia.alchemist.utils.codeassist.marshalling.ParameterSet;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.ValidationException;

/**
 * Implementation of the interface "AlchemistCodeAssistDataProvider".
 * 
 * It reads a formatted evaluator XML file.
 */
public class EvaluatorXMLCodeAssistDataProvider implements AlchemistCodeAssistDataProvider {

	private EvaluatorConfiguration assistData = null;
	private String[] functionNames = null;
	private ArrayList completeInformations = new ArrayList();

	/**
	 * Creates an instance of this class. The reading process will occur at the time of
	 * creating an instance <i>path</i> is the path of the file which could be
	 * a relative path and it depends on the current location of the application in
	 * the file system
	 * 
	 * @param path
	 * @throws IOException if the file does not exist or can't be read
	 * @throws DataReadException if any other error occurs during reading the file
	 */
	public EvaluatorXMLCodeAssistDataProvider(String path) throws IOException, DataReadException {
		FileReader fr = new FileReader(path);
		initialize(fr);
		fr.close();
	}

	/**
	 * Creates an instance of this class. The reading process will occur at the time of
	 * creating an instance.
	 * 
	 * @param file the file to read
	 * @throws IOException if the file does not exist or can't be read
	 * @throws DataReadException if any other error occurs during reading the file
	 */
	public EvaluatorXMLCodeAssistDataProvider(File file) throws IOException, DataReadException {
		FileReader fr = new FileReader(file);
		initialize(fr);
		fr.close();
	}

	/**
	 * Creates an instance of this class. The reading process will occur at the time of
	 * creating an instance.
	 * 
	 * @param reader the reader providing the XML data
	 * @throws DataReadException if any error occurs during reading the data
	 */
	public EvaluatorXMLCodeAssistDataProvider(Reader reader) throws DataReadException {
		// This constructor does not close the reader; the caller owns it.
		initialize(reader);
	}

	/**
	 * It initializes the data members.
	 */
	private void initialize(Reader reader) throws DataReadException {
		try {
			// Castor parse and validation failures are both rethrown as DataReadException with the
			// cause kept.
			assistData = EvaluatorConfiguration.unmarshal(reader);
		} catch (MarshalException e) {
			throw new DataReadException("Could not marshall the input file. Caused by: " + e.getMessage(), e);
		} catch (ValidationException e) {
			throw new DataReadException("The xml file is not a valid evaluator xml.", e);
		}
		// functionNames init
		Function[] functions = assistData.getCodeCompletition().getFunction();
		// Function names in file order, without aliases.
		functionNames = new String[functions.length];
		for (int i = 0; i < functions.length; i++) {
			functionNames[i] = functions[i].getName();
		}

		// init parameterModes & completeInformations
		ParameterDef[] parameterDefitions = assistData.getCodeCompletition().getParameterDef();
		ParameterSet[] parameterSets = assistData.getCodeCompletition().getParameterSet();
		// Creation of the parameterset hashMap
		HashMap parameterSetMap = new HashMap();
		for (int i = 0; i < parameterSets.length; i++) {
			// Keys are lowercased so lookups ignore case. A duplicate name replaces the earlier
			// entry.
			parameterSetMap.put(parameterSets[i].getName().toLowerCase(), parameterSets[i]);
		}
		// Creation of the parameter defs hashMap
		HashMap parameterDefMap = new HashMap();
		for (int i = 0; i < parameterDefitions.length; i++) {
			parameterDefMap.put(parameterDefitions[i].getID().toLowerCase(), parameterDefitions[i]);
		}

		for (int i = 0; i < functions.length; i++) {
			// Every function's parameter mode must name a defined parameter set, and every
			// parameter ID a defined ParameterDef. Otherwise the lookup returns null and the next
			// dereference throws.
			ParameterSet parameterSet = (ParameterSet) parameterSetMap.get(functions[i].getParameterMode().getName().toLowerCase());
			// Row j holds the alternatives for parameter position j.
			AlchemistCodeCompleteParameter[][] parameterInformation = new AlchemistCodeCompleteParameter[parameterSet.getParameterSelectCount()][];
			ParameterSelect[] parameterSelects = parameterSet.getParameterSelect();
			//Create the possible parameterModes
			for (int j = 0; j < parameterSelects.length; j++) {
				parameterInformation[j] = new AlchemistCodeCompleteParameter[parameterSelects[j].getParameterCount()];
				Parameter[] parameters = parameterSelects[j].getParameter();
				for (int k = 0; k < parameters.length; k++) {
					ParameterDef parameterDef = (ParameterDef) parameterDefMap.get(parameters[k].getID().toLowerCase());
					parameterInformation[j][k] = new AlchemistCodeCompleteParameter(parameterDef.getName(), parameterDef.getType(), parameterDef
							.getDescription(), parameters[k].getOptional(), parameters[k].getMultiple(), parameters[k].getCount());
				}
			}
			//Storing the original parameterModes (non-alias)
			int validParameterSizes = 1;
			int[] sizes = new int[parameterInformation.length];
			int[] counters = new int[parameterInformation.length];
			for (int j = 0; j < parameterInformation.length; j++) {
				validParameterSizes *= parameterInformation[j].length;
				sizes[j] = parameterInformation[j].length - 1;
				counters[j] = 0;
			}
			AlchemistCodeCompleteParameter validParameterModes[][] = new AlchemistCodeCompleteParameter[validParameterSizes][];
			// Enumerates every combination with counters as an odometer whose index 0 turns
			// fastest. For row lengths 2 and 3 the order is (0,0),(1,0),(0,1),(1,1),(0,2),(1,2).
			for (int j = 0; j < validParameterModes.length; j++) {
				AlchemistCodeCompleteParameter[] validParameterMode = new AlchemistCodeCompleteParameter[parameterInformation.length];
				for (int k = 0; k < counters.length; k++) {
					validParameterMode[k] = parameterInformation[k][counters[k]];
				}
				validParameterModes[j] = validParameterMode;
				// After the last combination the counters wrap to all zeros, exactly when the loop
				// ends.
				incCounters(counters, sizes);
			}
			//Storing the valid information
			for (int j = 0; j < validParameterModes.length; j++) {
				completeInformations.add(new AlchemistCodeCompleteInformation(functions[i].getName(), validParameterModes[j], functions[i]
						.getReturnValue().getDescription(), functions[i].getDescription(), functions[i].getType()));
			}
			//Adding the aliases. each function names is valid and all of them uses the same parameter without optional,count,multiple data
			Alias[] aliases = functions[i].getAlias();
			// Every alias gets one entry per mode and shares the same mode arrays as the function.
			for (int j = 0; j < aliases.length; j++) {
				for (int k = 0; k < validParameterModes.length; k++) {
					completeInformations.add(new AlchemistCodeCompleteInformation(aliases[j].getName(), validParameterModes[k], functions[i]
							.getReturnValue().getDescription(), functions[i].getDescription(), functions[i].getType()));
				}
			}
		}
	}

	/**
	 * It calculates the next possible combination of the counters and sets the
	 * array given as parameter to achieve this possible combination. On overflow
	 * all counters are reset to zero.
	 * 
	 * @param counters
	 * @param sizes
	 */
	private void incCounters(int[] counters, int[] sizes) {
		// Adds one with carry: a counter at its size resets to 0 and the next index increments.
		boolean incDone = false;
		int index = 0;
		while (index < counters.length && !incDone) {
			if (counters[index] < sizes[index]) {
				counters[index]++;
				incDone = true;
			} else {
				counters[index] = 0;
				index++;
			}
		}
	}

	/**
	 * Returns with all of the function names defined in the class's data source.
	 */
	public String[] getFunctionNames() {
		// The internal array is returned, so changes to it are visible here.
		return functionNames;
	}

	/**
	 * Returns with all of the informations which are defined in the class's data
	 * source.
	 */
	public ArrayList getCompleteInformations() {
		// The live list is returned; callers that modify it change this provider's data.
		return completeInformations;
	}

	/**
	 * Matches type "built-in" ignoring case. Names repeat once per parameter mode, and aliases are
	 * included.
	 */
	public String[] getBuiltInFunctionNames() {
		Iterator iter = completeInformations.iterator();
		LinkedList functionList = new LinkedList();
		while (iter.hasNext()) {
			AlchemistCodeCompleteInformation information = (AlchemistCodeCompleteInformation) iter.next();
			if (information.termType.equalsIgnoreCase("built-in")) {
				functionList.add(information.functionName);
			}
		}
		String[] builtInFunctionNames = new String[functionList.size()];
		for (int i = 0; i < builtInFunctionNames.length; i++) {
			builtInFunctionNames[i] = (String) functionList.get(i);
		}
		return builtInFunctionNames;
	}

	/**
	 * Matches type "plugin" ignoring case, with the same repetition of names per mode and alias.
	 */
	public String[] getPluginNames() {
		Iterator iter = completeInformations.iterator();
		LinkedList functionList = new LinkedList();
		while (iter.hasNext()) {
			AlchemistCodeCompleteInformation information = (AlchemistCodeCompleteInformation) iter.next();
			if (information.termType.equalsIgnoreCase("plugin")) {
				functionList.add(information.functionName);
			}
		}
		String[] pluginNames = new String[functionList.size()];
		for (int i = 0; i < pluginNames.length; i++) {
			pluginNames[i] = (String) functionList.get(i);
		}
		return pluginNames;
	}

}
