/*
 * A serializable ServerCommandReference subtype with no added fields; only its class tells it
 * apart.
 */
package com.zalvevio.client.thin.model.command.importer;

import com.zalvevio.client.thin.model.command.ServerCommandReference;

import java.io.Serializable;

public class ServerImportCommandReference extends ServerCommandReference implements Serializable {

    private static final long serialVersionUID = 1L;

    public ServerImportCommandReference() {
    }
}
