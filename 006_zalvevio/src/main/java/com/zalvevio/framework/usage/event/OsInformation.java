/*
 * Takes a snapshot of the operating system name, version, platform text and architecture name,
 * read from Platform and RegistrationUtils when the object is built. The fields are final, so
 * later changes in those sources are not reflected. equals and hashCode compare all four fields,
 * so two snapshots with the same reported values compare equal.
 */
package com.zalvevio.framework.usage.event;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.baseimplementation.framework.RegistrationUtils;

public final class OsInformation {
    public final String name;

    public final String version;

    public final String platform;

    public final String architecture;

    public OsInformation() {
        this.name = Platform.getCurrentOS();
        this.version = Platform.getCurrentOSVersion();
        // Unlike the other three fields, this one comes from RegistrationUtils rather than
        // Platform.
        this.platform = RegistrationUtils.getPlatformText();
        this.architecture = Platform.getCurrentArchName();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The four fields are combined in declaration order, the same fields that equals checks.
        result = prime * result + Null.hashCode(name);
        result = prime * result + Null.hashCode(version);
        result = prime * result + Null.hashCode(platform);
        result = prime * result + Null.hashCode(architecture);

        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;

        final OsInformation other = (OsInformation)obj;
        if (! Null.equals(name, other.name))
            return false;
        if (! Null.equals(version, other.version))
            return false;
        if (! Null.equals(platform, other.platform))
            return false;
        if (! Null.equals(architecture, other.architecture))
            return false;

        return true;
    }
}
