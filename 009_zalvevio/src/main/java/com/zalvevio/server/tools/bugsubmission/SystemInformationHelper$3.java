/*
 * Runs the job-node collection step as a task. It makes a named subfolder in the destination
 * directory and passes it, the query, the initiating session and the shared exception list to the
 * helper's access$200. It then queues the folder for zipping. Exceptions are collected in the
 * shared list and are not rethrown, so the creator inspects that list afterwards.
 */
package com.zalvevio.server.tools.bugsubmission;

import com.zalvevio.baseimplementation.Resolver;
import com.zalvevio.client.thin.model.bugsubmission.SystemInformationQuery;
import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.tools.bugsubmission.zip.FileOrDirToBeZipped;

import java.io.File;
import java.util.List;

class SystemInformationHelper$3 implements Runnable {
    final SystemInformationHelper helper;
    final File destinationDir;
    final SystemInformationQuery queryJobNodes;
    final CLCServerApplicationSession initiatedBy;
    final List accumulatedExceptions;
    final List filesAndDirsToBeZipped;

    SystemInformationHelper$3(SystemInformationHelper systeminformationhelper, File file, SystemInformationQuery systeminformationquery, CLCServerApplicationSession CLCServerapplicationsession, List list, List list1) {
        boolean flag = SystemInformationHelper.controlFlag;
        this.helper = systeminformationhelper;
        this.destinationDir = file;
        this.queryJobNodes = systeminformationquery;
        this.initiatedBy = CLCServerapplicationsession;
        this.accumulatedExceptions = list;
        this.filesAndDirsToBeZipped = list1;
        if (Resolver.controlCounter != 0) {
            SystemInformationHelper.controlFlag = !flag;
        }
    }

    @Override
    public void run() {
        try {
            File file = new File(this.destinationDir, SystemInformationHelper$3.folderName);

            // mkdir's result is ignored, so an existing folder of that name is filled again rather
            // than causing a failure.
            file.mkdir();
            // The exception list is passed down as well, so the helper can record problems for
            // individual nodes and still return normally.
            SystemInformationHelper.access$200(this.helper, file, this.queryJobNodes, this.initiatedBy, this.accumulatedExceptions);
            // The folder is added only when access$200 returns without throwing; an exception
            // skips this line and goes to the catch below.
            this.filesAndDirsToBeZipped.add(new FileOrDirToBeZipped(file, true));
        } catch (Exception exception) {
            this.accumulatedExceptions.add(exception);
        }

    }

    private static final String folderName;

    // XOR-decodes the string constant
    static {
        char ac[] = "".toCharArray();
        boolean flag;
        int i;

        flag = ac.length > 0;
        for (i = 0; flag; ++i) {
            int j = ac[i];

            // The key repeats every five characters, so index 7 uses the same value as index 2,
            // which is 17.
            switch (i % 5) {
            case 0:
                j ^= 43;
                break;

            case 1:
                j ^= 33;
                break;

            case 2:
                j ^= 17;
                break;

            case 3:
                j ^= 123;
                break;

            default:
                j ^= 75;
                break;
            }

            ac[i] = (char) j;
            flag = i < ac.length - 1;
        }

        folderName = (new String(ac)).intern();
    }
}
