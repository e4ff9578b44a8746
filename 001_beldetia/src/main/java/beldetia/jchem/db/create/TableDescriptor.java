package beldetia.jchem.db.create;

import java.util.ArrayList;

/**
 * The design of a table being created: its fields ({@link FieldDescriptor}) and the data types
 * the database offers.
 */
public class TableDescriptor {

    private final ArrayList fields = new ArrayList();
    private final ArrayList dataTypes = new ArrayList();

    /**
     * @param dataTypes the types offered for new fields, the first one being the default
     */
    public TableDescriptor(DataType[] dataTypes) {
        for (int i = 0; i < dataTypes.length; i++) {
            this.dataTypes.add(dataTypes[i]);
        }
    }

    /** Returns the offered types (DataType entries). */
    public ArrayList getDataTypes() {
        return dataTypes;
    }

    /** Returns the fields (FieldDescriptor entries) in column order. */
    public ArrayList getFields() {
        return fields;
    }

    public int fieldCount() {
        return fields.size();
    }

    public void addField(FieldDescriptor field) {
        fields.add(field);
    }

    public void removeField(int index) {
        fields.remove(index);
    }

    /** Returns the types allowed for the field in the given row. */
    public ArrayList getAllowedDataTypes(int row) {
        return ((FieldDescriptor)fields.get(row)).getAllowedTypes();
    }

    /** Prints the fields to standard output. */
    public void print() {
        System.out.println("table, " + fields.size() + " fields:");
        for (int i = 0; i < fields.size(); i++) {
            ((FieldDescriptor)fields.get(i)).print();
        }
    }
}
