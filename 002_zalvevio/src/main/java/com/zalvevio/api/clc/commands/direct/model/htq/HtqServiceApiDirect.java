/*
 * Joins HtqServiceApi with DirectServerCommand and declares the job-queue calls that can run as
 * direct commands: submitting a job and reading back its acceptance, requesting work, updating
 * status, requeueing, moving a job up, asking it to stop, reading its result, deleting jobs,
 * listing entries and fetching status. Six calls take a single HtqJob, the type that htqJobSubmit
 * and htqJobRequeue return.
 */
package com.zalvevio.api.clc.commands.direct.model.htq;

import com.zalvevio.api.base.command.direct.DirectServerCommand;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.services.htq.api.HtqServiceApi;
import com.zalvevio.server.services.htq.api.model.persisted.HtqJob;
import com.zalvevio.server.services.htq.api.model.persisted.HtqJobRequest;
import com.zalvevio.server.services.htq.api.model.persisted.HtqJobStatus;
import com.zalvevio.server.services.htq.api.model.tranzient.HtqJobAcceptance;
import com.zalvevio.server.services.htq.api.model.tranzient.HtqJobEntries;
import com.zalvevio.server.services.htq.api.model.tranzient.HtqJobResponse;
import com.zalvevio.server.services.htq.api.model.tranzient.HtqJobSubmission;
import com.zalvevio.server.services.htq.api.model.tranzient.HtqJobs;
import com.zalvevio.server.services.htq.api.model.tranzient.QueueEntityNotFoundException;

public interface HtqServiceApiDirect extends HtqServiceApi, DirectServerCommand
{
	public HtqJob htqJobSubmit(HtqJobSubmission theSubmission) throws ServiceException;

	public HtqJobAcceptance htqJobReadSubmission(HtqJob theJob) throws ServiceException;

	public HtqJobResponse htqJobRequest(HtqJobRequest theRequest) throws ServiceException;

	/**
	 * The only call here that also declares QueueEntityNotFoundException, separately from
	 * ServiceException, so callers of a status update must handle both.
	 */
	public boolean htqJobUpdate(HtqJobStatus theStatus) throws ServiceException,
	QueueEntityNotFoundException;

	public HtqJob htqJobRequeue(HtqJob theJob) throws ServiceException;

	public void htqJobMoveUpNext(HtqJob theJob) throws ServiceException;

	public void htqJobRequestStop(HtqJob theJob) throws ServiceException;

	public ServerCommandOutput htqJobReadResult(HtqJob theJob) throws ServiceException;

	/**
	 * Takes an HtqJobs value rather than one HtqJob, unlike the other per-job calls.
	 */
	public void htqJobDelete(HtqJobs theJobs) throws ServiceException;

	public HtqJobEntries htqJobListEntries() throws ServiceException;

	public HtqJobStatus htqJobGetStatus(HtqJob job) throws ServiceException;
}
