package com.zalvevio.api.clc.workbench;

import com.zalvevio.api.base.logging.ClcLogger;

import org.slf4j.Logger;

/**
 * Module logger for logging stuff relating to the CLC Workbench
 * 
 */
public class ClcWorkbenchLogger {

    /**
     * Convenience access to the root logger for all logging associated with the CLC Workbench
     */
    public static final Logger Root = ClcLogger.getLogger(ClcLogger.Root,"Workbench");

    /**
     * Convenience access to the subroot logger for program info logging associated with the CLC Workbench
     */
    public static final Logger ProgramInfo = ClcLogger.getLogger(Root,"ProgramInfo");

}
