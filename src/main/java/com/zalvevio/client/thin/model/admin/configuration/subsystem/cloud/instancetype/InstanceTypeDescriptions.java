/*
 * Declares an empty type with no fields, which can still be passed through Java serialization and
 * GWT RPC as an object.
 */
package com.zalvevio.client.thin.model.admin.configuration.subsystem.cloud.instancetype;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class InstanceTypeDescriptions implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    public InstanceTypeDescriptions() {
    }
}
