package beldetia.clustering.chemistry;

/**
 * A compound known by its id. Compounds are ordered by id.
 */
public class Compound implements Comparable {
    private int id;

    public Compound(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int compareTo(Object o) {
        int other = ((Compound) o).id;
        return (id < other) ? -1 : ((id == other) ? 0 : 1);
    }

    public String toString() {
        return Integer.toString(id);
    }
}
