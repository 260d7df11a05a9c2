/*
 * Holds one flag about an output channel: whether it was forwarded.
 */
package com.zalvevio.client.thin.model.command.algo;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class ServerAlgoChannelOutputInfo implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Defaults to false until set.
     */
    private boolean forwarded;

    public ServerAlgoChannelOutputInfo() {
    }

    public boolean isForwarded() {
        return forwarded;
    }

    public void setForwarded(boolean forwarded) {
        this.forwarded = forwarded;
    }
}
