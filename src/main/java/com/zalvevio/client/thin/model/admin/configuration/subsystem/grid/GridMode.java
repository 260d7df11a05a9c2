/*
 * Names the grid modes a preset can use; ResourceAware is the only one.
 */
package com.zalvevio.client.thin.model.admin.configuration.subsystem.grid;

public enum GridMode {
    ResourceAware;
}
