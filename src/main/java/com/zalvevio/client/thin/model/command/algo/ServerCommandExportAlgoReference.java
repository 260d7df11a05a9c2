/*
 * Marks an export algorithm command reference; it adds no fields to its parent.
 */
package com.zalvevio.client.thin.model.command.algo;

import java.io.Serializable;

public class ServerCommandExportAlgoReference extends ServerCommandAlgoReference implements Serializable {

    private static final long serialVersionUID = 1L;

    public ServerCommandExportAlgoReference() {
    }
}
