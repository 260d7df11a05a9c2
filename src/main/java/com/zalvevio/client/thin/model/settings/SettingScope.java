/*
 * Enum with three scopes, GLOBAL, GLOBAL_OVERRIDABLE and LOCAL, stored with each setting in
 * SettingPersisted.
 */
package com.zalvevio.client.thin.model.settings;

public enum SettingScope {
    GLOBAL, GLOBAL_OVERRIDABLE, LOCAL;
}
