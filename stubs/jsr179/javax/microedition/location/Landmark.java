/*
 * Stand-in for the JSR-179 Location API of a device, for running in MicroEmulator.
 */
package javax.microedition.location;

public class Landmark {

    private String name;
    private String description;
    private QualifiedCoordinates coordinates;

    /**
     * The address info is dropped here, unlike JSR-179.
     */
    public Landmark(String name, String description, QualifiedCoordinates coordinates, AddressInfo addressInfo) {
        this.name = name;
        this.description = description;
        this.coordinates = coordinates;
    }

    public String getName() {
        return name;
    }

    public QualifiedCoordinates getQualifiedCoordinates() {
        return coordinates;
    }
}
