/*
 * Takes the iterate unit name to record for an object.
 */
package com.zalvevio.api.clc.base.workflow.control.iterateunit;

import com.zalvevio.api.free.datatypes.ClcObject;

public interface IterateUnitReceiver {

	void setIterateUnitName(ClcObject clcObject, String iterateUnitName);

}
