/*
 * Runs one step of collecting system information as a task. It creates a named subfolder under the
 * destination directory, has the helper's access$000 fill it for the initiating session, and then
 * queues that subfolder for zipping. The two lists come from the creator and are shared with it,
 * so results and failures come back through them rather than through a return value.
 */
package com.zalvevio.server.tools.bugsubmission;

import com.zalvevio.server.model.CLCServerApplicationSession;
import com.zalvevio.server.tools.bugsubmission.zip.FileOrDirToBeZipped;

import java.io.File;
import java.util.List;

class SystemInformationHelper$1 implements Runnable {
    final SystemInformationHelper helper;
    final File destinationDir;
    final CLCServerApplicationSession initiatedBy;
    final List accumulatedExceptions;
    final List filesAndDirsToBeZipped;

    SystemInformationHelper$1(SystemInformationHelper systeminformationhelper, File file, CLCServerApplicationSession CLCServerapplicationsession, List list, List list1) {
        this.helper = systeminformationhelper;
        this.destinationDir = file;
        this.initiatedBy = CLCServerapplicationsession;
        this.accumulatedExceptions = list;
        this.filesAndDirsToBeZipped = list1;
    }

    @Override
    public void run() {
        try {
            File file = new File(this.destinationDir, SystemInformationHelper$1.folderName);

            // The boolean result of mkdir is not checked, so a folder that already exists is
            // reused and the step goes on.
            file.mkdir();
            SystemInformationHelper.access$000(this.helper, file, this.initiatedBy, this.accumulatedExceptions);
            // The folder is queued only after the helper call returns normally, so a failed
            // collection leaves no entry, and it is queued with reflectParentFolderInZip set to
            // true.
            this.filesAndDirsToBeZipped.add(new FileOrDirToBeZipped(file, true));
        } catch (Exception exception) {
            // Any exception, including one thrown by the helper, is recorded in the shared list
            // instead of leaving run, so the thread running this task ends normally.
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
        // The flag is tested before each pass and recomputed after it, so each character is
        // visited once and the loop does not run for an empty array.
        for (i = 0; flag; ++i) {
            int j = ac[i];

            // The XOR key cycles through five values by position: index 0 uses 25, index 1 uses
            // 126, and index 5 starts the cycle again with 25.
            switch (i % 5) {
            case 0:
                j ^= 25;
                break;

            case 1:
                j ^= 126;
                break;

            case 2:
                j ^= 94;
                break;

            case 3:
                j ^= 95;
                break;

            default:
                j ^= 126;
                break;
            }

            ac[i] = (char) j;
            flag = i < ac.length - 1;
        }

        folderName = (new String(ac)).intern();
    }
}
