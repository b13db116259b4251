package de.zenredor.support;

/**
 * <p>
 * This interface allows to implement different cache strategies easily.
 * </p>
 * 
 */
public interface CacheStore {

	/**
	 * Removes all entries from the cache.
	 */
	void clear() throws ChainedException;

	/**
	 * Adds an entry to the cache. If an entry with the same key is present, it
	 * will be replaced and the old one will be discarded.
	 */
	void put(String key, byte[] bytes, long ttl) throws ChainedException;

	/**
	 * Gets a value from the cache. A null value is returned for missing
	 * entries.
	 */
	byte[] get(String key) throws ChainedException;

	/**
	 * Removes a single entry from the cache.
	 */
	void remove(String key) throws ChainedException;

	/**
	 * Returns an array of keys for all entries in the cache.
	 */
	String[] keys() throws ChainedException;

}
