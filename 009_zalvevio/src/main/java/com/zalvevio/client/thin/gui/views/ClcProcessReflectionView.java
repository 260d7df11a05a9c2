/*
 * Renders a server process's state as a tree node with one child line per property: ID, progress,
 * status, start and creation times, flags, user, last message, executing server, exceptions,
 * classification and child process IDs. Labels come from one shared array, and two of its entries
 * act as the true and false words for every boolean flag.
 */
package com.zalvevio.client.thin.gui.views;

import com.zalvevio.client.thin.gui.ModelTree;
import com.zalvevio.client.thin.model.processes.ClcProcessReflection;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.TreeItem;

import java.util.Date;
import java.util.Set;

public class ClcProcessReflectionView extends TreeItem {

    private static final String labels[] = {"", "", "", "", "", "",
            "", "", "", "",
            "", "", "", "", "", "", "", "", ""};

    public ClcProcessReflectionView(ClcProcessReflection reflection, ModelTree modelTree) {
        super(SafeHtmlUtils.fromTrustedString(labels[1]));
        addItem(line(labels[14], reflection.getProcessID()));
        // Lines built by concatenation are marked trusted without escaping, unlike line(), which
        // escapes its value; only numbers, dates and label entries are joined this way.
        addItem(SafeHtmlUtils.fromTrustedString(labels[0] + reflection.getProgress()));
        addItem(line(labels[7], reflection.getStatusDescription()));
        // Both times are read as epoch milliseconds and shown through Date's default text form.
        addItem(SafeHtmlUtils.fromTrustedString(labels[4] + new Date(reflection.getJobStartTime())));
        addItem(SafeHtmlUtils.fromTrustedString(labels[13] + new Date(reflection.getCreationTime())));
        addItem(SafeHtmlUtils.fromTrustedString(labels[17] + (reflection.isSuspendable() ? labels[18] : labels[15])));
        addItem(SafeHtmlUtils.fromTrustedString(labels[6] + (reflection.isStoppable() ? labels[18] : labels[15])));
        addItem(SafeHtmlUtils.fromTrustedString(labels[3] + (reflection.isDone() ? labels[18] : labels[15])));
        addItem(SafeHtmlUtils.fromTrustedString(labels[16] + (reflection.isSuspended() ? labels[18] : labels[15])));
        addItem(line(labels[11], reflection.getUsername()));
        addItem(line(labels[5], reflection.getLastPostedMessage()));
        addItem(line(labels[2], reflection.getExecutingServerDescription()));
        addItem(new ThinExceptionsView(reflection.getProcessExceptions()));
        addItem(SafeHtmlUtils.fromTrustedString(labels[9] + (reflection.isRequeueable() ? labels[18] : labels[15])));
        addItem(line(labels[8], reflection.getCommandClassification()));
        TreeItem childProcesses = new TreeItem(SafeHtmlUtils.fromTrustedString(labels[10]));
        Set<String> processIds = reflection.getChildProcessIds();
        // A null set gives a single placeholder line, while an empty set leaves the child-process
        // node with no children.
        if (processIds != null) {
            for (String s : reflection.getChildProcessIds()) {
                // Child IDs are escaped with fromString, unlike the trusted label lines.
                childProcesses.addItem(SafeHtmlUtils.fromString(String.valueOf(s)));
            }
        } else {
            childProcesses.addItem(SafeHtmlUtils.fromTrustedString(labels[12]));
        }

        addItem(childProcesses);

    }

    /**
     * Joins a label taken as trusted HTML with the escaped text of the value; a null value shows
     * as "null" through String.valueOf.
     */
    private static SafeHtml line(String label, Object value) {
        return new SafeHtmlBuilder().appendHtmlConstant(label).appendEscaped(String.valueOf(value)).toSafeHtml();
    }
}
