package com.zalvevio.client.thin.model.admin;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class VersionValue implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;
    private int major;
    private int minor;
    private int rev;

    public VersionValue() {
    }

    public VersionValue(int major, int minor, int rev) {
        this.major = major;
        this.minor = minor;
        this.rev = rev;
    }
}
