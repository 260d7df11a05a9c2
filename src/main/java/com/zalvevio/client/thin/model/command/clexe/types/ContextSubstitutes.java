/*
 * A serializable type with no fields that can travel through both Java serialization and GWT RPC.
 */
package com.zalvevio.client.thin.model.command.clexe.types;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class ContextSubstitutes implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    public ContextSubstitutes() {
    }
}
