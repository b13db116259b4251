package de.zenredor.cachetrack;

import de.zenredor.support.DataUtil;

/**
 * Map key to be utilized for storing / retrieving map images and information about a map<br>
 * <br>
 * Holds data about the tile to download including zoom level, center position, size of tile, and file key
 */
public final class MapKey
    extends GenericMapKey
{
    /** Zoom level of this map */
    private int zoom = -1;
    /** Width of this map image */
    private int width = -1;
    /** Height of this map image */
    private int height = -1;

    /**
     * Constructor for MapKey, extracts all information about a map in a key
     * 
     * @param aKeyData The key to decode
     */
    public MapKey( String aKeyData )
    {
        // The key layout is "Map", zoom at 3-4, latitude at 5-14, longitude at 15-24, width at
        // 25-27 and height at 28-30.
        if ( !aKeyData.startsWith( "Map" ) )
        {
            throw new IllegalArgumentException( "Invalid cacheKey " + aKeyData );
        }
        else if ( aKeyData.length() != 31 )
        {
            throw new IllegalArgumentException( "Invalid cacheKey " + aKeyData + " " + aKeyData.length() );
        }
        else
        {
            // Fields are set only after the length check, so a bad key fails before anything is
            // assigned.
            this.zoom = Integer.parseInt( aKeyData.substring( 3, 5 ).trim() );
            this.latitude = Double.parseDouble( aKeyData.substring( 5, 15 ).trim() );
            this.longitude = Double.parseDouble( aKeyData.substring( 15, 25 ).trim() );
            this.width = Integer.parseInt( aKeyData.substring( 25, 28 ).trim() );
            this.height = Integer.parseInt( aKeyData.substring( 28, 31 ).trim() );
        }
    }
    
    /**
     * Constructor for MapKey
     * 
     * @param aZoom Map zoom level
     * @param aLatitude Latitude for center of map
     * @param aLongitude Longitude for center of map
     * @param aWidth Width of map image
     * @param aHeight Height of map image
     */
    public MapKey( int aZoom, double aLatitude, double aLongitude, int aWidth, int aHeight )
    {
        this.zoom = aZoom;
        this.latitude = aLatitude;
        this.longitude = aLongitude;
        this.width = aWidth;
        this.height = aHeight;
    }
    
    /**
     * Get the width of map
     * 
     * @return Width
     */
    public final int getWidth()
    {
        return this.width;
    }

    /**
     * Get the zoom level for this map
     * 
     * @return Zoom level
     */
    public final int getZoom()
    {
        return this.zoom;
    }
    
    /**
     * Get the url for this key
     * 
     * @return The URL to utilize when fetching this map
     */
    public final String getStaticMapUrl()
    {
        String url = "";
        // The center uses the full double text, not the shortened key form.
        url = "http://maps.google.com/staticmap?center=" + latitude + "," + longitude + "&zoom=" + zoom + "&size="
                + width + "x" + height + "&format=jpg&&maptype=hybrid&key="
                + "YOUR_GOOGLE_MAPS_API_KEY";
        return url;
    }

    /**
     * @see de.zenredor.cachetrack.GenericMapKey#toKey()
     */
    public final String toKey()
    {
        StringBuffer result = new StringBuffer();
        result.append( "Map" );
        // Each fixed width has to match the offsets the string constructor reads back; for
        // example, zoom 5 needs a width of 2.
        result.append( DataUtil.fixLength( "" + zoom, 2, ' ' ) );
        String latStr = DataUtil.fixLength( "" + latitude, 10, ' ' );
        latStr = GenericMapKey.stripTrailingZeros( latStr );
        result.append( DataUtil.fixLength( latStr, 10, ' ' ) );
        String lonStr = DataUtil.fixLength( "" + longitude, 10, ' ' );
        lonStr = GenericMapKey.stripTrailingZeros( lonStr );
        result.append( DataUtil.fixLength( lonStr, 10, ' ' ) );
        // Widths and heights above 999 will not fit in three characters and break the 31-character
        // layout.
        result.append( DataUtil.fixLength( "" + width, 3, ' ' ) );
        result.append( DataUtil.fixLength( "" + height, 3, ' ' ) );
        return result.toString();
    }
}
