package com.zalvevio.api.free.datatypes.framework.permission;

import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * A permission controller that is told when the sequence it is attached to is reversed.
 */
public interface NotifySequenceReversedPermissionController extends PermissionController {

	public void notifySequenceReversed(ClcObject object);
}
