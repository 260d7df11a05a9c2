package com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster;

import com.zalvevio.client.thin.model.admin.configuration.ServerConfiguration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SlaveNodeManagerConfiguration extends ServerConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A fresh server is a single server. There the master node entry describes this server; it
     * starts empty, as SlaveNodeManagerImpl gives it to a node it sets back to single server.
     */
    private Node masterNode = new Node();
    private ServerState serverState = ServerState.SINGLE_SERVER;
    private List<Node> slavenodes = new ArrayList<>();
    private Node thisNode;

    public SlaveNodeManagerConfiguration() {
    }

    public Node getMasterNode() {
        return masterNode;
    }

    public ServerState getServerState() {
        return serverState;
    }

    public List<Node> getSlavenodes() {
        return slavenodes;
    }

    public Node getThisNode() {
        return thisNode;
    }

    public void setMasterNode(Node masterNode) {
        this.masterNode = masterNode;
    }

    public void setServerState(ServerState serverState) {
        this.serverState = serverState;
    }

    public void setSlavenodes(ArrayList<Node> slavenodes) {
        this.slavenodes = slavenodes;
    }

    public void setThisNode(Node thisNode) {
        this.thisNode = thisNode;
    }
}
