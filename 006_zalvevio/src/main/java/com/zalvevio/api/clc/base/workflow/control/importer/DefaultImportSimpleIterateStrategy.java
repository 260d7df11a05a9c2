/*
 * Splits an import into one group per file: each file in the input list becomes its own
 * single-file group named after the file, in input order, and no file is reported as ungrouped.
 */
package com.zalvevio.api.clc.base.workflow.control.importer;

import java.util.List;

public class DefaultImportSimpleIterateStrategy implements ImportSimpleIterateStrategy {

    public static final ImportSimpleIterateStrategy DEFAULT_INSTANCE = new DefaultImportSimpleIterateStrategy();


    @Override
    public <F extends FileToImport> ImportIterateGrouping<F> groupFiles(ImportSimpleIterateStrategyInput<F> input) throws ImportIterateStrategyException {
        // An empty file list yields a grouping with no groups.
        ImportIterateGroupingBuilder<F> builder = ImportIterateGrouping.begin();

        List<F> files = input.getFiles();
        for (F file : files) {
            builder
                    .beginGroup()
                        .name(file.getName())
                        .addFile(file)
                    .finishGroup();
        }

        ImportIterateGrouping<F> grouping = builder.finish();
        return grouping;
    }
}
