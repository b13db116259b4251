package de.zenredor.support;

/**
  *************************************************************
  *
  *  Extended tokenizer - supports quoted strings etc.
  *  Consecutive delimiters are stripped.
  *  Spaces are not blindly stripped - text in double quotes is
  *  taken as a single token, and may contain spaces or delimiters.
  */
public final class Tokenizer
{
    private String input;
    private String delimiters;
    private int p;

    public Tokenizer(String input, String delimiters)
    {
        this.input = input;
        this.delimiters = delimiters;
        this.p = 0;
    }

    /**
     * Skips leading delimiters, then reads up to the next delimiter. A token that starts with '"'
     * is read up to the next quote and then continues unquoted. Quote characters are kept in the
     * token. Returns "" at the end of the input.
     */
    public final String nextToken()
    {
        StringBuffer buffer = new StringBuffer();
        boolean readingUnquotedToken;

        // Strip consecutive delimiters
        while((p < input.length()) && isDelimiter())
        {
            p++;
        }

        scan:
        while(true)
        {
            readingUnquotedToken = true;
            while( (p < input.length())
                   && ( (readingUnquotedToken && !isDelimiter())
                        || (!readingUnquotedToken && input.charAt(p) != '"') ) )
            {
                buffer.append(input.charAt(p));
                p++;
                // A quote only starts quoted mode when it is the first character of the token.
                if((buffer.length() == 1) && (buffer.charAt(0) == '"'))
                {
                    readingUnquotedToken = false;
                }
                // The closing quote is still at p when scanning restarts unquoted, so it is added
                // to the token.
                if(!readingUnquotedToken && p < input.length() && input.charAt(p) == '"')
                {
                    // Closing quote: read on unquoted up to the next delimiter
                    continue scan;
                }
            }
            return buffer.toString();
        }
    }

    /**
     * This can be true when only delimiters remain, and nextToken then returns "".
     */
    public final boolean hasMoreTokens()
    {
        if(p < input.length())
        {
            return true;
        }
        return false;
    }

    public final void setDelimiters(String delim)
    {
        delimiters = delim;
    }

    private boolean isDelimiter()
    {
        if(delimiters.indexOf(input.charAt(p)) != -1)
        {
            return true;
        }
        return false;
    }
}
