package beldetia.jchem.cartridge.util;

import beldetia.reaction.Standardizer;
import beldetia.util.cache.StandardizerCache;

/**
 * Utilities to access pool singletons.
 * 
 */
public class Pools {


    /**
     * Cached by config string; hand each instance back through recycleStandardizer with that same
     * string as the key.
     */
    public static Standardizer getCreateStandardizer(String config) throws Exception {
        return StandardizerCache.getCreateStandardizer(config);
    }

    /**
     * @param key the configuration string
     * @param obj the obejct to be recycled
     */
    public static void recycleStandardizer(String key, Standardizer obj) {
        StandardizerCache.recycleStandardizer(key, obj);
    }

}
