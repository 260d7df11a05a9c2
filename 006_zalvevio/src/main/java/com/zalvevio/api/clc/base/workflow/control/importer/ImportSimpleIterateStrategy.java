package com.zalvevio.api.clc.base.workflow.control.importer;

/**
 * Represents an algorithm to split an import into multiple imports (iteration).
 */
public interface ImportSimpleIterateStrategy {

    /**
     * The result holds the groups plus any files left ungrouped, each with a reason.
     */
    public <F extends FileToImport> ImportIterateGrouping<F> groupFiles(ImportSimpleIterateStrategyInput<F> input) throws ImportIterateStrategyException;
}
