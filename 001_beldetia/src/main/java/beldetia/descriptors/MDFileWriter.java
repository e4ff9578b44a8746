package beldetia.descriptors;

import beldetia.struc.Molecule;
import beldetia.util.StringTools;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * Writes MDSet to output file, or separate files. File names can be null, 
 * in which case output goes to standard output. Two output formats are supported:
 * standard descriptor file format and SD file format.
 * 
 * 
 * The same descriptor cannot be written to an SD file and descriptor file
 * at the same time.<p>
 * 
 * 
 * 
 * <b>Examples</b> (assumes tags are "FRAGMENTS" and "PHYSCHEM" in the molecule):
 * <pre><code>
 * MDFileWriter w = 
 *  new MDFileWriter("frags.sdf", 
 *   new String[] {"FRAGMENTS", "PHYSCHEM"},
 *   new String[] {"FragmentSetGenerator", "PhysChemSetGenerator"},
 *   new String[] {"-c -q", "-mv"});
 * for all molecules {
 *     w.put(mol, idString);
 * }
 *</code></pre>
 * 
 * The generated descriptors are stored in the <code>FRAGMENTS</code> and 
 * <code>PHYSCHEM</code> tags of the molecules. Or it can be used to store the 
 * descriptors in a separate descriptor file per descriptor:
 * 
 * <pre><code>
 * MDFileWriter w = 
 *  new MDFileWriter(
 *   new String[] {"FRAGMENTS_FILE.txt", "PHYSCHEM_FILE.txt"},
 *   new String[] {"FragmentSetGenerator", "PhysChemSetGenerator"},
 *   new String[] {"-c -q", "-mv"});
 * for all molecules {
 *     w.put(mol, idString);
 * }
 * </code></pre>
 * 
 * P.S.: <b> Don't forget to call close() at the end of writing to the output, 
 * as well as when closing an application.</b> 
 *
 */
public class MDFileWriter extends MDWriter {
    
    /**
     * Descriptor set used as generator; holds a copy of the last written set.
     */
    private MDSet mdSet = null;
    
    /**
     * Output devices
     */
    private PrintStream[] out = null;
    
    /**
     * Set to true upon header writing
     */
    private boolean headersWritten = false;
    
    /**
     * True if sdf output is used.
     */
    private boolean sdfOutput = false;
    
    private boolean decimalOutputFormat = false;
    private boolean binaryOutputFormat = false;
    private boolean printId = false;
    
    public MDFileWriter(String[] descrNames, String[] types, MDParameters[] settings)
        throws MDWriterException {
        
        // One output stream per descriptor; each descriptor name is also its file name.
        super(descrNames.length);
        mdSet =  new MDSet(descrNames.length);
        
        out = new PrintStream[descrNames.length];
        for (int i = 0; i < descrNames.length; i++) {
            setComponent(i, descrNames[i], types[i], settings[i]);
        }
    }

    public MDFileWriter(String[] descrNames, String[] types, String[] settings)
        throws MDWriterException {
        
        super(descrNames.length);
        mdSet =  new MDSet(descrNames.length);
        
        out = new PrintStream[descrNames.length];
        for (int i = 0; i < descrNames.length; i++) {
            setComponent(i, descrNames[i], types[i], settings[i]);
        }
    }
    
    /**
     * To use with setComponent()
     * @param nComponents number of descriptors
     */
    public MDFileWriter(int nComponents) {
        // The streams stay null, so setComponent must be called for every index before put() or
        // close().
        super(nComponents);
        mdSet =  new MDSet(nComponents);
        out = new PrintStream[nComponents];
    }
    
    public MDFileWriter(String descrName, String type, MDParameters settings)
        throws MDWriterException {
        
        super(1);
        mdSet =  new MDSet(1);
        
        out = new PrintStream[1];
        setComponent(0, descrName, type, settings);
    }
    
    public MDFileWriter(String descrName, String type, String settings)
        throws MDWriterException {

        super(1);
        mdSet = new MDSet(1);

        out = new PrintStream[1];
        setComponent(0, descrName, type, settings);
    }
        
    public MDFileWriter(String SDfileName, int nComponents) {
        
        super( nComponents);
        
        mdSet = new MDSet(nComponents);
        
        sdfOutput = true;
        out = new PrintStream[1];
        
        try {
            // An SD writer uses one stream for all descriptors. With a null name, or a file that
            // cannot be opened, output goes to standard output.
            out[0] = SDfileName != null ? new PrintStream(
                new BufferedOutputStream(new FileOutputStream(SDfileName))) : 
                System.out;
        } catch (FileNotFoundException e) {
            out[0] = System.out;
        }
    }
    
    public MDFileWriter(String SDfileName, String[] descrNames, 
        String[] types, MDParameters[] settings) {
        
        super( descrNames.length);
        
        mdSet = new MDSet(descrNames.length);
        
        for (int i = 0; i < descrNames.length; i++) {
            setMDSetComponent(i, descrNames[i], types[i], settings[i]);
        }
        
        // The components above do not depend on this flag, so setting it afterwards is fine.
        sdfOutput = true;
        out = new PrintStream[1];
        
        try {
            out[0] = SDfileName != null ? new PrintStream(
                new BufferedOutputStream(new FileOutputStream(SDfileName))) : 
                System.out;
        } catch (FileNotFoundException e) {
            out[0] = System.out;
        }
    }
    
    public MDFileWriter(String SDfileName, String[] descrNames, 
        String[] types, String[] settings) {
        
        super( descrNames.length);
        
        mdSet = new MDSet(descrNames.length);
        
        for (int i = 0; i < descrNames.length; i++) {
            setMDSetComponent(i, descrNames[i], types[i], settings[i]);
        }
        
        sdfOutput = true;
        out = new PrintStream[1];
        
        try {
            out[0] = SDfileName != null ? new PrintStream(
                new BufferedOutputStream(new FileOutputStream(SDfileName))) : 
                System.out;
        } catch (FileNotFoundException e) {
            out[0] = System.out;
        }
    }
    
    /**
     * If called with <code>true</code>, descriptors are streamed out with 
     * decimal output format.
     * It can be combined with {@link #setPrintId(boolean printId)}
     * <code>true</code>, in which case first field of the line will be the id string.
     * 
     * @param decimalOutputFormat
     */
    public void setDecimalOutputFormat(boolean decimalOutputFormat) {
    	this.decimalOutputFormat = decimalOutputFormat;
    }
    
    /**
     * If called with <code>true</code>, descriptors are streamed out with 
     * binary output format.
     * It can be combined with {@link #setPrintId(boolean printId)}
     * <code>true</code>, in which case first field of the line will be the id string.
     * 
     * @param binaryOutputFormat
     */
    public void setBinaryOutputFormat(boolean binaryOutputFormat) {
    	this.binaryOutputFormat = binaryOutputFormat;
    }
       
    
    /**
     * Sets component output. For use with the MDFileWriter(int) constructor.
     * @param index component number, 
     * @param descrName descriptor name, output filename
     * @param type descriptor class name
     * @param settings descriptor settings
     */
    public void setComponent(int index, String descrName, String type, 
        MDParameters settings) {
        
        setMDSetComponent(index, descrName, type, settings);
        
        if (!sdfOutput) {
            try {
                // In SD mode the stream was set by the constructor, so only the descriptor is
                // configured here. A null name, or one that cannot be opened, sends this component
                // to standard output.
                out[index] = descrName != null ? new PrintStream(
                    new BufferedOutputStream(new FileOutputStream(descrName))) :
                    System.out;
            } catch (FileNotFoundException e) {
                out[index] = System.out;
            }
        }
        
    }
    
    /**
     * Sets component output. For use with the MDFileWriter(int) constructor.
     * @param index component number, 
     * @param descrName descriptor name, output filename
     * @param type descriptor class name
     * @param settings descriptor settings
     */
    public void setComponent(int index, String descrName, String type, 
        String settings) {
        
        setMDSetComponent(index, descrName, type, settings);
        
        if (!sdfOutput) {
            try {
                out[index] = descrName != null ? new PrintStream(
                    new BufferedOutputStream(new FileOutputStream(descrName))) : 
                    System.out;
            } catch (FileNotFoundException e) {
                out[index] = System.out;
            }
        }
        
    }
    
    /**
     * Used with {@link #setDecimalOutputFormat(boolean)} and {@link #setBinaryOutputFormat(boolean)}
     * <code>true</code>, in which case first field of the line will be the id string.
     * If natural Id is given, that goes out. Otherwise, numeric Id is printed.
     * @param printId
     */
    public void setPrintId(boolean printId) {
    	this.printId = printId;
    }
    
    /**
     * Returns the parameters of the given descriptor.
     * @param id descriptor index in the MDSet
     * @return the descriptor's parameters
     */
    public MDParameters getMDParameters(int id) {
    	return mdSet.getDescriptor(id).getParameters();
    }
    
    /**
     * Could be used as an MDParameters object if a joint descriptor output is 
     * needed. It is used as a generator within the MDFileWriter if put(Molecule, ...)
     * is called.
     * @return the descriptor set
     */
    public MDSet getMDSet() {
        return mdSet;
    }
    
    /**
     * Writes MDSet.
     * @param ds
     */
    public void put(MDSet ds) throws MDWriterException {
        
        // Decimal and binary output get no header lines, so only the default format has the layout
        // MDFileReader expects.
        if (!headersWritten && !decimalOutputFormat && !binaryOutputFormat) {
            writeHeaders(ds);
        }
        
        for (int i = 0; i < ds.size(); i++) {
        	if(!decimalOutputFormat && !binaryOutputFormat) {
	            // The default line is the numeric id, a space, then the descriptor, which is how
	            // MDFileReader.readFromDescriptors splits it. The natural id is not written in
	            // this format.
	            out[i].print(ds.getId() + " ");
	            out[i].println(ds.getDescriptor(i).toString());
        	} else {
        		if(printId) {
    	    		// Fields are tab-separated, and the natural id is preferred over the numeric
    	    		// one.
    	    		if(ds.getNaturalId() != null)
    	    			out[i].print(ds.getNaturalId()+"\t");
    	    		else
    	    			out[i].print(ds.getId()+"\t");
        		}
        		// When both formats are set, decimal wins.
        		if(decimalOutputFormat)
        			out[i].println(ds.getDescriptor(i).toDecimalString());
        		else
        			out[i].println(ds.getDescriptor(i).toBinaryString());
        	}
        }
        
        // From here on the writer keeps a copy of the last written set and generates into it on
        // later put(Molecule) calls. A set returned earlier by getMDSet() is then no longer the
        // one in use.
        mdSet = (MDSet)ds.clone();
    }
    
    /**
     * Generates and writes MD set.
     * @param mol
     */
    public void put(Molecule mol, int id) throws MDWriterException {
        
        try {
            mdSet.generate(mol);
        } catch (MDGeneratorException g) {
            // A failed generation still writes the set before the error is thrown. The id is set
            // only after generation succeeds, so this output carries the id from the previous
            // call.
            put(mdSet);
            throw new MDWriterException(g.getMessage());
        }
        mdSet.setId(id);
        if (sdfOutput) {
            for (int i = 0; i < mdSet.size(); i++) {
                // The caller's molecule is changed: each descriptor is stored as a property named
                // after its component. The SD record carries no separate id.
                mol.setProperty(mdNames[i], mdSet.getDescriptor(i).toString());
            }
            out[0].print(mol.toFormat("sdf"));
        } else {
            put(mdSet);
        }
    }
    
    public void put(Molecule mol, String naturalId) throws MDWriterException {
        
        try {
            mdSet.generate(mol);
        } catch (MDGeneratorException g) {
            put(mdSet);
            throw new MDWriterException(g.getMessage());
        }
        mdSet.setNaturalId(naturalId);
        if (sdfOutput) {
            for (int i = 0; i < mdSet.size(); i++) {
                mol.setProperty(mdNames[i], mdSet.getDescriptor(i).toString());
            }
            out[0].print(mol.toFormat("sdf"));
        } else {
            put(mdSet);
        }
    }
    
    public void close() throws MDWriterException {
        for (int i = 0; i < out.length; i++) {
            // Standard output is left open. Closing a file stream flushes its buffer, so output
            // from a writer that is never closed may not reach the file.
            if (out[i] != System.out) {
                out[i].close();
            }
        }
    }
    
    private void setMDSetComponent(int index, String descrName, String type, String settings)throws MDParametersException{
        
    	MolecularDescriptor descriptor = MolecularDescriptor.newInstance(type);
    	// An invalid settings string fails here, before the set or the names are changed.
    	descriptor.setParameters(settings);
        mdSet.setDescriptor(index,descriptor);
        // mdNames holds the tag name (SD mode) or file name per component.
        mdNames[index] = descrName;
    }
    
    private void setMDSetComponent(int index, String descrName, String type, MDParameters settings) {
        
        MolecularDescriptor descriptor = MolecularDescriptor.newInstance(type);
        descriptor.setParameters(settings);
        mdSet.setDescriptor(index,descriptor);
        mdNames[index] = descrName;
    }
        
    /**
     * Writes two header lines per output, the descriptor class name and then its parameters, in
     * the layout MDFileReader.createMDSet reads back. The headers come from the first set passed
     * to put(MDSet).
     */
    private void writeHeaders(MDSet ds) {
        String param;
        
        for (int i = 0; i < ds.size(); i++) {
            
            // header: descriptor class name, then parameters on a single line
            out[i].println(ds.getDescriptor(i).getClass().getName());
            param = ((ds.getDescriptor(i).getParameters()).toString());
            // A literal backslash-n already in the text becomes \N first, so the reader does not
            // turn it into a newline. Then real newlines become backslash-n. Parameters "a",
            // newline, "b" go out as the single line a\nb.
            param = StringTools.replaceString(param, "\\n", "\\N");
            param = StringTools.convertToUNIXStyle(param);
            param = StringTools.replaceString(param, "\n", "\\n");
            out[i].println(param);
        }
        headersWritten = true;
    }
        
}
