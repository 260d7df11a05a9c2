package com.zalvevio.progene.base.workflow.metadata;

import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * A source that can also answer for a ClcObject directly, without a workflow source.
 */
public interface ClcObjectMetadata extends MetadataSource {

    // Get a value for an object.
    public String getValue(ClcObject object, String columnName) throws MetadataBuildException;

}
