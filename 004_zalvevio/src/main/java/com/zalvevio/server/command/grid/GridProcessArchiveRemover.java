/*
 * Deletes a process's local archive file and hands its NFS directory to a background deleter
 * thread when the process-removal cleanup hook runs, skipping either path if it is null or no
 * longer exists.
 */
package com.zalvevio.server.command.grid;

import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.util.NfsDeleterThread;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.model.CleanupWhenProcessRemoved;

import java.io.File;

public class GridProcessArchiveRemover extends TerminatedProcessWithExecutingServerDescription implements CleanupWhenProcessRemoved {

    private File archiveFile;
    private File nfsDirectory;

    public GridProcessArchiveRemover(ClcProcess process, ApplicationContext context, File archiveFile, File nfsDirectory, String executingServerDescription) {
        super(process, context, executingServerDescription);
        this.archiveFile = archiveFile;
        this.nfsDirectory = nfsDirectory;
    }

    /*
     * Cleanup when process is cleaned up
     */
    @Override
    public void processRemovedAfterThiscleanup() throws ServiceException {
        // The boolean from delete is not checked, so a file that cannot be removed stays in place
        // and nothing is reported.
        if (archiveFile != null && archiveFile.exists())
            archiveFile.delete();

        // Directory removal runs on its own NfsDeleterThread, so this method returns without
        // waiting for it to finish.
        if (nfsDirectory != null && nfsDirectory.exists())
            new NfsDeleterThread(nfsDirectory).start();
    }
}
