/*
 * Decides per node whether a queued process may run there by asking the slave node manager if that
 * node accepts the process's command id. It reserves nothing, so registering always succeeds and
 * releasing does nothing. The constructor subscribes the limiter to the slave node manager.
 * Node-added, node-updated and manager-updated events then set a shared flag, which
 * hasResourcesChanged reads and clears.
 */
package com.zalvevio.server.managers.limiters;

import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.Node;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.managers.NodeWithResources;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.model.CLCServerProcessHolder;
import com.zalvevio.server.model.QueuedProcess;
import com.zalvevio.server.model.cluster.SlaveNodeManager;
import com.zalvevio.server.model.cluster.SlaveNodeManagerListener;

public class CommandIdLimiter implements ExecutionLimiter, SlaveNodeManagerListener {
	private SlaveNodeManager slaveNodeManager;
	private boolean resourcesChanged;
	

	public CommandIdLimiter(SlaveNodeManager slaveNodeManager) {
		this.slaveNodeManager = slaveNodeManager;
		// This subscription is the only way the listener callbacks below get called, so without it
		// hasResourcesChanged would never report true.
		this.slaveNodeManager.addListener(this);
	}
	
	@Override
	public boolean commandPreFlightCheck(QueuedProcess process) {
		return true;
	}

	@Override
	public boolean commandPreFlightCheck(QueuedProcess process, NodeWithResources resources) {
		String id = process.getPendingClcProcess().getCommandReference().getId();
		// All filtering happens here, because the node-independent pre-flight check always passes;
		// the command reference id is the only process data consulted.
		return slaveNodeManager.nodeAcceptsCommand(resources.getNode(), id);
	}

	@Override
	public boolean registerResources(QueuedProcess process, NodeWithResources resources) {
		// no limit, everyone is fine
		return true;
	}

	@Override
	public void releaseResources(CLCServerProcessHolder holder, NodeWithResources resources) {
		// this does not register anything so there is nothing to release
	}

	@Override
	public synchronized boolean hasResourcesChanged() {
		// Read and clear happen under one lock, so each burst of events is reported once: one
		// update followed by two calls gives true, then false.
		boolean resourcesChanged = this.resourcesChanged;
		this.resourcesChanged = false;
		return resourcesChanged;
	}

	/*
	 * Implementation of the SlaveNodeManagerListener interface
	 */
	@Override
	public synchronized void slaveNodeAdded(Node node, CLCServerApplicationSession session) throws ServiceException {
		resourcesChanged = true;
	}

	@Override
	public void slaveNodeRemoved(Node node, CLCServerApplicationSession session) throws ServiceException {}

	@Override
	public synchronized void slaveNodeUpdated(Node node1, Node node2, CLCServerApplicationSession session) throws ServiceException {
		resourcesChanged = true;
	}

	@Override
	public synchronized void slaveNodeManagerUpdated(CLCServerApplicationSession session) throws ServiceException {
		resourcesChanged = true;
	}

}
