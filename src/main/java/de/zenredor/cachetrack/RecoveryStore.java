/*
 * Saves and restores a session snapshot as one byte blob under a fixed key in the CacheStore
 * obtained from the ServiceLocator. save writes geocache, settings, the stage list and variables
 * in that order, and load reads them back in the same order. The stage list is prefixed by its
 * length, or by -1 when there is none. clear removes the blob. Each method catches and logs
 * exceptions instead of throwing them.
 */
package de.zenredor.cachetrack;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import de.zenredor.inject.ServiceLocator;
import de.zenredor.support.CacheStore;
import de.zenredor.support.DataUtil;
import de.zenredor.support.Log;

public final class RecoveryStore {
	
	/**
	 * The last argument to put is 24 * 3600 * 1000 = 86,400,000, the number of milliseconds in a
	 * day.
	 */
	public static void save(final Geocache geocache, final Settings settings,
			final Stage[] stages, final Variables variables) {
	    try {
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        geocache.write(baos);
	        settings.write(baos);
	        if (stages != null) {
	            DataUtil.writeInt(stages.length, baos);
    	        for (int i = 0; i < stages.length; i++) {
    	            stages[i].write(baos);
    	        }
	        } else {
	            // -1 distinguishes a missing stage array from an empty one, which writes 0.
	            DataUtil.writeInt(-1, baos);
	        }
	        variables.write(baos);
	        baos.flush();
	        byte[] bytes = baos.toByteArray();
	        ServiceLocator sl = ServiceLocator.getInstance();
            CacheStore cs = (CacheStore) sl.get(CacheStore.class);
            cs.put("*RECOVERYDATA*", bytes, 24 * 3600 * 1000L);	        
	    } catch (Exception e) {
	        Log.logException(e.toString(), e);
	    }
	}
	
	/**
	 * Returns null when nothing is stored. Otherwise it returns {Geocache, Settings, Stage[]
	 * or null, Variables}. After a read error the array stays only partly filled, with the later
	 * slots null.
	 */
	public static Object[] load() {
        // Creating the array before the try block is what lets a failed read still return the
        // slots filled so far.
        Object[] result = new Object[4]; 
	    try {
	        
	        ServiceLocator sl = ServiceLocator.getInstance();
	        CacheStore cs = (CacheStore) sl.get(CacheStore.class);
	        byte[] bytes = cs.get("*RECOVERYDATA*");
	        if (bytes == null) {
	            return null;
	        }
	        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
	        result[0] = Geocache.read(bais);
	        result[1] = Settings.read(bais);
	        int n = DataUtil.readInt(bais);
	        // Mirrors save: -1 restores a null stage list and 0 an empty array.
	        if (n == -1) {
	            result[2] = null;
	        } else {
	            Stage[] stages = new Stage[n];
	            for (int i = 0; i < stages.length; i++) {
                    stages[i] = Stage.read(bais);
                }	            
	            result[2] = stages;
	        }
	        result[3] = Variables.read(bais);
	    } catch (Exception e) {
	        Log.logException(e.toString(), e);
	    }
	    return result; 
	}
	
	/**
	 * Drops the snapshot under the same key that save and load use. Errors are only logged.
	 */
	public static void clear() {
        try {
            ServiceLocator sl = ServiceLocator.getInstance();
            CacheStore cs = (CacheStore) sl.get(CacheStore.class);
            cs.remove("*RECOVERYDATA*");
        } catch (Exception e) {
            Log.logException(e.toString(), e);
        }
    }
}
