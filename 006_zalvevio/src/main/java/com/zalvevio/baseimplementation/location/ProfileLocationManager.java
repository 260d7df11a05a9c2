package com.zalvevio.baseimplementation.location;

import com.zalvevio.api.base.framework.ProgramInfo;

import java.io.File;

/**
 * Location manager for Workbench running with profiles.
 *
 */
public final class ProfileLocationManager extends AbstractLocationManager {
    /**
     * The location used to share profiles between Workbenches.
     */
    private final String synchronizedLocation;

    /**
     * The location used for the profile.
     */
    private final String profileLocation;

    /**
     * Create a new profile location manager.
     *
     * @param synchronizedLocation the shared location; its parent is used as the profile location.
     */
    public ProfileLocationManager(final String synchronizedLocation) {
        super();
        this.synchronizedLocation = synchronizedLocation;
        // The profile root is the parent of the shared location, so "/p/shared" gives "/p". A path
        // with no parent gives null.
        profileLocation = new File(synchronizedLocation).getParent();

        // Settings, workflow, log and registration directories are created eagerly, and workflows
        // live under the shared location.
        ensureLocationExists(getPersistenceSettingsLocation());
        ensureLocationExists(getWorkflowLocation());
        ensureLocationExists(getLogLocation());
        ensureLocationExists(getRegistrationLocation());
    }

    /**
     * Get the shared settings location.
     * 
     * {@inheritDoc}
     */
    @Override
    public String getStaticSettingsLocation() {
        // Checked and created on every call, since nothing is cached.
        String location = synchronizedLocation + File.separator + SETTINGS_SUBDIR;

        ensureLocationExists(location);

        return location;
    }

    /**
     * Get the view settings location.
     * 
     * {@inheritDoc}
     */
    @Override
    public String getViewSettingsLocation() {
        String location = getStaticSettingsLocation() + File.separator + VIEW_SUBDIR;

        return location;
    }

    /**
     * Get the preference settings location.
     * 
     * {@inheritDoc}
     */
    @Override
    public String getPreferenceSettingsLocation() {
        String location = getStaticSettingsLocation() + File.separator + PREFERENCES_SUBDIR;

        return location;
    }

    /**
     * Get the dynamic plugins location.
     * 
     * {@inheritDoc}
     */
    @Override
    public String getDynamicPluginLocation() {
        String location = synchronizedLocation + File.separator + DYNAMIC_PLUGINS_SUBDIR;
        ensureLocationExists(location);

        return location;
    }

    /**
     * Get the name of the location of the workflows.
     *
     * {@inheritDoc}
     */
    @Override
    public final String getWorkflowLocation() {
        // Same layout as the basic manager, <shared>/workflows/<productId>/<version>, but rooted
        // at the shared location.
        return synchronizedLocation + File.separatorChar + WORKFLOWS_SUBDIR + File.separatorChar + ProgramInfo.getProductId()
                + File.separator + ProgramInfo.getVersion();
    }

    /**
     * Get the root data location.
     *
     * {@inheritDoc}
     */
    @Override
    public String getWorkbenchDataRoot() {
        // Logs, persistence settings and registration therefore live under the profile root.
        // Profiles themselves still use the non-profile root.
        return profileLocation;
    }

    /**
     * Get the location of the plugin dir which is not shared.
     * 
     * {@inheritDoc}
     */
    @Override
    public String getPluginLocation() {
        // Plugins live under the profile root here, not under the product home directory.
        String location = getWorkbenchDataRoot() + File.separator + PLUGINS_SUBDIR;
        ensureLocationExists(location);

        return location;
    }
}
