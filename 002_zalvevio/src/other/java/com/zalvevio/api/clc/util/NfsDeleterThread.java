package com.zalvevio.api.clc.util;

import com.zalvevio.api.base.logging.ClcLogger;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;

/**
 * On network drives - particularly NFS - it sometimes happens that a file cannot be deleted in the very instance
 * it was last in use. This deleter thread therefore makes several attempts to delete a directory.
 */
public class NfsDeleterThread extends Thread {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "NfsDeleterThread");

    private File dirToDelete;

    public NfsDeleterThread(File dirToDelete){
        this.dirToDelete = dirToDelete;
    }

    @Override
    public void run() {
        // No Runnable target was given, so this call does nothing.
        super.run();
        //On NFS and other alternate file systems, it might happen that a file or directory cannot be deleted
        //instantly even though it is not in use. We therefore retry the deletion later.
        int MAX_LOOP = 50;
        // Up to 50 attempts 20 seconds apart, for at most about 50 × 20 = 1000 seconds. Deleting a
        // directory that no longer exists counts as success.
        for (int i = 0; i < MAX_LOOP; i++) {
            try {
                FileUtils.deleteDirectory(dirToDelete);
                break;
            } catch (Exception e) {
                //swallow
                try {
                    if (i == MAX_LOOP -1) {
                        LOGGER.error("Did not manage to delete " + dirToDelete + ". Tried every " +
                                (20) + " seconds for " + (((MAX_LOOP * 20))) + " seconds");
                    }
                    // The sleep also runs after the final failed attempt. An interrupt is
                    // swallowed and clears the interrupt flag, so it only cuts short one wait.
                    Thread.sleep(20000L);
                } catch (InterruptedException e1) {
                    //swallow
                }
            }
        }
    }
}
