/*
 * Maps keys to non-null values by chaining entries in a bucket array, which grows when the entry
 * count reaches 75% of its length. put() either replaces a value or prepends a new entry, and
 * get() finds the bucket with the same hash-and-modulo step. keys() and elements() return
 * HashEnumerators over the current array that visit entries in the same order, which lets
 * toString() pair each key with its value.
 */
package de.zenredor.support;

import java.util.Enumeration;

/**
  *************************************************************
  *
  * Similar as Hashtable, only not doing synchronization.
  */
public final class ObjectHashtable {

    private transient HashEntry[] buckets;
    private transient int count;
    /**
     * The entry count at which the next new key triggers a rehash. For the default 11 buckets it
     * is 8.
     */
    private int threshold;

    public ObjectHashtable() {
        this(11);
    }

    private ObjectHashtable(int initialCapacity) {
        // A zero capacity becomes a single bucket, so the modulo in get and put is never taken
        // with zero.
        this.buckets = new HashEntry[(initialCapacity == 0) ? 1 : initialCapacity];
        this.threshold = (int) ((buckets.length * 75) / 100);
    }

    public final int size() {
        return this.count;
    }

    public final Enumeration keys() {
        return new HashEnumerator(buckets, true);
    }

    public final Enumeration elements() {
        return new HashEnumerator(buckets, false);
    }

    public final Object get(Object key) {
        HashEntry[] tab = buckets;
        int hash = key.hashCode();
        // Masking the sign bit keeps the index non-negative even when hashCode() is negative.
        int index = (hash & 0x7FFFFFFF) % tab.length;
        for (HashEntry e = tab[index]; e != null; e = e.next) {
            if ((e.hash == hash) && e.key.equals(key)) {
                return e.value;
            }
        }

        return null;
    }

    private void rehash() {
        int oldCapacity = buckets.length;
        HashEntry[] oldBuckets = buckets;

        // Capacity grows as 2n+1 and stays odd: 11, 23, 47.
        int newCapacity = (oldCapacity << 1) + 1;

        this.threshold = (int) ((newCapacity * 75) / 100);

        HashEntry[] newBuckets = new HashEntry[newCapacity];
        this.buckets = newBuckets;

        HashEntry old, oldNext;
        int index;
        int i = oldCapacity;
        // Entries are moved, not copied, and each is prepended to its new bucket, so the order
        // within a chain can change.
        while (i-- > 0) {
            old = oldBuckets[i];
            while (old != null) {
                oldNext = old;
                old = old.next;

                index = (oldNext.hash & 0x7FFFFFFF) % newCapacity;
                oldNext.next = newBuckets[index];
                newBuckets[index] = oldNext;
            }
        }
    }

    public final Object put(Object key, Object value) {
        if (value == null) {
            throw new NullPointerException();
        }
        HashEntry[] tab = buckets;
        int hash = key.hashCode();
        int index = (hash & 0x7FFFFFFF) % tab.length;

        // Override existing key
        HashEntry e = tab[index];
        while (e != null) {
            if ((e.hash == hash) && e.key.equals(key)) {
                Object old = e.value;
                e.value = value;
                return old;
            }
            e = e.next;
        }

        // Only new keys reach this check, so replacing an existing key never grows the table. For
        // example, with 11 buckets the 9th new key sees count 8 >= 8, the table grows to 23
        // buckets with a threshold of 17, and then the key is added.
        if (this.count >= this.threshold) {
            rehash();
            // tab and index still refer to the old array, so the insert restarts on the new one.
            return put(key, value);
        }

        // Add new key
        e = new HashEntry();
        e.hash = hash;
        e.key = key;
        e.value = value;
        e.next = tab[index];
        tab[index] = e;
        ++this.count;
        return null;
    }

    public final String toString() {
        // This is the last loop index, so the separator is skipped after the final pair. For an
        // empty table the loop does not run and "{}" results.
        int count = size() - 1;
        StringBuffer result = new StringBuffer();
        Enumeration keys = keys();
        Enumeration values = elements();
        String sep = ", ";
        String key = "";
        String value = "";
        result.append("{");
        for (int i = 0; i <= count; i++) {
            key = keys.nextElement().toString();
            value = values.nextElement().toString();
            result.append(key + "=" + value);
            if (i < count) {
                result.append(sep);
            }
        }
        result.append("}");
        return result.toString();
    }
}
