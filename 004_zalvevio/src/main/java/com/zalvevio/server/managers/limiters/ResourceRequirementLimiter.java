/*
 * Reserves execution threads on a node through the ResourceManager according to each process's
 * ResourceRequirement, and allows at most one streaming process per node. Pre-flight and
 * registration share the same capacity test. Registration then requests threads and stores an
 * AssignedResources on the process holder, which release reads back to return the same count. A
 * scheduling-configuration listener tracks whether parallel scheduling is disabled, which turns
 * every requirement exclusive, and raises a flag that hasResourcesChanged reads and clears.
 * Processes with execution scope master skip every check and reserve nothing.
 */
package com.zalvevio.server.managers.limiters;

import com.zalvevio.api.base.algorithm.resource.FixedSizeResourceRequest;
import com.zalvevio.api.base.algorithm.resource.RangeResourceRequest;
import com.zalvevio.api.base.algorithm.resource.ResourceRequest;
import com.zalvevio.api.base.algorithm.resource.ResourceRequirement;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.scheduling.SchedulingConfiguration;
import com.zalvevio.client.thin.model.command.pipeline.AssignedResources;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.configuration.ServerConfigurationChangeListener;
import com.zalvevio.server.configuration.ServerConfigurationHelper;
import com.zalvevio.server.managers.NodeWithResources;
import com.zalvevio.server.managers.NotEnoughResources;
import com.zalvevio.server.managers.ResourceManager;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.CLCServerProcessHolder;
import com.zalvevio.server.model.QueuedProcess;
import com.zalvevio.server.tools.ServerProcessTools;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

public class ResourceRequirementLimiter implements ExecutionLimiter, ServerConfigurationChangeListener {
	private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, ResourceRequirementLimiter.class);
	private ResourceManager resourceManager;
	private boolean parallelSchedulingDisabled;
	private boolean resourcesChanged;
	/**
	 * Maps a node GUID to the id of the streaming process occupying that node; filled in
	 * registerResources and emptied in releaseResources.
	 */
	private final Map<String,String> streamingProcessByNode = new HashMap<String, String>();

	public ResourceRequirementLimiter(ResourceManager resourceManager) {
		this.resourceManager = resourceManager;
		try {
			// This reads the setting once at construction; later values arrive through
			// serverConfigurationChange.
			this.parallelSchedulingDisabled = ((SchedulingConfiguration) ServerConfigurationHelper.getServerConfiguration(ServerConfigurationModule.SUBSYSTEM_SCHEDULING_CONFIGURATION)).isDisableParallelScheduling();
		} catch (ServiceException e) {
			logger.warn("Unable to get SchedulingConfiguration, assuming that parallel execution has not been disabled", e);
			// With the flag false, requirements keep their own exclusivity.
			this.parallelSchedulingDisabled = false;
		}
		ServerConfigurationHelper.getHelper().addListener(this);
	}
	
	@Override
	public boolean commandPreFlightCheck(QueuedProcess queuedProcess) {
		return true;
	}

	/**
	 * processes with execution scope master are not limited by this limiter
	 */
	@Override
	public synchronized boolean commandPreFlightCheck(QueuedProcess queuedProcess, NodeWithResources nodeProperties) {
		// Master-scope processes pass here and also in registerResources, where no threads are
		// requested for them.
		if (this.hasExecutionScopeMaster(queuedProcess)) {
			return true;
		}

		ResourceRequirement requirement = getAdaptedResourceRequirement(queuedProcess.getClcServerProcessHolder());
		return hasCapacityFor(nodeProperties, requirement);
	}

	@Override
	public synchronized boolean registerResources(QueuedProcess queuedProcess, NodeWithResources nodeProperties) {
		if (this.hasExecutionScopeMaster(queuedProcess)) {
			return true;
		}
		
		ResourceRequirement requirement = getAdaptedResourceRequirement(queuedProcess.getClcServerProcessHolder());
		// Capacity is checked again under this lock because another registration may have used
		// threads since the pre-flight check ran.
		if (!hasCapacityFor(nodeProperties, requirement)) {
			return false;
		}
		
		AssignedResources assigned = null;
		boolean sharable = !requirement.isExclusive();
		ResourceRequest executionThreads = requirement.getExecutionsThreads();
		if (requirement.isStreaming()) {
			// Occupies the node's single streaming slot, which blocks other streaming processes in
			// hasCapacityFor until release.
			streamingProcessByNode.put(nodeProperties.getNode().getNodeGuid(), queuedProcess.getClcServerProcessHolder().getProcessId());
		}
		try {
			if (!sharable) {
				logger.debug("Request all threads ({}) on node, process {} is not shareable", nodeProperties.getNumberOfConcurrentThreadsOnMachine(), queuedProcess.getClcServerProcessHolder().getProcessId());
				// An exclusive process takes every thread on the machine, whatever it asked for;
				// hasCapacityFor already required zero threads in use.
				int threads = nodeProperties.getNumberOfConcurrentThreadsOnMachine();
				resourceManager.requestThreadsForUse(threads, nodeProperties);
				assigned = new AssignedResources(sharable, threads);
			} else {
				if (executionThreads instanceof FixedSizeResourceRequest) {
					// A fixed request asks for exactly that amount; if the node cannot supply it,
					// NotEnoughResources is caught below and false is returned.
					int requestedThreads = ((FixedSizeResourceRequest) executionThreads).getFixedAmount();
					resourceManager.requestThreadsForUse(requestedThreads, nodeProperties);
					assigned = new AssignedResources(sharable, requestedThreads);
				} else if (executionThreads instanceof RangeResourceRequest) {
					int requestedThreads = 0;
					int minimumThreads = ((RangeResourceRequest) executionThreads).getMinimum(); 
					int maximumThreads = ((RangeResourceRequest) executionThreads).getMaximum();
					// A maximum of -1 means no upper bound, so all remaining threads are taken.
					// For example, range 2..-1 with 6 remaining requests 6, and range 2..4 with 3
					// remaining requests 3. The minimum is only logged here, because
					// hasCapacityFor already checked it against the remaining threads.
					if (maximumThreads == -1) {
						maximumThreads = nodeProperties.getRemainingThreadsOnNode();
					}
					requestedThreads = Math.min(nodeProperties.getRemainingThreadsOnNode(), maximumThreads);
					logger.debug("Requesting {} threads, minimum was {}, maximum was {}.", requestedThreads, minimumThreads, maximumThreads);
					resourceManager.requestThreadsForUse(requestedThreads, nodeProperties);
					assigned = new AssignedResources(sharable, requestedThreads);
				} else {
					logger.error("Unknown ResourceRequest subtype " + executionThreads.getClass());
					return false;
				}
			}
			// Storing the assignment on the holder lets releaseResources return exactly this many
			// threads later.
			queuedProcess.getClcServerProcessHolder().setAssignedResources(assigned);
			return true;
		} catch (NotEnoughResources e) {
			logger.error("Unable to request resources from node", e);
			return false;
		}
	}

	@Override
	public synchronized void releaseResources(CLCServerProcessHolder holder, NodeWithResources nodeWithResources) {
		// A null assignment or a null node is each logged on its own. Threads are returned only
		// when both are present, and the streaming slot is cleared whenever a node is given.
		AssignedResources resources = holder.getAssignedResources();
		if (resources == null) {
			logger.warn("The job had no resources assiged, won't release anything. Command name '{}', command id '{}'",
					holder.getCommandName(), holder.getProcessId());
		}
		if (nodeWithResources == null) {
			logger.warn("No node supplied, won't release anything. Command name '{}', command id '{}'",
					holder.getCommandName(), holder.getProcessId());
		}
		if (nodeWithResources != null) {
			if (resources != null) {
				logger.trace("Releasing {} threads for node {}", resources.getAssignedThreads(), nodeWithResources);
				resourceManager.releaseThreads(resources.getAssignedThreads(), nodeWithResources);
			}
			String processId = streamingProcessByNode.get(nodeWithResources.getNode().getNodeGuid());
			// The ids are compared so that a finished process only frees the streaming slot it
			// owns; with no entry for the node, processId is null and equals returns false.
			if (holder.getProcessId().equals(processId)) {
				streamingProcessByNode.remove(nodeWithResources.getNode().getNodeGuid());
			}
		}
	}

	@Override
	public synchronized boolean hasResourcesChanged() {
		// Read and clear happen under the lock, so one configuration change is reported to a
		// single caller.
		boolean hasChanged = this.resourcesChanged; 
		this.resourcesChanged = false;
		return hasChanged;
	}

	/**
	 * Three gates apply. A streaming request fails if the node already has a streaming process. A
	 * sharable request fails if its minimum exceeds the remaining threads, so a minimum of 4 with
	 * 3 remaining is rejected. An exclusive request fails if any thread is in use.
	 */
	private boolean hasCapacityFor(NodeWithResources nodeWithResources, ResourceRequirement requirement) {
		boolean sharable = !requirement.isExclusive();
		if (requirement.isStreaming()) {
			if (this.streamingProcessByNode.containsKey(nodeWithResources.getNode().getNodeGuid())) {
				// other streaming process running, no capacity
				return false;
			}
		}
		if (sharable) {
			if (requirement.getMinimumNumberOfThreads() > nodeWithResources.getRemainingThreadsOnNode()) {
				// not enough threads free
				return false;
			}
		} else {
			if (nodeWithResources.getNumberOfThreadsUsed() != 0) {
				// already something running
				return false;
			}
		}
		return true;
	}
	
	public ResourceRequirement getAdaptedResourceRequirement(CLCServerProcessHolder holder) {
		ResourceRequirement requirement = holder.getResourceRequirements();
		// The method is public and may run outside the synchronized methods, so the read of the
		// flag is locked here.
		synchronized (this) {
			if (parallelSchedulingDisabled) {
				// The thread request and streaming flag are kept, and only exclusivity is forced
				// to true; this makes every process claim the whole node.
				requirement = new ResourceRequirement(requirement.getExecutionsThreads(), true, requirement.isStreaming());
			}
		}
		return requirement;
	}
	
	public boolean hasExecutionScopeMaster(QueuedProcess queuedProcess) {
		return ServerProcessTools.hasExecutionScopeMaster(queuedProcess);
	}

	/*
	 * Implementation of ServerConfigurationChangeListener
	 */
	@Override
	public ServerConfigurationModule getCallBackModuleOfInterest() {
		// Limits the configuration callbacks to the scheduling module.
		return ServerConfigurationModule.SUBSYSTEM_SCHEDULING_CONFIGURATION;
	}

	@Override
	public synchronized void serverConfigurationChange(ServerConfiguration oldConfiguration, ServerConfiguration newConfiguration, CLCServerApplicationSession session) throws ServiceException {
		// Configurations of any other type are ignored and leave the change flag unset.
		if (newConfiguration instanceof SchedulingConfiguration) {
			parallelSchedulingDisabled = ((SchedulingConfiguration) newConfiguration).isDisableParallelScheduling();
			logger.trace("Resources changed, new server configuration");
			resourcesChanged = true;
		}
	}

	@Override
	public synchronized void serverConfigurationChangeFailed(ServerConfiguration oldConfiguration,
			ServerConfiguration newConfiguration, CLCServerApplicationSession session) {
		if (oldConfiguration instanceof SchedulingConfiguration) {
			// always true unless there is an implementation error somewhere
			parallelSchedulingDisabled = ((SchedulingConfiguration) newConfiguration).isDisableParallelScheduling();
			logger.trace("Resources changed, server configuration reverted");
			// Raising the flag makes the next hasResourcesChanged call return true.
			resourcesChanged = true;
		}
	}


}
