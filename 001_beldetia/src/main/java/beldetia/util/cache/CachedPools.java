package beldetia.util.cache;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Pools of reusable objects that are expensive to create, one pool for each key. An object is
 * taken out with {@link #getCreatePoolItem(Object)}, which creates a new one when the key's pool is
 * empty, and handed back with {@link #recyclePoolItem(Object, Object)} when the user is done with
 * it, so no object is used by two threads at once. Keys are compared with equals.
 */
public abstract class CachedPools {

    private final HashMap pools = new HashMap();

    /**
     * Creates a new object for the key. May return null, which {@link #getCreatePoolItem} then
     * returns (the caller creates and later recycles the object itself).
     */
    protected abstract Object createPoolItem(Object key) throws Exception;

    /**
     * Takes an object for the key out of its pool, or creates one when the pool is empty.
     */
    public Object getCreatePoolItem(Object key) throws Exception {
        synchronized (pools) {
            ArrayList pool = (ArrayList) pools.get(key);
            if (pool != null && !pool.isEmpty()) {
                return pool.remove(pool.size() - 1);
            }
        }
        return createPoolItem(key);
    }

    /**
     * Hands an object back to the key's pool.
     */
    public void recyclePoolItem(Object key, Object item) {
        if (item == null) {
            return;
        }
        synchronized (pools) {
            ArrayList pool = (ArrayList) pools.get(key);
            if (pool == null) {
                pool = new ArrayList();
                pools.put(key, pool);
            }
            pool.add(item);
        }
    }
}
