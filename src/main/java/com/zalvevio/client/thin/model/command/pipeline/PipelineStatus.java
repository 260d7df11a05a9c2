/*
 * A serializable type with no fields that can travel through both Java serialization and GWT RPC.
 */
package com.zalvevio.client.thin.model.command.pipeline;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class PipelineStatus implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    public PipelineStatus() {
    }
}
