/*
 * A serializable ServerCommandReference subtype with no added fields; only its class tells it
 * apart.
 */
package com.zalvevio.client.thin.model.command.grid;

import com.zalvevio.client.thin.model.command.ServerCommandReference;

import java.io.Serializable;

public class GridExecuterCommandReference extends ServerCommandReference implements Serializable {

    private static final long serialVersionUID = 1L;

    public GridExecuterCommandReference() {
    }
}
