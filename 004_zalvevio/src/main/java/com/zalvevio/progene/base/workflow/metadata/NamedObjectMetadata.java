package com.zalvevio.progene.base.workflow.metadata;

import com.zalvevio.api.free.datatypes.ClcObject;

public interface NamedObjectMetadata extends ClcObjectMetadata {

    // Get a value for some object named objectName.
    public String getValueByName(String objectName, String columnName) throws MetadataBuildException;

    // Look the value up by the object's name.
    @Override
	public default String getValue(ClcObject object, String columnName) throws MetadataBuildException {
        // Rows are matched by object name only, so two objects with the same name get the same
        // value.
        return getValueByName(object.getName(), columnName);
    }

}
