package com.zalvevio.api.free.algorithms;

import com.zalvevio.api.free.algorithms.framework.CreateObjectsAlgorithm;
import com.zalvevio.api.free.algorithms.framework.InputObjectsAlgorithm;
import com.zalvevio.api.free.algorithms.framework.ReportElementAlgorithm;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;

/**
 * Makes a report of statistics on the input sequences; the inputs are guarded against changes while it runs.
 */
public interface SequenceStatisticsAlgorithm extends ReportElementAlgorithm, InputObjectsAlgorithm, CreateObjectsAlgorithm, PermissionController {
}
