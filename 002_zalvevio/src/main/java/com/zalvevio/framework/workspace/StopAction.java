/*
 * Stops a process that is stoppable and not yet done, marking it as cancelled first.
 */
package com.zalvevio.framework.workspace;

import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

class StopAction extends ProcessActionMenuItem {

	private static final long serialVersionUID = -5038390875210023502L;
	final ProcessRow row;


  
    StopAction(ProcessRow row, ClcIcon icon, String label, ClcProcess process, WorkbenchManager manager) {
        super(icon, label, process, manager);
        this.row = row;
    }

    @Override
    protected boolean isApplicable(ClcProcess process) {
        return process.isStoppable() && !process.isDone();
    }

    @Override
    protected void execute(ClcProcess process) {
    	// The reason is set before doStop so that ProcessRow.update shows the cancelled grey once
    	// the process is done, unless server exceptions are recorded for it.
    	process.setTerminationReason(ClcProcess.TerminationReason.CANCELLED);
        process.doStop();
        // Refreshing at once disables Stop and the suspension items in the open menu without
        // waiting for the next tick.
        row.menuListener.refreshActions();
    }
}
