/*
 * A serializable ServerCommandReference subtype with no added fields; only its class distinguishes
 * it.
 */
package com.zalvevio.client.thin.model.command.cloud;

import com.zalvevio.client.thin.model.command.ServerCommandReference;

import java.io.Serializable;

public class CloudExecuterCommandReference extends ServerCommandReference implements Serializable {

    private static final long serialVersionUID = 1L;

    public CloudExecuterCommandReference() {
    }
}
