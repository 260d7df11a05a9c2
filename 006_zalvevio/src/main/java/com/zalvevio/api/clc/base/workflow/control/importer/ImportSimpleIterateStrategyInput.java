package com.zalvevio.api.clc.base.workflow.control.importer;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;

import java.util.List;

/**
 * User of {@link ImportSimpleIterateStrategy} implements this to provide implementation-specific data.
 */
public interface ImportSimpleIterateStrategyInput<F extends FileToImport> {

    public List<F> getFiles();
    /**
     * Lets a strategy read settings along with the files to group.
     */
    public AlgoParameters getInputAlgoParameters();
}
