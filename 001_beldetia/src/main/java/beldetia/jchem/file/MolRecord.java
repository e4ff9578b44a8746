package beldetia.jchem.file;

import java.util.ArrayList;

/**
 * A molfile and its fields compose a record.
 * It is an element in a file.
 */
public class MolRecord {

    private String molfile;
    /**
     * fullMolfile is the raw text read for the record, field lines included. header is the file's
     * header text (JTF column line, RDF header or XML declaration), or null.
     */
    public String fullMolfile;
    /**
     * The list of fields containing further information
     * about the molecule.
     */
    private ArrayList fields = new ArrayList();

    public String header;
    
    /**
     * Constructs a new MolRecord from a String holding a molfile.
     */
    public MolRecord(String molfile) {
        // MRV records start empty and get their molfile after import. SMILES records may be cut to
        // one token or to "".
        this.molfile = molfile;
    }

    /**
     * Adds a field to the record.
     * @param field the field to be added
     */
    public void addField(FieldData field) {
        // Fields keep insertion order; duplicate names are allowed.
        fields.add(field);
    }

   /**
    * Returns the requested field.
    * @param index the index of the needed field.
    * @return the field itself.
    */
   public FieldData getField(int index) {
       return (FieldData) fields.get(index);
   }

   /**
    * Returns the number of the record's fields.
    * @return the number of this record's fields
    */
   public int getFieldCount() {
       return fields.size();
   }

   /**
    * The molfile representing the molecule itself.
    * @return the molfile as a String
    */
   public String getMolfile() {
       return molfile;
   }

    public void setMolfile(String molfile) {
        this.molfile = molfile;
    }

   /**
    * Returns the value of a field queried by its name.
    * @param fieldName the name of the field
    * @return the value of the field, or null if there is no such field
    */
   public String getValue(String fieldName) {
       // Names are compared case-sensitively, and the first match wins. Null means either no such
       // field or a field whose value is null.
       for (int i = 0; i < fields.size(); i++) {
           FieldData field = (FieldData) fields.get(i);
           if (field.equals(fieldName)) {
               return field.getValue();
           }
       }
       return null;
   }

}
