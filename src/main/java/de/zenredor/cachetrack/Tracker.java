package de.zenredor.cachetrack;

/**
 * Interface for all trackers
 */
public interface Tracker
{
    /**
     * Set the listener for position changes
     * 
     * @param aListener
     *            The listener to associate
     */
    public void setListener( LocationListener aListener );

    /**
     * True if this tracker is active
     * 
     * @return True if this tracker is active, false otherwise
     */
    public boolean isActive();

    /**
     * If this tracker should be active or not
     * 
     * @param aActive The new state of this tracker
     */
    public void setActive( boolean aActive );
}
