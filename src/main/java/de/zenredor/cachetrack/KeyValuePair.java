package de.zenredor.cachetrack;

/**
 * Key value pair data holding data about a key and a value
 */
public final class KeyValuePair
{
    /**
     * These fields have no setters, so a pair never changes after it is built.
     */
    private String key;
    private String value;

    /**
     * Constructs a KeyValuePair, key and value can never be changed!
     * 
     * @param aKey
     *            The key of this pair
     * @param aValue
     *            The value of this pair
     */
    public KeyValuePair( String aKey, String aValue )
    {
        this.key = aKey;
        this.value = aValue;
    }

    /**
     * @return The key
     */
    public final String getKey()
    {
        return key;
    }

    /**
     * @return The value
     */
    public final String getValue()
    {
        return value;
    }

}
