package com.zalvevio.framework.workspace;

import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

/**
 * Suspends a running process. The item is enabled only for a suspendable process that is neither
 * suspended nor done, which is the opposite suspension state from ResumeAction.
 */
class PauseAction extends ProcessActionMenuItem {

	private static final long serialVersionUID = -5344283106663797935L;
	final ProcessRow row;

    PauseAction(ProcessRow row, ClcIcon icon, String label, ClcProcess process, WorkbenchManager manager) {
        super(icon, label, process, manager);
        this.row = row;
    }

    @Override
    protected boolean isApplicable(ClcProcess process) {
        return process.isSuspendable() && !process.isSuspended() && !process.isDone();
    }

    @Override
    protected void execute(ClcProcess process) {
        process.doSuspend();
        // menuListener is set by createOptionsMenu before this item exists; refreshing at once
        // updates Stop, Pause and Resume while the menu is still open.
        row.menuListener.refreshActions();
    }
}
