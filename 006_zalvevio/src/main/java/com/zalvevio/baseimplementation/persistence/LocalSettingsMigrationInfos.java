/*
 * Keeps a process-wide record of installed versions whose workflows were not migrated, added one
 * at a time and read back as a collection.
 */
package com.zalvevio.baseimplementation.persistence;

import java.util.ArrayList;
import java.util.Collection;

public class LocalSettingsMigrationInfos {

    /**
     * Static and never cleared here; the getter returns this live list itself.
     */
    private static final Collection<InstalledVersion> INSTALLED_WORKFLOW_VERSIONS_NOT_MIGRATED = new ArrayList<>();

    public static void recordInstalledWorkflowNotMigrated(InstalledVersion installedVersion) {
        INSTALLED_WORKFLOW_VERSIONS_NOT_MIGRATED.add(installedVersion);
    }

    public static Collection<InstalledVersion> getInstalledWorkflowVersionsNotMigrated() {
        return INSTALLED_WORKFLOW_VERSIONS_NOT_MIGRATED;
    }
}
