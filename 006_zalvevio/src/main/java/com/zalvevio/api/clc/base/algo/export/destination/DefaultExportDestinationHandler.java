/*
 * Accepts any output directory without checking it and, after export, posts one status message per
 * exported file giving its absolute path.
 */
package com.zalvevio.api.clc.base.algo.export.destination;

import com.zalvevio.api.base.util.MessageHandler;

import java.io.File;
import java.util.Collection;

public class DefaultExportDestinationHandler implements ExportDestinationHandler {
    /**
     * Shared instance; the class holds no fields, so one object can serve every caller.
     */
    public static final ExportDestinationHandler DEFAULT_INSTANCE = new DefaultExportDestinationHandler();
    
    @Override
    public void validateOutputDirectory(File directory) throws ExportDirectoryException {
        // Nothing to do
    }

    @Override
    public void doneExportingFiles(MessageHandler messageHandler, Collection<? extends File> exportedFiles) {
        for (File file : exportedFiles) {
            messageHandler.postStatus("Exported " + file.getAbsolutePath());
        }
    }
}
