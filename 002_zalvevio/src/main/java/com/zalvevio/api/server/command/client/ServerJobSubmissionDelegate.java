/*
 * Callback that submits a prepared server command reference as a job, signalling failure through
 * ServiceException.
 */
package com.zalvevio.api.server.command.client;

import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

public interface ServerJobSubmissionDelegate {

    void submitJob(ServerCommandReference commandref) throws ServiceException;

}
