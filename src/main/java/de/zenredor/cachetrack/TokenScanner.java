package de.zenredor.cachetrack;

/**
 * Token scanner splitting a text into words, single spaces and single line breaks
 */
public final class TokenScanner
{
    /**
     * The scanner holds a read position that only moves forward, so one instance can be used only
     * once.
     */
    private String text = null;
    private int position = 0;

    /**
     * Constructor for TokenScanner, this will iterate over a string return tokens while nextToken is called
     * 
     * @param aText The text to parse
     */
    public TokenScanner( String aText )
    {
        this.text = aText;
    }

    /**
     * True if there are more tokens to be parsed
     * 
     * @return True if there are more tokens before sequence ends
     */
    public final boolean hasMore()
    {
        if ( position < text.length() )
        {
            return true;
        }
        return false;
    }

    /**
     * Get the next token in the sequence
     * 
     * @return Next token
     */
    public final String nextToken()
    {
        StringBuffer buffer = new StringBuffer();
        // A space or newline ends the current word without being consumed; on the next call it is
        // returned alone. "a b" gives "a", " ", "b".
        while ( position < text.length() )
        {
            char current = text.charAt( position );
            if ( current == ' ' )
            {
                if ( buffer.length() == 0 )
                {
                    buffer.append( current );
                    position++;
                }
                break;
            }
            else if ( current == '\n' )
            {
                if ( buffer.length() == 0 )
                {
                    buffer.append( current );
                    position++;
                }
                break;
            }
            else
            {
                // Other characters, including '\r' and tabs, are part of words.
                buffer.append( current );
                position++;
            }
        }
        return buffer.toString();
    }

}
