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
	PrefixRecordFilter(RecordStoreCache farmRecordStoreCache,
			String prefix2) {
		this.prefix = prefix2;
	}

	public boolean matches(byte[] candidate) {
		// Decodes with the platform default charset, which matches put() in RecordStoreCache,
		// since that also uses getBytes() without a charset.
		String str = new String(candidate);
		return str.startsWith(prefix);
	}
}
