package de.zenredor.support;

import com.nokia.mid.ui.DeviceControl;

/**
 * Abstraction over com.nokia.mid.ui.DeviceControl (if available).
 * Only light 0 is set, to the backlight level; the keypad argument is not used.
 */
public final class DeviceLights
{
    /**
     * A missing DeviceControl class makes this call do nothing.
     */
    public static void setLights(int keypad, int backlight)
    {
        try
        {
            DeviceControl.setLights(0, backlight);
        }
        catch (NoClassDefFoundError ex)
        {
        }
    }
}
