/*
 * Extends the base command output with an algorithm log reference, posted messages, and output
 * channels.
 */
package com.zalvevio.client.thin.model.command.algo;

import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.command.ServerCommandOutput;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ServerCommandAlgoOutput extends ServerCommandOutput implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts null until set.
     */
    private ClcUrlParameter logObjRef;
    /**
     * Raw list; the setter accepts only ArrayList<AlgoOutputPosting>, but the getter returns it
     * untyped.
     */
    private List messages = new ArrayList();
    /**
     * Raw list that starts empty; elements are not typed here.
     */
    private List serverAlgoOutputChannels = new ArrayList();

    public ServerCommandAlgoOutput() {
    }

    public ClcUrlParameter getLogObjRef() {
        return logObjRef;
    }

    public List getMessages() {
        return messages;
    }

    public List getServerAlgoOutputChannels() {
        return serverAlgoOutputChannels;
    }

    public void setLogObjRef(ClcUrlParameter logObjRef) {
        this.logObjRef = logObjRef;
    }

    public void setMessages(ArrayList<AlgoOutputPosting> messages) {
        this.messages = messages;
    }

    public void setServerAlgoOutputChannels(List serverAlgoOutputChannels) {
        this.serverAlgoOutputChannels = serverAlgoOutputChannels;
    }
}
