/*
 * Names the two operations, update and delete, that can be applied to an external application.
 */
package com.zalvevio.client.thin.model.admin.configuration.subsystem.templatecommand;

public enum ExternalApplicationUpdateOperation {
    UPDATE, DELETE;
}
