/*
 * Opens a process's log in the workspace editor. The item applies only to an OutputReference whose
 * log exists and is not empty. execute keeps the log's usage count raised while it checks and
 * opens the log, and lowers it afterwards.
 */
package com.zalvevio.framework.workspace;

import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.process.OutputReference;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.batch.AlgoLog;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

class ShowLogAction extends ProcessActionMenuItem
{
	private static final long serialVersionUID = 1025199520847162921L;
	final ProcessRow row;

    ShowLogAction(ProcessRow row, ClcIcon icon, String label, ClcProcess process, WorkbenchManager manager) {
        super(icon, label, process, manager);
        this.row = row;
    }

    @Override
    protected boolean isApplicable(ClcProcess process)
    {
        if (process instanceof OutputReference) {
            AlgoLog log = ((OutputReference)process).getLogs(getManager());
            if (log != null) {
                // The usage count is raised and lowered as a pair before isEmpty is read, which
                // leaves it at its previous value.
                log.increaseUsage();
                log.decreaseUsage();
                return !log.isEmpty();
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    protected void execute(ClcProcess process) {
        OutputReference out = (OutputReference) process;
        AlgoLog log = out.getLogs(getManager());

        // A missing log gives an information message; a log that exists but is empty opens nothing
        // and shows no message.
        if (log == null) {
            ClcMessages.showInformation(
                    getManager().getCurrentMainFrame(),
                    "No log output was generated!",
                    "No logs found");
        } else {
            log.increaseUsage();
            if (!log.isEmpty()) {
                getManager().getWorkspaceManager().getCurrentWorkspace().edit(new ClcObject[]{log});
            }
            // The decrease comes after edit, so the count is back in balance once the editor has
            // been asked to open the log.
            log.decreaseUsage();
        }
    }
}
