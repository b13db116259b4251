package de.zenredor.support;

/**
 *******************************************************
 * Classes that need to be sorted
 * must implement this interface
 * @see de.zenredor.support.Sorter
 */
public interface Ordered
{
    /**
     * Sorter expects these two methods to agree with each other, with each element equal to itself
     * under both.
     */
    public boolean lessThan(Ordered o) ;
    public boolean greaterThan(Ordered o) ;
}
