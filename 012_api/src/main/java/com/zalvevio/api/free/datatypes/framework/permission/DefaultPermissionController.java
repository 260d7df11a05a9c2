package com.zalvevio.api.free.datatypes.framework.permission;

import com.zalvevio.api.free.datatypes.ClcObject;

/**
 * A Permission Controller that has a default implementation of the
 * get methods.
 * Plugins that are executing, can use this class and just override
 * the get methods that are relevant.
 */
public interface DefaultPermissionController extends PermissionController {

	String getName();

	/**
	 * By default the controller denies every permission to all other seekers while attached. It
	 * asks for no notifications or warnings and reserves nothing.
	 */
	@Override
    default Permissions getDeniedPermissions(ClcObject clcObject, Object permissionSeeker) {
		return Permissions.ALL_PERMISSIONS;
	}

	@Override
    default Permissions getNotifyPermissions(ClcObject clcObject, Object permissionSeeker) {
		return Permissions.NO_PERMISSIONS;
	}

	@Override
    default String getReason() {
		// With getName() returning "Export", the reason is "Export is in progress".
		return getName() + " is in progress";
	}

	@Override
    default Permissions getReservedPermissions(ClcObject clcObject, Object permissionSeeker) {
		return Permissions.NO_PERMISSIONS;
	}

	@Override
    default Permissions getWarnPermissions(ClcObject clcObject, Object permissionSeeker) {
		return Permissions.NO_PERMISSIONS;
	}
}
