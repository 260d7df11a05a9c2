/*
 * Locates a process's result objects in the workspace navigator instead of opening them. The item
 * is enabled only for an OutputReference with at least one output reference. execute makes the
 * workspace's persistence-model navigator current and, when that navigator is a
 * PersistenceNavigator, expands the result ids in it.
 */
package com.zalvevio.framework.workspace;

import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.process.OutputReference;
import com.zalvevio.api.free.framework.navigation.Navigator;
import com.zalvevio.api.free.framework.navigation.PersistenceNavigator;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.util.List;

class FindResultsAction extends ProcessActionMenuItem {

	private static final long serialVersionUID = -4650466000714703436L;
	final ProcessRow row;

    FindResultsAction(ProcessRow row, ClcIcon icon, String label, ClcProcess process, WorkbenchManager manager) {
        super(icon, label, process, manager);
        this.row = row;
    }

    @Override
    protected void execute(ClcProcess process) {
        OutputReference out = (OutputReference) process;
        List output = out.getOutputReferences(getManager());
        
        // Empty output, which isApplicable normally keeps out, gives an information message and
        // leaves the navigator unchanged.
        if (output.size() == 0) {
            ClcMessages.showInformation(
                    getManager().getCurrentMainFrame(),
                    "No result Objects were generated!",
                    "No results found");
        } else {
            Navigator navi = getManager().getWorkspaceManager().getCurrentWorkspace().getNavigator(
                    "persistencemodel_navigator");
            // The navigator is selected even if the lookup returns another Navigator type; in that
            // case nothing is expanded.
            getManager().getWorkspaceManager().getCurrentWorkspace().setCurrentNavigator(navi);
            if (navi instanceof PersistenceNavigator) {
                ((PersistenceNavigator) navi).expandIds(output);
            }
        }
    }

    @Override
    protected boolean isApplicable(ClcProcess process)
    {
        return process instanceof OutputReference && ((OutputReference)process).getOutputReferences(getManager()).size() > 0;
    }
}
