/*
 * Serves MDSet results one at a time from a fixed array, given directly or filled by draining
 * another MDReader. next() copies each stored element's descriptors into the template mdSet
 * inherited from MDReader, or into a clone of it, and returns null once the array is exhausted.
 * reset() and close() rewind the position.
 */
package beldetia.descriptors;

import java.util.ArrayList;

/**
 * <br/>Implementation of the MDReader abstract class for descriptor sets and reads iteratively from an array and optionally 
 * from another MDReader
 */
public class MDArrayReader extends MDReader {
    private MDSet[] elements = null;
    private int nextElement = 0;
    
    /**
     * @param elements MDSet[]
     *            descriptor set array to create the MDReader
     */
    public MDArrayReader(MDSet[] elements) {
        this.elements = elements;
        this.nextElement = 0;
    }

    /**
     * Forces cloning while draining so that each stored element is a separate object, then
     * restores the source reader's flag. The template set and the clone setting are taken over
     * from the source.
     */
    public MDArrayReader(MDReader reader) throws MDReaderException {
        ArrayList readerElements = new ArrayList();
        boolean wasCloned = reader.getCloneResult();
         
        reader.setCloneResult(true);
        for (MDSet element = reader.next(); element != null; element = reader.next()) {
            readerElements.add(element);
        }
        reader.setCloneResult(wasCloned);
        
        this.elements = new MDSet[readerElements.size()];
        for (int i = 0; i < elements.length; i++) {
            elements[i] = (MDSet)readerElements.get(i);
        }
        
        this.mdSet = reader.mdSet;
        this.nextElement = 0;
        this.cloneResult = reader.cloneResult;
    }

    public void reset() throws MDReaderException {
        super.reset();
        this.nextElement = 0;
    }
    
    /**
     * The id is assigned, and advanced when generateId is set, before the end check, so the call
     * that returns null still advances it. Without cloneResult the same template object is
     * returned and overwritten on each call.
     */
    public MDSet next() throws MDReaderException {
        MDSet mds = cloneResult ? (MDSet)mdSet.clone() : mdSet;
        mds.setId(id);
        if (generateId) {
            id++;
        }

        if (nextElement == elements.length) {
            return null;
        } else {
            MDSet toCopy = elements[nextElement++];
            for (int d = 0; d < toCopy.size(); d++) {
                mds.setDescriptor(d, toCopy.getDescriptor(d));
            }
            return mds;
        }
    }

    public int size() {
        return elements.length;
    }

    public void close() throws MDReaderException {
        this.nextElement = 0;
    }
}
