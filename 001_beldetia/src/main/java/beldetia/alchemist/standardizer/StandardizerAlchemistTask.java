/*
 * Carries out the standardizer run in three phases: initializeTask reads input files,
 * configuration and output settings from the shared AlchemistState and opens the standardizer, the
 * output exporter and one importer per input file. calculate then streams molecules file by file
 * through the standardizer into the exporter, and finished builds the summary text. Progress is
 * measured in bytes of input, so the task length is the sum of the input file sizes and current is
 * the byte offset reached across all files. The last before/after molecule pair is published under
 * a lock so progress views can read it while the task runs.
 */
package beldetia.alchemist.standardizer;

import beldetia.alchemist.AlchemistError;
import beldetia.alchemist.AlchemistTask;
import beldetia.alchemist.utils.AlchemistState;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.reaction.Standardizer;
import beldetia.reaction.StandardizerException;
import beldetia.struc.Molecule;
import beldetia.util.ConfigTools;
import beldetia.util.MolHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Standardizer alchemist task
 */
public class StandardizerAlchemistTask extends AlchemistTask {
	//settings read from the alchemist state
    private Object[] inputFiles;
    /**
     * Null when the state holds no configuration document, and the standardizer is then built from
     * an empty string instead.
     */
    private Element rootElement; //root element of configuration
    private String outputPath;
    private String outputFormat;
    
	private Standardizer standardizer;
	private MolImporter[] in;
	
    private Molecule mol = new Molecule();
    private Molecule oldMol = new Molecule();
    /**
     * Index 0 holds a copy of the molecule before standardization and index 1 the standardized
     * result, always updated as a pair.
     */
    private Molecule[] molecules = new Molecule[2];
    
    private long currentMoleculeNumber;
    private long standardizedMolecules;
    private int processedFiles;
    private int allfiles;
    
    private MolExporter exporter = null;
    
    private AlchemistState state;
    private FileOutputStream output; //output file
    
    /**
     * Construct a task.
     */
    public StandardizerAlchemistTask(AlchemistState state) {
        this.state = state;
    }

    /**
     * Initialize task - get input data from configurator.
     */
    protected long initializeTask() {
        canceled = false;
    	done = false;
        
        
        inputFiles = (Object[]) state.getProperty("FileListHandlerPanel_InputFileList");
        allfiles = inputFiles.length;        
        Document document = (Document) state.getProperty("ConfigBuilder_ConfigurationRootElement");
        rootElement = document == null ? null : document.getRootElement();
        
        outputPath = (String) state.getProperty("StandardizerOutputConfigPanel_SingleFilePath");
        outputFormat = (String) state.getProperty("StandardizerOutputConfigPanel_FileFormat");
        
        processedFiles = 0;
        standardizedMolecules = 0;
        
        try {
        	if(rootElement != null) {
        		this.standardizer = new Standardizer(rootElement);
        	} else {
        		this.standardizer = new Standardizer("");
        	}
			output = new FileOutputStream(outputPath);
			this.exporter = new MolExporter(output, outputFormat);
		} catch (Exception e) {
			canceled = true;
			AlchemistError.showError("Standardizer failed", e);  
		}
        
		
		if (standardizer != null) {
	    	in = new MolImporter[inputFiles.length];
	    	for(int i = 0; i < in.length; i++) {
	        	try {
	    	    	in[i] = new MolImporter();
	    	    	in[i] = ConfigTools.getTargetMolImporter(((File)inputFiles[i]).getAbsolutePath());
	    		} catch (MolFormatException e1) {
	    			canceled = true;
	    			AlchemistError.showError("Invalid Molecule format", e1);  
	    		} catch (IOException e1) {
	    			canceled = true;
	    			AlchemistError.showError("I/O Exception occurred", e1);  
	    		}
	    	}
	    }
		
		long progressSize = 0;
		if (!canceled) {
			for(int i = 0; i < in.length; i++) {
				progressSize += in[i].getFile().length();
			}
		}
        return progressSize;
    }
    
    /**
     * It sets the final message of the task.
     */
    public void finished() {
    	int percent;
    	// With a length of 1500 and current at 1200, percent is 80; a zero length reports 0%
    	// instead of dividing by zero.
    	float num1 = (float) current;
		float num2 = (float) getLengthOfTask();
		
		if (num2 != 0) {
			percent = (int) ((num1 / num2) * 100.0f);
		} else {
			percent = 0;
		}
        
        statMessage = canceled ? "Process has been canceled.\n\n" : "Process completed.\n\n";
        statMessage += "Files processed: \t" + processedFiles + " of " + allfiles + "\n" +
                       "Molecules standardized: \t" + standardizedMolecules + "\n" +
                       "Overall progress: \t" + percent + "%\n" +
                       "Time elapsed: \t\t" + calcTime() + "\n";
    }

    /**
     * Standardizes the molecules of the input files and writes them to the output.
     */
    public void calculate() {
    	// A final clean step is requested when the output format is not a Daylight format and the
    	// configured task list does not already end in a clean step.
    	if(!MolHandler.isDaylightFormat(outputFormat) && !standardizer.isLastTaskClean()) {
    		try {
				standardizer.setFinalClean();
			} catch (StandardizerException e) {
	  			canceled = true;
				AlchemistError.showError("Standardizer failed", e);  
			}
    	}
        int i = 0;
        long progressLastFile = 0;
        currentMoleculeNumber = 0;
        while(!canceled && !done) {
        	try {
        		// The same importer is read until it returns null, then the loop advances to the
        		// next file.
        		mol = in[i].read();
				if (mol != null) {
					// The copy is taken before standardize changes mol in place, so index 0 shows
					// the input structure.
					oldMol = mol.cloneMolecule();
					standardizer.standardize(mol);
					
					// The pair and the counter change together under the array's lock, so a reader
					// that locks the same array sees a matching pair and count.
					synchronized(molecules) {
			            molecules[0] = oldMol;
			            molecules[1] = mol;
			            currentMoleculeNumber++;
					}
					exporter.write(mol);
		        	standardizedMolecules++;
		        	// Adds the bytes of files already finished to the offset in the current file;
		        	// for example, after a 1000-byte file, offset 200 in the next file gives 1200.
		        	current = progressLastFile + in[i].tell();
				} else {
					// Counts the whole size of the finished file, so progress reaches the full
					// length once every file has been read.
					progressLastFile += in[i].getFile().length();
	            	processedFiles++;
	            	i++;
				}
				if (i == in.length)
					done = true;
	            
			} catch (Exception e) {
    			canceled = true;
    			AlchemistError.showError("Standardizer failed", e);  
			}
        }
        // Closes every importer, then the exporter, then the raw stream, whether the run ended
        // normally or was cancelled. Close failures are ignored.
        try{
        for(int j = 0; j < in.length; j++) {
        	in[j].close();
        }
        exporter.close();
        output.close();
        }catch(IOException e) {}
        
    }

    public long getStandardizedMolecules() {
    	return standardizedMolecules;
    }
    
    public String getOutputPath() {
    	return outputPath;
    }

    /**
     * Returns the shared array itself. Callers should lock it while reading, as calculate does
     * while writing.
     */
    public Molecule[] getMolecules() {
    	return molecules;
    }
    
    public long getCurrentMoleculeNumber() {
    	return currentMoleculeNumber;
    }    
}
