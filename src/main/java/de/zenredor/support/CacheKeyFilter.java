package de.zenredor.support;

import javax.microedition.rms.RecordFilter;

/**
 * Matches records that start with the provided prefix.
 */
final class CacheKeyFilter implements RecordFilter {

	private final String prefix;

	/**
	 * Creates a new RecordFilter that only matches records that start with the
	 * given prefix.
	 */
	CacheKeyFilter(RecordStoreCache farmRecordStoreCache, String prefix2) {
		this.prefix = prefix2;
	}

	public boolean matches(byte[] candidate) {
		// Cache directory records start with "key~", so the prefix must include the tilde.
		// Otherwise key "a" would also match "ab".
		String str = new String(candidate);
		return str.startsWith(prefix);
	}
}
