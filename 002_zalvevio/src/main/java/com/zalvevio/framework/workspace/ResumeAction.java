/*
 * Resumes a suspended process. The item is enabled only for a suspendable process that is
 * suspended and not done, so it and PauseAction are never enabled together.
 */
package com.zalvevio.framework.workspace;

import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

class ResumeAction extends ProcessActionMenuItem {

	private static final long serialVersionUID = -995038323147626637L;
	final ProcessRow row;

    ResumeAction(ProcessRow row, ClcIcon icon, String label, ClcProcess process, WorkbenchManager manager) {
        super(icon, label, process, manager);
        this.row = row;
    }

    @Override
    protected boolean isApplicable(ClcProcess process) {
        return process.isSuspendable() && process.isSuspended() && !process.isDone();
    }

    @Override
    protected void execute(ClcProcess process) {
        process.doResume();
        // Refreshing at once swaps the enabled Pause and Resume items without waiting for the next
        // tick.
        row.menuListener.refreshActions();
    }
}
