package com.zalvevio.main.base.graph.export;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Collects the warnings of a heat map export, in the order they were added.
 */
public class HeatMapExportWarningReceiver {
    private final List<String> warnings = Collections.synchronizedList(new ArrayList<String>());

    public void addWarning(String warning) {
        warnings.add(warning);
    }

    /**
     * @return a copy of the warnings added so far
     */
    public List<String> getWarnings() {
        synchronized (warnings) {
            return new ArrayList<>(warnings);
        }
    }
}
