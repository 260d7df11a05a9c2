/*
 * Switches attachment uploads on or off with two constants.
 */
package com.zalvevio.client.thin.model.admin.configuration.subsystem.safefiles;

public enum AttachmentUploadMode {
    ENABLED, DISABLED;
}
