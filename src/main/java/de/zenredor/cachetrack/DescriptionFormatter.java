package de.zenredor.cachetrack;

import java.util.Vector;

/**
 * Helper class to format descriptions with images and such
 */
public final class DescriptionFormatter
{
    /**
     * Formats the description of a cache as html and appends the images belonging to the cache
     * 
     * @param aCache
     *            The cache where the description should be formatted
     * @param aFileList
     *            List of files that might be added to the description
     * @param globalUrl
     *            Link for global files
     */
    public static void formatDescription( Geocache aCache, Vector aFileList, String globalUrl )
    {
        if ( aCache.getLongDescription() == null )
        {
            aCache.setLongDescription( "" );
        }
        // Plain text is turned into HTML by converting newlines to <br/>, escaping '<', '>' and
        // '&' and dropping other control characters, and the cache is then marked as HTML.
        if ( !aCache.isLongDescriptionHtml() )
        {
            String description = aCache.getLongDescription();
            StringBuffer tmpBuffer = new StringBuffer();
            for ( int i = 0; i < description.length(); i++ )
            {
                char current = description.charAt( i );
                if ( current < ' ' )
                {
                    if ( current == '\n' )
                    {
                        tmpBuffer.append( "<br/>" );
                    }
                }
                else if ( current == '<' )
                {
                    tmpBuffer.append( "&lt;" );
                }
                else if ( current == '>' )
                {
                    tmpBuffer.append( "&gt;" );
                }
                else if ( current == '&' )
                {
                    tmpBuffer.append( "&amp;" );
                }
                else
                {
                    tmpBuffer.append( current );
                }
            }
            description = tmpBuffer.toString();
            aCache.setLongDescription( description );
            aCache.setLongDescriptionHtml( true );
        }
        // This runs in both cases, because the block above always sets the cache to HTML.
        if ( aCache.isLongDescriptionHtml() )
        {
            // Look for images associated with this cache
            String imageIdentifier = aCache.getCode();
            StringBuffer description = new StringBuffer( aCache.getLongDescription() );
            for ( int i = 0; i < aFileList.size(); i++ )
            {
                String fileName = (String)aFileList.elementAt( i );
                // Only JPG files whose name starts with the cache code are appended as images.
                if ( fileName.startsWith( imageIdentifier ) && fileName.endsWith( ".jpg" ) )
                {
                    description.append( "<img src=\"" );
                    description.append( globalUrl );
                    description.append( fileName );
                    description.append( "\" alt=\"" );
                    String imageName = fileName;
                    // For longer GC names the first 10 characters and the ".jpg" extension are
                    // removed to form the alt text; for "GC12345_01pic.jpg" this gives "pic".
                    if ( imageName.endsWith( ".jpg" ) && imageName.startsWith( "GC" )
                            && imageName.length() > 14 )
                    {
                        imageName = imageName.substring( 10, imageName.length() - 4 );
                    }
                    description.append( imageName );
                    description.append( "\"/><br/>" );
                }
            }
            aCache.setLongDescription( description.toString() );
        }
    }
}
