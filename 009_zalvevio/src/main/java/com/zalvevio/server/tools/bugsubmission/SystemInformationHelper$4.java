/*
 * Hands the remaining collection step to the helper's access$300 with every shared object: the
 * exception list, the destination directory, the zip list and the session. That method can record
 * failures and queue files itself. Any exception that still escapes is added to the same exception
 * list here.
 */
package com.zalvevio.server.tools.bugsubmission;

import com.zalvevio.server.model.CLCServerApplicationSession;

import java.io.File;
import java.util.List;

class SystemInformationHelper$4 implements Runnable {
    final SystemInformationHelper helper;
    final List accumulatedExceptions;
    final File destinationDir;
    final List filesAndDirsToBeZipped;
    final CLCServerApplicationSession initiatedBy;

    SystemInformationHelper$4(SystemInformationHelper systeminformationhelper, List list, File file, List list1, CLCServerApplicationSession CLCServerapplicationsession) {
        this.helper = systeminformationhelper;
        this.accumulatedExceptions = list;
        this.destinationDir = file;
        this.filesAndDirsToBeZipped = list1;
        this.initiatedBy = CLCServerapplicationsession;
    }

    @Override
    public void run() {
        try {
            SystemInformationHelper.access$300(this.helper, this.accumulatedExceptions, this.destinationDir, this.filesAndDirsToBeZipped, this.initiatedBy);
        } catch (Exception exception) {
            this.accumulatedExceptions.add(exception);
        }

    }
}
