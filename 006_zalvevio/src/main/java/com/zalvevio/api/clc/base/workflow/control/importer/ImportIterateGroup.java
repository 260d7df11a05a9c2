/*
 * Contract for one named group: its name and its ordered files.
 */
package com.zalvevio.api.clc.base.workflow.control.importer;

import java.util.List;

public interface ImportIterateGroup<F extends FileToImport> {

    public String getName();
    public List<F> getFiles();
}
