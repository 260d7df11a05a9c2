package com.zalvevio.api.free.gui.components.fileselector;

import com.zalvevio.api.base.util.clcurl.ClcUrl;

import java.util.List;

/**
 * Provides a file selector dedicated to a single source of files.
 */
public interface SingleSourceFileSelector extends FileSelector {

    /** A short description of the file source selector */
    String getDescription();

    /** A longer description for a tooltip */
    String getDetailedDescription();

    /**
     * Checks whether this file selector can choose files
     * from the given {@link ClcUrl}s.
     *
     * @param clcUrl The {@link ClcUrl}s to check
     * @return true if they can be browsed from this file selector
     */
    boolean canView(List<ClcUrl<?>> clcUrl);

}
