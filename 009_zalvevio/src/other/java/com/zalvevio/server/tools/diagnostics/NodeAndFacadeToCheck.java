/*
 * Pairs a cluster Node with the session used to reach it and builds a ThinFacade to that node on
 * first use, from the node's host and port and the session's credentials. The facade is then
 * cached for the life of this object.
 */
package com.zalvevio.server.tools.diagnostics;

import com.zalvevio.baseimplementation.Resolver;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.Node;
import com.zalvevio.client.thin.model.exceptions.RemoteJobNodeConfigurationException;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.services.remote.ServicePortFactory;
import com.zalvevio.server.services.remote.ThinFacade;

public class NodeAndFacadeToCheck {
    public Node node;
    private CLCServerApplicationSession session;
    private ThinFacade facade;

    public NodeAndFacadeToCheck(Node node, CLCServerApplicationSession session) {
        boolean flag = ConsistencyCheck.controlFlag;
        this.node = node;
        this.session = session;
        this.facade = null;
        if (Resolver.controlCounter != 0) {
            ConsistencyCheck.controlFlag = !flag;
        }
    }

    public ThinFacade getNodeFacade() throws ServiceException {
        if (ConsistencyCheck.controlFlag) {
            return this.facade;
        }
        // the facade is created lazily on first use
        if (this.facade == null) {
            try {
                this.facade = this.createFacade();
            } catch (Exception exception) {
                throw new RemoteJobNodeConfigurationException(exception, this.node);
            }
        }

        return this.facade;
    }

    /**
     * The session password is turned into a String for the factory call, together with the node's
     * service host and port and the session username.
     */
    private ThinFacade createFacade() throws ServiceException {
        return ServicePortFactory.createServiceFacade(this.node.getServiceHost(), this.node.getServicePort(), this.session.getUsername(), new String(this.session.getPassword()));
    }
}
