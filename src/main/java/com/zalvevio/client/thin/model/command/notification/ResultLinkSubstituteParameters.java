/*
 * Placeholder names substituted into result link templates, where they are written inside braces.
 */
package com.zalvevio.client.thin.model.command.notification;

public enum ResultLinkSubstituteParameters {
    ClcObjectUrl, ClcProcessId;
}
