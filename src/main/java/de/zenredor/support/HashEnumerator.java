/*
 * Walks a bucket array from the last index down to 0, following each bucket's chain, and returns
 * keys or values depending on the flag. Both methods move the same index and current entry.
 * hasMoreElements() can therefore be called any number of times before nextElement() without
 * skipping entries.
 */
package de.zenredor.support;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
  *************************************************************
  *
  *  The hashtable enumerator - i.e. elements() and keys().
  */
final class HashEnumerator implements Enumeration {

    private HashEntry[] buckets;
    private int index;
    private boolean returnKeys;
    private HashEntry current;

    HashEnumerator(HashEntry[] buckets, boolean returnKeys) {
        this.buckets = buckets;
        this.returnKeys = returnKeys;
        this.index = buckets.length;
    }

    public final boolean hasMoreElements() {
        if (this.current != null) {
            return true;
        }
        // The index starts at buckets.length, so the post-decrement makes the first bucket read
        // length-1, and the loop stops after bucket 0.
        while (index-- > 0) {
            if ((this.current = buckets[this.index]) != null) {
                return true;
            }
        }
        return false;
    }

    public final Object nextElement() {
        if (this.current == null) {
            while ((this.index-- > 0) && ((this.current = buckets[this.index]) == null))
                ;
        }

        if (this.current != null) {
            HashEntry e = this.current;
            this.current = e.next;
            if (this.returnKeys) {
                return e.key;
            }
            else {
                return e.value;
            }
        }

        // Once every bucket has been used up, each further call throws.
        throw new NoSuchElementException();
    }
}
