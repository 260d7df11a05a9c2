package com.zalvevio.api.free.datatypes.framework.permission;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionToolsBasic.PermissionsAndControllers;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.dialog.ClcMessages.NeverShowAgainResult;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.Component;
import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

/**
 * Permission tools related to user interface
 */
public final class PermissionToolsUi {

	/**
	 * Only static helpers live here; the private constructor keeps the class from being
	 * instantiated.
	 */
	private PermissionToolsUi() {

	}

	/**
	 * <p>Seek permission from an object and act on no permission by using a warning.</p>
	 * 
	 * <p>When user interface fixing a particular problem does not make sense, the object is interpreted to deny edit. 
	 * A dialog is shown to user explaining why edit is denied.</p>
	 * 
	 * <p>Warnings are not shown.</p>
	 * 
	 * @param object object for which permission is sought
	 * @param permission the permission
	 * @param permissionSeeker the object that wants the permission
	 * @param parent a GUI component that defines the parent of a dialog that must be possible to show.
	 * 
	 * @return true if edit is allowed.
	 */

	public static boolean seekPermissionNoWarning(
			ClcObject object, 
			Permissions permission, 
			Object permissionSeeker, 
			Component parent){
		// Every permission is passed as already warned, so each controller that warns about any
		// permission is filtered out and no warning dialog appears. The reserved set is empty, so
		// no reservation is checked either.
		return seekPermission(object, permission, Permissions.NO_PERMISSIONS, Permissions.ALL_PERMISSIONS, permissionSeeker, parent);
	}
	
	/**
	 * <p>Seek permission from an object and act on no permission by using a warning.</p>
	 * 
	 * <p>When user interface fixing a particular problem does not make sense, the object is interpreted to deny edit. 
	 * A dialog is shown to user explaining why edit is denied.</p>
	 * 
	 * <p>If the object warns the user but does not deny editing, the warning is shown to the user.</p>
	 * 
	 * @param object -- object for which permission is sought
	 * @param permission -- the permission
	 * @param permissionSeeker -- the object that wants the permission
	 * @param parent -- a GUI component that defines the parent of a dialog that must be possible to show.
	 * 
	 * @return true if edit is allowed, or if the object only warns the user.
	 */
	public static boolean seekPermission(
			ClcObject object, 
			Permissions permission, 
			Object permissionSeeker, 
			Component parent){
		// Nothing counts as already warned, so every warning for the permission is shown. The
		// reservation check runs with an empty permission set.
		return seekPermission(object, permission, Permissions.NO_PERMISSIONS, Permissions.NO_PERMISSIONS, permissionSeeker, parent);
	}


	/**
	 * <p>Seek permission from an object and act on permission and warnings by using a warning.</p>
	 * 
	 * <p>When user interface fixing a particular problem does not make sense, the object is interpreted to deny edit. 
	 * A dialog is shown to user explaining why edit is denied.</p>
	 * 
	 * <p>If the object warns the user but does not deny editing, the warning is shown to the user,
	 * except for warnings already given for the already warned permissions.</p>
	 * 
	 * @param object -- object for which permission is sought
	 * @param permission -- the permission
	 * @param alreadyWarned -- permissions the user has already been warned about
	 * @param permissionSeeker -- the object that wants the permission
	 * @param parent -- a GUI component that defines the parent of a dialog that must be possible to show.
	 * 
	 * @return true if edit is allowed, or if the object only warns the user.
	 */

	public static boolean seekPermissionAlreadyWarned(
			ClcObject object, 
			Permissions permission,
			Permissions alreadyWarned,
			Object permissionSeeker, 
			Component parent){
		// Controllers that also warn about alreadyWarned are dropped, so repeated calls within one
		// operation do not repeat the same warning dialog.
		return seekPermission(object, permission, Permissions.NO_PERMISSIONS, alreadyWarned, permissionSeeker, parent);
	}



	/**
	 * The steps run in a fixed order: denials, then warnings, then reservations. A denial returns
	 * false before any warning is shown. A warning never blocks. A reservation can still block
	 * after the warning dialog has been seen. Returns true only when neither the denials nor the
	 * reservations produce text.
	 */
	private static boolean seekPermission(
			ClcObject object, 
			Permissions permission, 
			Permissions permissionNeedingReservationControll, 
			Permissions alreadyWarnedPermissions,
			Object permissionSeeker, 
			Component parent){
		PermissionsAndControllers denies = PermissionToolsBasic.getDenies(object, permission,permissionSeeker);
		if(denies!=null){
			//refine based on notifications
			PermissionsAndControllers needsNotifyDiscardCheck = PermissionToolsBasic.getNotificationRequests(object, permission,permissionSeeker);
			if(needsNotifyDiscardCheck!=null){
				// Controllers that asked to be notified are removed in place from the returned
				// object, so they add no error text. Its permissions are left as returned.
				denies.controllers.removeAll(needsNotifyDiscardCheck.controllers);
			}
		}

		// Null or empty text means nothing is denied, and actOnDisallow then returns true without
		// a dialog.
		StringBuffer disallowStng = PermissionToolsBasic.getPermissionString(denies);

		if(!actOnDisallow(disallowStng, parent,denies)){
			return false;
		}


		PermissionsAndControllers warnings = PermissionToolsBasic.getWarnings(object, permission,permissionSeeker);
		if(warnings!=null){
			PermissionsAndControllers alreadyWarned = PermissionToolsBasic.getWarnings(object, alreadyWarnedPermissions,permissionSeeker);
			if(alreadyWarned!=null){
				// Whole controllers are removed. A controller that warns about both the requested
				// permission and an already warned one therefore gives no warning.
				warnings.controllers.removeAll(alreadyWarned.controllers);
			}
		}
		StringBuffer warningStng = PermissionToolsBasic.getPermissionString(warnings);

		// The result is not used: the user is informed and the operation goes on.
		actOnWarning(warningStng, parent);



		PermissionsAndControllers reservations = PermissionToolsBasic.getReservations(object, permissionNeedingReservationControll,permissionSeeker);
		disallowStng = PermissionToolsBasic.getPermissionString(reservations);
		// The dialog verb comes from the reservations' permissions, or is "edit" when there are
		// none.
		if(!actOnDisallow(disallowStng, parent,reservations )){
			return false;
		}


		return true;
	}

	/**
	 * <p>Seek permission from a collection of objects and act on no permission by using a warning.</p>
	 * 
	 * <p>When user interface fixing a particular problem does not make sense, an object is interpreted to deny edit. 
	 * A dialog is shown to user explaining why edit is denied.</p>
	 * 
	 * <p>If there is a permission for things to be warned, the warning is shown.</p>
	 * 
	 * @param objects objects for which permission is sought
	 * @param permission the permission
	 * @param permissionSeeker the object that wants the permission
	 * @param parent a GUI component that defines the parent of a dialog that must be possible to show.
	 * 
	 * @return true if edit is allowed.
	 */

	public static boolean seekPermission(
			Collection<? extends ClcObject> objects, 
			Permissions permission, 
			Object permissionSeeker, 
			Component parent){
		return seekPermission(objects, permission, Permissions.NO_PERMISSIONS, permissionSeeker, parent);
	}

	/**
	 * <p>
	 * Seek permission from a collection of objects and act on no permission by using a warning.
	 * </p>
	 * 
	 * <p>
	 * When user interface fixing a particular problem does not make sense, an object is
	 * interpreted to deny edit. 
	 * A dialog is shown to user explaining why edit is denied.
	 * </p>
	 * 
	 * <p>
	 * When the object warns the user but does not deny editing, the warning is shown to the user.
	 * </p>
	 * 
	 * <p>
	 * Reservations of the given permissions are also checked, and the user is informed when they deny edit.
	 * </p>
	 * 
	 * @param objects objects for which permission is sought
	 * @param permission the permission
	 * @param reservations the permissions for which reservations are checked
	 * @param permissionSeeker the object that wants the permission
	 * @param parent a GUI component that defines the parent of a dialog that must be possible to show.
	 * 
	 * @return true if edit is allowed.
	 */

	public static boolean seekPermissionCheckReserved(
			Collection<? extends ClcObject> objects, 
			Permissions permission, 
			Permissions reservations, 
			Object permissionSeeker, 
			Component parent){
		return seekPermission(objects, permission, reservations, permissionSeeker, parent);
	}

	/**
	 * Texts from all objects are gathered in a TreeSet. Identical texts from several objects
	 * therefore appear once, in sorted order. An empty collection shows nothing and returns true.
	 */
	private static boolean seekPermission(
			Collection<? extends ClcObject> objects, 
			Permissions permission,
			Permissions reservedPermissions, 
			Object permissionSeeker, 
			Component parent){
		Set<String> dented = new TreeSet<String>();

		Permissions full = Permissions.NO_PERMISSIONS;
		for(ClcObject object : objects){
			PermissionsAndControllers denies = PermissionToolsBasic.getDenies(object, permission,permissionSeeker );
			if(denies!=null){
				//refine based on notifications
				PermissionsAndControllers notifications = PermissionToolsBasic.getNotificationRequests(object, permission,permissionSeeker);
				if(notifications!=null){
					denies.controllers.removeAll(notifications.controllers);
				}

				// The verb for the dialog comes from the union of the denied permissions over all
				// objects.
				full = Permissions.union(full, denies.permissions);
			}

			StringBuffer disallowStng = PermissionToolsBasic.getPermissionString(denies);
			if(disallowStng!=null){
				dented.add(disallowStng.toString());
			}
		}

		StringBuffer fullDisallow = new StringBuffer();
		for(String disallowing : dented){
			fullDisallow.append(disallowing);
		}
		if(!actOnDisallow(fullDisallow, parent,full)){
			return false;
		}

		dented = new TreeSet<String>();
		// Unlike the single-object path, these warnings are not filtered against already warned
		// permissions.
		for(ClcObject object : objects){	
			PermissionsAndControllers warnings = PermissionToolsBasic.getWarnings(object, permission,permissionSeeker);
			StringBuffer warningStng = PermissionToolsBasic.getPermissionString(warnings);
			if(warningStng!=null){
				dented.add(warningStng.toString());
			}
		}
		fullDisallow = new StringBuffer();
		for(String disallowing : dented){
			fullDisallow.append(disallowing);
		}

		// As in the single-object path, a warning does not stop the operation.
		actOnWarning(fullDisallow, parent);

		full = Permissions.NO_PERMISSIONS;
		dented = new TreeSet<String>();
		for(ClcObject object : objects){
			// When reached through seekPermission(Collection, ...), reservedPermissions is
			// NO_PERMISSIONS. Only seekPermissionCheckReserved passes its own set.
			PermissionsAndControllers reservations = PermissionToolsBasic.getReservations(object, reservedPermissions,permissionSeeker );
			if(reservations!=null){
				full = Permissions.union(full, reservations.permissions);		
				StringBuffer disallow = PermissionToolsBasic.getPermissionString(reservations);
				if(disallow!=null){
					dented.add(disallow.toString());
				}
			}
		}
		fullDisallow = new StringBuffer();
		for(String disallowing : dented){
			fullDisallow.append(disallowing);
		}
		if(!actOnDisallow(fullDisallow, parent,full)){
			return false;
		}
		else{
			return true;
		}
	}


	////UI/////////

	private static boolean actOnDisallow(StringBuffer disallowStng, Component parent, Permissions permissions){
		// Null or empty text means allowed. Otherwise the header is inserted into the caller's own
		// buffer, so that buffer must not be shown a second time.
		if(disallowStng!=null && disallowStng.length()>0){

			String verb = "edit";
			if(permissions!=null){
				verb = permissions.getEditName();
			}
			disallowStng.insert(0, "Error, " + verb + " cannot be performed:\n");
			// The verb is capitalized for the title, e.g. "edit" gives "Edit not allowed".
			String title = Character.toTitleCase(verb.charAt(0)) + verb.substring(1) + " not allowed";
			ClcMessages.showWarning(parent, disallowStng.toString(), title);
			return false;
		}
		else{
			return true;
		}
	}

	/**
	 * With no controllers, the cast selects the Permissions overload, and the verb falls back to
	 * "edit".
	 */
	private static boolean actOnDisallow(StringBuffer disallowStng, Component parent, PermissionsAndControllers permissionsAndControllers){
		if(permissionsAndControllers==null){
			return actOnDisallow(disallowStng,parent,(Permissions) null);
		}
		else{
			return actOnDisallow(disallowStng, parent, permissionsAndControllers.permissions);
		}
	}

	private static void actOnWarning(StringBuffer warningStng, Component parent){
		if(warningStng!=null && warningStng.length()>0){

			//check against dont show again
			final String neverShowDialogAgain = "com.zalvevio.api.free.datatypes.PermissionTools." + warningStng;

			NeverShowAgainResult neverShowAgain = new NeverShowAgainResult();

			warningStng.insert(0, "Warning:\n");
			if(WorkbenchManager.getSharedInstance().getUserSettingsManager().shouldDialogShow(neverShowDialogAgain)){
				ClcMessages.showWarning(parent, warningStng.toString(), "Edit warning",neverShowAgain);
				// A ticked never-show box stores false, so this exact text is skipped from then
				// on.
				WorkbenchManager.getSharedInstance().getUserSettingsManager().setDialogShouldShow(neverShowDialogAgain, !neverShowAgain.isSet());
			}
		}
	}





}
