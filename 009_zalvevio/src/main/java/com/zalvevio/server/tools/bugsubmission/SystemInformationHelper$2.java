/*
 * Wraps one collection step as a task. It takes the audit log query out of the
 * SystemInformationQuery and hands it, together with the destination directory and the shared zip
 * list, to the helper's access$100, which decides what to queue. Failures go into the shared
 * exception list instead of out of run.
 */
package com.zalvevio.server.tools.bugsubmission;

import com.zalvevio.client.thin.model.bugsubmission.SystemInformationQuery;

import java.io.File;
import java.util.List;

class SystemInformationHelper$2 implements Runnable {
    final SystemInformationHelper helper;
    final File destinationDir;
    final SystemInformationQuery query;
    final List filesAndDirsToBeZipped;
    final List accumulatedExceptions;

    SystemInformationHelper$2(SystemInformationHelper systeminformationhelper, File file, SystemInformationQuery systeminformationquery, List list, List list1) {
        this.helper = systeminformationhelper;
        this.destinationDir = file;
        this.query = systeminformationquery;
        this.filesAndDirsToBeZipped = list;
        this.accumulatedExceptions = list1;
    }

    @Override
    public void run() {
        try {
            // getAuditLogQuery is called inside the try, so a failure there is recorded in the
            // same way as a failure in the helper.
            SystemInformationHelper.access$100(this.helper, this.destinationDir, this.query.getAuditLogQuery(), this.filesAndDirsToBeZipped);
        } catch (Exception exception) {
            this.accumulatedExceptions.add(exception);
        }

    }
}
