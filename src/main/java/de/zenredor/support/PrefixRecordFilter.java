package de.zenredor.support;

import javax.microedition.rms.RecordFilter;

/**
 * Matches records that start with the provided prefix.
 */
final class PrefixRecordFilter implements RecordFilter {

	private final String prefix;

	/**
	 * Creates a new RecordFilter that only matches records that start with the
	 * given prefix.
	 */
	PrefixRecordFilter(String prefix) {
		this.prefix = prefix;
	}

	public boolean matches(byte[] candidate) {
		// Cache directory records start with "key~", so the prefix must include the tilde.
		// Otherwise key "a" would also match "ab".
		// Decodes with the platform default charset, which matches put() in RecordStoreCache,
		// since that also uses getBytes() without a charset.
		String str = new String(candidate);
		return str.startsWith(prefix);
	}
}
