/*
 * Enum of server configuration modules, each bound to a description, a file base name, a format
 * version and a bean class. The version feeds file names of the form name_version.xml, and
 * createDefault builds a fresh bean through a switch that must be kept in step with the constants,
 * then stamps the module onto it.
 */
package com.zalvevio.client.thin.model.admin.configuration;

import com.zalvevio.client.thin.model.admin.configuration.subsystem.authentication.AuthenticationConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cluster.SlaveNodeManagerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.directcommand.DirectCommandConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.grid.GridConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.notification.NotificationConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.permission.ServerApiPermissionConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.safefiles.SafeFileDirectories;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.scheduling.SchedulingConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.templatecommand.TemplateCommandManagerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.users.UserConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.workflow.WorkflowConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.system.ServerMainConfiguration;

/**
 * The server's configuration modules: each is kept in a file of its own, named after the module
 * and the version of its format, and holds a bean of the module's implementing class.
 */
public enum ServerConfigurationModule {
    /**
     * The only constant whose bean class is the base ServerConfiguration; it has no switch case
     * and is built by the default branch.
     */
    SUBSYSTEM_CLOUD("Cloud configuration", "cloud", 1.0, ServerConfiguration.class),
    SUBSYSTEM_GRID("Grid configuration", "grid", 1.1, GridConfiguration.class),
    SUBSYSTEM_AUTH("Authentication configuration", "authentication", 1.0, AuthenticationConfiguration.class),
    SUBSYSTEM_SAFE_FILES("Import/export directories", "safefiles", 1.1, SafeFileDirectories.class),
    MAIN_SYSTEM("Main configuration", "main", 1.2, ServerMainConfiguration.class),
    SUBSYSTEM_SCHEDULING_CONFIGURATION("Scheduling configuration", "scheduling", 1.1, SchedulingConfiguration.class),
    SUBSYSTEM_DIRECT_COMMAND("Direct command configuration", "directcommand", 1.0, DirectCommandConfiguration.class),
    SUBSYSTEM_CLUSTER("Job node configuration", "cluster", 1.3, SlaveNodeManagerConfiguration.class),
    SUBSYSTEM_TEMPLATE_COMMAND("External applications", "templatecommand", 1.2, TemplateCommandManagerConfiguration.class),
    SUBSYSTEM_WORKFLOW("Workflow configuration", "workflow", 1.2, WorkflowConfiguration.class),
    SUBSYSTEM_NOTIFICATION("Notification configuration", "notification", 1.0, NotificationConfiguration.class),
    SUBSYSTEM_USERS("User configuration", "users", 1.0, UserConfiguration.class),
    SUBSYSTEM_API_PERMISSION("Server API permissions", "apipermission", 1.0, ServerApiPermissionConfiguration.class);

    /**
     * Human-readable label, separate from the name used in file names.
     */
    private final String configurationTypeDescription;
    /**
     * Has no getter; it only appears as the first part of the file names built below.
     */
    private final String configurationTypeName;
    /**
     * A double, so its text form comes from Java's double formatting: 1.0 stays "1.0", while 1.10
     * would print as "1.1".
     */
    private final double configurationVersion;
    /**
     * Stored and returned by a getter, but createConfiguration does not use it; the switch decides
     * the bean type.
     */
    private final Class<?> implementingClass;

    private ServerConfigurationModule(String configurationTypeDescription, String configurationTypeName,
            double configurationVersion, Class<?> implementingClass) {
        this.configurationTypeDescription = configurationTypeDescription;
        this.configurationTypeName = configurationTypeName;
        this.configurationVersion = configurationVersion;
        this.implementingClass = implementingClass;
    }

    public String getConfigurationTypeDescription() {
        return configurationTypeDescription;
    }

    public double getConfigurationVersion() {
        return configurationVersion;
    }

    public Class<?> getImplementingClass() {
        return implementingClass;
    }

    /**
     * Uses this module's own version, e.g. SUBSYSTEM_GRID gives "grid_1.1.xml".
     */
    public String getConfigurationTypeFileName() {
        return createConfigurationTypeFileNameFromVersion(configurationVersion);
    }

    /**
     * Builds the file name for any version passed in, e.g. 1.0 on SUBSYSTEM_CLUSTER gives
     * "cluster_1.0.xml" rather than the current "cluster_1.3.xml".
     */
    public String createConfigurationTypeFileNameFromVersion(double version) {
        return configurationTypeName + "_" + version + ".xml";
    }

    /**
     * A new configuration of this module with the bean defaults, marked with this module.
     */
    public ServerConfiguration createDefault() {
        ServerConfiguration configuration = createConfiguration();
        // Stamped here because the switch uses no-arg constructors that are not given the module.
        configuration.setModuleType(this);
        return configuration;
    }

    /**
     * Maps each constant to a new bean of its class; a new constant without a case falls to the
     * default and gets a plain ServerConfiguration.
     */
    private ServerConfiguration createConfiguration() {
        switch (this) {
        case SUBSYSTEM_GRID:
            return new GridConfiguration();
        case SUBSYSTEM_AUTH:
            return new AuthenticationConfiguration();
        case SUBSYSTEM_SAFE_FILES:
            return new SafeFileDirectories();
        case MAIN_SYSTEM:
            return new ServerMainConfiguration();
        case SUBSYSTEM_SCHEDULING_CONFIGURATION:
            return new SchedulingConfiguration();
        case SUBSYSTEM_DIRECT_COMMAND:
            return new DirectCommandConfiguration();
        case SUBSYSTEM_CLUSTER:
            return new SlaveNodeManagerConfiguration();
        case SUBSYSTEM_TEMPLATE_COMMAND:
            return new TemplateCommandManagerConfiguration();
        case SUBSYSTEM_WORKFLOW:
            return new WorkflowConfiguration();
        case SUBSYSTEM_NOTIFICATION:
            return new NotificationConfiguration();
        case SUBSYSTEM_USERS:
            return new UserConfiguration();
        case SUBSYSTEM_API_PERMISSION:
            return new ServerApiPermissionConfiguration();
        // Reached by SUBSYSTEM_CLOUD, the one constant with no case of its own.
        default:
            return new ServerConfiguration();
        }
    }
}
