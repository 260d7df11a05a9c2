/*
 * Command output for export algorithms, holding its output channels in a typed list.
 */
package com.zalvevio.client.thin.model.command.algo;

import com.zalvevio.client.thin.model.command.ServerCommandOutput;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Extends ServerCommandOutput directly, not ServerCommandAlgoOutput, so it has no log reference or
 * messages, and its channel list is a separate field.
 */
public class ServerCommandExportAlgoOutput extends ServerCommandOutput implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Typed list that starts empty; the setter stores the given list by reference.
     */
    private List<ServerAlgoChannelOutput> serverAlgoOutputChannels = new ArrayList<>();

    public ServerCommandExportAlgoOutput() {
    }

    public List<ServerAlgoChannelOutput> getServerAlgoOutputChannels() {
        return serverAlgoOutputChannels;
    }

    public void setServerAlgoOutputChannels(List<ServerAlgoChannelOutput> serverAlgoOutputChannels) {
        this.serverAlgoOutputChannels = serverAlgoOutputChannels;
    }
}
