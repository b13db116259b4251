package de.zenredor.cachetrack;

import de.zenredor.support.DataUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A log entry of a cache
 */
public final class LogEntry
{
    /** Date of log entry */
    private String date;
    /** Type of log entry, found etc */
    private String type;
    /** Name of creator of log entry */
    private String finder;
    /** True if the content of this log is encoded / not encoded */
    private boolean encoded;
    /** The text of the log */
    private String text;

    /**
     * @return the date
     */
    public final String getDate()
    {
        return date;
    }

    /**
     * @param date the date to set
     */
    public final void setDate( String date )
    {
        this.date = date;
    }

    /**
     * @return the type
     */
    public final String getType()
    {
        return type;
    }

    /**
     * @param type the type to set
     */
    public final void setType( String type )
    {
        this.type = type;
    }

    /**
     * @return the finder
     */
    public final String getFinder()
    {
        return finder;
    }

    /**
     * @param finder the finder to set
     */
    public final void setFinder( String finder )
    {
        this.finder = finder;
    }

    /**
     * @param encoded the encoded to set
     */
    public final void setEncoded( boolean encoded )
    {
        this.encoded = encoded;
    }

    /**
     * @return the text
     */
    public final String getText()
    {
        return text;
    }

    /**
     * @param text the text to set
     */
    public final void setText( String text )
    {
        this.text = text;
    }

	/**
	 * Write this log entry to an outputstream
	 * @param aStream The stream to write to
	 * @throws IOException If the stream could not be written
	 */
	public final void write( OutputStream aStream ) throws IOException
	{
		// The fields are written in a fixed order that read has to follow exactly; changing one
		// means changing both.
		DataUtil.writeString( date, aStream );
		DataUtil.writeString( type, aStream );
		DataUtil.writeString( finder, aStream );
		DataUtil.writeBoolean( encoded, aStream );
		DataUtil.writeString( text, aStream );
	}

	/**
	 * Reads a log entry from a stream
	 * @param aStream Stream to read from
	 * @return The log entry read
	 * @throws IOException If the stream could not be read
	 */
	public static LogEntry read( InputStream aStream ) throws IOException
	{
		// Fields are read in the same order write uses: date, type, finder, encoded, text.
		LogEntry result = new LogEntry();
		result.date = DataUtil.readString( aStream );
		result.type = DataUtil.readString( aStream );
		result.finder = DataUtil.readString( aStream );
		// The encoded flag has no getter and only comes through this stream round trip.
		result.encoded = DataUtil.readBoolean( aStream );
		result.text = DataUtil.readString( aStream );
		return result;
	}
}
