package com.zalvevio.api.clc.plugins.editors.table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JTable;

/**
 * Human-Readable constants for table resize modes.
 * <p>
 * Each constant needs to be initialized here, thereby
 * defining the list {@link #VALUES} and the integers returned 
 * by {@link #intValue()}.
 * </p>
 */
public final class TableResizeMode {
    /**
     * Must be declared before the constants. Static initializers run in textual order, so
     * declaring it later would reset it to 0 after the constants are built.
     */
    private static int instanceCount = 0;

    /**
     * The table will adjust column widths to allocate all available
     * space when resized.
     * <p>This is the default value used by java.
     */
    public static final TableResizeMode TRACK_WINDOW = new TableResizeMode("Automatic", JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
    /**
     * The table will not adjust column widths to allocate all available
     * space when resized.
     */
    public static final TableResizeMode MANUAL = new TableResizeMode("Manual", JTable.AUTO_RESIZE_OFF);
    /**List of all fields. */
    public final static List<TableResizeMode> VALUES;
    private final String name;
    private final int swingConstant;
    private final int index;
    static {
        // The order must match construction order, so that VALUES.get(intValue()) returns the same
        // constant: TRACK_WINDOW is 0, MANUAL is 1.
        List<TableResizeMode> l = new ArrayList<TableResizeMode>( instanceCount );
        l.add( TRACK_WINDOW );
        l.add( MANUAL );
        VALUES = Collections.unmodifiableList( l );
    }

    private TableResizeMode( String n, int i ) {
        this.name = n;
        this.swingConstant = i;
        index = instanceCount++;
    }

    /**
     * Get the swing constant supported by JTables.
     */
    public int getSwingConstant()
    {
        return swingConstant;
    }

    /**
     * Used in GUI for displaying the option to choose.
     */
    @Override
    public String toString()
    {
        return name;
    }

    /**
     * Used for identifying option in state, say.
     */
    int intValue()
    {
        // Saved states store this index. Reordering the constants changes what saved states mean.
        return index;
    }
}
