/*
 * Static helpers decide whether an operation on a ClcObject may go ahead, based on the
 * PermissionControllers attached to it. Five query methods walk the object's controllers while
 * holding the object's monitor, skip the seeker itself, and collect each controller whose denied,
 * reserved, notify or warn set overlaps the request. addPermissionControllerIfAllowed and
 * getReaderLock build on these queries and attach a controller only when nothing conflicts, doing
 * the check and the attach inside one synchronized block on the object. getPermissionString turns
 * a query result into reason text, and the notify methods pass sequence edits on to controllers
 * that implement the matching interface.
 */
package com.zalvevio.api.free.datatypes.framework.permission;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class PermissionToolsBasic {

	/**
	 * Only static members; no instances.
	 */
	private PermissionToolsBasic() {}

	/**
	 * @return True (allowed) if it is allowed to perform the specified action
     * under the condition that a notification is given.
	 */
	public static boolean isAllowedIfWillNotify(ClcObject object, Permissions permissions, Object permissionSeeker) {
		// Allowed exactly when no other controller still denies the permissions after its notify
		// set is subtracted.
		return (getDeniesEvenIfNotified(object, permissions, permissionSeeker) == null);
	}

	public static String getReasonForDenyingEvenIfNotify(ClcObject object, Permissions permissions, Object permissionSeeker) {
		// The result is null when nothing blocks, because getPermissionString passes a null result
		// through as null.
		StringBuffer sb = getPermissionString(getDeniesEvenIfNotified(object, permissions, permissionSeeker));
		return (sb == null ? null : sb.toString());
	}

	/**
	 * Checks if a new permission controller may be added to the ClcObject. If
     * the new permission controller would block other existing calculations,
     * it will not be added. Likewise, the new permission controller will not
     * be added if it blocks for calculations which are already running.
	 * @return Whether or not the new permission controller was added
	 */
	public static boolean addPermissionControllerIfAllowed(ClcObject object, PermissionController permController, StringBuffer messageToSend) {
		// Both sets come from the new controller itself, asked with itself as seeker, and are read
		// before the object lock is taken.
		Permissions denied = permController.getDeniedPermissions(object, permController);
		Permissions reserved = permController.getReservedPermissions(object, permController);

		// The object may be modified by other threads during this check - so we have to do it synchronized!
		synchronized (object) {
			// Can the new permission controller actually get the specified reservations?
			PermissionsAndControllers reservationBlockedBy = getDenies(object, reserved, permController);

			// First direction: do existing controllers deny what the new controller wants to
			// reserve?
			if (reservationBlockedBy != null) {
				// The reservations may be blocked, if some controllers now request notifications.
				PermissionsAndControllers requestedNotifications = getNotificationRequests(object, reserved, permController);
				if (requestedNotifications != null) {
					// A controller that asks to be notified of any of the reserved permissions
					// stops blocking. Example: A and B both deny the reservation and B also
					// requests notification, so only A remains and the add fails.
					reservationBlockedBy.controllers.removeAll(requestedNotifications.controllers);
				}

				// If every blocker was removed this way, control falls through to the second
				// check.
				if (!reservationBlockedBy.controllers.isEmpty()) {
					// Only send the error the messageToSend if the message is non-null
					if (messageToSend != null) {
						// The text is appended rather than replacing the buffer's contents, so one
						// buffer can collect messages from several calls.
						messageToSend.append("Request to reserve ").append(reserved.getEditName()).append(" permissions is denied for the object '")
						.append(object.getName()).append("' by the following running process(es):\n")
						.append(getPermissionString(reservationBlockedBy));
					}
					return false;
				}
			}

			// Now let's test if the controller reservation blocks some existing calculations.
			// Here we do not allow any denials, even if notifications are requested.
			PermissionsAndControllers newPermissionDeniedBy = getReservations(object, denied, permController);
			if (newPermissionDeniedBy != null) {
				if (messageToSend != null) {
					messageToSend.append("Request to disallow ").append(denied.getEditName()).append(" operations for the object '")
					.append(object.getName()).append("' cannot be accommodated. Such operations are already in progress:\n")
					.append(getPermissionString(newPermissionDeniedBy));
				}
				return false;
			}

			// and now our calculation may run and we can add ourselves as a permission controller.
			object.addPermissionController(permController);
		}

		return true;
	}

	/**
	 * All or nothing. Objects are handled in iteration order, and at the first refusal the
	 * controller is removed again from every object that accepted it, then false is returned. An
	 * empty collection returns true. Only the refusing object appends text to messageToSend.
	 */
	public static boolean addPermissionControllerIfAllowed(Collection<? extends ClcObject> objects, PermissionController permController, StringBuffer messageToSend) {
		ArrayList<ClcObject> rollBackList = new ArrayList<>();
		Iterator< ? extends ClcObject> it = objects.iterator();
		while (it.hasNext()) {
			ClcObject o = it.next();
			if (addPermissionControllerIfAllowed(o, permController, messageToSend)) {
				rollBackList.add(o);
			} else {
				// Roll back
				int n = rollBackList.size();
				for (int i = 0; i < n; i++) {
					// Only objects that accepted the controller are rolled back; the refusing
					// object never received it.
					rollBackList.get(i).removePermissionController(permController);
				}
				return false;
			}
		}

		return true;
	}

	/**
	 * Tries to read-lock each object by attaching one shared controller that denies all
	 * permissions with the given reason. The controller is attached only where no controller other
	 * than requester reserves anything. The returned lock splits the objects into locked and not
	 * locked and reports the reservations that blocked each one. The caller releases locked
	 * objects through release or releaseAll.
	 */
	public static ReaderLock getReaderLock(final Collection<? extends ClcObject> objects, final String reason, final Object requester) {
		// we work with immutable collections, that we return for the user to avoid synchronization
		List<ClcObject> tmpLocked = Collections.emptyList();
		List<ClcObject> tmpNotLocked = Collections.emptyList();
		Map<ClcObject, Permissions> tmpNotLockedToPermissions = Collections.emptyMap();
		Map<ClcObject, List<PermissionController>> tmpNotLockedToControllers = Collections.emptyMap();

		// not everybody must have the new permission controller!
		final PermissionController pc = new PermissionController() {

			@Override
            public Permissions getDeniedPermissions(ClcObject clcObject, Object permissionSeeker) {
				return Permissions.ALL_PERMISSIONS;
			}

			@Override
            public Permissions getNotifyPermissions(ClcObject clcObject, Object permissionSeeker) {
				return Permissions.NO_PERMISSIONS;
			}

			@Override
            public String getReason() {
				return reason;
			}

			@Override
            public Permissions getReservedPermissions(ClcObject clcObject, Object permissionSeeker) {
				return Permissions.NO_PERMISSIONS;
			}

			@Override
            public Permissions getWarnPermissions(ClcObject clcObject, Object permissionSeeker) {
				return Permissions.NO_PERMISSIONS;
			}
		};

		Iterator<? extends ClcObject> it = objects.iterator();
		while (it.hasNext()) {
			ClcObject clcObject = it.next();
			PermissionsAndControllers pac;
			synchronized (clcObject) {
				// requester is passed as seeker, so its own reservations never prevent the lock.
				// The check and the add share one synchronized block, as in
				// addPermissionControllerIfAllowed.
				pac = getReservations(clcObject, Permissions.ALL_PERMISSIONS, requester);
				if (pac == null) {
					clcObject.addPermissionController(pc);
				}
			}
			// Bookkeeping runs outside the lock because it touches only local collections.
			if (pac == null) {
				if (tmpLocked == Collections.EMPTY_LIST) {
					tmpLocked = new ArrayList<>(objects.size());
				}
				tmpLocked.add(clcObject);
			} else {
				// All three not-locked collections are created together, so once notLocked holds
				// an object, both maps are real HashMaps. They are sized to the whole input, which
				// is the largest size possible.
				if (tmpNotLocked == Collections.EMPTY_LIST) {
					tmpNotLocked = new ArrayList<>(objects.size());
					tmpNotLockedToPermissions = new HashMap<>(objects.size());
					tmpNotLockedToControllers = new HashMap<>(objects.size());
				}
				tmpNotLocked.add(clcObject);
				tmpNotLockedToPermissions.put(clcObject, pac.permissions);
				tmpNotLockedToControllers.put(clcObject, pac.controllers);
			}
		}

		// now, we pull the data together into immutable unmodifiable locals
		final List<ClcObject> locked = Collections.unmodifiableList(tmpLocked);
		final List<ClcObject> notLocked = Collections.unmodifiableList(tmpNotLocked);
		final Map<ClcObject, Permissions> notLockedToPermissions = Collections.unmodifiableMap(tmpNotLockedToPermissions);
		final Map<ClcObject, List<PermissionController>> notLockedToControllers = Collections.unmodifiableMap(tmpNotLockedToControllers);

		return new ReaderLock() {

			@Override
            public List<ClcObject> getLocked() {
				return locked;
			}

			@Override
            public List<ClcObject> getNotLocked() {
				return notLocked;
			}

			@Override
            public Permissions getReservedPermissions(ClcObject notLocked) {
				// Returns null for any object that is not in notLocked.
				return notLockedToPermissions.get(notLocked);
			}

			@Override
            public List<PermissionController> getReservingControllers(ClcObject notLocked) {
				return notLockedToControllers.get(notLocked);
			}

			@Override
            public void release(ClcObject locked) {
				// Removes the shared read-lock controller from one object; releaseAll does the
				// same for every object in locked.
				locked.removePermissionController(pc);
			}

			@Override
            public void releaseAll() {
				Iterator<ClcObject> it = locked.iterator();
				while (it.hasNext()) {
					ClcObject o = it.next();
					o.removePermissionController(pc);
				}
			}

			@Override
            public String getNotLockedMessage(String beLockedPhrase) {
				String message;

				// A single blocked object gives one sentence with its name. With several, every
				// reason line is prefixed by its object's name. Example: two blocked objects give
				// "2 objects cannot <phrase> now, ..." followed by one line per reserving
				// controller.
				if (notLocked.size() == 1) {
					ClcObject object = notLocked.get(0);
					message = object.getName() + " cannot " + beLockedPhrase + " now, because it is being modified as follows:\n" + getReasonForNotLocking(0, false);
				} else {
					StringBuffer sb = new StringBuffer();
					for (int i = 0; i < notLocked.size(); i++) {
						sb.append('\n').append(getReasonForNotLocking(i, true));
					}
					message = notLocked.size() + " objects cannot " + beLockedPhrase + " now, because they are being modified as follows:" + sb.toString();
				}

				return message;
			}

			// Builds one line per reserving controller of the object at that index, optionally
			// prefixed with "name:", and ends every line with a newline.
			private String getReasonForNotLocking(int notLockIndex, boolean includeObjectName) {
				ClcObject object = notLocked.get(notLockIndex);
				List<PermissionController> pcs = getReservingControllers(object);
				StringBuffer sb = new StringBuffer();
				Iterator<PermissionController> it = pcs.iterator();
				while (it.hasNext()) {
					PermissionController pd = it.next();
					sb.append(includeObjectName ? object.getName() + ":" : "");
					sb.append(pd.getReason());
					sb.append("\n");
				}
				return sb.toString();
			}
		};
	}

	/**
	 * Result of getReaderLock: which objects received the lock, why the others did not, and how to
	 * release the locked ones.
	 */
	public interface ReaderLock {
		public List<ClcObject> getLocked();
		public List<ClcObject> getNotLocked();
		public Permissions getReservedPermissions(ClcObject notLocked);
		public List<PermissionController> getReservingControllers(ClcObject notLocked);
		public void release(ClcObject locked);
		public void releaseAll();
		public String getNotLockedMessage(String beLockedPhrase);
	}

	/**
	 * Holds the combined permissions and the controllers responsible for them.
	 */
	public static final class PermissionsAndControllers {
		public Permissions permissions;
		public List<PermissionController> controllers;

		private PermissionsAndControllers() {
			// Starts empty so the query loops can accumulate overlaps with union.
			permissions = Permissions.NO_PERMISSIONS;
			controllers = new ArrayList<>();
		}
	}

	/**
	 * Collects the other controllers whose denied set overlaps permissions; result.permissions is
	 * the union of those overlaps. Example: a request for {a, b}, where X denies {a} and Y denies
	 * {b, c}, yields X, Y and {a, b}. Returns null if nothing overlaps.
	 */
	public static PermissionsAndControllers getDenies(ClcObject object, Permissions permissions, Object permissionSeeker) {
		synchronized (object) {
			List<PermissionController> attachedControllers = object.getPermissionControllers();
			PermissionsAndControllers result = null;

			Iterator<PermissionController> it = attachedControllers.iterator();
			while (it.hasNext()) {
				PermissionController pc = it.next();
				// Identity check: a controller never conflicts with itself.
				if (pc == permissionSeeker) {
					continue;
				}

				Permissions denied = pc.getDeniedPermissions(object, permissionSeeker);
				if (denied.containsAny(permissions)) {
					if (result == null) {
						result = new PermissionsAndControllers();
					}
					result.controllers.add(pc);
					result.permissions = Permissions.union(result.permissions, Permissions.intersection(permissions, denied));
				}
			}

			return result;
		}
	}

	/**
	 * Same pattern as getDenies, over each controller's reserved set.
	 */
	public static PermissionsAndControllers getReservations(ClcObject object, Permissions permissions, Object permissionSeeker) {
		synchronized (object) {
			List<PermissionController> attachedControllers = object.getPermissionControllers();
			PermissionsAndControllers result = null;

			Iterator<PermissionController> it = attachedControllers.iterator();
			while (it.hasNext()) {
				PermissionController pc = it.next();
				if (pc == permissionSeeker) {
					continue;
				}

				Permissions reserving = pc.getReservedPermissions(object, permissionSeeker);
				if (reserving.containsAny(permissions)) {
					if (result == null) {
						result = new PermissionsAndControllers();
					}
					result.controllers.add(pc);
					result.permissions = Permissions.union(result.permissions, Permissions.intersection(permissions, reserving));
				}
			}

			return result;
		}
	}

	/**
	 * Same pattern as getDenies, over each controller's notify set.
	 */
	public static PermissionsAndControllers getNotificationRequests(ClcObject object, Permissions permissions, Object permissionSeeker) {
		synchronized (object) {
			List<PermissionController> attachedControllers = object.getPermissionControllers();
			PermissionsAndControllers result = null;

			Iterator<PermissionController> it = attachedControllers.iterator();
			while (it.hasNext()) {
				PermissionController pc = it.next();
				if (pc == permissionSeeker) {
					continue;
				}

				Permissions notify = pc.getNotifyPermissions(object, permissionSeeker);
				if (notify.containsAny(permissions)) {
					if (result == null) {
						result = new PermissionsAndControllers();
					}
					result.controllers.add(pc);
					result.permissions = Permissions.union(result.permissions, Permissions.intersection(permissions, notify));
				}
			}

			return result;
		}
	}

	/**
	 * Same pattern as getDenies, over each controller's warn set.
	 */
	public static PermissionsAndControllers getWarnings(ClcObject object, Permissions permissions, Object permissionSeeker) {
		synchronized (object) {
			List<PermissionController> attachedControllers = object.getPermissionControllers();
			PermissionsAndControllers result = null;

			Iterator<PermissionController> it = attachedControllers.iterator();
			while (it.hasNext()) {
				PermissionController pc = it.next();
				if (pc == permissionSeeker) {
					continue;
				}

				Permissions warn = pc.getWarnPermissions(object, permissionSeeker);
				if (warn.containsAny(permissions)) {
					if (result == null) {
						result = new PermissionsAndControllers();
					}
					result.controllers.add(pc);
					result.permissions = Permissions.union(result.permissions, Permissions.intersection(permissions, warn));
				}
			}

			return result;
		}
	}

	/**
	 * Like getDenies, but each controller's notify set is subtracted from its denied set first.
	 * Example: a controller that denies {a, b} and notifies on {b} is not counted for a request of
	 * {b}, but is counted for a request of {a}.
	 */
	public static PermissionsAndControllers getDeniesEvenIfNotified(ClcObject object, Permissions permissions, Object permissionSeeker) {
		synchronized (object) {
			List<PermissionController> attachedControllers = object.getPermissionControllers();
			PermissionsAndControllers result = null;

			Iterator<PermissionController> it = attachedControllers.iterator();
			while (it.hasNext()) {
				PermissionController pc = it.next();
				if (pc == permissionSeeker) {
					continue;
				}

				Permissions denied = pc.getDeniedPermissions(object, permissionSeeker);
				Permissions notificationRequested = pc.getNotifyPermissions(object, permissionSeeker);
				Permissions reallyDenied = Permissions.difference(denied, notificationRequested);
				if (reallyDenied.containsAny(permissions)) {
					if (result == null) {
						result = new PermissionsAndControllers();
					}
					result.controllers.add(pc);
					result.permissions = Permissions.union(result.permissions, Permissions.intersection(permissions, reallyDenied));
				}
			}

			return result;
		}
	}

	/**
	 * A null result maps to a null string through the list overload.
	 */
	public static StringBuffer getPermissionString(PermissionsAndControllers permissionsAndControllers) {
		if (permissionsAndControllers == null) {
			// The cast selects the List overload for the null argument.
			return getPermissionString((List<PermissionController>) null);
		} else {
			return getPermissionString(permissionsAndControllers.controllers);
		}
	}

	/**
	 * Joins the controllers' non-null reasons, one per line with the platform separator. If only
	 * null reasons are found, the text is "Unknown reason"; a null or empty list gives null.
	 */
	public static StringBuffer getPermissionString(List<PermissionController> controllers) {
		if (controllers == null) {
			return null;
		}

		boolean reasonLessFound = false;
		StringBuffer sb = new StringBuffer();

		Iterator<PermissionController> it = controllers.iterator();
		while (it.hasNext()) {
			PermissionController c = it.next();
			if (c.getReason() == null) {
				reasonLessFound = true;
			} else {
				sb.append(c.getReason());
				sb.append(Platform.getLineSeparator());
			}
		}

		if (sb.length() == 0) {
			if (!reasonLessFound) {
				return null;
			} else {
				sb.append("Unknown reason");
			}
		}

		return sb;
	}

	/**
	 * Calls notifyResiduesReplaced on each attached controller that implements that interface,
	 * passing symbols, start and end unchanged. Other controllers are skipped, and unlike the
	 * query methods, no object lock is taken.
	 */
	public static void notifyReplaceResidues(ClcObject object, byte[] symbols, int start, int end) {
		// find notify permissions
		List<PermissionController> controllers = object.getPermissionControllers();
		Iterator<PermissionController> i = controllers.iterator();
		while (i.hasNext()) {
			PermissionController controller = i.next();
			if (controller instanceof NotifyResiduesReplacedPermissionController) {
				((NotifyResiduesReplacedPermissionController) controller).notifyResiduesReplaced(object, symbols, start, end);
			}
		}
	}

	/**
	 * Same dispatch as notifyReplaceResidues, for a reversed sequence.
	 */
	public static void notifyReverseSequence(ClcObject object) {
		// find notify permissions
		List<PermissionController> controllers = object.getPermissionControllers();
		Iterator<PermissionController> i = controllers.iterator();
		while (i.hasNext()) {
			PermissionController controller = i.next();
			if (controller instanceof NotifySequenceReversedPermissionController) {
				((NotifySequenceReversedPermissionController) controller).notifySequenceReversed(object);
			}
		}
	}

	/**
	 * Same dispatch as notifyReplaceResidues, for a complemented sequence.
	 */
	public static void notifyComplementSequence(ClcObject object) {
		// find notify permissions
		List<PermissionController> controllers = object.getPermissionControllers();
		Iterator<PermissionController> i = controllers.iterator();
		while (i.hasNext()) {
			PermissionController controller = i.next();
			if (controller instanceof NotifySequenceComplementedPermissionController) {
				((NotifySequenceComplementedPermissionController) controller).notifySequenceComplemented(object);
			}
		}
	}
}
