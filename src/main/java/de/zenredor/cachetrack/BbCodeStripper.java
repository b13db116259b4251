package de.zenredor.cachetrack;

/**
 * BbCode stripper for geocaching descriptions<br>
 * <br>
 * Removes / strips out all bbcode tags in a string
 */
public final class BbCodeStripper
{
	private static final String[] BBTAGS = new String[]
	{
		"b",
		"i",
		"u",
		"center",
		"font",
		"color",
		"list",
		"^",
		"url",
		"img",
		// colors
		"red",
		"green",
		"blue",
		"brown",
		"yellow",
		"white",
		"black",
		"orange",
		"pink",
		"purple",
		"quote",
		"p",
		// html tags
		"br",
		"size",
		"s"
	};

	/**
	 * Strips out all bb tags in a text
	 * 
	 * @param aText
	 *            The text to strip from bb code tags
	 * @return The text without any bb tags
	 */
	public static String strip( String aText )
	{
		// This uses a quick hack to be fast, but since its not counting start
		// and end tags or anything else it can be dangerous depending on input.
		StringBuffer result = new StringBuffer();
		// Text between '[' and ']' is collected in endTag; outside brackets it goes straight to
		// the result.
		boolean inText = true;
		StringBuffer endTag = new StringBuffer();
		for ( int i = 0; i < aText.length(); i++ )
		{
			char current = aText.charAt( i );
			if ( current == '[' )
			{
				inText = false;
			}
			else if ( current == ']' )
			{
				inText = true;
				// The bracket content is dropped only if it names a known tag; otherwise it is
				// re-added without its brackets, so "[note]" becomes "note".
				String cleaned = removeIfTag( endTag.toString() );
				result.append( cleaned );
				endTag = new StringBuffer();
			}
			else if ( inText )
			{
				// Control characters other than CR and LF are dropped from plain text, so tabs
				// vanish.
				if ( current >= ' ' || current == '\r' || current == '\n' )
				{
					result.append( current );
				}
			}
			else
			{
				// An unclosed '[' swallows the rest of the input, because endTag is only flushed
				// on ']'.
				endTag.append( current );
			}
		}
		return result.toString();
	}

	/**
	 * Removes text if the text is recognized as a tag
	 * 
	 * @param aTag
	 *            The tag to check if it should be removed
	 * @return An empty string if the text is a known tag, otherwise the text itself
	 */
	private static String removeIfTag( String aTag )
	{
		String result = aTag;
		String htmlTag = aTag.trim();
		if ( htmlTag.indexOf( "=" ) >= 0 )
		{
			// An attribute is cut off before matching, so "color=red" and "url = x" match on
			// "color" and "url".
			htmlTag = htmlTag.substring( 0, htmlTag.indexOf( "=" ) ).trim();
		}
		for ( int j = 0; j < BbCodeStripper.BBTAGS.length; j++ )
		{
			// Matching ignores case and accepts a leading '/', so "B" and "/b" both count; "/ b"
			// does not, since only the outer text is trimmed.
			if ( htmlTag.equalsIgnoreCase( BbCodeStripper.BBTAGS[j] )
					|| htmlTag.equalsIgnoreCase( "/" + BbCodeStripper.BBTAGS[j] ) )
			{
				result = "";
				break;
			}
		}
		return result;
	}
}
