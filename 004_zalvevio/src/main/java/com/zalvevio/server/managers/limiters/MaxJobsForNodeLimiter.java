package com.zalvevio.server.managers.limiters;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.process.ProcessManager;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.Node;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.SlaveNodeManagerConfiguration;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.command.remote.RemoteServerClcProcess;
import com.zalvevio.server.configuration.ServerConfigurationChangeListener;
import com.zalvevio.server.configuration.ServerConfigurationHelper;
import com.zalvevio.server.managers.NodeWithResources;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.CLCServerProcessHolder;
import com.zalvevio.server.model.QueuedProcess;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Caps concurrent jobs per node at the node's getMaxConcurrentJobsOnNode. A negative maximum means
 * no cap. Counts are keyed by node GUID.
 */
public class MaxJobsForNodeLimiter implements ExecutionLimiter, ServerConfigurationChangeListener {
	private static final Logger logger = ClcLogger.getLogger(ClcLogger.Core, MaxJobsForNodeLimiter.class);
	
	/**
	 * Holds only nodes with at least one job. A count that drops to zero is removed, not stored,
	 * so a missing key reads as zero.
	 */
	Map<String,Integer> jobCountsByNode = new HashMap<String,Integer>();
	private ProcessManager processManager;	// this is used on errors to verify that the correct amount of jobs is still inspected
	private Node node;
	private boolean resourcesChanged;
	
	public MaxJobsForNodeLimiter(Node node, ProcessManager processManager) {
		this.node = node;
		this.processManager = processManager;
		// Listens for cluster configuration changes so that counts for nodes dropped from the
		// configuration are discarded.
		ServerConfigurationHelper.getHelper().addListener(this);
	}

	
	@Override
	public boolean commandPreFlightCheck(QueuedProcess queuedProcess) {
		return true;
	}

	@Override
	public synchronized boolean commandPreFlightCheck(QueuedProcess queuedProcess, NodeWithResources nodeProperties) {
		return canAcceptJob(nodeProperties);
	}

	@Override
	public synchronized boolean registerResources(QueuedProcess queuedProcess, NodeWithResources nodeProperties) {
		// The check and the increment share one lock, so two processes cannot both take the last
		// slot. For example, with a maximum of 2 and a count of 1, the first call raises the count
		// to 2 and the next fails 2 < 2.
		if (canAcceptJob(nodeProperties)) {
			addJobForNode(nodeProperties.getNode());
			return true;
		} else {
			return false;
		}
	}

	@Override
	public synchronized void releaseResources(CLCServerProcessHolder holder, NodeWithResources nodeWithResources) {
		removeJobForNode(nodeWithResources);
	}

	@Override
	public synchronized boolean hasResourcesChanged() {
		if (resourcesChanged) {
			resourcesChanged = false;
			return true;
		} else {
			return false;
		}
	}

	private void addJobForNode(Node node) {
		Integer jobCount = jobCountsByNode.get(node.getNodeGuid());
		if (jobCount == null) {
			jobCountsByNode.put(node.getNodeGuid(), 1);
		} else {
			jobCountsByNode.put(node.getNodeGuid(), jobCount+1);
		}
	}

	private void removeJobForNode(NodeWithResources nodeProperties) {
		Integer jobCount = jobCountsByNode.get(nodeProperties.getNode().getNodeGuid());
		if (jobCount == null) {
			// A release with nothing recorded only logs, so a count never goes below zero.
			logger.warn("Did not find any registered jobs on node (with GUID: \"{}\") in this limiter", nodeProperties.toShortString());
		} else if (jobCount > 1) {
			jobCountsByNode.put(nodeProperties.getNode().getNodeGuid(), jobCount-1);
		} else {
			jobCountsByNode.remove(nodeProperties.getNode().getNodeGuid());
		}
	}
	
	/**
	 * if you return true here, remember to call addJobForNode as well!
	 */
	private boolean canAcceptJob(NodeWithResources nodeProperties) {
		int maxConcurrentJobsOnNode = nodeProperties.getNode().getMaxConcurrentJobsOnNode();

		// A maximum of 0 blocks every job on the node, since 0 < 0 is false.
		if (maxConcurrentJobsOnNode < 0) {
			// there is no limit on the number of jobs per node
			return true;
		} else if (getJobCount(nodeProperties) < maxConcurrentJobsOnNode) {
			// we have less jobs then the limit
			return true;
		} else {
			return false;			
		}
	}
	
	private int getJobCount(NodeWithResources nodeProperties) {
		Integer jobCount = jobCountsByNode.get(nodeProperties.getNode().getNodeGuid());
		if (jobCount == null) {
			return 0;
		} else {
			return jobCount;
		}
	}

	@Override
	public ServerConfigurationModule getCallBackModuleOfInterest() {
		return ServerConfigurationModule.SUBSYSTEM_CLUSTER;
	}

	/**
	 * If a node has been removed from the configuration then remove all records of the removed node
	 * (records of this limiter's own node are kept).
	 * If a node has been added then nothing happens, as we have no information about the running jobs on the new node.
	 */
	@Override
	public synchronized void serverConfigurationChange(ServerConfiguration oldConfig, ServerConfiguration newConfig,
			CLCServerApplicationSession session) throws ServiceException {
		Iterator<Map.Entry<String, Integer>> iterator = jobCountsByNode.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, Integer> entry = iterator.next();
			boolean nodeFound = false;
			// newConfig is cast to SlaveNodeManagerConfiguration. Any other type throws
			// ClassCastException before the change flag is set.
			for (Node s : (List<Node>) (List) ((SlaveNodeManagerConfiguration) newConfig).getSlavenodes()) {
				if (entry.getKey().equals(s.getNodeGuid())) {
					nodeFound = true;					
					break;
				}
			}
			// This limiter's own node is kept even when it is absent from the slave node list.
			if (!nodeFound && !entry.getKey().equals(node.getNodeGuid())) {
				iterator.remove();
				logger.info("Removing node (with GUID: \"{}\") which is no longer in configuration", entry.getKey());
			}
		}
		// Set even when nothing was removed, so every cluster change makes discovery restart.
		resourcesChanged = true;
	}

	/**
	 * Something failed, the server is trying to revert to an older configuration.
	 * Registers a job for every process known to the process manager.
	 */
	@Override
	public synchronized void serverConfigurationChangeFailed(ServerConfiguration oldConfig, ServerConfiguration newConfig,
			CLCServerApplicationSession session) {
		// Adds to the counts already held. A process on a slave counts towards that slave, and
		// every other process counts towards this limiter's own node.
		for (ClcProcess process : (Collection<ClcProcess>) (Collection) processManager.getProcesses()) {
			if (process instanceof RemoteServerClcProcess) {
				addJobForNode(((RemoteServerClcProcess) process).getSlaveNode());
			}
			else {
				addJobForNode(node);
			}
		}
		resourcesChanged = true;
	}

}
