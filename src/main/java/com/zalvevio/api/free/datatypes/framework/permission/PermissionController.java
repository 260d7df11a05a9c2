package com.zalvevio.api.free.datatypes.framework.permission;

import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * Attached to a ClcObject, a permission controller tells which modifications of the object are
 * denied to, reserved against, to be notified to or warned about for a given permission seeker.
 */
public interface PermissionController {

	/**
	 * The modifications that the seeker may not perform on the object.
	 */
	public Permissions getDeniedPermissions(ClcObject clcObject, Object permissionSeeker);

	/**
	 * The modifications of the object that this controller wants to be told about.
	 */
	public Permissions getNotifyPermissions(ClcObject clcObject, Object permissionSeeker);

	/**
	 * The modifications that the seeker should be warned about.
	 */
	public Permissions getWarnPermissions(ClcObject clcObject, Object permissionSeeker);

	/**
	 * The modifications that this controller reserves, so no other seeker may lock them.
	 */
	public Permissions getReservedPermissions(ClcObject clcObject, Object permissionSeeker);

	/**
	 * Why the controller is attached, as shown to the user.
	 */
	public String getReason();
}
