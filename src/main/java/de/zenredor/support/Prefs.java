package de.zenredor.support;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * <p>
 * Stores string preferences in the RMS.
 * </p>
 */
public class Prefs {

	private Hashtable entries = new Hashtable();

	/**
	 * Adds an entry to the prefs store that will persist across sessions. The
	 * longest key or value is 127 characters.
	 */
	public final void put(String key, String value) {
		// Each length is stored as one byte in save(), which leaves out an entry whose key or
		// value takes more than 255 bytes in UTF-8, as non-ASCII text of 127 characters can.
		if (key.length() > 127 || value.length() > 127) {
			throw new IllegalArgumentException(
					"Key and value are limited to a maximum of 127 characters.");
		}
		entries.put(key, value);
	}

	/**
	 * Gets the value of the given key, or null if not set.
	 */
	public final String get(String key) {
		return (String) entries.get(key);
	}

	/**
	 * Saves the preferences to disk.
	 */
	public final void save() throws RecordStoreException {
		try {
			// The whole map is rewritten as one record after all old records are deleted. A
			// failure between the delete and the add loses every saved pref.
			RecordStore rs = RecordStore.openRecordStore("prefs", true);
			RecordEnumeration recs = rs.enumerateRecords(null, null, false);
			while (recs.hasNextElement()) {
				rs.deleteRecord(recs.nextRecordId());
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Enumeration en = entries.keys();
			while (en.hasMoreElements()) {
				String key = (String) en.nextElement();
				String value = (String) entries.get(key);
				try {
					byte[] keyBytes = key.getBytes("UTF-8");
					byte[] valueBytes = value.getBytes("UTF-8");
					if (keyBytes.length > 255 || valueBytes.length > 255) {
						Log.error("Persisting prefs: too long to store " + key);
						continue;
					}
					
					// Record layout: for each entry, a length byte, the key bytes, a length byte,
					// then the value bytes.
					out.write(keyBytes.length);
					for (int i=0; i<keyBytes.length; i++) {
						out.write(keyBytes[i]);
					}
					out.write(valueBytes.length);
					for (int i=0; i<valueBytes.length; i++) {
						out.write(valueBytes[i]);
					}
					
				} catch (UnsupportedEncodingException e) {
					Log.error("Persisting prefs "+e.toString());
					e.printStackTrace();
				}
			}
			try {
				out.flush();
				out.close();
			} catch (IOException e) {
				Log.error("Persisting prefs "+e.toString());
				e.printStackTrace();
			}
			byte[] all = out.toByteArray();
	        rs.addRecord(all, 0, all.length);
	        rs.closeRecordStore();
		} catch (Throwable undeclared) {
			throw sneakyThrow(undeclared);
		}
	}

	/**
	 * Loads the existing prefs from the RMS.
	 */
	public final void load() throws RecordStoreException {
		try {
			RecordStore rs = RecordStore.openRecordStore("prefs", true);
			RecordEnumeration recs = rs.enumerateRecords(null, null, false);
			if (recs.hasNextElement()) {
				byte[] record = recs.nextRecord();
				ByteArrayInputStream in = new ByteArrayInputStream(record);
				int keyLength;
				// A length byte of -1 marks the end of the record; only the first record is read.
				while ((keyLength = in.read()) != -1) {
					byte[] keyBytes = new byte[keyLength];
					int keyOffset = 0;
					int r = 0;
					// Loops until the buffer is full or, on a truncated record, the record ends.
					do {
						r = in.read(keyBytes, keyOffset, keyBytes.length - keyOffset);
						if (r > 0) {
							keyOffset += r;
						}
					} while (r > 0 && keyOffset < keyBytes.length);

					// If the record ends here this returns -1, and reading stops.
					int valueLength = in.read();
					if (valueLength < 0) {
						break;
					}
					byte[] valueBytes = new byte[valueLength];
					int valueOffset = 0;
					do {
						r = in.read(valueBytes, valueOffset, valueBytes.length - valueOffset);
						if (r > 0) {
							valueOffset += r;
						}
					} while (r > 0 && valueOffset < valueBytes.length);
					
					try {
						String string = new String(keyBytes, "UTF-8");
						String value = new String(valueBytes, "UTF-8");
						entries.put(string, value);
					} catch (UnsupportedEncodingException e) {
						Log.logException("Reading prefs", e);
					}
				}
				try {
					in.close();
				} catch (IOException e) {
					Log.logException("Reading prefs", e);
				}
			}
			rs.closeRecordStore();
		} catch (Throwable undeclared) {
			throw sneakyThrow(undeclared);
		}
	}

	/**
	 * Rethrows the given throwable unchanged without declaring it.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
