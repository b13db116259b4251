/*
 * Stand-in for the JSR-179 Location API of a device, for running in MicroEmulator.
 */
package javax.microedition.location;

/**
 * The address of a landmark; the stand-in keeps none.
 */
public class AddressInfo {
}
