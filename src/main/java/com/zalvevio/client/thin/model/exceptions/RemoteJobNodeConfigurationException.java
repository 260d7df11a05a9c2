/*
 * A ServiceException that may also carry the cluster Node involved, which is read back through
 * getNode.
 */
package com.zalvevio.client.thin.model.exceptions;

import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.Node;

public class RemoteJobNodeConfigurationException extends ServiceException {

    private static final long serialVersionUID = 1L;
    private Node node;

    public RemoteJobNodeConfigurationException() {
        super();
    }

    public RemoteJobNodeConfigurationException(String message) {
        super(message);
    }

    public RemoteJobNodeConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

    public RemoteJobNodeConfigurationException(Throwable cause) {
        super(cause);
    }

    /**
     * The only constructor that records a Node. The message comes from the cause, as in
     * ServiceException(Throwable), and getNode returns null for the other constructors.
     */
    public RemoteJobNodeConfigurationException(Throwable cause, Node node) {
        super(cause);
        this.node = node;
    }

    public Node getNode() {
        return node;
    }
}
