package com.zalvevio.api.clc.base.workflow.metadata;

import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataValue;
import com.zalvevio.api.free.datatypes.ClcObject;

/** Sometimes its easier to specified the values per object by the object ID */
public interface MetadataValuePerObjectByIdReceiver extends MetadataValuePerObjectReceiver {

    void setMetadataValue(String objectId, String columnName, MetadataValue value);

    /**
     * Object-based calls are forwarded to the ID overload through getObjectId, so implementers
     * only write the ID variant.
     */
    @Override
    default void setMetadataValue(ClcObject object, String columnName, MetadataValue value) {
        setMetadataValue(getObjectId(object), columnName, value);
    }

    static String getObjectId(ClcObject object) {
        return object.getId();
    }
}
