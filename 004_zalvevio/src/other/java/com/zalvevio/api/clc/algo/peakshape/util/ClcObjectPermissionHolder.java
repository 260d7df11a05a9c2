/*
 * Tracks two things for a group of ClcObjects: the usage increments made through this holder, and
 * the objects it is registered on as a permission controller, so that all of them can be undone
 * together. Each increment goes both to the object and to usageCounter, and doneWith or close
 * replays the recorded count as decreaseUsage calls. While registered, the holder denies every
 * permission and reports none as notify, reserved or warn. close releases all usages first and
 * then deregisters from every object.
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

/**
 * This is NOT meant to be used in multiple threads
 */
public final class ClcObjectPermissionHolder implements PermissionController, Closeable {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Persistence, ClcObjectPermissionHolder.class.getSimpleName());

    /**
     * Holds the increments made through this holder that are not yet undone; an entry is removed
     * instead of reaching zero, so each stored count is at least 1.
     */
    final Map<ClcObject, Integer> usageCounter = new LinkedHashMap<ClcObject, Integer>();
    /**
     * Insertion-ordered and duplicate-free, so each object gets at most one registration from this
     * holder.
     */
    final Set<ClcObject> permissions = new LinkedHashSet<ClcObject>();
    private final Algo algo;

    public ClcObjectPermissionHolder(Algo algo) {
        this.algo = algo;
    }

    /**
     * Two calls on the same object leave its count at 2, which doneWith or decreaseAllUsages later
     * undoes with two decreaseUsage calls.
     */
    public void increaseUsage(ClcObject cl) {
        cl.increaseUsage();
        if (usageCounter.containsKey(cl)) {
            usageCounter.put(cl, usageCounter.get(cl) + 1);
        } else {
            usageCounter.put(cl, 1);
        }
    }

    public void addController(ClcObject co) {
        // The set check makes a repeated call a no-op instead of registering this holder twice.
        if (!permissions.contains(co)) {
            co.addPermissionController(this);
            permissions.add(co);
        }
    }

    public void removeController(ClcObject co) {
        if (permissions.contains(co)) {
            co.removePermissionController(this);
            permissions.remove(co);
        }
    }

    /**
     * An object never increased through this holder gets no decreaseUsage calls here and is only
     * deregistered.
     */
    public void doneWith(ClcObject co) {
        Integer count = usageCounter.remove(co);
        if (count != null) {
            for (int i = 0; i < count; ++i) {
                co.decreaseUsage();
            }
        }
        removeController(co);
    }

    public void decreaseUsage(ClcObject cl) {
        // Objects this holder has not increased, or has already fully released, are left untouched
        // and only logged, so the object's own usage is never lowered below what this holder
        // added.
        if (usageCounter.containsKey(cl)) {
            cl.decreaseUsage();
            // With a stored count of 1, the entry is dropped; with 3, it becomes 2.
            if (usageCounter.get(cl) - 1 == 0) {
                usageCounter.remove(cl);
            } else {
                usageCounter.put(cl, usageCounter.get(cl) - 1);
            }
        } else {
            LOGGER.error("Warning: trying to decrease " + cl);
        }
    }

    public void increaseUsage(Iterable<? extends ClcObject> cl) {
        for (ClcObject clc : cl) {
            increaseUsage(clc);
        }
    }

    public void decreaseUsage(Iterable<? extends ClcObject> cl) {
        for (ClcObject clc : cl) {
            decreaseUsage(clc);
        }
    }

    public void addController(Iterable<? extends ClcObject> cl) {
        for (ClcObject clc : cl) {
            addController(clc);
        }
    }

    public void removeController(Iterable<? extends ClcObject> cl) {
        for (ClcObject clc : cl) {
            removeController(clc);

        }
    }

    public void decreaseAllUsages() {
        for (Map.Entry<ClcObject, Integer> c : usageCounter.entrySet()) {
            ClcObject ob = c.getKey();
            // Replays each stored count as calls on the object, e.g. count 2 gives two
            // decreaseUsage calls.
            for (int i = 0; i < c.getValue(); ++i) {
                ob.decreaseUsage();
            }
        }
        // Emptying the counter afterwards makes a second call, such as a later close, do nothing.
        usageCounter.clear();
    }

    @Override
    public void close() {
        decreaseAllUsages();
        removeAllPermissions();
    }

    private void removeAllPermissions() {
        // The loop only deregisters; the set is cleared after it, so the set is not changed during
        // iteration.
        for (ClcObject o : permissions) {
            o.removePermissionController(this);
        }

        permissions.clear();
    }

    @Override
    public Permissions getDeniedPermissions(ClcObject target, Object userContext) {
        // Every permission is denied for any target and any user context while this holder is
        // attached.
        return Permissions.ALL_PERMISSIONS;
    }

    @Override
    public Permissions getNotifyPermissions(ClcObject target, Object userContext) {
        return Permissions.NO_PERMISSIONS;
    }

    @Override
    public Permissions getReservedPermissions(ClcObject target, Object userContext) {
        return Permissions.NO_PERMISSIONS;
    }

    @Override
    public Permissions getWarnPermissions(ClcObject target, Object userContext) {
        return Permissions.NO_PERMISSIONS;
    }

    @Override
    public String getReason() {
        // With no algorithm the reason is blank; with an algorithm named X it reads "X is in
        // progress".
        return algo == null ? ""
            : (algo.getName() + " is in progress");
    }

}
