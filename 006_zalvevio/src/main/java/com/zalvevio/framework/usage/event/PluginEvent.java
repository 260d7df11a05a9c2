/*
 * Usage event for installing or uninstalling a plugin. It carries a PluginInformation built from
 * the plugin's descriptor and installable type. The two static factories differ only in which type
 * constant they pass. Both go through the private descriptor constructor, which builds the
 * PluginInformation and hands it to the annotated constructor.
 */
package com.zalvevio.framework.usage.event;

import com.zalvevio.api.base.framework.installables.BasicDescriptor;
import com.zalvevio.api.base.framework.installables.InstallableDescriptor;
import com.zalvevio.api.base.util.Null;
import com.fasterxml.jackson.annotation.JsonProperty;

public final class PluginEvent extends UsageInformationEvent {
    public static final String TYPE_INSTALLATION = "PLUGIN_INSTALLATION";

    public static final String TYPE_UNINSTALLATION = "PLUGIN_UNINSTALLATION";

    public final PluginInformation plugin;

    /**
     * Parameter annotations map the JSON properties type and plugin onto this constructor; the
     * type string becomes the base class's type field.
     */
    private PluginEvent(@JsonProperty("type") final String type, @JsonProperty("plugin") final PluginInformation plugin) {
        super(type);
        this.plugin = plugin;
    }

    private PluginEvent(final String type, final InstallableDescriptor descriptor, final BasicDescriptor.INSTALLABLE_TYPES pluginType) {
        this(type, new PluginInformation(descriptor, pluginType));
    }

    public static PluginEvent createInstallationEvent(final InstallableDescriptor descriptor, final BasicDescriptor.INSTALLABLE_TYPES pluginType) {
        return new PluginEvent(TYPE_INSTALLATION, descriptor, pluginType);
    }

    public static PluginEvent createUninstallationEvent(final InstallableDescriptor descriptor, final BasicDescriptor.INSTALLABLE_TYPES pluginType) {
        return new PluginEvent(TYPE_UNINSTALLATION, descriptor, pluginType);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Folds in the base hash of type and time, so installing and uninstalling the same plugin
        // usually give different hashes.
        int result = super.hashCode();
        result = prime * result + Null.hashCode(plugin);

        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        // The base check already covers identity, null, runtime class, type and time; the class
        // test here repeats the class part before the cast.
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;

        final PluginEvent other = (PluginEvent)obj;
        if (! Null.equals(plugin, other.plugin))
            return false;

        return true;
    }
}
