/*
 * Pairs an algorithm channel with the resource reference its output goes to.
 */
package com.zalvevio.client.thin.model.command.algo;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;

import java.io.Serializable;

public class ServerAlgoDestination implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Typed as the base channel, so either an input or an output channel subclass can be stored
     * here; both fields start null.
     */
    private ServerAlgoChannel channel;
    private ClcUrlParameter destination;

    public ServerAlgoDestination() {
    }

    public ServerAlgoChannel getChannel() {
        return channel;
    }

    public ClcUrlParameter getDestination() {
        return destination;
    }

    public void setChannel(ServerAlgoChannel channel) {
        this.channel = channel;
    }

    public void setDestination(ClcUrlParameter destination) {
        this.destination = destination;
    }
}
