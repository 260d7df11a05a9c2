package com.zalvevio.client.thin.model.admin.configuration.subsystem.safefiles;

public class AttachmentUploadConfiguration implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private com.zalvevio.client.thin.model.admin.configuration.subsystem.safefiles.SafeFileDirectory uploadLocation;
    private com.zalvevio.client.thin.model.admin.configuration.subsystem.safefiles.AttachmentUploadMode uploadMode;

    public AttachmentUploadConfiguration() {
    }

    public com.zalvevio.client.thin.model.admin.configuration.subsystem.safefiles.SafeFileDirectory getUploadLocation() {
        return uploadLocation;
    }

    public com.zalvevio.client.thin.model.admin.configuration.subsystem.safefiles.AttachmentUploadMode getUploadMode() {
        return uploadMode;
    }
}
