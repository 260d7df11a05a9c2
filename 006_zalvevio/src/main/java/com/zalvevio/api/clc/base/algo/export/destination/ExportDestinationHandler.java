package com.zalvevio.api.clc.base.algo.export.destination;

import com.zalvevio.api.base.util.MessageHandler;

import java.io.File;
import java.util.Collection;

public interface ExportDestinationHandler {
    /**
     * Validate that the given directory is a {@link File} that can be written to.
     * @param outputDirectory the directory files will be exported to
     * @throws ExportDirectoryException if the directory cannot be used for export
     */
    public void validateOutputDirectory(File outputDirectory) throws ExportDirectoryException;
    
    /**
     * Called once export has finished, with the files that were written, so the handler can report
     * or process them.
     */
    public void doneExportingFiles(MessageHandler messageHandler, Collection<? extends File> exportedFiles);
}
