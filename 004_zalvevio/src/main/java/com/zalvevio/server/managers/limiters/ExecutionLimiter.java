package com.zalvevio.server.managers.limiters;

import com.zalvevio.server.managers.NodeWithResources;
import com.zalvevio.server.model.CLCServerProcessHolder;
import com.zalvevio.server.model.QueuedProcess;

/*
 * TODO this interface should maybe get Observer capabilities for the application configuration
 * In order to handle the case of a new number of threads if settings are updated.
 * Alternatively a method in this interface could return the total number of threads or units (with this limiter)
 * 
 */
public interface ExecutionLimiter {

	/**
	 * do command pre-flight check to see if its worth discovering nodes
	 */
	public abstract boolean commandPreFlightCheck(QueuedProcess pendingProcess);
	
	/**
	 * Checks if the command can run on a node with nodeProperties, if not enough resources, or we don't accept
	 * this command because of some other limiter forbids it, return false
	 * @param queuedProcess the process we are interested in running
	 * @param nodeProperties a NodeProperties object for this Node, and resources already in use there
	 * @return true if this command can be executed on this machine
	 */
	public abstract boolean commandPreFlightCheck(QueuedProcess queuedProcess, NodeWithResources nodeProperties);

	/**
	 * The limiter will register the resources for this process
	 * @param queuedProcess the process that want's to start execution
	 * @param nodeProperties information about resources on a node, allowing the limiter to subtract resources
	 * @return true if resources are registered correctly
	 */
	public abstract boolean registerResources(QueuedProcess queuedProcess, NodeWithResources nodeProperties);

	/**
	 * If you registered resources for a QueuedProcess, call this method when the ClcProcess is done.
	 * @param holder the holder of the finished process
	 * @param nodeWithResources the node the process ran on
	 */
	public abstract void releaseResources(CLCServerProcessHolder holder, NodeWithResources nodeWithResources);
	
	/**
	 * Resources can change from node to node, and dynamically over time (e.g. number of threads)
	 * If resources have changed, discovery should stop and restart.
	 * @return true if the limiter has changes the resources allocation because of some external conditions
	 */
	public abstract boolean hasResourcesChanged();

	
}
