package com.zalvevio.client.thin.helper.process;

import com.zalvevio.client.thin.model.processes.ClcProcessReflection;

/**
 * An observer that gets information about a running process from a {@link ProcessWatcher}.
 */
public interface ProcessObserver {
    void onProcessReflection(ClcProcessReflection processReflection);
}
