/*
 * Deletes a directory tree on a background thread, retrying because an attempt can fail. It makes
 * up to 50 attempts, sleeping 20 seconds after each failure, and stops at the first success.
 */
package com.zalvevio.api.clc.util;

import com.zalvevio.api.base.logging.ClcLogger;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;

public class NfsDeleterThread extends Thread
{
    private static final Logger LOGGER = ClcLogger.getLogger(
        ClcLogger.Core, "NfsDeleterThread");

    private File dirToDelete;

    public NfsDeleterThread(File dirToDelete)
    {
        this.dirToDelete = dirToDelete;
    }

    @Override
    public void run()
    {
        super.run();

        for (int i = 0; i < 50; i++)
        {
            try
            {
                FileUtils.deleteDirectory(dirToDelete);
            }
            catch (Exception e)
            {
                try
                {
                    // Only the fiftieth failure is logged; earlier failures are silent, and the
                    // directory may remain when the thread ends.
                    if (i == 49) 
                    {
                        LOGGER.error("Did not manage to delete " + dirToDelete + ". Tried every 20 seconds for 1000 seconds");
                    }

                    Thread.sleep(20000);
                }
                catch (InterruptedException e1)
                {
                }

                continue;
            }

            break;
        }
    }
}
