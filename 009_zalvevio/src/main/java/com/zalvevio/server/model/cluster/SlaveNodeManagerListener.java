/*
 * Callback interface registered through SlaveNodeManager.addListener to hear of slave nodes being
 * added, removed or changed; every callback receives an application session and may throw
 * ServiceException.
 */
package com.zalvevio.server.model.cluster;

import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.Node;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.model.CLCServerApplicationSession;

public interface SlaveNodeManagerListener {
	
	/**
	 * A new node has been added. Update environment for this node (e.g. connections).
	 */
	void slaveNodeAdded(Node newNode, CLCServerApplicationSession appSesion) throws ServiceException;
	
	void slaveNodeRemoved(Node removedNode, CLCServerApplicationSession appSesion) throws ServiceException;
	
	/**
	 * Receives both the old and the new Node, so a listener can compare them.
	 */
	void slaveNodeUpdated(Node oldNode, Node newNode, CLCServerApplicationSession appSesion) throws ServiceException;
	
    void slaveNodeManagerUpdated(CLCServerApplicationSession appSession) throws ServiceException;
	
}
