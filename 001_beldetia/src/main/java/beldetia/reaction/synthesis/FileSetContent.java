package beldetia.reaction.synthesis;

import beldetia.formats.MolImporter;
import beldetia.reaction.OriginCodeHandler;
import beldetia.reaction.ReactionException;
import beldetia.struc.Molecule;
import beldetia.util.MolHandler;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;

/**
 * This class is an implementation of the SetHandler interface, storing molecules in files in the file system. A file
 * stores exactly one set of molecules, and the molecules are written to the file in the given format together with
 * their origin codes.
 *
 * @see SetHandler
 */
public class FileSetContent implements SetHandler {
    // file name
    private String filename = null;
    // writer to store molecules
    private BufferedWriter writer = null;
    // format for molecules
    private String format = "cxsmiles";
    // are the molecules in a daylight format (e.g. SMILES, SMARTS, CXSMILES)?
    private boolean smiles = true;
    // to handle origin codes
    private OriginCodeHandler och = null;

    // number of molecules stored
    private int size = 0;

    /**
     * Creates a FileSetContent with a given file name, format writing molecules of formats for which
     * <CODE>MolHandler.isDaylightFormat(format)</CODE> is true (e.g. SMARTS, SMILES, CXSMILES) in single line strings.
     * The constructor tries to create a new file based on the specified file name; if a file with that name already
     * exists, the method throws a ReactionException.
     *
     * @param filename name of the file used for storing molecules (full path name to the file)
     * @param format   format of molecules to be stored (if null, CXSMILES is used)
     * @exception ReactionException If the file already exists or other IO problem occurs.
     */
    public FileSetContent(String filename, String format) throws ReactionException {
        this(filename, format, false);
    }

    /**
     * Creates a FileSetContent with a given file name, format writing molecules of formats for which
     * <CODE>MolHandler.isDaylightFormat(format)</CODE> is true (e.g. SMARTS, SMILES, CXSMILES) in single line strings.
     * The constructor tries to create a new file based on the specified file name; if a file with that name already
     * exists, the method throws a ReactionException.
     *
     * @param filename  name of the file used for storing molecules (full path name to the file)
     * @param format    format of molecules to be stored (if null, CXSMILES is used)
     * @param temporary if true, the created file will be deleted when the virtual machine terminates normally
     * @exception ReactionException If the file already exists or other IO problem occurs.
     */
    public FileSetContent(String filename, String format, boolean temporary) throws ReactionException {
        this.filename = filename;
        // Null means CXSMILES; any format starting with "mol", in any case, is written as SDF.
        this.format = (format == null) ? "cxsmiles" : (format.toLowerCase().startsWith("mol") ? "sdf" : format);
        // Daylight formats are written one molecule per line, with the origin codes embedded in
        // the CXSMILES text.
        smiles = MolHandler.isDaylightFormat(this.format);

        File file = new File(filename);
        try {
            // createNewFile returns false if the file already exists, so an existing file is never
            // reused or overwritten.
            boolean success = file.createNewFile();
            if (!success) {
                throw new IOException("File " + filename + " cannot be created: already exists.");
            }
        } catch (IOException e) {
            throw new ReactionException(e);
        }
        if (temporary) {
            // Deleted only when the virtual machine exits normally.
            file.deleteOnExit();
        }
        och = new OriginCodeHandler();
    }

    public beldetia.reaction.synthesis.MolIterator iterator() throws ReactionException {
        // Flushes pending writes so the new iterator sees every added molecule; the next add
        // reopens the file in append mode.
        close(); // to ensure the buffer is empty and written in the file
        return new FileMolIterator();
    }

    /**
     * FileSetContents do not use the screen molecules for filtering, thus it is equivalent to the no-parameter
     * iterator() call.
     *
     * @param screenMols molecules to be used for filtering by substructure criteria
     * @return the molecule iterator for the molecules in the set
     * @exception ReactionException if an error occurs while creating the iterator
     */
    public beldetia.reaction.synthesis.MolIterator iterator(Molecule[] screenMols) throws ReactionException {
        return iterator();
    }

    public int add(Molecule mol) throws ReactionException {
        // Every atom gets origin code 0.
        return add(mol, new int[mol.getAtomCount()], 0, true);
    }

    /**
     * This method stores a molecule in this set together with its associated origin codes.
     *
     * @param mol                  the molecule to be stored
     * @param originCodes          the origin codes to be stored
     * @param defaultCode          default origin code value; it is not used in this implementation
     * @param doNotStoreDuplicates this parameter is ignored in this implementation. Duplicates are kept in any case.
     * @return 0, always
     * @exception ReactionException if an IO error occurs while writing the molecule
     */
    public int add(Molecule mol, int[] originCodes, int defaultCode, boolean doNotStoreDuplicates)
            throws ReactionException {
        try {
            if (writer == null) {
                // Opened lazily in append mode, so reopening after close keeps the molecules
                // written before.
                writer = new BufferedWriter(new FileWriter(filename, true));
            }

            if (smiles) {
                String cd_structure = och.getCxsmilesWithOriginCodes(mol, originCodes);
                writer.write(cd_structure);
                writer.newLine();
            } else {
                // Other formats get 2D coordinates and carry the origin codes inside the molecule;
                // no newline is added after the output.
                mol.clean(2, null);
                OriginCodeHandler.setOriginCodesInMolecule(mol, originCodes);
                String cd_structure = mol.toFormat(format);
                writer.write(cd_structure);
            }
        } catch (IOException e) {
            throw new ReactionException(e);
        }
        // Counts every add, duplicates included; iterators take this value when they are created.
        size++;
        return 0;
    }

    /**
     * This function flushes the output stream associated with the file and closes it. For other processes operating on
     * the same file this is neccessary to ensure compatibility (otherwise data might remain in the buffer that are not
     * yet written into the file).
     *
     * @exception ReactionException if the close was unsuccessful
     */
    public void close() throws ReactionException {
        try {
            if (writer != null) {
                writer.flush();
                writer.close();
                writer = null;
            }
        } catch (IOException e) {
            throw new ReactionException(e);
        }
    }

    /**
     * This class implements the
     * {@link beldetia.reaction.synthesis.MolIterator beldetia.reaction.synthesis.MolIterator}
     * interface to provide access to the molecules stored in a file.
     */
    class FileMolIterator implements beldetia.reaction.synthesis.MolIterator {
        private MolImporter importer = null;
        private int[] lastOriginCodes = null;
        /**
         * Fixed when the iterator is created; molecules added later are not counted, though next()
         * can still read them from the file.
         */
        private int itsize = size;
        private int index = 0;

        public FileMolIterator() {
        }

        public int size() throws ReactionException {
            return itsize;
        }

        public Molecule get(int i) throws ReactionException {
            // A jump restarts from the start of the file and skips i molecules; sequential gets
            // cost one read each.
            if (i != index) {
                reset();
                Molecule mol = null;
                for (int j = 0; j < i; j++) {
                    next();
                }
            }
            return next();
        }

        public Molecule next() throws ReactionException {
            try {
                if (importer == null) {
                    File file = new File(filename);
                    // An empty or missing file returns null without opening an importer, since
                    // File.length() is 0 for both.
                    if (file.length() > 0L) {
                        importer = new MolImporter(new BufferedInputStream(new FileInputStream(filename)));
                        index = 0;
                    } else {
                        return null;
                    }
                }
                Molecule mol = importer.read();
                if (mol != null) {
                    // Codes are kept only for the last molecule read; a null read at end of file
                    // leaves the previous codes in place.
                    lastOriginCodes = OriginCodeHandler.getOriginCodesFromMolecule(mol);
                }
                // index counts reads, including the one that hits end of file.
                index++;
                return mol;
            } catch (IOException e) {
                throw new ReactionException(e);
            }
        }

        public int getID() {
            return 0;
        }

        public int[] getOriginCodes() {
            return lastOriginCodes;
        }

        public void reset() throws ReactionException {
            // Closing the importer is enough; the next read reopens the file from the start.
            close();
        }

        public void close() throws ReactionException {
            if (importer != null) {
                try {
                    importer.close();
                } catch (IOException e) {
                    throw new ReactionException(e);
                }
                importer = null;
                index = 0;
            }
        }

        /**
         * Always returns null. There are no random access methods for molecules in the file.
         *
         * @return null, always
         */
        public Molecule getRandom(int screenMolIndex) throws ReactionException {
            return null;
        }
    }
}
