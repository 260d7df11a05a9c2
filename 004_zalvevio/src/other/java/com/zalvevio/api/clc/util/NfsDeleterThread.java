/*
 * Deletes a directory tree on a background thread, retrying up to 50 times with a 20-second pause
 * after each failed attempt and stopping at the first success.
 */
package com.zalvevio.api.clc.util;

import com.zalvevio.api.base.logging.ClcLogger;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;

/**
 * Class for deleting directories in NFS, retrying every 20 seconds while the deletion fails.
 */
public class NfsDeleterThread extends Thread {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "NfsDeleterThread");
    private File dirToDelete;

    public NfsDeleterThread(File dirToDelete) {
        this.dirToDelete = dirToDelete;
    }

    @Override
    @SuppressWarnings("checkstyle:magicnumber")
    public void run() {
        super.run();
        int tryMax = 50;
        for (int i = 0; i < tryMax; i++) {
            try {
                FileUtils.deleteDirectory(dirToDelete);
                break;
            } catch (Exception e) {
                try {
                    // Only the last failure is logged, and the message reports 50 * 20 = 1000
                    // seconds; the pause still follows this final attempt before the loop ends.
                    if (i == tryMax - 1) {
                        LOGGER.error("Did not manage to delete " + dirToDelete + ". Tried every 20 seconds for " + tryMax * 20 + " seconds");
                    }
                    Thread.sleep(20000);
                } catch (InterruptedException e1) {
                }
            }
        }
    }

}
