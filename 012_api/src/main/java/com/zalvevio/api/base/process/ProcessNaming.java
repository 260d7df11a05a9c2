package com.zalvevio.api.base.process;

import com.zalvevio.api.base.util.StringTools;

/**
 * Utility class for naming of processes
 *
 */
public final class ProcessNaming {

    private ProcessNaming() {
    }

    /**
     * Returns a name based on the (full) analysis name. If a batch name is given
     * it is appended to the analysis name.
     *
     * @param analysisName The analysis name
     * @param batchName The actual batch name, which can be empty or null
     * @return A suitably named process name
     */
    public static final String batchProcessName(String analysisName, String batchName) {
        // A null or empty batch name leaves the analysis name unchanged. For example, "Trim" with
        // "B1" gives "Trim, batch 'B1'".
        if (StringTools.isEmptyOrNull(batchName)) {
            return analysisName;
        } else {
            return analysisName + ", batch '" + batchName + "'";
        }
    }

    public static final String batchMasterProcessName() {
        return "Batch process";
    }

    public static final String batchMasterProcessName(String analysisName) {
        String base = batchMasterProcessName();
        // A null or empty analysis name yields just "Batch process". Otherwise "Map" gives "Batch
        // process: Map".
        if (StringTools.isEmptyOrNull(analysisName)) {
            return base;
        } else {
            return base + ": " + analysisName;
        }
    }

    private static final String BATCH_MASTER_BASE_NAME = "Batch process";
}
