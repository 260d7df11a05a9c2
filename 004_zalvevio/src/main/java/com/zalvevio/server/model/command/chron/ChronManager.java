/*
 * Declares management of scheduled commands. Callers can add a schedule from a request and remove,
 * update, get or list schedules. They can list references, run one by id with a username and
 * policy, and read its execution log or process status. Every operation except add takes the
 * caller's session, and each one can throw ServiceException.
 */
package com.zalvevio.server.model.command.chron;

import com.zalvevio.client.thin.model.ApiCacheId;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;
import com.zalvevio.client.thin.model.schedule.CommandExecutionLog;
import com.zalvevio.client.thin.model.schedule.ScheduledCommand;
import com.zalvevio.client.thin.model.schedule.ScheduledCommandReferences;
import com.zalvevio.client.thin.model.schedule.ScheduledCommands;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.command.execution.ScheduledCommandExecutionRequest;

public interface ChronManager {
    public ScheduledCommand add(ScheduledCommandExecutionRequest executionRequest) throws ServiceException;

    public void remove(String commandId, CLCServerApplicationSession appSession) throws ServiceException;

    /**
     * The ApiCacheId is passed along with the session, both here and in listRefs.
     */
    public ScheduledCommands list(CLCServerApplicationSession session, ApiCacheId apiCacheId) throws ServiceException;

    public ScheduledCommand update(ScheduledCommand updatedCommand, CLCServerApplicationSession session) throws ServiceException;

    public String run(CLCServerApplicationSession session, String id, String username, String policy) throws ServiceException;

    public CommandExecutionLog getLog(CLCServerApplicationSession session, String id) throws ServiceException;

    public ScheduledCommandReferences listRefs(CLCServerApplicationSession session, ApiCacheId apiCacheId) throws ServiceException;

    public ScheduledCommand get(CLCServerApplicationSession session, String id) throws ServiceException;

    public ClcProcessReflection getLogStat(CLCServerApplicationSession session, String id) throws ServiceException;
}
