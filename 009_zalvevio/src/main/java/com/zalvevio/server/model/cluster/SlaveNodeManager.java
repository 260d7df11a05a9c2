package com.zalvevio.server.model.cluster;

import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.Node;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.ServerState;

import java.util.Collection;
import java.util.List;

public interface SlaveNodeManager {
    /**
     * Get copy of list of installed nodes.
     */
	List<Node> getInstalledNodes();

	/**
	 * Add slave node listener.
	 */
	void addListener(SlaveNodeManagerListener l);
	
	/**
	 * Remove slave node listener, identified by object identity.
	 */
	void removeListener(SlaveNodeManagerListener l);
	
	ServerState getServerState();
	Node getMasterNode();
	Node getThisNode();

	/**
	 * Return the one that's got least load of nodes that accept command
	 */
	Node findAcceptingNodeAmongList(Collection<Node> potentialNodes, String commandName);

	Node findAcceptingNodeAmongConfigured(String commandName);

	/**
	 * Returns true if the node accepts that command 
	 */
	boolean nodeAcceptsCommand(Node node, String commandName);

	/**
	 * Returns the slave node with the corresponding ID or null if none is found.
	 */
	Node getNode(String nodeId);
}
