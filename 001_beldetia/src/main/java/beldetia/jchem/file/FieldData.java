package beldetia.jchem.file;

/**
 * Holds the SDF record field's name and value.
 * Overrides the equals() method
 * to allow the check of FieldData's name against
 * a string for containment in a Vector or list.
 */
public class FieldData {

    String name;
    String value;

    public FieldData(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Returns true if the 'other' object is
     * a string and equals with the name of the field
     * OR
     * if the 'other' object is the same class
     * and its name is the same as this.name of the field.
     */
    public boolean equals(Object other) {
        // A String matches by name, which lets MolRecord.getValue look a field up by its name. The
        // relation is one-sided: String.equals never accepts a FieldData.
        if (other instanceof String) {
            return ((String) other).equals(name);
        } else if (other.getClass().getName().equals(getClass().getName())) {
            return ((FieldData) other).getName().equals(name);
        } else {
            return false;
        }
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
    
}
