/*
 * Lists the two diagnostic checks that a DiagnosticsReport can name.
 */
package com.zalvevio.client.thin.model.bugsubmission;

public enum DiagnosticsCheckType {
    GRID_SETUP_STATUS, INSTALLED_LICENSE_FILES;
}
