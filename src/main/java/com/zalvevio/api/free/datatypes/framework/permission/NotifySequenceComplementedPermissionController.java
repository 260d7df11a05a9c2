package com.zalvevio.api.free.datatypes.framework.permission;

import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * A permission controller that is told when the sequence it is attached to is complemented.
 */
public interface NotifySequenceComplementedPermissionController extends PermissionController {

	public void notifySequenceComplemented(ClcObject object);
}
