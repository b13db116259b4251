package de.zenredor.cachetrack;

import de.zenredor.support.DataUtil;

/**
 * Generic map key<br>
 * <br>
 * Holds the center position of a map and its file key
 */
public class GenericMapKey
{
	/** Center latitude for this map */
	protected double latitude = -1;
	/** Center longitude for this map */
	protected double longitude = -1;
	
	protected GenericMapKey()
	{
	}
	
	/**
	 * Constructor for GenericMapKey
	 * 
	 * @param aKeyData
	 *            The key to decode
	 */
	public GenericMapKey( String aKeyData )
	{
		if ( !aKeyData.startsWith( "GenericMap" ) )
		{
			throw new IllegalArgumentException( "Invalid cacheKey " + aKeyData );
		}
		else if ( aKeyData.length() != 30 )
		{
			throw new IllegalArgumentException( "Invalid cacheKey " + aKeyData + " " + aKeyData.length() );
		}
		else
		{
			// The key layout is "GenericMap" at 0-9, latitude at 10-19 and longitude at 20-29,
			// each padded with spaces; this matches toKey.
			this.latitude = Double.parseDouble( aKeyData.substring( 10, 20 ).trim() );
			this.longitude = Double.parseDouble( aKeyData.substring( 20, 30 ).trim() );
		}
	}
	
	/**
	 * Constructor for GenericMapKey
	 * 
	 * @param aLatitude
	 *            Latitude for center of map
	 * @param aLongitude
	 *            Longitude for center of map
	 */
	public GenericMapKey( double aLatitude, double aLongitude )
	{
		this.latitude = aLatitude;
		this.longitude = aLongitude;
	}
	
	/**
	 * Calculates distance from a center to a location, this calculation will utilize latitude and longitude
	 * 
	 * @param aLatitude
	 *            Latitude to calculate distance from
	 * @param aLongitude
	 *            Longitude to calculate distance from
	 * @return The distance from center of this map key to latitude and longitude passed
	 */
	public final double distanceTo( double aLatitude, double aLongitude )
	{
		// This is a plain Euclidean distance in degrees, not a great-circle distance, so it only
		// works for comparing nearby keys.
		double result = Math.sqrt( ( aLatitude - latitude ) * ( aLatitude - latitude ) + ( aLongitude - longitude )
				* ( aLongitude - longitude ) );
		return result;
	}
	
	/**
	 * Builds the key that identifies this map
	 * 
	 * @return The key of this map
	 */
	public String toKey()
	{
		StringBuffer result = new StringBuffer();
		result.append( "GenericMap" );
		// Each coordinate is fitted to 10 characters, stripped of trailing zeros, then padded back
		// to 10, so the key stays exactly 30 characters.
		String latStr = DataUtil.fixLength( "" + latitude, 10, ' ' );
		latStr = stripTrailingZeros( latStr );
		result.append( DataUtil.fixLength( latStr, 10, ' ' ) );
		String lonStr = DataUtil.fixLength( "" + longitude, 10, ' ' );
		lonStr = stripTrailingZeros( lonStr );
		result.append( DataUtil.fixLength( lonStr, 10, ' ' ) );
		return result.toString();
	}
	
	/**
	 * Get the latitude
	 * 
	 * @return The latitude
	 */
	public final double getLatitude()
	{
		return this.latitude;
	}
	
	/**
	 * Get the longitude
	 * 
	 * @return The longitude
	 */
	public final double getLongitude()
	{
		return this.longitude;
	}
	
	/**
	 * Strips all trailing zeros from a string
	 * 
	 * @param aData
	 *            The string to strip from trailing zeros
	 * @return The string without trialing zeros
	 */
	protected static String stripTrailingZeros( String aData )
	{
		// Zeros are removed only from the end; a trailing '.' stays, so "12.5000000" becomes
		// "12.5" and "3.0" becomes "3.".
		StringBuffer tmpBuf = new StringBuffer( aData );
		for ( int i = tmpBuf.length() - 1; i >= 0; i-- )
		{
			if ( tmpBuf.charAt( i ) == '0' )
			{
				tmpBuf.deleteCharAt( i );
			}
			else
			{
				return tmpBuf.toString();
			}
		}
		return tmpBuf.toString();
	}
	
	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
		String result = "";
		result += this.toKey() + " " + latitude + " " + longitude;
		return result;
	}
}
