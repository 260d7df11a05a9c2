/*
 * Has no fields, so an instance conveys nothing but its own type over Java or GWT RPC
 * serialization.
 */
package com.zalvevio.client.thin.model.admin.userhome;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class UserHomeConfigurationWrite implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    public UserHomeConfigurationWrite() {
    }
}
