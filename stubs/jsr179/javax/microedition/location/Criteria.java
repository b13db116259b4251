/*
 * Stand-in for the JSR-179 Location API of a device, for running in MicroEmulator.
 */
package javax.microedition.location;

/**
 * What the application asks of a location provider; the stand-in has only one provider.
 */
public class Criteria {
}
