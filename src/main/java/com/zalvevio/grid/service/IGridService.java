package com.zalvevio.grid.service;

import com.zalvevio.grid.model.GridException;
import com.zalvevio.grid.model.GridId;
import com.zalvevio.grid.model.GridJobId;
import com.zalvevio.grid.model.GridJobPreset;
import com.zalvevio.grid.model.GridJobStatus;

/**
 * What the grid agent offers: submitting, following and ending jobs on a grid system.
 */
public interface IGridService {

    GridJobId runJob(GridJobPreset jobPreset) throws GridException;

    GridJobStatus getJobStatus(GridJobId gridJobId) throws GridException;

    void terminateJob(GridJobId gridJobId) throws GridException;

    /**
     * The name and version of the grid system behind the given DRMAA library.
     */
    String getDRMInfo(GridId gridId) throws GridException;

    /**
     * Ends the agent.
     */
    void exit() throws GridException;

    /**
     * How many times to reconnect to the grid system after a lost connection.
     */
    void setReconnectCount(int count) throws GridException;

    /**
     * Milliseconds to wait between reconnection attempts.
     */
    void setReconnectSleep(int period) throws GridException;

    /**
     * Milliseconds to wait for a terminated job to end before it is killed.
     */
    void setKillTimeout(long timeout) throws GridException;
}
