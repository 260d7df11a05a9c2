package com.zalvevio.server.model.command.execution;

import com.zalvevio.client.thin.model.ApiCacheId;
import com.zalvevio.client.thin.model.command.ServerCommandReference;
import com.zalvevio.client.thin.model.schedule.JobScheduleManifest;
import com.zalvevio.server.model.CLCServerApplicationSession;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletContext;

/**
 * Adds schedule and process-history state. Both constructors start the collections and cacheId as
 * empty objects rather than null and set lastKnownProcessId to "". Only the setters can make them
 * null.
 */
public class ScheduledCommandExecutionRequest extends CommandExecutionRequest{
	private static final long serialVersionUID = 1L;
	private JobScheduleManifest jobManifest;

	private Set<String> submittedProcessIds;
	private List<String> processIdHistory;

	private String lastKnownProcessId;
	private ApiCacheId cacheId;

	/**
	 * Unlike the parent's no-arg constructor, this one leaves no schedule fields null, but
	 * processId and creationDate from the parent stay null.
	 */
	public ScheduledCommandExecutionRequest() {
		super();
		jobManifest = new JobScheduleManifest();
		submittedProcessIds = new HashSet<>();
		processIdHistory = new ArrayList<>();
		cacheId = new ApiCacheId();
		lastKnownProcessId = "";
	}

	/**
	 * Creates a new scheduled command execution request with null attachments.
	 * 
	 * This constructor also initialises empty process-id history and lastKnownProcessId
	 * @param httpSessionId    the HTTP session
	 * @param httpRemoteAddress the HTTP remote address
	 * @param session          the application session
	 * @param servletContext   the servlet context
	 * @param commandReference the command reference
	 * @param jobManifest      the job manifest
	 */
	public ScheduledCommandExecutionRequest(String httpSessionId, String httpRemoteAddress,
			CLCServerApplicationSession session, ServletContext servletContext,
			ServerCommandReference commandReference, JobScheduleManifest jobManifest) {
		// Attachments always start null here; setAttachments can still set them later.
		super(httpSessionId, httpRemoteAddress, session, 
				servletContext, commandReference, null);//Scheduled commands do not support attachments
		// Stored as passed, so a null manifest is kept as null.
		this.jobManifest = jobManifest;
		submittedProcessIds = new HashSet<>();
		processIdHistory = new ArrayList<>();
		lastKnownProcessId = "";
		cacheId = new ApiCacheId();
	}

	public String getLastKnownProcessId() {
		return lastKnownProcessId;
	}

	/**
	 * Updates lastKnownProcessId and sets it to the new value
	 * @param lastKnownProcessId processId with which to update the lastKnownProcessId
	 */
	public void setLastKnownProcessId(String lastKnownProcessId) {
		this.lastKnownProcessId = lastKnownProcessId;
	}

	public JobScheduleManifest getJobManifest() {
		return jobManifest;
	}

	public void setJobManifest(JobScheduleManifest jobManifest) {
		this.jobManifest = jobManifest;
	}

	/**
	 * Keeps track of the process history for this request
	 * @return List of process-ids
	 */
	public List<String> getProcessIdHistory() {
		// Returns the stored list itself. Changes made through it alter this request and its
		// equals and hashCode.
		return processIdHistory;
	}

	/**
	 * Updates process-id history
	 * @param processIdHistory
	 */
	public void setProcessIdHistory(List<String> processIdHistory) {
		this.processIdHistory = processIdHistory;
	}


	/**
	 * The processIds currently included in this set are returned.
	 * @return Set containing the submitted process ids
	 * @deprecated use getProcessIdHistory instead
	 */
	@Deprecated
	public Set<String> getSubmittedProcessIds() {
		// Returns the stored set itself, like getProcessIdHistory.
		return submittedProcessIds;
	}

	@Deprecated
	public void setSubmittedProcessIds(Set<String> submittedProcessIds) {
		this.submittedProcessIds = submittedProcessIds;
	}	

	public ApiCacheId getCacheId() {
		return cacheId;
	}

	public void setCacheId(ApiCacheId cacheId) {
		this.cacheId = cacheId;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Starts from the parent hash so the shared fields count too. The history list hashes by
		// element order, and the set hashes regardless of order.
		int result = super.hashCode();
		result = prime * result + ((cacheId == null) ? 0 : cacheId.hashCode());
		result = prime * result + ((jobManifest == null) ? 0 : jobManifest.hashCode());
		result = prime * result + ((lastKnownProcessId == null) ? 0 : lastKnownProcessId.hashCode());
		result = prime * result + ((processIdHistory == null) ? 0 : processIdHistory.hashCode());
		result = prime * result + ((submittedProcessIds == null) ? 0 : submittedProcessIds.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// super.equals has already rejected null and objects of a different class, so the cast
		// below cannot fail.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		ScheduledCommandExecutionRequest other = (ScheduledCommandExecutionRequest) obj;
		if (cacheId == null) {
			if (other.cacheId != null)
				return false;
		} else if (!cacheId.equals(other.cacheId))
			return false;
		if (jobManifest == null) {
			if (other.jobManifest != null)
				return false;
		} else if (!jobManifest.equals(other.jobManifest))
			return false;
		if (lastKnownProcessId == null) {
			if (other.lastKnownProcessId != null)
				return false;
		} else if (!lastKnownProcessId.equals(other.lastKnownProcessId))
			return false;
		if (processIdHistory == null) {
			if (other.processIdHistory != null)
				return false;
		} else if (!processIdHistory.equals(other.processIdHistory))
			return false;
		if (submittedProcessIds == null) {
			if (other.submittedProcessIds != null)
				return false;
		} else if (!submittedProcessIds.equals(other.submittedProcessIds))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Lists only this class's fields; processId and the other parent fields do not appear.
		return "ScheduledCommandExecutionRequest [jobManifest=" + jobManifest + ", submittedProcessIds="
				+ submittedProcessIds + ", processIdHistory=" + processIdHistory + ", lastKnownProcessId="
				+ lastKnownProcessId + ", cacheId=" + cacheId + "]";
	}

	
}
