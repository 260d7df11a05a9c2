package com.zalvevio.server.managers;

import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.Node;
import com.zalvevio.server.model.QueuedProcess;

/**
 * A ExecutionPair is a bean containing a QueuedProcess for execution and the node on which to execute
 * 
 * 
 */
public class ExecutionPair 
{
	
	/**
	 * The QueuedProcess bound for execution
	 */
	public QueuedProcess processRequest;
	/**
	 *  The node on which to execute
	 */
	public Node executionNode;
	
	/**
	 * Create an ExecutionPair from a specified process and execution node
	 * @param processRequest The QueuedProcess bound for execution
	 * @param executionNode The node on which to execute
	 */
	public ExecutionPair(QueuedProcess processRequest, Node executionNode){
		// Both values are stored as given, with no null check, and the public fields can be
		// reassigned later.
		this.processRequest = processRequest;
		this.executionNode = executionNode;
	}
}
