/*
 * Finds and caches a display scaling factor per screen device. The first request for a device
 * reads an integer field named "scale" from the device object by reflection; if none is found, it
 * falls back to the "apple.awt.contentScaleFactor" desktop property, and if that is also absent it
 * uses 1. The result goes into a concurrent map shared by all callers, and setScalingFactor writes
 * into the same map, so a value set by hand replaces or pre-empts the detected one.
 */
package com.zalvevio.api.clc.graphics.framework;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.Window;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HiDPIScalingUtil
{
    /**
     * Entries are never removed, so after the first lookup a device's factor stays fixed unless
     * setScalingFactor replaces it.
     */
    private static Map<GraphicsDevice, Float> scalingFactors = new ConcurrentHashMap<GraphicsDevice, Float>();

    private HiDPIScalingUtil()
    {
        // Private constructor - all methods are static
    }

    /**
     * Get the scaling factor for the device of the supplied window.
     */
    public static float getScalingFactor(Window window)
    {
        GraphicsDevice device;
        if (window == null)
        {
            // default device
            GraphicsEnvironment graphicsEnvironment = GraphicsEnvironment.getLocalGraphicsEnvironment();
            // With no window, the default screen device stands in.
            device = graphicsEnvironment.getDefaultScreenDevice();
        }
        else
        {
            GraphicsConfiguration graphicsConfiguration = window.getGraphicsConfiguration();
            // A window's device follows its current graphics configuration, so a window on another
            // screen gets that screen's factor.
            device = graphicsConfiguration.getDevice();
        }
        Float cachedFactor = scalingFactors.get(device);
        if (cachedFactor == null)
        {
            // Try the device's "scale" field first, then the "apple.awt.contentScaleFactor" property...
            Float factorObject = scaleFactoryFromGraphicsEnv(device);
            // The desktop property is consulted only when the device field gave nothing.
            if (factorObject == null)
            {
                factorObject = scaleFactorFromProperty();
            }
            float factor;
            // A null result fails this instanceof test, which makes 1 the default factor.
            if (factorObject instanceof Float)
            {
                Float factorF = factorObject;
                factor = factorF;
            }
            else
            {
                factor = 1;
            }
            // Even the default of 1 is cached, so detection is not retried for that device.
            scalingFactors.put(device, factor);
            return factor;
        }
        else
        {
            return cachedFactor;
        }
    }

    private static Float scaleFactorFromProperty()
    {
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        return (Float) toolkit.getDesktopProperty("apple.awt.contentScaleFactor");
    }

    private static Float scaleFactoryFromGraphicsEnv(GraphicsDevice graphicsDevice)
    {
        try
        {
            // getDeclaredField searches only the device's concrete class; if the field is missing
            // it throws, and the catch below turns that into null.
            Field field = graphicsDevice.getClass().getDeclaredField("scale");
            if (field == null)
            {
                return null;
            }
            field.setAccessible(true);
            Object value = field.get(graphicsDevice);
            // Only Integer values are accepted; any other type gives null, so the desktop property
            // is tried instead.
            if (!(value instanceof Integer))
            { // can also be a float !
                return null;
            }
            return ((Integer) value).floatValue();

        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Check if the current scaling factor is something other than exactly 1.0
     */
    public static boolean hasScaling(Window window)
    {
        // Uses an exact float comparison, so 1.0001 counts as scaled.
        return getScalingFactor(window) != 1f;
    }

    /**
     * Set the scaling factor manually for a given device.
     */
    public static void setScalingFactor(GraphicsDevice dev, float scaling)
    {
        scalingFactors.put(dev, scaling);
    }
}
