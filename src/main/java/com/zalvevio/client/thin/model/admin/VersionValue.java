/*
 * Version split into three int parts; the three-argument constructor takes them in major, minor,
 * rev order, so new VersionValue(1, 2, 3) is 1.2.3, while the no-arg constructor leaves all three
 * at 0.
 */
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

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getRev() {
        return rev;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public void setRev(int rev) {
        this.rev = rev;
    }
}
