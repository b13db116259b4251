/*
 * One entry in a bucket chain: the cached key hash, the key, the value and the next entry.
 */
package de.zenredor.support;

/**
  *************************************************************
  *
  *  The hash table data.
  */
final class HashEntry {

    int hash;
    Object key;
    Object value;
    HashEntry next;
}
