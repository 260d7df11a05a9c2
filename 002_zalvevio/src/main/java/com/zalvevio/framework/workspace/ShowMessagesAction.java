/*
 * Shows a process's messages one confirmation dialog at a time. The item is enabled only for an
 * OutputReference with at least one message. execute walks the list in order and may stop early,
 * or shows an information message when the list is empty.
 */
package com.zalvevio.framework.workspace;

import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.process.OutputReference;
import com.zalvevio.api.free.gui.dialog.ClcMessages;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.util.List;

class ShowMessagesAction extends ProcessActionMenuItem {
	private static final long serialVersionUID = 1560495729017152156L;
	final ProcessRow row;

    ShowMessagesAction(ProcessRow row, ClcIcon icon, String label, ClcProcess process, WorkbenchManager manager) {
        super(icon, label, process, manager);
        this.row = row;
    }

    @Override
    protected boolean isApplicable(ClcProcess process)
    {
        return process instanceof OutputReference && ((OutputReference)process).getMessages(getManager()).size() > 0;
    }

    @Override
    protected void execute(ClcProcess process) {
        OutputReference out = (OutputReference) process;
        List messages = out.getMessages(getManager());

        if (messages.size() > 0) {
            for (Object messagesObject : messages) {
                // Each element is cast to String, so the message list must contain only strings.
                String message = (String) messagesObject;
                // Messages are shown in sequence, and the returned choice decides whether the next
                // one follows.
                int choice = ClcMessages.showConfirm(
                        getManager().getCurrentMainFrame(),
                        message,
                        "Log Information",
                        1);
                // an answer of 0 stops showing the remaining messages
                if (choice == 0)
                {
                    break;
                }
            }
        } else {
            ClcMessages.showInformation(
                    getManager().getCurrentMainFrame(),
                    "No messages were generated!",
                    "No messages found");
        }
    }
}
