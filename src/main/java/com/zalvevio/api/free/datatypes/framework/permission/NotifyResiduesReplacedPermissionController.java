package com.zalvevio.api.free.datatypes.framework.permission;

import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * A permission controller that is told when residues of the sequence it is attached to are
 * replaced.
 */
public interface NotifyResiduesReplacedPermissionController extends PermissionController {

	/**
	 * The residues from start to end were replaced by the given symbols.
	 */
	public void notifyResiduesReplaced(ClcObject object, byte[] symbols, int start, int end);
}
