/*
 * Keeps a local count of the usage increments it makes on each object, and a set of the objects it
 * has registered itself on as a permission controller, so that both can be undone together later.
 * The increase and decrease methods forward to the object and keep the local count in step.
 * doneWith releases one object's counts and registration, and close releases all of them. While
 * registered, the holder denies all permissions and gives a reason built from the algo's name.
 */
package com.zalvevio.api.clc.algo.peakshape.util;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;

import java.io.Closeable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

public final class ClcObjectPermissionHolder implements PermissionController, Closeable {
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Persistence, ClcObjectPermissionHolder.class.getSimpleName());
	/**
	 * Counts per object only the increments made through this holder; an entry is removed when its
	 * count reaches zero, and the map keeps insertion order.
	 */
	final Map<ClcObject,Integer> usageCounter = new LinkedHashMap<>();
	final Set<ClcObject> permissions = new LinkedHashSet<>();
	private final Algo algo;

	public ClcObjectPermissionHolder(Algo algo) {
		this.algo = algo;
	}
	
	public void increaseUsage(ClcObject obj) {
		obj.increaseUsage();
		if (usageCounter.containsKey(obj)) {
			usageCounter.put(obj, usageCounter.get(obj)+1);
		} else {
			usageCounter.put(obj, 1);
		}
	}
	
	public void addController(ClcObject obj) {
		// The set check keeps repeated calls for one object from registering this holder on it
		// more than once.
		if (!permissions.contains(obj)) {
			obj.addPermissionController(this);
			permissions.add(obj);
		}
	}
	
	public void removeController(ClcObject obj) {
		if (permissions.contains(obj)) {
			obj.removePermissionController(this);
			permissions.remove(obj);
		}
	}
	
	public void doneWith(ClcObject obj) {
		// remove returns null for an object never counted here, so no decrease happens and only
		// the registration is dropped.
		Integer counter = usageCounter.remove(obj);
		if (counter != null) {
			for (int i = 0; i < counter; i++) {
				obj.decreaseUsage();
			}
		}
		removeController(obj);
	}
	
	public void decreaseUsage(ClcObject obj) {
		// Only objects counted here are decreased, so this holder never takes off more usages than
		// it added.
		if (usageCounter.containsKey(obj)) {
			obj.decreaseUsage();
			int u = usageCounter.get(obj)-1;
			// When the count falls from 1 to 0 the entry is dropped, so a later decrease for that
			// object only logs an error.
			if (u == 0) {
				usageCounter.remove(obj);
			} else {
				usageCounter.put(obj, usageCounter.get(obj)-1);
			}
		} else {
			LOGGER.error("Warning: trying to decrease " + obj);
		}
	}
	
	public void increaseUsage(Iterable<? extends ClcObject> objs) {
		for (ClcObject o : objs) {
			increaseUsage(o);
		}
	}
	
	public void decreaseUsage(Iterable<? extends ClcObject> objs) {
		for (ClcObject o : objs) {
			decreaseUsage(o);
		}
	}
	
	public void addController(Iterable<? extends ClcObject> objs) {
		for (ClcObject o : objs) {
			addController(o);
		}
	}
	
	public void removeController(Iterable<? extends ClcObject> objs) {
		for (ClcObject o : objs) {
			removeController(o);
		}
	}
	
	public void decreaseAllUsages() {
		for (Map.Entry<ClcObject, Integer> e : usageCounter.entrySet()) {
			ClcObject o = e.getKey();
			for (int i = 0; i < e.getValue(); i++) {
				o.decreaseUsage();
			}
		}
		// The map is cleared after the loop, not during it, because removing entries while
		// iterating entrySet would throw.
		usageCounter.clear();
	}
	
	@Override
	public void close() {
		decreaseAllUsages();
		removeAllPermissions();
	}

	private void removeAllPermissions() {
		for (ClcObject obj : permissions) {
			obj.removePermissionController(this);
		}
		permissions.clear();
	}

	public Permissions getDeniedPermissions(ClcObject clcObject,
			Object permissionSeeker) {
		// Every permission is reported as denied to any seeker while this holder is registered on
		// an object.
		return Permissions.ALL_PERMISSIONS;
	}

	@Override
	public Permissions getNotifyPermissions(ClcObject clcObject,
			Object permissionSeeker) {
		return Permissions.NO_PERMISSIONS;
	}

	@Override
	public Permissions getReservedPermissions(ClcObject clcObject,
			Object permissionSeeker) {
		return Permissions.NO_PERMISSIONS;
	}

	public Permissions getWarnPermissions(ClcObject clcObject,
			Object permissionSeeker) {
		return Permissions.NO_PERMISSIONS;
	}
	
	public String getReason() {
		// With no algo the reason is an empty string.
		return (algo == null) ? "" : (algo.getName() + " is in progress"); 
	}
}
