package beldetia.util.cache;

import beldetia.reaction.Standardizer;

/**
 * Pools of standardizers by configuration string, so each configuration is parsed once per
 * concurrent user.
 */
public class StandardizerCache extends CachedPools {

    private static final StandardizerCache INSTANCE = new StandardizerCache();

    private StandardizerCache() {
    }

    protected Object createPoolItem(Object key) throws Exception {
        return new Standardizer((String) key);
    }

    /**
     * Takes a standardizer of the given configuration (configuration text or action string) from
     * the pool, or creates one.
     */
    public static Standardizer getCreateStandardizer(String config) throws Exception {
        return (Standardizer) INSTANCE.getCreatePoolItem(config);
    }

    /**
     * Hands a standardizer back to the pool of its configuration.
     */
    public static void recycleStandardizer(String config, Standardizer standardizer) {
        INSTANCE.recyclePoolItem(config, standardizer);
    }
}
