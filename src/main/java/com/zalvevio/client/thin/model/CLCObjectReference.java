/*
 * Reference to one object, identified by its object id together with the persistence model id it
 * inherits from ClcUrlParameter; equals and hashCode use only those two, so objectName is carried
 * along but never affects identity or set and map lookups.
 */
package com.zalvevio.client.thin.model;

import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;

import java.io.Serializable;

public class CLCObjectReference extends ClcUrlParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String clcObjectId;
    private String objectName;

    public CLCObjectReference() {
    }

    /**
     * Stores the persistence model id through the inherited setter, since this class has no field
     * of its own for it.
     */
    public CLCObjectReference(String clcObjectId, String persistenceModelId) {
        this.clcObjectId = clcObjectId;
        setPersistenceModelId(persistenceModelId);
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CLCObjectReference)) {
            return false;
        }
        CLCObjectReference that = (CLCObjectReference) other;
        String id = getPersistenceModelId();
        String thatId = that.getPersistenceModelId();
        // Null-safe on both parts: two references match when each part is null on both sides or
        // equal as strings.
        return (clcObjectId == null ? that.clcObjectId == null : clcObjectId.equals(that.clcObjectId))
                && (id == null ? thatId == null : id.equals(thatId));
    }

    public String getClcObjectId() {
        return clcObjectId;
    }

    public String getObjectName() {
        return objectName;
    }

    public int hashCode() {
        // Mixes the same two parts equals compares, keeping the two consistent; for a null object
        // id and model id "m" it gives 0 * 31 + 109 = 109.
        return (clcObjectId == null ? 0 : clcObjectId.hashCode()) * 31 + (getPersistenceModelId() == null ? 0 : getPersistenceModelId().hashCode());
    }

    public void setClcObjectId(String clcObjectId) {
        this.clcObjectId = clcObjectId;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }
}
