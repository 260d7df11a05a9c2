/*
 * Enum-like class with exactly two instances. Each pairs a display name with a JTable auto-resize
 * constant and gets an index from a static counter in declaration order. VALUES lists them in that
 * order, so VALUES.get(x.intValue()) returns x. The side panel model relies on this to store a
 * mode as its index.
 */
package com.zalvevio.api.clc.plugins.editors.table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JTable;

public final class TableResizeMode {
    /**
     * Must be declared before the instance fields, because static initializers run in text order.
     * If declared later, its "= 0" would reset the count after both constructors had run.
     */
    private static int instanceCount = 0;

    public static final TableResizeMode TRACK_WINDOW = new TableResizeMode("Automatic", JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);

    public static final TableResizeMode MANUAL = new TableResizeMode("Manual", JTable.AUTO_RESIZE_OFF);

    public static final List<TableResizeMode> VALUES;

    static {
        // instanceCount is 2 here. The adds must follow index order, TRACK_WINDOW at 0 and MANUAL
        // at 1, for index lookups to work.
        List<TableResizeMode> values = new ArrayList<>(instanceCount);
        values.add(TRACK_WINDOW);
        values.add(MANUAL);
        VALUES = Collections.unmodifiableList(values);
    }


    private final String name;
    private final int swingConstant;
    private final int index;

    private TableResizeMode(String name, int swingConstant) {
        this.name = name;
        this.swingConstant = swingConstant;
        this.index = instanceCount++;
    }

    public int getSwingConstant() {
        return swingConstant;
    }

    @Override
    public String toString() {
        return name;
    }

    int intValue() {
        return index;
    }

}
