package com.zalvevio.client.thin.model.admin.configuration.subsystem.permission;

/**
 * What the key of a {@link GrantedGroups} names: a server command, by its id, or a configuration
 * module with one of its sub-configurations (such as a grid preset, by its name).
 */
public enum KeyType {
    COMMAND,
    MODULE
}
