package com.zalvevio.api.clc.base.workflow.control.importer;

/**
 * Represents a file that can be imported.
 */
public interface FileToImport {

    /**
     * Used as the group name by the default iterate strategy.
     */
    public String getName();
}
