package beldetia.jchem.db;

import beldetia.formats.MolFormatException;
import beldetia.jchem.file.FieldData;
import beldetia.jchem.file.FileInfo;
import beldetia.jchem.file.ImportFileHandler;
import beldetia.jchem.file.MolRecord;
import beldetia.jchem.file.ProgressWriter;
import beldetia.jchem.gui.ProgressReporter;
import beldetia.struc.Molecule;
import beldetia.util.ConnectionHandler;
import beldetia.util.IntArray;
import beldetia.util.LinearBuffer;

import java.io.InputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Manages the transfer of records that contain structure data from a File to SQL.
 */
public class FileToSQLHandler {
    ConnectionHandler conh;
    Connection con;                 // Java representation of the connection
    String tableName;               // name of the table in the db
    String lineSeparator;
    boolean autoIncImport;          // true, if the ID field of the table is auto incremented
    private volatile boolean canRun = true;         // can another record fetched?
    private int processed           = 0;            // number of processed records
    private int duplicates          = 0;            // number of duplicate records
    private int empty               = 0;            // number of empty (no nodes) records
    private int imported            = 0;            // number of imported records
    private ArrayList duplicateIDs  = null;         // IDs of duplicates
    private IntArray importedIDs   = null;         // IDs of imported molecules
    private ImportFileHandler ifh   = null;         // for reading records from the file
    public static final String CD_SMILES_FORMAT = "cxsmiles";
    private PrintStream infoStream  = null;         // print information and error messages to this stream
    private static final int MAX_AUTO_THREADS = 32; //maximum number of auto-detected threads
    private static final int DEFAULT_THREADS =  2;  //default number of threads in case of no auto-detection

    //auto-detect number of threads where available
    private int threadCount=DEFAULT_THREADS;

    private ProcessingThread[] threads = null;
    private ProgressWriter progressWriter= null;

    private static final String notePrefix   = "Molecule count: ";

    /**
     * Constructor.
     * @param conh a ConnectionHandler which handles the connection with the SQL DB.
     * @param tableName name of the update or insert table the structures are imported to.
     */
    public FileToSQLHandler(ConnectionHandler conh, String tableName) {
        // This keeps DEFAULT_THREADS where the runtime lacks availableProcessors. The count is
        // then capped; for example, 64 processors still give 32 threads.
        try {
            threadCount = Runtime.getRuntime().availableProcessors();
        } catch (NoSuchMethodError e) {
            //do nothing as the threadCount is already set in the declaration
        }
        if (threadCount>MAX_AUTO_THREADS) threadCount = MAX_AUTO_THREADS;

        // This buffer is shared between the processing threads, which fill it, and the importing
        // thread, which drains it. It must exist before importFile starts the threads.
        lb = new LinearBuffer(100);
        this.conh= conh;
        con= conh.getConnection();
        this.tableName= tableName;
    }


    /**
     * Sets a PrintStream, to which information about the transfer is directed.
     * @param   st To this stream information about the transfer is directed.
     */
    public void setInfoStream(PrintStream st){
        infoStream= st;
    }
    
    
    /**
     * Creates an import file handler (reader of file).
     * @param  is the input stream from which the molecules should be read.
     * @param  tableInfo an object that contains all information that can be
     *                   obtained from the DB about the table.
     */
    private ImportFileHandler createImportFileHandler(InputStream is, TableInfo tableInfo, int format, FileInfo fileInfo)
                                                    throws Exception {
        // Only connected columns that are not chemical-terms based pass their file-side names to
        // the reader.
        Vector legalFieldNames= new Vector(10);    // names of fields that are allowed to have a value in the DB
        for (Enumeration e= tableInfo.elements(); e.hasMoreElements();){
            FieldInfo fieldInfo= (FieldInfo)e.nextElement();
            if (fieldInfo.isConnected() && !fieldInfo.isChemTermBased()){
                legalFieldNames.addElement(fieldInfo.getOtherName());
            }
        }
        return new ImportFileHandler(is, legalFieldNames, format, fileInfo);
    }
    
    
    private ArrayList additionalColumns;
    /**
     * Creates an object for communication with the DB for updating structures.
     * @param   tableInfo columns of the table
     */
    private UpdateHandler createUpdateHandler(TableInfo tableInfo)
     throws SQLException, PropertyNotSetException{
        StringBuffer additionalFieldsBuf= new StringBuffer();
        boolean first= true;
        // The list is replaced on every call. Its order must match the comma-separated column
        // list, because setUpdateHandler addresses the columns by position i+1. All calls in
        // importFile use the same tableInfo, so the order stays the same.
        additionalColumns = new ArrayList();
        for (int i= 0; i < tableInfo.size(); i++) {
            FieldInfo fieldInfo = tableInfo.fieldAt(i);
            // A field is skipped if its name is reserved (cd_* or CD_FP*), it is unconnected, or
            // it is chemical-terms based. For example, columns cd_id, cd_structure, NAME and MW
            // give additionalFields "NAME,MW".
            String fieldName = fieldInfo.getName().toUpperCase();
                    // reserved field names (cd_smiles,cd_formula etc.)
                    // and chemical terms based columns are not set by the caller...
            if (!FieldInfo.isReservedColumnName(fieldName)  &&
                fieldInfo.isConnected() &&
                !fieldInfo.isChemTermBased())
            {
                if (first) {
                    first = false;
                }
                else {
                    //we have at least one field before ==> a comma is needed
                    additionalFieldsBuf.append(",");
                }
                additionalFieldsBuf.append(fieldName);
                additionalColumns.add(fieldInfo);
            }
        }
        String additionalFields = additionalFieldsBuf.toString();
        UpdateHandler uh ;
        // autoIncImport alone chooses between the two handler modes.
        if (autoIncImport) {
            uh= new UpdateHandler(conh, 1, tableName, additionalFields);
        }
        else {
            uh= new UpdateHandler(conh, 2, tableName, additionalFields);
        }
        // The handler accepts empty structures; parseFile skips them according to
        // allowEmptyStructures.
        uh.setEmptyStructuresAllowed(true);
        return uh;
    }


    /**
     * Fills the TableInfo object with data. (Set the values that we are about to submit to the DB later.)
     * @param   tableInfo columns of the table
     * @param   record the molecule record that supplies the field values of this update, insert.
     */
    private void setValues(TableInfo tableInfo, MolRecord record)
        throws Exception {
        tableInfo.clearValues();
        for (Enumeration eInfo= tableInfo.elements(); eInfo.hasMoreElements();){
            FieldInfo fieldInfo= (FieldInfo)eInfo.nextElement();
            if (fieldInfo.isConnected() && !fieldInfo.isChemTermBased()){
                // An auto-incremented ID takes no value from the file.
                if (fieldInfo != tableInfo.getIdField() || !autoIncImport){
                    // The structure column is filled from the whole molfile. Every other column
                    // takes the first record field whose name equals its otherName; if no field
                    // matches, the column gets no new value.
                    if (fieldInfo == tableInfo.getStructureField()){
                        String mol = record.getMolfile();
                        fieldInfo.setValue(mol, fieldInfo.getType());
                    }
                    else{
                        for (int i= 0; i < record.getFieldCount(); i++){
                            FieldData field= record.getField(i);
                            if (field.getName().equals(fieldInfo.getOtherName())){
                                fieldInfo.setValue(field.getValue(), fieldInfo.getType());
                                break;
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Fills the UpdateHandler with data.
     * @param   uh the UpdateHandler, with which the structure will be updated or inserted to the table.
     * @param   tableInfo columns of the table
     */
    public void setUpdateHandler(UpdateHandler uh, TableInfo tableInfo)
        throws UpdateHandlerException, SQLException, MolFormatException{

        // ID
        if (!autoIncImport) {
            // The ID value may be an Integer or anything whose text parses as one; for example,
            // "42" becomes 42. Non-numeric text throws NumberFormatException.
            try {
                uh.setID((Integer)tableInfo.getIdField().getValue());
            } catch ( ClassCastException e ) {
                uh.setID(Integer.parseInt(
                    tableInfo.getIdField().getValue().toString()));
            }
        }

        // Additional columns (that are not chemterm based), collected
        // in the "additionalColumns" list by createUpdateHandler
        for (int i=0; i < additionalColumns.size(); i++) {
            FieldInfo fieldInfo = (FieldInfo)additionalColumns.get(i);
            uh.setValueForAdditionalColumn(
                i+1, fieldInfo.getValue(), fieldInfo.getType()
            );
        }
    }
    
    
    /**
     * Imports the records of a files to the connected table.
     * @param  is the input stream from which the molecule records are imported to the connected table.
     * @param  pw ProgressWriter that gives information about the progress of import.
     * @param  dbOptions options soecified by the user.
     * @param  format the format of the file.
     * @param  isHaltAtError if true, any import problem suspends the import.
     * @param  areDuplicateStructuresAllowed if false, duplicate structures are sorted out.
     * @param  setChiralFlag if true, the chiral flag of structures is set.
     * @param  printDuplicates if true, duplicate structures will be printed to os.
     * @param  os if printduplictes is true, data of duplicate molecules (structure, title, property block) will be printed to this stream.
     * @param  doNotImport if true, molecules are not imported
     */
    public int importFile(InputStream is, ProgressWriter pw, DatabaseOptions dbOptions, TableInfo tableInfo,
                           int format, FileInfo fileInfo, boolean isHaltAtError,
                           boolean areDuplicateStructuresAllowed, boolean setChiralFlag,
                           boolean allowEmptyStructures, boolean printDuplicates,
                           boolean printNonDuplicates,
                              PrintStream os, boolean doNotImport,
                              boolean storeDuplicates,
                              boolean storeImported
                             ) throws Exception{
        ifh= createImportFileHandler(is, tableInfo, format, fileInfo); // for reading records from the file
        imported= 0;                                    // number of imported records
        duplicates= 0;                                  // number of duplicate records
        empty= 0;                                       // number of empty (no nodes) records
        processed= 0;                                   // number of processed records
        // This must be set before createUpdateHandler and setValues run, since both read
        // autoIncImport to decide whether the ID column gets a value from the file.
        autoIncImport= tableInfo.getIdField().isAutoIncremented();
        this.progressWriter = pw;                       // Object, for storing progress and error etc information
        progressWriter.setNote(notePrefix);

        UpdateHandler uh = createUpdateHandler(tableInfo);    // add records with this UpdateHandler

        threads = new ProcessingThread[threadCount];
        uh.setSetChiralFlag(setChiralFlag);

        // Each processing thread gets its own UpdateHandler for parsing, so no parser instance is
        // shared between threads. Only this thread uses uh for writing.
        for (int x=0; x<threadCount; x++) {
            UpdateHandler calcUH = createUpdateHandler(tableInfo);
            calcUH.setSetChiralFlag(setChiralFlag);
            calcUH.setIgnoreChemicalTermsExceptions(!isHaltAtError);
            threads[x] = new ProcessingThread(this, calcUH);
            threads[x].start();
        }
        // Filtering is also switched on when only printing is requested, because the negative
        // return value that separates duplicates from non-duplicates is needed for that.
        if (!areDuplicateStructuresAllowed || printDuplicates || printNonDuplicates){
            uh.setDuplicateFiltering(true);
        }
        if (doNotImport)
            uh.setImportDisabled(true);
        duplicateIDs= new ArrayList();
        importedIDs= new IntArray();

        parseFile(isHaltAtError, printDuplicates, printNonDuplicates, tableInfo, uh,
                       doNotImport, storeDuplicates, storeImported, allowEmptyStructures, os);
        
        return imported;
    }


    /**
     * Parses the stream and import the records, while closes the UpdateHandler.
     * @param   isHaltAtError if true, any import problem suspends the import.
     * @param   printDuplicates if true, duplicate structures will be printed.

     * @param   doNotImport if true, molecules are not imported
     */
    private void parseFile(boolean isHaltAtError, boolean printDuplicates, boolean printNonDuplicates,
                            TableInfo tableInfo, UpdateHandler uh,
                            boolean doNotImport, boolean storeDuplicates, boolean storeImported,
                            boolean allowEmptyStructures, PrintStream os
                           ) throws Exception{

        canRun = true;
        int printable = 0;
        try{
            while ( canRun){
                try {
                    // processed is counted before the fetch so messages number records from 1. It
                    // is decremented again when no row is left, so the final count equals the
                    // records taken.
                    processed++;
                    //this is a wait operation that will block until
                    //another record is put in the processing queue
                    UpdateHandler.RowData rd = getNextRowData();
                    if (rd == null) {
                        // normal exit from the loop, done with all the records
                        processed--;
                        break;
                    }

                    if (!(progressWriter instanceof ProgressReporter)){
                        progressWriter.setProgress(processed);
                    }
                    // The note is updated for each of the first nine records, then on every tenth:
                    // 1..9, 10, 20, 30 and so on.
                    if (processed < 10) {
                        progressWriter.setNote(notePrefix + processed);
                    }
                    else if (processed % 10 == 0) {
                        progressWriter.setNote(notePrefix + processed);
                    }

                    MolRecord record = rd.molRecord;
                    Molecule mol = rd.molecule;

                    // Empty structures count as processed but not as imported or duplicate.
                    if (!allowEmptyStructures && mol.getNodeCount() == 0) {
                        if (infoStream != null) infoStream.println(
                            "Structure "+processed+" is an empty structure, " +
                            "skipped."
                            );
                        empty++;
                        //no need to increase "processed" since it is
                        //increased at the beginning of the loop
                        continue;
                    }

                    setValues(tableInfo, record);
                    setUpdateHandler(uh, tableInfo);
                    uh.setRowData(rd);

                    // boolean for remembering whether the given row could be imported or not
                    boolean cannotImport = false;

                    // execute the import and query the result
                    int dupID = uh.execute(storeImported);
                    // A negative return marks a duplicate of an existing row; for example, -57
                    // means a duplicate of cd_id 57. A non-negative return is the ID of the
                    // imported row.
                    if (dupID < 0) {
                        dupID = -dupID;
                        duplicates++;
                        StringBuffer warningMessage = new StringBuffer();
                        warningMessage.append("Structure "+processed);
                        warningMessage.append(
                            " already exists (cd_id=" + dupID + ")"
                            );
                        if (storeDuplicates) {
                            duplicateIDs.add(new Integer(dupID));
                        }
                        cannotImport = true;
                        if (infoStream != null) infoStream.println(warningMessage);
                    } else {
                        if (storeImported) {
                            importedIDs.add(dupID);
                        }
                        imported++;
                    }

                    // taking care of molecules that cannot be imported
                    if (printDuplicates && cannotImport) {
                        // A single shared counter means the file header is printed once, before
                        // the first molfile written by either branch.
                        if (printable++ == 0 && record.header != null){
                            os.print(record.header);
                        }
                        os.print(record.fullMolfile);
                    }

                    // taking care of molecules that can be imported
                    if (printNonDuplicates && !cannotImport){
                        if (printable++ == 0 && record.header != null) {
                            os.print(record.header);
                        }
                        os.print(record.fullMolfile);
                    }

                } catch (Throwable t) {
                    System.err.println("Error in molecule "+processed);
                    if (infoStream != null && infoStream != System.err) infoStream.println("Error in molecule "+processed);
                    if (isHaltAtError) {
                        t.printStackTrace();
                        if (infoStream != null && infoStream != System.err) t.printStackTrace(infoStream);
                        throw new TransferException(t.getMessage());
                    }
                    t.printStackTrace();
                }
            }
        }
        finally {
            if (os != null){
                os.flush();
            }
            uh.close();
        }
    }


    /**
     * Returns the next row data parsed by the processing threads, or null
     * if all threads have finished. Errors of the processing threads are rethrown here.
     */
     private UpdateHandler.RowData getNextRowData() throws Throwable {
         while (true) {
             // take the next filled slot, if any
             Object o = lb.getNextObject();
             // A Throwable stored by a processing thread is rethrown on this thread, where
             // parseFile can handle it.
             if (o instanceof Throwable) throw ((Throwable) o);
             UpdateHandler.RowData rd = (UpdateHandler.RowData) o;
             if (rd != null) {
                  // wake up possible sleeping threads
                  // to parse into an empty slot
                  synchronized (lb.slotLock) {
                      lb.slotLock.notify();
                  }
                 return rd;
             }
             else {
                 //if all threads are finished there is no more data
                 boolean finished = true;
                 // No data is pending; the end is reached only when every processing thread has
                 // set finished.
                 for (int x=0; x<threadCount; x++) {
                     if (!threads[x].finished) {
                         finished=false;
                         break;
                     }
                 }
                 if (finished) return null;

                 synchronized (lb.readerLock) {
                     //wait only a short while so that a missed
                     //notify cannot block the reader
                     try {
                         // The wait is bounded at 10 ms, so a notify sent before this wait started
                         // cannot block the reader for ever.
                         lb.readerLock.wait(10);
                     } catch (InterruptedException ie) {
                         ie.printStackTrace();
                     }
                 }
                 synchronized (lb.slotLock) {
                     // wake up possible sleeping threads, they might
                     // want to write but slot are full
                     lb.slotLock.notify();
                 }
             }
         }
     }

    /**
     * Stops the import.
     */
    public void stop(){
        // This only clears the flag. The parse loop and the processing threads stop before they
        // take their next record.
        if (canRun){
            canRun = false;
        }
        
    }


    private LinearBuffer lb;


    /**
     * Reads records and parses molecules into row data,
     * which are then inserted or updated by the importing thread.
     */
    private static class ProcessingThread extends Thread {

        UpdateHandler uh  = null;

        public volatile boolean finished;

        private final FileToSQLHandler handler;

        ProcessingThread(FileToSQLHandler handler, UpdateHandler uh) {
            this.handler = handler;
            this.uh = uh;
            this.finished = false;
        }


        public void run() {
            try {
                // Processing threads also stop when the progress writer reports cancellation.
                while (handler.canRun && !handler.progressWriter.isCanceled()) {
                    MolRecord record = null;
                    LinearBuffer.Slot slot = null;
                    try {
                        // get next slot when available to fill in
                        synchronized (handler.lb.slotLock) {
                            // The thread waits under slotLock until a free slot exists. The file
                            // is read while the lock is held, so only one thread calls getRecord
                            // at a time.
                            while (slot == null) {
                                slot = handler.lb.getSlot();
                                if (slot == null) {
                                    handler.lb.slotLock.wait();
                                }
                            }
                            // can parse
                            record = handler.ifh.getRecord();
                            // return if ended
                            if (record == null) {
                                // End of input marks only this thread finished; the other threads
                                // see the end on their own next read.
                                this.finished = true;
                                break;
                            }
                        }

                        // actually parsing and converting into UpdateHandler.RowData stuff
                        UpdateHandler.RowData rd =  uh.createRowData(record.getMolfile());
                        rd.molRecord = record;

                        // fill the slot and wake up a possibly
                        // sleeping reader thread
                        slot.setData(rd); // may throw exception
                        synchronized (handler.lb.readerLock) {
                            handler.lb.readerLock.notify();
                        }
                    }
                    catch (Throwable t) {
                        // slot must be filled in order to unlock
                        // reader thread. Otherwise it waits forever
                        // there is no easy way to handle the error
                        // on this thread directly, store it in the
                        // data and throw it at the reader thread
                        // where it is more easily caught
                        slot.setData(t);
                        synchronized (handler.lb.slotLock) {
                            handler.lb.slotLock.notify();
                        }
                    }
                }
            }
            catch (Throwable t) {
                t.printStackTrace();
            }
            finally {
                // finished is always set and the reader woken, even after an unexpected error, so
                // the reader's all-finished check can end the import.
                this.finished = true;
                synchronized (handler.lb.readerLock) {
                    handler.lb.readerLock.notify();
                }
            }
        }
    }


    /**
     * Returns a list with the IDs of the duplicate structures.
     * @return a list with the IDs of the duplicate structures.
     */
    public ArrayList getDuplicateIDs(){
        return duplicateIDs;
    }


    /**
     * Returns a list with the IDs of the imported structures.
     * @return a list with the IDs of the imported structures.
     */
    public IntArray getImportedIDs(){
        return importedIDs;
    }

    /**
     * Returns the number of duplicates.
     * @return the number of duplicates.
     */
    public int getDuplicates(){
        return duplicates;
    }


    /**
     * Returns the number of empty (no node) structures.
     * @return the number of empty structures.
     */
    public int getEmpty(){
        return empty;
    }
    
    
    /**
     * Returns the number of processed records.
     * @return the number of processed records.
     */
    public int getProcessed(){
        return processed;
    }


    /**
     * Returns the number of imported records.
     * @return the number of imported records.
     */
    public int getImported(){
        return imported;
    }
}
