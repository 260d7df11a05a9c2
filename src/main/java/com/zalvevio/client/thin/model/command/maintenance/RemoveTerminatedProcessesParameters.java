/*
 * A ServerCommandParameters subtype that adds no fields of its own, so its class alone identifies
 * which command it belongs to.
 */
package com.zalvevio.client.thin.model.command.maintenance;

import com.zalvevio.client.thin.model.command.ServerCommandParameters;

import java.io.Serializable;

public class RemoveTerminatedProcessesParameters extends ServerCommandParameters implements Serializable {

    private static final long serialVersionUID = 1L;

    public RemoveTerminatedProcessesParameters() {
    }
}
