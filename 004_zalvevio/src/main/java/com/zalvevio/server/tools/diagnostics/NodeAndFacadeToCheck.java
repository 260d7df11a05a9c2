/*
 * Pairs a cluster node with the application session whose username and password are used to reach
 * it. getNodeFacade creates a service facade for the node's host and port on first use and caches
 * it. crateNodeSession opens a fresh server session on every call.
 */
package com.zalvevio.server.tools.diagnostics;

import com.zalvevio.api.clientserver.session.ConnectionFactory;
import com.zalvevio.api.clientserver.session.ServerSession;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.Node;
import com.zalvevio.client.thin.model.exceptions.RemoteJobNodeConfigurationException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.services.remote.ServicePortFactory;
import com.zalvevio.server.services.remote.ThinFacade;

public class NodeAndFacadeToCheck {
	public Node node;
	private ThinFacade facade;
	private CLCServerApplicationSession applicationSession;
	
	public NodeAndFacadeToCheck(Node node, CLCServerApplicationSession applicationSession) {
		this.node = node;
		this.applicationSession = applicationSession;
		this.facade = null;
	}

	/**
	 * If creation fails, the cause is wrapped in RemoteJobNodeConfigurationException naming the
	 * node, and facade stays null, so the next call tries again.
	 */
	public ThinFacade getNodeFacade() throws ServiceException {
		if (facade == null) {
			try {
				facade = createFacade();
			} catch (Exception e) {
				throw new RemoteJobNodeConfigurationException(e, node);
			}
		}
		
		return facade;
	}
	
	private ThinFacade createFacade() throws ServiceException {
		return ServicePortFactory.createServiceFacade(node.getServiceHost(), node.getServicePort(), applicationSession.getUsername(), new String(applicationSession.getPassword()));
	}
	
	/**
	 * Not cached, and exceptions from ConnectionFactory reach the caller unwrapped.
	 */
	public ServerSession crateNodeSession() throws Exception {
		return ConnectionFactory.createSession(node.getServiceHost(), node.getServicePort(), applicationSession.getUsername(), new String(applicationSession.getPassword()));
	}

}
