/*
 * Declares an empty type with no fields that can still be passed through Java serialization and
 * GWT RPC.
 */
package com.zalvevio.client.thin.model.admin.configuration.subsystem.containerization;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class ContainerizationType implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    public ContainerizationType() {
    }
}
