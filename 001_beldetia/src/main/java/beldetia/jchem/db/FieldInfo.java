package beldetia.jchem.db;

import beldetia.jchem.db.sql.TypeConverter;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class FieldInfo{
    private String  name;                              // name of the field
    private int     type;                              // type of the field
    private String  typeName;                          // name of the type
    private String  otherName;                         // name of the field in a File record
    private Object  value;                             // contains the user specified value of a field
    private boolean chemTermBased;

         //the fieldInfo names and othernames of the fixed fields in the db
    public static final String idFieldName          = "cd_id";
    public static final String structureFieldName   = "cd_structure";
    public static final String markushFieldName     = "cd_markush";
    public static final String fpFieldPrefix        = "cd_fp";
    public static final String smilesFieldName      = "cd_smiles";
    public static final String formulaFieldName     = "cd_formula";
    public static final String molWeightFieldName   = "cd_molweight";
    public static final String hashFieldName        = "cd_hash";
    public static final String flagsFieldName       = "cd_flags";
    public static final String dateFieldName        = "cd_timestamp";

         //values of the otherNames to indicate that the field is special cased

                                                       // unconnected field
    public static final String notConnected              = "[Not connected]";
                                                       // field is auto incremented
    public static final String autoIncrement             = "[Auto incrementing]";
    public static final String otherNameForStructureField= "[Structure]";
    public static final String otherNameForFingerprint   = "[Fingerprint]";
    public static final String otherNameForSmilesField   = "[Smiles]";
    public static final String otherNameForFormulaField  = "[Formula]";
    public static final String otherNameForMolWeightField= "[Molweight]";
    public static final String otherNameForHashField     = "[Hash code]";
    public static final String otherNameForFlagsField    = "[Flags]";
    public static final String otherNameForDateField     = "[Timestamp]";

    public  static final int maxFormulaLength       = 100;
    public  static final int flagsLength            = 20;


    /**
     * Returns a list of reserved column names (the upper case values of the
     * public string constants of this class whose names end with "FieldName"
     * or start with "otherNameFor")
     * @return the reserved names
     */
    private static List getReservedColumnNames()
    {
        List result = new ArrayList();
        // Reflection over this class's own public fields, with the Class objects cached in static
        // fields. The list is rebuilt on every call.
        Field[] fields =
            ((cachedFieldInfoClass==null) ?
              (cachedFieldInfoClass = loadClass("beldetia.jchem.db.FieldInfo")) :
              cachedFieldInfoClass).getFields();
        for (int i=0;i<fields.length;i++) {
            Field fld = fields[i];
            int mods = fld.getModifiers();
            String fldName = fld.getName();
            if(Modifier.isPublic(mods) && Modifier.isFinal(mods) && Modifier.isStatic(mods)){
                // its a String field?
                if (fld.getType().equals(
                    (stringClass==null) ?
                       (stringClass = loadClass("java.lang.String")) :
                        stringClass))
                {
                    // Reserved status depends on the constant's Java name, not its value, so
                    // renaming a constant changes the result. For example, idFieldName gives
                    // "CD_ID" and otherNameForHashField gives "[HASH CODE]". notConnected,
                    // autoIncrement and fpFieldPrefix match neither pattern and are not in the
                    // list.
                    if (fldName.endsWith("FieldName")
                        || fldName.startsWith("otherNameFor"))
                    {
                        try {
                            // get(null) is valid because only static fields reach this point.
                            String val = (String)fld.get(null);
                            result.add(val.toUpperCase()); // its static!
                        }
                        catch (IllegalAccessException iae) {
                            throw new RuntimeException(
                      "Error while trying to discover reserved column names: "
                                                       + iae.getMessage() );
                        }
                    }
                }
            }
        }
        return result;
    }


    /**
     * Checks whether the parameter string contains a reserved column name
     * or not.
     * @param col the column name to be checked
     * @return true, if the column name is reserved
     *         false, if it is not reserved
     */
    public static boolean isReservedColumnName(String col)
    {
        col = col.toUpperCase();
        // fpFieldPrefix is not picked up by the name pattern, so fingerprint columns are matched
        // by prefix here. For example, "cd_fp1" becomes "CD_FP1" and is reserved. Both sides are
        // upper case, so the check ignores case. col must not be null.
        return getReservedColumnNames().contains(col) ||
               col.startsWith("CD_FP")                ;
    }


    /**
     * Constructs a new instance.
     * @param name name of the field
     * @param type type of the field
     * @param typeName name of the type
     * @param otherName name of the field in a File record
     */
    public FieldInfo(String name, int type, String typeName, String otherName){
        // Names are stored upper case. getName and equals therefore work with the upper-case form,
        // while the is* checks lower-case it again to compare with the lower-case constants.
        this.name        = name.toUpperCase();
        this.type        = type;
        this.typeName    = typeName;
        this.otherName   = otherName;
        this.value       = null;
    }
    
    public FieldInfo(String name, int type, String typeName){
        this.name        = name.toUpperCase();
        this.type        = type;
        this.typeName    = typeName;
        this.otherName   = null;
        this.value       = null;
    }

    /**
     * Compares the values of the <code>String</code> or <code>FieldInfo</code>
     * with this.
     * @param o the <code>String</code> or <code>FieldInfo</code> to be compared with this.
     * @return true, if the are equal; false, if the don't.
     */
    public final boolean equals(Object o){
        // Only a String or an object whose class has exactly this class's name can be equal; a
        // subclass instance is not. A String is compared case-sensitively with the upper-case
        // name, so "cd_id" does not equal a field named cd_id, but "CD_ID" does.
        if (o.getClass().getName().equals("java.lang.String"))
            return  ((String)o).equals(name);
        if (o.getClass().getName().equals(getClass().getName()))
            return ((FieldInfo)o).getName().equals(name);
        return false;
    }


    /**
     * Returns the name of this field.
     * @return the name of this field.
     */
    public final String getName(){
        return name;
    }
    

    /**
     * Returns the name of this field in a File record.
     * @return the name of this field in a File record.
     */
    public final String getOtherName(){
        return otherName;
    }
    

    /**
     * Returns the type of this field.
     * @return the type of this field.
     */
    public final int getType(){
        return type;
    }
    

    /**
     * Returns the name of the type of this field.
     * @return the name of the type of this field.
     */
    public final String getTypeName(){
        return typeName;
    }
    

    /**
     * Returns the value of this field.
     * @return the value of this field.
     */
    public final Object getValue(){
        return value;
    }


    /**
     * Returns true if the field is auto incremented.
     * @return true if the field is auto incremented.
     */
    public final boolean isAutoIncremented(){
        // otherName must have been set first, because the three-argument constructor leaves it
        // null.
        return otherName.equals(autoIncrement);
    }
    
    /**
     * Returns true if the field is connected.
     * @return true if the field is connected.
     */
    public final boolean isConnected(){
        return !otherName.equals(notConnected);
    }

    
    /**
     * Returns true if the field stores fingerprint.
     * @return true if the field stores fingerprint.
     */
    public final boolean isFingerprint(){
        // For example, a stored name "CD_FP12" becomes "cd_fp12" and counts as a fingerprint
        // column.
        return name.toLowerCase().startsWith(fpFieldPrefix);
    }


    /**
     * Returns true if the field is the 'cd_id'.
     * @return  true if the field is the 'cd_id'.
     */
    public final boolean isId(){
        return name.toLowerCase().equals(idFieldName);
    }


    /**
     * Returns true if the field is the 'cd_structure'.
     * @return true if the field is the 'cd_structure'.
     */
    public final boolean isStructure(){
        return name.toLowerCase().equals(structureFieldName);
    }
    
    
    /**
     * Returns true if the field is the 'cd_smiles'.
     * @return true if the field is the 'cd_smiles'.
     */
    public final boolean isSmiles(){
        return name.toLowerCase().equals(smilesFieldName);
    }


    /**
     * Returns true if the field is the 'cd_formula'.
     * @return true if the field is the 'cd_formula'.
     */
    public final boolean isFormula(){
        return name.toLowerCase().equals(formulaFieldName);
    }

    
    /**
     * Returns true if the field is the 'cd_molweight'.
     * @return true if the field is the 'cd_molweight'.
     */
    public final boolean isMolWeight(){
        return name.toLowerCase().equals(molWeightFieldName);
    }


    /**
     * Returns true if the field is the 'cd_hash'.
     * @return true if the field is the 'cd_hash'.
     */
    public final boolean isHash(){
        return name.toLowerCase().equals(hashFieldName);
    }
    

    /**
     * Returns true if the field is the 'cd_flags'.
     * @return true if the field is the 'cd_flags'.
     */
    public final boolean isFlags(){
        return name.toLowerCase().equals(flagsFieldName);
    }


    /**
     * Returns true if the field is the 'cd_timestamp'.
     * @return true if the field is the 'cd_timestamp'.
     */
    public final boolean isDate(){
        return name.toLowerCase().equals(dateFieldName);
    }
    

    /**
     * Sets the name of the field in a  File record.
     * @param  name the name of the field in a File record.
     */
    public final void setOtherName(String name){
        otherName= name;
    }
    

    /**
     * Sets the value of the field.
     * @param value the value of the field.
     */
    public final void setValue(Object value){
        this.value= value;
    }
    

    /**
     * Sets the value of the field.
     * @param value the value of the field.
     * @param type the type, which the value is converted to.
     */
    public final void setValue(String value, int type) throws SQLException{
        this.value= TypeConverter.convert(value, type);
    }

    public String toString() {
        return getName();
    }

    /**
     * Synchronized so that a flag set on one thread is seen by the processing threads that read
     * the field infos.
     */
    public synchronized boolean isChemTermBased() {
        return chemTermBased;
    }

    public synchronized void setChemTermBased(boolean chemTermBased) {
        this.chemTermBased = chemTermBased;
    }

    static Class cachedFieldInfoClass,stringClass;
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch(ClassNotFoundException e) {
            // Turns the checked exception into an Error, so the reflective lookup needs no throws
            // clause.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
