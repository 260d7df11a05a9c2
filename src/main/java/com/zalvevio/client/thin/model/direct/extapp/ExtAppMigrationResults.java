/*
 * Result type with no fields; the no-argument constructor serves both serializers.
 */
package com.zalvevio.client.thin.model.direct.extapp;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class ExtAppMigrationResults implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    public ExtAppMigrationResults() {
    }
}
