/*
 * A serializable subtype of ServerCommandReference that adds no fields, so only its class tells it
 * apart from other references.
 */
package com.zalvevio.client.thin.model.command.clexe.master;

import com.zalvevio.client.thin.model.command.ServerCommandReference;

import java.io.Serializable;

public class CommandLineExecuterMasterReference extends ServerCommandReference implements Serializable {

    private static final long serialVersionUID = 1L;

    public CommandLineExecuterMasterReference() {
    }
}
