/*
 * Identifies a plugin by id, version, name and installable type name, taken from an
 * InstallableDescriptor and its type. The private constructor rewrites the version string to drop
 * its last dot when it has at least two. All four fields take part in equals and hashCode.
 */
package com.zalvevio.framework.usage.event;

import com.zalvevio.api.base.framework.installables.BasicDescriptor;
import com.zalvevio.api.base.framework.installables.InstallableDescriptor;
import com.zalvevio.api.base.util.Null;
import com.fasterxml.jackson.annotation.JsonProperty;

public final class PluginInformation {
    public final String id;

    public final String version;

    public final String name;

    public final String type;

    public PluginInformation(final InstallableDescriptor descriptor, final BasicDescriptor.INSTALLABLE_TYPES type) {
        // Stores the type's name string rather than the enum constant.
        this(descriptor.getId(), descriptor.getVersionString(), descriptor.getName(), type.getName());
    }

    private PluginInformation(@JsonProperty("id") final String id,
                              @JsonProperty("version") final String version,
                              @JsonProperty("name") final String name,
                              @JsonProperty("type") final String type) {
        this.id = id;
        // The rewrite happens here, so every value passed through this constructor, whether from a
        // descriptor or under the annotated JSON names, is stored in the rewritten form.
        this.version = convertToDoubleFormatToPleaseKibana(version);
        this.name = name;
        this.type = type;
    }

    /*package*/
    static String convertToDoubleFormatToPleaseKibana(final String version) {
        // A null version passes through as null instead of reaching replaceAll.
        if (version == null) {
            return null;
        }

        return version.replaceAll("(.+)\\.(.+)(\\.)(.+)", "$1.$2$4");
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Null.hashCode(id);
        result = prime * result + Null.hashCode(version);
        result = prime * result + Null.hashCode(name);
        result = prime * result + Null.hashCode(type);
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

        final PluginInformation other = (PluginInformation)obj;
        if (! Null.equals(id, other.id))
            return false;
        if (! Null.equals(version, other.version))
            return false;
        if (! Null.equals(name, other.name))
            return false;
        if (! Null.equals(type, other.type))
            return false;

        return true;
    }
}
