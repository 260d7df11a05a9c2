/*
 * Pairs an attachment upload mode with the SafeFileDirectory where uploads go; both are null until
 * set.
 */
package com.zalvevio.client.thin.model.admin.configuration.subsystem.safefiles;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public class AttachmentUploadConfiguration implements Serializable, IsSerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Nothing here requires a location when the mode is ENABLED or clears it when the mode is
     * DISABLED; the two fields are independent.
     */
    private SafeFileDirectory uploadLocation;
    private AttachmentUploadMode uploadMode;

    public AttachmentUploadConfiguration() {
    }

    public SafeFileDirectory getUploadLocation() {
        return uploadLocation;
    }

    public AttachmentUploadMode getUploadMode() {
        return uploadMode;
    }

    public void setUploadLocation(SafeFileDirectory uploadLocation) {
        this.uploadLocation = uploadLocation;
    }

    public void setUploadMode(AttachmentUploadMode uploadMode) {
        this.uploadMode = uploadMode;
    }
}
