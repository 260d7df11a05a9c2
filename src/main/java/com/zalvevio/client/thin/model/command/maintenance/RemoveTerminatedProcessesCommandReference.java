/*
 * A serializable ServerCommandReference subtype with no added fields, so only its class tells it
 * apart from other references.
 */
package com.zalvevio.client.thin.model.command.maintenance;

import com.zalvevio.client.thin.model.command.ServerCommandReference;

import java.io.Serializable;

public class RemoveTerminatedProcessesCommandReference extends ServerCommandReference implements Serializable {

    private static final long serialVersionUID = 1L;

    public RemoveTerminatedProcessesCommandReference() {
    }
}
