package beldetia.jchem.db.create;

/**
 * An SQL column type offered when a table is designed: its name, the size and scale a new
 * column of the type gets, and whether a column of the type can be indexed.
 */
public class DataType {

    private final String name;
    private final int defaultSize;
    private final int defaultScale;
    private final boolean indexable;

    /**
     * @param name the SQL type name, shown in the type column
     * @param defaultSize the size a column gets when this type is chosen
     * @param defaultScale the scale a column gets when this type is chosen
     * @param indexable whether a column of this type can be indexed
     */
    public DataType(String name, int defaultSize, int defaultScale, boolean indexable) {
        this.name = name;
        this.defaultSize = defaultSize;
        this.defaultScale = defaultScale;
        this.indexable = indexable;
    }

    public String getName() {
        return name;
    }

    public int getDefaultSize() {
        return defaultSize;
    }

    public int getDefaultScale() {
        return defaultScale;
    }

    public boolean isIndexable() {
        return indexable;
    }
}
