package com.zalvevio.api.clc.gui.process;

import com.zalvevio.api.free.util.bugsubmission.BugSubmitter;
import com.zalvevio.client.thin.model.command.ProcessActionParameter;

import java.util.Optional;

import javax.swing.JMenuItem;

/**
 * Register process action factories via
 * {@link ProcessActionRegistry#registerProcessActionFactory(ProcessActionFactory)}.
 *
 */
public interface ProcessActionFactory {

    /**
     * The id for this process action factory.
     */
    String getProcessActionId();

    /**
     * Create the process action for this process action id.
     */
    JMenuItem createProcessAction(ProcessActionParameter processActionParameter);

    /**
     * Create an optional provider of attachments to be included in anonymous bug submissions emanating from this process action.
     */
    default Optional<BugSubmitter.BugSubmissionAttachmentsProvider> createBugSubmissionAttachmentsProvider(
            ProcessActionParameter processActionParameter) {
        // Factories that don't override this contribute no attachments. The registry passes this
        // empty result on unchanged.
        return Optional.empty();
    }
}
