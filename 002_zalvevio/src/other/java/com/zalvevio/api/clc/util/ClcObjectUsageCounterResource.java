package com.zalvevio.api.clc.util;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.io.Closeable;
import java.util.Arrays;
import java.util.List;

/**
 * A set of {@code ClcObject}s together with a counter, which is incremented when the object is added to the set.
 * When this set of objects is closed the counter of each {@code ClcObject} in the set is decremented by 1.
 */
public final class ClcObjectUsageCounterResource implements Closeable {
    private final List<ClcObject> objs = CreateList.of();

    public ClcObjectUsageCounterResource() {
    }

    public ClcObjectUsageCounterResource(Iterable<? extends ClcObject> objects) {
        this();
        add(objects);
    }

    public ClcObjectUsageCounterResource(ClcObject... objects) {
        this(Arrays.asList(objects));
    }

    public void add(Iterable<? extends ClcObject> objects) {
        for (ClcObject object : objects) {
            add(object);
        }
    }

    public void add(ClcObject object) {
        // Nulls are ignored. An object added twice is incremented twice and is later decremented
        // twice by close().
        if (object != null) {
            object.increaseUsage();
            objs.add(object);
        }
    }

    @Override
    public final synchronized void close() {
        for (ClcObject object : objs) {
            object.decreaseUsage();
        }
        objs.clear();
    }
}
