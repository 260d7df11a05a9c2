/*
 * Immutable pair of an int version and a boolean flag, both fixed by the constructor.
 */
package com.zalvevio.datatypes.references;

public class VersionedFlag {

    private final int version;
    private final boolean flag;

    public VersionedFlag(int version, boolean flag) {
        this.version = version;
        this.flag = flag;
    }

    public int getVersion() {
        return version;
    }

    public boolean getFlag() {
        return flag;
    }

}
