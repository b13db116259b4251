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
	 * @param aValidFix True if the coordinates are a valid fix
	 */
	public void onLocation(Coordinates aCoordinates, String aEngine, float aAccuracy, boolean aValidFix);
}
