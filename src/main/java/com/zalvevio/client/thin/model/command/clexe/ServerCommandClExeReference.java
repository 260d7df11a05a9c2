/*
 * A ServerCommandReference subtype with no added fields or methods, so only its class sets it
 * apart.
 */
package com.zalvevio.client.thin.model.command.clexe;

import com.zalvevio.client.thin.model.command.ServerCommandReference;

import java.io.Serializable;

public class ServerCommandClExeReference extends ServerCommandReference implements Serializable {

    private static final long serialVersionUID = 1L;

    public ServerCommandClExeReference() {
    }
}
