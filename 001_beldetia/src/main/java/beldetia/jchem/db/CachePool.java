package beldetia.jchem.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Manages the cache of tables. 
 */
public final class CachePool {
    /**
     * Maps each table name to its StructureCache.
     */
    Hashtable cacheHash = new Hashtable();
    
    /**
     * Maximal estimated memory size of the JCU in bytes. 
     * If this value is -1, it means that the memory size is not
     * limited by this technique.
     */
    long maxCacheMemory = -1;

    /**
     * Constant for auto-detection of the maximal sizes of cache size or
     * number of free memory after allocation. Can be used for the minimum
     * free memory.
     */
    public final static int DETECT = -1;

    /**
     * Constant for the default expiration time of the cache tables.
     */
    public final static double DEFAULT_EXPIRATION_TIME = 24*4;

    /**
     * Default is 24*4 = 96 hours.
     */
    private double expirationTime = DEFAULT_EXPIRATION_TIME;
    
    /**
     * Sets the memory size that can be used to cache structure and 
     * the faster search index. 
     * @param maxCacheSizeMB the maximal estimated size of the structure cache
     *                       in megabytes that 
     *                       can be allocated from the Java heap in addition
     *                       to the regular JCU structure cache. <br> If you
     *                       specify -1 the additional amount (over the regular structure
     *                       cache size) allocation will occur only upon available memory.
     * @param minFreeMemMB the amount of free Java heap in megabytes that 
     *                     must be left after the consumption of cache memory. 
     */
    public synchronized void setMemSize(int maxCacheSizeMB, int minFreeMemMB){
        // The limit is set only once. After any call maxCacheMemory is non-negative, so later
        // calls return here.
        if (maxCacheMemory >= 0) return;
        
        long maxCacheSize = maxCacheSizeMB;
        long minFreeMem = minFreeMemMB;
        // -1 keeps meaning "detect", and any other negative value becomes 0. Megabytes are
        // converted to bytes, e.g. 64 becomes 67108864.
        if (maxCacheSize != -1) {
            if (maxCacheSize<0) maxCacheSize = 0;
            maxCacheSize*=1024*1024;
        }
        if (minFreeMem != -1) {
            if (minFreeMem<0) minFreeMem = 0;
            minFreeMem*=1024*1024;
        }
        // that's all for manual boundaries
        
        if (minFreeMem==0 && maxCacheSize!=-1){
            maxCacheMemory = maxCacheSize;
        } else { //automatic detection required
            Runtime rt = Runtime.getRuntime();
            long max = 0;
            try {
                max = rt.maxMemory();
            } catch (NoSuchMethodError e){
                // Without maxMemory the size is unbounded.
                maxCacheMemory = Long.MAX_VALUE;
                return;
            }
            
            // Collecting first makes freeMemory reflect live data only.
            System.gc(); // runs the garbage collector
            
            long total = rt.totalMemory();
            long free = rt.freeMemory();
            // Heap still obtainable. For example, max 1024 MB, total 512 MB and free 128 MB give
            // 640 MB.
            long available = max - total + free;
            
            //if min is not given we assume 1/10
            if (minFreeMem == -1) {
                // retuns 1/10 of the available
                minFreeMem = available/10; 
                
                // the minimum is 20 megs
                if (minFreeMem<20*1024*1024) 
                    minFreeMem = 20*1024*1024;
                
                // the maximum is 100 megs
                if (minFreeMem>100*1024*1024) 
                    minFreeMem = 100*1024*1024;
            }
            
            long toAllocate = available - minFreeMem;
            
            // max size not given: get the maximum
            if (maxCacheSize ==-1) {
                maxCacheSize = available - minFreeMem;
                if (maxCacheSize<0) maxCacheSize = 0;
            }
            
            // Takes the smaller of the requested size and what fits above the reserve, e.g. 640-64
            // = 576 MB against a 256 MB request gives 256 MB.
            maxCacheMemory = (toAllocate<maxCacheSize)?toAllocate:maxCacheSize;
        }
        
        // Negative when available memory is below the reserve.
        if (maxCacheMemory<0) maxCacheMemory = 0;
    }
    
    public synchronized StructureCache getCache(String tableName){
    	StructureCache cache = (StructureCache) cacheHash.get(tableName);
    	
    	return cache;
    }
    
    /**
     * Clears the cache, purges all entries.
     */
    public synchronized void clear(){
    	cacheHash = new Hashtable();
    }
    
    public long getTotalCacheSize(){
    	long result = 0;
		for (Enumeration e = cacheHash.elements(); e.hasMoreElements();)
		  result+=((StructureCache)e.nextElement()).getEstimatedMemorySize();
		
    	return result;
    }
    
    public synchronized void put(String structureTable, StructureCache cache){
        cacheHash.put(structureTable, cache);
    }
    
    /**
     * Drops the least recently searched unused cache to free memory.
     * @param tableToExclude the table name to be exluded from the freeing of cache
     * @return true if a cache was dropped
     */
    public synchronized boolean dropOneTableCache(String tableToExclude){
        // Only caches with no active searchers are candidates, and the one with the oldest
        // lastSearch goes. A null exclusion excludes nothing.
        Enumeration e = cacheHash.keys();
        if (tableToExclude == null) tableToExclude = "";
        long oldestSearch = Long.MAX_VALUE;
        String cacheToRemove = null; 
        while (e.hasMoreElements()){
        	Object key = e.nextElement();
            if (key.equals(tableToExclude)) continue;
            StructureCache cache = (StructureCache)cacheHash.get(key);
            if (cache.searchers.size()==0){
            	if(cache.lastSearch<oldestSearch){
            		oldestSearch = cache.lastSearch;
            		cacheToRemove = (String)key;
            	}
            } 
        }
        if (cacheToRemove!=null){
            System.err.println("WARNING: Due to lack of memory the following table had to be dropped from the cache: "+cacheToRemove);
            cacheHash.remove(cacheToRemove);
            return true;
        } else return false;
    }
    
    /**
     * This method is called infrequent to purge all unused cache elements.
     * @param tableToExclude
     */
    public synchronized void purgeExpiredTables(String tableToExclude){
        // A zero or negative expiration time disables purging.
        if (expirationTime <= 0) return; //expiration is disabled
        
        Enumeration e = cacheHash.keys();
        if (tableToExclude == null) tableToExclude = "";
        while (e.hasMoreElements()){
        	Object key = e.nextElement();
            if (key.equals(tableToExclude)) continue;
            StructureCache cache = (StructureCache)cacheHash.get(key);
            // lastSearch is in epoch milliseconds, and the difference is converted to hours.
            double elapsedHours = System.currentTimeMillis() - cache.lastSearch;
            elapsedHours = elapsedHours/(1000*3600);
            // Caches still being searched are kept regardless of age.
            if ( (elapsedHours > expirationTime) && (cache.searchers.size()==0) ){
                cacheHash.remove(key);
            }
        }
    }
    
    /**
     * If a table cache wasn't used for this time 
     * it is considered as obsolete.
     * @param expirationTime the expiration time in hours
     */
    public synchronized void setExpirationTime(double expirationTime){
        this.expirationTime = expirationTime;
    }
    
    /**
     * Returns the table names and the estimated size (in bytes) of caches.
     * @return 
     */
    public synchronized Hashtable getCachedTables(){
        Hashtable result = new Hashtable();
        
        ArrayList keys = new ArrayList();
        Enumeration e = cacheHash.keys();
        // sort the table names
        while (e.hasMoreElements()){
        	Object key = e.nextElement();
            keys.add(key);
        }
        Collections.sort(keys);
        
        int size = keys.size();
        for (int x = 0; x < size; x++){
        	String key = (String)(keys.get(x));
            StructureCache cache = (StructureCache)cacheHash.get(key);
            long memSize = cache.getEstimatedMemorySize();
            // Values are estimated sizes in bytes, as Long.
            result.put(key, new Long(memSize));
        }
        
        return result;
    }
    
}
