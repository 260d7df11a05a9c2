package com.zalvevio.server.model;

import com.zalvevio.api.base.algorithm.resource.ResourceRequirement;
import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.process.TerminatedProcess;
import com.zalvevio.api.clientserver.services.serialization.ExceptionSerializer;
import com.zalvevio.baseimplementation.BaseImplementationProvider;
import com.zalvevio.client.thin.helper.ThinExceptionHelper;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.users.UserMetainformation;
import com.zalvevio.client.thin.model.command.NotificationPreferences;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;
import com.zalvevio.client.thin.model.command.SharingPreferences;
import com.zalvevio.client.thin.model.command.pipeline.AssignedResources;
import com.zalvevio.client.thin.model.exceptions.ThinException;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;
import com.zalvevio.client.thin.model.processes.ClcProcessTerminationReason;
import com.zalvevio.server.command.localaddon.LocalCommandAddOn;
import com.zalvevio.server.model.command.PendingClcProcess;
import com.zalvevio.server.model.command.RemoteServerProcessOutput;
import com.zalvevio.server.model.command.RequeueableProcess;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Class for holding server side information about processes. This class
 * wraps a given process, and keeps information about its state.
 */
public class CLCServerProcessHolder {
	/**
	 * Most getters and mutators delegate to the process when it is a RemoteServerProcessOutput:
	 * reads come from the remote side, and local setters throw UnsupportedOperationException.
	 */
	private String processId;
	private ClcProcess clcProcess;
	private ServerCommandOutput processOutput;
	private List<ThinException> exceptions;
	private String lastPostedMessage;
	private String username;
	private long creationTime;
	private boolean masterProcess;
	private Set<String> childProcessIds;
	private ExceptionSerializer exceptionSerializer;
	private String shadowProcessId;
	private AssignedResources assignedResources;
	private boolean stopped;
	private Collection<? extends LocalCommandAddOn> localCommandAddOns;

	/* jobStartTime is when first started executing */
	private long jobStartTime;

	/* timestamp used for queue prioritizing */
	private Long jobSubmissionTimeQueuePrioritized;

	/**
	 * Returns 0 boxed as a Long until setJobStartTime has been called, because the field is a
	 * primitive long.
	 */
	private Long getJobStartTime() {
		return jobStartTime;
	}

	public Long getJobSubmissionTimeQueuePrioritized() {
		return jobSubmissionTimeQueuePrioritized;
	}

	public void setJobSubmissionTimeQueuePrioritized(long jobSubmissionTime) {
		this.jobSubmissionTimeQueuePrioritized = jobSubmissionTime;
	}
	
	/**
	 * Sets the time the job started executing
	 * @param jobSubmissionTime The time as returned by System.currentTimeMillis()
	 */
	public void setJobStartTime(long jobSubmissionTime) {
		this.jobStartTime = jobSubmissionTime;
	}

	private String commandName;

	private String commandClassification;

	private NotificationPreferences notificationPreferences;

	private String executionHostName;

	private UserMetainformation userMetainformation;

	private SharingPreferences sharingPreferences;

	private ResourceRequirement resourceRequirements;

	private String commandId;

	private String stoppedBy;

	/**
	 * Constructs a new ClcServerProcessHolder given a process id
	 *
	 * @param processId
	 *            the process id to assign
	 */
	public CLCServerProcessHolder(String processId) {
		this.processId = processId;
		// Synchronized because exceptions may be added while another thread reads them;
		// getExceptions copies the list under the same lock.
		exceptions = Collections.<ThinException> synchronizedList(new ArrayList<ThinException>());
		creationTime = System.currentTimeMillis();
		// Queue priority starts at the creation time until it is changed with
		// setJobSubmissionTimeQueuePrioritized.
		jobSubmissionTimeQueuePrioritized = creationTime;
		lastPostedMessage = "";
		childProcessIds = Collections.<String> synchronizedSet(new HashSet<String>());
		// Null means not yet resolved; resolveExecutionHostName fills this in on first use.
		executionHostName = null;
		exceptionSerializer = new ExceptionSerializer(BaseImplementationProvider.getInstance());
		userMetainformation = new UserMetainformation();
		commandId = "";
		stopped = false;
		stoppedBy = "";
	}

	/**
	 * Gets the process id of this process
	 *
	 * @return the process id
	 */
	public String getProcessId() {
		return processId;
	}

	/**
	 * Gets the clc process of this process
	 *
	 * @return the clc process
	 */
	public ClcProcess getClcProcess() {
		return clcProcess;
	}

	public String getShadowProcessId() {
		return shadowProcessId;
	}

	public void setShadowProcessId(String string) {
		shadowProcessId = string;
	}

	/**
	 * Sets the clc process that is controlled by this process holder
	 *
	 * @param clcProcess
	 *            the clc process to assign
	 */
	public void setClcProcess(ClcProcess clcProcess) {
		this.clcProcess = clcProcess;
	}

	/**
	 * Gets the ServerCommandOutput object stored in this object. The process
	 * status is also updated before returning.
	 *
	 * @return the process output object
	 */
	public ServerCommandOutput getProcessOutput() {
		// The stored output may be null, so an empty output is created; the process status is
		// refreshed on every call.
		ServerCommandOutput result = getStoredProcessOutput();
		if(result == null) {
			result = new ServerCommandOutput();
		}
		result.setProcessStatus(createReflection());
		return result;
	}

	private ServerCommandOutput getStoredProcessOutput() {
		ServerCommandOutput result;
		if(clcProcess instanceof RemoteServerProcessOutput) {
			result = ((RemoteServerProcessOutput) clcProcess).getRemoteProcessOutput();
		} else {
			result = processOutput;
		}
		return result;
	}

	/**
	 * Gets a new, empty instance of the ServerCommandOutput type of this process
	 * 
	 * @return the processOutputType
	 */
	public ServerCommandOutput getProcessOutputType() {

		ServerCommandOutput result = new ServerCommandOutput();
		if(clcProcess instanceof RemoteServerProcessOutput) {
			result = ((RemoteServerProcessOutput) clcProcess).getProcessOutputType();
		} else if(processOutput != null) {

			try {
				// Builds a fresh instance of the stored output's class through its no-arg
				// constructor; if that constructor is missing or not accessible, a plain
				// ServerCommandOutput is returned.
				result = processOutput.getClass().getDeclaredConstructor().newInstance();
			} catch(ReflectiveOperationException e) {
				// leave object as default
			}

		}

		return result;

	}

	/**
	 * Sets the ServerCommandOutput object of this process. Not supported for
	 * remote processes.
	 * 
	 * @param processOutput
	 *            the processOutput to set
	 */
	public void setProcessOutput(ServerCommandOutput processOutput) {
		// For remote processes the getters never read this field, so setting it is refused.
		if(clcProcess instanceof RemoteServerProcessOutput) {
			throw new UnsupportedOperationException("Can not set ServerCommandOutput on a remote process");
		}
		this.processOutput = processOutput;
	}

	/**
	 * Gets a reflection of the contained process that allows transport to the
	 * client.
	 *
	 * @return the process reflection
	 */
	public ClcProcessReflection createReflection() {
		return buildReflection(getClcProcess());
	}

	private ClcProcessReflection buildReflection(ClcProcess clcProcess) {
		ClcProcessReflection reflection = new ClcProcessReflection();
		reflection.setDescription(getCommandName());
		// No process is attached yet; a progress of -1 means unknown.
		if(clcProcess == null) {
			reflection.setProgress(-1);
			reflection.setSuspendable(false);
			reflection.setStoppable(false);
			reflection.setDone(false);
			reflection.setRequeueable(false);
		} else {
			// If reading the process fails part way through, the fields already set are kept and
			// the rest keep their defaults. Suspendable is always reported as false.
			try {
				reflection.setProgress(clcProcess.getProgress());
				reflection.setSuspendable(false);
				reflection.setStoppable(clcProcess.isStoppable());
				reflection.setSuspended(clcProcess.isSuspended());
				reflection.setDone(isDone());
				if(reflection.isDone()) {
					reflection.setTerminationReason(determineTerminationReason());
				}
				reflection.setStatusDescription(ThinExceptionHelper.stripNonValidXMLCharacters(clcProcess.getStatusDescription()));
			} catch(RuntimeException exception) {
				// the process state could not be read; keep what was set so far
			}
		}
		// These holder fields are filled even when the process state could not be read.
		reflection.setJobStartTime(this.getJobStartTime());
		reflection.setCreationTime(this.getCreationTime());
		reflection.setProcessID(this.getProcessId());
		reflection.setUsername(this.getUsername());
		reflection.setWasStoppedBy(stoppedBy);
		reflection.setProcessExceptions(this.getExceptions());
		reflection.setChildProcessIds(this.getChildProcessIds());
		reflection.setLastPostedMessage(ThinExceptionHelper.stripNonValidXMLCharacters(this.getLastPostedMessage()));
		String execHostName = "";
		// A process that knows its executing server reports it; otherwise the local host name is
		// used.
		if(clcProcess instanceof HasExecutingServerDescription) {
			execHostName = ((HasExecutingServerDescription) clcProcess).getExecutingServerDescription();
		} else {
			execHostName = resolveExecutionHostName();
		}

		// This overrides the requeueable value set in the null branch above.
		if(clcProcess instanceof RequeueableProcess)
			reflection.setRequeueable(true);
		else
			reflection.setRequeueable(false);

		reflection.setExecutingServerDescription(execHostName);

		reflection.setCommandClassification(this.commandClassification);

		return reflection;
	}

	/**
	 * The process's own termination reason is mapped by enum name, and names missing from
	 * ClcProcessTerminationReason become UNDETERMINED. Without a reason, exceptions take
	 * precedence over a stop, and the fallback is FINISHED_NORMALLY.
	 */
	private ClcProcessTerminationReason determineTerminationReason() {
		ClcProcess localProcess = getClcProcess();
		if(localProcess != null && localProcess.getTerminatedReason() != null) {
			try {
				return ClcProcessTerminationReason.valueOf(localProcess.getTerminatedReason().name());
			} catch(IllegalArgumentException e) {
				return ClcProcessTerminationReason.UNDETERMINED;
			}
		}

		if(hasExceptions()) { // exceptions present but termination reason not set
			return ClcProcessTerminationReason.ERROR_OCCURRED;
		} else if(stopped) { // stopped but termination reason not set
			return ClcProcessTerminationReason.CANCELLED;
		}
		return ClcProcessTerminationReason.FINISHED_NORMALLY;
	}

	public boolean isDone() {
		ClcProcess clcProcess = getClcProcess();
		// A pending process reports its own state; any other process counts as done only once it
		// is a TerminatedProcess. A null process is not done.
		if(clcProcess instanceof PendingClcProcess) {
			return clcProcess.isDone();
		}
		return clcProcess instanceof TerminatedProcess;
	}

	/**
	 * Adds an exception to the exception list
	 *
	 * @param exception
	 *            the exception to add
	 */
	public void addException(Throwable exception) {
		if(clcProcess instanceof RemoteServerProcessOutput) {
			throw new UnsupportedOperationException("Cannot addException to a remote process");
		}
		// The exception is converted to its serializable form when it is added, not when it is
		// read.
		exceptions.add(exceptionSerializer.createSerializableException(exception));
	}

	/**
	 * Adds an already serialized exception to the exception list
	 *
	 * @param exception
	 *            the exception to add
	 */
	public void addThinException(ThinException exception) {
		if(clcProcess instanceof RemoteServerProcessOutput) {
			throw new UnsupportedOperationException("Cannot addException to a remote process");
		}
		exceptions.add(exception);
	}

	/**
	 * Adds a process id to the set of child process ids
	 *
	 * @param childProcessId
	 *            the child process id to add
	 */
	public void addChildProcessId(String childProcessId) {
		if(clcProcess instanceof RemoteServerProcessOutput) {
			throw new UnsupportedOperationException("Cannot addChildProcessId to a remote process");
		}
		childProcessIds.add(childProcessId);
	}

	/**
	 * Gets the creation time of this clc process holder object
	 *
	 * @return the creation time
	 */
	public long getCreationTime() {
		return creationTime;
	}

	/**
	 * Sets the creation time for this clc process holder object
	 *
	 * @param creationTime
	 *            the creation time
	 */
	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}

	/**
	 * Gets the username for this ClcServerProcessHolder
	 *
	 * @return the username
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * Sets the username on this ClcServerProcessHolder
	 *
	 * @param username
	 *            the username to set
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * True if this process contains exceptions
	 *
	 * @return true if any exception has been registered
	 */
	public boolean hasExceptions() {
		// Counts only locally added exceptions, even when the process is remote.
		return exceptions.size() > 0;
	}

	/**
	 * Gets the exceptions registered with this process
	 *
	 * @return the list of exceptions
	 */
	public List<ThinException> getExceptions() {
		if(clcProcess instanceof RemoteServerProcessOutput) {
			return ((RemoteServerProcessOutput) clcProcess).getRemoteProcessExceptions();
		} else {
			// Iterating a synchronized list requires holding its lock; callers receive a snapshot
			// that later additions do not change.
			ArrayList<ThinException> list = new ArrayList<ThinException>(exceptions.size());
			synchronized(exceptions) {
				for(ThinException tException : exceptions) {
					list.add(tException);
				}
			}
			return list;
		}
	}

	/**
	 * Gets the set of child processes ids reported on this process holder
	 *
	 * @return the set of child process ids
	 */
	public Set<String> getChildProcessIds() {
		if(clcProcess instanceof RemoteServerProcessOutput) {
			return ((RemoteServerProcessOutput) clcProcess).getRemoteChildProcessIds();
		} else {
			// The set is copied under its lock for the same reason as in getExceptions.
			HashSet<String> set = new HashSet<String>(childProcessIds.size());
			synchronized(childProcessIds) {
				for(String string : childProcessIds) {
					set.add(string);
				}
			}
			return set;
		}
	}

	/**
	 * @return the lastPostedMessage
	 */
	public String getLastPostedMessage() {
		if(clcProcess instanceof RemoteServerProcessOutput) {
			return ((RemoteServerProcessOutput) clcProcess).getRemoteProcessLastPostedMessage();
		} else {
			return lastPostedMessage;
		}
	}

	/**
	 * @param lastPostedMessage
	 *            the lastPostedMessage to set
	 */
	public void setLastPostedMessage(String lastPostedMessage) {
		if(clcProcess instanceof RemoteServerProcessOutput) {
			throw new UnsupportedOperationException("Can not set lastPostedMessage on a remote process");
		}
		this.lastPostedMessage = lastPostedMessage;
	}

	/**
	 * Sets the command name which started this process
	 *
	 * @param commandName
	 *            the command name
	 */
	public void setCommandName(String commandName) {
		this.commandName = commandName;
	}

	/**
	 * Gets the command name which started this process
	 *
	 * @return the command name
	 */
	public String getCommandName() {
		return commandName;
	}

	/**
	 * @return the masterProcess
	 */
	public boolean isMasterProcess() {
		return masterProcess;
	}

	/**
	 * @param masterProcess
	 *            the masterProcess to set
	 */
	public void setMasterProcess(boolean masterProcess) {
		this.masterProcess = masterProcess;
	}

	private String resolveExecutionHostName() {
		// The result is cached, including the fallback text when the lookup fails, so the lookup
		// runs at most once.
		if(executionHostName == null) {
			try {
				executionHostName = InetAddress.getLocalHost().getHostName();
			} catch(UnknownHostException uhe) {
				executionHostName = "Execution host name could not be resolved";
			}
		}
		return executionHostName;
	}

	public void setCommandClassification(String cmdClass) {
		commandClassification = cmdClass;
	}

	public UserMetainformation getUserMetainformation() {
		return userMetainformation;
	}

	public void setUserMetainformation(UserMetainformation userMetainformation) {
		this.userMetainformation = userMetainformation;
	}

	public void setNotificationPreferences(NotificationPreferences prefs) {
		this.notificationPreferences = prefs;
	}

	public NotificationPreferences getNotificationPreferences() {
		return notificationPreferences;
	}

	public void setSharingPreferences(SharingPreferences prefs) {
		this.sharingPreferences = prefs;
	}

	public SharingPreferences getSharingPreferences() {
		return sharingPreferences;
	}

	public ResourceRequirement getResourceRequirements() {
		return resourceRequirements;
	}

	public void setResourceRequirements(ResourceRequirement requirements) {
		this.resourceRequirements = requirements;

	}

	public void setAssignedResources(AssignedResources assigned) {
		this.assignedResources = assigned;
	}

	public AssignedResources getAssignedResources() {
		return this.assignedResources;
	}

	public String getCommandId() {
		return this.commandId;
	}

	public void setCommandId(String commandId) {
		this.commandId = commandId;
	}

	/**
	 * determineTerminationReason uses the stopped flag only when the process reports no
	 * termination reason of its own.
	 */
	public void wasStopped(String stopUser) {
		this.stopped = true;
		this.stoppedBy = stopUser;
	}

	public Collection<? extends LocalCommandAddOn> getLocalCommandAddOns() {
		return this.localCommandAddOns;
	}

	public void setLocalCommandAddOns(Collection<? extends LocalCommandAddOn> addOns) {
		this.localCommandAddOns = addOns;
	}

}
