/*
 * Stand-in for the JSR-179 Location API of a device, for running in MicroEmulator.
 */
package javax.microedition.location;

/**
 * Coordinates with their accuracy in metres.
 */
public class QualifiedCoordinates extends Coordinates {

    private float horizontalAccuracy;
    private float verticalAccuracy;

    /**
     * Negative accuracies are kept here; JSR-179 rejects them.
     */
    public QualifiedCoordinates(double latitude, double longitude, float altitude, float horizontalAccuracy,
            float verticalAccuracy) {
        super(latitude, longitude, altitude);
        this.horizontalAccuracy = horizontalAccuracy;
        this.verticalAccuracy = verticalAccuracy;
    }

    public float getHorizontalAccuracy() {
        return horizontalAccuracy;
    }
}
