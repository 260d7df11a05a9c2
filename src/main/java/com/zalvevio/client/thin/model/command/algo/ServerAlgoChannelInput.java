/*
 * Adds, on top of the base channel fields, the references of the objects fed into an input
 * channel.
 */
package com.zalvevio.client.thin.model.command.algo;

import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * GWT RPC serializability comes from ServerAlgoChannel, which implements IsSerializable.
 */
public class ServerAlgoChannelInput extends ServerAlgoChannel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts empty and is replaced by reference in the setter.
     */
    private List<ClcUrlParameter> channelInputObjectReferences = new ArrayList<>();

    public ServerAlgoChannelInput() {
    }

    public List<ClcUrlParameter> getChannelInputObjectReferences() {
        return channelInputObjectReferences;
    }

    public void setChannelInputObjectReferences(List<ClcUrlParameter> channelInputObjectReferences) {
        this.channelInputObjectReferences = channelInputObjectReferences;
    }
}
