/*
 * Empty bean with no fields, serializable for plain Java and for GWT RPC.
 */
package com.zalvevio.client.thin.model;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class GwtWhitelist implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    public GwtWhitelist() {
    }
}
