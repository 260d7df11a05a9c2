/*
 * Records, for one group, whether it may read and whether it may write. The two flags are
 * independent, so writable without readable can be set. Both start false and the group starts
 * null.
 */
package com.zalvevio.client.thin.model.persistence;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class TransportPermissionObject implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    private String group;
    private boolean readable;
    private boolean writable;

    public TransportPermissionObject() {
    }

    public String getGroup() {
        return group;
    }

    public boolean isReadable() {
        return readable;
    }

    public boolean isWritable() {
        return writable;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setReadable(boolean readable) {
        this.readable = readable;
    }

    public void setWritable(boolean writable) {
        this.writable = writable;
    }
}
