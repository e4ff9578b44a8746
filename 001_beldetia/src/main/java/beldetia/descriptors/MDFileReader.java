/*
 * Reads descriptor sets (MDSet) in one of two modes, chosen by the constructor and recorded in
 * moleculeReader. In descriptor mode, each component has its own text file: a two-line header
 * (descriptor type, then an escaped parameter line) builds mdSet through createMDSet, and each
 * later line holds an id and one descriptor string. In molecule mode, a MolImporter reads
 * molecules from a file or stream, and each descriptor is either parsed from a molecule property
 * or generated from the molecule. next() fills a set in the chosen mode and returns null at end of
 * input; reset() reopens the sources and close() releases them.
 */
package beldetia.descriptors;

import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.StringTools;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.StringTokenizer;

/**
 * Reads MDSets from descriptor file, or actual molecule file.
 * Internal format is used in case of reading from descriptor files.
 * 
 */
public class MDFileReader extends MDReader {

    /**
     * Number of descriptors in the set equals to number of input files.
     */
    private String[] inputFileNames = null;

    /**
     * Input devices, one per descriptor file. Only used when reading
     * from descriptor files.
     */
    private BufferedReader[] inputs = null;

    /**
     * Chooses the branch taken in next(), reset() and close(); the single-file descriptor
     * constructor leaves it at its default of false.
     */
    private boolean moleculeReader;

    /**
     * Set only by the molecule constructors; reset() replaces it by reopening inputFileNames[0].
     */
    private InputStream molInput = null;

    private MolImporter molImp = null;

    /**
     * When true, readFromMolecule stores a clone of each molecule for getMolecule().
     */
    private boolean keepOriginalMolecule = false;

    /**
     * Reads from a descriptor file.
     *
     * @param inputFileName file name.
     */
    public MDFileReader(String inputFileName)
        throws MDReaderException {
        inputFileNames = new String[1];
        inputFileNames[0] = inputFileName;
        inputs = new BufferedReader[1];
        // The file must be opened before createMDSet, because createMDSet reads the header lines
        // from inputs.
        setInput(0);
        createMDSet(1);
    }

    /**
     * Reads from input files. Consumes one file per descriptor.
     *
     * @param inputFileNames file names.
     */
    public MDFileReader(String[] inputFileNames)
        throws MDReaderException {
        // The caller's array is stored rather than copied, so reset() reopens whatever names it
        // holds at that time.
        this.inputFileNames = inputFileNames;
        inputs = new BufferedReader[inputFileNames.length];
        for (int i = 0; i < this.inputFileNames.length; i++) {
            setInput(i);
        }
        createMDSet(this.inputFileNames.length);
        
        moleculeReader = false;
    }

    public MDFileReader(String inputFileName, MDSet mdSet)
        throws MDReaderException {
            
        super(mdSet);
        
        inputFileNames = new String[1];
        inputFileNames[0] = inputFileName;
        
        try {
            // Here the descriptor set comes from the caller, and descriptors are obtained from the
            // molecules instead of from descriptor files.
            molInput = new BufferedInputStream(new FileInputStream(inputFileName));
            molImp = new MolImporter(new MolInputStream(molInput));
            moleculeReader = true;
        } catch (IOException ioe) {
            throw new MDReaderException(ioe.getMessage());
        }
    }
    
    public MDFileReader(InputStream inputFile, MDSet mdSet)
        throws MDReaderException {
        
        super(mdSet);
        // inputFileNames stays null in this mode, so reset() throws for a reader built from a
        // stream.
        molInput = inputFile;
        try {
            molImp = new MolImporter(new MolInputStream(molInput));
            moleculeReader = true;
        } catch (IOException ioe) {
            throw new MDReaderException("Failed to read file."+ioe.getMessage());
        }
    }
    
    /**
     * Defines whether the original molecule is kept and returned by
     * getMolecule() in addition to the descriptor set. Only applies
     * when reading from molecules.
     */
    public void setKeepOriginalMolecule(boolean keep) {
        keepOriginalMolecule = keep;
    }
    
    public Molecule getMolecule() throws MDReaderException {
        // Only readFromMolecule in this class assigns lastReadMolecule, and only when
        // keepOriginalMolecule is true.
        return lastReadMolecule;
    }
    
    public void reset() throws MDReaderException {
        super.reset();
        if (moleculeReader) {
            if (inputFileNames != null) {
                try {
                    molInput = new BufferedInputStream(new FileInputStream(inputFileNames[0]));
                    molImp = new MolImporter(new MolInputStream(molInput));

                } catch (IOException ioe) {
                    throw new MDReaderException("Error in MDFileReader.reset(): "+ioe.getMessage());
                }
            }      
            else {
                throw new MDReaderException("Error in MDFileReader.reset(): Standardinput cannot be reset.");
            }
        } else {
            for (int i = 0; i < inputFileNames.length; i++) {
                if (inputFileNames[i] == null) {
                    throw new MDReaderException("Error in MDFileReader.reset()."+
                    		                    " Standard input cannot be reset.");
                }
                setInput(i);
            }
        }            
    }

    public MDSet next() throws MDReaderException {
        // With cloneResult false, every call fills and returns the same mdSet object, so a caller
        // that keeps results must copy them before the next call.
        MDSet mds = cloneResult ? (MDSet)mdSet.clone() : mdSet;
        // In descriptor mode this generated id is then overwritten by the id read from the file.
        if (generateId) {
            mds.setId(id);
            id++;
        } 
        if (moleculeReader) {
            return readFromMolecule(mds) ? mds : null;
        } else {
            return readFromDescriptors(mds) ? mds : null;
        }
    }

    private boolean readFromDescriptors(MDSet mds) throws MDReaderException {
        // NOTE: id names are not used to generate 'id's of descriptor readers.
        String line = null;
        try {
            String dsStr;
            // All component files advance together, one line each per call; if any file ends, the
            // call returns false even though earlier components may already hold new values.
            for (int ci = 0; ci < mds.size(); ci++) {
                line = inputs[ci].readLine();
                if (line == null) {
                    return false;
                }
                // For the line "17 0 1 1 0", the first token gives id 17, and nextToken("\n")
                // switches the delimiter to newline, returning the rest of the line " 0 1 1 0"
                // with its leading space. A line holding only an id leaves that descriptor
                // unchanged, while an empty line makes nextToken throw NoSuchElementException,
                // which is not caught here.
                StringTokenizer st = new StringTokenizer(line, " ");
                dsStr = st.nextToken();
                // Each component line sets the id again, so the id from the last file wins; the
                // shared id field is updated as well.
                id = Integer.parseInt(dsStr);
                mds.setId(id);
                dsStr = st.hasMoreTokens() ? st.nextToken("\n") : null;
                if (dsStr != null) {
                    mds.getDescriptor(ci).fromString(dsStr);
                }
            }
            return true;
        } catch (IOException ioe) {
            throw new MDReaderException("Failed to fetch next line in " +
                "MDFileReader. Corrupt file? " + ioe.getMessage());
        } catch (ParseException pe) {
            pe.printStackTrace();
            throw new MDReaderException("Failed to parse descriptor: " +
                pe.getMessage() + ", in line: " + line);
        }
    }
    
    private boolean readFromMolecule(MDSet mds) throws MDReaderException {
        Molecule mol = null;    
        try {
            mol = molImp.read();            
            
            if (mol == null) {
                return false;
            }
            
            // R-group molecules are reduced to their root structure
            if(mol instanceof RgMolecule)
                mol = ((RgMolecule)mol).getRoot();
            
            // The clone is taken before descriptors are generated, so tags that generate() adds to
            // mol are copied onto it below.
            if(keepOriginalMolecule) {
            	lastReadMolecule = (Molecule)mol.clone();
            }
            
            String [] newTags;
            for (int i = 0; i < mds.size(); i++) {
                MolecularDescriptor md = mds.getDescriptor(i);
                // A descriptor is parsed from a property only if takeTags has a non-null tag at
                // index i and the molecule carries that property; otherwise it is generated. For
                // example, with takeTags ["FRAGMENTS"] and two descriptors, component 0 is parsed
                // when the tag is present and component 1 is always generated.
                if (i < takeTags.size() &&
                        takeTags.get(i) != null &&
                            mol.getProperty((String)takeTags.get(i)) != null) {
                    md.fromString(mol.getProperty((String)takeTags.get(i)));
                } else {
                    newTags = md.generate(mol);
                    // generate() may return the names of properties it set on mol; their values
                    // are copied onto the kept clone.
                    if(lastReadMolecule != null && newTags != null) {
                    	for(int ti = 0; ti < newTags.length; ti++) {
                    		lastReadMolecule.setProperty(newTags[ti], mol.getProperty(newTags[ti]));
                    	}
                    }
                    	
                }
            }
            // The natural id is taken from the property named by idTagName; if the molecule lacks
            // it, the value passed depends on getProperty for a missing tag.
            if (idTagName != null) {
                mds.setNaturalId(mol.getProperty(idTagName));
            }                
            return true;            
        } catch (IOException ioe) {
            ioe.printStackTrace();
            throw new MDReaderException("I/O error in MDMolFileReader.next(): " + 
                ioe.getMessage());
        } catch (MDGeneratorException e) {
            e.printStackTrace();
            throw new MDReaderException("Error in MDMolFileReader.next(), " +
                "reason: " + e.getMessage());
        } catch (ParseException pe) {
            pe.printStackTrace();
            throw new MDReaderException("Invalid tag format in SDfile");
        }
    }

    public void close() throws MDReaderException {        
        try {
            if (moleculeReader) {
                molImp.close();                    
            } else {
                for (int i = 0; i < inputs.length; i++) {
                    // Null entries are skipped, matching the null check in reset().
                    if (inputFileNames[i] != null) {
                        inputs[i].close();
                    }
                }
            }
        } catch (IOException ioe) {
           throw new MDReaderException("Failed to close input " +
                "file in MDFileReader. " + ioe.getMessage());
        }
    }
    
    private void setInput(int componentIndex) throws MDReaderException {
        try {
            // Opens the named file for one component slot; a missing file and other I/O failures
            // are reported as MDReaderException with different messages.
            inputs[componentIndex] = new BufferedReader(new InputStreamReader(new BufferedInputStream(
                       new FileInputStream(inputFileNames[componentIndex]))));
        } catch (FileNotFoundException e) {
            throw new MDReaderException("File " + inputFileNames[componentIndex] +
                " not found ");
        } catch (IOException ioe) {
            throw new MDReaderException("Failed to read file " +
                inputFileNames[componentIndex] + ". Corrupt file? " + 
                ioe.getMessage());
        }
    }
    
    private void createMDSet(int nComponents) throws MDReaderException {
        String type, param;
        // Builds a fresh set sized to the number of files, replacing any existing mdSet.
        mdSet = new MDSet(nComponents);
        mdSet.setParameters(new MDSetParameters(nComponents));
               
        for (int i = 0; i < mdSet.size(); i++) {
            try {
                // The first header line is the descriptor type and the second its parameters;
                // these are the two lines that MDFileWriter.writeHeaders writes.
                type = inputs[i].readLine();
                param = inputs[i].readLine();
                // Turns each two-character escape backslash-n back into a real newline, so a
                // multi-line parameter text written as one line is restored before
                // createMDSetComponent parses it.
                param = StringTools.replaceString(param, "\\n", "\n");
                createMDSetComponent(i, type, param);
            } catch (IOException e) {
                if (inputFileNames != null) {
                    throw new MDReaderException("Error reading file " + 
                        inputFileNames[i] + ". " + e.getMessage());
                } else {
                    throw new MDReaderException("Error reading standard " + 
                        "input. " + e.getMessage());
                }
                
            } catch (MDParametersException e) {
                throw new MDReaderException("Bad configuration: " + e.getMessage());
            }
        }   
    }
    
        
}
