/*
 * Three module kinds: user, admin and admin debug.
 */
package com.zalvevio.client.thin.gui.module.model;

public enum ModuleType {
    MODULE_USER, MODULE_ADMIN, MODULE_ADMIN_DEBUG;
}
