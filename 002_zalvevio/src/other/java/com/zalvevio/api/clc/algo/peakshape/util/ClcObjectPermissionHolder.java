/*
 * Tracks, for one algorithm run, how many usage increments it placed on each ClcObject and which
 * objects it is registered on as a permission controller, so both can be undone together. Each
 * increment goes to the object and to the local counter, which lets doneWith, decreaseUsage and
 * decreaseAllUsages release exactly as many as were taken. As a controller it denies all
 * permissions and reports a reason built from the algorithm's name. close releases the remaining
 * usages and then deregisters from every object still held.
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
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Persistence, "ClcObjectPermissionHolder");

    /**
     * Counts the increments this holder has placed on each object. Entries are removed when they
     * reach zero, so any key that is present has a count of at least one.
     */
    final Map<ClcObject, Integer> usageCounter = new LinkedHashMap<>();
    /**
     * Holds the objects this holder is currently registered on, which makes adding and removing
     * registrations idempotent.
     */
    final Set<ClcObject> permissions = new LinkedHashSet<>();
    private final Algo algo;

    public ClcObjectPermissionHolder(Algo algo) {
        this.algo = algo;
    }

    public void increaseUsage(ClcObject clcObj) {
        clcObj.increaseUsage();
        // Repeated calls stack up: three calls leave a count of 3, and doneWith later calls
        // decreaseUsage on the object three times.
        if (usageCounter.containsKey(clcObj)) {
            usageCounter.put(clcObj, usageCounter.get(clcObj) + 1);
        } else {
            usageCounter.put(clcObj, 1);
        }
    }

    public void addController(ClcObject clcObj) {
        // The set check keeps registration to once per object, however often this is called.
        if (!permissions.contains(clcObj)) {
            clcObj.addPermissionController(this);
            permissions.add(clcObj);
        }
    }

    public void removeController(ClcObject clcObj) {
        if (permissions.contains(clcObj)) {
            clcObj.removePermissionController(this);
            permissions.remove(clcObj);
        }
    }

    public void doneWith(ClcObject clcObj) {
        // Removing the entry returns the count and clears it in one step. An object that was never
        // increased gets no decrease but is still deregistered.
        Integer count = usageCounter.remove(clcObj);
        if (count != null) {
            for (int i = 0; i < count; i++) {
                clcObj.decreaseUsage();
            }
        }

        removeController(clcObj);
    }

    public void decreaseUsage(ClcObject clcObj) {
        if (usageCounter.containsKey(clcObj)) {
            clcObj.decreaseUsage();
            // A count of 2 is stored back as 1, and a count of 1 removes the entry. An object that
            // is not tracked is left untouched and only an error is logged.
            if (usageCounter.get(clcObj) - 1 == 0) {
                usageCounter.remove(clcObj);
            } else {
                usageCounter.put(clcObj, usageCounter.get(clcObj) - 1);
            }
        } else {
            LOGGER.error("Warning: trying to decrease " + clcObj);
        }
    }

    public void increaseUsage(Iterable<? extends ClcObject> objs) {
        for (ClcObject clcObj : objs) {
            increaseUsage(clcObj);
        }
    }

    public void decreaseUsage(Iterable<? extends ClcObject> objs) {
        for (ClcObject clcObj : objs) {
            decreaseUsage(clcObj);
        }
    }

    public void addController(Iterable<? extends ClcObject> objs) {
        for (ClcObject clcObj : objs) {
            addController(clcObj);
        }
    }

    public void removeController(Iterable<? extends ClcObject> objs) {
        for (ClcObject clcObj : objs) {
            removeController(clcObj);
        }
    }

    public void decreaseAllUsages() {
        for (Map.Entry<ClcObject, Integer> entry : usageCounter.entrySet()) {
            ClcObject clcObj = entry.getKey();
            for (int i = 0; i < entry.getValue(); i++) {
                clcObj.decreaseUsage();
            }
        }
        // The map is cleared after the loop instead of during it, because removing entries from a
        // LinkedHashMap while iterating its entry set throws ConcurrentModificationException.
        usageCounter.clear();
    }

    @Override
    public void close() {
        decreaseAllUsages();
        removeAllPermissions();
    }

    private void removeAllPermissions() {
        for (ClcObject clcObj : permissions) {
            // Loops over the set directly and clears it afterwards, instead of calling
            // removeController, which would modify the set while it is being iterated.
            clcObj.removePermissionController(this);
        }
        permissions.clear();
    }


    //------------------ PermissionController:

    @Override
    public Permissions getDeniedPermissions(ClcObject clcObject, Object task) {
        // While registered, this holder denies every permission and asks for no notifications,
        // reservations or warnings.
        return Permissions.ALL_PERMISSIONS;
    }

    @Override
    public Permissions getNotifyPermissions(ClcObject clcObject, Object task) {
        return Permissions.NO_PERMISSIONS;
    }

    @Override
    public Permissions getReservedPermissions(ClcObject clcObject, Object task) {
        return Permissions.NO_PERMISSIONS;
    }

    @Override
    public Permissions getWarnPermissions(ClcObject clcObject, Object task) {
        return Permissions.NO_PERMISSIONS;
    }

    @Override
    public String getReason() {
        // Without an algo the reason is empty; otherwise it is the algorithm's name followed by "
        // is in progress".
        return algo == null ? "" : algo.getName() + " is in progress";
    }
}
