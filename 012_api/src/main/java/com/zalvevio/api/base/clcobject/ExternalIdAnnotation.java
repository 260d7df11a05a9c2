package com.zalvevio.api.base.clcobject;

import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * Static methods for reading/writing external IDs on ClcObject.
 */
public final class ExternalIdAnnotation {
    
    /**
     * The one key used by all four methods; a value stored under any other key is not seen by
     * them.
     */
    private static final String EXTERNAL_ID = "external_identification";
    
    private ExternalIdAnnotation() {
    }
    
    /**
     * Check if a ClcObject has an external ID.
     * @param clcObject the object to check for external ID.
     * @return true if the object has an external ID, false otherwise
     */
    public static boolean hasExternalId(ClcObject clcObject) {
        return clcObject.hasAnnotation(EXTERNAL_ID);
    }
    
    /**
     * Get a ClcObject's external ID.
     * @param clcObject the object to read the external ID from.
     * @return the external ID of the object, or null if no external ID is set.
     */
    public static String getExternalId(ClcObject clcObject) {
        if (hasExternalId(clcObject)) {
            // Checked first so that a missing ID gives null. The cast expects the String stored by
            // setExternalId; a value of another type under this key fails here.
            return (String)clcObject.getAnnotation(EXTERNAL_ID);
        }
        return null;
    }
    
    /**
     * Set a ClcObject's external ID.
     * @param clcObject the object to set the external ID on.
     * @param externalId the external ID to set.
     */
    public static void setExternalId(ClcObject clcObject, String externalId) {
        clcObject.addAnnotation(EXTERNAL_ID, externalId);
    }

    /**
     * Remove a ClcObject's external ID.
     * @param clcObject the object to remove the external ID from.
     */
    public static void removeExternalId(ClcObject clcObject) {
        clcObject.removeAnnotation(EXTERNAL_ID);
    }
}
