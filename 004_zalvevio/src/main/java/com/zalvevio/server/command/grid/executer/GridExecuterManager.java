/*
 * Reads the grid settings from the server's grid properties and, when grouped polling is on,
 * builds one GridPoller plus a GridSubmitter that feeds it. Callers reach the shared instance
 * through getInstance, which creates it on first use. GridPoller reads the update interval from
 * that same instance each time its queue runs dry. Processes enter through addGridProcess, go to
 * the submitter's queue, and after initialization move to the poller until they finish or fail.
 */
package com.zalvevio.server.command.grid.executer;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.grid.model.GridException;
import com.zalvevio.server.ServerLoggers;
import com.zalvevio.server.command.grid.DrmaaExecuterProcess;
import com.zalvevio.server.configuration.ServerConfigurationHelper;

import java.io.IOException;
import java.util.Properties;

import org.slf4j.Logger;

public class GridExecuterManager {
    
    private static GridExecuterManager instance = null;
    
    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized GridExecuterManager getInstance() {
        if(instance == null) {
            instance = new GridExecuterManager();
        }
        return instance;
    }
    
    private static final Logger logger = ClcLogger.getLogger(ServerLoggers.gridLogger, GridExecuterManager.class);
    
    public GridPoller poller;
    public GridSubmitter submitter;
    
    private boolean groupedPolling;
    private boolean preserveOrder;
    private int updateInterval;
    
    public GridExecuterManager() {
        loadConfiguration();
        // When grouped polling is off, poller and submitter stay null, so addGridProcess is only
        // usable with grouped polling on.
        if(useGroupedPolling()) {
            poller = new GridPoller();
            // The submitter keeps the poller so that each initialized process is handed straight
            // to it.
            submitter = new GridSubmitter(poller);
        }
    }
    
    public boolean useGroupedPolling() {
        return groupedPolling;
    }
    
    public boolean preserveWorkflowOrder() {
        return preserveOrder;
    }
    
    public int getUpdateInterval() {
        return updateInterval;
    }
    
    private void loadConfiguration() {
        Properties props = ServerConfigurationHelper.getGridProperties();
        
        // parseBoolean yields false for any text other than "true" in any case, so a value such as
        // "yes" turns the option off.
        String groupedPollingS = props.getProperty("com.zalvevio.server.configuration.grid.groupedPolling", "true");
        String preserveOrderS = props.getProperty("com.zalvevio.server.configuration.grid.preserveWorkflowOrder", "true");
        String updateIntervalS = props.getProperty("com.zalvevio.server.configuration.grid.updateInterval", "5");
        
        groupedPolling = Boolean.parseBoolean(groupedPollingS);
        preserveOrder = Boolean.parseBoolean(preserveOrderS);
        // The default is set before parsing, so a bad value such as "abc" leaves 5 seconds in
        // place and the warning below reports that 5.
        updateInterval = 5;
        
        try {
            updateInterval = Integer.parseInt(updateIntervalS);
            // Logged even when the value is the default "5", since no comparison is made.
            ServerLoggers.gridLogger.info("Using custom update interval of {}", updateInterval);
        }
        catch(NumberFormatException e) {
            ServerLoggers.gridLogger.warn("Invalid value of {} property, using default value of {} seconds", "com.zalvevio.server.configuration.grid.updateInterval", updateInterval);
        }
        
    }
    
    /**
     * Needs grouped polling on, because submitter is only created in that case.
     */
    public void addGridProcess(DrmaaExecuterProcess p) throws IOException, ServiceException, GridException {
        logger.trace("addGridProcess({})", p);
        submitter.addProcess(p);
    }
    
    
}
