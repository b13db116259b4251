/*
 * Caches byte arrays in two RMS record stores. "cacheData" holds each value as its own record, and
 * "cacheDirectory" holds one text record per entry of the form key~expiry~dataId. put() first
 * removes any old records for the key, then writes the data record and then its directory record.
 * get() and removeEntries() find a key's directory records through PrefixRecordFilter and follow
 * the stored id to the data record. Every method opens and closes its stores within the call, so
 * no store stays open between calls.
 */
package de.zenredor.support;

import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Stores its data in the RMS. Each entry is stored with an expiry time taken
 * from its TTL; expired entries are not returned.
 * 
 */
public class RecordStoreCache implements CacheStore {

	public final void remove(String key) throws ChainedException {
		try {
			removeEntries(key);
		} catch (RecordStoreException e) {
			throw new ChainedException("Problem deleting form cache:" + key, e);
		}
	}

	/**
	 * Returns null when the key has no directory record or when all of its records have expired.
	 */
	public final byte[] get(String key) throws ChainedException {
		try {
			// Check to see if the cache has a valid entry to use.
			byte[] ret = null;
			boolean expired = false;

			// Look in RMS cache.
			try {
				String prefix = key + "~";
				RecordStore cacheDir = RecordStore.openRecordStore("cacheDirectory",
						true);
				RecordEnumeration records = cacheDir.enumerateRecords(
						new PrefixRecordFilter(prefix), null, false);
				while (records.hasNextElement()) {
					int idx = records.nextRecordId();
					// The directory record decodes with the platform default charset, matching the
					// getBytes() call in put(). After the split, index 0 is the key, 1 the expiry
					// and 2 the data record id.
					String data = new String(cacheDir.getRecord(idx));
					String[] split = DataUtil.split(data, '~');
					int id = Integer.parseInt(split[2]);
					long expiry = Long.parseLong(split[1]);
					// An entry counts as live only while now is strictly before its expiry. With
					// ttl 0, put() stores expiry = now, so any later get() treats the entry as
					// expired.
					long now = System.currentTimeMillis();
					// The last live entry found wins. Expired entries are removed when no live
					// data was found.
					if (now < expiry) {
						RecordStore cacheData = RecordStore.openRecordStore(
								"cacheData", true);
						ret = cacheData.getRecord(id);
						cacheData.closeRecordStore();
					} else {
						Log.debug("Expired cache entry. "+now+">"+expiry);
						// There is no point deleting it yet since we might
						// have valid data.
						expired = true;
					}
				}
				cacheDir.closeRecordStore();
				// Expired records are deleted only after the whole enumeration, and only when no
				// live one was found. This avoids deleting records while the enumeration is still
				// in use.
				if (ret == null && expired) {
					// Clean up the RMS entries of this key.
					removeEntries(key);
				}

			} catch (RecordStoreException e) {
				throw new ChainedException("Problem getting fromc cache:" + key, e);
			}

			return ret;
		} catch (Throwable undeclared) {
			// Rethrows the ChainedException thrown above, or any other throwable, unchanged.
			throw sneakyThrow(undeclared);
		}
	}

	public final void put(String key, byte[] value, long ttl) throws ChainedException {
		try {
			try {
				// Clearing old records first means the key has one directory record after this
				// call, and the replaced data record is freed.
				removeEntries(key);
				RecordStore cacheData = RecordStore.openRecordStore("cacheData", true);
				int id = cacheData.addRecord(value, 0, value.length);
				cacheData.closeRecordStore();
				RecordStore cacheDir = RecordStore.openRecordStore("cacheDirectory",
						true);
				// The expiry is an absolute time in milliseconds. For example, ttl 60000 at time
				// 1000 with data id 7 gives "key~61000~7".
				byte[] index = (key + "~" + (ttl + System.currentTimeMillis()) + "~" + id)
						.getBytes();
				cacheDir.addRecord(index, 0, index.length);
				cacheDir.closeRecordStore();
			} catch (RecordStoreException e) {
				throw new ChainedException("Problem adding " + key + " to cache", e);
			}
		} catch (Throwable undeclared) {
			throw sneakyThrow(undeclared);
		}
	}

	/**
	 * Opens the store, creating it if missing, deletes every record and keeps the empty store.
	 */
	private static void clearStore(String name) throws RecordStoreException {
		RecordStore rs = RecordStore.openRecordStore(name, true);
		RecordEnumeration recs = rs.enumerateRecords(null, null, false);
		while (recs.hasNextElement()) {
			rs.deleteRecord(recs.nextRecordId());
		}
		rs.closeRecordStore();
	}

	private void removeEntries(String key) throws RecordStoreException {
		String prefix = key + "~";
		RecordStore cacheDir = RecordStore.openRecordStore("cacheDirectory", true);
		RecordEnumeration recs = cacheDir.enumerateRecords(
				new PrefixRecordFilter(prefix), null, false);
		while (recs.hasNextElement()) {
			int idx = recs.nextRecordId();
			String data = new String(cacheDir.getRecord(idx));
			int id = Integer.parseInt(DataUtil.split(data, '~')[2]);
			RecordStore cacheData = RecordStore.openRecordStore("cacheData", true);
			// The data record is deleted before its directory record. If that deletion fails, the
			// directory record remains and still points to the same id.
			cacheData.deleteRecord(id);
			cacheData.closeRecordStore();
			cacheDir.deleteRecord(idx);
		}
		cacheDir.closeRecordStore();
	}

	public final void clear() throws ChainedException {
		try {
			clearStore("cacheDirectory");
			clearStore("cacheData");
		} catch (RecordStoreException e) {
			throw new ChainedException("Problem clearing cache", e);
		} 
	}

	/**
	 * Does not check expiry, so keys whose records have expired but were not yet removed by get()
	 * are still listed.
	 */
	public final String[] keys() throws ChainedException {
		try {
			Vector keys = new Vector();
			try {
				RecordStore cacheDir = RecordStore.openRecordStore("cacheDirectory",
						true);
				RecordEnumeration ri = cacheDir.enumerateRecords(null, null, false);
				while (ri.hasNextElement()) {
					int next = ri.nextRecordId();
					byte[] bytes = cacheDir.getRecord(next);
					String reco = new String(bytes);
					String key = DataUtil.split(reco, '~')[0];
					keys.addElement(key);
				}
				cacheDir.closeRecordStore();
			} catch (RecordStoreException e) {
				throw new ChainedException("Problem listing cache entries", e);
			}

			String[] array = new String[keys.size()];
			for (int i = 0; i < keys.size(); i++) {
				array[i] = (String) keys.elementAt(i);
			}
			return array;
		} catch (Throwable undeclared) {
			throw sneakyThrow(undeclared);
		}
	}

	/**
	 * Rethrows the given throwable unchanged without declaring it.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Because generic casts are erased, the cast has no runtime effect. A checked exception
		// therefore passes through without being wrapped.
		throw (T) thrown;
	}

}
