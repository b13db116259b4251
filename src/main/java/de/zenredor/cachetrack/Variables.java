/*
 * Store of variable values as strings keyed by name. Stage reads and writes these values while
 * resolving formulas, and RecoveryStore persists them. write emits a count followed by key and
 * value pairs, and read rebuilds the table from that format.
 */
package de.zenredor.cachetrack;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import de.zenredor.support.DataUtil;

public final class Variables {
    private Hashtable values = new Hashtable();
    
	public Variables() {
	}

	/**
	 * Hashtable.put throws on null, so key and val must both be non-null. An existing key is
	 * overwritten.
	 */
	public final void setValue(final String key, final String val) {
		values.put(key, val);
	}
	
	public final String getValue(final String key) {
		return (String) values.get(key);
	}
	
    public final void write(final OutputStream out) {
        DataUtil.writeInt(values.size(), out);
        String s;
        for (Enumeration e = values.keys(); e.hasMoreElements();) {
            s = (String) e.nextElement();
            DataUtil.writeString(s, out);
            DataUtil.writeString((String) values.get(s), out);
        }        
    }

    /**
     * Reads the count and then that many key and value pairs, the layout that write produces.
     */
    public static Variables read(final InputStream in) throws IOException {
        Variables v = new Variables();
        String key;
        String value;
        for (int n = DataUtil.readInt(in), i = 0; i < n; i++) {
            key = DataUtil.readString(in);
            value = DataUtil.readString(in);
            v.values.put(key, value);
        }
        return v;
    }

    /**
     * Returns a new array in the table's enumeration order, which has no defined sequence.
     * Changing the array does not change the store.
     */
    public final KeyValuePair[] getEntries() {
        KeyValuePair[] va = new KeyValuePair[values.size()];
        int i = 0;
        for (Enumeration e = values.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            va[i] = new KeyValuePair(key, (String) values.get(key));
            i++;
        }
        return va;
    }

}
