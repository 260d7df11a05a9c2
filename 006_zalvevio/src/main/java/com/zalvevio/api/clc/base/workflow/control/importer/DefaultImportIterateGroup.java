/*
 * A plain value object pairing a group name with the files assigned to it; both are set once at
 * construction and returned as given.
 */
package com.zalvevio.api.clc.base.workflow.control.importer;

import java.util.Arrays;
import java.util.List;

public class DefaultImportIterateGroup<F extends FileToImport> implements ImportIterateGroup<F> {

    private final String name;
    private final List<F> files;

    @SafeVarargs
    public DefaultImportIterateGroup(String name, F... files) {
        // Arrays.asList wraps the varargs array in a fixed-size list.
        this(name, Arrays.asList(files));
    }

    public DefaultImportIterateGroup(String name, List<F> files) {
        this.name = name;
        this.files = files;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<F> getFiles() {
        return files;
    }
}
