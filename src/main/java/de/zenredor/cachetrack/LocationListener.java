package de.zenredor.cachetrack;

import javax.microedition.location.Coordinates;

/**
 * Listener for location changes
 */
public interface LocationListener
{
	/**
	 * Update the current location 
	 * @param aCoordinates The coordinates
	 * @param aEngine The used GPS engine
	 * @param aAccuracy The accuracy
	 * @param aAltitude True if the current location has an altitude
	 */
	public void onLocation(Coordinates aCoordinates, String aEngine, float aAccuracy, boolean aAltitude);
}
