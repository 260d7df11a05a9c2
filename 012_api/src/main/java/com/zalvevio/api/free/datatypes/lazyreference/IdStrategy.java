/*
 * Joins a container's id and a local id with "#", and recovers the local part as whatever follows
 * the last separator.
 */
package com.zalvevio.api.free.datatypes.lazyreference;

import com.zalvevio.api.free.datatypes.ClcObject;

public class IdStrategy {

    public static final String ID_SEPARATOR = "#";

    public static String getLocalId(String id) {
        int pos = id.lastIndexOf(ID_SEPARATOR);
        if (pos == -1) {
            return id;
        }
        // For "a#b#c" this gives "c". An id with no separator is returned whole.
        return id.substring(pos + 1);
    }

    public static String getId(ClcObject container, String localId) {
        if (container != null) {
            return getId(container.getId(), localId);
        }
        return localId;
    }

    public static String getId(String containerId, String localId) {
        return containerId + ID_SEPARATOR + localId;
    }

}
