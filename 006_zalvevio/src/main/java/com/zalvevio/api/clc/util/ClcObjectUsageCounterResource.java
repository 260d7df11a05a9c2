/*
 * Holds usage counts on ClcObjects for a scope. Each add raises an object's usage and records it,
 * and close lowers them again, so it fits try-with-resources.
 */
package com.zalvevio.api.clc.util;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.io.Closeable;
import java.util.Arrays;
import java.util.List;

public final class ClcObjectUsageCounterResource implements Closeable {

    private final List<ClcObject> objs = CreateList.of();

    public ClcObjectUsageCounterResource() {
    }

    public ClcObjectUsageCounterResource(
            final Iterable<? extends ClcObject> objs) {
        this();
        add(objs);
    }

    public ClcObjectUsageCounterResource(final ClcObject ... objs) {
        this(Arrays.asList(objs));
    }

    public void add(final Iterable<? extends ClcObject> objs) {
        for (final ClcObject ir : objs) {
            add(ir);
        }
    }

    /**
     * Null entries are skipped; adding the same object twice raises its usage twice, and close
     * lowers it twice.
     */
    public void add(final ClcObject obj) {
        if (obj != null) {
            obj.increaseUsage();
            objs.add(obj);
        }
    }

    @Override
    public final synchronized void close() {
        for (final ClcObject obj : objs) {
            obj.decreaseUsage();
        }
        // Clearing makes a second close a no-op instead of lowering the counts again.
        objs.clear();
    }

}
