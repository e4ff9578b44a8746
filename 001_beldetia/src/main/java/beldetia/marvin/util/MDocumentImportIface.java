package beldetia.marvin.util;

import beldetia.formats.MolInputStream;
import beldetia.struc.MDocument;

import java.io.IOException;

/**
 * An importer that reads whole documents (structures with graphics objects).
 */
public interface MDocumentImportIface {

    /**
     * Reads the next record as a document.
     * @param doc a document to reuse, may be null
     * @return the document, or null at the end of the input
     * @throws IOException on read or format error
     */
    MDocument readDocument(MDocument doc) throws IOException;

    /**
     * The stream the importer reads.
     * @return the structure input stream
     */
    MolInputStream getMolInputStream();
}
