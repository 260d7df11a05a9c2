/*
 * Collects the safe file directories and the attachment upload settings into one server
 * configuration module, which tags itself with the safe files module type when it is built.
 */
package com.zalvevio.client.thin.model.admin.configuration.subsystem.safefiles;

import com.zalvevio.client.thin.model.admin.configuration.ServerConfiguration;
import com.zalvevio.client.thin.model.admin.configuration.ServerConfigurationModule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SafeFileDirectories extends ServerConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts empty, and the getter returns this list itself. The upload location in
     * uploadConfiguration is a separate SafeFileDirectory reference and need not be one of these
     * entries.
     */
    private List<SafeFileDirectory> safeFileDirectories = new ArrayList<>();
    /**
     * Null until set, unlike the list above, so readers must expect a missing upload
     * configuration.
     */
    private AttachmentUploadConfiguration uploadConfiguration;

    public SafeFileDirectories() {
        setModuleType(ServerConfigurationModule.SUBSYSTEM_SAFE_FILES);
    }

    public List<SafeFileDirectory> getSafeFileDirectories() {
        return safeFileDirectories;
    }

    public AttachmentUploadConfiguration getUploadConfiguration() {
        return uploadConfiguration;
    }

    public void setSafeFileDirectories(List<SafeFileDirectory> safeFileDirectories) {
        this.safeFileDirectories = safeFileDirectories;
    }

    public void setUploadConfiguration(AttachmentUploadConfiguration uploadConfiguration) {
        this.uploadConfiguration = uploadConfiguration;
    }
}
