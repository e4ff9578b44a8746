/*
 * Holds the editable definition of one table column: its name, a DataType chosen from a list of
 * allowed types, nullability, default value, index flag, size and scale. Each property has its own
 * flag saying whether a user may change it. A new instance starts with empty text, no type, zero
 * size and scale, every property editable and the fix flag set; callers then add allowed types and
 * pick a type. The row model in SQLStatementTable reads these flags to decide which cells are
 * editable and grayed. That model also clears fixField on the rows it inserts, so only those rows
 * can be deleted.
 */
package beldetia.jchem.db.create;

import java.util.ArrayList;

public class FieldDescriptor {
    
    /** Fixed fields cannot be removed from the table. */
    private boolean fixField;
        
    /** The field's name. */
    private String name;
    
    /**
     * Raw list that must hold only DataType objects: print casts each entry to DataType, so any
     * other element type throws ClassCastException there. Entries keep the order in which they
     * were added, and an overload of addAllowedType can insert at a given position.
     */
    private ArrayList allowedTypes;
    
    /** The field's type. */
    private DataType type;
        
    /** Is null allowed? */
    private boolean nullAllowed;
    
    /** The field's default value. */
    private String defaultValue;
        
    /** Should an index be created on this field? */
    private boolean indexed;
    
    /** The field's size. */
    private int size;
    
    /** The field's scale. */
    private int scale;
    
    /** Name editable status */
    private boolean isNameEditable;
    
    /** Type editable status */
    private boolean isTypeEditable;
    
    /** Null allowed editable status */
    private boolean isNullAllowedEditable; 
    
    /** Default value editable status */
    private boolean isDefaultValueEditable; 
    
    /** Indexed editable status */
    private boolean isIndexedEditable;
    
    /** Size editable status */
    private boolean isSizeEditable;
    
    /** Scale editable status */
    private boolean isScaleEditable; 
    
    /**
     * fixField starts true, so a descriptor built here cannot be removed from the table until
     * setFixField(false) is called, as insertRow does. Name and default value start as empty
     * strings rather than null. The type stays null until setType is called, and every editable
     * flag starts true.
     */
    public FieldDescriptor(){
        this.fixField = true;
        this.name = new String();
        this.allowedTypes = new ArrayList();
        this.type = null;
        this.nullAllowed = false;
        this.defaultValue = new String();
        this.indexed = false;
        this.size = 0;
        this.scale = 0;
        
        this.isNameEditable = true;
        this.isTypeEditable = true;
        this.isNullAllowedEditable = true;
        this.isDefaultValueEditable = true;
        this.isIndexedEditable = true;
        this.isSizeEditable = true;
        this.isScaleEditable = true;
    }
    
    /**
     * Appends each array element in order after any types already present; duplicates are not
     * filtered, so adding the same type twice lists it twice.
     */
    public void addAllowedTypes(DataType[] types){
        for (int i = 0; i<types.length; i++){
            allowedTypes.add(types[i]);
        }
    }
    
    /**
     * Copies the element references one by one without keeping the given list, so later changes to
     * that list do not affect this descriptor.
     */
    public void addAllowedTypes(ArrayList types){
        for (int i = 0; i<types.size(); i++){
            allowedTypes.add(types.get(i));
        }
    }
    
    public void addAllowedType(DataType type){
        allowedTypes.add(type);
    }
    
    /**
     * The index must lie between 0 and the current list size inclusive, as ArrayList.add(int,
     * Object) requires; for example, 0 puts the type first.
     */
    public void addAllowedType(int index, DataType type){
        allowedTypes.add(index, type);
    }
    
    /**
     * Writes each property and its editable flag to standard output, then every allowed type name
     * followed by a comma, then the chosen type. A type must be set before calling, because
     * getName is called on it.
     */
    public void print(){
        System.out.print("          name: "+this.name+", ");
        System.out.print("editable status: "+this.isNameEditable);
        System.out.println();
        System.out.print("          null allowed: "+this.nullAllowed+", ");
        System.out.print("editable status: "+this.isNullAllowedEditable);
        System.out.println();
        System.out.print("          default value: "+this.defaultValue+", ");
        System.out.print("editable status: "+this.isDefaultValueEditable);
        System.out.println();
        System.out.print("          indexed: "+this.indexed+", ");
        System.out.print("editable status: "+this.isIndexedEditable);
        System.out.println();
        System.out.print("          size: "+this.size+", ");
        System.out.print("editable status: "+this.isSizeEditable);
        System.out.println();
        System.out.print("          scale: "+this.scale+", ");
        System.out.print("editable status: "+this.isScaleEditable);
        System.out.println();
        System.out.print("          allowed types:   ");
        for (int i = 0; i<this.allowedTypes.size(); i++){
            System.out.print(((DataType)this.allowedTypes.get(i)).getName()+", ");
        }
        System.out.println();
        System.out.print("          selected type from allowed types: "+this.type.getName()+", ");
        System.out.print("editable status: "+this.isTypeEditable);
        System.out.println();
    }

    /**
     * Returns the live list, not a copy, so entries added through it appear in this descriptor.
     */
    public ArrayList getAllowedTypes() {
        return allowedTypes;
    }

    /**
     * Stores the given reference in place of the current list, so later add calls append to the
     * caller's list.
     */
    public void setAllowedTypes(ArrayList allowedTypes) {
        this.allowedTypes = allowedTypes;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean getIndexed() {
        return indexed;
    }

    public void setIndexed(boolean indexed) {
        this.indexed = indexed;
    }

    public boolean isDefaultValueEditable() {
        return isDefaultValueEditable;
    }

    public void setDefaultValueEditable(boolean isDefaultValueEditable) {
        this.isDefaultValueEditable = isDefaultValueEditable;
    }

    public boolean isIndexedEditable() {
        return isIndexedEditable;
    }

    public void setIndexedEditable(boolean isIndexedEditable) {
        this.isIndexedEditable = isIndexedEditable;
    }

    public boolean isNameEditable() {
        return isNameEditable;
    }

    public void setNameEditable(boolean isNameEditable) {
        this.isNameEditable = isNameEditable;
    }

    public boolean isNullAllowedEditable() {
        return isNullAllowedEditable;
    }

    public void setNullAllowedEditable(boolean isNullAllowedEditable) {
        this.isNullAllowedEditable = isNullAllowedEditable;
    }

    public boolean isScaleEditable() {
        return isScaleEditable;
    }

    public void setScaleEditable(boolean isScaleEditable) {
        this.isScaleEditable = isScaleEditable;
    }

    public boolean isSizeEditable() {
        return isSizeEditable;
    }

    public void setSizeEditable(boolean isSizeEditable) {
        this.isSizeEditable = isSizeEditable;
    }

    public boolean isTypeEditable() {
        return isTypeEditable;
    }

    public void setTypeEditable(boolean isTypeEditable) {
        this.isTypeEditable = isTypeEditable;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getNullAllowed() {
        return nullAllowed;
    }

    public void setNullAllowed(boolean nullAllowed) {
        this.nullAllowed = nullAllowed;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    } 

    
    public DataType getType() {
        return type;
    }

    public void setType(DataType type) {
        this.type = type;
    }

    /**
     * True protects the row from deletion: removeRowSelectionInterval in the table model skips
     * fields that report true.
     */
    public boolean isFixField() {
        return fixField;
    }

    public void setFixField(boolean fixField) {
        this.fixField = fixField;
    }

}
