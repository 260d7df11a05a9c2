/*
 * Shows the server-side exceptions recorded on a process in a dialog. isApplicable enables the
 * item only for an OutputReference process with at least one serialized exception. execute
 * rebuilds each serialized exception into a Throwable. It then shows a warning dialog when every
 * rebuilt throwable is an AlgoWarningException, and an error dialog otherwise.
 */
package com.zalvevio.framework.workspace;

import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.process.OutputReference;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.util.ServerTools;
import com.zalvevio.api.clientserver.services.serialization.ExceptionSerializer;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.util.bugsubmission.BugSubmission;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.client.thin.model.exceptions.ThinException;

import java.util.ArrayList;
import java.util.List;

class ErrorWarningsAction extends ProcessActionMenuItem {
	private static final long serialVersionUID = 1560495729017152156L;
	final ProcessRow row;

    ErrorWarningsAction(ProcessRow row, ClcIcon icon, String label, ClcProcess process, WorkbenchManager manager) {
        super(icon, label, process, manager);
        this.row = row;
    }

    @Override
    protected boolean isApplicable(ClcProcess process)
    {
        return process instanceof OutputReference && ((OutputReference)process).getServerExceptions().size() > 0;
    }

    @Override
    protected void execute(ClcProcess process)
    {
        OutputReference out = (OutputReference) process;
        List<ThinException> errors = out.getServerExceptions();
        // The information message in the else branch is reached only when the list is null or
        // empty, a case isApplicable normally keeps out.
        if (errors != null && errors.size() > 0) {
            ExceptionSerializer recreator = new ExceptionSerializer();
            List<Throwable> throwables = new ArrayList<Throwable>();
            for (ThinException error : errors) {
                // The throwables keep the order of the server list, so the first throwable used
                // for the error summary below is the first recorded exception.
                throwables.add(recreator.recreateFromSerializableException(error));
            }
            int warningCount = 0;
            for (Throwable throwable : throwables) {
                if (throwable instanceof AlgoWarningException) {
                    warningCount++;
                }
            }
            // A single non-warning makes the counts differ. For example, with three throwables of
            // which two are warnings, 2 != 3 and the error dialog is shown with all three.
            if (warningCount == throwables.size()) {
                String sep = Platform.getLineSeparator();
                String warningMessages = "Warnings found when running process \"" + process.getDescription() + "\":" + sep;
                int warningNo = 1;
                for (Throwable t : throwables) {
                    // This branch is reached only when every throwable is an AlgoWarningException,
                    // so each element has that type here.
                    AlgoWarningException warningException = (AlgoWarningException)t;
                    List<String> messages = (List<String>) (List) warningException.getMessages();
                    for (String message : messages) {
                        // warningNo runs across all exceptions, not per exception. Two warnings
                        // with two and one message give "Warning 1", "Warning 2" and "Warning 3".
                        warningMessages += sep + "Warning " + warningNo++ + ":" + sep + message + sep;
                    }
                }
                ClcMessages.showWarning(getManager().getCurrentMainFrame(), warningMessages, "Warnings Found");
            } else {
                // Only the first throwable feeds the summary text; the whole list is passed to the
                // dialog for its details tab.
                String summary = ServerTools.getHumanErrorString(throwables.get(0));
                ClcMessages.showError(getManager().getCurrentMainFrame(),
                        "Server Process \"" + process.getDescription() + "\" errors",
                        "Your process \"" + process.getDescription() + "\" had errors during execution.\n\n" +
                                summary + "\n\n" +
                                "Click the \"Advanced\" tab to see the details.",
                        throwables, BugSubmission.CLC_URL);
            }
        }else{
        	ClcMessages.showInformation(
                    getManager().getCurrentMainFrame(),
                    "No errors were generated!",
                    "No errors found");
        }
    }
}
